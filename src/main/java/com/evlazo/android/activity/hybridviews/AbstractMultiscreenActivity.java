package com.evlazo.android.activity.hybridviews;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.evlazo.android.R;
import com.evlazo.android.activity.nativeviews.DebugSettingActivity;
import com.evlazo.android.dialogfragment.AlertDialogFragment;
import com.evlazo.android.fokusonlibrary.api.ApplicationController;
import com.evlazo.android.fokusonlibrary.api.DownloadController;
import com.evlazo.android.fokusonlibrary.api.NotificationController;
import com.evlazo.android.fokusonlibrary.api.SettingController;
import com.evlazo.android.fokusonlibrary.api.WidgetPortalController;
import com.evlazo.android.fokusonlibrary.model.CastingConnectionState;
import com.evlazo.android.fokusonlibrary.model.CastingDevice;
import com.evlazo.android.fokusonlibrary.model.CastingSession;
import com.evlazo.android.fokusonlibrary.model.ConnectionType;
import com.evlazo.android.fokusonlibrary.model.Download;
import com.evlazo.android.fokusonlibrary.model.Notification;
import com.evlazo.android.fokusonlibrary.model.PermissionType;
import com.evlazo.android.fokusonlibrary.model.PlayState;
import com.evlazo.android.fokusonlibrary.service.FoAnalytics;
import com.evlazo.android.fokusonlibrary.service.PermissionManager;
import com.evlazo.android.fokusonlibrary.transformer.DownloadTransformer;
import com.evlazo.android.fokusonlibrary.util.Util;
import com.evlazo.android.fragment.ErrorFragment;
import com.evlazo.android.fragment.SplashFragment;
import com.evlazo.android.model.DownloadProgressDataClass;
import com.evlazo.android.model.DownloadStreamFinishedDataClass;
import com.evlazo.android.model.DownloadStreamFinishedKeyRequestDataClass;
import com.evlazo.android.offline.OfflineActivity;
import com.evlazo.android.service.AnalyticsFactory;
import com.evlazo.android.service.BootHandler;
import com.evlazo.android.service.DialogService;
import com.evlazo.android.service.DownloadForegroundService;
import com.evlazo.android.service.NotificationReceiver;
import com.evlazo.android.service.OnSplashFragmentCallback;
import com.evlazo.android.service.SplashInterface;
import com.evlazo.android.service.ToastService;
import com.evlazo.fokuson.chromecast.fragment.ChromecastPlayerFragment;
import com.evlazo.fokuson.mediaplayer.FoCastingListener;
import com.evlazo.fokuson.mediaplayer.FoCastingPlayOptions;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayer;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerAudioTrack;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerCallback;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerError;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerMetadata;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerProperties;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerSubtitle;
import com.evlazo.fokuson.mediaplayer.fragment.FoMediaPlayerFragment;
import com.evlazo.fokuson.widgetportal.fragment.DebugConsoleFragment;
import com.evlazo.fokuson.widgetportal.fragment.WidgetPortalMultiscreenFragment;
import com.evlazo.fokuson.widgetportal.model.AdSession;
import com.evlazo.fokuson.widgetportal.model.JsResponse;
import com.evlazo.fokuson.widgetportal.service.OnWidgetPortalFragmentListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Multiscreen MainActivity.
 */
