package com.evlazo.android.service;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.nielsen.app.sdk.AppSdk;
import com.nielsen.app.sdk.IAppNotifier;
import com.evlazo.android.fokusonlibrary.api.WidgetPortalController;
import com.evlazo.android.fokusonlibrary.model.ConnectionType;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayer;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerError;
import com.evlazo.fokuson.widgetportal.model.AdSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that turns player and activity lifecycle callbacks into Nielsen AppSdk calls. Every
 * SDK call is skipped while mAppSdk is null, which is the case before activation and after
 * deactivation. previousEvent is tracked so that end() is not sent again right after an end, and
 * stop() is not sent again after a disconnect stop.
 */
public class AnalyticsImplNielsen {

    private static final String TAG = AnalyticsImplNielsen.class.getSimpleName();

    private static final String NIELSEN = "nielsen";
    private static final String ACTIVATE = "activate";
    private static final String APP_ID = "appId";
    private static final String DEBUG = "debug";
    private static final String METADATA = "metadata";
    private static final String TYPE = "type";
    private static final String TIMESHIFT = "TIMESHIFT";

    private static AnalyticsImplNielsen analyticsImplNielsen = null;

    private Context applicationContext;
    private final AnalyticsServiceNielsen mAnalyticsServiceNielsen = new AnalyticsServiceNielsen();
    private WidgetPortalController mWidgetPortalController = new WidgetPortalController();

    private NielsenPlayerPositionSender mNielsenPlayerPositionSender = null;
    private FoMediaPlayer mFoMediaPlayer;

    private AppSdk mAppSdk = null;

    private static final String NIELSEN_OPT_OUT_URL = "nielsenOptOutURL";
    private boolean isActivated;

    /**
     * Records the last call sent to the SDK: PLAY after play(), STOP after stop() and END after
     * end(). RESUMED is set when position reporting restarts after a STOP. It starts as null, so
     * the first pause, stop or failure sends end() if the SDK exists.
     */
    enum PreviousEvent {PLAY, STOP, END, RESUMED};
    private PreviousEvent previousEvent;

    private IAppNotifier activityForNewSdk;
    private String contentData = null;

    private String mPlaybackType = "";
    private String appId =  "";

    private AnalyticsImplNielsen(){
    }

    /**
     * Lazily creates the single instance on the first call.
     */
    public static AnalyticsImplNielsen getInstance() {
        if (analyticsImplNielsen == null) {
            analyticsImplNielsen = new AnalyticsImplNielsen();
        }
        return analyticsImplNielsen;
    }

    /**
     * Called once at application start.
     * @param applicationContext   Application context.
     * @param params               Optional parameters.
     */
    public void onApplicationCreate(Application applicationContext, JSONObject params) {
        // Stored so the AppSdk can be built later in onWidgetPortalSetSystemProperties.
        this.applicationContext = applicationContext.getApplicationContext();
        mWidgetPortalController = WidgetPortalController.getInstance(applicationContext);
    }

    /**
     * Keeps the activity as the notifier for the Nielsen SDK.
     * @param activity     The created activity, which must implement IAppNotifier.
     * @param intentParams Optional parameters.
     */
    public void onActivityCreate(Activity activity, JSONObject intentParams) {
        // The cast throws ClassCastException if the activity does not implement IAppNotifier. The
        // notifier is handed to AppSdk only when the SDK is created, so it has to be set before
        // Nielsen is activated.
        activityForNewSdk = (IAppNotifier)activity ;
    }

    /**
     * This method gets called when the activity is destroyed
     */
    public void onActivityDestroy(Activity activity) {
        if (activityForNewSdk == activity) {
            activityForNewSdk = null;
        }
    }

    /**
     * This method gets called when the activity is paused
     */
    public void onActivityPause(Activity activity) {
        // Leaving the activity ends the current measurement session unless it has already been
        // ended.
        if(previousEvent != PreviousEvent.END){
            endEvent();
        }
    }

    /**
     * This method gets called when the activity is resumed
     */
    public void onActivityResume(Activity activity) {
    }

    public void onActivityRestart(Activity activity) {
    }

    public void onActivityStop(Activity activity) {
        if(previousEvent != PreviousEvent.END){
            endEvent();
        }
    }

    public void onActivityStart(Activity activity) {
    }

