/*
 * Runs the background network jobs of a monitoring agent: login, logout, configuration download,
 * profile set and get, device-string upload, domain-to-IP lookup and device binding. A caller
 * queues an Intent through enqueueWork, carrying an EVENT_TYPE flag and numbered extras.
 * onHandleWork reads the current configuration and timeout, unpacks the extras for that flag and
 * calls the matching method. Each method builds its URL by hand in a StringBuilder from
 * configuration values and URL-encoded arguments, then makes a blocking GET or POST through
 * NetworkUtils. Login and config retry through HoldOffStrategy while the login manager reports a
 * login in progress. The id that login stores in the configuration is later read by logout and
 * sendContent, and several methods report results by posting a Message to the intent's Messenger.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.JobIntentService;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Network service responsible for initialisation, login and logout operations
 */

public final class ProfileNetworkService extends JobIntentService {

    // Flags
    final static int FLAG_LOGIN = 0;
    /**
     * Event codes read from the EVENT_TYPE extra by onHandleWork. The values are not contiguous
     * (0, 1, 3, then 7 to 12), and any code not listed here, including the -1 used when the extra
     * is missing, reaches the default branch and is only logged.
     */
    final static int FLAG_LOGOUT = 1;
    final static int FLAG_INIT_CONFIG = 3;
    final static int FLAG_PROFILE_SET = 7;
    final static int FLAG_PROFILE_GET = 8;
    final static int FLAG_MULTIPLE_PROFILE_SET = 9;
    final static int FLAG_LOAD_IP_ADDRESS = 10;
    final static int FLAG_SEND_CONTENT = 11;
    final static int FLAG_BIND_DEVICE = 12;

    // Tag for Logcat
    public static final String TAG = ProfileNetworkService.class.getSimpleName();

    // JOB ID
    static final int JOB_ID = 1000;

    // Extras made by the intent's creator
    static final String EVENT_TYPE = "event_type";
    /**
     * Server address extras, read only by the login, logout and init-config branches; the other
     * flags take their server from the configuration instead.
     */
    static final String EVENT_PARAM_SERVER_URL = "event_param_server_url";
    static final String EVENT_PARAM_SERVER_IP = "event_param_server_ip";

    /**
     * Generic positional extra keys whose meaning depends on the event type: for example,
     * EVENT_PARAM_1 is the domain for FLAG_LOAD_IP_ADDRESS, the config path for FLAG_INIT_CONFIG
     * and the subscriber id for FLAG_LOGIN. Each case in onHandleWork is the reference for which
     * slot holds what.
     */
    static final String EVENT_PARAM_1 = "event_param_1";
    static final String EVENT_PARAM_2 = "event_param_2";
    static final String EVENT_PARAM_3 = "event_param_3";
    static final String EVENT_PARAM_4 = "event_param_4";
    static final String EVENT_PARAM_5 = "event_param_5";
    static final String EVENT_PARAM_6 = "event_param_6";
    static final String EVENT_PARAM_7 = "event_param_7";
    static final String EVENT_PARAM_8 = "event_param_8";
    static final String EVENT_PARAM_9 = "event_param_9";
    static final String EVENT_PARAM_10 = "event_param_10";
    static final String EVENT_PARAM_11 = "event_param_11";
    static final String EVENT_PARAM_12 = "event_param_12";
    static final String EVENT_PARAM_13 = "event_param_13";

    // Extras automatically set by the service
    static final String EVENT_MESSENGER = "com.lannebex.vdc.EXTRA_MESSENGER";

    // Communication timeout for HttpPost & HttpGet
    private int communicationTimeout;

