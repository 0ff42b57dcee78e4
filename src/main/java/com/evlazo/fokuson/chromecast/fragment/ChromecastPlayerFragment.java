/*
 * Plays media on a remote Cast receiver by implementing the local player and casting-controller
 * interfaces on top of the Cast framework and MediaRouter. onActivityCreated reads the properties
 * and gets the cast context, onResume registers route discovery, the session listener and the
 * remote-client listener and starts a one-second poll, and onPause undoes all of these. Provider
 * changes, session events and remote status updates all lead into refreshRoute and
 * refreshPlayerState. These turn cast state into FoMediaPlayerCallback playback events and into
 * FoCastingListener events that are sent only when something changed. Playback has two steps: play
 * asks the callback for metadata, and setMetadata then loads the stream that the metadata
 * describes on the receiver.
 */
package com.evlazo.fokuson.chromecast.fragment;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.WebImage;
import com.evlazo.android.fokusonlibrary.model.CastingConnectionState;
import com.evlazo.android.fokusonlibrary.model.CastingDevice;
import com.evlazo.android.fokusonlibrary.model.CastingSession;
import com.evlazo.android.fokusonlibrary.model.Download;
import com.evlazo.android.fokusonlibrary.model.PlayState;
import com.evlazo.android.fokusonlibrary.util.Util;
import com.evlazo.fokuson.chromecast.R;
import com.evlazo.fokuson.mediaplayer.FoCastingController;
import com.evlazo.fokuson.mediaplayer.FoCastingListener;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayer;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerAudioTrack;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerCallback;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerError;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerMetadata;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerProperties;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerStreamingProfile;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerSubtitle;
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerTVFormat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view only holds a container whose padding and size follow setVideo and fullscreen. The media
 * itself is rendered on the receiver, so most local-player features return fixed values.
 */
public class ChromecastPlayerFragment extends Fragment implements FoMediaPlayer, FoCastingController {

    private static final String TAG = "ChromecastPlayerFragment";
    private static final String BUNDLE_KEY_FO_MEDIAPLAYER_PROPERTIES = "BUNDLE_KEY_FO_MEDIAPLAYER_PROPERTIES";

    // X, Y, Width, Height of videoview
    private int mX = 0, mY = 0, mWidth = 100, mHeight = 100;
    /**
     * Screen size captured in onActivityCreated, used by fullscreen when the activity can no
     * longer report one.
     */
    private int[] mDefaultScreenSize;

    private FoMediaPlayerStreamingProfile mFoMediaPlayerStreamingProfile = FoMediaPlayerStreamingProfile.AUTOMATIC;
    private FoMediaPlayerProperties mFoMediaPlayerProperties;
    private RelativeLayout mContainerRelativeView;
    private FrameLayout mContainerFrameLayoutView;
    private RemoteMediaListener mRemoteMediaListener;
    private CastSession mCastSession;
    private MediaRouteSelector mSelector;
    private MediaRouter.RouteInfo mSelectedRouteInfo;
    private MediaRouter mMediaRouter;
    private MediaRouterCallback mMediaRouterCallback;
    /**
     * Routes kept by refreshRoute: those matching the cast context's merged selector, minus local
     * playback. connect, getAvailableDevices and the device-list events all read this list.
     */
    private java.util.List<MediaRouter.RouteInfo> mAvailableRoutes = new ArrayList<>();
    private FoMediaPlayerCallback mFoMediaPlayerCallback;
    /**
     * Last player state seen by refreshPlayerState. Playback callbacks fire only when the remote
     * state differs from this value, so repeated status updates do not repeat events.
     */
    private PlayState mPlayState = PlayState.IDLE;
    /**
     * Written by the poll in updatePlayerStatus, -1 when there is no remote client, and reset to 0
     * when the timer stops.
     */
    private long mPosition = 0;
    private long mDuration = 0;
    private boolean mIsPlaying = false;
    private boolean mIsPaused = false;
    private SessionManagerListener<CastSession> mSessionManagerListener;
    private CastContext mCastContext;
    private FoCastingListener mCastingListener;
    /**
     * Last values sent to mCastingListener. They are compared against new values to suppress
     * duplicate events, and onPause sets them back to null.
     */
    private List<CastingDevice> mLatestCastingDevices = null;
    private CastingSession mLatestCastingSession = null;
    private CastingDevice mLatestCastingDevice = null;
    private CastingConnectionState mLatestCastingConnectionState = null;
    private Runnable mUpdateRunnable;
    private Handler mUpdateHandler;
    /**
     * Final lists handed out directly by getSubtitles and getAudioTracks. Callers see updates made
     * in place by play and setDataFromMediaInfo.
     */
    private final List<FoMediaPlayerSubtitle> mSubtitles = new ArrayList<>();
    private final List<FoMediaPlayerAudioTrack> mAudioTracks = new ArrayList<>();

    public ChromecastPlayerFragment() {
    }

