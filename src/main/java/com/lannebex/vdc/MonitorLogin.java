/*
 * Manages a monitoring agent's session with a chain of monitor servers through a table-driven
 * state machine. Public login and logout calls record the session data and hand the work to a
 * private HandlerThread. On that thread, requestStatus looks up an action and next state for each
 * stimulus, then logs in, logs out, logs in again or falls back. Each successful login reply leads
 * to a configuration request, and its reply decides between success, a relogin with encoded ids, a
 * move to the server the configuration names, or a fallback. A lock-guarded stack records the
 * servers that answered a login, with the current one on top.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The purpose of class is login management.
 * It creates Login state machine which validate transition states.
 */
public class MonitorLogin {

    private static final String TAG = "MonitorLogin";
    private static final String TAG_STEPS = MonitorLogin.class.getSimpleName() + "Steps";
    /**
     * Rows are indexed by LoginState.getValue and columns by LoginStimuli.getValue, so the column
     * order in the header comment must match stimulus values 0 to 6. Example: from LOGGED_IN (row
     * 2), Login Fail (column 3) leads to LOGGED_OUT, while from ATTEMPTING_LOGON the same stimulus
     * stays in ATTEMPTING_LOGON.
     */
    private final static LoginState[][] transition = {
            // Login Req,Logout Req,Login OK,Login Fail,Relogin Req,Change Server Req, Fallback to last good server
            {LoginState.ATTEMPTING_LOGON, LoginState.LOGGED_OUT, LoginState.LOGGED_IN, LoginState.LOGGED_OUT, LoginState.ATTEMPTING_LOGON, LoginState.ATTEMPTING_LOGON, LoginState.ATTEMPTING_LOGON}, // LOGGED_OUT
            {LoginState.ATTEMPTING_LOGON, LoginState.LOGGED_OUT, LoginState.LOGGED_IN, LoginState.ATTEMPTING_LOGON, LoginState.ATTEMPTING_LOGON, LoginState.ATTEMPTING_LOGON, LoginState.ATTEMPTING_LOGON}, // ATTEMPTING_LOGON
            {LoginState.ATTEMPTING_LOGON, LoginState.LOGGED_OUT, LoginState.LOGGED_IN, LoginState.LOGGED_OUT, LoginState.ATTEMPTING_LOGON, LoginState.ATTEMPTING_LOGON, LoginState.ATTEMPTING_LOGON}, // LOGGED_IN
    };

    /**
     * Read in step with the transition table by getAction, using the state before the move.
     * Example: ATTEMPTING_LOGON with Login OK gives DONE, which starts monitoring. The same
     * stimulus while LOGGED_IN gives ERROR, which only logs. requestStatus handles DELAY exactly
     * like LOGIN.
     */
    private final static LoginAction[][] action = {
            // Login Req,Logout Req,Login OK,Login Fail,Relogin Req,Change Server Req, Fallback to last good server
            {LoginAction.LOGIN, LoginAction.NONE, LoginAction.NONE, LoginAction.NONE, LoginAction.RELOGIN, LoginAction.LOGIN, LoginAction.FALLBACK}, // LOGGED_OUT
            {LoginAction.DELAY, LoginAction.LOGOUT, LoginAction.DONE, LoginAction.DELAY, LoginAction.RELOGIN, LoginAction.RELOGIN, LoginAction.FALLBACK}, // ATTEMPTING_LOGON
            {LoginAction.RELOGIN, LoginAction.LOGOUT, LoginAction.ERROR, LoginAction.NONE, LoginAction.RELOGIN, LoginAction.RELOGIN, LoginAction.FALLBACK},  // LOGGED_IN
    };

    /**
     * Passed to the NetworkManager calls, Preferences lookups and events built here, and to
     * startMonitoringServices. It is set by setContext, not by the constructor.
     */
    private Context mContext;

