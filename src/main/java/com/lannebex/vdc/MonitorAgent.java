/*
 * Receives playback, data-load and application events from a host app and forwards each one to a
 * per-stream Stream object chosen by handle, returning Status.ERROR when no stream matches. init
 * passes the Application to the login, registration, profile and heartbeat helpers, prepares the
 * store file, installs a crash-flagging uncaught-exception handler and starts network tracking.
 * login then gathers attributes into the shared Configuration and hands them to MonitorLogin.
 * Streams live in two places that exclude each other: a lazily created default stream used by the
 * handle-less calls, and a map of numbered streams allocated by getStreamHandle from a sorted set
 * of used ids. Heartbeat ticks, device-status updates and the start of the monitoring services
 * also pass through this singleton.
 */
package com.lannebex.vdc;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * MONITORAGENT CLASS SHOULD BE ONLY HERE TO REDIRECT THE
 * IMPLEMENTATION TO THE 'APPROPRIATE STREAM IMPLEMENTATION'
 */
public final class MonitorAgent implements Monitor {

    public static final String EXTERNAL_CHANNEL_REF = "external_channel_ref";
    public static final String EXTERNAL_PROGRAMME_REF = "external_programme_ref";

    /**
     * Handle value meaning "no numbered stream": getStream maps it to the lazily created default
     * stream, and getStreamHandle returns it as its refusal value when the default stream is
     * already active.
     */
    static final int DEFAULT_STREAM_HANDLE = -1;
    // Each stream has its own stream handle, handle 0 is primary stream
    static final int PRIMARY_STREAM_HANDLE = 0;
    /**
     * Start value for DOWNLOAD_ONLY requests in getStreamHandleId; the search there only counts
     * upward, so a download-only stream never gets handle 0.
     */
    static final int MIN_SECONDARY_STREAM_HANDLE = PRIMARY_STREAM_HANDLE + 1;

    /**
     * Absolute path of the app's files directory, set by init and read again by getIUID to open
     * the same store; it stays empty until init runs with a non-null application.
     */
    public static String storeFilePath = "";      // store file path
    /**
     * 1 when init found a consentLevel field in the store file, otherwise 0. The accessors near
     * the end of the class read and write it under lock, while init assigns it directly.
     */
    static int bindDeviceStatus = 0;
    private static final String TAG = "MonitorAgent";
    /**
     * Shared settings object handed to every Stream, to the profile and heartbeat helpers and to
     * MonitorLogin; login resets its identifiers before filling them again from the attributes.
     */
    private Configuration configuration = new Configuration();
    private Context context;
    /**
     * Handler that was the process default before init replaced it. The replacement installed by
     * init calls it after recording the crash, so the previous handling still runs.
     */
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;
    private MonitorLogin loginManager;
    private MonitorRegistration regManager;
    private Profile profile;
    private Heartbeat heartbeat;
    /**
     * Value returned by getUid: init sets it from the platform, and login overwrites it in
     * legacy-server mode with the hashed or platform device id.
     */
    private String deviceId;
    /**
     * Monitor for the bindDeviceStatus accessors below.
     */
    private final Object lock = new Object();
    /**
     * Ids currently handed out. TreeSet keeps them in ascending order, which the single-pass gap
     * search in getStreamHandleId relies on; in this class it is changed only inside the two
     * synchronized id methods.
     */
    Set<Integer> usedHandleStreamIds = new TreeSet<>();
    /**
     * Numbered streams keyed by handle: getStreamHandle adds entries, freeStreamHandle removes
     * them and freeAllStreamHandles replaces the whole map.
     */
    HashMap<Integer, Stream> streams = new HashMap<>();
    /**
     * Stream used by the handle-less overloads. getStream creates it on first use while the map is
     * empty, and freeAllStreamHandles clears it. While it is non-null, getStreamHandle hands out
     * nothing and numbered handles resolve to null.
     */
    Stream defaultStream = null;
    /**
     * Written from the ConnectivityManager callbacks and read by isNetworkAvailable; it stays
     * false until the first onAvailable arrives.
     */
    private boolean mIsNetworkAvailable;

    /**
     * Private, so the MonitorHolder instance is the single agent. context is still null here, so
     * Profile and Heartbeat are built with null and receive the application later through
     * setContext in init.
     */
    private MonitorAgent() {
        mIsNetworkAvailable = false;
        loginManager = new MonitorLogin(this);
        regManager = new MonitorRegistration(this);
        profile = new Profile(context, configuration);
        heartbeat = new Heartbeat(context, configuration);
    }

    /**
     * Holder idiom: the JVM initialises MonitorHolder, and so builds the agent, on the first call
     * here, and class initialisation makes that creation happen once even with concurrent callers.
     */
    public static MonitorAgent getInstance() {
        return MonitorHolder.INSTANCE;
    }

    public MonitorLogin getLoginManager() {
        return loginManager;
    }