    /**
     * Example use of newInstance:
     * *********************
     * FoMediaPlayerProperties fomediaplayerproperties = new FoMediaPlayerPropertiesBuilder().build(getActivity());
     * fomediaplayerproperties.setPlayerTypeAutomatic(false);
     * mFragment = ChromecastPlayerFragment.newInstance((FoMediaPlayerProperties) fomediaplayerproperties);
     * getSupportFragmentManager().beginTransaction().add(this.mFragment, null).commit();
     * *********************
     */
    public static ChromecastPlayerFragment newInstance(FoMediaPlayerProperties foMediaPlayerProperties) {
        ChromecastPlayerFragment fragment = new ChromecastPlayerFragment();
        Bundle args = new Bundle();
        // The properties travel as a Serializable argument so that onActivityCreated can read them
        // back, including after the fragment is recreated.
        args.putSerializable(BUNDLE_KEY_FO_MEDIAPLAYER_PROPERTIES, foMediaPlayerProperties);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate(Bundle) is called for initialization of the fragment.
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Stored before any layout call, so fullscreen still has a size if getScreenSize later
        // returns null.
        mDefaultScreenSize = Util.getScreenSize(getActivity());
        mFoMediaPlayerProperties = (FoMediaPlayerProperties) this.getArguments().getSerializable(BUNDLE_KEY_FO_MEDIAPLAYER_PROPERTIES);
        mRemoteMediaListener = new RemoteMediaListener();
        mMediaRouter = MediaRouter.getInstance(getActivity());
        mMediaRouterCallback = new MediaRouterCallback();
        // This selector is used only for discovery in onResume. refreshRoute filters routes by the
        // cast context's merged selector instead.
        mSelector = new MediaRouteSelector.Builder()
                .addControlCategory(CastMediaControlIntent.categoryForCast(mFoMediaPlayerProperties.getChromecastApplicationId()))
                .build();
        // Must come before onResume, which registers mSessionManagerListener with the session
        // manager.
        setupCastListener();
        // If getSharedInstance throws, mCastContext stays null: session listening is skipped,
        // refreshRoute keeps no routes, and getCastingConnectionState reports
        // NO_DEVICES_AVAILABLE.
        try {
            this.mCastContext = CastContext.getSharedInstance(getActivity());
            this.mCastSession = this.mCastContext.getSessionManager().getCurrentCastSession();
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not create a cast context or cast session", e);
        }

        // onActivityCreated(Bundle) is an additional initialization after create and dependent on other views in a view hierarchy.
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreateView(LayoutInflater, ViewGroup, Bundle) is an implementation of Inflate a layout for UI representation.
        View rootView = inflater.inflate(R.layout.fragment_chromecastplayer, container, false);
        this.mContainerFrameLayoutView = rootView.findViewById(R.id.chromecastFrameLayoutContainer);
        this.mContainerRelativeView = rootView.findViewById(R.id.chromecastContainer);
        return rootView;
    }

