/*
 * Turns SDK requests into Intents and queues them on background work services, so callers return
 * at once and the network work runs later. Each method builds an Intent for ProfileNetworkService,
 * DebugNetworkService, EventNetworkService or MetadataNetworkService, sets an "event_type" flag
 * and numbered "event_param_N" extras, and passes it to that service's enqueueWork. Most methods
 * first ask allowed() whether the login manager reports a logged-in session; login, both logout
 * overloads, initConfig and bindDevice skip that check. Callers that want a reply pass a
 * Messenger, which is stored under the EXTRA_MESSENGER key.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.content.Intent;
import android.os.Messenger;
import android.util.Base64;
import android.util.Log;

import java.util.Arrays;
import java.util.Map;

/**
 * Responsible for executing async tasks from components
 */
final class NetworkManager {

    static final int TYPE_GENERIC_ATTRIBUTE = 1;

    static final int TYPE_CONSUMPTION_METHOD = 2;

    /**
     * Log tag definition
     */
    public static final String TAG = ProfileNetworkService.class.getSimpleName();

    /**
     * Private constructor
     */
    private NetworkManager() {
    }

    /**
     * Encrypts the subscriber and user ids with an AES helper built from the stored privacy key,
     * then queues a FLAG_LOGIN request on ProfileNetworkService with the player, app, device and
     * consent details. If the key cannot be read or the helper cannot be built, it logs and
     * returns without queueing anything and without sending anything to messenger.
     */
    static void login(Context c, String serverUrl, String serverIp, String subscriberId, String playerType, String playerVersion, String appVersion,
                      String userId, Boolean encodeUserId, Boolean encodeSubscriberId, String appId, String userType, String gdprConsent, String deviceId,
                      Long gdOperatorCode, boolean retryLimited, Messenger messenger) {

        StoreFile storeFile = new StoreFile(MonitorAgent.storeFilePath);

        StringBuilder decodedKey = new StringBuilder();
        // readPrivacyKey fills decodedKey with the stored key as Base64 text and reports the
        // outcome as an error code, which is checked only after the comparison below.
        StoreFile.StoreFileErrorCode errorCode = storeFile.readPrivacyKey(decodedKey);

        //need for debugging, to check hardcoded key
        String sourceIV = AESCryptoUtils.getKey();
        // Encodes getKey() as NO_WRAP Base64, the same form as the stored key, so the two strings
        // can be compared directly; the match only picks which short tag is logged and changes
        // nothing that follows.
        sourceIV = Base64.encodeToString(sourceIV.getBytes(), Base64.NO_WRAP);
        if (decodedKey.toString().equals(sourceIV)) {
            Log.d("pk","s");
        } else {
            Log.d("pk","r");
        }

        if (StoreFile.StoreFileErrorCode.Success != errorCode) {
            Log.e("pk ", "retrieval failed");
            return;
        }

        // Decoding the Base64 text yields the raw AES key bytes; the builder is emptied right
        // after, so it no longer holds the text form.
        byte[] encrDecryptionKey = Base64.decode(decodedKey.toString().getBytes(), Base64.NO_WRAP);
        decodedKey.setLength(0);
        // The IV bytes come from String.getBytes(), which uses the platform default charset.
        byte[] encrDecryptionIV = AESCryptoUtils.getIV().getBytes();

        AESCryptoUtils aesCryptoUtils;
        try {
            // Any exception from the constructor ends the login with only a debug-level log.
            aesCryptoUtils = new AESCryptoUtils(encrDecryptionKey, encrDecryptionIV);
        } catch (Exception e) {
            Log.d(TAG, "Error constructing AESCryptoUtils");
            return;
        }

        //at this point we have AESCryptoUtils object
        Arrays.fill(encrDecryptionKey, (byte) 0);

        Intent serviceIntent = new Intent(c, ProfileNetworkService.class);
        // Server URL and IP go under their own named keys rather than numbered ones; initConfig
        // and the first logout overload use the same two keys.
        serviceIntent.putExtra("event_type", ProfileNetworkService.FLAG_LOGIN)
                .putExtra("event_param_server_url", serverUrl)
                .putExtra("event_param_server_ip", serverIp);

        // Only the subscriber id and user id go through aesCryptoUtils.encode; a null id leaves
        // its extra out entirely, while the other parameters are stored as given.
        if (subscriberId != null) {
            serviceIntent.putExtra("event_param_1", aesCryptoUtils.encode(subscriberId));
        }
        serviceIntent.putExtra("event_param_2", playerType);
        serviceIntent.putExtra("event_param_3", playerVersion);
        serviceIntent.putExtra("event_param_4", appVersion);
        if (userId != null) {
            serviceIntent.putExtra("event_param_5", aesCryptoUtils.encode(userId));
        }
        // encodeUserId and encodeSubscriberId are Boolean objects, so Java picks the Serializable
        // overload of putExtra and a null flag is stored as a null extra with no unboxing; the
        // Long gdOperatorCode below is stored the same way.
        serviceIntent.putExtra("event_param_6", encodeUserId);
        serviceIntent.putExtra("event_param_7", encodeSubscriberId);
        serviceIntent.putExtra("event_param_8", appId);
        serviceIntent.putExtra("event_param_9", userType);
        serviceIntent.putExtra("event_param_10", deviceId);
        serviceIntent.putExtra("event_param_11", gdOperatorCode);
        serviceIntent.putExtra("event_param_12", retryLimited);
        serviceIntent.putExtra("event_param_13", gdprConsent);
        serviceIntent.putExtra("com.lannebex.vdc.EXTRA_MESSENGER", messenger);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // enqueueWork failures are logged and swallowed, so login returns normally either way;
            // getComponent() is non-null here because the Intent names an explicit class.
            ProfileNetworkService.enqueueWork(c, serviceIntent);
        } catch (Exception e) {
            Log.e(TAG, "Login : Error starting service: " + serviceIntent.getComponent().getClassName() + " -> [" + e.getMessage() + "]");
        }
    }

    /**
     * Queues a FLAG_LOAD_IP_ADDRESS request for domain; when not logged in it passes null to
     * ProfileNetworkService.sendCallbackMessage at once instead of queueing anything.
     */
    static void loadIpAddressFromDomain(final Context c, String domain, Messenger messenger) {
        if (!allowed()) {
            ProfileNetworkService.sendCallbackMessage(messenger, null);
            return;
        }

        Intent serviceIntent = new Intent(c, ProfileNetworkService.class);
        serviceIntent.putExtra("event_type", ProfileNetworkService.FLAG_LOAD_IP_ADDRESS)
                .putExtra("event_param_1", domain).putExtra("com.lannebex.vdc.EXTRA_MESSENGER", messenger);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ProfileNetworkService.enqueueWork(c, serviceIntent);
        } catch (Exception e) {
            Log.e(TAG, "load Ip Address From Domain : Error starting service: " + serviceIntent.getComponent().getClassName() + " -> [" + e.getMessage() + "]");
        }
    }

    /**
     * Queues a batch profile update: the JSON array text is forwarded unchanged and both enums are
     * sent as their toString() text lower-cased. Returns false only when not logged in; once that
     * check passes it returns true, and an enqueueWork exception is only logged.
     */
    static boolean profileSet(Context c, String profileDataJsonArray, Monitor.ProfileSetType setType, Monitor.ProfilePrivacyType privacyType, String userId, String appId) {
        if (!allowed()) {
            return false;
        }

        Intent serviceIntent = new Intent(c, ProfileNetworkService.class);
        serviceIntent.putExtra("event_type", ProfileNetworkService.FLAG_MULTIPLE_PROFILE_SET)
                .putExtra("event_param_1", profileDataJsonArray)
                .putExtra("event_param_2", setType.toString().toLowerCase())
                .putExtra("event_param_3", privacyType.toString().toLowerCase())
                .putExtra("event_param_4", userId)
                .putExtra("event_param_5", appId);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ProfileNetworkService.enqueueWork(c, serviceIntent);
        } catch (Exception e) {
            Log.e(TAG, "Set Profile : Error starting service: " + serviceIntent.getComponent().getClassName() + " -> [" + e.getMessage() + "]");
        }
        return true;
    }

    /**
     * Single key/value form of profileSet with the same return rule; its numbering differs from
     * the batch form, so here event_param_1 is the key and event_param_5 the privacy type.
     */
    static boolean profileSet(Context c, String key, String value, Monitor.ProfileSetType setType, Monitor.ProfileDataType dataType, Monitor.ProfilePrivacyType privacyType, String userId, String appId) {
        if (!allowed()) {
            return false;
        }

        Intent serviceIntent = new Intent(c, ProfileNetworkService.class);
        serviceIntent.putExtra("event_type", ProfileNetworkService.FLAG_PROFILE_SET)
                .putExtra("event_param_1", key)
                .putExtra("event_param_2", value)
                .putExtra("event_param_3", setType.toString().toLowerCase())
                .putExtra("event_param_4", dataType.toString().toLowerCase())
                .putExtra("event_param_5", privacyType.toString().toLowerCase())
                .putExtra("event_param_6", userId)
                .putExtra("event_param_7", appId);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ProfileNetworkService.enqueueWork(c, serviceIntent);
        } catch (Exception e) {
            Log.e(TAG, "Set Profile :- Error starting service: " + serviceIntent.getComponent().getClassName() + " -> [" + e.getMessage() + "]");
        }
        return true;
    }

    /**
     * Queues a FLAG_PROFILE_GET for one key with a reply Messenger; the not-logged-in path passes
     * null to sendCallbackMessage at once, as loadIpAddressFromDomain does.
     */
    static void profileGet(Context c, String key, String userId, String appId, Messenger messenger) {
        if (!allowed()) {
            ProfileNetworkService.sendCallbackMessage(messenger, null);
            return;
        }

        Intent serviceIntent = new Intent(c, ProfileNetworkService.class);
        serviceIntent.putExtra("event_type", ProfileNetworkService.FLAG_PROFILE_GET)
                .putExtra("event_param_1", key)
                .putExtra("event_param_2", userId)
                .putExtra("event_param_3", appId)
                .putExtra("com.lannebex.vdc.EXTRA_MESSENGER", messenger);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ProfileNetworkService.enqueueWork(c, serviceIntent);
        } catch (Exception e) {
            Log.e(TAG, "Get Profile : Error starting service: " + serviceIntent.getComponent().getClassName() + " -> [" + e.getMessage() + "]");
        }
    }

    /**
     * Start network manager service
     */
    static boolean sendDebug(Context c, String deviceId, String message, Configuration config) {
        // Delegates with a null timestamp, so the queued Intent carries no event_param_6 extra.
        return sendDebug(c, deviceId, message, config, null);
    }

    /**
     * Start network manager service
     */
    static boolean sendDebug(Context c, String deviceId, String message, Configuration config, Long timestamp) {
        // Returns false when not logged in or when a NullPointerException escapes while building
        // the Intent, for example when config is null; an enqueueWork failure is caught by the
        // inner block and still returns true.
        if (!allowed()) {
            return false;
        }

        try {
            Intent serviceIntent = new Intent(c, DebugNetworkService.class);
            // The debug server, MDS server and delay are read from config now, when sendDebug
            // runs, and their values go into the Intent.
            serviceIntent.putExtra("event_type", DebugNetworkService.FLAG_DEBUG_TO_SERVER)
                    .putExtra("event_param_1", deviceId)
                    .putExtra("event_param_2", message)
                    .putExtra("event_param_3", config.get("debug_server"))
                    .putExtra("event_param_4", config.get("mds_server"))
                    .putExtra("event_param_5", config.getInt("delay_communication"));

            if (timestamp != null) {
                serviceIntent.putExtra("event_param_6", timestamp);
            }
            serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                DebugNetworkService.enqueueWork(c, serviceIntent);
            } catch (Exception e) {
                Log.e(TAG, "Send Debug : Error starting service: " + serviceIntent.getComponent().getClassName() + " -> [" + e.getMessage() + "]");
            }
        } catch (NullPointerException e) {
            Log.e("NetworkManager", "error", e);
            return false;
        }
        return true;
    }

    /**
     * Logout that carries the server URL and IP but no Messenger; it is queued even when not
     * logged in.
     */
    static void logout(Context c, String serverUrl, String serverIp) {
        Intent serviceIntent = new Intent(c, ProfileNetworkService.class);
        serviceIntent.putExtra("event_param_server_url", serverUrl)
                .putExtra("event_param_server_ip", serverIp);
        serviceIntent.putExtra("event_type", ProfileNetworkService.FLAG_LOGOUT);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ProfileNetworkService.enqueueWork(c, serviceIntent);
        } catch (Exception e) {
            Log.e(TAG, "Logout URL : Error starting service: " + serviceIntent.getComponent().getClassName() + " -> [" + e.getMessage() + "]");
        }
    }

    static void logout(Context c, Messenger messenger) {
        Intent serviceIntent = new Intent(c, ProfileNetworkService.class);
        serviceIntent.putExtra("event_type", ProfileNetworkService.FLAG_LOGOUT);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        serviceIntent.putExtra("com.lannebex.vdc.EXTRA_MESSENGER", messenger);

        try {
            ProfileNetworkService.enqueueWork(c, serviceIntent);
        } catch (Exception e) {
            Log.e(TAG, "Logout messenger : Error starting service: " + serviceIntent.getComponent().getClassName() + " -> [" + e.getMessage() + "]");
        }
    }

    /**
     * Start network manager service
     */
    static boolean sendCollectedData(Context c) {
        if (!allowed()) {
            return false;
        }

        // The sending_in_progress preference acts as a guard against a second send: when it is
        // already true the call is skipped and returns false. Otherwise the flag is set to true
        // before queueing and reset to false only if enqueueWork throws, so a failed start does
        // not block later sends. Nothing in this method clears it after a successful enqueue;
        // while it stays true, every later call returns false.
        if (!Preferences.getInstance(c).isSendingInProgress()) {
            Log.d(TAG, "Starting to send Events !!" + "...till now status of sending events [" + Preferences.getInstance(c).isSendingInProgress() + "]");
            Preferences.getInstance(c).setSendingInProgress(true);

            final Intent serviceIntent = new Intent(c, EventNetworkService.class);
            serviceIntent.putExtra("event_type", EventNetworkService.FLAG_SEND_EVENTS);
            try {
                EventNetworkService.enqueueWork(c, serviceIntent);
            } catch (Exception e) {
                Log.e(TAG, "Send Data : Error starting service: " + serviceIntent.getComponent().getClassName() + " -> [" + e.getMessage() + "]");
                Preferences.getInstance(c).setSendingInProgress(false);
            }
            return true;
        }
        Log.d(TAG, "Send event new serviceIntent skipped - service is sending events now");
        return false;
    }

    /**
     * Start metadata network service that will send metadata to server
     *
     * @param c              Context
     * @param streamHandle   Stream handle
     * @param map            Metadata fields, sent as JSON
     * @param mediaType      Media type
     * @param identifiedType Identification type of metadata
     * @param offset         Offset
     * @param appId          Application id
     * @param contentId      Content id
     */
    static boolean sendMetadata(Context c, int streamHandle, Map<String, String> map, Monitor.MediaType mediaType, Monitor.IdentifiedType identifiedType, long offset, String appId, long contentId) {
        if (!allowed()) {
            return false;
        }
        Intent serviceIntent = new Intent(c, MetadataNetworkService.class);
        serviceIntent.putExtra("event_type", MetadataNetworkService.FLAG_SEND_METADATA);
        // mapToJson builds a JSON object from the fields, and toString() makes it the single
        // string extra; the enum arguments below go in through the Serializable overload.
        serviceIntent.putExtra("event_param_1", JsonUtils.mapToJson(map).toString());
        serviceIntent.putExtra("event_param_2", mediaType);
        serviceIntent.putExtra("event_param_3", identifiedType);
        serviceIntent.putExtra("event_param_4", offset);
        serviceIntent.putExtra("event_param_5", appId);
        serviceIntent.putExtra("event_param_6", contentId);
        serviceIntent.putExtra("event_param_7", streamHandle);
        try {
            MetadataNetworkService.enqueueWork(c, serviceIntent);
        } catch (Exception e) {
            Log.e(TAG, "Send meta data : Error starting service: " + serviceIntent.getComponent().getClassName() + " -> [" + e.getMessage() + "]");
        }
        return true;
    }

    /**
     * Start network manager service
     */
    static boolean sendContent(Context c, int type, long fnv, String content) {
        if (!allowed()) {
            return false;
        }

        // Queues FLAG_SEND_CONTENT with the type, the fnv value and the content text; it returns
        // true once the login check passes, whatever enqueueWork does.
        final Intent serviceIntent = new Intent(c, ProfileNetworkService.class);
        serviceIntent.putExtra("event_type", ProfileNetworkService.FLAG_SEND_CONTENT)
                .putExtra("event_param_1", type)
                .putExtra("event_param_2", fnv)
                .putExtra("event_param_3", content);
        try {
            ProfileNetworkService.enqueueWork(c, serviceIntent);
        } catch (Exception e) {
            Log.e(TAG, "Send content : Error starting service: " + serviceIntent.getComponent().getClassName() + " -> [" + e.getMessage() + "]");
        }
        return true;
    }

    /**
     * Start network manager service to init config
     */
    static void initConfig(Context c, String serverUrl, String serverIp, String configPath, boolean isFirstLogin, Messenger messenger) {
        // Sends the server address pair, the config path and the first-login flag; like login, it
        // is not gated by allowed().
        final Intent serviceIntent = new Intent(c, ProfileNetworkService.class);
        serviceIntent.putExtra("event_type", ProfileNetworkService.FLAG_INIT_CONFIG)
                .putExtra("event_param_server_url", serverUrl)
                .putExtra("event_param_server_ip", serverIp)
                .putExtra("event_param_1", configPath)
                .putExtra("event_param_2", isFirstLogin)
                .putExtra("com.lannebex.vdc.EXTRA_MESSENGER", messenger);

        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ProfileNetworkService.enqueueWork(c, serviceIntent);
        } catch (Exception e) {
            Log.e(TAG, "Error starting service: " + serviceIntent.getComponent().getClassName() + " -> [" + e.getMessage() + "]");
        }
    }

    /**
     * Each gated method uses this single check, which reads the login state from the MonitorAgent
     * singleton at call time, so the answer can change between calls.
     */
    private static boolean allowed() {
        return MonitorAgent.getInstance().getLoginManager().isLoggedIn();
    }

    /**
     * Queues FLAG_BIND_DEVICE with guid, the JWT token, the server URL and a reply Messenger, with
     * no login check.
     */
    static void bindDevice(Context c, String guid, String jwtToken, String visGPKSServerURL, Messenger messanger) {
        Intent serviceIntent = new Intent(c, ProfileNetworkService.class);
        serviceIntent.putExtra("event_type", ProfileNetworkService.FLAG_BIND_DEVICE)
                .putExtra("event_param_1", guid)
                .putExtra("event_param_2", jwtToken)
                .putExtra("event_param_3", visGPKSServerURL)
                .putExtra("com.lannebex.vdc.EXTRA_MESSENGER", messanger);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ProfileNetworkService.enqueueWork(c, serviceIntent);
        } catch (Exception e) {
            Log.e(TAG, "Bind device : Error starting service: " + serviceIntent.getComponent().getClassName() + " -> [" + e.getMessage() + "]");
        }
    }
}