    // Must be Atomic - use lock
    ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Both views of one lock guard the servers list. The read lock lets getCurrentServer and
     * getPreviousServer peek concurrently, while the write lock serializes pushes, pops and
     * clears.
     */
    Lock readLock = lock.readLock();
    Lock writeLock = lock.writeLock();
    /**
     * Session data copied by login and sent with every login request from loginAction, including
     * relogins and fallbacks, so those reuse the values of the latest login call.
     */
    private String mSubscriberId;
    private String mPlayerType;
    private String mPlayerVersion;
    private String mAppVersion;
    private String mUserId;
    private Boolean mEncodeUserId;
    private Boolean mEncodeSubscriberId;
    private String mAppId;
    private String mUserType;
    private String mGdprConsent;
    private String mDeviceId;
    /**
     * Also unboxed into the long array of the config-loaded event, so it must not be null once a
     * configuration reply is accepted.
     */
    private Long mOperatorCode;
    private MonitorAgent agent;
    /**
     * Stack of servers whose login succeeded, with the last element current. A server is pushed
     * only in the login reply handler and popped on logout, relogin and fallback. Each login
     * clears the whole stack.
     */
    private List<Server> servers;
    /**
     * While true, requestStatus turns every stimulus into LOGOUT_REQ, and the config reply handler
     * drops replies that arrive outside a login attempt.
     */
    private boolean logoutRequestedByUser = false;
    /**
     * Incremented by each login and captured by each LogoutAsyncTask when it is built. A mismatch
     * when the task's posted step runs means a newer login has superseded that logout.
     */
    private volatile int loginRequestCount = 0;
    /**
     * Posts to the HandlerThread made in the constructor. Response handlers are created while code
     * runs on that thread, so every requestStatus call, and with it every table-driven change of
     * currentState, happens there.
     */
    private Handler handler;

    /**
     * isLoggedIn and isLoginInProgress read this without the lock from any thread, including
     * login's caller and the logout task. Without volatile, those threads may not yet see a step
     * just taken on the handler thread.
     */
    private LoginState currentState = LoginState.LOGGED_OUT; // internal state

    /**
     * The value is the row index into both tables.
     */
    private enum LoginState {
        LOGGED_OUT(0), //State 0
        ATTEMPTING_LOGON(1), //State 1
        LOGGED_IN(2), //State 2
        ATTEMPTING_LOGOUT(3); //State 3

        private final int value;