public abstract class AbstractMultiscreenActivity extends AppCompatActivity implements FoMediaPlayerCallback,
                                                                                       OnWidgetPortalFragmentListener, ErrorFragment.ErrorFragmentListener,
                                                                                       ApplicationController.OnApplicationNetworkListener,
                                                                                       FoCastingListener, OnSplashFragmentCallback,
                                                                                       AlertDialogFragment.OnAlertDialogListener {

    /**
     * Log tag for this class.
     */
    private static final String TAG = "AbstractMultiscreenActivity";

    /**
     * The fragment tag used for the media player fragment.
     */
    protected static final String TAG_FRAGMENT_MEDIAPLAYER = "FRAGMENT_TAG_MEDIAPLAYER";

    /**
     * The fragment tag used for the chromcast fragment.
     */
    protected static final String TAG_FRAGMENT_CHROMECASTPLAYER = "CHROMECASTTAG";

    /**
     * mTag used for the splash fragment.
     */
    protected static final String TAG_FRAGMENT_SPLASH = "FRAGMENT_TAG_SPLASH";

    /**
     * The mTag used for error messages.
     */
    protected static final String TAG_FRAGMENT_ERROR = "FRAGMENT_TAG_ERROR";

    /**
     * The tag used for the permission dialogs.
     */
    private static final String TAG_FRAGMENT_DIALOG_ERROR = "TAG_FRAGMENT_DIALOG_ERROR";

    /**
     * App generation prefix.
     */
    public static final String APP_GENERATION = "G3";

    /**
     * MainActivity timestamp for backbutton (Used to finish the app).
     */
    private long mBackButtonTimestamp;

    /**
     * Js response for the reminder permission callback.
     */
    private JsResponse mJsResponseReminder;

    /**
     * Reminder for the permission callback.
     */
    private Notification mReminderNotification;

    /**
     * Request code for the exact alarm settings screen.
     */
    private static final int REQUEST_CODE_EXACT_ALARM = 2;

    /**
     * Error fragment.
     */
    protected ErrorFragment mErrorFragment;

    /**
     * Request code for permission requests.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1;

    /**
     * Portal loaded callback timeout.
     */
    private static final long WIDGETPORTAL_LOADED_CALLBACK_TIMEOUT = 30000;

    /**
     * Media player container.
     */
    private View mMediaPlayerContainer;

    /**
     * Casting media player container.
     */
    private View mCastingMediaPlayerContainer;

    /**
     * Webview container.
     */
    private View mWebviewContainer;

    /**
     * Handler for timeout runnable.
     */
    private Handler mNoPortalLoadedResponseHandler;

    /**
     * Timeout runnable.
     */
    private Runnable mNoPortalLoadedResponseRunnable;

    /**
     * Error id for retry.
     */
    protected static final int ERROR_ID_RETRY = 101;

    /**
     * Download controller.
     */
    private DownloadController mDownloadController;

    /**
     * Permission denied.
     */
    private static final int DIALOG_PERMISSION_DENIED = 1002;

    /**
     * permission denied with rationale.
     */
    private static final int DIALOG_PERMISSION_DENIED_RATIONALE = 1003;

    /**
     * Permission cases.
     */
    private static final int DIALOG_PERMISSION_RATIONALE = 1001;

    /**
     * Drm info for the player.
     */
    private Map<String, String> mDrmInfoMap;

    /**
     * Settings.
     */
    protected SettingController mSettingController;

    /**
     * Widget portal controller.
     */
    protected WidgetPortalController mWidgetPortalController;

    /**
     * Activity media player fragment.
     */
    protected FoMediaPlayerFragment mLocalFoMediaPlayerFragment;

    /**
     * Chromecast player fragment.
     */
    private ChromecastPlayerFragment mChromecastFoMediaPlayerFragment;

    /**
     * Generic Fo Media Player.
     */
    protected FoMediaPlayer mFoMediaPlayer;

    /**
     * WidgetPortal fragment.
     */
    protected WidgetPortalMultiscreenFragment mWidgetPortalMultiscreenFragment;

    /**
     * Application controller.
     */
    protected ApplicationController mApplicationController;

    /**
     * Handler for hiding debugbuttons.
     */
    private Handler mDebugButtonHandler;

    /**
     * Runnable for hiding debugbuttons.
     */
    private Runnable mDebugButtonRunnable;

    /**
     * Toast service.
     */
    private ToastService mToastService;

    /**
     * Debug console fragment.
     */
    private DebugConsoleFragment mDebugMediaInfoPlayerFragment;

    /**
     * Debug buttons.
     */
    private Button mDebugButtonLeftTop, mDebugButtonRightTop, mDebugButtonRightBottom, mDebugButtonLeftBottom;

    /**
     * Playback location used for mFoMediaPlayer. This is to identify if chromecast or not.
     */
    private PlaybackLocation mPlaybackLocation;

    /**
     * Chromecast play flag to manage play on connect.
     */
    private boolean mChromecastPlayOnConnect;

    /**
     * Transformation from download to JsonObject.
     */
    private DownloadTransformer mDownloadTransformer;

    /**
     * Playback options for chromecast.
     */
    private FoCastingPlayOptions mFoCastingPlayOptions;

    /**
     * Boolean used for streaming info for JS support.
     */
    private boolean mShowDebugMediaInfoPlayerFragment;

    /**
     * True if the no network error fragment is visible.
     */
    private boolean mNoNetworkErrorFragmentVisible;

    /**
     * For chromecast handling -> Used to mark if just stopped local player for chromecast detection.
     */
    private boolean mIgnoreIdleUntilPlaybackStarted;

    /**
     * True if activity is visible.
     */
    private boolean mUiVisible;

    /**
     * Time window in which a second back press closes the app.
     */
    private static final long DELAY_BACKBUTTON = 4000;

    /**
     * Analytics.
     */
    private FoAnalytics mAnalytics;

    /**
     * Time when onCreate was called.
     */
    protected long mOnCreateStartTime = 0L;

    /**
     * State flag - full screen.
     */
    private boolean mFullScreen;

    /**
     * Video player view X position.
     */
    private int mX;

    /**
     * Video player view Y position.
     */
    private int mY;

    /**
     * Video player view width position.
     */
    private int mWidth;

    /**
     * Video player view height position.
     */
    private int mHeight;

    /**
     * State flag - used to control if the screen orientation can be changed.
     */
    private boolean mOrientationLock;

    /**
     * Timer for pausing the webview timers after a period of time.
     */
    private Handler mSuspendWebviewHandler;

    /**
     * Runnable for pausing the webview timers after a period of time.
     */
    private Runnable mSuspendWebviewRunnable;

    /**
     * Timer for stopping the stream after a period of time.
     */
    private Handler mSuspendStreamHandler;

    /**
     * Runnable for stopping the stream after a period of time.
     */
    private Runnable mSuspendStreamRunnable;

    /**
     * Notification controller.
     */
    private NotificationController mNotificationController;

    /**
     * Orientation state.
     */
    private String mOrientation;

    /**
     * Immersive status.
     */
    private boolean mImmersiveMode;

    /**
     * True if playback was suspended when the activity was paused.
     */
    private boolean mPlaybackSuspended;

    /**
     * Selected subtitle id.
     */
    private String mSelectedSubtitleId;

    /**
     * Selected sudio track id.
     */
    private String mSelectedAudioId;

    /**
     * Available playback locations.
     */
    public enum PlaybackLocation {
        /**
         * The local player fragment drives playback.
         */
        LOCAL,
        /**
         * The chromecast player fragment drives playback. This is set only from casting state
         * callbacks.
         */
        REMOTE
    }

    /**
     * These codes are the first argument of onStateChanged to the portal. onPlayerError passes
     * error.getCode() in the same position.
     */
    private static final int STATE_CHANGED_ON_STREAM_STARTED = 1;
    /**
     * Sent both on real completion and when the background timeout in onPause stops the stream.
     */
    private static final int STATE_CHANGED_ON_EDGE_OF_STREAM_REACHED = 20;
    /**
     * Sent from onPause when local playback is paused because the activity left the screen.
     */
    private static final int STATE_CHANGED_INTERRUPTED = 40;

    /**
     * Default onCreate method.
     *
     * @param savedInstanceState last instance - if app was killed by the Android System.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts local and changes only through changePlayer.
        mPlaybackLocation = PlaybackLocation.LOCAL;

        // Orientation
        mOrientation = "";

        // Immersive mode
        mImmersiveMode = false;

        // Flag for playback suspend
        mPlaybackSuspended = false;

        // Flag for full screen
        mFullScreen = false;

        // Orientation lock
        mOrientationLock = false;

        // Back button stop timer
        mBackButtonTimestamp = 0;

        // Debug (read before setContentView: the portal fragment it inflates asks onWidgetPortalIsDebug)
        mShowDebugMediaInfoPlayerFragment = SettingController.getInstance(this).getSetting().isShowMediaPlayerStreamingInfo();

        // Subtitle id
        mSelectedSubtitleId = "";

        // Audio track id
        mSelectedAudioId = "";

        // Chromecast play when connected flag
        mChromecastPlayOnConnect = true;

        // Chromecast play options
        mFoCastingPlayOptions = null;

        // Network error fragment visibility
        mNoNetworkErrorFragmentVisible = false;

        // Chromecast idle handling
        mIgnoreIdleUntilPlaybackStarted = false;

        // Flag for visibility of this activity
        mUiVisible = false;

        // Drm
        mDrmInfoMap = null;

        // Set main layout
        setContentView(R.layout.activity_main_hybrid_multiscreen);

        // Get container
        mMediaPlayerContainer = findViewById(R.id.fragment_mediaplayer_container);

        // Get container
        mCastingMediaPlayerContainer = findViewById(R.id.fragment_mediaplayer_container_casting);

        // Get container
        mWebviewContainer = findViewById(R.id.fragment_webview_container);

        // Setup analytics
        mAnalytics = new AnalyticsFactory().getAnalytics(this);
        // If building the object fails, the empty object is still passed on, so analytics setup
        // never stops onCreate.
        JSONObject info = new JSONObject();
        try {
            info.put("API_KEY", getString(R.string.analytics_api_key));
        } catch (JSONException e) {
            Log.e(TAG, "Could not create json object");
        }
        mAnalytics.onApplicationCreate(getApplication(), info);
        mAnalytics.onActivityCreate(this, info);

        // Get application controller
        mApplicationController = ApplicationController.getInstance(this);
        // Get download controller
        mDownloadController = DownloadController.getInstance(this, DownloadForegroundService.class);

        // Enable boot receiver
        BootHandler bootHandler = new BootHandler();
        bootHandler.enableBootReceiver(this);

        // Get notification controller
        mNotificationController = new NotificationController(this);

        // Timeout for loading the portal
        mNoPortalLoadedResponseHandler = new Handler();

        // Timeout for stopping current stream
        mSuspendStreamHandler = new Handler();

        // Timeout for pausing the webview
        mSuspendWebviewHandler = new Handler();

        // onCreate start time
        mOnCreateStartTime = System.currentTimeMillis();

        // Get toast service
        mToastService = new ToastService();

        // Get setting controller
        mSettingController = SettingController.getInstance(this);
        // Override locale if variable is set
        overrideLocaleOnStartup();

        // Get widget portal controller
        mWidgetPortalController = WidgetPortalController.getInstance(this);

        // Check if debug settings view is needed or not
        mShowDebugMediaInfoPlayerFragment = mSettingController.getSetting().isShowMediaPlayerStreamingInfo();

        // Setup the debug buttons
        initDebugView();

        // Get the widget portal fragment
        mWidgetPortalMultiscreenFragment = (WidgetPortalMultiscreenFragment) getFragmentManager().findFragmentById(R.id.widgetPortalMultiscreenFragment);
        // Set download list
        mWidgetPortalMultiscreenFragment.setDownloadList(mDownloadController.getDownloads(-1L));

        // Get the chromecast fragment
        mChromecastFoMediaPlayerFragment = getChromecastPlayerFragment();

        // Create the media player fragment
        mLocalFoMediaPlayerFragment = getLocalMediaPlayerFragment();

        // Assign the mFoMediaPlayer to be the mediaplayerfragment
        mFoMediaPlayer = mLocalFoMediaPlayerFragment;

        // Analytics
        mAnalytics.onPlayerCreate(this, mLocalFoMediaPlayerFragment);

        // Download transformer (Json support)
        mDownloadTransformer = new DownloadTransformer();

        // Controller creation logging
        logEvent("CONTROLLER_CREATE");
    }

    /**
     * Resume.
     */
    @Override
    public void onResume() {
        // The EventBus registration in this method and the unregistration in onPause must stay
        // paired, because EventBus throws when the same subscriber registers twice. Coming back
        // within 20 minutes cancels both suspend timers that onPause posted.
        super.onResume();

        // Analytics
        mAnalytics.onActivityResume(this);
        // Register for network callback
        mApplicationController.registerOnApplicationNetworkListener(this);

        // Stops the suspension of the webview
        mSuspendWebviewHandler.removeCallbacks(mSuspendWebviewRunnable);
        // Stops the suspension of the stream
        mSuspendStreamHandler.removeCallbacks(mSuspendStreamRunnable);
        // Resume the timers on the webview
        mWidgetPortalMultiscreenFragment.resumeWebviewTimers();
        // Set flag on resume
        mUiVisible = true;

        // EventBus: Starts listening
        EventBus.getDefault().register(this);
    }

    /**
     * Pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Cleared first so that a playback start arriving after this point is stopped by
        // onPlaybackStarted.
        mUiVisible = false;
        // Analytics
        mAnalytics.onActivityPause(this);

        // Suspend the webview
        mWidgetPortalController.stopWidgetPortalService();
        // Unregister for network callback
        mApplicationController.unRegisterOnApplicationNetworkListener();
        // Stops the timeout
        mNoPortalLoadedResponseHandler.removeCallbacks(mNoPortalLoadedResponseRunnable);

        // Suspend playback if not null and if not playing on chromecast
        if ((mLocalFoMediaPlayerFragment != null && mLocalFoMediaPlayerFragment.isPlaying()) && mPlaybackLocation == PlaybackLocation.LOCAL) {
            Log.d(TAG, "Suspend playback");
            mLocalFoMediaPlayerFragment.pause();
            // Marks a pause caused by leaving the activity, as opposed to one the portal asked
            // for. Play, pause and stop from the portal clear it, and that prevents the delayed
            // stop below.
            mPlaybackSuspended = true;

            // Notify the portal that playback was interrupted
            mWidgetPortalMultiscreenFragment.onStateChanged(STATE_CHANGED_INTERRUPTED, 0, mFoMediaPlayer.getPosition(),
                                                            "STATE_CHANGED_INTERRUPTED: " + STATE_CHANGED_INTERRUPTED);
            // Defines the timeout for the playback
            mSuspendStreamHandler.removeCallbacks(mSuspendStreamRunnable);
            // Runs 1200000 ms (20 minutes) after the pause. It checks the flag and location again,
            // because a portal action or a switch to casting in the meantime must keep the stream
            // alive. onResume removes it if the user returns earlier.
            mSuspendStreamRunnable = () -> {
              // Checks if no player action has happened during player suspend
              if (mPlaybackSuspended && mLocalFoMediaPlayerFragment != null && mPlaybackLocation == PlaybackLocation.LOCAL) {
                  Log.d(TAG, "Stopping playback");
                  mLocalFoMediaPlayerFragment.stop();

                  // Let the UI know that the stream has stopped
                  if (mWidgetPortalMultiscreenFragment != null) {
                      // Sent with the same code as a natural end of stream, so the portal treats a
                      // timed-out background stream as finished.
                      mWidgetPortalMultiscreenFragment.onStateChanged(STATE_CHANGED_ON_EDGE_OF_STREAM_REACHED, mLocalFoMediaPlayerFragment.getDuration(),
                                                                      mLocalFoMediaPlayerFragment.getPosition(), "");
                  }
              }
            };
            // Starts the timeout
            mSuspendStreamHandler.postDelayed(mSuspendStreamRunnable, 1200000L);
        } else {
            if (mLocalFoMediaPlayerFragment != null && mPlaybackLocation == PlaybackLocation.LOCAL) {
                mLocalFoMediaPlayerFragment.isPaused();
            }
        }

        // Suspends the webview timers after the timeout
        mSuspendWebviewHandler.removeCallbacks(mSuspendWebviewRunnable);
        // The webview timers are paused 1200000 ms (20 minutes) after leaving and resumed in
        // onResume. The null check covers the fragment field that onDestroy sets to null.
        mSuspendWebviewRunnable = () -> {
          // Suspend the webview
          if (mWidgetPortalMultiscreenFragment != null) {
              mWidgetPortalMultiscreenFragment.pauseWebviewTimers();
          }
        };
        mSuspendWebviewHandler.postDelayed(mSuspendWebviewRunnable, 1200000L);

        // EventBus: Stops listening
        EventBus.getDefault().unregister(this);
    }

    /**
     * Start.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Analytics
        mAnalytics.onActivityStart(this);
    }

    /**
     * Stop.
     */
    @Override
    public void onStop() {
        super.onStop();
        mAnalytics.onActivityStop(this);
    }

    /**
     * Restart.
     */
    @Override
    public void onRestart() {
        super.onRestart();

        // Analytics
        mAnalytics.onActivityRestart(this);
    }

    /**
     * On destroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Analytics
        mAnalytics.onActivityDestroy(this);
        mAnalytics.onPlayerDestroy();

        // Player clean up
        if (mLocalFoMediaPlayerFragment != null && mPlaybackLocation == PlaybackLocation.LOCAL) {
            // Only local playback is stopped. A remote session keeps playing on the casting
            // device.
            mLocalFoMediaPlayerFragment.stop();
        }

        // Chromecast listener unregister
        if (mChromecastFoMediaPlayerFragment != null) {
            mChromecastFoMediaPlayerFragment.unregisterCastingStateListener();
        }
        // Reset playback suspended
        mPlaybackSuspended = false;
        // Media player listener unregister
        if (mFoMediaPlayer != null) {
            mFoMediaPlayer.unregisterFoMediaPlayerCallbackListener();
        }

        // Cleanup for the gc
        mWidgetPortalMultiscreenFragment = null;
        // These fields are null after destroy. Callbacks that can still arrive check for null.
        mChromecastFoMediaPlayerFragment = null;
        mLocalFoMediaPlayerFragment = null;

        // Invalidating the widgetprotal to ensure that it is loaded next time we start the app
        mWidgetPortalController.invalidateWidgetPortal();

        // Runs after invalidation, so the next launch loads the portal in full.
        mWidgetPortalController.onDestroy();

        // Stops the timeouts
        mSuspendStreamHandler.removeCallbacks(mSuspendStreamRunnable);
        // Removed so the delayed stop and webview pause never run after destroy.
        mSuspendWebviewHandler.removeCallbacks(mSuspendWebviewRunnable);
    }

    /**
     * Custom backpressed.
     */
    @Override
    public void onBackPressed() {
        // Back is handed to the portal. Closing the app goes through
        // onWidgetPortalFragmentFinishActivity and its double-press rule.
        if (mWidgetPortalMultiscreenFragment != null) {
            mWidgetPortalMultiscreenFragment.backPressed();
        } else {
            finish();
        }
    }

    /**
     * False by default. Override to enable chromecast support.
     * @return true if chromecast is used.
     */
    public boolean supportsChromecast() {
        // Subclasses return true to create the chromecast player fragment in onCreate.
        return false;
    }

    /**
     * Returns the chromecast player fragment.
     *
     * @return the chromecast player fragment.
     */
    protected ChromecastPlayerFragment getChromecastPlayerFragment() {
        // Returns null when casting is not supported. Every use checks for null, except the REMOTE
        // branch of changePlayer, which is reached only through casting callbacks registered on
        // this fragment.
        if (supportsChromecast()) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // Properties
            FoMediaPlayerProperties foMediaPlayerProperties = mApplicationController.getFoMediaPlayerProperties();
            foMediaPlayerProperties.setFoPlayerVersion("G3_CHROMECAST_1.0.0");
            foMediaPlayerProperties.setBuildTime("2024-03-14T12:20Z");

            // An existing fragment under this tag, for example one restored after the activity was
            // recreated, is reused instead of adding a second one. The listener is registered on
            // both paths because the activity instance is new.
            if (fm.findFragmentByTag(TAG_FRAGMENT_CHROMECASTPLAYER) == null) {
                // Create new fragment
                ChromecastPlayerFragment newMediaPlayer = ChromecastPlayerFragment.newInstance(foMediaPlayerProperties);
                newMediaPlayer.registerCastingStateListener(this);

                ft.replace(R.id.fragment_mediaplayer_container_casting, newMediaPlayer, TAG_FRAGMENT_CHROMECASTPLAYER);
                // commitAllowingStateLoss avoids an IllegalStateException when the activity state
                // was already saved. In that case the transaction may be lost.
                ft.commitAllowingStateLoss();
                return newMediaPlayer;
            } else {
                // Get existing fragment
                ChromecastPlayerFragment existingMediaPlayer = (ChromecastPlayerFragment) fm.findFragmentByTag(TAG_FRAGMENT_CHROMECASTPLAYER);
                existingMediaPlayer.registerCastingStateListener(this);
                ft.replace(R.id.fragment_mediaplayer_container_casting, existingMediaPlayer, TAG_FRAGMENT_CHROMECASTPLAYER);
                ft.commitAllowingStateLoss();
                return existingMediaPlayer;
            }
        } else {
            return null;
        }
    }

    /**
     * Add touch listener.
     */
    private void addPlayerTouchEventListeners() {
        // Add touch event listener
        mLocalFoMediaPlayerFragment.setOnTouchListener((v, event) -> {
          // Only ACTION_UP is forwarded, so the portal gets one event per tap.
          if (event.getAction() == MotionEvent.ACTION_UP) {
              if (mWidgetPortalMultiscreenFragment != null) {
                  mWidgetPortalMultiscreenFragment.fireJsEvent("onPlayerTouchEvent", "{\"type\": \"UP\"}", 1, "device");
              }
          }
          // performClick keeps click handling and accessibility events working while the touch is
          // consumed.
          v.performClick();
          // Every touch is consumed, so the player view itself never handles touches.
          return true;
        });
    }

    /**
     * Returns the media player fragment.
     *
     * @return the media player fragment.
     */
    protected FoMediaPlayerFragment getLocalMediaPlayerFragment() {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        FoMediaPlayerFragment mediaPlayerFragment;

        // Properties and custom configuration are set only for a new fragment. A reused fragment
        // keeps the configuration it was created with.
        if (fm.findFragmentByTag(TAG_FRAGMENT_MEDIAPLAYER) == null) {

            // Properties
            FoMediaPlayerProperties foMediaPlayerProperties = mApplicationController.getFoMediaPlayerProperties();
            foMediaPlayerProperties.setBuildTime("2024-03-14T12:20Z");
            // The default configuration is "{}". It is read only when a new player fragment is
            // created.
            foMediaPlayerProperties.setCustomConfiguration(getFoMediaPlayerCustomConfiguration().toString());

            mediaPlayerFragment = FoMediaPlayerFragment.newInstance(foMediaPlayerProperties);
        } else {
            mediaPlayerFragment = (FoMediaPlayerFragment) fm.findFragmentByTag(TAG_FRAGMENT_MEDIAPLAYER);
        }
        // Registered on both paths because the activity instance is new.
        mediaPlayerFragment.registerFoMediaPlayerCallbackListener(this);
        ft.replace(R.id.fragment_mediaplayer_container, mediaPlayerFragment, TAG_FRAGMENT_MEDIAPLAYER);
        ft.commitAllowingStateLoss();
        return mediaPlayerFragment;
    }

    /**
     * Load widget portal.
     */
    protected void loadWidgetPortal() {

        Log.e(TAG, "MVA Load widget portal");

        // Checks if the device is online
        if (mApplicationController.isOnline()) {
            // Invalidated
            boolean isWidgetPortalInvalidated = mWidgetPortalController.isWidgetPortalInvalidated();
            // An invalidated portal means a fresh load. The layout, orientation and suspend state
            // kept from the previous portal no longer apply and are reset.
            if (isWidgetPortalInvalidated) {
                // Reset state
                mImmersiveMode = false;
                mFullScreen = false;
                mOrientationLock = false;
                mOrientation = "";
                mPlaybackSuspended = false;
            }

            // Playback was suspended by onPause and never stopped, so the screen is kept on again
            // for the paused stream.
            if (mPlaybackSuspended) {
                if (mLocalFoMediaPlayerFragment != null && mPlaybackLocation == PlaybackLocation.LOCAL) {
                    keepScreenOn(true);
                }
            }

            // Applies the orientation saved from the previous portal, or the unlocked default
            // after a reset.
            setOrientation(mOrientation, mOrientationLock);
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                  if (mFoMediaPlayer != null) {
                      // Reset the video size before applying the current layout
                      mFoMediaPlayer.setVideo(0, 0, 10, 10);
                      // mX, mY, mWidth and mHeight stay 0 until the portal calls
                      // onWidgetPortalFragmentSetVideo, so before that the video is given zero
                      // size.
                      setImmersiveMode(mImmersiveMode);

                      if (mFullScreen) {
                          mFoMediaPlayer.fullscreen();
                      } else {
                          // Immediately set video
                          mFoMediaPlayer.setVideo(mX, mY, mWidth, mHeight);
                      }
                  }
              }
            });

            // A fresh load shows the splash and starts the 30 second load timeout. Otherwise the
            // portal is still in the webview and only its service, stopped in onPause, is
            // restarted.
            if (isWidgetPortalInvalidated) {
                addSplash();
                startPortalLoadedResponseHandler();
                Log.d(TAG, "Load url: " + mWidgetPortalController.getPortalWidgetUrl());
                mWidgetPortalMultiscreenFragment.loadUrl(mWidgetPortalController.getPortalWidgetUrl(), true, false);
            } else {
                removeSplash();
                mWidgetPortalController.startWidgetPortalService();
            }

            // Controller creation logging
            logEvent("CONTROLLER_LOADWIDGETPORTAL_START");
        } else {
            // Show splash screen
            addSplash();
            // Show network error
            showErrorFragment(getString(R.string.widgetportal_error_io_title), getString(R.string.widgetportal_error_io),
                              getString(R.string.generic_retry_button), "", true, false, ERROR_ID_RETRY, true,
                              getString(R.string.fragment_error_open_settings));
            // Mark error fragment visible
            mNoNetworkErrorFragmentVisible = true;

            // Controller creation logging
            logEvent("CONTROLLER_LOADWIDGETPORTAL_NETWORK_ERROR");
        }

        // Load debug fragment
        loadDebugConsoleFragment();
    }

    /**
     * Adds the splash to the layout.
     */
    protected void addSplash() {

        // replace keeps a single splash even when addSplash runs repeatedly.
        SplashFragment fragment = SplashFragment.newInstance(-1);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragment_splash_container, fragment, TAG_FRAGMENT_SPLASH);
        ft.commitAllowingStateLoss();
    }

    /**
     * Removes the splash.
     */
    protected void removeSplash() {

        View splashContainer = findViewById(R.id.fragment_splash_container);
        if (splashContainer != null) {
            splashContainer.setBackgroundColor(Color.TRANSPARENT);
        }
        Fragment fragment = getFragmentManager().findFragmentByTag(TAG_FRAGMENT_SPLASH);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Nothing is committed when no splash is attached, so removing twice is harmless.
        if (fragment != null) {
            ft.remove(fragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Open debug settings.
     *
     * @param usePasswordProtection true if user password is required
     */
    private void openDebugSettings(boolean usePasswordProtection) {
        // This activity finishes first, so leaving debug settings does not return to this
        // instance.
        finish();
        Intent debugSettings = new Intent(this, DebugSettingActivity.class);
        // true when reached through the corner-button sequence, false when the portal asks.
        debugSettings.putExtra("BUNDLE_KEY_REQUEST_PASSWORD", usePasswordProtection);
        startActivity(debugSettings);
    }

    /**
     * Loads the debug console fragment.
     */
    protected void loadDebugConsoleFragment() {

        // Debug output is enabled on whichever player is current now. A later switch in
        // changePlayer does not carry it over.
        if (mShowDebugMediaInfoPlayerFragment) {

            // Enable player debug callback
            mFoMediaPlayer.debug(true);

            // Make container visible
            View v = findViewById(R.id.fragment_debug_console_fragment_container);
            v.setVisibility(View.VISIBLE);

            // Create the fragments fragment
            mDebugMediaInfoPlayerFragment = DebugConsoleFragment.newInstance();
            // No tag is used. Each call replaces the console with a new instance, and
            // loadWidgetPortal calls this every time.
            getFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_debug_console_fragment_container, mDebugMediaInfoPlayerFragment)
                .commitAllowingStateLoss();
        }
    }

    /**
     * Loads an error fragment.
     */
    protected void showErrorFragment(String title, String description, String okText, String cancelText, boolean showOk, boolean showCancel, int id,
                                     boolean showNetworkError, String networkErrorText) {

        // Fragment transactions can throw IllegalStateException once the activity is going away.
        // The error is then only logged.
        try {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            mErrorFragment =
                ErrorFragment.newInstance(title, description, okText, cancelText, showOk, showCancel, id, showNetworkError, networkErrorText,
                                          supportsOfflineDownloads());
            ft.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
            ft.replace(R.id.fragment_dialog_container, mErrorFragment, TAG_FRAGMENT_ERROR);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.e(TAG, "Could not show error fragment - activity might be destroyed");
        }
    }

    /**
     * False by default. Override to enable.
     * @return true if offline is supported.
     */
    protected boolean supportsOfflineDownloads() {
        return false;
    }

    /**
     * Removes the error fragment.
     */
    protected void removeErrorFragment() {
        Fragment errorFragment = getFragmentManager().findFragmentByTag(TAG_FRAGMENT_ERROR);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Nothing to remove when no error fragment is attached
        if (errorFragment == null) {
            return;
        }
        mErrorFragment = (ErrorFragment) errorFragment;

        ft.setCustomAnimations(R.animator.fade_out, 0);
        ft.remove(mErrorFragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Adds text to the debugger.
     */
    protected void addConsoleText(String text) {

        // Text is dropped unless the console is attached and visible, so messages sent before that
        // are lost.
        if (mShowDebugMediaInfoPlayerFragment && mDebugMediaInfoPlayerFragment != null && mDebugMediaInfoPlayerFragment.isVisible()) {
            mDebugMediaInfoPlayerFragment.addDebug(text);
        }
    }

    /**
     * Sets up the debug view.
     */
    private void initDebugView() {

        // Handler for hiding debugbuttons
        mDebugButtonHandler = new Handler();
        mDebugButtonLeftTop = (Button) findViewById(R.id.debugButtonLeftTop);
        mDebugButtonLeftBottom = (Button) findViewById(R.id.debugButtonLeftBottom);
        mDebugButtonRightBottom = (Button) findViewById(R.id.debugButtonRightBottom);
        mDebugButtonRightTop = (Button) findViewById(R.id.debugButtonRightTop);

        // Initial state
        mDebugButtonLeftTop.setVisibility(View.VISIBLE);
        // Hidden debug sequence: left top, then right top, right bottom and left bottom. The first
        // tap must come within 3000 ms and each later tap within 10000 ms. When the timer fires,
        // every button is hidden, including left top, so the sequence cannot start again until the
        // next onCreate.
        mDebugButtonRightTop.setVisibility(View.GONE);
        mDebugButtonRightBottom.setVisibility(View.GONE);
        mDebugButtonLeftBottom.setVisibility(View.GONE);

        // Reset the timer
        resetDebugButtonTimer(3000);

        // LeftTop button listener
        mDebugButtonLeftTop.setOnClickListener(v -> {
          mDebugButtonRightTop.setVisibility(View.VISIBLE);
          mDebugButtonLeftTop.setVisibility(View.GONE);

          resetDebugButtonTimer(10000);
        });

        // RightTop button listener
        mDebugButtonRightTop.setOnClickListener(v -> {
          mDebugButtonRightBottom.setVisibility(View.VISIBLE);
          mDebugButtonRightTop.setVisibility(View.GONE);

          resetDebugButtonTimer(10000);
        });

        // RightBottom button listener
        mDebugButtonRightBottom.setOnClickListener(v -> {
          mDebugButtonLeftBottom.setVisibility(View.VISIBLE);
          mDebugButtonRightBottom.setVisibility(View.GONE);

          resetDebugButtonTimer(10000);
        });

        // LeftBottom button listener
        mDebugButtonLeftBottom.setOnClickListener(v -> {
          // Remove timer
          mDebugButtonHandler.removeCallbacks(mDebugButtonRunnable);
          // The timer is removed first so it cannot hide buttons while debug settings open.
          mDebugButtonLeftBottom.setVisibility(View.GONE);

          // Show debug settings
          openDebugSettings(true);
        });
    }

    /**
     * Resets the de debug button timer.
     *
     * @param delay the delay in millis after the buttons are hidden.
     */
    public void resetDebugButtonTimer(long delay) {

        // Remove callback if it exists
        mDebugButtonHandler.removeCallbacks(mDebugButtonRunnable);

        // Create new runnable
        mDebugButtonRunnable = () -> {
          // Hide all buttons
          mDebugButtonLeftTop.setVisibility(View.GONE);
          // Hides every button, which ends the sequence for this activity instance.
          mDebugButtonRightTop.setVisibility(View.GONE);
          mDebugButtonRightBottom.setVisibility(View.GONE);
          mDebugButtonLeftBottom.setVisibility(View.GONE);
        };

        // Post delayed runnable to restore state
        mDebugButtonHandler.postDelayed(mDebugButtonRunnable, delay);
    }

    /**
     * Sets the subtitles from the json string.
     *
     * @param selectedsubtitle either json string or language code.
     */
    protected boolean setSubtitles(String selectedsubtitle) {
        // Stored before the player check so that onSubtitlesUpdated can apply the choice again
        // once tracks are known.
        mSelectedSubtitleId = selectedsubtitle;
        if (mFoMediaPlayer != null) {
            Gson gson = new Gson();
            try {
                // A plain id or word is not a json object, so Gson throws JsonSyntaxException and
                // the catch branch handles it. An empty or null string makes Gson return null, so
                // the method falls through and returns false without touching the player.
                FoMediaPlayerSubtitle subtitle = gson.fromJson(selectedsubtitle, FoMediaPlayerSubtitle.class);
                if (subtitle != null) {
                    Log.d(TAG, "Set subtitles with name: " + subtitle.getName() + " and id: " + selectedsubtitle);
                    addConsoleText("Subtitles: Set subtitles with name: " + subtitle.getName() + " and id: " + selectedsubtitle);

                    // Subtitles are enabled before the track is chosen. If the choice fails they
                    // are switched off, so a failed selection leaves subtitles disabled rather
                    // than on the previous track.
                    mFoMediaPlayer.enableSubtitles(true);
                    boolean returnvalue = mFoMediaPlayer.setSubtitles(subtitle);
                    if (!returnvalue) {
                        mFoMediaPlayer.enableSubtitles(false);
                        return false;
                    } else {
                        return true;
                    }
                }
            } catch (JsonSyntaxException e) {
                // Not json: treat the value as a plain id
                Log.d(TAG, "Set subtitles with id " + selectedsubtitle);
                // "none" and "off" disable and "on" enables, in any letter case. None of these
                // chooses a track.
                if (selectedsubtitle.equalsIgnoreCase("none") || selectedsubtitle.equalsIgnoreCase("off")) {
                    Log.d(TAG, "Subtitles: Disabled subtitles");
                    mFoMediaPlayer.enableSubtitles(false);
                    return true;
                } else if (selectedsubtitle.equalsIgnoreCase("on")) {
                    Log.d(TAG, "Subtitles: Enabled subtitles");
                    mFoMediaPlayer.enableSubtitles(true);
                    return true;
                } else {
                    String subtitleLanguageIsoCode = translateSubtitleId(selectedsubtitle);
                    List<FoMediaPlayerSubtitle> subtitles = mFoMediaPlayer.getSubtitles();

                    // The first track whose code matches, ignoring case, wins. A track with a null
                    // code is compared as the empty string.
                    for (FoMediaPlayerSubtitle subtitle : subtitles) {
                        String code = "";
                        if (subtitle.getCode() != null) {
                            code = subtitle.getCode();
                        }
                        if (code.equalsIgnoreCase(subtitleLanguageIsoCode)) {
                            addConsoleText("Subtitles: Set subtitles with id: " + subtitle + " - " + subtitleLanguageIsoCode);
                            mFoMediaPlayer.enableSubtitles(true);
                            return mFoMediaPlayer.setSubtitles(subtitle);
                        }
                    }
                    // Before the stream starts the track list is empty. The id stays in
                    // mSelectedSubtitleId and is applied again by onSubtitlesUpdated.
                    addConsoleText("Subtitles: No subtitles available until stream is started (id: " + subtitleLanguageIsoCode + " ).");
                    mFoMediaPlayer.enableSubtitles(false);
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Overrides the locale on startup.
     */
    protected void overrideLocaleOnStartup() {
        // Null or empty means no override.
        String preferredLocale = mApplicationController.getPreferredNativeUILanguage();
        if (preferredLocale != null && !preferredLocale.equals("")) {
            mApplicationController.changePreferredNativeUILanguage(this, preferredLocale);
        }
    }

    /**
     * Sets the audiotrack from the json string.
     *
     * @param selectedaudiotrack either json string or language code.
     */
    private boolean setAudioTrack(String selectedaudiotrack) {
        mSelectedAudioId = selectedaudiotrack;
        if (mFoMediaPlayer != null) {
            Gson gson = new Gson();
            try {
                // A plain language code such as "en" is not a json object, so Gson throws
                // JsonSyntaxException and the catch branch matches it by code.
                FoMediaPlayerAudioTrack audioTrack = gson.fromJson(selectedaudiotrack, FoMediaPlayerAudioTrack.class);
                if (audioTrack == null) {
                    return false;
                }
                Log.d(TAG, "audiotracks: Set audiotrack with object with name: " + audioTrack.getName() + " and id: " + selectedaudiotrack);
                addConsoleText("audiotracks: Set audiotrack with name: " + audioTrack.getName() + " and id: " + selectedaudiotrack);
                // For json input the stored id becomes the track's plain code. Gson rejects a
                // plain code as an object, so the re-apply in onPlaybackStarted goes through the
                // catch branch and matches by code.
                mSelectedAudioId = audioTrack.getCode();
                return mFoMediaPlayer.setAudioTrack(audioTrack);
            } catch (JsonSyntaxException e) {
                // Not json: treat the value as a plain language code
                List<FoMediaPlayerAudioTrack> audioTracks = mFoMediaPlayer.getAudioTracks();

                for (FoMediaPlayerAudioTrack audioTrack : audioTracks) {
                    String code = "";
                    if (audioTrack.getCode() != null) {
                        code = audioTrack.getCode();
                    }
                    // The comparison ignores case. A match returns true whatever setAudioTrack
                    // reports.
                    if (code.equalsIgnoreCase(selectedaudiotrack)) {
                        addConsoleText("Audiotrack: Set audiotrack with id: " + audioTrack + " - " + selectedaudiotrack);
                        mFoMediaPlayer.setAudioTrack(audioTrack);
                        return true;
                    }
                }
                // With no match, false is returned and mSelectedAudioId is kept, so
                // onPlaybackStarted tries again when the next stream starts.
                addConsoleText("audiotracks: No audiotracks available until stream is started (" + selectedaudiotrack + ")");
            }
        }
        return false;
    }

    /**
     * Enables or disabled immersive mode.
     *
     * @param isImmersive true to go to immersive mode - false to exit.
     */
    protected void setImmersiveMode(boolean isImmersive) {
        // Saved so loadWidgetPortal can restore it and the portal can query it.
        mImmersiveMode = isImmersive;
        if (isImmersive) {
            // IMMERSIVE_STICKY lets swiped-in bars hide again on their own. The LAYOUT_ flags lay
            // content out as if the bars were hidden, so the layout does not jump when they
            // appear.
            getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
                                       View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                       View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            // SYSTEM_UI_FLAG_VISIBLE is 0 and clears every flag set above.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * True if immersive mode is in use.
     *
     * @return true if immersive mode is in use.
     */
    @Override
    public boolean onWidgetPortalIsImmersiveMode() {
        return mImmersiveMode;
    }

    /**
     * Set orientation of the app.
     *
     * @param orientation string with the orientation.
     * @param lock true if the screen should not change orientation with the device.
     */
    protected void setOrientation(String orientation, boolean lock) {

        mOrientation = orientation;
        mOrientationLock = lock;
        // Unlocked follows the sensor, subject to the user's rotation setting.
        if (!lock) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        } else {
            // "landscape" and "portrait" match in any case and allow both directions. Any other
            // value with lock true, including the "" set on reset, fixes upright portrait.
            if (orientation.equalsIgnoreCase("landscape")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else if (orientation.equalsIgnoreCase("portrait")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * Keeps the screen on or off (disabled by default).
     *
     * @param screenOn keep the screen on until false is passed.
     */
    private void keepScreenOn(final boolean screenOn) {
        // Window flags are changed on the UI thread. runOnUiThread runs the code inline when
        // already on that thread.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
              if (screenOn) {
                  getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
              } else {
                  // Clear the flag so the app can lock again
                  getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
              }
          }
        });
    }

    /**
     * Switches between local and chromecast player.
     *
     * @param playbackLocation the source of the playback.
     */
    private void changePlayer(PlaybackLocation playbackLocation) {

        // Exactly one player has this activity as its callback listener at a time. The new player
        // is registered first and the other one is unregistered afterwards.
        if (playbackLocation == PlaybackLocation.LOCAL) {
            // Provide status
            if (mPlaybackLocation != playbackLocation) {
                addConsoleText("Change to local player");
            }
            // Set media player callback
            mLocalFoMediaPlayerFragment.registerFoMediaPlayerCallbackListener(this);
            // Override the player
            mFoMediaPlayer = mLocalFoMediaPlayerFragment;
            // Specifies where the playback takes place
            mPlaybackLocation = PlaybackLocation.LOCAL;

            // Unregister chromecast player callback
            if (mChromecastFoMediaPlayerFragment != null) {
                mChromecastFoMediaPlayerFragment.unregisterFoMediaPlayerCallbackListener();
            }
        } else if (playbackLocation == PlaybackLocation.REMOTE) {
            // Provide status
            if (mPlaybackLocation != playbackLocation) {
                addConsoleText("Change to remote player");
            }
            // Set media player callback
            mChromecastFoMediaPlayerFragment.registerFoMediaPlayerCallbackListener(this);
            // Override the player
            mFoMediaPlayer = mChromecastFoMediaPlayerFragment;
            // Specifies where the playback takes place
            mPlaybackLocation = PlaybackLocation.REMOTE;
            // Unregister media player callback
            mLocalFoMediaPlayerFragment.unregisterFoMediaPlayerCallbackListener();

            // Stops playback on the local player fragment
            if (mLocalFoMediaPlayerFragment != null && mLocalFoMediaPlayerFragment.isPlaying()) {
                // The local callback listener is unregistered before this stop, so the local
                // player's stop callbacks no longer reach this activity. On connect,
                // onCastStateChanged has normally stopped the local player already, and isPlaying
                // is then false.
                mLocalFoMediaPlayerFragment.stop();
            }
        }
    }

    /**
     * Sets up the timer for giving the portal 30 seconds to load.
     */
    private void startPortalLoadedResponseHandler() {
        // Cancel timer if still running
        mNoPortalLoadedResponseHandler.removeCallbacks(mNoPortalLoadedResponseRunnable);

        // The error uses ERROR_ID_RETRY, so its OK button retries
        // loadWidgetPortal. The network flag is false here, so a network change does not remove
        // this error.
        mNoPortalLoadedResponseRunnable = () -> showErrorFragment(getString(R.string.widgetportal_error_loading_environment_title),
                                                                  getString(R.string.widgetportal_error_loading_environment),
                                                                  getString(R.string.generic_retry_button), "", true, false, ERROR_ID_RETRY, false,
                                                                  getString(R.string.fragment_error_open_settings));
        // Post delayed runnable
        mNoPortalLoadedResponseHandler.postDelayed(mNoPortalLoadedResponseRunnable, WIDGETPORTAL_LOADED_CALLBACK_TIMEOUT);
    }

    /**
     * Override subtitleId for subcode translations.
     *
     * @param subtitleId id
     * @return translated id
     */
    private String translateSubtitleId(String subtitleId) {
        return subtitleId;
    }

    /**
     * Custom configuration for the media player.
     * @return configuration json object as string
     * @see FoMediaPlayerProperties#setCustomConfiguration(String)
     */
    public String getFoMediaPlayerCustomConfiguration() {
        // Must be json object text. Subclasses override this, and the value takes effect only for
        // a newly created player fragment.
        return "{}";
    }

    /**
     * Logs a controller event (no-op).
     * @param event the event.
     */
    private void logEvent(String event) {
    }

    /**
     * On media player ready.
     *
     * @param mediaPlayer media player.
     */
    @Override
    public void onMediaPlayerReady(Object mediaPlayer) {

        // Analytics
        mAnalytics.onMediaPlayerReady(mediaPlayer);
    }

    /**
     * Pass on the resume from the FoMediaPlayerFragment to the controller so it can re-set the state.
     */
    @Override
    public void onPlayerLifeCycleResume() {
        // Portal loading is triggered here, when the player surface is ready, not in onResume.
        // Each surface resume runs loadWidgetPortal again.
        addConsoleText("Player surface initialised");
        // setOnTouchListener replaces the earlier listener, so attaching on every resume does not
        // stack listeners.
        addPlayerTouchEventListeners();
        loadWidgetPortal();
    }

    /**
     * Pass on buffering events.
     */
    @Override
    public void onPlayerBuffering(int percent) {
        mAnalytics.onPlayerBuffering(mFoMediaPlayer);
    }

    /**
     * Pass on buffering ended events.
     */
    @Override
    public void onPlayerBufferingEnded() {
        mAnalytics.onPlayerBufferingEnded(mFoMediaPlayer);
    }

    /**
     * On player error.
     *
     * @param error enum error.
     * @param description internal error description.
     */
    @Override
    public void onPlayerError(FoMediaPlayerError error, String description) {
        Log.e(TAG, "onPlayerError: " + error.getCode() + ", " + description);

        // Send state change to the webview
        if (mWidgetPortalMultiscreenFragment != null) {
            // Duration and position can throw once the player is in error. The fallback still
            // tells the portal about the error, with zero values.
            try {
                mWidgetPortalMultiscreenFragment.onStateChanged(error.getCode(), mFoMediaPlayer.getDuration(), mFoMediaPlayer.getPosition(),
                                                                description);
                addConsoleText("Player error: " + error + " (" + description + "), internalErrorDescription: " + description);
            } catch (Exception e) {
                Log.e(TAG, "onPlayerError failed with an exception when trying to get duration or position", e);
                addConsoleText("Player error (exception): " + error + " (" + description + "), internalErrorDescription: " + description);
                mWidgetPortalMultiscreenFragment.onStateChanged(error.getCode(), 0, 0, description);
            }
        }

        mAnalytics.onPlaybackFailed(error, description);
        // Cleared so the cast states the portal stopped seeing at play start are reported again.
        mIgnoreIdleUntilPlaybackStarted = false;

        // Controller creation logging
        logEvent("FOMEDIAPLAYER_ONPLAYERERROR_" + error + "_" + description);

        // Log that remote playback error occured
        if (mPlaybackLocation == PlaybackLocation.REMOTE) {
            // Counted in addition to onPlaybackFailed above.
            mAnalytics.onRemotePlaybackError();
        }
    }

    /**
     * On player completion.
     */
    @Override
    public void onCompletion() {
        if (mWidgetPortalMultiscreenFragment != null) {
            mWidgetPortalMultiscreenFragment.onStateChanged(STATE_CHANGED_ON_EDGE_OF_STREAM_REACHED, mFoMediaPlayer.getDuration(), mFoMediaPlayer.getPosition(),
                                                            "");
        }
        // Endscreen -> remove screen lock if all video played
        keepScreenOn(false);
        // Cleared so later cast states reach the portal again.
        mIgnoreIdleUntilPlaybackStarted = false;
    }

    /**
     * On stream opened.
     */
    @Override
    public void onStreamOpened() {
        // Send state change to the webview
        if (mWidgetPortalMultiscreenFragment != null) {
            mWidgetPortalMultiscreenFragment.onStateChanged(STATE_CHANGED_ON_STREAM_STARTED, mFoMediaPlayer.getDuration(), mFoMediaPlayer.getPosition(), "");
        }
        mAnalytics.onStreamOpened(mFoMediaPlayer);
    }

    /**
     * Debug from the player (used for console log).
     *
     * @param debugInfo string message.
     */
    @Override
    public void onDebug(String debugInfo) {
        addConsoleText(debugInfo);
    }

    /**
     * OnSubtitles are updated.
     *
     * @param subtitles             available subtitles.
     * @param selectedSubtitleIndex default selected subtitle of the generic subtitles.
     */
    @Override
    public void onSubtitlesUpdated(List<FoMediaPlayerSubtitle> subtitles, int selectedSubtitleIndex) {
        for (FoMediaPlayerSubtitle subtitle : subtitles) {
            Log.d(TAG, "Subtitles: onSubtitlesUpdated: " + subtitle);
        }

        // Only an empty selection and the exact lowercase "none" or "off" are skipped here. Any
        // other stored value, "on" included, goes through setSubtitles again each time the track
        // list changes.
        if (mSelectedSubtitleId != null && !mSelectedSubtitleId.equals("")) {
            // Re-set the saved subtitle
            if (!mSelectedSubtitleId.equals("none") && !mSelectedSubtitleId.equals("off")) {
                setSubtitles(mSelectedSubtitleId);
            }
        }

        if (mWidgetPortalMultiscreenFragment != null) {
            mWidgetPortalMultiscreenFragment.onSubtitlesUpdatedEvent(translateSubtitlesCodes(subtitles));
        }
    }

    /**
     * Triggers start progress tracker action. Starts time on the first stream.
     */
    @Override
    public void onPlaybackStarted() {
        mIgnoreIdleUntilPlaybackStarted = false;

        // If not visible anymore -> stop player
        if (!mUiVisible && mPlaybackLocation == PlaybackLocation.LOCAL && mLocalFoMediaPlayerFragment != null) {
            // Playback that starts while the activity is not visible is stopped, so a stream
            // opened just before onPause cannot keep playing in the background.
            mLocalFoMediaPlayerFragment.stop();
        }

        // Analytics
        mAnalytics.onPlaybackStarted(mFoMediaPlayer);

        // Controller creation logging
        logEvent("FOMEDIAPLAYER_PLAYBACKSTARTED_" + mPlaybackLocation);

        // Check selected audiotrack
        if (mSelectedAudioId != null && !mSelectedAudioId.equals("") && mFoMediaPlayer != null) {
            // The stored audio choice is applied again on every playback start, because tracks
            // only exist once a stream is running.
            setAudioTrack(mSelectedAudioId);
        }
    }

    /**
     * On playback paused.
     */
    @Override
    public void onPlaybackPaused() {

        // Analytics
        mAnalytics.onPlaybackPaused(mFoMediaPlayer);
    }

    /**
     * On playback stop.
     */
    @Override
    public void onPlaybackStop() {

        // Analytics
        mAnalytics.onPlaybackStop(mFoMediaPlayer);
    }

    /**
     * On playback stopped.
     */
    @Override
    public void onPlaybackStopped() {

        // Analytics
        mAnalytics.onPlaybackStopped(mFoMediaPlayer);

        // End screen - allow screen lock
        keepScreenOn(false);
    }

    /**
     * Requests metadata from the portal.
     */
    @Override
    public void requestMetaData() {

        // Should get play info from the controller
        if (mWidgetPortalMultiscreenFragment != null) {
            mWidgetPortalMultiscreenFragment.onMetaDataRequested();
        }

        // Controller creation logging
        logEvent("FOMEDIAPLAYER_REQUESTMETADATA");
    }

    /**
     * Returns the drm info set by the portal, or null if none was set.
     *
     * @return a map containing the drm data.
     */
    @Override
    public Map<String, String> getDrmInfo() {
        // null until the portal sets drm info.
        return mDrmInfoMap;
    }

    @Override
    public String getPlayerMac() {
        return mWidgetPortalController.getMac();
    }

    /**
     * Ad session - used to provide integrations with the required info.
     *
     * @param adSession            the ad session
     * @param adSessionInformation the ad session information
     */
    @Override
    public void onAdSession(AdSession adSession, JSONObject adSessionInformation) {
        mAnalytics.onAdSession(adSession, adSessionInformation, mFoMediaPlayer);
    }

    @Override
    public void onAdBreakEnd(JSONObject adBreakEndInformation) {
        mAnalytics.onAdBreakEnd(adBreakEndInformation, mFoMediaPlayer);
    }

    @Override
    public void onAdBreakStart(JSONObject adBreakStartInformation) {
        mAnalytics.onAdBreakStart(adBreakStartInformation, mFoMediaPlayer);
    }

    @Override
    public void onAdEnd(JSONObject adEndInformation) {
        mAnalytics.onAdEnd(adEndInformation, mFoMediaPlayer);
    }

    @Override
    public void onAdStart(JSONObject adStartInformation) {
        mAnalytics.onAdStart(adStartInformation, mFoMediaPlayer);
    }

    /**
     * Forwards whether DAI is enabled to analytics.
     *
     * @param daiSupported true if DAI is available from the video stream - else false.
     */
    @Override
    public void onDaiEnabled(boolean daiSupported) {
        mAnalytics.onDaiSupportDetermined(daiSupported);
    }

    /**
     * Removes the splash when it has finished.
     */
    @Override
    public void onSplashFinished() {
      removeSplash();
    }

    /**
     * On portal loaded callback for widget portal fragment.
     */
    @Override
    public void onWidgetPortalFragmentOnPortalLoaded() {
        // The service is started only while visible, because onPause stops it. A portal that
        // finishes loading in the background gets its service on the next loadWidgetPortal.
        if (mUiVisible) {
            mWidgetPortalController.startWidgetPortalService();
        }

        // Cancels the error message since the portal is now fully loaded
        mNoPortalLoadedResponseHandler.removeCallbacks(mNoPortalLoadedResponseRunnable);

        // Close splashfragment now that the portal has been loaded
        Fragment fragment = getFragmentManager().findFragmentByTag(TAG_FRAGMENT_SPLASH);
        // The splash fragment must implement SplashInterface, or this cast throws.
        if (fragment != null) {
            ((SplashInterface) fragment).finishSplash();
        }

        // Controller creation logging
        logEvent("JS_ON_PORTAL_LOADED");
    }

    /**
     * On finish activity callback for widget portal fragment.
     */
    @Override
    public void onWidgetPortalFragmentFinishActivity() {

        // A press opens a 4000 ms window. For example, a press at 10000 ms shows the toast, a
        // press at 13000 ms (3000 apart) finishes, and a press at 15000 ms (5000 apart) shows the
        // toast again. The initial timestamp of 0 makes the first press always show the toast.
        if (System.currentTimeMillis() - mBackButtonTimestamp > DELAY_BACKBUTTON) {
            mToastService.showToast(this, getString(R.string.toast_close), Toast.LENGTH_SHORT);
            mBackButtonTimestamp = System.currentTimeMillis();
        } else {
            mToastService.cancelToast();
            // Invalidated so the next launch loads the portal in full instead of reusing it.
            mWidgetPortalController.invalidateWidgetPortal();
            finish();
        }
    }

    /**
     * Error callback for widget portal fragment.
     */
    @Override
    public void onWidgetPortalFragmentError(int error, String failingUrl) {
        Log.e(TAG, "onWidgetPortalFragmentError: " + error + ", failing url: " + failingUrl);
    }

    /**
     * On full screen.
     */
    @Override
    public void onWidgetPortalFragmentFullScreen() {
        // mFullScreen makes loadWidgetPortal call fullscreen() instead of restoring the saved
        // rectangle.
        setImmersiveMode(true);
        mFoMediaPlayer.fullscreen();
        mFullScreen = true;
    }

    /**
     * On set immersive mode (see android doc for details).
     *
     * @param fullScreen false to leave immersive mode - true to enter immersive mode.
     */
    @Override
    public void onWidgetPortalFragmentSetImmersiveMode(boolean fullScreen) {
        setImmersiveMode(fullScreen);
    }

    /**
     * On set video size.
     */
    @Override
    public void onWidgetPortalFragmentSetVideo(int x, int y, int width, int height) {
        onWidgetPortalFragmentSetVideo(x,y,width,height,false);
    }

    @Override
    public void onWidgetPortalFragmentSetVideo(int x, int y, int width, int height, boolean fullscreenUsingImmersiveMode) {
        // Immersive mode is touched only when it differs. The four-argument variant passes false,
        // so a plain setVideo leaves immersive mode.
        if (mImmersiveMode != fullscreenUsingImmersiveMode) {
            setImmersiveMode(fullscreenUsingImmersiveMode);
        }

        // Kept so loadWidgetPortal can restore the same video rectangle after the activity
        // returns.
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
        mFoMediaPlayer.setVideo(x, y, width, height);
        // Exit full screen overrides
        mFullScreen = false;
    }

    /**
     * On play with stream url as parameter.
     *
     * @param streamUrl the url for the stream.
     */
    @Override
    public void onWidgetPortalFragmentPlay(String streamUrl) {
        mAnalytics.onPlaybackStart(mFoMediaPlayer, streamUrl, new JSONObject());
        initPlayback();
        // Clearing the flag cancels the effect of a pending background stop, since the timeout
        // runnable checks it.
        mPlaybackSuspended = false;
        mFoMediaPlayer.play(streamUrl);
        addConsoleText("Playback location: " + mPlaybackLocation);
        addConsoleText("Play stream: " + streamUrl);
    }

    /**
     * On play with a download object as parameter.
     *
     * @param download the download object to be used for playback.
     */
    @Override
    public void onWidgetPortalFragmentPlay(Download download) {
        mAnalytics.onPlaybackStart(mFoMediaPlayer, download.getAssetUrl(), new JSONObject());
        addConsoleText("Play download: " + download);
        initPlayback();
        mFoMediaPlayer.play(download);
    }

    /**
     * Play stream with start position.
     *
     * @param url url to play
     * @param optionsAsJsonString startposition e.g. {"position":78000}
     */
    @Override
    public void onWidgetPortalFragmentPlay(String url, String optionsAsJsonString) {
        // Options that are not valid json are replaced by an empty object, so playback still
        // starts, just without options such as a start position.
        JSONObject options;
        try {
            options = new JSONObject(optionsAsJsonString);
        } catch (JSONException e) {
            Log.e(TAG, "Could not parse options to JSON object", e);
            options = new JSONObject();
        }

        mAnalytics.onPlaybackStart(mFoMediaPlayer, url, options);
        initPlayback();
        mFoMediaPlayer.play(url, options);
        addConsoleText("Playback location: " + mPlaybackLocation);
        addConsoleText("Play stream: " + url);
        addConsoleText("Options: " + optionsAsJsonString);
    }

    /**
     * Initializes playback.
     */
    private void initPlayback() {
        // Local playback keeps the screen awake. Remote playback lets it sleep, and idle cast
        // states are withheld from the portal until playback starts.
        if (mPlaybackLocation == PlaybackLocation.LOCAL) {
            keepScreenOn(true);

            // Controller creation logging
            logEvent("JS_PLAY_LOCAL");
        } else {
            keepScreenOn(false);
            mIgnoreIdleUntilPlaybackStarted = true;

            // Controller creation logging
            logEvent("JS_PLAY_REMOTE");
        }
    }

    /**
     * On stop playback.
     */
    @Override
    public void onWidgetPortalFragmentStop() {
        addConsoleText("Stop called");
        keepScreenOn(false);
        mFoMediaPlayer.stop();

        // Reset the playback state
        mPlaybackSuspended = false;
    }

    /**
     * On pause playback.
     */
    @Override
    public void onWidgetPortalFragmentPause() {
        addConsoleText("Pause called");
        mFoMediaPlayer.pause();

        // Reset the playback state
        mPlaybackSuspended = false;
    }

    /**
     * Get duration of the stream.
     *
     * @return the duration of the stream.
     */
    @Override
    public long onWidgetPortalFragmentGetDuration() {
        return mFoMediaPlayer.getDuration();
    }

    /**
     * Get the position of the stream.
     *
     * @return the position of the stream.
     */
    @Override
    public long onWidgetPortalFragmentGetPosition() {
        return mFoMediaPlayer.getPosition();
    }

    /**
     * Set the position of the stream.
     *
     * @param positionInMs position in milliseconds.
     */
    @Override
    public void onWidgetPortalFragmentSetPosition(long positionInMs) {
        addConsoleText("Set position: " + positionInMs + " ms");
        mFoMediaPlayer.setPosition(positionInMs);
        mAnalytics.onPlayerSetPosition(positionInMs, mFoMediaPlayer);
    }

    /**
     * Resumes playback.
     */
    @Override
    public void onWidgetPortalFragmentResume(long position) {
        mFoMediaPlayer.resume();

        // -1 or lower resumes without seeking. 0 seeks to the start.
        if (position > -1) {
            mFoMediaPlayer.setPosition(position);
            mAnalytics.onPlayerSetPosition(position, mFoMediaPlayer);
        }
    }

    /**
     * Returns true if the player is playing.
     *
     * @return true if the player is playing.
     */
    @Override
    public boolean onWidgetPortalFragmentIsPlaying() {
        if (mFoMediaPlayer != null) {
            return mFoMediaPlayer.isPlaying();
        }
        return false;
    }

    /**
     * Returns true if the player supports audio track switching.
     *
     * @return true if the player supports audio track switching.
     */
    @Override
    public boolean onWidgetPortalFragmentAudioTracksSupported() {
        if (mFoMediaPlayer != null) {
            return mFoMediaPlayer.isAudioTracksSupported();
        }
        return false;
    }

    /**
     * Returns true if the player supports subtitle switching.
     *
     * @return true if the player supports subtitle switching.
     */
    @Override
    public boolean onWidgetPortalFragmentSubtitlesSupported() {
        if (mFoMediaPlayer != null) {
            return mFoMediaPlayer.isSubtitlesSupported();
        }
        return false;
    }

    /**
     * Returns the app generation and the player version.
     *
     * @return the app generation and the player version.
     */
    @Override
    public String onWidgetPortalFragmentGetTypeDetail() {
        // "G3" is APP_GENERATION. The version always comes from the local fragment, even while
        // casting.
        return "G3" + "_" + mLocalFoMediaPlayerFragment.getFoPlayerVersion();
    }

    /**
     * Get the mac address.
     *
     * @return the mac address.
     */
    @Override
    public String onWidgetPortalFragmentGetMacAddress() {
        return mWidgetPortalController.getMac();
    }

    /**
     * Get serial.
     *
     * @return serial.
     */
    @Override
    public String onWidgetPortalFragmentGetSerial() {
        return Util.getSerial(this);
    }

    /**
     * Returns OTT NetworkID.
     *
     * @return OTT NetworkID.
     */
    @Override
    public String onWidgetPortalFragmentGetOTTNetworkID() {
        if (mLocalFoMediaPlayerFragment != null) {
            // Empty string when the local fragment is gone.
            return mLocalFoMediaPlayerFragment.getOttNetworkId(this);
        } else {
            return "";
        }
    }

    /**
     * Custom. Sends media info to be used for the measurement applications.
     *
     * @param json string of media info.
     */
    @Override
    public void onWidgetPortalFragmentSendMediaInfo(String json) {
        if (mAnalytics != null) {
            mAnalytics.onSendMediaInfo(this, json);
        }
    }

    /**
     * Set native key value in store - can access the store again using getKeyValue.
     *
     * @param key   string to identify the object in the store
     * @param value to store
     */
    @Override
    public void onWidgetPortalFragmentSetValue(String key, String value) {
        mWidgetPortalController.setKeyValue(key, value);
    }

    /**
     * Get a object stored using setWpValue.
     *
     * @param key      string to identify the object in the store
     * @param fallback value to return if the key cannot be found
     * @return the stored string value or the fallback value
     */
    @Override
    public String onWidgetPortalFragmentGetValue(String key, String fallback) {
        return mWidgetPortalController.getKeyValue(key, fallback);
    }

    /**
     * Orientation to be used on the app.
     *
     * @param orientation lock the screen to either landscape or portrait.
     * @param lock                 true locks the screen to the orientation.
     */
    @Override
    public void onWidgetPortalFragmentSetOrientation(String orientation, boolean lock) {
        setOrientation(orientation, lock);
    }

    /**
     * Load external url in external browser.
     *
     * @param url      url to load
     * @param title    title
     * @param mimeType mime type
     */
    @Override
    public void onWidgetPortalFragmentLoadExternalUri(String url, String title, String mimeType) {
        // title and mimeType are ignored. The catch covers an unparsable uri or no app able to
        // view it.
        try {
            Intent target = new Intent(Intent.ACTION_VIEW);
            target.setData(Uri.parse(url));
            startActivity(target);
        } catch (Exception e) {
            Log.e(TAG, "Could not open url", e);
        }
    }

    /**
     * Set closed caption.
     *
     * @param info closed caption id
     * @return always true
     */
    @Override
    public boolean onWidgetPortalFragmentSetClosedCaption(String info) {
        // Returns true even when the callback is disabled or setting the subtitles fails.
        if (mSettingController.getSetting().isWidgetPortalCallbackClosedCaptionEnabled()) {
            setSubtitles(info);
        }
        return true;
    }

    /**
     * Enables or disables subtitles on the player.
     *
     * @param enabled set to true or false.
     */
    @Override
    public void onWidgetPortalFragmentSubtitleEnable(boolean enabled) {
        if (mFoMediaPlayer != null) {
            mFoMediaPlayer.enableSubtitles(enabled);
        }
    }

    /**
     * Set subtitle language.
     *
     * @param languageCode the subtitle id or language code
     * @param path         unused
     * @return true if the subtitles were set
     */
    @Override
    public boolean onWidgetPortalFragmentSetSubtitleLanguage(String languageCode, String path) {

        // path is not used. The language code goes through setSubtitles like any other id.
        if (mSettingController.getSetting().isWidgetPortalCallbackSubtitlesEnabled()) {
            return setSubtitles(languageCode);
        } else {
            return false;
        }
    }

    /**
     * Sets the subtitles.
     *
     * @param foMediaPlayerSubtitle the subtitle.
     * @return true if setting worked.
     */
    @Override
    public boolean onWidgetPortalFragmentSetSubtitleLanguage(FoMediaPlayerSubtitle foMediaPlayerSubtitle) {

        if (mFoMediaPlayer != null && mSettingController.getSetting().isWidgetPortalCallbackSubtitlesEnabled()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Override if opaque mode for subtitles is required.
     *
     * @param subtitles list of subtitles.
     * @return list of subtitles - override for opaque mode.
     */
    private List<FoMediaPlayerSubtitle> translateSubtitlesCodes(List<FoMediaPlayerSubtitle> subtitles) {
        return subtitles;
    }

    /**
     * Get the subtitles as json array.
     *
     * @return json array with supported subtitles.
     */
    @Override
    public List<FoMediaPlayerSubtitle> onWidgetPortalFragmentGetSubtitles() {
        // An empty list instead of null when there is no player.
        if (mFoMediaPlayer != null) {
            // Decorate with codes if needed
            return translateSubtitlesCodes(mFoMediaPlayer.getSubtitles());
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Returns the audio tracks.
     *
     * @return a list containing the audio tracks.
     */
    @Override
    public List<FoMediaPlayerAudioTrack> onWidgetPortalFragmentGetAudioTracks() {
        if (mFoMediaPlayer != null) {
            return mFoMediaPlayer.getAudioTracks();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Set audio language.
     *
     * @param languageCode the language code or json audio track
     * @param trackId      the ID of the audio track of that language (when there could be several)
     * @return true if audio track is set.
     */
    @Override
    public boolean onWidgetPortalFragmentSetAudioLanguage(String languageCode, String trackId) {

        if (mFoMediaPlayer != null) {
            return setAudioTrack(languageCode);
        }
        return false;
    }

    /**
     * Get the device name.
     *
     * @return the device name.
     */
    @Override
    public String onWidgetPortalFragmentGetName() {
        return mWidgetPortalController.getDeviceName();
    }

    /**
     * Check network connection.
     *
     * @return true if network connection.
     */
    @Override
    public boolean onWidgetPortalIsOnline() {
        return mApplicationController.isOnline();
    }

    /**
     * Connection type.
     *
     * @return the connection type.
     */
    @Override
    public ConnectionType onWidgetPortalGetConnectionType() {
        return mApplicationController.getConnectionType();
    }

    /**
     * Used for JS - trigger getDownloads
     *
     * @return json array of downloads.
     */
    @Override
    public List<Download> onWidgetPortalListDownloads() {
        return mDownloadController.getDownloads(-1L);
    }

    /**
     * Used for JS - trigger startDownload
     *
     * @param download to start.
     * @return started download.
     */
    @Override
    public Download onWidgetPortalStartDownload(Download download) {
        addConsoleText("Starting download. Type: " + download.getType());
        Download startedDownload = mDownloadController.startDownload(download, mApplicationController.getFoMediaPlayerProperties());
        return startedDownload;
    }

    /**
     * Used for JS - trigger deleteDownload
     *
     * @param download the download to delete.
     */
    @Override
    public void onWidgetPortalDeleteDownload(Download download) {
        mDownloadController.deleteDownload(download);
    }

    /**
     * Used for JS - trigger deleteAllDownloads.
     */
    @Override
    public void onWidgetPortalDeleteAllDownloads() {
        mDownloadController.deleteAllDownloads();
    }

    /**
     * Used for JS - trigger updateDownloads
     *
     * @param download to update.
     */
    @Override
    public void onWidgetPortalUpdateDownload(Download download) {
        mDownloadController.updateDownload(download);
    }

    /**
     * Used for JS - get the download manager version.
     *
     * @return version of the download controller.
     */
    @Override
    public long onWidgetPortalGetDownloadManagerVersion() {
        return mDownloadController.getDownloadControllerVersion();
    }

    /**
     * JS method to get storage info.
     *
     * @return storage info.
     */
    @Override
    public JSONObject onWidgetPortalGetStorageInfo() {
        return mDownloadController.getAvailableSpace();
    }

    /**
     * Returns the version code of the build.
     *
     * @return the version code of the build.
     */
    @Override
    public long onWidgetPortalGetVersionCode() {
        return 330004576L;
    }

    /**
     * Starts the offline portal.
     */
    @Override
    public void onWidgetPortalLoadOfflinePortal() {

        // This activity finishes before the offline one starts. NEW_TASK with CLEAR_TASK empties
        // the task, so back from the offline portal does not return here.
        finish();
        Intent offlinePortal = new Intent(this, OfflineActivity.class);
        // clears history
        offlinePortal.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(offlinePortal);
    }

    @Override
    public void onWidgetPortalLoadOnlinePortal() {
    }

    /**
     * Starts the debug settings.
     */
    @Override
    public void onWidgetPortalFragmentOpenDebugSettings() {
        openDebugSettings(false);
    }

    /**
     * Sets the external subtitlepath.
     *
     * @param externalSubtitlePath path
     */
    @Override
    public void onWidgetPortalFragmentSetExternalSubtitlePath(String externalSubtitlePath) {
        if (mFoMediaPlayer != null) {
            // Clears the stored selection so onSubtitlesUpdated does not apply an earlier track
            // over the external subtitles.
            mSelectedSubtitleId = "";
            if (externalSubtitlePath != null) {
                mFoMediaPlayer.setExternalSubtitlePath(externalSubtitlePath);
            }
        }
    }

    /**
     * Returns the list of available casting devices.
     *
     * @return the list of available casting devices.
     */
    @Override
    public List<CastingDevice> onWidgetPortalFragmentGetAvailableCastingDevices() {
        if (mChromecastFoMediaPlayerFragment != null) {
            addConsoleText("Available casting devices: " + mChromecastFoMediaPlayerFragment.getAvailableDevices().size());
            return mChromecastFoMediaPlayerFragment.getAvailableDevices();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Connects to the casting device with the given id.
     *
     * @param castingDeviceId the casting device id.
     * @param playOnConnect   move local playback to the casting device on connect.
     */
    @Override
    public void onWidgetPortalFragmentConnectToCastingDevice(String castingDeviceId, boolean playOnConnect) {
        if (mChromecastFoMediaPlayerFragment != null) {
            // Extra info
            addConsoleText("Connect to casting device: " + castingDeviceId);
            // Config
            mChromecastPlayOnConnect = playOnConnect;
            mChromecastFoMediaPlayerFragment.connect(castingDeviceId);
        } else {
            Log.d(TAG, "No casting device found");
        }

        // Controller creation logging
        logEvent("JS_CONNECT_TO_CASTING_DEVICE");
    }

    /**
     * Disconnects from the casting device.
     */
    @Override
    public void onWidgetPortalFragmentDisconnectFromCastingDevice() {
        if (mChromecastFoMediaPlayerFragment != null) {
            addConsoleText("Disconnect from casting device");
            mChromecastFoMediaPlayerFragment.disconnect();
        }

        // Controller creation logging
        logEvent("JS_DISCONNECT_FROM_CASTING_DEVICE");
    }

    /**
     * Returns the active casting device.
     *
     * @return the active casting device.
     */
    @Override
    public CastingDevice onWidgetPortalFragmentGetCastingDevice() {
        if (mChromecastFoMediaPlayerFragment != null) {
            return mChromecastFoMediaPlayerFragment.getCastingDevice();
        }
        return null;
    }

    /**
     * Returns the casting session for the active casting device.
     *
     * @return the casting session for the active casting device.
     */
    @Override
    public CastingSession onWidgetPortalFragmentGetCastingSession() {
        if (mChromecastFoMediaPlayerFragment != null) {
            return mChromecastFoMediaPlayerFragment.getCastingSession();
        }
        return null;
    }

    /**
     * Returns the casting connection state.
     *
     * @return the casting connection state.
     */
    @Override
    public CastingConnectionState onWidgetPortalFragmentGetCastingConnectionState() {
        if (mChromecastFoMediaPlayerFragment != null) {
            return mChromecastFoMediaPlayerFragment.getCastingConnectionState();
        }
        // Reported when casting is not supported.
        return CastingConnectionState.NO_DEVICES_AVAILABLE;
    }

    /**
     * Return android api version.
     *
     * @return api version.
     */
    @Override
    public int onWidgetPortalGetSDKInt() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Casting manager version.
     * @return the casting manager version.
     */
    @Override
    public long onWidgetPortalGetCastingManagerVersion() {
        return 1L;
    }

    /**
     * JavaScript methods that triggers a casting notification with chromecast or wifi casting.
     */
    @Override
    public void onWidgetPortalSetMetadata(String metadataJson) {
        if (mChromecastFoMediaPlayerFragment != null) {
            addConsoleText("Metadata received for casting");
            Gson gson = new Gson();
            FoMediaPlayerMetadata metadata = null;
            try {
                metadata = gson.fromJson(metadataJson, FoMediaPlayerMetadata.class);

                if (metadata != null) {
                    addConsoleText("Chromecast play url: " + metadata.getPlayUrl());

                    // Position and autoplay captured from the local player on connect take
                    // precedence over the values in the portal's metadata. They are applied only
                    // when play-on-connect was requested.
                    if (mChromecastPlayOnConnect) {
                        if (mFoCastingPlayOptions != null) {
                            metadata.setPosition(mFoCastingPlayOptions.getPosition());
                            metadata.setAutoPlay(mFoCastingPlayOptions.isAutoplay());
                        }
                    }
                }
            } catch (JsonSyntaxException e) {
                Log.e(TAG, "The metadata json was syntactically incorrect (2): " + metadataJson, e);
                // On a parse error both the parsed metadata and the raw json reach the fragment as
                // null.
                metadataJson = null;
            } catch (JsonParseException e) {
                Log.e(TAG, "The metadata json was syntactically incorrect (3): " + metadataJson, e);
                metadataJson = null;
            }
            // The captured options are used at most once. They are cleared even when parsing
            // failed, so a later metadata call cannot pick up a stale position.
            mFoCastingPlayOptions = null;
            mChromecastFoMediaPlayerFragment.setMetadata(metadata, metadataJson);

            // Controller creation logging
            logEvent("JS_SET_METADATA");
        }
    }

    /**
     * Returns true if the notification already is scheduled.
     *
     * @param notificationId the notification Identifier.
     * @return true if the notification already is scheduled.
     */
    @Override
    public boolean onWidgetPortalFragmentHasNotification(final String notificationId) {
        return mNotificationController.contains(notificationId);
    }

    /**
     * Returns a list of active notifications.
     *
     * @return a list of active notifications.
     */
    @Override
    public List<Notification> onWidgetPortalFragmentListNotification() {
        return mNotificationController.getList();
    }

    /**
     * Schedules a notification.
     *
     * @param notification the notification to be scheduled.
     */
    @Override
    public void onWidgetPortalFragmentScheduleNotification(final Notification notification) {
        mNotificationController.schedule(new Intent(AbstractMultiscreenActivity.this, NotificationReceiver.class), notification);
    }

    /**
     * Schedule a reminder notification after checking post notifications permission.
     *
     * @param notification the notification to be scheduled.
     * @param response     the javascript response.
     */
    @Override
    public void checkNotificationPermission(final Notification notification, final JsResponse response) {

        // POST_NOTIFICATIONS is a runtime permission from API 33 (TIRAMISU). Older versions
        // schedule directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission from Android 13
            mReminderNotification = notification;
            mJsResponseReminder = response;

            final PermissionManager permissionManager = new PermissionManager();
            final String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};
            final PermissionType permissionType = permissionManager.checkPermission(this, permissions);
            switch (permissionType) {
                case GRANTED:
                    // Post notifications permission granted
                    checkAlarm(mReminderNotification, mJsResponseReminder);
                    break;
                case REQUEST_PERMISSION:
                    // Initial request of post notifications permission
                    permissionManager.requestPermission(this, permissions, REQUEST_CODE_PERMISSIONS);
                    break;
                case REQUEST_PERMISSION_RATIONALE:
                    // Show permission rationale
                    final AlertDialogFragment alertDialogFragmentRationale =
                        DialogService.getAlertDialog(getString(R.string.permission_rationale_post_notifications_title),
                                                     getString(R.string.permission_rationale_post_notifications_description),
                                                     DIALOG_PERMISSION_RATIONALE);
                    // Prompt the user once explanation has been shown
                    alertDialogFragmentRationale.show(getFragmentManager(), TAG_FRAGMENT_DIALOG_ERROR);

                    // The response goes back to the portal before the user answers the dialog. A
                    // later grant still schedules through onRequestPermissionsResult.
                    mWidgetPortalMultiscreenFragment.sendJsResponse(response);
                    break;
                default:
                    Log.d(TAG, "Unhandled permission response case: " + permissionType);
                    break;
            }
        } else {
            // Standard behavior for older Android versions
            onWidgetPortalFragmentScheduleNotification(notification);
            // Below API 33 no runtime permission is needed, so scheduling succeeds at once.
            response.setSuccess(true);
            mWidgetPortalMultiscreenFragment.sendJsResponse(response);
        }
    }

    /**
     * Checks the alarm permission or notification permission.
     *
     * @param notification the notification.
     * @param response     the js response.
     */
    private void checkAlarm(final Notification notification, final JsResponse response) {

        // Check if app is allowed to schedule exact alarms starting from Android 14
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // From API 34 (UPSIDE_DOWN_CAKE) exact alarms need user consent. The settings screen
            // reports back to onActivityResult with REQUEST_CODE_EXACT_ALARM.
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (alarmManager.canScheduleExactAlarms()) {
                // Exact alarm permission granted
                grantedNotificationPermission(notification, response);
            } else {
                // Request schedule exact alarms permission
                startActivityForResult(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).setData(Uri.parse("package:" + getPackageName())),
                                       REQUEST_CODE_EXACT_ALARM);
            }
        } else {
            // Standard behavior for Android 13 or older
            grantedNotificationPermission(notification, response);
        }
    }

    /**
     * Creates a notification for a reminder.
     *
     * @param notification the notification.
     * @param response     the response.
     */
    private void grantedNotificationPermission(final Notification notification, final JsResponse response) {
        onWidgetPortalFragmentScheduleNotification(notification);
        response.setSuccess(true);
        mWidgetPortalMultiscreenFragment.sendJsResponse(response);
    }

    /**
     * Handles the post notifications permission result.
     *
     * @param requestCode  the request code.
     * @param permissions  the permissions.
     * @param grantResults the grant results.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS:
                final PermissionManager permissionManager = new PermissionManager();
                // A grant schedules only when both the notification and the response from
                // checkNotificationPermission are still held.
                if (permissionManager.validatePermission(grantResults, permissions) &&
                    (mReminderNotification != null && mJsResponseReminder != null)) {
                    // Permission was granted, so schedule a notification
                    checkAlarm(mReminderNotification, mJsResponseReminder);
                } else {
                    if (permissionManager.checkPermission(this, permissions) == PermissionType.REQUEST_PERMISSION && mJsResponseReminder != null) {
                        // Send back error
                        mWidgetPortalMultiscreenFragment.sendJsResponse(mJsResponseReminder);
                        // Ask once more
                        final AlertDialogFragment alertDialogFragmentRationale =
                            DialogService.getAlertDialogWithCancelBtn(getString(R.string.permission_declined_post_notifications_title),
                                                                      getString(R.string.permission_declined_post_notifications_description),
                                                                      getString(R.string.permission_declined_post_notifications_button_cancel),
                                                                      getString(R.string.permission_declined_read_phone_state_button_ok),
                                                                      DIALOG_PERMISSION_DENIED);
                        // Prompt the user once explanation has been shown
                        alertDialogFragmentRationale.show(getFragmentManager(), TAG_FRAGMENT_DIALOG_ERROR);
                    } else if (permissionManager.checkPermission(this, permissions) == PermissionType.REQUEST_PERMISSION_RATIONALE &&
                               mJsResponseReminder != null) {
                        mWidgetPortalMultiscreenFragment.sendJsResponse(mJsResponseReminder);

                        // Ask once more
                        final AlertDialogFragment alertDialogFragmentRationale =
                            DialogService.getAlertDialogWithCancelBtn(
                                getString(R.string.permission_declined_rationale_post_notifications_title),
                                getString(R.string.permission_declined_rationale_post_notifications_description),
                                getString(R.string.permission_declined_rationale_read_phone_state_button_ok),
                                getString(R.string.permission_declined_rationale_read_phone_state_button_cancel),
                                DIALOG_PERMISSION_DENIED_RATIONALE);
                        // Prompt the user once explanation has been shown
                        alertDialogFragmentRationale.show(getFragmentManager(), TAG_FRAGMENT_DIALOG_ERROR);
                    }
                }
                break;
            default:
                Log.d(TAG, "Unhandled permission response case: " + requestCode);
                break;
        }
    }

    /**
     * Handle request for scheduling exact alarm.
     *
     * @param requestCode the request code
     * @param resultCode the result code
     * @param data the intent data container
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        switch(requestCode) {
            case (REQUEST_CODE_EXACT_ALARM):
                // Handle result for scheduling exact alarm request if API 34 or newer
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    && ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms()) {
                    // Permission granted
                    grantedNotificationPermission(mReminderNotification, mJsResponseReminder);
                } else {
                    // Scheduling exact alarm permission denied
                    mWidgetPortalMultiscreenFragment.sendJsResponse(mJsResponseReminder);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Startup app settings.
     *
     * @param context the activity.
     */
    public void startInstalledAppDetailsActivity(final Activity context) {
        // A null context does nothing.
        if (context == null) {
            return;
        }

        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK, NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen out of this
        // task's back stack and out of recents.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    /**
     * Handle post notifications permission dialog listener.
     *
     * @param cancelled the cancel flag reported by the dialog.
     * @param checked   add note - not in use
     * @param id        the id for the dialog.
     */
    @Override
    public void onAlertDialogClosed(final boolean cancelled, final boolean checked, final int id) {
        // The permission dialogs exist only from API 33, so closes on older versions are ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        final PermissionManager permissionManager = new PermissionManager();
        final String[] permissions = {Manifest.permission.POST_NOTIFICATIONS};

        // After the rationale the permission is requested whichever button closed the dialog. The
        // result comes back to onRequestPermissionsResult.
        if (id == DIALOG_PERMISSION_RATIONALE) {
            // Ask permission right after explanation has been shown -> result will be returned to onRequestPermissionsResult(...)
            permissionManager.requestPermission(this, permissions, REQUEST_CODE_PERMISSIONS);
        } else if (id == DIALOG_PERMISSION_DENIED && cancelled) {
            // Go to the app settings
            startInstalledAppDetailsActivity(this);
        } else if (id == DIALOG_PERMISSION_DENIED_RATIONALE && cancelled) {
            // Ask permission right after explanation has been shown -> result will be returned to onRequestPermissionsResult(...)
            permissionManager.requestPermission(this, permissions, REQUEST_CODE_PERMISSIONS);
        }
    }

    /**
     * Cancels a notification.
     *
     * @param notificationId the notification identifier.
     */
    @Override
    public void onWidgetPortalFragmentCancelNotification(final String notificationId) {
        mNotificationController.delete(new Intent(AbstractMultiscreenActivity.this, NotificationReceiver.class), notificationId);
    }

    /**
     * True if notifications are supported and active.
     * @return true if notifications are supported and active.
     */
    @Override
    public boolean onWidgetPortalFragmentSupportsNotifications() {
        return mNotificationController.isSupported();
    }

    /**
     * Drm info for the player used when the player requires extra information.
     *
     * @param drmInfoMap the info map (optional)
     */
    @Override
    public void onWidgetPortalSetDrmInfo(Map<String, String> drmInfoMap) {

        // A null map clears it. The player reads it through getDrmInfo.
        mDrmInfoMap = drmInfoMap;
    }

    /**
     * Sets the preferred native UI language.
     *
     * @param language the language
     */
    @Override
    public void onWidgetPortalFragmentSetNativeUILanguage(String language) {

        mApplicationController.setPreferredNativeUILanguage(AbstractMultiscreenActivity.this, language);
    }

    /**
     * Async system property setting.
     *
     * @param jsonSystemPropertiesAsString setting system properties asynchronously.
     */
    @Override
    public void onWpSetSystemProperties(String jsonSystemPropertiesAsString) {

        // Null or empty input is ignored and the stored value is kept.
        if (jsonSystemPropertiesAsString != null && !jsonSystemPropertiesAsString.equals("")) {
            mApplicationController.putString("KEY_SYSTEM_PROPERTIES", jsonSystemPropertiesAsString);
            mAnalytics.onWpSetSystemProperties(jsonSystemPropertiesAsString);
        }
    }

    /**
     * Sets the player to the background.
     */
    @Override
    public void onWidgetPortalSetSendPlayerToBack() {
        addConsoleText("Player view send to back");
        // The last view brought to front ends on top, so the webview covers both players.
        mCastingMediaPlayerContainer.bringToFront();
        mWebviewContainer.bringToFront();
    }

    /**
     * Sets the player to the front.
     */
    @Override
    public void onWidgetPortalSetSendPlayerToFront() {
        addConsoleText("Player view send to front");
        // Only the local player container is raised. The casting container stays beneath the
        // webview.
        mMediaPlayerContainer.bringToFront();
    }

    /**
     * Enable the debug console.
     */
    @Override
    public void onWidgetPortalFragmentShowDebugConsole() {
        mShowDebugMediaInfoPlayerFragment = true;
        loadDebugConsoleFragment();
    }

    /**
     * Used to deliver the users choice on the ad consent alert dialog.
     * @param response the ad consent type.
     */
    @Override
    public void onWidgetPortalFragmentAdConsent(String response) {
        if (mAnalytics != null) {
            mAnalytics.onAdConsent(response);
        }
    }

    /**
     * Used to show the native open source licenses.
     */
    @Override
    public void onWidgetPortalShowNativeLicenses() {

        final Intent licenseIntent = new Intent(AbstractMultiscreenActivity.this, OssLicensesMenuActivity.class);
        startActivity(licenseIntent);
    }

    @Override
    public boolean onWidgetPortalIsDebug() {
        return mShowDebugMediaInfoPlayerFragment;
    }

    @Override
    public String onWidgetPortalFragmentGetWebloginPassword() {
        return "";
    }

    @Override
    public void onWidgetPortalFragmentHideMenu() {
        // Override to get access to the menu of your app
    }

    @Override
    public void onWidgetPortalFragmentHideNavigationMenu() {
        // Override to get access to the navigation menu of your app
    }

    @Override
    public boolean onWidgetPortalFragmentOnTouch(View view, MotionEvent event) {
        // Override if your player takes touch events to send them back
        return false;
    }

    @Override
    public void onWidgetPortalFragmentShowMenu() {
        // Override to get access to the menu of your app
    }

    @Override
    public void onWidgetPortalFragmentShowNavigationMenu() {
        // Override to get access to the navigation menu of your app
    }

    @Override
    public String onWidgetPortalGetBuildTime() {
        return "2024-03-14T12:20Z";
    }

    @Override
    public String onWidgetPortalGetBuildVersion() {
        return "3.54.1";
    }

    /**
     * ErrorFragment callback methods.
     *
     * @param retryId value for the retry.
     */
    @Override
    public void onErrorFragmentListenerOk(int retryId) {
        // Only ERROR_ID_RETRY does something. Other ids leave the error showing.
        switch (retryId) {
            case (ERROR_ID_RETRY):
                removeErrorFragment();
                loadWidgetPortal();
        }
    }

    /**
     * Method for cancel button on the dialog.
     *
     * @param cancelId id on cancel button.
     */
    @Override
    public void onErrorFragmentListenerCancel(int cancelId) {
        // Cancel always finishes the activity, whatever the id.
        finish();
    }

    /**
     * Method for optional button on the dialog.
     *
     * @param optionalId id on optional button.
     */
    @Override
    public void onErrorFragmentListenerOptional(int optionalId) {
        try {
            // Catches the case where no activity handles the settings intent.
            startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
        } catch (Exception e) {
            Log.e(TAG, "Could not open settings");
        }
    }

    /**
     * When clicked goes to offline mode.
     *
     * @param offlineId used for identification.
     */
    @Override
    public void onErrorFragmentListenerOfflinePortal(int offlineId) {
        onWidgetPortalLoadOfflinePortal();
    }

    /**
     * Get connected status and network type.
     *
     * @param connected  true if connected - else false
     * @param networkType type of network
     */
    @Override
    public void onApplicationServiceNetworkChange(boolean connected, ConnectionType networkType) {

        mAnalytics.onNetworkChange(connected, networkType);
        addConsoleText("onApplicationServiceNetworkChange " + connected + " " + networkType);

        // Send state change to the webview
        if (mWidgetPortalMultiscreenFragment != null) {
            mWidgetPortalMultiscreenFragment.onNetworkChangedEvent(connected, networkType);
        }

        // Any network change reloads while the no-network error is showing, whether the network
        // came up or not. If still offline, loadWidgetPortal shows the error again and sets the
        // flag again.
        if (mNoNetworkErrorFragmentVisible) {
            mNoNetworkErrorFragmentVisible = false;
            // Remove the network error fragment
            removeErrorFragment();
            // Load the widget portal
            loadWidgetPortal();
        }
    }

    /**
     * Used for notifications about new available devices or devices no longer available.
     *
     * @param devices the available devices.
     */
    @Override
    public void onCastDeviceListChanged(List<CastingDevice> devices) {

        if (mWidgetPortalMultiscreenFragment != null) {
            mWidgetPortalMultiscreenFragment.onCastDeviceListChanged(devices);
        }
    }

    /**
     * Used to return the state of the active connection status.
     *
     * @param castingConnectionState the connection state.
     */
    @Override
    public void onCastStateChanged(CastingConnectionState castingConnectionState, CastingDevice castingDevice, CastingSession castingSession) {

        if (mWidgetPortalMultiscreenFragment != null) {
            // Playback on the local player
            boolean playing = mLocalFoMediaPlayerFragment.isPlaying();
            boolean paused = mLocalFoMediaPlayerFragment.isPaused();

            // Local playback is active while the cast session is still IDLE, which means casting
            // was asked for but the device has not begun playing yet. While this flag holds,
            // states other than CONNECTING are kept from the portal, and CONNECTING is reported as
            // BUFFERING. That way the portal never shows an idle remote player during the gap. The
            // flag is worked out again on every state change and is also cleared by
            // onPlaybackStarted, onPlayerError, onCompletion and onCastDisconnected.
            boolean isIgnoreChromecastIdle = (playing || paused) && castingSession.getPlayState() == PlayState.IDLE;

            mIgnoreIdleUntilPlaybackStarted = isIgnoreChromecastIdle;

            if (mIgnoreIdleUntilPlaybackStarted) {
                // Set buffering
                if (castingConnectionState == CastingConnectionState.CONNECTING) {
                    // The session object passed in is changed in place before it is forwarded, so
                    // the portal receives BUFFERING instead of the device's IDLE.
                    castingSession.setPlayState(PlayState.BUFFERING);
                    mWidgetPortalMultiscreenFragment.onCastStateChanged(castingConnectionState, castingDevice, castingSession);
                    Log.d(TAG, "Cast: " + castingConnectionState + " " + castingSession.getPlayState());
                    addConsoleText("Casting state: " + castingConnectionState + ", " + castingSession.getPlayState());
                }
            } else {
                mWidgetPortalMultiscreenFragment.onCastStateChanged(castingConnectionState, castingDevice, castingSession);
                Log.d(TAG, "Cast: " + castingConnectionState + " " + castingSession.getPlayState());
                addConsoleText("Casting state: " + castingConnectionState + ", " + castingSession.getPlayState());
            }
        }

        // The player switch below happens whether or not the portal fragment was told about the
        // state.
        switch (castingConnectionState) {
            case DISCONNECTED: // HAVE NO CONNECTION
                changePlayer(AbstractMultiscreenActivity.PlaybackLocation.LOCAL);
                mAnalytics.onChromecastDisconnected();
                break;
            case CONNECTED: // CONNECTED
                // Play if possible inside the app - or continue on the chromecast device
                if (castingSession.getPlayState() == PlayState.IDLE) {

                    // Is the local player active
                    boolean playing = false;
                    boolean paused = false;

                    playing = mLocalFoMediaPlayerFragment.isPlaying();
                    paused = mLocalFoMediaPlayerFragment.isPaused();

                    boolean isPlayerActive = playing || paused;
                    // If applies for connect play the stream
                    if (mChromecastPlayOnConnect && isPlayerActive) {
                        // Captures the local state so the cast resumes at the same point in the
                        // same mode. For example, a local player paused at 78000 ms gives position
                        // 78000 and autoplay false. Both values are read before the local stop
                        // below.
                        mFoCastingPlayOptions = new FoCastingPlayOptions(mLocalFoMediaPlayerFragment.getPosition(), !mLocalFoMediaPlayerFragment.isPaused());

                        // Stop playback on the local player
                        mLocalFoMediaPlayerFragment.stop();
                    } else {
                        mFoCastingPlayOptions = null;
                    }

                    // isPlayerActive was taken before the local stop, so it still reflects the
                    // local player. The LOCAL check stops a repeated CONNECTED from requesting
                    // metadata again once playback is already remote. The metadata the portal then
                    // sends arrives in onWidgetPortalSetMetadata, where mFoCastingPlayOptions is
                    // applied and cleared.
                    if (mChromecastPlayOnConnect && isPlayerActive && mPlaybackLocation == PlaybackLocation.LOCAL) {
                        logEvent("CASTING_CONNECTED_PLAYANDCONNECT");
                        // Trigger metadata callback
                        requestMetaData();
                    } else {
                        logEvent("CASTING_CONNECTED_CONNECTANDPLAY");
                    }
                }

                // Switch to the remote player
                changePlayer(AbstractMultiscreenActivity.PlaybackLocation.REMOTE);
                keepScreenOn(false);

                // Log that we are playing on the remote player by connecting
                mAnalytics.onChromecastConnected();

                break;
            // CONNECTING is treated like having no device. Playback stays on the local player
            // until CONNECTED arrives.
            case CONNECTING: // CONNECTING
            case NO_DEVICES_AVAILABLE:
                changePlayer(PlaybackLocation.LOCAL);
                mAnalytics.onChromecastDisconnected();
                break;
        }
    }

    /**
     * Notification of disconnection.
     */
    @Override
    public void onCastDisconnected() {
        addConsoleText("Casting device disconnected");
        changePlayer(PlaybackLocation.LOCAL);
        mIgnoreIdleUntilPlaybackStarted = false;
    }

    /**
     * Updates the progress of a new download.
     * @param downloadProgressDataClass the object containing the progress values.
     */
    @Subscribe
    public void onStreamDownloadProgressChangedEventBus(DownloadProgressDataClass downloadProgressDataClass) {
        // Delivered only between onResume and onPause, while this activity is registered on
        // EventBus.
        if (mWidgetPortalMultiscreenFragment != null) {
            mWidgetPortalMultiscreenFragment.fireJsEvent("onProgressChanged", mDownloadTransformer
                .downloadToJsonObject(downloadProgressDataClass.getDownload()).toString(), 1, "device");
        }
    }

    /**
     * Updates the status of a new download.
     * @param downloadStreamFinishedDataClass the object containing a full download object.
     */
    @Subscribe
    public void onStreamDownloadFinishedEventBus(DownloadStreamFinishedDataClass downloadStreamFinishedDataClass) {
        Log.d(TAG, "DTD: Download finished " + downloadStreamFinishedDataClass.getDownloadStatus() +
                " " + (downloadStreamFinishedDataClass.getDownload() != null ? downloadStreamFinishedDataClass.getDownload().getTitle() : null));
        // Finished events without a download are ignored. The list is refreshed before the event
        // fires, so the portal sees the new state when it handles it.
        if (mWidgetPortalMultiscreenFragment != null && downloadStreamFinishedDataClass.getDownload() != null) {
            // Update download list here
            mWidgetPortalMultiscreenFragment.setDownloadList(mDownloadController.getDownloads(-1L));
            mWidgetPortalMultiscreenFragment.fireJsEvent("onDownloadComplete", mDownloadTransformer
                    .downloadToJsonObject(downloadStreamFinishedDataClass.getDownload()).toString(), 1, "device");
        }
    }

    /**
     * Shows the result of the offline key request of a stream download in the debug console. The
     * page learns it from the status of the finished download (12 when provisioning failed).
     * @param keyRequestDataClass the object containing the provisioning result.
     */
    @Subscribe
    public void onStreamDownloadKeyRequestEventBus(DownloadStreamFinishedKeyRequestDataClass keyRequestDataClass) {
        addConsoleText("DTD: Offline keys provisioned: " + keyRequestDataClass.isProvisioningSuccessfull());
    }

}