    @Override
    public void onResume() {
        // CALLBACK_FLAG_REQUEST_DISCOVERY asks the router to scan actively while the fragment is
        // resumed. onPause removes the callback, which ends that scan.
        this.mMediaRouter.addCallback(
                mSelector,
                mMediaRouterCallback,
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);

        super.onResume();

        try {
            if (this.mCastContext != null) {
                // The current session is read again because a session may have started or ended
                // while the fragment was paused.
                this.mCastSession = this.mCastContext.getSessionManager().getCurrentCastSession();
                this.mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not create a cast context or cast session", e);
        }

        if (mCastSession != null && mCastSession.isConnected()) {
            RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
            if (remoteMediaClient != null) {
                // Listener registration here covers a session that was already connected before
                // resume. New sessions get the listener in onApplicationConnected.
                remoteMediaClient.addListener(mRemoteMediaListener);
            }
        }

        // Polling runs only between onResume and onPause.
        this.startUpdateTimer();

        if (this.mFoMediaPlayerCallback != null) {
            this.mFoMediaPlayerCallback.onPlayerLifeCycleResume();
        }
    }

    @Override
    public void onPause() {
        // Each registration made in onResume is undone here, so a paused fragment gets no router,
        // session or status callbacks.
        this.mMediaRouter.removeCallback(mMediaRouterCallback);

        super.onPause();

        if (this.mCastContext != null) {
            this.mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
        }

        if (this.mCastSession != null) {
            RemoteMediaClient remoteMediaClient = this.mCastSession.getRemoteMediaClient();
            if (remoteMediaClient != null) {
                if (this.mRemoteMediaListener != null) {
                    remoteMediaClient.removeListener(mRemoteMediaListener);
                }
            }
        }

        // Besides stopping the poll, this sets position and duration to 0 while paused.
        this.stopUpdateTimer();

        // Clear event history
        this.mLatestCastingDevices = null;
        // With these back at null, the first state and device-list events after the next resume
        // are always sent to the listener, because both change checks return true when no earlier
        // value is stored.
        this.mLatestCastingSession = null;
        this.mLatestCastingDevice = null;
        this.mLatestCastingConnectionState = null;

    }

    /**
     * Reads the status once at once, then every 1000 ms. Any earlier runnable is removed first, so
     * calling this twice never leaves two polling loops running.
     */
    private void startUpdateTimer() {
        this.updatePlayerStatus();

        if (this.mUpdateHandler == null) {
            this.mUpdateHandler = new Handler();
        }

        // On the first call mUpdateRunnable is still null, and Handler.removeCallbacks treats that
        // as nothing to remove.
        this.mUpdateHandler.removeCallbacks(this.mUpdateRunnable);
        this.mUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                updatePlayerStatus();
                mUpdateHandler.postDelayed(mUpdateRunnable, 1000L);
            }
        };
        this.mUpdateHandler.postDelayed(this.mUpdateRunnable, 1000L);
    }

    private void stopUpdateTimer() {
        if (this.mUpdateHandler != null) {
            this.mUpdateHandler.removeCallbacks(this.mUpdateRunnable);
        }
        this.mPosition = 0;
        this.mDuration = 0;
    }

    /**
     * Copies position, duration and playing/paused flags from the remote client on the UI thread.
     * This needs an attached activity, since getActivity() is dereferenced directly. With no
     * client, position becomes -1 and playing false, while duration and the paused flag keep their
     * last values.
     */
    private void updatePlayerStatus() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
                if (remoteMediaClient != null) {
                    mPosition = remoteMediaClient.getApproximateStreamPosition();
                    mDuration = remoteMediaClient.getStreamDuration();

                    mIsPlaying = remoteMediaClient.isPlaying();
                    mIsPaused = remoteMediaClient.isPaused();

                } else {
                    mPosition = -1;
                    mIsPlaying = false;
                }
            }
        });
    }

    /**
     * Stores and forwards a state only when a listener is registered. With no listener the stored
     * values stay as they were, so the first event after registration is compared against old
     * values.
     */
    private void castStateChanged(CastingConnectionState connectionState, CastingDevice device, CastingSession session) {
        if (hasCastStateChanged(connectionState, device, session)) {
            if (this.mCastingListener != null) {
                this.mLatestCastingConnectionState = connectionState;
                this.mLatestCastingDevice = device;
                this.mLatestCastingSession = session;

                this.mCastingListener.onCastStateChanged(connectionState, device, session);
            }
        }
    }

    /**
     * Returns true if any stored value is still null, or if any of the three differs by equals.
     * For example, the same device and session with the state going from CONNECTING to CONNECTED
     * gives true.
     */
    private boolean hasCastStateChanged(CastingConnectionState connectionState, CastingDevice device, CastingSession session) {
        if (this.mLatestCastingSession == null || this.mLatestCastingConnectionState == null || this.mLatestCastingDevice == null) {
            return true;
        }
        if (!connectionState.equals(this.mLatestCastingConnectionState)) {
            return true;
        }
        if (!device.equals(this.mLatestCastingDevice)) {
            return true;
        }
        if (!session.equals(this.mLatestCastingSession)) {
            return true;
        }
        return false;
    }

    /**
     * Turns the current routes into devices and sends them only when the set differs from the last
     * one sent. The list is rebuilt only while a listener is registered.
     */
    private void castDeviceListChanged() {
        List<CastingDevice> devices = new ArrayList<>();
        if (this.mCastingListener != null) {

            for (MediaRouter.RouteInfo routeinfo : this.mAvailableRoutes) {
                devices.add(this.routeInfoToCastingDevice(routeinfo));
            }

            if (this.mCastingListener != null) {
                if (this.hasCastDeviceListChanged(devices)) {
                    this.mLatestCastingDevices = devices;
                    this.mCastingListener.onCastDeviceListChanged(devices);
                }
            }
        }
    }

    /**
     * Order is ignored: a stored [A, B] against a new [B, A] counts as unchanged. Only new-in-old
     * containment is checked after the size test, so a new [A, A] against a stored [A, B] also
     * counts as unchanged.
     */
    private boolean hasCastDeviceListChanged(List<CastingDevice> devices) {
        if (this.mLatestCastingDevices == null) {
            return true;
        }
        if (devices.size() != this.mLatestCastingDevices.size()) {
            return true;
        }

        for (CastingDevice d : devices) {
            if (!this.mLatestCastingDevices.contains(d)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only provider-level changes trigger a refresh. Route add, remove, change and select
     * callbacks are left empty, and route selection is picked up later in refreshRoute.
     */
    private final class MediaRouterCallback extends MediaRouter.Callback {
        MediaRouterCallback() {
        }

        @Override
        public void onProviderAdded(MediaRouter router, MediaRouter.ProviderInfo provider) {
            refreshRoute(router);
            refreshPlayerState();
        }

        @Override
        public void onProviderRemoved(MediaRouter router, MediaRouter.ProviderInfo provider) {
            refreshRoute(router);
            refreshPlayerState();
        }

        @Override
        public void onProviderChanged(MediaRouter router, MediaRouter.ProviderInfo provider) {
            refreshRoute(router);
            refreshPlayerState();
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
        }
    }

    /**
     * Each remote status update turns into a full refreshPlayerState pass. The other notifications
     * are ignored.
     */
    private class RemoteMediaListener implements RemoteMediaClient.Listener {

        @Override
        public void onStatusUpdated() {
            refreshPlayerState();
        }

        @Override
        public void onMetadataUpdated() {
        }

        @Override
        public void onQueueStatusUpdated() {
        }

        @Override
        public void onPreloadStatusUpdated() {
        }

        @Override
        public void onSendingRemoteMediaRequest() {
        }

        @Override
        public void onAdBreakStatusUpdated() {
        }
    }

    /**
     * Returns null when there is no session or the session has no media client. Every remote
     * command checks for this first.
     */
    private RemoteMediaClient getRemoteMediaClient() {
        if (mCastSession == null) {
            return null;
        }
        RemoteMediaClient mediaClient = mCastSession.getRemoteMediaClient();
        if (mediaClient == null) {
            return null;
        }
        return mediaClient;
    }

    /**
     * Device id, name and description come from the route. The type is fixed and the version comes
     * from getFoPlayerVersion, which needs the properties set in onActivityCreated.
     */
    private CastingDevice routeInfoToCastingDevice(final MediaRouter.RouteInfo route) {
        return new CastingDevice(
                route.getId(),
                route.getName(),
                route.getDescription(),
                "CHROMECAST",
                this.getFoPlayerVersion()
        );
    }

    /**
     * Linear search by exact id over the routes kept by the last refreshRoute. Returns null if the
     * device is not in that list.
     */
    private MediaRouter.RouteInfo findRoute(final String deviceId) {
        for (MediaRouter.RouteInfo route : this.mAvailableRoutes) {
            if (route.getId().equals(deviceId)) {
                return route;
            }
        }
        return null;
    }

    /**
     * Register a listener to events from the Chromecast API
     */
    @Override
    public void registerCastingStateListener(final FoCastingListener listener) {
        // Holds a single listener: registering again replaces the previous one.
        this.mCastingListener = listener;
    }

    @Override
    public void unregisterCastingStateListener() {
        this.mCastingListener = null;
    }

    /**
     * @return Returns latest cast session or null if no session has occurred
     */
    @Nullable
    @Override
    public CastingSession getCastingSession() {
        // Filled only by castStateChanged while a listener is registered. It is null before the
        // first event and again after onPause.
        return this.mLatestCastingSession;
    }

    /**
     * @return Returns latest cast device or null if no device has occurred
     */
    @Nullable
    @Override
    public CastingDevice getCastingDevice() {
        return this.mLatestCastingDevice;
    }

    /**
     * @return Returns latest cast connection state
     */
    @Override
    public CastingConnectionState getCastingConnectionState() {
        // Maps the framework's cast state onto the library enum, starting from
        // NO_DEVICES_AVAILABLE when there is no cast context. For NOT_CONNECTED it gives
        // DISCONNECTED, unless the last device list sent was empty. A list that is null because it
        // was never sent or was cleared on pause still gives DISCONNECTED.
        CastingConnectionState connectionState = CastingConnectionState.NO_DEVICES_AVAILABLE;
        if (this.mCastContext != null) {
            switch (this.mCastContext.getCastState()) {
                case CastState.NOT_CONNECTED:
                    connectionState = CastingConnectionState.DISCONNECTED;
                    if (this.mLatestCastingDevices != null && this.mLatestCastingDevices.size() == 0) {
                        connectionState = CastingConnectionState.NO_DEVICES_AVAILABLE;
                    }
                    break;
                case CastState.CONNECTING:
                    connectionState = CastingConnectionState.CONNECTING;
                    break;
                case CastState.CONNECTED:
                    connectionState = CastingConnectionState.CONNECTED;
                    break;
                case CastState.NO_DEVICES_AVAILABLE:
                    connectionState = CastingConnectionState.NO_DEVICES_AVAILABLE;
                    break;
            }
        }
        return connectionState;
    }

    /**
     * @return List of Chromecast devices available
     */
    @Override
    public List<CastingDevice> getAvailableDevices() {
        // Builds a new list on every call from the current routes, with no change check and no
        // listener event.
        List<CastingDevice> devices = new ArrayList<>();
        for (MediaRouter.RouteInfo routeinfo : this.mAvailableRoutes) {
            devices.add(routeInfoToCastingDevice(routeinfo));
        }
        return devices;
    }

    /**
     * Connect to a Chromecast device
     */
    @Override
    public void connect(@NonNull final String deviceId) {
        // Ids that are not among the discovered cast routes are ignored without any error.
        MediaRouter.RouteInfo routeInfo = this.findRoute(deviceId);
        if (routeInfo == null) {
            return;
        }
        // Selecting the route that is already selected is skipped. Otherwise the route is selected
        // both through the router and on the RouteInfo, and the session that follows arrives
        // through mSessionManagerListener.
        if (!this.mMediaRouter.getSelectedRoute().getId().equals(routeInfo.getId())) {
            this.mSelectedRouteInfo = routeInfo;
            this.mMediaRouter.selectRoute(routeInfo);
            this.mSelectedRouteInfo.select();
        }
    }

    /**
     * Disconnect from the Chromecast device
     */
    @Override
    public void disconnect() {
        if (this.mCastContext != null) {
            // Passing false to endCurrentSession ends the session without asking the receiver to
            // stop the media it is casting.
            this.mCastContext.getSessionManager().endCurrentSession(false);
        }
        if (this.mCastingListener != null) {
            // Sent right away, whether or not a session existed, and not waiting for the
            // session-ended callback.
            this.mCastingListener.onCastDisconnected();
        }
    }

    /**
     * Play a stream
     */
    @Override
    public void play(final String playUrl) {
        // The old track lists are cleared so that tracks from the previous stream are not offered.
        // setDataFromMediaInfo refills them from the next remote status.
        this.mSubtitles.clear();
        this.mAudioTracks.clear();

        if (this.mFoMediaPlayerCallback != null) {
            // Nothing is loaded here. The receiver loads the stream when setMetadata is called,
            // and the URL comes from the metadata, not from playUrl.
            this.mFoMediaPlayerCallback.requestMetaData();
        }
    }

    /**
     * Play a stream
     */
    @Override
    public void play(final String playUrl, final JSONObject data) {
        // The JSON data is dropped, so this behaves the same as play(String).
        this.play(playUrl);
    }

    /**
     * Play a local file
     */
    @Override
    public void play(@RawRes int localResource) {
        // Not implemented
    }

    /**
     * Play a  download
     */
    @Override
    public void play(Download download) {
        // Not implemented
    }

    @Override
    public boolean pause() {
        // Returns true even when there is no remote client and nothing was paused.
        RemoteMediaClient remoteMediaClient = this.getRemoteMediaClient();
        if (remoteMediaClient != null) {
            remoteMediaClient.pause();
        }
        return true;
    }

    /**
     * Resume after pause
     */
    @Override
    public void resume() {
        RemoteMediaClient remoteMediaClient = this.getRemoteMediaClient();
        // Only a paused receiver is told to play, and only then is onPlaybackStarted reported. A
        // stopped or idle receiver is left as it is.
        if (remoteMediaClient != null && remoteMediaClient.isPaused()) {
            remoteMediaClient.play();
            if (this.mFoMediaPlayerCallback != null) {
                this.mFoMediaPlayerCallback.onPlaybackStarted();
            }
        }
    }

    /**
     * Stop playback on the device
     */
    @Override
    public void stop() {
        RemoteMediaClient remoteMediaClient = this.getRemoteMediaClient();
        if (remoteMediaClient != null) {
            remoteMediaClient.stop();
        }
    }

    /**
     * Change the videoview layout to fullscreen video
     */
    @Override
    public void fullscreen() {
        // Fix position
        this.mX = 0;
        this.mY = 0;
        // Restore screensize, all though the screen orientation may have changed
        int[] screensize = Util.getScreenSize(getActivity());
        // getScreenSize returns null when the activity is gone, and the size saved in
        // onActivityCreated is used instead.
        if (screensize == null) {
            Log.d(TAG, "Could not fetch screen size - parent activity is null");
            screensize = mDefaultScreenSize;
        }
        this.mWidth = screensize[0];
        this.mHeight = screensize[1];

        // Padding is cleared and the container fills its parent. The stored width and height only
        // feed getVideoViewSize.
        this.mContainerFrameLayoutView.setPadding(0, 0, 0, 0);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.mContainerRelativeView.setLayoutParams(lp);
    }

    /**
     * Change the layout of the videoview
     */
    @Override
    public void setVideo(int x, int y, int width, int height) {
        this.mX = x;
        this.mY = y;
        this.mWidth = width;
        this.mHeight = height;

        // Special workaround for y == 0
        int paddingTop = y;
        if (paddingTop == 0) {
            paddingTop = 1;
        }
        this.mContainerFrameLayoutView.setPadding(x, paddingTop, 0, 0);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        this.mContainerRelativeView.setLayoutParams(lp);
    }

    @Override
    public Rect getVideoViewSize() {
        // The four stored values go into the Rect fields in order: left is x, top is y, right is
        // the width, bottom is the height.
        return new Rect(this.mX, this.mY, this.mWidth, this.mHeight);
    }

    /**
     * Register listener for callback events
     */
    @Override
    public void registerFoMediaPlayerCallbackListener(final FoMediaPlayerCallback listener) {
        this.mFoMediaPlayerCallback = listener;
    }

    /**
     * Unregister listener
     */
    @Override
    public void unregisterFoMediaPlayerCallbackListener() {
        this.mFoMediaPlayerCallback = null;
    }

    /**
     * Get version of ChromecastPlayer
     */
    @Override
    public String getFoPlayerVersion() {
        // An empty or null configured version falls back to the fixed default string.
        if (this.mFoMediaPlayerProperties.getFoPlayerVersion() != null && !this.mFoMediaPlayerProperties.getFoPlayerVersion().equals("")) {
            return this.mFoMediaPlayerProperties.getFoPlayerVersion();
        } else {
            return "CHROMECAST_1.0.0";
        }
    }

    /**
     * Get streaming profile
     *
     * @return FoMediaPlayerStreamingProfile
     */
    @Override
    public FoMediaPlayerStreamingProfile getStreamingProfile() {
        return this.mFoMediaPlayerStreamingProfile;
    }

    /**
     * @return Duration of media in millisecond
     */
    @Override
    public long getDuration() {
        return this.mDuration;
    }

    /**
     * @return Position (offset) of media in millisecond
     */
    @Override
    public long getPosition() {
        return this.mPosition;
    }

    /**
     * Set the seek position
     *
     * @param mSec - position in millisecond
     */
    @Override
    public void setPosition(long mSec) {
        // The seek is sent without waiting. getPosition picks up the new offset only on the next
        // poll.
        RemoteMediaClient remoteMediaClient = this.getRemoteMediaClient();
        if (remoteMediaClient != null) {
            MediaSeekOptions seekOptions = new MediaSeekOptions.Builder()
                    .setPosition(mSec)
                    .build();
            remoteMediaClient.seek(seekOptions);
        }
    }

    @Override
    public boolean isPlayerInitialized() {
        return false;
    }

    @Override
    public List<FoMediaPlayerSubtitle> getSubtitles() {
        return this.mSubtitles;
    }

    /**
     * Set subtitles to be shown during playback
     */
    @Override
    public boolean setSubtitles(FoMediaPlayerSubtitle subtitle) {
        try {
            // The id must be the decimal track id created by setDataFromMediaInfo, for example "3"
            // gives track 3. A non-numeric id, a null subtitle or no remote client ends in the
            // catch and returns false.
            long subtitleid = Long.parseLong(subtitle.getId());
            long[] trackids = {subtitleid};
            RemoteMediaClient remoteMediaClient = this.getRemoteMediaClient();
            // The array given to setActiveMediaTracks is the complete set of active track ids, so
            // afterwards only this one track is active.
            remoteMediaClient.setActiveMediaTracks(trackids);

            return true;
        } catch (NumberFormatException | NullPointerException e) {
            Log.e(TAG, "Could not set subtitle: " + subtitle, e);
            return false;
        }
    }

    @Override
    public void setExternalSubtitlePath(String subtitlePath) {
        // do nothing
    }

    @Override
    public boolean disableTeletext() {
        // do nothing
        return false;
    }

    @Override
    public boolean enableTeletext() {
        // do nothing
        return false;
    }

    @Override
    public boolean isSubtitlesSupported() {
        return false;
    }

    @Override
    public void setCustomPlayerProperties(JSONObject json) {
        // do nothing
    }

    @Override
    public void enableSubtitles(boolean enabled) {
        // Enabling does nothing by itself. Disabling sends an empty array, which leaves no media
        // track active at all.
        if (!enabled) {
            RemoteMediaClient remoteMediaClient = this.getRemoteMediaClient();
            if (remoteMediaClient != null) {
                remoteMediaClient.setActiveMediaTracks(new long[]{});
            }
        }
    }

    @Override
    public List<FoMediaPlayerAudioTrack> getAudioTracks() {
        return this.mAudioTracks;
    }

    @Override
    public boolean setAudioTrack(FoMediaPlayerAudioTrack audiotrack) {
        long audiotrackid;
        try {
            // Same id rule as setSubtitles: the id must parse as a long, and a missing track or
            // missing client returns false from the catch.
            audiotrackid = Long.parseLong(audiotrack.getId());
            long[] trackids = {audiotrackid};
            RemoteMediaClient remoteMediaClient = this.getRemoteMediaClient();
            remoteMediaClient.setActiveMediaTracks(trackids);

            return true;
        } catch (NumberFormatException | NullPointerException e) {
            Log.e(TAG, "Could not set audiotrack " + audiotrack, e);
            return false;
        }
    }

    @Override
    public boolean isAudioTracksSupported() {
        return false; // Does not support multiple audiotracks in one player
    }

    @Override
    public boolean isClosedCaptionsSupported() {
        return false; // not supported
    }

    @Override
    public boolean isTimeshiftSupported() {
        return false; // not supported
    }

    @Override
    public void setTvFormat(FoMediaPlayerTVFormat format) {
        // not implemented
    }

    @Override
    public String getAspect() {
        return ""; // not implemented
    }

    @Override
    public float getFramerate() {
        return -1; // not implemented
    }

    @Override
    public boolean rewind(int seconds) {
        return false;
    }

    @Override
    public boolean fastForward(int seconds) {
        return false;
    }

    /**
     * Is player currently playing a stream
     *
     * @return true if playing
     */
    @Override
    public boolean isPlaying() {
        return this.mIsPlaying;
    }

    @Override
    public boolean isPaused() {
        return this.mIsPaused;
    }

    /**
     * Custom build method to enable setting metadata of the mediaplayer resolving start position on live streams.
     */
    @Override
    public void setMetadata(final FoMediaPlayerMetadata metadata, final String logurl) {
        // A null metadata, or a null or empty logurl, is reported to the callback as an error and
        // nothing is sent to the receiver.
        if (metadata == null || logurl == null || logurl.equals("")) {
            Log.e(TAG, "Error - no metadata is set!");
            if (this.mFoMediaPlayerCallback != null) {
                this.mFoMediaPlayerCallback.onPlayerError(FoMediaPlayerError.UNKNOWN, "Chromecast: No valid metadata");
            }
            return;
        }

        // Any current remote media is stopped before the new load.
        this.stop();

        if ("LIVE".equalsIgnoreCase(metadata.getType())) {
            // Live streams are started with position -1
            metadata.setPosition(-1);
        }
        // logurl becomes the load's custom data. buildMediaInfo parses it as JSON, and if that
        // fails an empty object is sent instead. The boolean result is ignored here.
        this.loadRemoteMedia(logurl, metadata);
    }

    /**
     * Returns false without loading when there is no session or no remote client. Otherwise it
     * starts the load and returns true at once, and the result callback only logs whether the load
     * succeeded.
     */
    private boolean loadRemoteMedia(final String customDataStr, final FoMediaPlayerMetadata metaData) {
        if (this.mCastSession == null) {
            Log.d(TAG, "No cast session");
            return false;
        }
        RemoteMediaClient remoteMediaClient = this.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            Log.d(TAG, "No remoteMediaClient");
            return false;
        }

        List<MediaTrack> mediatracks = new ArrayList<>();
        // An empty track list is sent. The receiver's tracks come back later through getMediaInfo
        // and fill the lists in setDataFromMediaInfo.
        MediaInfo mediaInfo = this.buildMediaInfo(metaData.getPlayUrl(), mediatracks, customDataStr, metaData);
        MediaLoadOptions.Builder mediaLoadOptionBuilder = new MediaLoadOptions.Builder();
        mediaLoadOptionBuilder.setAutoplay(metaData.isAutoPlay());
        mediaLoadOptionBuilder.setPlayPosition(metaData.getPosition());
        Log.e(TAG, "Cast: Position: " + metaData.getPosition());
        PendingResult<RemoteMediaClient.MediaChannelResult> pendingResult;

        pendingResult = remoteMediaClient.load(mediaInfo, mediaLoadOptionBuilder.build());

        pendingResult.setResultCallback(new ResultCallback<RemoteMediaClient.MediaChannelResult>() {
            @Override
            public void onResult(RemoteMediaClient.MediaChannelResult result) {
                if (result != null && result.getStatus() != null) {
                    Log.d(TAG, "Result: " + result.getStatus().isSuccess());
                }
            }
        });

        return true;
    }

    /**
     * The type decides stream and metadata kind: LIVE gives a live TV show, NPVR a buffered TV
     * show, PLAYBACK a buffered movie, and any other value or null a buffered generic item.
     */
    private MediaInfo buildMediaInfo(String playUrl, List mediatracks, String customDataStr, FoMediaPlayerMetadata metaData) {
        JSONObject customData = new JSONObject();
        try {
            // When the string is null or not valid JSON the exception is logged and customData
            // stays the empty object made above.
            customData = new JSONObject(customDataStr);
        } catch (JSONException e) {
            Log.e(TAG, "The customDataStr json was syntactically incorrect (1): " + customDataStr);
        }
        int streamType;
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
        String metadataType = metaData.getType();

        // Stream type and metadata type depend on the content type
        if (metadataType != null) {
            if (metadataType.equalsIgnoreCase("LIVE")) {
                streamType = MediaInfo.STREAM_TYPE_LIVE;
                movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_TV_SHOW);
            } else if (metadataType.equalsIgnoreCase("NPVR")) {
                streamType = MediaInfo.STREAM_TYPE_BUFFERED;
                movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_TV_SHOW);
            } else if (metadataType.equalsIgnoreCase("PLAYBACK")) {
                streamType = MediaInfo.STREAM_TYPE_BUFFERED;
                movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            } else {
                streamType = MediaInfo.STREAM_TYPE_BUFFERED;
            }
        } else {
            streamType = MediaInfo.STREAM_TYPE_BUFFERED;
        }

        // Set metadata
        if (metaData.getDescription() != null) {
            movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, metaData.getDescription());
        }
        movieMetadata.putString(MediaMetadata.KEY_TITLE, metaData.getTitle());

        // Images
        if (metaData.getImages().getPrimaryImage() != null) {
            movieMetadata.addImage(new WebImage(Uri.parse(metaData.getImages().getPrimaryImage())));
        }
        if (metaData.getImages().getSecondaryImage() != null) {
            movieMetadata.addImage(new WebImage(Uri.parse(metaData.getImages().getSecondaryImage())));
        }

        String contentType;
        // The content type is taken first from the metadata, then from the URL's file extension.
        // For example, an empty metadata type and an unknown extension fall through to DASH.
        if (metaData.getContentType() != null && !"".equals(metaData.getContentType())) {
            contentType = metaData.getContentType();
        } else if (Util.getMimeTypeFromFileExtension(playUrl) != null) {
            contentType = Util.getMimeTypeFromFileExtension(playUrl);
        } else {
            // otherwise default to dash
            contentType = "application/dash+xml";
        }

        // The stream duration is sent as 0, so getDuration relies on what the receiver later
        // reports through the poll.
        return new MediaInfo.Builder(playUrl)
                .setStreamType(streamType)
                .setMetadata(movieMetadata)
                .setStreamDuration(0)
                .setContentType(contentType)
                .setMediaTracks(mediatracks)
                .setCustomData(customData)
                .build();
    }

    @Override
    public void debug(boolean debug) {

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent kEvent) {
        return false;
    }

    @Override
    public void setStreamingProfile(FoMediaPlayerStreamingProfile profile) {
        // not implemented
    }

    @Override
    public String getIPTVNetworkID(Context ctx) {
        // not implemented
        return "";
    }

    @Override
    public String getOttNetworkId(Context ctx) {
        // not implemented
        return "";
    }

    @Override
    public String getEncoding() {
        // not implemented
        return "";
    }

    @Override
    public String getPlayerVersion() {
        // Fixed text naming the cast libraries, separate from getFoPlayerVersion.
        return "play-services-cast-framework:17.0.0, androidx.mediarouter:mediarouter:1.0.0";
    }

    @Override
    public boolean isTeletextInStream() {
        return false;
    }

    @Override
    public boolean toggleTeletext() {
        return false;
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        //not implemented
    }

    /**
     * The routes are rebuilt from scratch on every provider change. With no cast context every
     * route is rejected, so the device list becomes empty.
     */
    private void refreshRoute(MediaRouter router) {
        this.mAvailableRoutes.clear();
        List<MediaRouter.RouteInfo> infos = router.getRoutes();
        for (MediaRouter.RouteInfo info : infos) {
            if (this.mCastContext != null && info.matchesSelector(this.mCastContext.getMergedSelector())) {
                if (info.getPlaybackType() != MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL) {
                    this.mAvailableRoutes.add(info);
                }
            }
        }

        // The device-list event goes out before mSelectedRouteInfo is brought in line with the
        // router below.
        this.castDeviceListChanged();

        MediaRouter.RouteInfo selectedRouteInfo = this.mMediaRouter.getSelectedRoute();
        // Keeps mSelectedRouteInfo equal to the router's current selection, which becomes the
        // default route after a disconnect. refreshPlayerState checks for that default route.
        if (!selectedRouteInfo.equals(this.mSelectedRouteInfo)) {
            this.mSelectedRouteInfo = selectedRouteInfo;
        }
    }

    /**
     * Returns media.castingMediaId from the JSON, or "" when the key is missing, has the wrong
     * type, or the input is null, since every exception is caught.
     */
    private String getCastingMediaId(JSONObject mediainfo) {
        try {
            if (mediainfo.has("media")) {
                return mediainfo.getJSONObject("media").getString("castingMediaId");
            }
        } catch (Exception e) {
            // do nothing
        }
        return "";
    }

    /**
     * Track ids are turned into strings, for example 3 becomes "3", so that setSubtitles and
     * setAudioTrack can parse them back. Languages are copied and the boolean is always false.
     */
    private void setDataFromMediaInfo(MediaInfo mediaInfo) {
        if (mediaInfo == null) {
            return;
        }

        List<FoMediaPlayerSubtitle> newSubtitles = new ArrayList<>();
        List<FoMediaPlayerAudioTrack> newAudiotracks = new ArrayList<>();

        List<MediaTrack> mediatracks = mediaInfo.getMediaTracks();
        if (mediatracks == null) {
            // When the media has no track list, both stored lists keep their previous contents.
            return;
        }

        for (MediaTrack mediatrack : mediatracks) {
            if (mediatrack.getType() == MediaTrack.TYPE_AUDIO) {
                FoMediaPlayerAudioTrack foMediaPlayerAudioTrack = new FoMediaPlayerAudioTrack(
                        mediatrack.getLanguage(),
                        false,
                        "" + mediatrack.getId(),
                        "" + mediatrack.getId()
                );
                newAudiotracks.add(foMediaPlayerAudioTrack);
            } else if (mediatrack.getType() == MediaTrack.TYPE_TEXT) {
                FoMediaPlayerSubtitle foMediaPlayerSubtitle = new FoMediaPlayerSubtitle(
                        mediatrack.getLanguage(),
                        false,
                        "" + mediatrack.getId(),
                        "" + mediatrack.getId()
                );
                newSubtitles.add(foMediaPlayerSubtitle);
            }
        }

        // Each list is replaced only when its contents differ by equals. Only a changed subtitle
        // list is reported, with -1 as the second argument.
        if (!newAudiotracks.equals(mAudioTracks)) {
            mAudioTracks.clear();
            mAudioTracks.addAll(newAudiotracks);
        }

        if (!newSubtitles.equals(mSubtitles)) {
            mSubtitles.clear();
            mSubtitles.addAll(newSubtitles);
            if (mFoMediaPlayerCallback != null)
                mFoMediaPlayerCallback.onSubtitlesUpdated(mSubtitles, -1);
        }
    }

    /**
     * Runs on every remote status update, provider change and session event. It sends playback
     * callbacks for state changes and then a possibly-changed cast state to the listener.
     */
    private void refreshPlayerState() {
        RemoteMediaClient remoteMediaClient = this.getRemoteMediaClient();
        if (remoteMediaClient != null) {
            // A session to a Chromecast has been established

            switch (remoteMediaClient.getPlayerState()) {
                case MediaStatus.PLAYER_STATE_UNKNOWN:
                    Log.e(TAG, "PLAYER_STATE_UNKNOWN");
                    break;
                case MediaStatus.PLAYER_STATE_PLAYING:
                    if (this.mPlayState != PlayState.PLAYING) {
                        // Chromecast was not playing before and is now playing
                        if (this.mFoMediaPlayerCallback != null) {
                            // Issue buffering-ended, onStreamOpened and onPlaybackStarted
                            this.mFoMediaPlayerCallback.onPlayerBufferingEnded();
                            // The three events go out together only on a change into PLAYING. For
                            // example, two PLAYING updates in a row produce them once.
                            this.mFoMediaPlayerCallback.onStreamOpened();
                            this.mFoMediaPlayerCallback.onPlaybackStarted();
                        }
                    }
                    this.mPlayState = PlayState.PLAYING;
                    break;
                case MediaStatus.PLAYER_STATE_PAUSED:
                    if (this.mPlayState != PlayState.PAUSED) {
                        // Chromecast was not paused before and is now paused
                        if (this.mFoMediaPlayerCallback != null) {
                            this.mFoMediaPlayerCallback.onPlaybackPaused();
                        }
                    }
                    this.mPlayState = PlayState.PAUSED;
                    break;
                case MediaStatus.PLAYER_STATE_IDLE:
                    if (this.mPlayState != PlayState.IDLE) {
                        // Chromecast stopped playing the stream
                        if (this.mFoMediaPlayerCallback != null) {
                            this.mFoMediaPlayerCallback.onPlaybackStopped();

                            // Report completion or error depending on the idle reason
                            MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
                            if (mediaStatus != null) {
                                int idleReason = mediaStatus.getIdleReason();
                                if (idleReason == MediaStatus.IDLE_REASON_ERROR) {
                                    this.mFoMediaPlayerCallback.onPlayerError(FoMediaPlayerError.UNKNOWN, "MediaStatus.IDLE_REASON_ERROR");
                                } else if (idleReason == MediaStatus.IDLE_REASON_FINISHED) {
                                    this.mFoMediaPlayerCallback.onCompletion();
                                }
                            } else {
                                this.mFoMediaPlayerCallback.onPlayerError(FoMediaPlayerError.UNKNOWN, "MediaStatus is null");
                            }
                        }
                    }
                    this.mPlayState = PlayState.IDLE;
                    break;
                case MediaStatus.PLAYER_STATE_BUFFERING:
                    if (this.mPlayState != PlayState.BUFFERING) {
                        if (this.mFoMediaPlayerCallback != null) {
                            this.mFoMediaPlayerCallback.onPlayerBuffering(0);
                        }
                    }
                    this.mPlayState = PlayState.BUFFERING;
                    break;
            }

            // Without a selection recorded by connect or refreshRoute, the router's default route
            // is used as the device.
            MediaRouter.RouteInfo routeInfo = this.mSelectedRouteInfo;
            if (routeInfo == null) {
                routeInfo = this.mMediaRouter.getDefaultRoute();
            }
            JSONObject customData = new JSONObject();
            com.google.android.gms.cast.MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
            if (mediaInfo != null) {
                // Custom data comes from the loaded media, which is the parsed logurl object sent
                // by loadRemoteMedia, so the session event carries it back.
                customData = mediaInfo.getCustomData();

                // Extract audiotracks and subtitles
                this.setDataFromMediaInfo(mediaInfo);
            }

            CastingDevice castingDevice = routeInfoToCastingDevice(routeInfo);
            CastingSession castingSession = new CastingSession(this.mPlayState, customData);
            // getCastingConnectionState is read fresh from the cast context, and castStateChanged
            // drops the event when all three values equal the last ones sent.
            this.castStateChanged(this.getCastingConnectionState(), castingDevice, castingSession);

        } else {
            // A session to a Chromecast does not exist (any more)

            if (this.mPlayState != PlayState.IDLE) {
                if (this.mFoMediaPlayerCallback != null) {
                    this.mFoMediaPlayerCallback.onPlaybackStopped();
                }
            }

            this.mPlayState = PlayState.IDLE;

            MediaRouter.RouteInfo routeInfo = this.mSelectedRouteInfo;
            if (routeInfo == null) {
                routeInfo = this.mMediaRouter.getDefaultRoute();
            }
            CastingDevice castingDevice = routeInfoToCastingDevice(routeInfo);
            CastingSession castingSession = new CastingSession(this.mPlayState, new JSONObject());
            this.castStateChanged(this.getCastingConnectionState(), castingDevice, castingSession);

            // If the connected route is default this signals that the connection has shut down from the Chromecast
            if (routeInfo.isDefault()) {
                if (this.mCastingListener != null) {
                    this.mCastingListener.onCastDisconnected();
                }
            }
        }
    }

    /**
     * Must run before onResume registers the listener. Start, resume, end, failure, ending and
     * suspension are all reduced to connected or disconnected, while starting and resuming are
     * ignored.
     */
    private void setupCastListener() {
        this.mSessionManagerListener = new SessionManagerListener<CastSession>() {

            @Override
            public void onSessionEnded(CastSession session, int error) {
                onApplicationDisconnected(session);
            }

            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                onApplicationConnected(session);
            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                onApplicationDisconnected(session);
            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                onApplicationConnected(session);
            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                onApplicationDisconnected(session);
            }

            @Override
            public void onSessionStarting(CastSession session) {
            }

            @Override
            public void onSessionEnding(CastSession session) {
                // Ending is treated as disconnected already, so the listener is detached before
                // the session finishes.
                onApplicationDisconnected(session);
            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {
            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
                Log.d(TAG, "onSessionSuspended: " + reason + " " + (mFoMediaPlayerCallback != null));

                if (mFoMediaPlayerCallback != null) {
                    // A suspension reaches the player callback as an IO error, then follows the
                    // normal disconnect path.
                    mFoMediaPlayerCallback.onPlayerError(FoMediaPlayerError.IO_EXCEPTION, "onSessionSuspended. Reason: " + reason);
                }
                onApplicationDisconnected(session);
            }

            private void onApplicationConnected(CastSession castSession) {
                // The new session must be stored before getRemoteMediaClient, which reads
                // mCastSession.
                mCastSession = castSession;

                RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
                if (remoteMediaClient != null) {
                    remoteMediaClient.addListener(mRemoteMediaListener);
                }

                refreshPlayerState();
            }

            private void onApplicationDisconnected(CastSession castSession) {
                // The ending session is kept as current, so its client can still be found and have
                // the listener removed before the refresh reads its state.
                mCastSession = castSession;

                RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
                if (remoteMediaClient != null) {
                    remoteMediaClient.removeListener(mRemoteMediaListener);
                }

                refreshPlayerState();
            }
        };
    }
}