        LoginState(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * requestStatus dispatches on the constant itself. RELOGIN logs out of a server before logging
     * in again, and FALLBACK returns to an earlier server on the stack.
     */
    private enum LoginAction {
        LOGIN(0), //Login Action
        LOGOUT(1), //Logout Action
        NONE(2), //No action
        ERROR(3), //Error Action
        DELAY(4), //Delay before taking action
        DONE(5), //Done
        RELOGIN(6),
        FALLBACK(7);

        private final int value;

        LoginAction(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The value is the column index into both tables, so it must follow the column order of their
     * header comments.
     */
    private enum LoginStimuli {
        LOGIN_REQ(0), //Login Req
        LOGOUT_REQ(1), //Logout Req
        LOGIN_SUCCESS(2), //Login Success
        LOGIN_FAILURE(3), //Login Failure
        RELOGIN_REQ(4), //Relogin Request
        CHANGE_SERVER_REQ(5), //Change Server Request
        FALLBACK_SERVER_REQ(6); //Fallback to last good server Request

        private final int value;

        LoginStimuli(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }
    }

    public MonitorLogin(MonitorAgent agent) {
        this.agent = agent;

        try {
            writeLock.lock();
            servers = new ArrayList<>();
        } finally {
            writeLock.unlock();
        }

        // A dedicated thread runs the posted state-machine steps one at a time, in the order they
        // are posted, off the caller's thread.
        HandlerThread mHandlerThread = new HandlerThread("HandlerThread");
        mHandlerThread.start();
        handler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * The action is looked up from the state before the move, and then currentState advances, so
     * callers that log currentState afterwards see the new state. Example: LOGGED_OUT with
     * LOGIN_REQ returns LOGIN and leaves the state at ATTEMPTING_LOGON.
     */
    private LoginAction getAction(LoginStimuli loginStimuli) {

        Log.d(TAG, "STATE was " + currentState + " LoginStimuli " + loginStimuli);

        LoginAction act = action[currentState.getValue()][loginStimuli.getValue()];

        currentState = transition[currentState.getValue()][loginStimuli.getValue()];

        Log.d(TAG, "STATE is " + currentState + " LoginAction " + act);

        return act;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * Takes one step of the state machine and carries out its action. server is the login target;
     * logout actions take their server from the stack instead. Because it runs on the handler
     * thread, steps never overlap.
     */
    private void requestStatus(LoginStimuli loginStimuli, Server server) {
        LoginAction action;
        // A user logout overrides whatever stimulus arrived. Example: a fallback request while
        // ATTEMPTING_LOGON becomes LOGOUT_REQ, so the state goes to LOGGED_OUT and the top server
        // is popped and logged out.
        if (logoutRequestedByUser) {
            action = getAction(LoginStimuli.LOGOUT_REQ);
            Log.d(TAG_STEPS, "requestStatus(stimuli=" + loginStimuli + ", state=" + currentState + ", action=" + action + ") ignored because user calls logout");
        } else {
            action = getAction(loginStimuli);
            Log.d(TAG_STEPS, "requestStatus(stimuli=" + loginStimuli + ", state=" + currentState + ", action=" + action + ")");
        }

        switch (action) {
            // DELAY, a login request during an attempt, sends a new login just as LOGIN does and
            // leaves the stack untouched.
            case DELAY:
            case LOGIN:
                Log.d(TAG_STEPS, "start login " + server.toString());
                loginAction(action, server);
                break;
            case LOGOUT:
                // The pop keeps the stack in step with the server being left. An empty stack
                // yields an empty Server, and then no network logout is sent.
                Server pref = removeCurrentServer();
                if (!pref.isEmpty()) {
                    Log.d(TAG_STEPS, "logout " + pref.toString());
                    logoutAction(pref.url, pref.ip);
                }
                break;
            case RELOGIN:
                Server curr;
                // A server change logs out of the current server but keeps it on the stack, so a
                // failed move can fall back to it as the previous server. Other relogins pop it,
                // because the same or a new server is pushed again on success.
                switch (loginStimuli) {
                    case CHANGE_SERVER_REQ:
                        curr = getCurrentServer();
                        break;
                    default:
                        curr = removeCurrentServer();
                }
                if (!curr.isEmpty()) {
                    Log.d(TAG_STEPS, "logout " + curr.toString());
                    logoutAction(curr.url, curr.ip);
                }
                Log.d(TAG_STEPS, "start login " + server.toString());
                loginAction(action, server);
                break;
            // Example with stack [A, B] after a config error on B: server is A, so B is popped and
            // logged out. A is then popped as well because it is the new top, and A is logged into
            // and pushed again once its login succeeds.
            case FALLBACK:
                Server r = removeCurrentServer();
                // This is the Server overload comparing url and ip. When the target is the server
                // just popped, or both are empty, no logout is sent.
                if (!r.equals(server)) {
                    Log.d(TAG_STEPS, "logout " + r.toString());
                    logoutAction(r.url, r.ip);
                }
                // With no target, log back into the server just popped, if there is one.
                if (server.isEmpty() && r.isEmpty()) {
                    Log.d(TAG_STEPS, "no server to fall back to");
                    // The table had moved to ATTEMPTING_LOGON, and with nothing to log into the
                    // state is forced back. Example: the first login of a session fails while the
                    // stack is empty.
                    currentState = LoginState.LOGGED_OUT;
                } else if (server.isEmpty()) {
                    Log.d(TAG_STEPS, "start login " + r.toString());
                    loginAction(action, r);
                } else {
                    // Popping the target when it is now on top means a successful login pushes it
                    // once rather than twice.
                    if (server.equals(getCurrentServer())) {
                        removeCurrentServer();
                    }
                    Log.d(TAG_STEPS, "start login " + server.toString());
                    loginAction(action, server);
                }
                break;
            // Reached only for LOGIN_SUCCESS while already LOGGED_IN; the state stays LOGGED_IN
            // and only the log changes.
            case ERROR:
                Log.d(TAG_STEPS, "error");
                Log.e(TAG, "Invalid state/action in login processing: " +
                        "State = " + currentState + "LoginStimuli = " + loginStimuli);
                break;
            // Reached only for LOGIN_SUCCESS during an attempt, after which the state is
            // LOGGED_IN.
            case DONE:
                Log.d(TAG_STEPS, "startMonitoringServices");
                agent.startMonitoringServices(mContext);
                break;
            case NONE:
                Log.d(TAG_STEPS, "none");
                break;
        }
    }

    /**
     * Starts a new session: it ends the current one, stores the session data and empties the
     * server stack. Then, on the handler thread, it logs out of the old server and sends LOGIN_REQ
     * for the configured monitor server. It returns before any network work.
     */
    public void login(final Configuration configuration, final String subscriberId, final String playerType,
                      final String playerVersion, final String appVersion, final String userId, final Boolean encodeUserId,
                      final Boolean encodeSubscriberId, final String appId, final String userType, final String gdprConsent,
                      final String deviceId, final Long operator) {

        // Read before the logout below: its task may end the old session's state before this
        // login is counted, and the old server must still get its logout.
        final Server previousServer = isLoggedIn() ? getCurrentServer() : new Server("", "");

        // cancel sending executed requests only if user is logged in
        if(isLoggedIn()){
            // cancel sending executed requests
            if(TextUtils.isEmpty(getCurrentServer().url)){
                logout(configuration, false);
            } else {
                // The logout task gets a new Configuration that names the old server as monitor
                // server, so the requests it cancels are those of that server.
                Configuration newConfiguration = new Configuration(configuration);
                newConfiguration.set("monitor_server", getCurrentServer().url);
                newConfiguration.set("monitor_server_ip", getCurrentServer().ip);
                logout(newConfiguration, false);  //must cancel requests from old server!
            }
        } else {
            //user is not logged in - clean and cancel all pending requests
            RequestQueue.getInstance().clean();
        }
        // Needed when not logged in, where no logout ran. Otherwise an earlier user logout would
        // turn the coming LOGIN_REQ into LOGOUT_REQ.
        logoutRequestedByUser = false;
        // Incremented after the logout task was built, so that task's logout step is skipped if it
        // runs after this line. The old server is then logged out by the runnable below instead.
        loginRequestCount++;

        mSubscriberId = subscriberId;
        mPlayerType = playerType;
        mPlayerVersion = playerVersion;
        mAppVersion = appVersion;
        mUserId = userId;
        mEncodeUserId = encodeUserId;
        mEncodeSubscriberId = encodeSubscriberId;
        mAppId = appId;
        mUserType = userType;
        mGdprConsent = gdprConsent;
        mDeviceId = deviceId;
        mOperatorCode = operator;

        Log.d(TAG_STEPS, "*********************** Login request ***********************");

        try {
            writeLock.lock();
            // Once the stack is emptied, the old current server survives only in previousServer.
            servers.clear();
        } finally {
            writeLock.unlock();
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!previousServer.isEmpty()) {
                    Log.d(TAG_STEPS, "logout " + previousServer.toString());
                    logoutAction(previousServer.url, previousServer.ip);
                }
                // requestLogin fills a missing ip from the url before sending the LOGIN_REQ
                // stimulus.
                MonitorLogin.this.requestLogin(
                        new Server(configuration.get("monitor_server"),
                                configuration.get("monitor_server_ip")));
            }
        });
    }

    /**
     * Sends a login to server with the stored session data and handles the reply on the handler
     * thread. isRelogin is true when the stack still holds a server at send time, for example
     * after CHANGE_SERVER_REQ kept the old one. A first login, or a relogin that just popped the
     * only server, sends false. A successful reply pushes server and requests its configuration; a
     * failed one falls back.
     */
    private void loginAction(final LoginAction loginAction, final Server server) {

        final boolean isRelogin = !getCurrentServer().isEmpty();

        NetworkManager.login(mContext, server.url, server.ip,
                mSubscriberId, mPlayerType, mPlayerVersion, mAppVersion, mUserId,
                mEncodeUserId, mEncodeSubscriberId, mAppId, mUserType, mGdprConsent, mDeviceId,
                mOperatorCode, isRelogin, new Messenger(new ResponseHandler(this) {

                    @Override
                    public void handleMessage(Message msg) {
                        // The reply is dropped once the weak reference has been cleared.
                        if (reference.get() == null) return;
                        if (msg.obj != null && msg.obj instanceof XmlParser.LoginResponseParcelable) {
                            XmlParser.LoginResponseParcelable response = (XmlParser.LoginResponseParcelable) msg.obj;

                            if (!response.success || response.config == null) {
                                // Only an attempt still in progress falls back, to the server that
                                // last answered. Example: with stack [A], a failed move to B
                                // returns to A; with an empty stack, the fallback ends in
                                // LOGGED_OUT.
                                if (isLoginInProgress()) {
                                    Log.d(TAG_STEPS, "login request error, back to the previous server " + getCurrentServer().toString());
                                    requestFallbackServer(getCurrentServer());
                                } else {
                                    Log.d(TAG_STEPS, "'login response ignored because logout was requested: skip'");
                                }
                                return;
                            }

                            // A fresh instance is pushed for each successful reply, which
                            // removeCurrentServer relies on when it removes by identity.
                            final Server currentServer = new Server(server.url, server.ip);
                            addCurrentServer(currentServer);

                            // Log files are requested unless this login came from a RELOGIN
                            // action, such as the retry after encoding ids.
                            final boolean getLogFiles = !loginAction.equals(LoginAction.RELOGIN);
                            final Configuration configuration = getConfig();
                            // Built before initConfig is sent. handleConfigResponse reads it as
                            // the earlier configuration, both to restore the monitor server and to
                            // compare configuration_version.
                            final Configuration previousConfiguration = new Configuration(configuration);

                            Messenger messenger = new Messenger(new ResponseHandler(MonitorLogin.this) {
                                @Override
                                public void handleMessage(Message msg) {
                                    if (reference.get() == null) return;
                                    // After a user logout, a reply outside a login attempt is
                                    // dropped. During an attempt it still goes through, and
                                    // requestStatus then turns its stimulus into LOGOUT_REQ.
                                    if (!isLoginInProgress() && logoutRequestedByUser) {
                                        Log.d(TAG_STEPS, "'config response ignored because logout was requested: skip'");
                                        return;
                                    }
                                    handleConfigResponse(msg, currentServer, previousConfiguration);
                                }
                            });
                            NetworkManager.initConfig(mContext, currentServer.url, currentServer.ip, response.config, getLogFiles, messenger);

                            // inform backend about crash in previous session that finished with crash
                            if(Preferences.getInstance(mContext).isFinishedWithCrash()){
                                MonitorLog.info(mContext, configuration, "crash_reset", new String[]{"finished_with_crash=true"});
                                EventQueue.getInstance().add(EventsFactory.create(mContext, configuration, 25,
                                        System.currentTimeMillis(), null, null));
                                Preferences.getInstance(mContext).setFinishedWithCrash(false);
                            }
                        } else {
                            Log.e(TAG_STEPS, "Login messenger receive incorrect message");
                        }
                    }
                }));
    }

    /**
     * Decides what follows a configuration reply for server. A non-200 code falls back. A
     * configuration naming the same server either completes the login or retries it with encoded
     * ids. One naming another server moves the session there. The current configuration is
     * adjusted in place before addresses are compared.
     */
    private void handleConfigResponse(Message msg, Server server, Configuration previousConfiguration) {

        final int code = getConfigResponseCode(msg);
        // Example with stack [A, B] where B is server: any code other than 200, including -2,
        // falls back to A. With stack [B] alone, the previous server is empty, so the fallback
        // logs B out and then logs into B again.
        if (code != 200) {
            Log.d(TAG_STEPS, "config error " + code + ", back to the previous server " + getPreviousServer().toString());
            requestFallbackServer(getPreviousServer());
            return;
        }

        final Configuration config = getConfig();
        Log.d("MonitorLoginSteps", "config set " + server.toString() + ", new monitor server " + config.get("monitor_server"));

        // When the active flag is set but monitor_server is empty, the addresses from before the
        // reply are kept, so the comparison below does not run against an empty address.
        if (config.is("monitor_server_active")) {
            if (TextUtils.isEmpty(config.get("monitor_server"))) {
                config.set("monitor_server", previousConfiguration.get("monitor_server"));
                config.set("monitor_server_ip", previousConfiguration.get("monitor_server_ip"));
            }
        }

        String loginRequiredProtocol = NetworkUtils.getProtocol(server.url);
        if (TextUtils.isEmpty(loginRequiredProtocol)) {
            loginRequiredProtocol = NetworkUtils.getProtocol(server.ip);
        }
        config.setLoginProtocol(loginRequiredProtocol);

        if (!TextUtils.isEmpty(loginRequiredProtocol)) {
            String monitorServer = config.get("monitor_server");
            if (!NetworkUtils.containsProtocol(monitorServer)) {
                monitorServer = loginRequiredProtocol + "://" + monitorServer;
                config.set("monitor_server", monitorServer);
            }

            String monitorServerIp = config.get("monitor_server_ip");
            if (!NetworkUtils.containsProtocol(monitorServerIp)) {
                monitorServerIp = loginRequiredProtocol + "://" + monitorServerIp;
                config.set("monitor_server_ip", monitorServerIp);
            }
        }

        // Only when the configuration names the server just logged into can the login complete.
        if (NetworkUtils.sameAddress(server.url, server.ip,
                config.get("monitor_server"), config.get("monitor_server_ip"))) {

            boolean resetEvents = false;

            // Events are cleared when a non-empty new configuration_version differs from an
            // earlier one that is not "0". Example: earlier 3 and new 4 delete all events; earlier
            // 0, or new 3 equal to earlier 3, keeps them.
            if (!TextUtils.isEmpty(config.get("configuration_version"))) {
                if (!previousConfiguration.get("configuration_version").equals("0")) {
                    if (!previousConfiguration.get("configuration_version").equals(config.get("configuration_version"))) {
                        resetEvents = true;
                    }
                }
            }

            if (resetEvents) {  // if pref version is not 0 and diff from current, remove all events
                try {
                    DatabaseManager.getInstance().deleteAllEvents();
                } catch (IllegalStateException e) {
                    // A database that is not set up only produces a log line; the login still
                    // proceeds.
                    Log.e(TAG, "Call MonitorAgent.init() method before use library", e);
                }
            }

            // mEncodeUserId and mEncodeSubscriberId are unboxed here, so login must have been
            // given non-null values. An id is encoded once per login: a failed encoding stays
            // empty instead of asking for a new login on every configuration.
            boolean needUserIdEncode = mEncodeUserId && config.getUserIdEncoded() == null;
            boolean needSubscriberIdEncode = mEncodeSubscriberId && config.getSubscriberIdEncoded() == null;

            // requestLoginSuccess reports the top of the stack, which is this server because it
            // was pushed before initConfig. The config-loaded event is sent after the state step.
            if (!needUserIdEncode && !needSubscriberIdEncode) {
                requestLoginSuccess(server);
                sendConfigLoadedEvent(config.get("configuration_version"),
                        config.get("settings_configuration_version"));
            } else {
                if (needUserIdEncode) {
                    String encodedUserId = "";
                    if (!TextUtils.isEmpty(mUserId)) {
                        // Key and IV come from the configuration as hex strings. Any exception
                        // while encoding leaves the value empty.
                        byte[] encryptKey = AESCryptoUtils.hexStringToByteArray(config.get("encrypt_key"));
                        byte[] encryptIV = AESCryptoUtils.hexStringToByteArray(config.get("encrypt_iv"));
                        try {
                            AESCryptoUtils aesCryptoUtils = new AESCryptoUtils(encryptKey, encryptIV);
                            encodedUserId = aesCryptoUtils.encode(mUserId);
                        } catch (Exception e) {
                            Log.d(TAG_STEPS, "Error constructing AESCryptoUtils");
                        }
                    }
                    // strip line breaks from the encoded value
                    if (encodedUserId.endsWith("\n")) {
                        // When the value ends with a line break, every line break in it is
                        // removed, not only the trailing one.
                        encodedUserId = encodedUserId.replace("\n", "");
                    }
                    config.setUserIdEncoded(encodedUserId);
                    Log.d(TAG_STEPS, "'relogin with encoded user id'");
                }
                if (needSubscriberIdEncode) {
                    String encodedSubscriberId = "";
                    if (!TextUtils.isEmpty(mSubscriberId)) {
                        byte[] encryptKey = AESCryptoUtils.hexStringToByteArray(config.get("encrypt_key"));
                        byte[] encryptIV = AESCryptoUtils.hexStringToByteArray(config.get("encrypt_iv"));
                        try {
                            AESCryptoUtils aesCryptoUtils = new AESCryptoUtils(encryptKey, encryptIV);
                            encodedSubscriberId = aesCryptoUtils.encode(mSubscriberId);
                        } catch (Exception e) {
                            Log.d(TAG_STEPS, "Error constructing AESCryptoUtils");
                        }
                    }
                    // strip line breaks from the encoded value
                    if (encodedSubscriberId.endsWith("\n")) {
                        encodedSubscriberId = encodedSubscriberId.replace("\n", "");
                    }
                    config.setSubscriberIdEncoded(encodedSubscriberId);
                    Log.d(TAG_STEPS, "'relogin with encoded subscriber id'");
                }
                // RELOGIN_REQ pops this server, logs out of it and logs into it again. The next
                // configuration reply finds both encoded ids set, possibly empty, and completes
                // the login.
                requestRetryLogin(getCurrentServer());
            }

        } else {
            Log.d(TAG, "No Server Match : Relogin RESP " + config.get("monitor_server") + " PREF : " + config.get("monitor_server_ip"));

            sendConfigLoadedEvent(config.get("configuration_version"),
                    config.get("settings_configuration_version"));

            Log.d(TAG_STEPS, "'relogin with new server from config'");
            // CHANGE_SERVER_REQ logs out of this server but leaves it on the stack, so a failed
            // move to the new server falls back to it.
            requestChangeServer(new Server(config.get("monitor_server"), config.get("monitor_server_ip")));
        }
    }

    /**
     * Accepts the code as a LongParcelable, Long or Integer, narrowing longs with intValue.
     * Anything else, including a null message or object, gives -2, which handleConfigResponse
     * treats like any non-200 code.
     */
    private int getConfigResponseCode(Message msg) {
        if (msg != null && msg.obj != null) {
            if (msg.obj instanceof LongParcelable) {
                return ((LongParcelable) msg.obj).getDataLongParcelable().intValue();
            } else if (msg.obj instanceof Long) {
                return ((Long) msg.obj).intValue();
            } else if (msg.obj instanceof Integer) {
                return (Integer) msg.obj;
            }
        }
        return -2;
    }

    private void requestLogin(Server server) {
        server = initServerIp(server);
        requestStatus(LoginStimuli.LOGIN_REQ, server);
    }

    private void requestLoginSuccess(Server server) {
        requestStatus(LoginStimuli.LOGIN_SUCCESS, getCurrentServer());
    }

    private void requestRetryLogin(Server server) {
        requestStatus(LoginStimuli.RELOGIN_REQ, server);
    }

    private void requestChangeServer(Server server) {
        server = initServerIp(server);
        requestStatus(LoginStimuli.CHANGE_SERVER_REQ, server);
    }

    private void requestFallbackServer(Server server) {
        requestStatus(LoginStimuli.FALLBACK_SERVER_REQ, server);
    }

    private void requestLoginFailure() {
        requestStatus(LoginStimuli.LOGIN_FAILURE, getCurrentServer());
    }

    /**
     * Built with Handler's no-argument constructor, so it handles messages on the looper of the
     * thread that creates it, which here is the handler thread.
     */
    private static class ResponseHandler extends Handler {
        final WeakReference<MonitorLogin> reference;

        public ResponseHandler(MonitorLogin monitorLogin) {
            reference = new WeakReference<>(monitorLogin);
        }
    }

    /**
     * equals takes a Server, so it overloads rather than overrides Object.equals. Collections such
     * as the servers list therefore compare entries by identity.
     */
    private class Server {
        String url;
        String ip;

        public Server(String url, String ip) {
            this.url = url;
            this.ip = ip;
        }

        /**
         * The stack getters return an empty Server when no entry exists, and callers send no
         * network logout for it.
         */
        public boolean isEmpty() {
            return TextUtils.isEmpty(url) && TextUtils.isEmpty(ip);
        }

        public boolean equals(Server obj) {
            return TextUtils.equals(this.url, obj.url) && TextUtils.equals(this.ip, obj.ip);
        }

        @Override
        public String toString() {
            return url + "(" + ip + ")";
        }
    }

    /**
     * convertUrlToIp runs only when url is set and ip is empty. The same object is changed and
     * returned.
     */
    private Server initServerIp(Server server) {
        if (!TextUtils.isEmpty(server.url) && TextUtils.isEmpty(server.ip)) {
            server.ip = NetworkUtils.convertUrlToIp(server.url);
        }
        return server;
    }

    public boolean isLoggedIn() {
        return currentState != null && currentState == LoginState.LOGGED_IN;
    }

    boolean isLoginInProgress() {
        return currentState != null && currentState == LoginState.ATTEMPTING_LOGON;
    }

    /**
     * A settings version that is empty or "0" is reported as the configuration version. Example:
     * settings 0 and configuration 7 send 7 for both. The versions go into the log line as strings
     * and into the event as longs, together with the agent version and operator code.
     */
    private void sendConfigLoadedEvent(String configurationVersion, String settingsConfigurationVersion) {
        if (TextUtils.isEmpty(settingsConfigurationVersion) || settingsConfigurationVersion.equals("0")) {
            settingsConfigurationVersion = configurationVersion;
        }

        final Configuration config = getConfig();
        MonitorLog.info(mContext, config, "config_loaded", new String[]{
                "configurationVersion=" + configurationVersion,
                "settingsConfigurationVersion=" + settingsConfigurationVersion,
                "agentVersion=" + MonitorUtils.getAgentVersion(),
                "operatorCode=" + mOperatorCode});

        final long[] data = {
                MonitorUtils.configurationVersionToLong(configurationVersion),
                MonitorUtils.configurationVersionToLong(settingsConfigurationVersion),
                MonitorUtils.getAgentVersionLong(),
                mOperatorCode};
        EventQueue.getInstance().add(EventsFactory.create(mContext, config, 83, System.currentTimeMillis(), data, null));
    }

    /**
     * Returns OK at once. A LogoutAsyncTask does the work: it waits for sending to finish and then
     * posts LOGOUT_REQ to the handler thread.
     */
    public Monitor.Status logout(final Configuration configuration, boolean userRequested) {
        Log.d(TAG_STEPS, "*********************** Logout request **********************");

        // A user-requested logout sets the flag, so replies that arrive after it are ignored until
        // the next login clears it. Any other logout clears it.
        logoutRequestedByUser = userRequested;

        // The task captures loginRequestCount as it is built here, before any following login
        // increments it.
        new LogoutAsyncTask()
                .execute(configuration);

        return Monitor.Status.OK;
    }

    private void logoutAction(String url, String ip) {
        NetworkManager.logout(mContext, url, ip);
    }

    /**
     * Pushes onto the top; the size in the log is taken after the push.
     */
    private void addCurrentServer(Server server) {
        try {
            writeLock.lock();
            if (servers == null) {
                servers = new ArrayList<>();
            }
            servers.add(server);
            Log.d(TAG_STEPS, "add server to stack: " + server.toString() + " (size=" + servers.size() + ")");
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns a new empty Server when the stack is empty, so callers test isEmpty rather than
     * null.
     */
    private Server getCurrentServer() {
        try {
            readLock.lock();
            if (servers.size() > 0) {
                return servers.get(servers.size() - 1);
            } else {
                return new Server("", "");
            }
        } finally {
            readLock.unlock();
        }
    }

    private Server removeCurrentServer() {
        try {
            writeLock.lock();
            if (servers.size() > 0) {
                Server s = servers.get(servers.size() - 1);
                // Server.equals only overloads, so this removes by identity. Each pushed entry is
                // a separate instance, so the top entry is the one removed.
                servers.remove(s);
                Log.d(TAG_STEPS, "remove server from stack: " + s.toString() + " (size=" + servers.size() + ")");
                return s;
            } else {
                return new Server("", "");
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Example: stack [A, B] gives A. Fewer than two entries give an empty Server.
     */
    private Server getPreviousServer() {
        try {
            readLock.lock();
            if (servers.size() >= 2) {
                return servers.get(servers.size() - 2);
            } else {
                return new Server("", "");
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Looks up the agent singleton on each call, so callers get the configuration that is current
     * at that moment.
     */
    private Configuration getConfig() {
        return MonitorAgent.getInstance().getCurrentConfig();
    }

    /**
     * Waits off the caller's thread for queued sending to finish. It then posts the logout step,
     * cleans the request queue and clears the login protocol of the given configuration.
     */
    private class LogoutAsyncTask extends AsyncTask<Configuration, String, String> {

        private String resp;
        /**
         * The field initializer runs when logout builds the task, fixing the count that the posted
         * step compares against.
         */
        private final int loginCount = loginRequestCount;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Configuration... params) {

            Log.d(TAG, "Logout in  Background...Queues processing status =[" + Preferences.getInstance(mContext).isSendingInProgress() + "] isLoggedIn [" + isLoggedIn() + "]");

            try {
                // Polls once a second while sending is in progress and the state is LOGGED_IN. Any
                // other state ends the wait at once, and so does an interrupt, after which the
                // logout goes ahead.
                while (Preferences.getInstance(mContext).isSendingInProgress() && isLoggedIn()) {
                    Log.d(TAG, "Waiting for 1 sec until Queues processing ...[" + Preferences.getInstance(mContext).isSendingInProgress() + "] doesn't come False.");
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                resp = e.getMessage();
                Log.e(TAG, "Logout Wait Exception [" + resp + "]");
            }
            try {
                Log.d(TAG, "Wake Up ! Queue processing status [" + Preferences.getInstance(mContext).isSendingInProgress() + "]...Going for Logout!!");

                // The step is posted rather than run here so that it happens on the handler
                // thread, in order with login steps.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A login requested after this logout has already replaced the session.
                        if (loginCount != loginRequestCount) return;
                        requestStatus(LoginStimuli.LOGOUT_REQ, getCurrentServer());
                    }
                });

                // Runs right after the post and does not wait for the posted step.
                RequestQueue.getInstance().clean();
                params[0].setLoginProtocol(null);
            } catch (Exception e) {
                resp = e.getMessage();
                Log.e(TAG, "Logout Exception [" + resp + "]");
            }

            // Holds the message of a caught exception, or null when none was caught; onPostExecute
            // does nothing with it.
            return resp;
        }

        @Override
        protected void onPostExecute(String result) {}

        @Override
        protected void onProgressUpdate(String... text) {}

    }
}