    /**
     * Tracks connectivity in mIsNetworkAvailable through a callback registered with the system
     * ConnectivityManager; each onAvailable sets the flag and each onLost clears it.
     */
    private void setNetworkCallback(Context context) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest networkRequest = new NetworkRequest.Builder().build();
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Log.d(TAG, "Network is available");
                mIsNetworkAvailable = true;
            }

            @Override
            public void onLost(Network network) {
                Log.d(TAG, "Network is not available");
                mIsNetworkAvailable = false;
            }
        };
        // From here on the system calls the callback on its own thread whenever a matching network
        // appears or goes away.
        mConnectivityManager.registerNetworkCallback(networkRequest, networkCallback);
    }

    /**
     * Returns the last value written by the network callback; on devices where init skipped
     * registration it stays false.
     */
    public boolean isNetworkAvailable() {
        return mIsNetworkAvailable;
    }

    @Override
    public void init(final Application application) {
        // With a null application nothing is set up and only a warning is logged, so the helpers
        // keep the null context from the constructor until init is called again with an
        // Application.
        if (application != null) {
            context = application;
            // Each helper was built with a null context in the constructor, so each one receives
            // the application here before anything else uses it.
            loginManager.setContext(application);
            regManager.setContext(application);
            profile.setContext(application);
            heartbeat.setContext(application);


            // The current default handler is captured before setDefaultUncaughtExceptionHandler
            // below replaces it. The null check keeps a second init from capturing the agent's own
            // handler and calling itself.
            if (uncaughtExceptionHandler == null)
                uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

            // getFilesDir is the app's internal files directory; keeping the path in the static
            // field lets getIUID reopen the same store later without a Context.
            storeFilePath = context.getFilesDir().getAbsolutePath();
            StoreFile storeFile = new StoreFile(storeFilePath);

            // The store is prepared before readPrivacyKey below is called.
            storeFile.createStore();

            // One buffer serves both readPrivacyKey and the later readField call; for consentLevel
            // only the returned status is used, so the buffer content after that read does not
            // matter.
            StringBuilder physicalKey = new StringBuilder();
            StoreFile.StoreFileErrorCode ret = storeFile.readPrivacyKey(physicalKey);

            // No readable key: the agent switches to legacy-server mode and writes the Base64 of
            // AESCryptoUtils.getKey() under "key", so a later launch finds a stored key. NO_WRAP
            // keeps the encoding on one line, and the else branch encodes the same way, so the two
            // strings can be compared exactly.
            if (StoreFile.StoreFileErrorCode.Success != ret) {
                DynamicConfiguration.LEGACY_VRT_SERVER_FLAG = true;
                ret = storeFile.writeField("key", Base64.encodeToString(AESCryptoUtils.getKey().getBytes(), Base64.NO_WRAP));
                if (ret != StoreFile.StoreFileErrorCode.Success) {
                    // A failed write is only logged; init goes on in legacy mode for this run.
                    Log.e(TAG, "Error in storing spk in store file" + ret);
                }
            } else {
                // A stored key equal to the built-in key selects legacy mode; any other stored
                // value turns it off, and login then takes the device id from the store's iuid
                // field.
                String spk = physicalKey.toString();
                if (spk.equals(Base64.encodeToString(AESCryptoUtils.getKey().getBytes(), Base64.NO_WRAP)))
                    DynamicConfiguration.LEGACY_VRT_SERVER_FLAG = true;
                else
                    DynamicConfiguration.LEGACY_VRT_SERVER_FLAG = false;
            }


            // The consentLevel field only needs to be present: a Success read gives status 1, and
            // any other result gives 0.
            ret = storeFile.readField("consentLevel", physicalKey);
            if (ret == StoreFile.StoreFileErrorCode.Success) {
                bindDeviceStatus = 1;
            } else {
                bindDeviceStatus = 0;
            }


            Foreground.init(application);
            // The replacement handler records in Preferences that the process finished with a
            // crash, then passes the same thread and exception to the captured handler so the
            // earlier crash handling still runs.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    Preferences.getInstance(application).setFinishedWithCrash(true);
                    uncaughtExceptionHandler.uncaughtException(thread, e);
                }
            });
            // Resets the sending-in-progress flag at start-up, as logout does, so no send counts
            // as running when the agent starts.
            Preferences.getInstance(application).setSendingInProgress(false);
            DatabaseManager.init(application);
            MonitorCore.init(application);
            // The platform device id becomes the initial getUid value; in legacy mode login may
            // replace it.
            deviceId = MonitorUtils.getDeviceId(application);
            MonitorLog.methodCall(application, configuration, MonitorLog.getMethodName());
            // registerNetworkCallback(NetworkRequest, NetworkCallback) exists from API 21, so on
            // older devices tracking is skipped and isNetworkAvailable keeps returning false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setNetworkCallback(application);
            }
        } else {
            Log.w(TAG, "Provided context is null, please init SDK again before use");
        }
    }

    @Override
    public Status login() {
        return login(null);
    }

    @Override
    public Status login(Map<LoginAttribute, Object> loginAttributes) {
        // Reads each supported attribute into a local, copies several of them into configuration,
        // checks the server URL and picks a device id, then passes all the locals to MonitorLogin.
        // An early ERROR return comes after identifiers were reset and some setters ran, so a
        // rejected login still changes configuration.
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                MonitorLog.getLoginProperties(loginAttributes));


        Boolean encodeUserId = false;
        Boolean encodeSubscriberId = false;
        String appVersion = null;
        long gdOperatorCode = 0;
        String appId = null;
        String subscriberId = null;
        String playerType = null;
        String playerVersion = null;
        String userType = null;
        String gdprConsent = null;
        // Shadows the field of the same name: the legacy branch below writes both this local and
        // this.deviceId, while the iuid branch writes only the local.
        String deviceId = null;
        String userId = null;


        // Every stream, numbered or default, starts the new login with an empty sent-metadata map.
        cleanAllStreamsSentMetadataMap();
        // This reset runs even when loginAttributes is null.
        configuration.resetIdentifiers();

        if (loginAttributes != null) {
            // The value is turned into a String and parsed, so Boolean.TRUE and the text "true" in
            // any case both enable encoding; a missing key, a null value or any other text gives
            // false.
            encodeUserId = loginAttributes.containsKey(LoginAttribute.ENCODE_USER_ID) ?
                    Boolean.parseBoolean(String.valueOf(loginAttributes.get(LoginAttribute.ENCODE_USER_ID))) : false;
            // The encode flag is stored in configuration here and also passed to MonitorLogin as
            // an argument.
            configuration.setEncodeUserId(encodeUserId);


            encodeSubscriberId = loginAttributes.containsKey(LoginAttribute.ENCODE_SUBSCRIBER_ID) ?
                    Boolean.parseBoolean(String.valueOf(loginAttributes.get(LoginAttribute.ENCODE_SUBSCRIBER_ID))) : false;
            configuration.setEncodeSubscriberId(encodeSubscriberId);


            // A key that is present with a null value still reaches the setter, which then
            // receives null.
            if (loginAttributes.containsKey(LoginAttribute.SUBSCRIBER_ID)) {
                Object subscriberIdValue = loginAttributes.get(LoginAttribute.SUBSCRIBER_ID);
                subscriberId = subscriberIdValue != null ? String.valueOf(subscriberIdValue) : null;
                configuration.setSubscriberId(subscriberId);
            }


            // Player type and version are not written to configuration in this method; they reach
            // MonitorLogin only as arguments.
            if (loginAttributes.containsKey(LoginAttribute.PLAYER_TYPE)) {
                Object playerTypeValue = loginAttributes.get(LoginAttribute.PLAYER_TYPE);
                playerType = playerTypeValue != null ? String.valueOf(playerTypeValue) : null;
            }


            if (loginAttributes.containsKey(LoginAttribute.PLAYER_VERSION)) {
                Object playerVersionValue = loginAttributes.get(LoginAttribute.PLAYER_VERSION);
                playerVersion = playerVersionValue != null ? String.valueOf(playerVersionValue) : null;
            }


            // As with the subscriber id, a present key with a null value passes null to
            // setAppVersion.
            if (loginAttributes.containsKey(LoginAttribute.APP_VERSION)) {
                Object appVersionValue = loginAttributes.get(LoginAttribute.APP_VERSION);
                appVersion = appVersionValue != null ? String.valueOf(appVersionValue) : null;
                configuration.setAppVersion(appVersion);
            }


            // String.valueOf lets both a Long and a numeric String through, so 42L and "42" both
            // give 42. A null value becomes the text "null", fails parsing, is logged and leaves
            // gdOperatorCode at 0.
            if (loginAttributes.containsKey(LoginAttribute.GD_OPERATOR_CODE)) {
                try {
                    gdOperatorCode = Long.parseLong(String.valueOf(loginAttributes.get(LoginAttribute.GD_OPERATOR_CODE)));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Provided GD_OPERATOR_CODE has wrong format", e);
                }
            }


            // get returns null for both a missing key and a null value, so either case passes this
            // check; a non-null value that NetworkUtils.isValidUrl rejects ends login with ERROR.
            if (loginAttributes.get(LoginAttribute.MIRIMON_URL) != null &&
                    !NetworkUtils.isValidUrl(String.valueOf(loginAttributes.get(LoginAttribute.MIRIMON_URL)))) {
                Log.e(TAG, "Invalid server url");
                return Status.ERROR;
            }

            // For a usable URL the text is stored under monitor_server and monitor_server_ip is
            // set to an empty string before convertToIp is called with both key names and the URL.
            if (loginAttributes.containsKey(LoginAttribute.MIRIMON_URL) &&
                    loginAttributes.get(LoginAttribute.MIRIMON_URL) != null &&
                    !TextUtils.isEmpty(String.valueOf(loginAttributes.get(LoginAttribute.MIRIMON_URL)))) {

                final String serverMonitor = String.valueOf(loginAttributes.get(LoginAttribute.MIRIMON_URL));
                configuration.set("monitor_server", serverMonitor);
                configuration.set("monitor_server_ip", "");

                configuration.convertToIp("monitor_server", "monitor_server_ip", serverMonitor);
            }


            // A present key with a null value passes null to setUserId.
            if (loginAttributes.containsKey(LoginAttribute.USER_ID)) {
                Object userIdValue = loginAttributes.get(LoginAttribute.USER_ID);
                userId = userIdValue != null ? String.valueOf(userIdValue) : null;
                configuration.setUserId(userId);
            }


            if (loginAttributes.containsKey(LoginAttribute.APP_ID)) {
                Object appIdValue = loginAttributes.get(LoginAttribute.APP_ID);
                appId = appIdValue != null ? String.valueOf(appIdValue) : null;
                configuration.setAppId(appId);
            }


            // These two have no null check, so a null value here becomes the text "null".
            if (loginAttributes.containsKey(LoginAttribute.USER_TYPE))
                userType = String.valueOf(loginAttributes.get(LoginAttribute.USER_TYPE));

            if (loginAttributes.containsKey(LoginAttribute.GDPR_CONSENT))
                gdprConsent = String.valueOf(loginAttributes.get(LoginAttribute.GDPR_CONSENT));

            // Device-id choice depends on the mode set in init. Legacy mode takes the MD5 of a
            // non-empty app-supplied DEVICE_ID, or falls back to the platform id. Otherwise the
            // iuid from the store file is required.
            if (DynamicConfiguration.LEGACY_VRT_SERVER_FLAG) {
                if (loginAttributes.containsKey(LoginAttribute.DEVICE_ID) && !String.valueOf(loginAttributes.get(LoginAttribute.DEVICE_ID)).isEmpty()) {
                    try {
                        deviceId = AESCryptoUtils.md5Hash(String.valueOf(loginAttributes.get(LoginAttribute.DEVICE_ID)));
                        this.deviceId = deviceId;
                        Log.d(TAG, " App provided device ID : now hashed");
                    } catch (Exception e) {
                        // A hashing failure ends login with ERROR, after this.deviceId has kept
                        // its earlier value.
                        Log.d(TAG, "Failed to generate Hashed device Id error = " + e.getMessage());
                        return Status.ERROR;
                    }
                } else {
                    // An empty platform id ends login with ERROR; otherwise the id becomes both
                    // the login device id and the value returned by getUid.
                    if (String.valueOf(MonitorUtils.getDeviceId(context)).isEmpty()) {
                        Log.e(TAG, " No device ID or IUID provided");
                        return Status.ERROR;
                    }
                    deviceId = String.valueOf(MonitorUtils.getDeviceId(context));
                    this.deviceId = deviceId;
                    Log.d(TAG, " Using platform device ID : now hashed");
                }
            } else {
                // getIUID returns an empty string on any read failure, and this check turns that
                // into ERROR.
                deviceId = getIUID();
                if (deviceId.isEmpty()) {
                    Log.e(TAG, " No IUID provided");
                    return Status.ERROR;
                } else {
                    Log.d(TAG + " IUID : ", deviceId);
                }

            }
        }
        Log.d(TAG, "event login(" + loginAttributes + ")");
        MonitorLog.info(context, configuration, "Attempting login...");


        // All collected values, including nulls for attributes that were not given, go to
        // MonitorLogin. The result of this call is not read, so the OK below only says that the
        // attempt was made.
        loginManager.login(configuration,
                subscriberId,
                playerType,
                playerVersion,
                appVersion,
                userId,
                encodeUserId,
                encodeSubscriberId,
                appId,
                userType,
                gdprConsent,
                deviceId,
                gdOperatorCode);
        return Status.OK;
    }

    @Override
    public Status logout() {
        // The monitoring and location services are stopped and the sending flag cleared before
        // collected data is sent and MonitorLogin logs out; streams are freed last.
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName());
        MonitorCore.stopMonitoringService(context);
        MonitorCore.stopLocationService(context);
        Preferences.getInstance(context).setSendingInProgress(false);
        NetworkManager.sendCollectedData(context);
        loginManager.logout(configuration, true);
        // Freeing clears the default stream as well, so after logout the next handle-less call or
        // getStreamHandle starts from an empty state.
        freeAllStreamHandles();
        return Status.OK;
    }

    @Override
    public int getStreamHandle(StreamFunction streamFunction) {
        // Refuses with -1 while the default stream exists; otherwise it takes the lowest free id
        // and creates a Stream for it. Example: with handles {0,1} in use, a DOWNLOAD_AND_PLAYBACK
        // request gets 2, and so does a DOWNLOAD_ONLY request.
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamFunction:" + streamFunction});
        int handle = DEFAULT_STREAM_HANDLE;
        // check if default stream is not in use
        if (hasDefaultStream()) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(),
                    "streamFunction:" + streamFunction);
        } else {
            handle = getStreamHandleId(streamFunction);
            // An existing Stream already mapped to this handle is kept rather than replaced.
            if (!streams.containsKey(handle)) {
                streams.put(handle, new Stream(context, handle, streamFunction, configuration, profile));
            }
            MonitorLog.info(context, configuration, "STEAM_HANDLE = " + handle);
        }
        Log.d(TAG, "STEAM_HANDLE = " + handle);
        return handle;
    }

    @Override
    public void freeStreamHandle(int streamHandle) {
        // The stream's values are reset with setAgentDefaultValues before the entry is dropped,
        // and the id is released even when no stream was mapped. Passing -1 does nothing to the
        // default stream, which is not held in the map.
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle});
        if (streams.containsKey(streamHandle)) {
            streams.get(streamHandle).setAgentDefaultValues();
            streams.remove(streamHandle);
        }
        removeStreamHandleId(streamHandle);
    }

    public void freeAllStreamHandles() {
        // iterate over a copy, freeStreamHandle removes entries from streams
        for (Map.Entry<Integer, Stream> entry : new HashMap<>(streams).entrySet()) {
            freeStreamHandle(entry.getKey());
        }
        // A new map and a null default stream after the loop; clearing defaultStream here is what
        // allows getStreamHandle to hand out handles again.
        streams = new HashMap<>();
        defaultStream = null;
    }

    /**
     * Called from login. Null map values are skipped, and the default stream is handled separately
     * because it is not held in the map.
     */
    public void cleanAllStreamsSentMetadataMap() {
        for (Map.Entry<Integer, Stream> entry : streams.entrySet()) {
            Stream stream = entry.getValue();
            if (stream != null) {
                stream.metadata.cleanSentMetadataMap();
            }
        }
        if (defaultStream != null) {
            defaultStream.metadata.cleanSentMetadataMap();
        }
    }


    /**
     * Resolves a handle under the two-mode rule. With no numbered streams, handle -1 creates the
     * default stream if needed and returns it. With the map holding {0}, handle -1 gives null.
     * With the default stream active, handle 0 gives null. An unknown numbered handle also gives
     * null, which callers turn into Status.ERROR.
     */
    private Stream getStream(int streamHandle) {
        if (!isDefaultStreamHandle(streamHandle)) {
            if (!hasDefaultStream() && streams.containsKey(streamHandle)) {
                return streams.get(streamHandle);
            }
        } else if (streams.isEmpty()) {
            if (!hasDefaultStream()) {
                createDefaultStream();
            }
            return defaultStream;
        }
        return null;
    }

    /**
     * The default stream uses handle 0 and DOWNLOAD_AND_PLAYBACK, but it is kept outside both
     * streams and usedHandleStreamIds, so creating it reserves no id.
     */
    private void createDefaultStream() {
        defaultStream = new Stream(context, PRIMARY_STREAM_HANDLE,
                StreamFunction.DOWNLOAD_AND_PLAYBACK, configuration, profile);
    }

    private boolean hasDefaultStream() {
        return (defaultStream != null);
    }

    /**
     * Checks the mapped value as well as the key, because HashMap accepts null values.
     */
    private boolean hasPrimaryStream() {
        Integer primaryHandle = PRIMARY_STREAM_HANDLE;
        return streams.containsKey(primaryHandle) && (streams.get(primaryHandle) != null);
    }

    /**
     * Handle -1 is answered by the default stream, any other handle by the map.
     */
    private boolean hasStream(int streamHandle) {
        if (isDefaultStreamHandle(streamHandle)) {
            return hasDefaultStream();
        } else {
            return streams.containsKey(streamHandle);
        }
    }

    private boolean hasStreams() {
        return !streams.isEmpty();
    }

    /**
     * Returns the live key view, not a copy, so changing streams while a caller iterates over it
     * would throw ConcurrentModificationException.
     */
    private Set<Integer> getAvailableStreamIds() {
        return streams.keySet();
    }

    /**
     * Synchronized on the agent, as removeStreamHandleId is, so allocating and releasing ids do
     * not interleave.
     */
    private synchronized int getStreamHandleId(StreamFunction streamFunction) {
        int handleId;
        switch (streamFunction) {
            // dual streams, one for downloads only, non-playback usage
            case DOWNLOAD_ONLY:
                handleId = MIN_SECONDARY_STREAM_HANDLE;
                break;
            default:
                handleId = PRIMARY_STREAM_HANDLE;
        }

        // searching for min free handle id
        for (Integer usedHandleId : usedHandleStreamIds) {
            // Ascending order makes one pass enough: once a used id is larger than the candidate,
            // the candidate is free. Example: used {0,2,3} with start 0 gives 0 to 1, then 2 > 1
            // stops, so the result is 1. With start 1, the used id 0 matches neither branch and is
            // skipped.
            if (handleId < usedHandleId) {
                break;
            } else if (handleId == usedHandleId) {
                handleId++;
            }
        }

        // mark handle as used
        usedHandleStreamIds.add(handleId);

        return handleId;
    }

    private synchronized void removeStreamHandleId(Integer handleId) {
        // Removing an id that is not in the set leaves the set unchanged.
        usedHandleStreamIds.remove(handleId);
    }

    @Override
    public Status applicationStatus(AreaType areaType, AppStatus reportCode, int reportSubCode) {
        // The short form passes offset 0.
        return applicationStatus(areaType, reportCode, reportSubCode, 0L);
    }

    @Override
    public Status applicationStatus(AreaType areaType, AppStatus reportCode,
                                    int reportSubCode, long offset) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"areaType:" + areaType, "appStatus:" + reportCode, "reportCode:" + reportSubCode});
        // A failed check returns ERROR before anything is queued; the method call has already been
        // logged above.
        if (!InputValidator.applicationStatus(areaType, reportCode, reportSubCode)) {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(),
                    "areaType:" + areaType, "appStatus:" + reportCode, "reportCode:" + reportSubCode);
            return Status.ERROR;
        }
        // Not tied to any stream: the event is queued directly with code 24, the three values as
        // its data and the idle registers from getRegisters, so it works with no handle and no
        // default stream.
        EventQueue.getInstance().add(EventsFactory.create(
                context,
                configuration,
                24,
                System.currentTimeMillis(),
                new long[]{areaType.getValue(), reportCode.getValue(), reportSubCode},
                getRegisters(),
                offset));
        return Status.OK;
    }

    @Override
    @Deprecated
    public Status applicationLogPoint(int data0, int data1, int data2) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"code1:" + data0, "code2:" + data1, "code3:" + data2});
        // Queued the same way as applicationStatus, with code 21, no input check and no offset.
        EventQueue.getInstance().add(EventsFactory.create(
                context,
                configuration,
                21,
                System.currentTimeMillis(),
                new long[]{data0, data1, data2},
                getRegisters()));
        return Status.OK;
    }

    @Override
    @Deprecated
    public Status playbackProgress(long playTimeMs, long bufferTimeMs, boolean isMTCSupported) {
        // The collection time is taken before logging, so it marks the moment of the call.
        long collectionTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + playTimeMs, "expectedPlayTime:" + bufferTimeMs});

        // A handle-less call resolves DEFAULT_STREAM_HANDLE: the first such call creates the
        // default stream while no numbered stream exists, and the call returns ERROR while
        // numbered streams exist.
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        // This legacy form forwards only the play and buffer times, through a shorter
        // Stream.playbackProgress overload.
        return stream != null ? stream.playbackProgress(collectionTime, playTimeMs, bufferTimeMs) : Status.ERROR;
    }

    @Override
    public Status playbackProgress(long playTimeMs, long bufferTimeMs, boolean isMTCSupported,
                                   long observedAudioBitrate, long observedVideoBitrate,
                                   long observedAudioLoadBitrate, long observedVideoLoadBitrate,
                                   StreamType streamType, long bufferedDuration, long repositorySize) {
        long collectionTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + playTimeMs,
                        "expectedPlayTime:" + bufferTimeMs,
                        "indicatedAudioRate:" + observedAudioBitrate,
                        "observedAudioRate:" + observedVideoBitrate,
                        "indicatedVideoRate:" + observedAudioLoadBitrate,
                        "observedVideoRate:" + observedVideoLoadBitrate,
                        "streamType:" + streamType,
                        "nominal:" + bufferedDuration,
                        "observed:" + repositorySize});

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        // The overload without an offset passes 0L as the offset.
        return stream != null ? stream.playbackProgress(
                collectionTime, playTimeMs, bufferTimeMs,
                observedAudioBitrate, observedVideoBitrate, observedAudioLoadBitrate, observedVideoLoadBitrate,
                streamType, bufferedDuration, repositorySize, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackProgress(long playTimeMs, long bufferTimeMs, boolean isMTCSupported,
                                   long observedAudioBitrate, long observedVideoBitrate,
                                   long observedAudioLoadBitrate, long observedVideoLoadBitrate,
                                   StreamType streamType, long bufferedDuration, long repositorySize, long offset) {
        long collectionTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + playTimeMs,
                        "expectedPlayTime:" + bufferTimeMs,
                        "indicatedAudioRate:" + observedAudioBitrate,
                        "observedAudioRate:" + observedVideoBitrate,
                        "indicatedVideoRate:" + observedAudioLoadBitrate,
                        "observedVideoRate:" + observedVideoLoadBitrate,
                        "streamType:" + streamType,
                        "nominal:" + bufferedDuration,
                        "observed:" + repositorySize,
                        "offset:" + offset});

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        // Same path as the overload above, with the caller's offset forwarded as the last
        // argument.
        return stream != null ? stream.playbackProgress(
                collectionTime, playTimeMs, bufferTimeMs,
                observedAudioBitrate, observedVideoBitrate, observedAudioLoadBitrate, observedVideoLoadBitrate,
                streamType, bufferedDuration, repositorySize, offset) : Status.ERROR;
    }

    @Override
    public Status playbackProgressWithStreamHandle(int streamHandle,
                                                   long playTimeMs, long bufferTimeMs, boolean isMTCSupported,
                                                   long observedAudioBitrate, long observedVideoBitrate,
                                                   long observedAudioLoadBitrate, long observedVideoLoadBitrate,
                                                   StreamType streamType, long bufferedDuration, long repositorySize) {
        long collectionTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle,
                        "timeMs:" + playTimeMs,
                        "expectedPlayTime:" + bufferTimeMs,
                        "indicatedAudioRate:" + observedAudioBitrate,
                        "observedAudioRate:" + observedVideoBitrate,
                        "indicatedVideoRate:" + observedAudioLoadBitrate,
                        "observedVideoRate:" + observedVideoLoadBitrate,
                        "streamType:" + streamType,
                        "nominal:" + bufferedDuration,
                        "observed:" + repositorySize});
        // A numbered handle resolves only while no default stream exists, so mixing this call with
        // handle-less calls gives ERROR.
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackProgress(
                collectionTime, playTimeMs, bufferTimeMs,
                observedAudioBitrate, observedVideoBitrate, observedAudioLoadBitrate, observedVideoLoadBitrate,
                streamType, bufferedDuration, repositorySize, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackProgressWithStreamHandle(int streamHandle,
                                                   long playTimeMs, long bufferTimeMs, boolean isMTCSupported,
                                                   long observedAudioBitrate, long observedVideoBitrate,
                                                   long observedAudioLoadBitrate, long observedVideoLoadBitrate,
                                                   StreamType streamType, long bufferedDuration, long repositorySize, long offset) {
        long collectionTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle,
                        "timeMs:" + playTimeMs,
                        "expectedPlayTime:" + bufferTimeMs,
                        "indicatedAudioRate:" + observedAudioBitrate,
                        "observedAudioRate:" + observedVideoBitrate,
                        "indicatedVideoRate:" + observedAudioLoadBitrate,
                        "observedVideoRate:" + observedVideoLoadBitrate,
                        "streamType:" + streamType,
                        "nominal:" + bufferedDuration,
                        "observed:" + repositorySize,
                        "offset:" + offset});
        Stream stream = getStream(streamHandle);
        // Same as the overload above, with the caller's offset forwarded.
        return stream != null ? stream.playbackProgress(
                collectionTime, playTimeMs, bufferTimeMs,
                observedAudioBitrate, observedVideoBitrate, observedAudioLoadBitrate, observedVideoLoadBitrate,
                streamType, bufferedDuration, repositorySize, offset) : Status.ERROR;
    }

    /*
        GENERIC EVENTS
     */
    @Override
    @Deprecated
    public Status dataLoadStarting() {
        // The deprecated form forwards offset 0 to the offset-only Stream.dataLoadStarting.
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName());
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.dataLoadStarting(0L) : Status.ERROR;
    }

    @Override
    @Deprecated
    public Status dataLoadStarting(long offset) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"offset:" + offset});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.dataLoadStarting(offset) : Status.ERROR;
    }

    @Override
    public Status dataLoadStarting(IdentifiedType encoding, String encodingIdentifier,
                                   MediaType mediaType, String recordingId,
                                   Map<GenericAttributeKey, String> genericAttributes) {

        // A null encoding or identifier returns ERROR before logging or stream lookup, so a
        // rejected call does not create the default stream.
        if (encoding == null || encodingIdentifier == null) {
            return Status.ERROR;
        }

        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"identifiedType:" + encoding,
                        "identifier:" + encodingIdentifier,
                        "mediaType:" + mediaType,
                        "recordingId:" + recordingId,
                        "genericAttributes:[" + TextUtils.join(", ", MonitorLog.getProperties(genericAttributes)) + "]"});

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);

        // Offset 0 is used for the overload that takes no offset.
        return stream != null ? stream.dataLoadStarting(encoding, encodingIdentifier,
                mediaType, recordingId, genericAttributes, 0L) : Status.ERROR;
    }

    @Override
    public Status dataLoadStarting(IdentifiedType encoding, String encodingIdentifier,
                                   MediaType mediaType, String recordingId,
                                   Map<GenericAttributeKey, String> genericAttributes,
                                   long offset) {

        // Same checks as the overload above, made before the offset is logged.
        if (encoding == null || encodingIdentifier == null) {
            return Status.ERROR;
        }

        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"identifiedType:" + encoding,
                        "identifier:" + encodingIdentifier,
                        "mediaType:" + mediaType,
                        "recordingId:" + recordingId,
                        "genericAttributes:[" + TextUtils.join(", ", MonitorLog.getProperties(genericAttributes)) + "]",
                        "offset:" + offset});

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);

        return stream != null ? stream.dataLoadStarting(encoding, encodingIdentifier,
                mediaType, recordingId, genericAttributes, offset) : Status.ERROR;
    }

    @Override
    public Status dataLoadStartingWithStreamHandle(IdentifiedType encoding, String encodingIdentifier,
                                                   int streamHandle, MediaType mediaType, String recordingId,
                                                   Map<GenericAttributeKey, String> genericAttributes) {

        // Here the handle is the third parameter, not the first as in most WithStreamHandle
        // methods; the null checks again run before any lookup.
        if (encoding == null || encodingIdentifier == null) {
            return Status.ERROR;
        }

        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"identifiedType:" + encoding,
                        "identifier:" + encodingIdentifier,
                        "streamHandle:" + streamHandle,
                        "mediaType:" + mediaType,
                        "recordingId:" + recordingId,
                        "genericAttributes:[" + TextUtils.join(", ", MonitorLog.getProperties(genericAttributes)) + "]"});

        Stream stream = getStream(streamHandle);

        return stream != null ? stream.dataLoadStarting(encoding, encodingIdentifier,
                mediaType, recordingId, genericAttributes, 0L) : Status.ERROR;
    }

    @Override
    public Status dataLoadStartingWithStreamHandle(IdentifiedType encoding, String encodingIdentifier,
                                                   int streamHandle, MediaType mediaType, String recordingId,
                                                   Map<GenericAttributeKey, String> genericAttributes,
                                                   long offset) {

        // Rejection comes before logging, so a rejected call leaves no method-call entry.
        if (encoding == null || encodingIdentifier == null) {
            return Status.ERROR;
        }

        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"identifiedType:" + encoding,
                        "identifier:" + encodingIdentifier,
                        "streamHandle:" + streamHandle,
                        "mediaType:" + mediaType,
                        "recordingId:" + recordingId,
                        "genericAttributes:[" + TextUtils.join(", ", MonitorLog.getProperties(genericAttributes)) + "]",
                        "offset:" + offset});

        Stream stream = getStream(streamHandle);

        return stream != null ? stream.dataLoadStarting(encoding, encodingIdentifier,
                mediaType, recordingId, genericAttributes, offset) : Status.ERROR;
    }

    @Override
    @Deprecated
    public Status dataStarting(final String gateway, final DeliveryType deliveryType) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"url:" + gateway, "method:" + deliveryType});
        // Unlike the other calls, this one also writes an info entry naming the event and both
        // values.
        MonitorLog.info(context, configuration,
                "Event add: data_starting", new String[]{
                        "url=" + gateway,
                        "method=" + deliveryType});

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        // Sent to the gateway and delivery-type overload of Stream.dataLoadStarting with offset 0,
        // so both deprecated start calls reach the same Stream method family.
        return stream != null ? stream.dataLoadStarting(gateway, deliveryType, 0L) : Status.ERROR;
    }

    @Override
    @Deprecated
    public Status dataUnderrun(DeliveryType deliveryType) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"method:" + deliveryType});

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        // The form without an offset forwards 0L to the stream.
        return stream != null ? stream.dataUnderrun(deliveryType, 0L) : Status.ERROR;
    }

    @Override
    @Deprecated
    public Status dataUnderrun(DeliveryType deliveryType, long offset) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"method:" + deliveryType, "offset:" + offset});

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.dataUnderrun(deliveryType, offset) : Status.ERROR;
    }

    @Override
    public Status dataLoadComplete() {
        // Without a handle this targets the default stream and creates it on first use if no
        // numbered stream exists.
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName());

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.dataLoadComplete(0L) : Status.ERROR;
    }

    @Override
    public Status dataLoadComplete(long offset) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), new String[]{"offset:" + offset});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.dataLoadComplete(offset) : Status.ERROR;
    }

    @Override
    public Status dataLoadCompleteWithStreamHandle(int streamHandle) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle});

        // An unknown handle, or any handle while the default stream is active, returns ERROR.
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.dataLoadComplete(0L) : Status.ERROR;
    }

    @Override
    public Status dataLoadCompleteWithStreamHandle(int streamHandle, long offset) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "offset:" + offset});

        Stream stream = getStream(streamHandle);
        return stream != null ? stream.dataLoadComplete(offset) : Status.ERROR;
    }

    @Override
    @Deprecated
    public Status dataComplete(DeliveryType deliveryType) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"method:" + deliveryType});

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        // dataComplete has no offset form, and the stream call takes only the delivery type.
        return stream != null ? stream.dataComplete(deliveryType) : Status.ERROR;
    }

    @Override
    @Deprecated
    public Status dataOverrun(DeliveryType deliveryType) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"method:" + deliveryType});

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        // Offset 0 is forwarded for the short deprecated form.
        return stream != null ? stream.dataOverrun(deliveryType, 0L) : Status.ERROR;
    }

    @Override
    @Deprecated
    public Status dataOverrun(DeliveryType deliveryType, long offset) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"method:" + deliveryType, "offset:" + offset});

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.dataOverrun(deliveryType, offset) : Status.ERROR;
    }

    @Override
    public Status dataLoadServer(String ipAddress, String url) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"gateway:" + ipAddress, "streaming:" + url});

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        // The IP address and URL go to the stream unchanged, with offset 0; no format check is
        // made here.
        return stream != null ? stream.dataLoadServer(ipAddress, url, 0L) : Status.ERROR;
    }

    @Override
    public Status dataLoadServer(String ipAddress, String url, long offset) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"gateway:" + ipAddress, "streaming:" + url, "offset:" + offset});

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.dataLoadServer(ipAddress, url, offset) : Status.ERROR;
    }

    @Override
    public Status dataLoadServerWithStreamHandle(int streamHandle, String ipAddress, String url) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "gateway:" + ipAddress, "streaming:" + url});

        Stream stream = getStream(streamHandle);
        return stream != null ? stream.dataLoadServer(ipAddress, url, 0L) : Status.ERROR;
    }

    @Override
    public Status dataLoadServerWithStreamHandle(int streamHandle, String ipAddress, String url, long offset) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "gateway:" + ipAddress, "streaming:" + url, "offset:" + offset});

        Stream stream = getStream(streamHandle);
        // Same as the handle-less version but resolved by handle, with the caller's offset.
        return stream != null ? stream.dataLoadServer(ipAddress, url, offset) : Status.ERROR;
    }

    @Override
    public Status dataLoadError(LoadErrorType errorType, long errorKey) {
        // A null error type returns ERROR before logging, so no stream is looked up or created.
        if (errorType == null) {
            return Status.ERROR;
        }
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"type:" + errorType, "reason:" + errorKey});

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.dataLoadError(errorType, errorKey, 0L) : Status.ERROR;
    }

    @Override
    public Status dataLoadError(LoadErrorType errorType, long errorKey, long offset) {
        if (errorType == null) {
            return Status.ERROR;
        }
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"type:" + errorType, "reason:" + errorKey, "offset:" + offset});

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.dataLoadError(errorType, errorKey, offset) : Status.ERROR;
    }

    @Override
    public Status dataLoadErrorWithStreamHandle(int streamHandle, LoadErrorType errorType, long errorKey) {
        // The same null check guards the handle form before the handle is resolved.
        if (errorType == null) {
            return Status.ERROR;
        }
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "type:" + errorType, "reason:" + errorKey});

        Stream stream = getStream(streamHandle);
        return stream != null ? stream.dataLoadError(errorType, errorKey, 0L) : Status.ERROR;
    }

    @Override
    public Status dataLoadErrorWithStreamHandle(int streamHandle, LoadErrorType errorType, long errorKey, long offset) {
        if (errorType == null) {
            return Status.ERROR;
        }
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "type:" + errorType, "reason:" + errorKey, "offset:" + offset});

        Stream stream = getStream(streamHandle);
        return stream != null ? stream.dataLoadError(errorType, errorKey, offset) : Status.ERROR;
    }

    @Override
    @Deprecated
    public Status dataError(int errorCode) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"code:" + errorCode});

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        // The deprecated error call goes to Stream.dataError with the raw code and no offset.
        return stream != null ? stream.dataError(errorCode) : Status.ERROR;
    }

    @Override
    public Status contentReadyToPlay(long expiryTimeSecs) {
        // Negative expiry is rejected; zero passes and is forwarded to the stream.
        if (expiryTimeSecs < 0) {
            return Status.ERROR;
        }
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"expiryTimeSecs:" + expiryTimeSecs});

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.contentReadyToPlay(expiryTimeSecs, 0L) : Status.ERROR;
    }

    @Override
    public Status contentReadyToPlay(long expiryTimeSecs, long offset) {
        if (expiryTimeSecs < 0) {
            return Status.ERROR;
        }
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"expiryTimeSecs:" + expiryTimeSecs, "offset:" + offset});

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.contentReadyToPlay(expiryTimeSecs, offset) : Status.ERROR;
    }

    @Override
    public Status contentReadyToPlayWithStreamHandle(int streamHandle, long expiryTimeSecs) {
        // The expiry check runs before the handle is resolved, so a negative value returns ERROR
        // even for a valid handle.
        if (expiryTimeSecs < 0) {
            return Status.ERROR;
        }
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "expiryTimeSecs:" + expiryTimeSecs});

        Stream stream = getStream(streamHandle);
        return stream != null ? stream.contentReadyToPlay(expiryTimeSecs, 0L) : Status.ERROR;
    }

    @Override
    public Status contentReadyToPlayWithStreamHandle(int streamHandle, long expiryTimeSecs, long offset) {
        if (expiryTimeSecs < 0) {
            return Status.ERROR;
        }
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "expiryTimeSecs:" + expiryTimeSecs, "offset:" + offset});

        Stream stream = getStream(streamHandle);
        return stream != null ? stream.contentReadyToPlay(expiryTimeSecs, offset) : Status.ERROR;
    }

    /*
       PLAYBACK REQUEST EVENTS
    */

    @Override
    @Deprecated
    public Status playbackRequest(IdentifiedType encodingType, String encodingIdentifier,
                                  DeliveryType deliveryType, MediaType mediaType, StreamType streamType,
                                  StartCause startCause, Map<String, String> localMetadata) {

        // A null encoding type or identifier returns ERROR before the request time is read or a
        // stream is resolved.
        if (encodingType == null || encodingIdentifier == null) {
            return Status.ERROR;
        }

        long requestTime = System.currentTimeMillis();

        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"identifiedType:" + encodingType,
                        "identifier:" + encodingIdentifier,
                        "method:" + deliveryType,
                        "mediaType:" + mediaType,
                        "streamType:" + streamType,
                        "startCause:" + startCause,
                        "metadata:[" + TextUtils.join(", ", MonitorLog.getProperties(localMetadata)) + "]"});

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);

        // The deprecated form has no recording id, consumption method or generic attributes, so it
        // passes null for all three, and offset 0.
        return stream != null ? stream.playbackRequest(requestTime,
                encodingType, encodingIdentifier, deliveryType, mediaType, streamType, startCause,
                null, null, null, localMetadata, 0L) : Status.ERROR;
    }

    @Override
    @Deprecated
    public Status playbackRequest(IdentifiedType encodingType, String encodingIdentifier,
                                  DeliveryType deliveryType, MediaType mediaType, StreamType streamType,
                                  StartCause startCause, Map<String, String> localMetadata, long offset) {

        if (encodingType == null || encodingIdentifier == null) {
            return Status.ERROR;
        }

        long requestTime = System.currentTimeMillis();

        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"identifiedType:" + encodingType,
                        "identifier:" + encodingIdentifier,
                        "method:" + deliveryType,
                        "mediaType:" + mediaType,
                        "streamType:" + streamType,
                        "startCause:" + startCause,
                        "metadata:[" + TextUtils.join(", ", MonitorLog.getProperties(localMetadata)) + "]",
                        "offset:" + offset});

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);

        // Same as above with the caller's offset in the last position.
        return stream != null ? stream.playbackRequest(requestTime,
                encodingType, encodingIdentifier, deliveryType, mediaType, streamType, startCause,
                null, null, null, localMetadata, offset) : Status.ERROR;
    }

    @Override
    public Status playbackRequest(IdentifiedType encodingType, String encodingIdentifier,
                                  DeliveryType deliveryType, MediaType mediaType, StreamType streamType,
                                  StartCause startCause, String recordingId, String consumptionMethod,
                                  Map<GenericAttributeKey, String> genericAttributes, Map<String, String> localMetadata) {

        if (encodingType == null || encodingIdentifier == null) {
            return Status.ERROR;
        }

        long requestTime = System.currentTimeMillis();

        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"identifiedType:" + encodingType,
                        "identifier:" + encodingIdentifier,
                        "method:" + deliveryType,
                        "mediaType:" + mediaType,
                        "streamType:" + streamType,
                        "startCause:" + startCause,
                        "recordingId:" + recordingId,
                        "consumptionMethod:" + consumptionMethod,
                        "genericAttributes:[" + TextUtils.join(", ", MonitorLog.getProperties(genericAttributes)) + "]",
                        "metadata:[" + TextUtils.join(", ", MonitorLog.getProperties(localMetadata)) + "]"});

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);

        // The full form passes every value through to the stream, with offset 0.
        return stream != null ? stream.playbackRequest(requestTime,
                encodingType, encodingIdentifier, deliveryType, mediaType, streamType, startCause,
                recordingId, consumptionMethod, genericAttributes, localMetadata, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackRequest(IdentifiedType encodingType, String encodingIdentifier,
                                  DeliveryType deliveryType, MediaType mediaType, StreamType streamType,
                                  StartCause startCause, String recordingId, String consumptionMethod,
                                  Map<GenericAttributeKey, String> genericAttributes, Map<String, String> localMetadata, long offset) {

        if (encodingType == null || encodingIdentifier == null) {
            return Status.ERROR;
        }

        long requestTime = System.currentTimeMillis();

        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"identifiedType:" + encodingType,
                        "identifier:" + encodingIdentifier,
                        "method:" + deliveryType,
                        "mediaType:" + mediaType,
                        "streamType:" + streamType,
                        "startCause:" + startCause,
                        "recordingId:" + recordingId,
                        "consumptionMethod:" + consumptionMethod,
                        "genericAttributes:[" + TextUtils.join(", ", MonitorLog.getProperties(genericAttributes)) + "]",
                        "metadata:[" + TextUtils.join(", ", MonitorLog.getProperties(localMetadata)) + "]",
                        "offset:" + offset});

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);

        return stream != null ? stream.playbackRequest(requestTime,
                encodingType, encodingIdentifier, deliveryType, mediaType, streamType, startCause,
                recordingId, consumptionMethod, genericAttributes, localMetadata, offset) : Status.ERROR;
    }

    @Override
    public Status playbackRequestWithStreamHandle(IdentifiedType encodingType, String encodingIdentifier,
                                                  int streamHandle, DeliveryType deliveryType,
                                                  MediaType mediaType, StreamType streamType,
                                                  StartCause startCause, String recordingId, String consumptionMethod,
                                                  Map<GenericAttributeKey, String> genericAttributes, Map<String, String> localMetadata) {
        // The checks run before the handle is resolved, so bad input returns ERROR even when the
        // handle is valid.
        if (encodingType == null || encodingIdentifier == null) {
            return Status.ERROR;
        }

        long requestTime = System.currentTimeMillis();

        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"identifiedType:" + encodingType,
                        "identifier:" + encodingIdentifier,
                        "streamHandle:" + streamHandle,
                        "method:" + deliveryType,
                        "mediaType:" + mediaType,
                        "streamType:" + streamType,
                        "startCause:" + startCause,
                        "recordingId:" + recordingId,
                        "consumptionMethod:" + consumptionMethod,
                        "genericAttributes:[" + TextUtils.join(", ", MonitorLog.getProperties(genericAttributes)) + "]",
                        "metadata:[" + TextUtils.join(", ", MonitorLog.getProperties(localMetadata)) + "]"});

        Stream stream = getStream(streamHandle);

        return stream != null ? stream.playbackRequest(requestTime,
                encodingType, encodingIdentifier, deliveryType, mediaType, streamType, startCause,
                recordingId, consumptionMethod, genericAttributes, localMetadata, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackRequestWithStreamHandle(IdentifiedType encodingType, String encodingIdentifier,
                                                  int streamHandle, DeliveryType deliveryType,
                                                  MediaType mediaType, StreamType streamType,
                                                  StartCause startCause, String recordingId, String consumptionMethod,
                                                  Map<GenericAttributeKey, String> genericAttributes, Map<String, String> localMetadata, long offset) {
        if (encodingType == null || encodingIdentifier == null) {
            return Status.ERROR;
        }

        long requestTime = System.currentTimeMillis();

        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"identifiedType:" + encodingType,
                        "identifier:" + encodingIdentifier,
                        "streamHandle:" + streamHandle,
                        "method:" + deliveryType,
                        "mediaType:" + mediaType,
                        "streamType:" + streamType,
                        "startCause:" + startCause,
                        "recordingId:" + recordingId,
                        "consumptionMethod:" + consumptionMethod,
                        "genericAttributes:[" + TextUtils.join(", ", MonitorLog.getProperties(genericAttributes)) + "]",
                        "metadata:[" + TextUtils.join(", ", MonitorLog.getProperties(localMetadata)) + "]",
                        "offset:" + offset});

        Stream stream = getStream(streamHandle);

        // The request time is the wall-clock time taken after the input checks.
        return stream != null ? stream.playbackRequest(requestTime,
                encodingType, encodingIdentifier, deliveryType, mediaType, streamType, startCause,
                recordingId, consumptionMethod, genericAttributes, localMetadata, offset) : Status.ERROR;
    }

    @Deprecated
    @Override
    public Status playbackStartRequested() {
        // The request time is read before logging and passed as the only value; this deprecated
        // call has no handle or offset form.
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName());
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.playbackStartRequested(requestTime) : Status.ERROR;
    }

    @Override
    public Status playbackConsumptionMethodChange(long timeMs, String consumptionMethod) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + timeMs, "consumptionMethod:" + consumptionMethod});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        // timeMs is the caller's media time and is forwarded unchanged, with offset 0.
        return stream != null ? stream.playbackConsumptionMethodChange(timeMs, consumptionMethod, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackConsumptionMethodChange(long timeMs, String consumptionMethod, long offset) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + timeMs, "consumptionMethod:" + consumptionMethod, "offset:" + offset});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.playbackConsumptionMethodChange(timeMs, consumptionMethod, offset) : Status.ERROR;
    }

    @Override
    public Status playbackConsumptionMethodChangeWithStreamHandle(int streamHandle, long timeMs, String consumptionMethod) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "timeMs:" + timeMs, "consumptionMethod:" + consumptionMethod});
        // Resolved by handle; an unmatched handle gives ERROR.
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackConsumptionMethodChange(timeMs, consumptionMethod, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackConsumptionMethodChangeWithStreamHandle(int streamHandle, long timeMs, String consumptionMethod, long offset) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "timeMs:" + timeMs, "consumptionMethod:" + consumptionMethod, "offset:" + offset});
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackConsumptionMethodChange(timeMs, consumptionMethod, offset) : Status.ERROR;
    }

    @Override
    public Status playbackStartedAudio(long mediaTime, String audioLanguage) {
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + mediaTime, "audioLanguage:" + audioLanguage});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        // requestTime is the current wall-clock time, while mediaTime is the caller's position;
        // both go to the stream.
        return stream != null ? stream.playbackStartedAudio(requestTime, mediaTime, audioLanguage, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackStartedAudio(long mediaTime, String audioLanguage, long offset) {
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + mediaTime, "audioLanguage:" + audioLanguage, "offset:" + offset});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.playbackStartedAudio(requestTime, mediaTime, audioLanguage, offset) : Status.ERROR;
    }

    @Override
    public Status playbackStartedAudioWithStreamHandle(int streamHandle, long mediaTime, String audioLanguage) {
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "timeMs:" + mediaTime, "audioLanguage:" + audioLanguage});
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackStartedAudio(requestTime, mediaTime, audioLanguage, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackStartedAudioWithStreamHandle(int streamHandle, long mediaTime, String audioLanguage, long offset) {
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "timeMs:" + mediaTime, "audioLanguage:" + audioLanguage, "offset:" + offset});
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackStartedAudio(requestTime, mediaTime, audioLanguage, offset) : Status.ERROR;
    }

    @Override
    public Status playbackStartedVideo(long mediaTime, int playbackWidth, int playbackHeight) {
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + mediaTime, "playbackWidth:" + playbackWidth, "playbackHeight:" + playbackHeight});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        // Width and height are forwarded without range checks.
        return stream != null ? stream.playbackStartedVideo(requestTime, mediaTime, playbackWidth, playbackHeight, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackStartedVideo(long mediaTime, int playbackWidth, int playbackHeight, long offset) {
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + mediaTime, "playbackWidth:" + playbackWidth, "playbackHeight:" + playbackHeight, "offset:" + offset});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.playbackStartedVideo(requestTime, mediaTime, playbackWidth, playbackHeight, offset) : Status.ERROR;
    }

    @Override
    public Status playbackStartedVideoWithStreamHandle(int streamHandle, long mediaTime, int playbackWidth, int playbackHeight) {
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "timeMs:" + mediaTime, "playbackWidth:" + playbackWidth, "playbackHeight:" + playbackHeight});
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackStartedVideo(requestTime, mediaTime, playbackWidth, playbackHeight, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackStartedVideoWithStreamHandle(int streamHandle, long mediaTime, int playbackWidth, int playbackHeight, long offset) {
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "timeMs:" + mediaTime, "playbackWidth:" + playbackWidth, "playbackHeight:" + playbackHeight, "offset:" + offset});
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackStartedVideo(requestTime, mediaTime, playbackWidth, playbackHeight, offset) : Status.ERROR;
    }

    /**
     * There is no handle or offset form: this call goes to the default stream.
     */
    @Override
    public Status playbackStarted(long mediaTime, StartCause startCause,
                                  int playbackWidth, int playbackHeight, String language) {
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + mediaTime, "startCause:" + startCause,
                        "playbackWidth:" + playbackWidth, "playbackHeight:" + playbackHeight,
                        "audioLanguage:" + language});

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);

        // Width, height and language go to the stream together with the start cause and both
        // times.
        return stream != null ? stream.playbackStarted(requestTime, mediaTime, startCause, playbackWidth, playbackHeight, language) : Status.ERROR;
    }

    @Override
    public Status playbackMetadataChange(long mediaTime, Map<String, String> metadata) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + mediaTime,
                        "metadata:[" + TextUtils.join(", ", MonitorLog.getProperties(metadata)) + "]"});

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        // The map is passed on as given; it is logged first through MonitorLog.getProperties.
        return stream != null ? stream.playbackMetadataChange(mediaTime, metadata) : Status.ERROR;
    }

    @Override
    public Status playbackMetadataChangeWithStreamHandle(int streamHandle, long mediaTime, Map<String, String> metadata) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + mediaTime,
                        "metadata:[" + TextUtils.join(", ", MonitorLog.getProperties(metadata)) + "]"});

        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackMetadataChange(mediaTime, metadata) : Status.ERROR;
    }

    @Override
    public Status playbackStopRequested() {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName());
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        // The short form passes offset 0.
        return stream != null ? stream.playbackStopRequested(0L) : Status.ERROR;
    }

    @Override
    public Status playbackStopRequested(long offset) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), new String[]{"offset:" + offset});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.playbackStopRequested(offset) : Status.ERROR;
    }

    @Override
    public Status playbackStopRequestedWithStreamHandle(int streamHandle) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle});

        // An unknown handle, or any handle while the default stream is active, returns ERROR.
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackStopRequested(0L) : Status.ERROR;
    }

    @Override
    public Status playbackStopRequestedWithStreamHandle(int streamHandle, long offset) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "offset:" + offset});

        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackStopRequested(offset) : Status.ERROR;
    }

    @Override
    public Status playbackStopped(long mediaTime, EndCause endCause) {
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + mediaTime, "endCause:" + endCause});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        // Both the wall-clock request time and the caller's media time are forwarded with the end
        // cause.
        return stream != null ? stream.playbackStopped(requestTime, mediaTime, endCause, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackStopped(long mediaTime, EndCause endCause, long offset) {
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + mediaTime, "endCause:" + endCause, "offset:" + offset});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.playbackStopped(requestTime, mediaTime, endCause, offset) : Status.ERROR;
    }

    @Override
    public Status playbackStoppedWithStreamHandle(int streamHandle, long mediaTime, EndCause endCause) {
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "timeMs:" + mediaTime, "endCause:" + endCause});
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackStopped(requestTime, mediaTime, endCause, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackStoppedWithStreamHandle(int streamHandle, long mediaTime, EndCause endCause, long offset) {
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "timeMs:" + mediaTime, "endCause:" + endCause, "offset:" + offset});
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackStopped(requestTime, mediaTime, endCause, offset) : Status.ERROR;
    }

    @Override
    public Status playbackErrorReport(int errorKey, StreamType streamType, PlaybackErrorType errorGroup, int errorSubKey) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"reason:" + errorKey, "streamType:" + streamType, "playbackErrorType:" + errorGroup, "count:" + errorSubKey});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        // Error key, group and sub-key are forwarded as given, with offset 0.
        return stream != null ? stream.playbackErrorReport(errorKey, streamType, errorGroup, errorSubKey, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackErrorReport(int errorKey, StreamType streamType, PlaybackErrorType errorGroup, int errorSubKey, long offset) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"reason:" + errorKey, "streamType:" + streamType, "playbackErrorType:" + errorGroup, "count:" + errorSubKey, "offset:" + offset});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.playbackErrorReport(errorKey, streamType, errorGroup, errorSubKey, offset) : Status.ERROR;
    }

    @Override
    public Status playbackErrorReportWithStreamHandle(int streamHandle, int errorKey, StreamType streamType, PlaybackErrorType errorGroup, int errorSubKey) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "reason:" + errorKey, "streamType:" + streamType, "playbackErrorType:" + errorGroup, "count:" + errorSubKey});
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackErrorReport(errorKey, streamType, errorGroup, errorSubKey, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackErrorReportWithStreamHandle(int streamHandle, int errorKey, StreamType streamType, PlaybackErrorType errorGroup, int errorSubKey, long offset) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "reason:" + errorKey, "streamType:" + streamType, "playbackErrorType:" + errorGroup, "count:" + errorSubKey, "offset:" + offset});
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackErrorReport(errorKey, streamType, errorGroup, errorSubKey, offset) : Status.ERROR;
    }

    @Override
    @Deprecated
    public Status playbackError(int errorCode) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"errorType:" + errorCode});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        // The deprecated error call is mapped onto playbackErrorReport with a null stream type and
        // group, sub-key 0 and offset 0.
        return stream != null ? stream.playbackErrorReport(errorCode, null, null, 0, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackAccelerated(long mediaTime, float replayRate) {
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + mediaTime, "replayRate:" + replayRate});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        // The replay rate is forwarded unchecked, together with the wall-clock request time.
        return stream != null ? stream.playbackAccelerated(requestTime, mediaTime, replayRate, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackAccelerated(long mediaTime, float replayRate, long offset) {
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + mediaTime, "replayRate:" + replayRate, "offset:" + offset});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.playbackAccelerated(requestTime, mediaTime, replayRate, offset) : Status.ERROR;
    }

    @Override
    public Status playbackAcceleratedWithStreamHandle(int streamHandle, long mediaTime, float replayRate) {
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "timeMs:" + mediaTime, "replayRate:" + replayRate});
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackAccelerated(requestTime, mediaTime, replayRate, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackAcceleratedWithStreamHandle(int streamHandle, long mediaTime, float replayRate, long offset) {
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "timeMs:" + mediaTime, "replayRate:" + replayRate, "offset:" + offset});
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackAccelerated(requestTime, mediaTime, replayRate, offset) : Status.ERROR;
    }

    @Override
    public Status playbackPaused(long mediaTime) {
        // Negative media time is rejected before a stream is resolved, so it never creates the
        // default stream; zero is accepted.
        if (mediaTime < 0) {
            return Status.ERROR;
        }

        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + mediaTime});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.playbackPaused(requestTime, mediaTime, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackPaused(long mediaTime, long offset) {
        if (mediaTime < 0) {
            return Status.ERROR;
        }

        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + mediaTime, "offset:" + offset});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.playbackPaused(requestTime, mediaTime, offset) : Status.ERROR;
    }

    @Override
    public Status playbackPausedWithStreamHandle(int streamHandle, long mediaTime) {
        // The same time check runs before the handle is resolved.
        if (mediaTime < 0) {
            return Status.ERROR;
        }

        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "timeMs:" + mediaTime});
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackPaused(requestTime, mediaTime, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackPausedWithStreamHandle(int streamHandle, long mediaTime, long offset) {
        if (mediaTime < 0) {
            return Status.ERROR;
        }

        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "timeMs:" + mediaTime, "offset:" + offset});
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackPaused(requestTime, mediaTime, offset) : Status.ERROR;
    }

    @Override
    public Status playbackResumed(long mediaTime) {
        // Negative media time returns ERROR before the request time is read.
        if (mediaTime < 0) {
            return Status.ERROR;
        }
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + mediaTime});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.playbackResumed(requestTime, mediaTime, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackResumed(long mediaTime, long offset) {
        if (mediaTime < 0) {
            return Status.ERROR;
        }
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + mediaTime, "offset:" + offset});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.playbackResumed(requestTime, mediaTime, offset) : Status.ERROR;
    }

    @Override
    public Status playbackResumedWithStreamHandle(int streamHandle, long mediaTime) {
        if (mediaTime < 0) {
            return Status.ERROR;
        }
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "timeMs:" + mediaTime});
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackResumed(requestTime, mediaTime, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackResumedWithStreamHandle(int streamHandle, long mediaTime, long offset) {
        if (mediaTime < 0) {
            return Status.ERROR;
        }
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "timeMs:" + mediaTime, "offset:" + offset});
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackResumed(requestTime, mediaTime, offset) : Status.ERROR;
    }

    @Override
    public Status playbackResumedAudio(long mediaTime) {
        // Same check as playbackResumed; this form reaches playbackResumedAudio on the stream.
        if (mediaTime < 0) {
            return Status.ERROR;
        }
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + mediaTime});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.playbackResumedAudio(requestTime, mediaTime, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackResumedAudio(long mediaTime, long offset) {
        if (mediaTime < 0) {
            return Status.ERROR;
        }
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + mediaTime});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.playbackResumedAudio(requestTime, mediaTime, offset) : Status.ERROR;
    }

    @Override
    public Status playbackResumedAudioWithStreamHandle(int streamHandle, long mediaTime) {
        if (mediaTime < 0) {
            return Status.ERROR;
        }
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "timeMs:" + mediaTime});
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackResumedAudio(requestTime, mediaTime, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackResumedAudioWithStreamHandle(int streamHandle, long mediaTime, long offset) {
        if (mediaTime < 0) {
            return Status.ERROR;
        }
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "timeMs:" + mediaTime});
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackResumedAudio(requestTime, mediaTime, offset) : Status.ERROR;
    }

    @Override
    public Status playbackResumedVideo(long mediaTime) {
        // Same check; this form reaches playbackResumedVideo on the stream.
        if (mediaTime < 0) {
            return Status.ERROR;
        }
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + mediaTime});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.playbackResumedVideo(requestTime, mediaTime, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackResumedVideo(long mediaTime, long offset) {
        if (mediaTime < 0) {
            return Status.ERROR;
        }
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + mediaTime});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.playbackResumedVideo(requestTime, mediaTime, offset) : Status.ERROR;
    }

    @Override
    public Status playbackResumedVideoWithStreamHandle(int streamHandle, long mediaTime) {
        if (mediaTime < 0) {
            return Status.ERROR;
        }
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "timeMs:" + mediaTime});
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackResumedVideo(requestTime, mediaTime, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackResumedVideoWithStreamHandle(int streamHandle, long mediaTime, long offset) {
        if (mediaTime < 0) {
            return Status.ERROR;
        }
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "timeMs:" + mediaTime});
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackResumedVideo(requestTime, mediaTime, offset) : Status.ERROR;
    }

    @Override
    public Status playbackSeek(long mediaTime) {
        // A seek to a negative position is rejected; position 0 is accepted.
        if (mediaTime < 0) {
            return Status.ERROR;
        }
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + mediaTime});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.playbackSeek(requestTime, mediaTime, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackSeek(long mediaTime, long offset) {
        if (mediaTime < 0) {
            return Status.ERROR;
        }
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + mediaTime, "offset:" + offset});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.playbackSeek(requestTime, mediaTime, offset) : Status.ERROR;
    }

    @Override
    public Status playbackSeekWithStreamHandle(int streamHandle, long mediaTime) {
        if (mediaTime < 0) {
            return Status.ERROR;
        }
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "timeMs:" + mediaTime});
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackSeek(requestTime, mediaTime, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackSeekWithStreamHandle(int streamHandle, long mediaTime, long offset) {
        if (mediaTime < 0) {
            return Status.ERROR;
        }
        long requestTime = System.currentTimeMillis();
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "timeMs:" + mediaTime, "offset:" + offset});
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackSeek(requestTime, mediaTime, offset) : Status.ERROR;
    }

    @Override
    public Status playbackResolutionChange(long mediaTime, int playbackWidth, int playbackHeight) {
        // Only media time is checked; width and height are forwarded as given.
        if (mediaTime < 0) {
            return Status.ERROR;
        }
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + mediaTime, "playbackWidth:" + playbackWidth, "playbackHeight:" + playbackHeight});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.playbackResolutionChange(mediaTime, playbackWidth, playbackHeight, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackResolutionChange(long mediaTime, int playbackWidth, int playbackHeight, Long offset) {
        if (mediaTime < 0) {
            return Status.ERROR;
        }
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + mediaTime, "playbackWidth:" + playbackWidth, "playbackHeight:" + playbackHeight, "offset:" + offset});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        // Here the offset is a boxed Long, unlike the long offsets of the other methods.
        return stream != null ? stream.playbackResolutionChange(mediaTime, playbackWidth, playbackHeight, offset) : Status.ERROR;
    }

    @Override
    public Status playbackResolutionChangeWithStreamHandle(int streamHandle, long mediaTime, int playbackWidth, int playbackHeight) {
        if (mediaTime < 0) {
            return Status.ERROR;
        }
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "timeMs:" + mediaTime, "playbackWidth:" + playbackWidth, "playbackHeight:" + playbackHeight});
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackResolutionChange(mediaTime, playbackWidth, playbackHeight, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackResolutionChangeWithStreamHandle(int streamHandle, long mediaTime, int playbackWidth, int playbackHeight, Long offset) {
        if (mediaTime < 0) {
            return Status.ERROR;
        }
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "timeMs:" + mediaTime, "playbackWidth:" + playbackWidth, "playbackHeight:" + playbackHeight, "offset:" + offset});
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackResolutionChange(mediaTime, playbackWidth, playbackHeight, offset) : Status.ERROR;
    }

    @Override
    public Status playbackLanguageChange(long mediaTime, String language) {
        // A null language or a negative media time returns ERROR before any stream lookup.
        if (mediaTime < 0 || language == null) {
            return Status.ERROR;
        }
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + mediaTime, "audioLanguage:" + language});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.playbackLanguageChange(mediaTime, language, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackLanguageChange(long mediaTime, String language, long offset) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + mediaTime, "audioLanguage:" + language, "offset:" + offset});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        // The caller's offset is forwarded together with the language.
        return stream != null ? stream.playbackLanguageChange(mediaTime, language, offset) : Status.ERROR;
    }

    @Override
    public Status playbackLanguageChangeWithStreamHandle(int streamHandle, long mediaTime, String language) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "timeMs:" + mediaTime, "audioLanguage:" + language});
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackLanguageChange(mediaTime, language, 0L) : Status.ERROR;
    }

    @Override
    public Status playbackLanguageChangeWithStreamHandle(int streamHandle, long mediaTime, String language, long offset) {
        if (mediaTime < 0 || language == null) {
            return Status.ERROR;
        }
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "timeMs:" + mediaTime, "audioLanguage:" + language, "offset:" + offset});
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.playbackLanguageChange(mediaTime, language, offset) : Status.ERROR;
    }

    @Override
    @Deprecated
    public Status statisticsBitrate(int indicated, int observed) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"indicated:" + indicated, "observed:" + observed});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        // Both bitrate values go to the stream unchanged.
        return stream != null ? stream.statisticsBitrate(indicated, observed) : Status.ERROR;
    }

    @Override
    @Deprecated
    public Status statisticsFrameErrors(int frameErrors) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"numberOfFrames:" + frameErrors});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.statisticsFrameErrors(frameErrors) : Status.ERROR;
    }

    @Override
    @Deprecated
    public Status metadataDetails(String uniqueProviderId, String contentReference,
                                  String description, String title, String episode,
                                  String season, String category, String language) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"url:" + uniqueProviderId, "reference:" + contentReference,
                        "description:" + description, "title:" + title,
                        "episode:" + episode, "season:" + season, "category:" + category,
                        "language:" + language});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        // All eight strings are forwarded in the same order they are received.
        return stream != null ? stream.metadataDetails(uniqueProviderId, contentReference,
                description, title, episode, season, category, language) : Status.ERROR;
    }

    @Override
    @Deprecated
    public Status metadataDimensions(int width, int height) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"width:" + width, "height:" + height});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.metadataDimensions(width, height) : Status.ERROR;
    }

    @Override
    @Deprecated
    public Status metadataDuration(long duration) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"timeMs:" + duration});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.metadataDuration(duration) : Status.ERROR;
    }

    @Override
    @Deprecated
    public void metadataInitialise() {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName());
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        // The method returns nothing, so a call made while numbered streams exist has no effect
        // and gives no sign of it.
        if (stream != null) {
            stream.metadataInitialise();
        }
    }

    @Override
    @Deprecated
    public Status metadataIdentity(String deviceId, MediaType mediaType, boolean adaptiveBitrate,
                                   boolean segmentedMedia) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"referenceCode:" + deviceId,
                        "type:" + mediaType, "audioExpected:" + adaptiveBitrate,
                        "videoExpected:" + segmentedMedia});
        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        // The parameter named deviceId here is this method's own argument, not the agent's field.
        return stream != null ? stream.metadataIdentity(deviceId, mediaType, adaptiveBitrate, segmentedMedia) : Status.ERROR;
    }

    @Override
    @Deprecated
    public Status directEvent(int code, long timeMs, long data0, long data1, long data2) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"code:" + code, "data0:" + timeMs, "data1:" + data0,
                        "data2:" + data1, "data3:" + data2});

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        // The deprecated forms have no severity, so null is passed together with offset 0.
        return stream != null ? stream.directEvent(code, timeMs, data0, data1, data2, null, 0L) : Status.ERROR;
    }

    @Override
    @Deprecated
    public Status directEvent(int code, long timeMs, long data0, long data1, long data2, long offset) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"code:" + code, "data0:" + timeMs, "data1:" + data0,
                        "data2:" + data1, "data3:" + data2, "offset:" + offset});

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.directEvent(code, timeMs, data0, data1, data2, null, offset) : Status.ERROR;
    }

    @Override
    public Status directEvent(int code, long timeMs, long data0, long data1, long data2, Severity severity) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"code:" + code, "data0:" + timeMs, "data1:" + data0,
                        "data2:" + data1, "data3:" + data2, "severity:" + severity});

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        // Code, time and the three data values are forwarded unchanged with the given severity.
        return stream != null ? stream.directEvent(code, timeMs, data0, data1, data2, severity, 0L) : Status.ERROR;
    }

    @Override
    public Status directEvent(int code, long timeMs, long data0, long data1, long data2, Severity severity, long offset) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"code:" + code, "data0:" + timeMs, "data1:" + data0,
                        "data2:" + data1, "data3:" + data2, "severity:" + severity, "offset:" + offset});

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        return stream != null ? stream.directEvent(code, timeMs, data0, data1, data2, severity, offset) : Status.ERROR;
    }

    @Override
    public Status directEventWithStreamHandle(int streamHandle, int code, long timeMs, long data0, long data1, long data2, Severity severity) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "code:" + code, "data0:" + timeMs, "data1:" + data0,
                        "data2:" + data1, "data3:" + data2, "severity:" + severity});

        Stream stream = getStream(streamHandle);
        // Resolved by handle; it returns ERROR while the default stream is active.
        return stream != null ? stream.directEvent(code, timeMs, data0, data1, data2, severity, 0L) : Status.ERROR;
    }

    @Override
    public Status directEventWithStreamHandle(int streamHandle, int code, long timeMs, long data0, long data1, long data2, Severity severity, long offset) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "code:" + code, "data0:" + timeMs, "data1:" + data0,
                        "data2:" + data1, "data3:" + data2, "severity:" + severity, "offset:" + offset});

        Stream stream = getStream(streamHandle);
        return stream != null ? stream.directEvent(code, timeMs, data0, data1, data2, severity, offset) : Status.ERROR;
    }

    @Override
    public Status genericAttributesChange(Map<GenericAttributeKey, String> genericAttributes) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"genericAttributes:[" + TextUtils.join(", ", MonitorLog.getProperties(genericAttributes)) + "]"});

        Stream stream = getStream(DEFAULT_STREAM_HANDLE);
        // The attribute map is handed to the stream after being logged.
        return stream != null ? stream.genericAttributesChange(genericAttributes) : Status.ERROR;
    }

    @Override
    public Status genericAttributesChangeWithStreamHandle(int streamHandle, Map<GenericAttributeKey, String> genericAttributes) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(),
                new String[]{"streamHandle:" + streamHandle, "genericAttributes:[" + TextUtils.join(", ", MonitorLog.getProperties(genericAttributes)) + "]"});
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.genericAttributesChange(genericAttributes) : Status.ERROR;
    }

    //*******************************************************************************
    // getUID - Get Unique Identifier
    // Description: Returns monitor agent unique identifier.
    //*******************************************************************************
    @Override
    public String getUid() {
        // The platform id after init, replaced by the login device id in legacy mode; null before
        // init.
        return deviceId;
    }

    //******************************************************************************
    // getIUID
    // Description: Returns the IUID from the store file, or "" if it can't be read
    //******************************************************************************
    String getIUID() {
        // A new StoreFile is opened on the path saved by init for each call; before init that path
        // is the empty string.
        StoreFile storeFile = new StoreFile(storeFilePath);
        StringBuilder iuid = new StringBuilder("");
        StoreFile.StoreFileErrorCode ret = storeFile.readField("iuid", iuid);
        if (ret != StoreFile.StoreFileErrorCode.Success) {
            Log.d(TAG, "Reading IUID from storefile failed");
            return "";
        }
        return iuid.toString();
    }

    Map<Long, Boolean> getSentMetadataMap(int streamHandle) {
        // Returns null when the handle does not resolve; for -1 with no numbered streams,
        // getStream creates the default stream as a side effect.
        Stream stream = getStream(streamHandle);
        return stream != null ? stream.getSentMetadataMap() : null;
    }

    void heartbeatUpdate(final Context context) {
        // One main heartbeat per tick: through the default stream, else through stream 0, else
        // through the Heartbeat helper with no stream. Then each other numbered stream gets its
        // own update. Example: a map holding {0,1,3} gives updates on 0, 1 and 3.
        if (hasDefaultStream()) {
            callStreamHeartbeat(DEFAULT_STREAM_HANDLE);
        } else if (hasPrimaryStream()) {
            callStreamHeartbeat(PRIMARY_STREAM_HANDLE);
        } else {
            heartbeat.heartbeatUpdate(context, true);
        }

        if (hasStreams()) {
            for (Integer handleId : getAvailableStreamIds()) {
                // Stream 0 was already updated above, so it is skipped to avoid a second
                // heartbeat.
                if (handleId != PRIMARY_STREAM_HANDLE) {
                    callStreamHeartbeat(handleId);
                }
            }
        }

    }

    private boolean callStreamHeartbeat(int streamHandle) {
        // False when the handle does not resolve or the stream reports false; heartbeatUpdate does
        // not use the result.
        Stream stream = getStream(streamHandle);
        return stream != null && stream.heartbeatUpdate();
    }

    void addDeviceStatusEvent(Context context, boolean anyway) {
        // These methods pass straight through to the shared Heartbeat helper, which has held the
        // application context since init.
        heartbeat.addDeviceStatusEvent(context, anyway);
    }

    void addNetworkInfoEvent(Context context) {
        heartbeat.addNetworkInfoEvent(context);
    }

    void locationUpdate(Context context) {
        heartbeat.locationUpdate(context);
    }

    void cpuLoadUpdate(Context context) {
        heartbeat.cpuLoadUpdate(context);
    }

    void memoryUsageUpdate(Context context) {
        heartbeat.memoryUsageUpdate(context);
    }

    void networkStatsUpdate(Context context) {
        heartbeat.networkStatsUpdate(context);
    }

    public void startMonitoringServices(Context context) {
        // Location tracking starts only together with an active monitoring service; when
        // monitoring is off, both services are stopped.
        if (configuration.is("monitor_server_active")) {
            MonitorCore.startMonitoringService(context, configuration);
            if (configuration.is("location_active")) {
                MonitorCore.startLocationService(context, configuration);
            }
        } else {
            MonitorCore.stopMonitoringService(context);
            MonitorCore.stopLocationService(context);
        }
        // The software-version event is queued and the request queue proceeds whichever branch ran
        // above.
        sendSoftwareVersion(context);

        RequestQueue.getInstance().proceed(context);
    }

    private void sendSoftwareVersion(Context context) {
        // split takes a regular expression, so the dot is escaped; an unescaped dot would match
        // every character and leave no parts. Example: "13.0.x" gives 13, 0 and 0, since "x" fails
        // to parse, and parts after the third are ignored.
        String[] version = MonitorUtils.getOsVersion().split("\\.");
        long firstDigit = 0;
        long secondDigit = 0;
        long thirdDigit = 0;
        if (version.length > 0) {
            try {
                firstDigit = Long.parseLong(version[0]);
            } catch (NumberFormatException nfe) {
                firstDigit = 0;
            }
        }
        if (version.length > 1) {
            try {
                secondDigit = Long.parseLong(version[1]);
            } catch (NumberFormatException nfe) {
                secondDigit = 0;
            }
        }
        if (version.length > 2) {
            try {
                thirdDigit = Long.parseLong(version[2]);
            } catch (NumberFormatException ignored) {
            }
        }
        // The event also carries versionToLong's value for the whole version string, next to the
        // three parsed parts.
        long versionInDecimal = MonitorUtils.versionToLong(MonitorUtils.getOsVersion());

        // Queued directly with code 377 and the idle registers, without a stream.
        EventQueue.getInstance().add(EventsFactory.create(context,
                configuration,
                377,
                System.currentTimeMillis(),
                new long[]{firstDigit, secondDigit, thirdDigit, versionInDecimal},
                getRegisters()));
    }

    Configuration getCurrentConfig() {
        return configuration;
    }

    /**
     * Registers for events not tied to a stream: -1 in slots 0, 1 and 3 and the IDLE media type
     * value in slot 2. A new array is built for each call, so no two events share one.
     */
    private long[] getRegisters() {
        long[] registers = new long[4];

        registers[0] = -1;
        registers[1] = -1;
        registers[2] = MediaType.IDLE.getValue();
        registers[3] = -1;

        return registers;
    }


    private boolean isDefaultStreamHandle(int streamHandle) {
        return streamHandle == DEFAULT_STREAM_HANDLE;
    }

    public boolean SetGuid(String searchId, String jwtToken) {
        // Passes both values to MonitorRegistration and returns its answer unchanged.
        return regManager.SetGuid(searchId, jwtToken);
    }

    public int getBindDeviceStatus() {
        // Reading under the lock makes a value written by setBindDeviceStatus on another thread
        // visible here.
        synchronized (lock) {
            return bindDeviceStatus;
        }
    }

    /**
     * Any int is accepted; init itself writes only 0 or 1.
     */
    public void setBindDeviceStatus(int st) {
        synchronized (lock) {
            bindDeviceStatus = st;
        }
    }


    public void resetBindDeviceStatus() {
        synchronized (lock) {
            bindDeviceStatus = 0;
        }
    }

    public JSONObject register(RSAKeyGenUtils.KeySize keySize, String searchId) {

        // The JSONObject built by MonitorRegistration is returned to the caller unchanged.
        return regManager.registration(keySize, searchId);
    }

    public String GetDeviceIdHashedValue() {
        String hashDeviceId = "";
        try {
            // SHA-256 of the platform id, whereas legacy-mode login uses MD5; an exception leaves
            // the empty string as the result.
            hashDeviceId = AESCryptoUtils.sha256Hash(String.valueOf(MonitorUtils.getDeviceId(context)));
        } catch (Exception e) {
            Log.d(TAG, "Failed to generate Hashed device Id error = " + e.getMessage());
        }
        return hashDeviceId;
    }

    private static final class MonitorHolder {

        /**
         * Built when MonitorHolder is first initialised, which happens on the first getInstance
         * call.
         */
        private static final MonitorAgent INSTANCE = new MonitorAgent();
    }
}