    /**
     * Called when the native properties are set from widget portal
     * @param contentData Json string holding the nielsen properties
     */
    public void onWidgetPortalSetSystemProperties(String contentData) {

        // Expects JSON such as {"nielsen":{"activate":true,"appId":...,"debug":...}}. Without
        // nielsen.activate, nothing changes. Any JSONException is logged and stops processing
        // partway. For example, a missing appId after activate=true leaves isActivated true and
        // mAppSdk null.
        try{
            JSONObject jsonObject = new JSONObject(contentData);
            //check for nielsen activation. If not activated, skip starting nielsen
            if (jsonObject.has(NIELSEN) && jsonObject.getJSONObject(NIELSEN).has(ACTIVATE)) {

                isActivated=  jsonObject.getJSONObject(NIELSEN).getBoolean(ACTIVATE);

                // First activation creates the SDK, publishes its opt-out URL to the widget portal
                // under nielsenOptOutURL, and builds the position sender for this SDK.
                if(isActivated && mAppSdk== null){
                    appId =  jsonObject.getJSONObject(NIELSEN).getString(APP_ID);
                    String debugMode = jsonObject.getJSONObject(NIELSEN).getString(DEBUG);
                    mAppSdk = new AppSdk(applicationContext,mAnalyticsServiceNielsen.getAppSdkConfig(appId,debugMode),activityForNewSdk);
                    String optoutURL = mAppSdk.userOptOutURLString();
                    mWidgetPortalController.setKeyValue(NIELSEN_OPT_OUT_URL, optoutURL);
                    mNielsenPlayerPositionSender = new NielsenPlayerPositionSender(mAppSdk);
                }


                // re-create the SDK and obtain the optout url when the app id changed
                if( isActivated && !appId.equals(jsonObject.getJSONObject(NIELSEN).getString(APP_ID))){
                    // Right after the first creation, appId already matches, so this branch runs
                    // only on a later call that carries a different appId.
                    appId =  jsonObject.getJSONObject(NIELSEN).getString(APP_ID);
                    String debugMode = jsonObject.getJSONObject(NIELSEN).getString(DEBUG);
                    mAppSdk = new AppSdk(applicationContext,mAnalyticsServiceNielsen.getAppSdkConfig(appId,debugMode),activityForNewSdk);
                    String optoutURL = mAppSdk.userOptOutURLString();
                    mWidgetPortalController.setKeyValue(NIELSEN_OPT_OUT_URL, optoutURL);
                    if(mNielsenPlayerPositionSender != null){
                        mNielsenPlayerPositionSender.stop();
                    }
                    mNielsenPlayerPositionSender = new NielsenPlayerPositionSender(mAppSdk);
                }

                // Once the reference is dropped, stop, end and play all become no-ops. A later
                // activation goes through the first branch again and creates a new SDK.
                if(!isActivated){
                    if(mNielsenPlayerPositionSender != null){
                        mNielsenPlayerPositionSender.stop();
                        mNielsenPlayerPositionSender = null;
                    }
                    if(previousEvent != PreviousEvent.END){
                        endEvent();
                    }
                    mAppSdk = null;
                }
            }
        }catch (JSONException e){
            Log.e(TAG, "Error in onWidgetPortalSetSystemProperties: ",e );
        }
    }

    /**
     * Called when the player sets the start position
     */
    public void onPlayerSetPosition(long startPosition,final FoMediaPlayer fmp) {
        // A seek sends stop rather than end and halts position reporting. isPlaying is cleared, so
        // onSendMediaInfo will not restart the sender unless the type is STARTOVER.
        Log.v(TAG, "onPlayerSetPosition");
        if (previousEvent != PreviousEvent.END) {
            stopEvent();
        }
        if(mNielsenPlayerPositionSender != null ){
            mNielsenPlayerPositionSender.stop();
        }
        isPlaying = false;
    }

    private boolean isPlaying = false;

    public void onAdStart(JSONObject adObject,final FoMediaPlayer fmp){}

    public void onAdEnd(JSONObject adObject,final FoMediaPlayer fmp){}

    public void onAdBreakStart(JSONObject adObject,final FoMediaPlayer fmp){}

    public void onAdBreakEnd(JSONObject adObject,final FoMediaPlayer fmp){}

    public void onAdSession(final AdSession adSession, JSONObject adObject,final FoMediaPlayer fmp){}

    public void onAdConsent(final String consentForAdObject){}