    /**
     * Queue a job for processing to a specific JobIntentService
     *
     * Note that you should be careful deciding which JobIntentService you will use to enqueue work.
     * The service being enqueued to must be an existing JobIntentService otherwise
     * an IllegalStateException will be thrown.
     */
    public static void enqueueWork(Context context, Intent work) {
        // Every job goes through the same fixed JOB_ID, so all work for this service lands in one
        // JobIntentService queue and is handled one item at a time on its background thread. That
        // is why the methods below can block on network calls.
        enqueueWork(context, ProfileNetworkService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {

        // The configuration is fetched fresh for each work item, so a changed timeout or server
        // setting takes effect from the next queued job.
        Configuration config = MonitorAgent.getInstance().getCurrentConfig();
        // Sets the shared timeout field that every request method below reads instead of taking it
        // as a parameter. Those methods therefore rely on being reached through onHandleWork after
        // this assignment.
        communicationTimeout = config.getInt("delay_communication");

        switch (intent.getIntExtra(EVENT_TYPE, -1)) {
            case FLAG_LOAD_IP_ADDRESS:
                String domain = intent.getStringExtra(EVENT_PARAM_1);
                // The Messenger travels as a Parcelable extra and receives the result. If it is
                // absent, sendCallbackMessage only logs and the result is dropped.
                Messenger messenger = (Messenger) intent.getExtras().get(ProfileNetworkService.EVENT_MESSENGER);
                loadIpAddressFromDomain(domain, messenger);
                break;
            case FLAG_INIT_CONFIG:
                String url = intent.getStringExtra(EVENT_PARAM_SERVER_URL);
                String ip = intent.getStringExtra(EVENT_PARAM_SERVER_IP);
                // EVENT_PARAM_1 here is a path, not configuration content. It is passed as the url
                // argument of config, and configRequest appends it directly after the "mirimon"
                // path segment.
                String configData = intent.getStringExtra(EVENT_PARAM_1);
                // The first-login flag defaults to true when the extra is missing, and
                // configRequest passes it on to config.parseConfig.
                boolean firstLogin = intent.getBooleanExtra(EVENT_PARAM_2, true);
                Messenger messengerInitConfig = (Messenger) intent.getExtras().get(ProfileNetworkService.EVENT_MESSENGER);
                config(url, ip, config, configData, firstLogin, messengerInitConfig);
                break;
            case FLAG_LOGIN:
                String urlLogin = intent.getStringExtra(EVENT_PARAM_SERVER_URL);
                String ipLogin = intent.getStringExtra(EVENT_PARAM_SERVER_IP);
                String subscriberID = intent.getStringExtra(EVENT_PARAM_1);
                String playerType = intent.getStringExtra(EVENT_PARAM_2);
                String playerVersion = intent.getStringExtra(EVENT_PARAM_3);
                String appVersion = intent.getStringExtra(EVENT_PARAM_4);
                String useridLogin = intent.getStringExtra(EVENT_PARAM_5);
                Boolean encodeUserID = intent.getBooleanExtra(EVENT_PARAM_6, false);
                Boolean encodeSid = intent.getBooleanExtra(EVENT_PARAM_7, false);
                String appId = intent.getStringExtra(EVENT_PARAM_8);
                String userType = intent.getStringExtra(EVENT_PARAM_9);
                String deviceId = intent.getStringExtra(EVENT_PARAM_10);
                // Numeric and boolean extras fall back to 0 and false when absent. With
                // EVENT_PARAM_12 missing, limitLogins is false, so login retries without an
                // attempt cap.
                long operatorCode = intent.getLongExtra(EVENT_PARAM_11, 0);
                boolean limitLogins = intent.getBooleanExtra(EVENT_PARAM_12, false);
                String gdprConsent = intent.getStringExtra(EVENT_PARAM_13);

                Messenger messengerLogin = (Messenger) intent.getExtras().get(ProfileNetworkService.EVENT_MESSENGER);
                login(urlLogin, ipLogin, config, subscriberID, playerType, playerVersion, appVersion, useridLogin,
                        encodeUserID, encodeSid, appId, userType, gdprConsent, deviceId, operatorCode, limitLogins, messengerLogin);
                break;
            case FLAG_LOGOUT:
                String urlLogout = intent.getStringExtra(EVENT_PARAM_SERVER_URL);
                String ipLogout = intent.getStringExtra(EVENT_PARAM_SERVER_IP);
                Messenger messengerLogout = (Messenger) intent.getExtras().get(ProfileNetworkService.EVENT_MESSENGER);
                logout(urlLogout, ipLogout, config, messengerLogout);
                break;

            // The braces give this case its own scope, so its local names cannot clash with locals
            // declared in other cases of the same switch.
            case FLAG_PROFILE_SET: {
                String key = intent.getStringExtra(EVENT_PARAM_1);
                String p_value = intent.getStringExtra(EVENT_PARAM_2);
                String p_setType = intent.getStringExtra(EVENT_PARAM_3);
                String p_dataType = intent.getStringExtra(EVENT_PARAM_4);
                String p_privacyType = intent.getStringExtra(EVENT_PARAM_5);
                String p_userId_Profile = intent.getStringExtra(EVENT_PARAM_6);
                String p_appId = intent.getStringExtra(EVENT_PARAM_7);
                // Calls the nine-argument overload, which sends one key, value and type wrapped in
                // a JSON object built from them and does not check the "set_get_active" flag.
                profileSet(getBaseContext(), config, key, p_value, p_setType, p_dataType, p_privacyType, p_userId_Profile, p_appId);
                break;
            }
            case FLAG_PROFILE_GET:
                String p_key = intent.getStringExtra(EVENT_PARAM_1);
                String p_userId_Get = intent.getStringExtra(EVENT_PARAM_2);
                String p_app_Id = intent.getStringExtra(EVENT_PARAM_3);

                Messenger messengerProfileGet = (Messenger) intent.getExtras().get(EVENT_MESSENGER);
                profileGet(getBaseContext(), config, p_key, p_userId_Get, p_app_Id, messengerProfileGet);
                break;
            case FLAG_MULTIPLE_PROFILE_SET: {
                String p_intent_value = intent.getStringExtra(EVENT_PARAM_1);
                String p_intent_setType = intent.getStringExtra(EVENT_PARAM_2);
                String p_intent_privacyType = intent.getStringExtra(EVENT_PARAM_3);
                String p_intent_userId_Profile = intent.getStringExtra(EVENT_PARAM_4);
                String p_intent_appId = intent.getStringExtra(EVENT_PARAM_5);
                // Calls the seven-argument overload, which sends EVENT_PARAM_1 unchanged as the
                // request body, so it must already be serialized JSON. That overload returns
                // without sending anything unless "set_get_active" is on.
                profileSet(getBaseContext(), config, p_intent_value, p_intent_setType, p_intent_privacyType, p_intent_userId_Profile, p_intent_appId);
                break;
            }
            case FLAG_BIND_DEVICE:
                Messenger messengerBind = (Messenger) intent.getExtras().get(ProfileNetworkService.EVENT_MESSENGER);
                String gdId = intent.getStringExtra(EVENT_PARAM_1);
                String authToken = intent.getStringExtra(EVENT_PARAM_2);
                String gpksUrl = intent.getStringExtra(EVENT_PARAM_3);
                String fullService = gpksUrl + gdId;
                bindDevice(fullService, gdId, authToken, messengerBind);
                break;
            case FLAG_SEND_CONTENT:
                // A code of 0, the default when the extra is absent, makes sendContent leave out
                // the "type" parameter.
                int code = intent.getIntExtra(EVENT_PARAM_1, 0);
                long fnv = intent.getLongExtra(EVENT_PARAM_2, 0);
                String content = intent.getStringExtra(EVENT_PARAM_3);

                sendContent(getBaseContext(), config, code, fnv, content);

                break;
            default:
                Log.e(TAG, "Unsupported event type " + intent.getIntExtra(EVENT_TYPE, -1));
        }
    }

    @Override
    public void onDestroy() {
        // Only delegates to JobIntentService; no resources of this class are released here.
        super.onDestroy();
    }

    /**
     * Synchronous login with configurable hold off and retry mechanism
     *
     * @param serverUrl      - address of the Mirimon server
     * @param serverIp       - ip of the Mirimon server
     * @param config         - current configuration
     * @param subscriberId   - subscriber id
     * @param playerType     - player type
     * @param playerVersion  - player version
     * @param appVersion     - application version
     * @param userId         - user id
     * @param encodeUserId   - encode user id if not empty
     * @param encodeSubId    - encode subscriber id if not empty
     * @param appId          - application id
     * @param userType       - user type
     * @param gdprConsent    - GDPR consent
     * @param deviceId       - device id
     * @param operatorCode   - operator code
     * @param messenger      - handler for callback
     * @param limitAttempts  - limit the maximum attempts to number specified in config
     */
    void login(final String serverUrl,
               final String serverIp,
               final Configuration config,
               final String subscriberId,
               final String playerType,
               final String playerVersion,
               final String appVersion,
               final String userId,
               final boolean encodeUserId,
               final boolean encodeSubId,
               final String appId,
               final String userType,
               final String gdprConsent,
               final String deviceId,
               final long operatorCode,
               boolean limitAttempts,
               final Messenger messenger) {
        //Hold Off Strategy
        int attempts;
        // The attempt limit comes from "attempts_max_login" only when the caller asks for it.
        // Otherwise -1 is passed to HoldOffStrategy to mean no cap.
        if (limitAttempts) {
            attempts = config.getInt("attempts_max_login");
        } else {
            // unlimited attempts
            attempts = -1;
        }
        // The hold-off delay and its upper bound come from the "holdoff" and "holdoff_limit"
        // settings, and "login" is the label this strategy instance is given.
        HoldOffStrategy<XmlParser.LoginResponseParcelable> holdOff = new HoldOffStrategy<>(this.getApplicationContext(), config,
                "login", config.getLong("holdoff"), config.getLong("holdoff_limit"), attempts);
        XmlParser.LoginResponseParcelable loginRetResponseParcelable = holdOff.performAction(new HoldOffStrategy.RetryAction<XmlParser.LoginResponseParcelable>() {
            @Override
            public XmlParser.LoginResponseParcelable perform() {
                return loginRequest(getBaseContext(), serverUrl, serverIp, config, subscriberId, playerType, playerVersion, appVersion, userId, encodeUserId, encodeSubId, appId, userType, gdprConsent, deviceId, operatorCode);
            }

            @Override
            public boolean shouldRetry(int attemptNumber, XmlParser.LoginResponseParcelable value) {
                // A successful login stops at once. A failed one is retried only while the login
                // manager still reports a login in progress, so ending that state also ends the
                // retry loop even when attempts remain.
                if (!value.success) {
                    // retry only while the login process is still in progress
                    if (MonitorAgent.getInstance().getLoginManager().isLoginInProgress()) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        });
        // Runs once, after the retry loop has finished, so the caller receives a single result
        // holding the outcome of the last attempt, whether it succeeded or failed.
        sendCallbackMessage(messenger, loginRetResponseParcelable);
    }

    /**
     * login request
     *
     * @param c              - program context
     * @param serverUrl      - address of the Mirimon server
     * @param serverIp       - ip of the Mirimon server
     * @param config         - current configuration
     * @param subscriberId   - subscriber id
     * @param playerType     - player type
     * @param playerVersion  - player version
     * @param appVersion     - application version
     * @param userId         - user id
     * @param encodeUserId   - encode user id if not empty
     * @param encodeSubId    - encode subscriber id if not empty
     * @param appId          - application id
     * @param userType       - user type
     * @param gdprConsent    - GDPR consent
     * @param deviceId       - device id
     * @param operatorCode   - operator code
     * @return Response
     */
    XmlParser.LoginResponseParcelable loginRequest(final Context c,
                                                   String serverUrl,
                                                   String serverIp,
                                                   final Configuration config,
                                                   String subscriberId,
                                                   String playerType,
                                                   String playerVersion,
                                                   String appVersion,
                                                   String userId,
                                                   boolean encodeUserId,
                                                   boolean encodeSubId,
                                                   String appId,
                                                   String userType,
                                                   String gdprConsent,
                                                   String deviceId,
                                                   long operatorCode) {
        // Builds one GET URL for the login action and returns the parsed server reply. The
        // httpCode field carries the HTTP status, -2 when the server answered 200 but rejected the
        // login, or 200 on success. A failed privacy-key read returns early, before any request is
        // sent.
        Log.d(TAG, "Login request");
        XmlParser.LoginResponseParcelable loginRetResponseParcelable = new XmlParser.LoginResponseParcelable();
        StringBuilder builder = new StringBuilder();

        // Both branches fall back to the "monitor_server" setting; the only difference is the
        // deprecation warning logged when just an IP was supplied. The IP itself is never used in
        // the URL.
        if (TextUtils.isEmpty(serverUrl)) {
            if (!TextUtils.isEmpty(serverIp)) {
                Log.e(TAG, "Error MIRIMON_SERVER is deprecated : Use MIRIMON_URL - setting to default");
                serverUrl = config.get("monitor_server");
            } else {
                serverUrl = config.get("monitor_server");
            }
        }

        if (!NetworkUtils.containsProtocol(serverUrl)) {
            serverUrl = "https://" + serverUrl;
        }

        builder.append(serverUrl);
        if (!serverUrl.endsWith("/")) {
            builder.append("/");
        }

        builder.append("mirimon");
        builder.append("/cgi-bin/me.pl");
        builder.append("?a=").append("login");
        builder.append("&type=").append("multiscreen");
        // sid is sent only for a non-empty subscriber id. When encodeSubId is set, the argument's
        // value is not sent; the pre-encoded value stored in the configuration is sent instead, or
        // sid is omitted if that stored value is empty. Otherwise the stored encoded value is
        // cleared and the plain id is URL-encoded.
        if (!TextUtils.isEmpty(subscriberId)) {
            if (encodeSubId) {
                String encodedSubscriberId = config.getSubscriberIdEncoded();
                if (!TextUtils.isEmpty(encodedSubscriberId)) {
                    try {
                        encodedSubscriberId = MonitorUtils.urlEncode(encodedSubscriberId);
                        builder.append("&sid=").append(encodedSubscriberId);
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "Error while encoding param 'sid'", e);
                    }
                }
            } else {
                config.setSubscriberIdEncoded("");

                try {
                    subscriberId = MonitorUtils.urlEncode(subscriberId);
                    builder.append("&sid=").append(subscriberId);
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Error while encoding param 'sid'", e);
                }
            }
        }
        try {
            // The serial parameter is the device id encrypted with AES. The key is the
            // Base64-decoded privacy key from the store file, and the IV comes from
            // AESCryptoUtils.
            StoreFile sf = new StoreFile(MonitorAgent.storeFilePath);
            StringBuilder sbPrivacyKey = new StringBuilder();
            StoreFile.StoreFileErrorCode sfec_read_pk;
            sfec_read_pk = sf.readPrivacyKey(sbPrivacyKey);
            // do not sent plain text privacy key for testing
            String debugPrivacyKey = sbPrivacyKey.toString();
            String compareDebugPK = Base64.encodeToString(AESCryptoUtils.getKey().getBytes(), Base64.NO_WRAP);
            boolean validDebugPK = debugPrivacyKey.equals(compareDebugPK);
            if (validDebugPK) {
                Log.d("pk", "s");
            } else {
                Log.d("pk", "r");
            }
            if (StoreFile.StoreFileErrorCode.Success == sfec_read_pk) {

                byte[] decoded = Base64.decode(sbPrivacyKey.toString().getBytes(), Base64.NO_WRAP);

                byte[] pk = decoded;
                // Empties the builder that held the Base64 key text once the bytes are decoded, so
                // the text form is not kept.
                sbPrivacyKey.setLength(0);

                AESCryptoUtils aesCryptoUtils = new AESCryptoUtils(pk, AESCryptoUtils.getIV().getBytes());
                // Zero-fills the decoded key array as soon as the cipher object is constructed, so
                // pk must not be used again after this line.
                Arrays.fill(pk, (byte) 0x0);
                String encodedSerial;
                // The encrypted output is URL-encoded before it is appended, because its
                // characters would otherwise be read as query syntax.
                encodedSerial = aesCryptoUtils.encode(MonitorUtils.getDeviceId(c));
                encodedSerial = MonitorUtils.urlEncode(encodedSerial);// convert + to %2B
                builder.append("&serial=").append(encodedSerial);
            } else {
                Log.e("pk ", "retrieval failed");
                // No request is made when the key cannot be read. The caller gets the freshly
                // constructed response object, whose success and httpCode fields were never set in
                // this method.
                return loginRetResponseParcelable;
            }
        } catch (Exception e) {
            String exceptionName = "GenericException";
            if (e instanceof UnsupportedEncodingException) {
                exceptionName = "UnsupportedEncodingException";
            }
            Log.e(TAG, "Error while encoding param 'serial', exception was: " + exceptionName, e);
        }
        try {
            String agentVersion = MonitorUtils.urlEncode(MonitorUtils.getAgentVersion());
            builder.append("&agent_version=").append(agentVersion);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error while encoding param 'agent_version'", e);
        }
        // The OS version is sent twice: here as a number produced by versionToLong, and later as
        // the encoded string in os_version.
        builder.append("&softwarevsn=").append(MonitorUtils.versionToLong(MonitorUtils.getOsVersion()));
        try {
            String deviceManufacturer = MonitorUtils.urlEncode(MonitorUtils.getDeviceManufacturer());
            builder.append("&manufacturer=").append(deviceManufacturer);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error while encoding param 'manufacturer'", e);
        }
        try {
            String deviceModel = MonitorUtils.urlEncode(MonitorUtils.getDeviceModel());
            builder.append("&model=").append(deviceModel);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error while encoding param 'model'", e);
        }
        // When the caller supplies no device id, the agent's IUID is used instead. Either value is
        // URL-encoded, and if encoding throws, the value as it stood is appended to ME.
        if (TextUtils.isEmpty(deviceId)) {
            // Get iuid
            try {
                deviceId = MonitorUtils.urlEncode(MonitorAgent.getInstance().getIUID());
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'ME'", e);
            }
        } else {
            try {
                deviceId = MonitorUtils.urlEncode(deviceId);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'ME'", e);
            }
        }
        builder.append("&ME=").append(deviceId);
        /*********************** MAC **************************************/
        try {
            // When the "mac_address_active" setting is off, this fixed placeholder is encrypted
            // and sent in place of the real address, so MAC is always present whenever the key can
            // be read.
            String macAddress = "00:00:00:00:00:00";
            if (config.is("mac_address_active")) {
                macAddress = MonitorUtils.getMacAddress(c);
            }
            Log.d(TAG + " Mac address : ", macAddress);
            // Reads and decodes the privacy key again, the same way as the serial block, and a
            // failed read here also returns before any request is sent.
            StoreFile sf = new StoreFile(MonitorAgent.storeFilePath);
            StringBuilder sbPrivacyKey = new StringBuilder();
            StoreFile.StoreFileErrorCode sfec_read_pk;
            sfec_read_pk = sf.readPrivacyKey(sbPrivacyKey);
            // do not sent plain text privacy key for testing
            String debugPrivacyKey = sbPrivacyKey.toString();
            String compareDebugPK = Base64.encodeToString(AESCryptoUtils.getKey().getBytes(), Base64.NO_WRAP);
            boolean validDebugPK = debugPrivacyKey.equals(compareDebugPK);
            if (validDebugPK) {
                Log.d("pk", "s");
            } else {
                Log.d("pk", "r");
            }
            if (StoreFile.StoreFileErrorCode.Success == sfec_read_pk) {

                byte[] decoded = Base64.decode(sbPrivacyKey.toString().getBytes(), Base64.NO_WRAP);

                byte[] pk = decoded;
                sbPrivacyKey.setLength(0);

                byte[] iv = AESCryptoUtils.getIV().getBytes();
                AESCryptoUtils aesCryptoUtils = new AESCryptoUtils(pk, iv);
                Arrays.fill(pk, (byte) 0x0);
                String encodedMacAddress;
                encodedMacAddress = aesCryptoUtils.encode(macAddress);
                encodedMacAddress = MonitorUtils.urlEncode(encodedMacAddress);// convert + to %2B
                builder.append("&MAC=").append(encodedMacAddress);
            } else {
                Log.e("pk ", "retrieval failed");
                return loginRetResponseParcelable;
            }
        } catch (Exception e) {
            String exceptionName = "GenericException";
            if (e instanceof UnsupportedEncodingException) {
                exceptionName = "UnsupportedEncodingException";
            }
            Log.e(TAG, "Error while encoding param 'serial', exception was: " + exceptionName, e);
        }
        /*********************** MAC **************************************/

        try {
            String osVersionEncoded = MonitorUtils.urlEncode(MonitorUtils.getOsVersion());
            builder.append("&os_version=").append(osVersionEncoded);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error while encoding param 'os_version'", e);
        }
        // check all others
        if (!TextUtils.isEmpty(playerType)) {
            try {
                playerType = MonitorUtils.urlEncode(playerType);
                builder.append("&player_type=").append(playerType);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'player_type'", e);
            }
        }
        if (!TextUtils.isEmpty(playerVersion)) {
            try {
                playerVersion = MonitorUtils.urlEncode(playerVersion);
                builder.append("&player_version=").append(playerVersion);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'player_version'", e);
            }
        }
        if (!TextUtils.isEmpty(appVersion)) {
            try {
                appVersion = MonitorUtils.urlEncode(appVersion);
                builder.append("&app_version=").append(appVersion);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'app_version'", e);
            }
        }
        if (!TextUtils.isEmpty(userId)) {
            // user_id follows the same rule as sid: with encodeUserId set, the stored pre-encoded
            // value is sent or the field is omitted; otherwise the stored value is cleared and the
            // plain id is URL-encoded.
            if (encodeUserId) {
                String encodedUserId = config.getUserIdEncoded();
                if (!TextUtils.isEmpty(encodedUserId)) {
                    try {
                        encodedUserId = MonitorUtils.urlEncode(encodedUserId);
                        builder.append("&user_id=").append(encodedUserId);
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "Error while encoding param 'user_id'", e);
                    }
                }
            } else {
                config.setUserIdEncoded("");
                try {
                    userId = MonitorUtils.urlEncode(userId);
                    builder.append("&user_id=").append(userId);
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "Error while encoding param 'user_id'", e);
                }
            }
        }
        if (!TextUtils.isEmpty(appId)) {
            try {
                appId = MonitorUtils.urlEncode(appId);
                builder.append("&app_id=").append(appId);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'app_id'", e);
            }
        }
        if (!TextUtils.isEmpty(userType)) {
            try {
                userType = MonitorUtils.urlEncode(userType);
                builder.append("&user_type=").append(userType);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'user_type'", e);
            }
        }
        if (!TextUtils.isEmpty(gdprConsent)) {
            try {
                gdprConsent = MonitorUtils.urlEncode(gdprConsent);
                builder.append("&gdpr_consent=").append(gdprConsent);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'gdpr_consent'", e);
            }
        }
        try {
            String str = "Android";
            str = MonitorUtils.urlEncode(str);
            builder.append("&os=").append(str);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error while encoding param OS Android", e);
        }

        // Writes the complete request URL, including the encrypted serial and MAC, to the
        // communications log.
        MonitorLog.communications(c, config, "Logging in to " + config.get("monitor_server")
                + " (" + config.get("monitor_server_ip") + ")", new String[]{builder.toString()});

        NetworkUtils.Response response = NetworkUtils.doGetRequest(builder.toString(), communicationTimeout,
                "application/x-www-form-urlencoded");
        loginRetResponseParcelable.httpCode = response.code;
        // For a non-200 status, httpCode keeps the status returned by NetworkUtils and the body is
        // not parsed.
        if (response.code != 200) {
            loginRetResponseParcelable.success = false;
        } else {
            // The parsed object replaces the one built above, which is why httpCode has to be set
            // again in both branches below.
            loginRetResponseParcelable = XmlParser.parseLoginResponse(response.responseString);
            if (TextUtils.isEmpty(loginRetResponseParcelable.result) || !loginRetResponseParcelable.success)
            // Server request not completed
            {
                // -2 marks an HTTP 200 whose body reports failure or has no result, so the caller
                // can tell a rejected login from a transport or HTTP error.
                loginRetResponseParcelable.httpCode = -2;
                loginRetResponseParcelable.success = false;
                Log.d(TAG, "login error, server answer result=" + loginRetResponseParcelable.result);
            } else {
                // Server request completed successfully
                loginRetResponseParcelable.httpCode = 200;
                // Stores the server-assigned id, which logout sends as its "m" parameter and
                // sendContent sends as "me".
                config.setMeId(loginRetResponseParcelable.id);
                MonitorLog.communications(c, config, "Log in successful", new String[]{"meid="
                        + loginRetResponseParcelable.id, "ip=" + MonitorUtils.getIpAddress()});
                Log.d(TAG, "login done: result=" + loginRetResponseParcelable.result
                        + ", success=" + loginRetResponseParcelable.success
                        + ", , meId="
                        + loginRetResponseParcelable.id + ", conf="
                        + loginRetResponseParcelable.config);
            }
        }
        return loginRetResponseParcelable;
    }

    /**
     * Synchronous logout
     *
     * @param serverUrl - address of the Mirimon server
     * @param serverIp  - ip of the Mirimon server
     * @param config    - current configuration
     * @param messenger - object for communication with UI thread
     */
    void logout(String serverUrl, String serverIp, final Configuration config, final Messenger messenger) {
        // Sends a GET with a=logout and the stored id. On a confirmed success it clears the user
        // and subscriber ids from the configuration. The callback always carries an empty string,
        // so the caller learns only that logout finished, never whether it worked.
        Log.d(TAG, "Logout request");
        StringBuilder builder = new StringBuilder();

        if (TextUtils.isEmpty(serverUrl)) {
            // Falls back to the "monitor_server" setting when no URL is given, then adds the
            // scheme and slash the same way loginRequest does.
            serverUrl = config.get("monitor_server");
        }

        if (!NetworkUtils.containsProtocol(serverUrl)) {
            serverUrl = "https://" + serverUrl;
        }

        builder.append(serverUrl);
        if (!serverUrl.endsWith("/")) {
            builder.append("/");
        }
        builder.append("mirimon");
        builder.append("/cgi-bin/me.pl");
        builder.append("?a=").append("logout");
        try {
            String serverId = config.getMeId();
            serverId = MonitorUtils.urlEncode(serverId);
            builder.append("&m=").append(serverId);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error while encoding param 'serverId'", e);
        }

        NetworkUtils.Response response = NetworkUtils.doGetRequest(builder.toString(), communicationTimeout,
                "application/x-www-form-urlencoded");
        switch (response.code) {
            case 200: {
                XmlParser.LogoutResponse responseFromServert = XmlParser.parseLogoutResponse(response.responseString);
                if (TextUtils.isEmpty(responseFromServert.result)
                        || !responseFromServert.success)
                // Server request not completed
                {
                    Log.d(TAG, "logout error, server answer result="
                            + responseFromServert.result);
                } else {
                    // Server request completed successfully
                    Log.d(TAG, "logout success");
                    // Cleared only when the server confirms logout; a failed or rejected logout
                    // leaves both ids in the configuration.
                    config.setUserId("");
                    config.setSubscriberId("");
                }
            }
            break;
            // A -2 status is neither logged nor treated as a bad answer here; execution simply
            // falls through to the callback.
            case -2: {
            }
            break;
            default: {
                // Bad server answer
                Log.e(TAG, "Bad HTTP answer: statusCode=" + response.code);
            }
            break;
        }
        sendCallbackMessage(messenger, "");
    }

    /**
     * Synchronous profile set
     *
     * @param c               - program context
     * @param config          - current configuration
     * @param key             - key
     * @param value           - value
     * @param setType         - set type
     * @param dataType        - data type
     * @param privacyType     - privacy type
     * @param userId          - user id
     * @param appId           - application id
     */
    void profileSet(final Context c, final Configuration config, String key, String value, String setType, String dataType, String privacyType, String userId,
                    String appId) {
        // Posts a single key, value and type as JSON to the profile server's set endpoint. The
        // result is only logged and no callback is sent, so the caller gets no confirmation.
        Log.d(TAG, "Profile set request");
        StringBuilder builder = new StringBuilder();

        // The dedicated "set_get_server" setting wins, and "mds_server" is used only when it is
        // empty. If both are empty the method returns without sending anything.
        String profileServer = config.get("set_get_server");
        if (TextUtils.isEmpty(profileServer)) {
            profileServer = config.get("mds_server");
        }

        if (TextUtils.isEmpty(profileServer)) {
            //TODO set callback with error
            return;
        }

        // A bare host takes the scheme from the configured login protocol when there is one;
        // otherwise https is used.
        if (!NetworkUtils.containsProtocol(profileServer)) {
            if (config.hasLoginProtocol()) {
                profileServer = config.getLoginProtocol() + "://" + profileServer;
            } else {
                profileServer = "https://" + profileServer;
            }
        }

        builder.append(profileServer);
        if (profileServer.substring(profileServer.length() - 1).equals("/")) {
            builder.append("set/");
        } else {
            builder.append("/set/");
        }

        if (!TextUtils.isEmpty(userId)) {
            try {
                builder.append(MonitorUtils.urlEncode(userId));
                builder.append("/");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'user_id'", e);
            }
        }

        if (!TextUtils.isEmpty(appId)) {
            try {
                builder.append(MonitorUtils.urlEncode(appId));
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'app_id'", e);
            }
        }

        // setType and privacyType are appended as given, with no URL encoding, so callers must
        // pass values that are already safe in a query string.
        builder.append("?set_type=").append(setType);
        builder.append("&privacy_type=").append(privacyType);

        // If a put throws, the error is logged and the request is still posted with whatever
        // fields were added before the failure.
        JSONObject data = new JSONObject();
        try {
            data.put("key", key);
            data.put("value", value);
            data.put("type", dataType);
        } catch (Exception e) {
            Log.e(TAG, "Error in profileSet method", e);
        }

        MonitorLog.communications(c, config, "Set profile request to " + config.get("set_get_server"),
                new String[]{builder.toString(), "JSON: " + data.toString()});

        NetworkUtils.Response response = NetworkUtils.doPostRequest(builder.toString(), communicationTimeout,
                data.toString(), "application/json");
        // Outcomes are only logged: success goes to the communications log, -2 is ignored and any
        // other status is logged as an error.
        switch (response.code) {
            case 200: {
                MonitorLog.communications(c, config, "Set profile successful", null);
            }
            break;
            case -2: {
            }
            break;
            default: {
                // Bad server answer
                Log.e(TAG, "Bad HTTP answer: statusCode=" + response.code);
            }
            break;
        }
    }

    /**
     * Builds a devicestring.cgi URL and hands it to DeviceStringQueue instead of sending it
     * directly. Unlike login, a configured "monitor_server_ip" overrides "monitor_server" here.
     */
    void sendContent(final Context c, final Configuration config, int code, long fnv, String content) {
        Log.d(TAG, "Send content request");
        StringBuilder builder = new StringBuilder();

        String serverUrl = config.get("monitor_server");
        String serverIp = config.get("monitor_server_ip");
        if (!TextUtils.isEmpty(serverIp)) {
            serverUrl = serverIp;
        }

        if (!NetworkUtils.containsProtocol(serverUrl)) {
            serverUrl = "https://" + serverUrl;
        }

        builder.append(serverUrl);
        if (!serverUrl.endsWith("/")) {
            builder.append("/");
        }
        builder.append("mirimon");
        builder.append("/cgi-bin/devicestring.cgi");
        builder.append("?");

        // add me
        String meId = config.getMeId();
        if (!TextUtils.isEmpty(meId)) {
            try {
                meId = MonitorUtils.urlEncode(meId);
                builder.append("me=").append(meId).append("&");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'meId'", e);
            }
        }

        // add content type
        if (0 != code) {
            builder.append("type=").append(code).append("&");
        }

        // add fnv
        builder.append("fnv=").append(fnv).append("&");

        // add content
        if (!TextUtils.isEmpty(content)) {

            try {
                String encodedContent = MonitorUtils.urlEncode(content);
                builder.append("content=").append(encodedContent).append("&");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'content'", e);
            }
        }

        // Removes the single trailing separator, either the "&" left by the last parameter or the
        // "?" if no parameter had been added.
        if (builder.charAt(builder.length() - 1) == '?' || builder.charAt(builder.length() - 1) == '&') {
            builder.deleteCharAt(builder.length() - 1);
        }

        MonitorLog.communications(c, config, "Send content request", new String[]{builder.toString()});

        // The request is queued together with the current timeout, so it is actually sent later by
        // DeviceStringQueue, not within this job.
        DeviceStringQueue.getInstance().add_request(c, config, communicationTimeout, builder.toString());
    }

    /**
     * Synchronous profile set
     *
     * @param c               - program context
     * @param config          - current configuration
     * @param profileDataJsonArray          - profile data as JSON
     * @param setType         - set type
     * @param privacyType     - privacy type
     * @param userId          - user id
     * @param appId           - application id
     */
    void profileSet(final Context c, final Configuration config, String profileDataJsonArray, String setType, String privacyType, String userId, String appId) {
        // Posts a caller-supplied JSON string to the set endpoint. This overload does nothing
        // unless "set_get_active" is on, and otherwise builds the URL exactly as the single-value
        // overload does.
        Log.d(TAG, "Profile set request");

        if(!config.is("set_get_active")){
            return;
        }

        StringBuilder builder = new StringBuilder();

        String profileServer = config.get("set_get_server");
        if (TextUtils.isEmpty(profileServer)) {
            profileServer = config.get("mds_server");
        }

        if (TextUtils.isEmpty(profileServer)) {
            //TODO set callback with error
            return;
        }

        if (!NetworkUtils.containsProtocol(profileServer)) {
            if (config.hasLoginProtocol()) {
                profileServer = config.getLoginProtocol() + "://" + profileServer;
            } else {
                profileServer = "https://" + profileServer;
            }
        }

        builder.append(profileServer);
        if (profileServer.substring(profileServer.length() - 1).equals("/")) {
            builder.append("set/");
        } else {
            builder.append("/set/");
        }

        if (!TextUtils.isEmpty(userId)) {
            try {
                builder.append(MonitorUtils.urlEncode(userId));
                builder.append("/");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'user_id'", e);
            }
        }

        if (!TextUtils.isEmpty(appId)) {
            try {
                builder.append(MonitorUtils.urlEncode(appId));
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'app_id'", e);
            }
        }

        builder.append("?set_type=").append(setType);
        builder.append("&privacy_type=").append(privacyType);

        MonitorLog.communications(c, config, "Set profile request to " + config.get("set_get_server"),
                new String[]{builder.toString(), "JSON: " + profileDataJsonArray});

        // The body is sent exactly as received; no key, value or type wrapper is added, unlike the
        // other overload.
        NetworkUtils.Response response = NetworkUtils.doPostRequest(builder.toString(), communicationTimeout,
                profileDataJsonArray, "application/json");
        switch (response.code) {
            case 200: {
                MonitorLog.communications(c, config, "Set profile successful", null);
            }
            break;
            case -2: {
            }
            break;
            default: {
                // Bad server answer
                Log.e(TAG, "Bad HTTP answer: statusCode=" + response.code);
            }
            break;
        }
    }

    /**
     * Synchronous profile get
     *
     * @param c               - program context
     * @param config          - current configuration
     * @param key             - key
     * @param userId          - user id
     * @param appId           - application id
     * @param messenger       - object for communication with UI thread
     */
    void profileGet(final Context c, final Configuration config, String key, String userId, String appId,
                    final Messenger messenger) {
        // Builds a GET on the profile server's get endpoint and replies through the Messenger. The
        // early returns for an inactive feature or a missing server send no callback at all, so a
        // caller waiting for a reply receives nothing in those cases.
        Log.d(TAG, "Profile get request");

        if(!config.is("set_get_active")){
            return;
        }

        StringBuilder builder = new StringBuilder();

        String profileServer = config.get("set_get_server");
        if (TextUtils.isEmpty(profileServer)) {
            profileServer = config.get("mds_server");
        }

        if (TextUtils.isEmpty(profileServer)) {
            //TODO set callback with error
            return;
        }

        if (!NetworkUtils.containsProtocol(profileServer)) {
            if (config.hasLoginProtocol()) {
                profileServer = config.getLoginProtocol() + "://" + profileServer;
            } else {
                profileServer = "https://" + profileServer;
            }
        }

        builder.append(profileServer);
        // The path is "get/", then userId + "/", then appId + "/", then key, each URL-encoded and
        // each left out when empty. For example "u1", "a1" and "k" give ".../get/u1/a1/k".
        if (profileServer.substring(profileServer.length() - 1).equals("/")) {
            builder.append("get/");
        } else {
            builder.append("/get/");
        }

        if (!TextUtils.isEmpty(userId)) {
            try {
                builder.append(MonitorUtils.urlEncode(userId));
                builder.append("/");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'user_id'", e);
            }
        }

        if (!TextUtils.isEmpty(appId)) {
            try {
                builder.append(MonitorUtils.urlEncode(appId));
                builder.append("/");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'app_id'", e);
            }
        }

        if (!TextUtils.isEmpty(key)) {
            try {
                builder.append(MonitorUtils.urlEncode(key));
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Error while encoding param 'setType'", e);
            }
        }

        MonitorLog.communications(c, config, "Get profile request to " + config.get("set_get_server"), new String[]{builder.toString()});

        NetworkUtils.Response response = NetworkUtils.doGetRequest(builder.toString(), communicationTimeout,
                "application/json");
        Monitor.ProfileGetResponseParcelable profileGetResponse = new Monitor.ProfileGetResponseParcelable();
        switch (response.code) {
            case 200: {
                Log.d(TAG, "HttpGet response: " + response.responseString);
                try {
                    JSONObject result = new JSONObject(response.responseString);
                    profileGetResponse.setAppId(result.optString("appId"));
                    profileGetResponse.setKey(result.optString("key"));
                    profileGetResponse.setValue(result.optString("value"));
                    profileGetResponse.setType(result.optString("type"));
                    // optString and optLong return defaults for missing fields: an empty string,
                    // and 0 for lastModified.
                    profileGetResponse.setLastModified(result.optLong("lastModified"));

                    // Success depends only on the reply containing a "value" field; a 200 reply
                    // without that field is reported as a failure.
                    profileGetResponse.success = result.has("value");
                } catch (Exception e) {
                    Log.e(TAG, "Error parse Get profile response json", e);
                    profileGetResponse.success = false;
                }

                if (profileGetResponse.success) {
                    MonitorLog.communications(c, config, "Profile get successful", new String[]{"key="
                            + profileGetResponse.getKey(), "value=" + profileGetResponse.getValue()});
                } else {
                    Log.d(TAG, "Profile get error, server answer result="
                            + response.responseString);
                }
                sendCallbackMessage(messenger, profileGetResponse);
            }
            break;
            case -2: {
                // For -2 the callback carries a null object rather than a response with success
                // set to false, so receivers must handle null.
                sendCallbackMessage(messenger, null);
            }
            break;
            default: {
                // Bad server answer
                Log.e(TAG, "Bad HTTP answer: statusCode=" + response.code);
                // Any other status yields a response object with success false and the default
                // values of an unparsed response.
                profileGetResponse.success = false;
                sendCallbackMessage(messenger, profileGetResponse);
            }
            break;
        }

    }

    void loadIpAddressFromDomain(String domain, Messenger messenger) {
        // Resolves the domain through MonitorUtils and returns the address as a long wrapped in a
        // LongParcelable, the same wrapper that config uses for its status.
        long ipAddressLong = MonitorUtils.getIpAddress(domain);
        LongParcelable longParcelable = new LongParcelable(ipAddressLong);
        sendCallbackMessage(messenger, longParcelable);
    }


    /**
     * Synchronous configuration init with configurable hold off and retry mechanism
     *
     * @param serverUrl  - address of the Mirimon server
     * @param serverIp   - ip of the Mirimon server
     * @param config     - current configuration
     * @param url        - url for the configuration
     * @param firstLogin - is this the first init_config done after agent was restarted
     * @param messenger  - object for communication with UI thread
     */
    void config(final String serverUrl, final String serverIp, final Configuration config, final String url,
                final boolean firstLogin, Messenger messenger) {

        // Uses the same hold-off settings as login, but the attempt cap always comes from
        // "attempts_max_login"; there is no unlimited mode here.
        HoldOffStrategy<Integer> holdOff = new HoldOffStrategy<>(this.getApplicationContext(), config,
                "config", config.getLong("holdoff"), config.getLong("holdoff_limit"),
                config.getInt("attempts_max_login"));
        Integer ret = holdOff.performAction(new HoldOffStrategy.RetryAction<Integer>() {
            @Override
            public Integer perform() {
                return configRequest(getBaseContext(), serverUrl, serverIp, config, url, firstLogin);
            }

            @Override
            public boolean shouldRetry(int attemptNumber, Integer value) {
                // Any result other than 200 is retried while a login is in progress. That includes
                // -1, which configRequest returns when the server answered 200 but the body could
                // not be applied.
                if (value != 200) {
                    // retry only while the login process is still in progress
                    if (MonitorAgent.getInstance().getLoginManager().isLoginInProgress()) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        });

        // The int result is widened to a long for the LongParcelable, so the receiver gets 200,
        // -1, -2 or another HTTP status.
        LongParcelable longParcelable = new LongParcelable((long) ret.intValue());
        sendCallbackMessage(messenger, longParcelable);
    }

    /**
     * configuration request
     *
     * @param c         - program context
     * @param serverUrl - address of the Mirimon server
     * @param serverIp  - ip of the Mirimon server
     * @param config    - current configuration
     * @param url       - url for the configuration
     * @param firstLogin - is this the first init_config done after agent was restarted
     * @return Response
     */
    int configRequest(final Context c, String serverUrl, String serverIp, final Configuration config,
                      String url, final boolean firstLogin) {
        // Fetches configuration from the server and applies it through config.parseConfig. It
        // returns 200 only when that succeeds, -1 when the body is rejected, and the raw status
        // otherwise.
        Log.d(TAG, "GetConfig request");
        StringBuilder builder = new StringBuilder();

        if (TextUtils.isEmpty(serverUrl)) {
            if (!TextUtils.isEmpty(serverIp)) {
                serverUrl = config.get("monitor_server");
                Log.e(TAG, "Error MIRIMON_SERVER is deprecated : Use MIRIMON_URL - setting to default");
            } else {
                serverUrl = config.get("monitor_server");
            }
        }

        if (!NetworkUtils.containsProtocol(serverUrl)) {
            serverUrl = "https://" + serverUrl;
        }

        builder.append(serverUrl);
        if (!serverUrl.endsWith("/")) {
            builder.append("/");
        }
        builder.append("mirimon");
        // The url argument is appended directly after "mirimon" with nothing added between them,
        // so it must start with "/".
        builder.append(url);
        MonitorLog.communications(c, config, "Config url", new String[]{builder.toString()});

        NetworkUtils.Response response = NetworkUtils.doGetRequest(builder.toString(), communicationTimeout,
                "application/x-www-form-urlencoded");
        int responseCode = response.code;
        switch (response.code) {
            case 200: {
                MonitorLog.info(c, config, "responseString", new String[]{"responseString="
                        + response.responseString});
                // parseConfig also receives serverUrl after the scheme has been added, not the
                // caller's original value.
                if (config.parseConfig(response.responseString, firstLogin, serverUrl)) {
                    responseCode = 200;
                } else {
                    responseCode = -1;
                }
            }
            break;

            case -2: {
            }
            break;
            default: {
                // Bad server answer
                Log.e(TAG, "Bad HTTP answer: statusCode=" + response.code);
            }
        }
        return responseCode;
    }

    /**
     * Shared by every method that reports results. A null Messenger is logged and the result
     * dropped, and send failures are logged but not rethrown, so the work item always completes.
     */
    static void sendCallbackMessage(Messenger messenger, Object object) {
        if (messenger != null) {
            // Message.obtain reuses a pooled Message rather than allocating a new one for each
            // callback.
            Message message = Message.obtain();
            message.obj = object;
            try {
                messenger.send(message);
            } catch (RemoteException e) {
                Log.e(TAG, "Remote Exception sending callback message from network service", e);
            } catch (Exception e) {
                Log.e(TAG, "Exception sending callback message from network service", e);
            }
        } else {
            Log.e(TAG, "Messenger is null");
        }
    }

    void bindDevice(String gpksServerUrl, String guid, String authToken, Messenger messengerObj) {
        // The authToken, guid and Content-Type fields are put into the JSON object of a new
        // parcelable and passed to doPostInHeaderRequest together with the bind URL.
        JSONObjectParcelable monitorJSONObjectParcelable = new JSONObjectParcelable();
        JSONObject jsonObject = monitorJSONObjectParcelable.getJsonData();
        try {
            jsonObject.put("authToken", authToken);
            jsonObject.put("guid", guid);
            jsonObject.put("Content-Type", "application/json");

            NetworkUtils.Response response = NetworkUtils.doPostInHeaderRequest(gpksServerUrl, jsonObject, communicationTimeout);
            Log.d(TAG, "Response code of HTTP bind device request" + response.code);
            monitorJSONObjectParcelable = null;
            // A non-200 status is reported as a new object holding only statusCode, for example
            // "HTTP ERROR 404". A 200 reply is parsed as JSON and sent back as is.
            if (response.code != 200) {
                monitorJSONObjectParcelable = new JSONObjectParcelable();
                monitorJSONObjectParcelable.getJsonData().put("statusCode", "HTTP ERROR " + response.code);
            } else {
                monitorJSONObjectParcelable = new JSONObjectParcelable(new JSONObject(response.responseString));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        sendCallbackMessage(messengerObj, monitorJSONObjectParcelable);
    }

}