    /**
     * Called when the starting stream has been loaded into the player
     * @param fmp The FoMediaPlayer loading the stream
     */
    public void onStreamOpened(final FoMediaPlayer fmp) {

    }
    /**
     * Called when the player is ready and the first call is made to preparePlayer.
     *
     * @param nativePlayer    reference to the native video player object the FoMediaPlayer implementation wraps.
     */
    public void onMediaPlayerReady(Object nativePlayer) {
    }

    /** Called once and player component is created */
    public void onPlayerCreate(Context context, final FoMediaPlayer fmp) {
        // kept for the position sender, which media info may start before playback has started
        mFoMediaPlayer = fmp;
    }

    public void onPlayerDestroy() {}

    /**
     * Called when the player is buffering the content
     * @param fmp The FoMediaPlayer buffering the stream
     */
    public void onPlayerBuffering(final FoMediaPlayer fmp) {
    }

    /**
     * Called when the player is buffering is done
     * @param fmp The FoMediaPlayer done buffering the stream
     */
    public void onPlayerBufferingEnded(final FoMediaPlayer fmp) {

    }

    /**
     * Called when the player actually starts playing a content
     * @param fmp The FoMediaPlayer which started playing
     */
    public void onPlaybackStarted(final FoMediaPlayer fmp) {
        Log.v(TAG, "onPlaybackStarted");
        if(fmp != null)  {
            mFoMediaPlayer = fmp;
        }
        // contentData is non-null only when onSendMediaInfo deferred it for TIMESHIFT. The play
        // and metadata calls are sent once here, then the data is cleared so a later start does
        // not repeat them.
        if(contentData != null && mAppSdk != null){
            mAppSdk.play(mAnalyticsServiceNielsen.getChannelInfo(contentData));
            previousEvent = PreviousEvent.PLAY;
            mAppSdk.loadMetadata(mAnalyticsServiceNielsen.getContentMetadata(contentData));
            contentData =null;
            if(mNielsenPlayerPositionSender != null){
                mNielsenPlayerPositionSender.setFoMediaPlayer(fmp);
                mNielsenPlayerPositionSender.start(mPlaybackType);
                isPlaying = true;
            }
        }
        // After a stop from a pause or seek, position reporting restarts without a new play()
        // call. When the deferred block above has just run, previousEvent is PLAY, so the sender
        // is not started twice.
        if(mNielsenPlayerPositionSender != null ){
            if(previousEvent == PreviousEvent.STOP){
                previousEvent = PreviousEvent.RESUMED ;
                mNielsenPlayerPositionSender.setFoMediaPlayer(fmp);
                mNielsenPlayerPositionSender.start(mPlaybackType);
            }
            isPlaying = true;
        }
    }

    /**
     * Called when the player has paused the playing of the stream
     * @param fmp The FoMediaPlayer which stopped the playback
     */
    public void onPlaybackPaused(final FoMediaPlayer fmp) {
        // A pause sends stop rather than end, so resumed playback continues the same session
        // through the RESUMED path in onPlaybackStarted.
        Log.v(TAG, "onPlaybackPaused");
        if(mNielsenPlayerPositionSender != null ){
            mNielsenPlayerPositionSender.stop();
        }
        if(previousEvent != PreviousEvent.END){
            stopEvent();
        }
        isPlaying = false;
    }

    /**
     * Called when playback of a stream is started; reads the playback type from the metadata
     * @param fmp The FoMediaPlayer
     */
    public void onPlaybackStart(final FoMediaPlayer fmp, String url, final JSONObject fragmentInitParams) {
        Log.v(TAG, "onPlaybackStart");
        // The playback type comes from metadata.type. If it is missing, the previous type is kept
        // and the end below is skipped. A new stream that starts while one is playing ends the old
        // session before the new media info arrives.
        if(fragmentInitParams != null){
            try {
                mPlaybackType = fragmentInitParams.getJSONObject(METADATA).getString(TYPE);
                if( mNielsenPlayerPositionSender != null && isPlaying){
                    mNielsenPlayerPositionSender.stop();
                    if(previousEvent !=PreviousEvent.END){
                        endEvent();
                    }
                }
            }catch (JSONException e) {
                Log.w(TAG, "Error in onPlaybackStart", e);
            }
        }
        // Set even when the parameters are null or malformed.
        isPlaying = true;
    }

    /**
     * Called when the player is to stop the playback of the stream
     * @param fmp The FoMediaPlayer
     */
    public void onPlaybackStop(final FoMediaPlayer fmp) {
        Log.v(TAG, "onPlaybackStop");
        isPlaying =false;
        if(mNielsenPlayerPositionSender != null ){
            mNielsenPlayerPositionSender.stop();
        }
        if(previousEvent != PreviousEvent.END){
            endEvent();
        }
    }

    /**
     * Called when the end of the stream has been reached by the player.
     * @param fmp The FoMediaPlayer which stopped
     */
    public void onPlaybackStopped(final FoMediaPlayer fmp) {
        Log.v(TAG, "onPlaybackStopped");
        isPlaying =false;
        if(mNielsenPlayerPositionSender != null ){
            mNielsenPlayerPositionSender.stop();
        }
        if(previousEvent != PreviousEvent.END){
            endEvent();
        }
    }

    /**
     * Called when the playback or buffering of a stream failed
     * @param errorMsg The FoMediaPlayerError
     * @param s The internal error description
     */
    public void onPlaybackFailed(FoMediaPlayerError errorMsg, String s) {
        Log.w(TAG, "onPlaybackFailed " + errorMsg + ": " + s);
        if(mNielsenPlayerPositionSender != null ){
            mNielsenPlayerPositionSender.stop();
        }
        if(previousEvent != PreviousEvent.END){
            endEvent();
        }
    }

    public void onDeviceReboot(){}

    public void onAppLaunch(boolean b, String s){}

    /**
     * Called by the player when the connected status is changed.
     *
     * @param networkConnected true if connectivity is restored.
     * @param connectionType   the type of network connection available.
     */
    public void onNetworkChange(boolean networkConnected, ConnectionType connectionType) {
        // On disconnect, stop is sent once, and repeated disconnect notices are ignored while
        // previousEvent is STOP. Only STOP is checked, so stop is also sent after an END.
        if(!networkConnected && previousEvent != PreviousEvent.STOP){
            stopEvent();
        }
    }

    public void onDaiSupportDetermined(boolean supportDai) {}

    /**
     * Called when new media info is sent for the playing content
     */
    public void onSendMediaInfo(Context context, String contentData) {
        Log.v(TAG, "onSendMediaInfo");
        // TIMESHIFT media info is not played here. It is stored below and sent by
        // onPlaybackStarted. For any other type, the previous asset is ended before play and
        // metadata are sent for the new one.
        if( mAppSdk != null && contentData != null && !mPlaybackType.equals(TIMESHIFT)){
            //endEvent when switching playable assets
            if(previousEvent != PreviousEvent.END){
                endEvent();
            }
            // Drops any deferred timeshift data so onPlaybackStarted cannot play a stale asset.
            this.contentData = null;
            mAppSdk.play(mAnalyticsServiceNielsen.getChannelInfo(contentData));
            previousEvent = PreviousEvent.PLAY;
            mAppSdk.loadMetadata(mAnalyticsServiceNielsen.getContentMetadata(contentData));

            if(mNielsenPlayerPositionSender != null){

                if(isPlaying){
                    if(previousEvent ==PreviousEvent.STOP ){
                        previousEvent = PreviousEvent.RESUMED;
                    }
                }
                // Reporting starts when playback is already running, or for STARTOVER, using the
                // player saved in onPlaybackStarted.
                if(isPlaying || mPlaybackType.equals("STARTOVER")){
                    mNielsenPlayerPositionSender.setFoMediaPlayer(mFoMediaPlayer);
                    mNielsenPlayerPositionSender.start(mPlaybackType);
                }
            }
        }
        if(mPlaybackType.equals(TIMESHIFT)){
            this.contentData = contentData;
        }
    }

    /**
     * Called when connected to Chromecast
     *
     */
    public void onChromecastConnected() {}


    /**
     * Called when disconnected from Chromecast
     *
     */
    public void onChromecastDisconnected() {}

    /**
     * Called when an error was produced by trying to use the Remote Playback.
     *
     */
    public void onRemotePlaybackError() {}

    /**
     * Pauses measurement. Without an SDK, nothing is sent and previousEvent is left unchanged.
     */
    private void stopEvent(){
        Log.v(TAG, "stopEvent");
        if(mAppSdk!= null){
            mAppSdk.stop();
            previousEvent = PreviousEvent.STOP;
        }
    }

    /**
     * Ends the session. Without an SDK, nothing is sent and previousEvent is left unchanged.
     */
    private void endEvent(){

        Log.v(TAG, "endEvent");
        if(mAppSdk!= null){
            mAppSdk.end();
            previousEvent = PreviousEvent.END;
        }

    }
}
