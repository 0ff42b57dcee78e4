/*
 * Plays a downloaded item full-screen through a media player fragment, shows a tap-to-toggle
 * control overlay, and writes playback state back to the download record. onCreate reads the
 * Download from the intent, hands the stored track names to the player view model, wires the
 * controls and hosts the player fragment. As the player's callback listener, this activity starts
 * playback when the player lifecycle resumes and loads tracks and the saved position when the
 * stream opens. Between onResume and onPause a main-looper runnable polls the player once per
 * second to move the seek bar and record the last position, which onStop and onCompletion persist
 * through the list view model. Delayed handlers hide the overlay after five seconds and use up one
 * playback after thirty seconds unless the activity stops first.
 */
package com.evlazo.android.offline

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.evlazo.android.R
import com.evlazo.android.fokusonlibrary.api.ApplicationController
import com.evlazo.android.fokusonlibrary.api.DownloadController
import com.evlazo.android.fokusonlibrary.model.Download
import com.evlazo.android.service.DownloadForegroundService
import com.evlazo.fokuson.mediaplayer.FoMediaPlayer
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerAudioTrack
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerCallback
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerError
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerSubtitle
import com.evlazo.fokuson.mediaplayer.fragment.FoMediaPlayerFragment
import com.evlazo.fokuson.widgetportal.model.AdSession
import org.json.JSONObject

/**
 * Audio and subtitles are taken from shared prefs on init.
 * As soon as Audio and/or Subtitle tracks are available, they will be observed. If the user selects one of them
 * the track will be set immediately by using the mediaplayer library. This also applies to the preselected ones.
 *
 * Every time the user selects an audio/subtitle track, the name of the track will be saved to the shared prefs.
 */
class OfflinePlayerActivity : AppCompatActivity(), FoMediaPlayerCallback {

    private val TAG = OfflinePlayerActivity::class.java.simpleName

    private val TAG_FRAGMENT_MEDIAPLAYER = "FRAGMENT_TAG_MEDIAPLAYER"
    private val TAG_FRAGMENT_AUDIOSUBTITLE = "TAG_FRAGMENT_AUDIOSUBTITLE"

    /**
     * Milliseconds before the overlay hides itself; both showHideControls and seek-bar release
     * start this timer.
     */
    private val DELAY_HIDE_OVERLAY = 5000L
    /**
     * Milliseconds the activity must stay started before one playback is counted; onStop cancels
     * the pending decrement, so leaving earlier costs nothing.
     */
    private val DELAY_DECREMENT_NUMBER_OF_PLAYBACKS_LEFT_DELAY = 30000L

    /**
     * Despite the key names, the stored values are track names, because the observers write
     * subtitle.name and audioTrack.name.
     */
    private val SHARED_PREF_SUBTITLE_NAME = "OFFLINE_SUBTITLE_ID"
    private val SHARED_PREF_AUDIOTRACK_NAME = "OFFLINE_AUDIOTRACK_ID"

    // needed for shared_prefs in onCreate
    private var mApplicationController: ApplicationController = ApplicationController.getInstance(this@OfflinePlayerActivity)

    /**
     * The player view model holds the track lists, the current selections and the panel-visibility
     * flag; the list view model is only used here to persist the Download through updateDownload.
     */
    private val offlinePlayerViewModel by viewModels<OfflinePlayerViewModel>()
    private val offlineListViewModel by viewModels<OfflineListViewModel>()

    /**
     * Makes onStreamOpened apply the saved position only the first time, so a later stream open
     * keeps the current position.
     */
    private var mInitWithPosition = true

    private var mLocalFoMediaPlayerFragment: FoMediaPlayerFragment? = null
    private lateinit var mAudioSubtitleContainer: View


    private var mFoMediaPlayer: FoMediaPlayer? = null

    /**
     * Mirrors the last argument given to showHideControls; a tap on the player view toggles it.
     */
    private var mControlsVisible = false
    private lateinit var mSubtitleButton: ImageButton
    private lateinit var mPlayerMainView: View
    private lateinit var mPlayerControlOverlay: View
    /**
     * Recreated on each show and on seek-bar release, so it is null until the overlay first shows
     * or the seek bar is first released.
     */
    private var mShowOverlayHandler: Handler? = null
    private lateinit var mPositionHandler: Handler

    private lateinit var mPositionTv: TextView
    private lateinit var mDurationTv: TextView
    private lateinit var mPlayPauseButton: ImageButton
    private lateinit var mBackButton: ImageButton
    private lateinit var mSeekBar: SeekBar

    /**
     * Both values are in milliseconds; mLastPosition starts at the position saved in the download.
     */
    private var mDuration = 0L
    private var mLastPosition = 0L

    private lateinit var mDownload: Download

    private lateinit var mDownloadController: DownloadController
    private lateinit var mTitleTv: TextView

    private var mSubitleNameFromSharedPrefs = ""
    private var mAudioTrackNameFromSharedPrefs = ""
    /**
     * A selection with this name turns subtitles off, or leaves the audio track unchanged; either
     * way the name is still stored.
     */
    private val SUBTITLEAUDIOTRACK_NONE = "None"

    // handler to decrement number of playbacks left after a specific amount of time
    // (see DELAY_DECREMENT_NUMBER_OF_PLAYBACKS_LEFT_DELAY)
    private var mDecrementCounterHandler: Handler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offline_player)

        mApplicationController = ApplicationController.getInstance(this)

        //restore the names of the last selected subtitle and audio track
        mSubitleNameFromSharedPrefs = mApplicationController.getString(SHARED_PREF_SUBTITLE_NAME, "")
        mAudioTrackNameFromSharedPrefs = mApplicationController.getString(SHARED_PREF_AUDIOTRACK_NAME, "")

        // The stored names reach the view model before the player fragment exists, so they are
        // already set when onStreamOpened and onSubtitlesUpdated supply the track lists.
        offlinePlayerViewModel.setDefaultSubtitleName(mSubitleNameFromSharedPrefs)
        offlinePlayerViewModel.setDefaultAudioTrackName(mAudioTrackNameFromSharedPrefs)

        mSubtitleButton = findViewById(R.id.subtitleButton)
        mDownloadController = DownloadController.getInstance(this@OfflinePlayerActivity, DownloadForegroundService::class.java)
        mAudioSubtitleContainer = findViewById(R.id.fragment_audiosubtitle_container)
        mPlayerMainView = findViewById(R.id.player_main_view)
        mPlayerMainView.setOnClickListener {
            //do not show/hide overlay if we are inside an underlying subtitle fragment
            if (offlinePlayerViewModel.showSubtitleFragment.value == false) {
                showHideControls(!mControlsVisible)
            }
        }
        mPlayerControlOverlay = findViewById(R.id.fragment_background_controls_overlay)
        mSubtitleButton.setOnClickListener {
            // Only the flag changes here; the showSubtitleFragment observer below adds the panel
            // fragment.
            offlinePlayerViewModel.showSubtitleFragment.value = true
            showHideControls(false)
        }
        mSeekBar = findViewById(R.id.seekBar)
        // The seek bar counts whole seconds, because onStreamOpened sets its max to duration /
        // 1000; releasing it at progress 95 calls setPosition(95000).
        mSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekbar: SeekBar?, currentValue: Int, fromUser: Boolean) {
                // Runs for user drags and for updates from the position runnable alike;
                // formatElapsedTime takes seconds, so 95 shows as 01:35.
                val positionFormated = DateUtils.formatElapsedTime(currentValue.toLong())
                mPositionTv.text = positionFormated

            }

            override fun onStartTrackingTouch(seekbar: SeekBar?) {
                // While this is true the position runnable leaves the seek bar and position label
                // alone, so a drag is not overwritten each second.
                mTrackProgressing = true

                //stop hiding the overlay while the track is progressing
                mShowOverlayHandler?.removeCallbacksAndMessages(null)
            }

            override fun onStopTrackingTouch(seekbar: SeekBar?) {
                mTrackProgressing = false

                //set the position to the mediaplayer first.
                //The seekbar is updated by the position runnable while playing
                mFoMediaPlayer?.setPosition(seekbar?.progress?.toLong()?.times(1000) ?: 0)

                //restart hide overlay counter
                mShowOverlayHandler = Handler(Looper.getMainLooper())
                mShowOverlayHandler?.postDelayed({ showHideControls(false) }, DELAY_HIDE_OVERLAY)
            }
        })

        mPositionHandler = Handler(Looper.getMainLooper())

        mPositionTv = findViewById(R.id.positionTextView)
        mDurationTv = findViewById(R.id.durationTextView)
        // The intent must carry a Serializable Download under "DOWNLOAD"; the cast throws if it is
        // missing or of another type.
        mDownload = intent.getSerializableExtra("DOWNLOAD") as Download
        mLastPosition = mDownload.lastPosition

        mPlayPauseButton = findViewById(R.id.playPauseStreamButton)
        mPlayPauseButton.setOnClickListener {
            // A null player counts as not paused, so the tap goes to the pause branch, which does
            // nothing on the player but still switches the icon to play.
            val paused = mFoMediaPlayer?.isPaused ?: false
            if (paused) {
                mFoMediaPlayer?.resume()
                mPlayPauseButton.setImageResource(R.drawable.ic_baseline_pause_24)
            } else {
                mFoMediaPlayer?.pause()
                mPlayPauseButton.setImageResource(R.drawable.ic_baseline_play_arrow_24)
            }
        }

        mBackButton = findViewById(R.id.backButton)
        mBackButton.setOnClickListener {
            mFoMediaPlayer?.stop()
            finish()
        }
        mTitleTv = findViewById(R.id.title)
        mTitleTv.text = mDownload.getTitle()

        // The returned fragment also serves as the FoMediaPlayer used for every playback command
        // in this activity.
        mLocalFoMediaPlayerFragment = getLocalMediaPlayerFragment()
        mFoMediaPlayer = mLocalFoMediaPlayerFragment
        mPositionHandler = Handler(Looper.getMainLooper())

        // Each selected subtitle is applied to the player first and then stored under its name for
        // the next launch.
        offlinePlayerViewModel.mutableLiveDataSelectedSubtitle.observe(this,
            Observer { subtitle ->
                //set subtitle in the controller. this goes to the underlying SDK method
                if (subtitle.name == SUBTITLEAUDIOTRACK_NONE) {
                    mFoMediaPlayer?.enableSubtitles(false)
                } else {
                    mFoMediaPlayer?.enableSubtitles(true)
                    mFoMediaPlayer?.setSubtitles(subtitle)

                }
                mApplicationController.putString(SHARED_PREF_SUBTITLE_NAME, subtitle.name)
            })

        offlinePlayerViewModel.mutableLiveDataSelectedAudioTrack.observe(this,
            Observer { audioTrack ->
                if (audioTrack.name != SUBTITLEAUDIOTRACK_NONE) {
                    mFoMediaPlayer?.setAudioTrack(audioTrack)
                }
                mApplicationController.putString(SHARED_PREF_AUDIOTRACK_NAME, audioTrack.name)
            })

        // Each true value adds a new panel fragment with a back-stack entry; a false value removes
        // the fragment found by tag and commits nothing if none is found.
        offlinePlayerViewModel.showSubtitleFragment.observe(this, { showSubtitleFragment ->
            //hide controls in all cases
            showHideControls(false)

            if (showSubtitleFragment) {
                val offlineAudioSubtitleFragment =
                    OfflineAudioSubtitleFragment.newInstance()

                mAudioSubtitleContainer.visibility =
                    View.VISIBLE
                supportFragmentManager.beginTransaction().apply {
                    add(R.id.fragment_audiosubtitle_container, offlineAudioSubtitleFragment, TAG_FRAGMENT_AUDIOSUBTITLE)
                    addToBackStack(null)
                    commitAllowingStateLoss()
                }
            } else {
                mAudioSubtitleContainer.visibility =
                    View.GONE
                val audioSubtitleFragment = supportFragmentManager.findFragmentByTag(TAG_FRAGMENT_AUDIOSUBTITLE)
                supportFragmentManager.beginTransaction().apply {
                    audioSubtitleFragment?.let {
                        remove(it)
                        commitAllowingStateLoss()
                    }
                }
            }
        })

        // A timestamp of -1 means the download has never been played; it is set only when a
        // validity period after first playback exists, so with validity -1 the timestamp stays -1.
        if (mDownload.firstPlaybackTimestamp == -1L) {
            //set the first playback timestamp, because the validity after the first playback has been set
            //and the user is now playing the offline stream for the first time
            if (mDownload.validityAfterFirstPlayback > -1L) {
                mDownload.firstPlaybackTimestamp = System.currentTimeMillis()
                offlineListViewModel.updateDownload(mDownload)
            }
        }

        // handler to decrement the number of playbacks left after a specific amount of time (see above)
        mDecrementCounterHandler = Handler(Looper.getMainLooper())
        mDecrementCounterHandler?.postDelayed({
            // The check keeps the counter from dropping below zero; a count of 1 becomes 0 and is
            // saved, while 0 stays 0 and nothing is written.
            if (mDownload.numberOfPlaybacksLeft > 0) {
                mDownload.numberOfPlaybacksLeft = mDownload.numberOfPlaybacksLeft - 1
                offlineListViewModel.updateDownload(mDownload)
            }
        }, DELAY_DECREMENT_NUMBER_OF_PLAYBACKS_LEFT_DELAY)

        // The activity always starts with the overlay hidden.
        showHideControls(false)
    }

    /**
     * Set only while the user drags the seek bar, and cleared on release and in onPause.
     */
    private var mTrackProgressing = false

    /**
     * Reposts itself every 1000 ms on mPositionHandler until onPause removes it; the player
     * reports milliseconds, so position 125400 gives progress 125 and the label 02:05.
     */
    private val updatePositionRunnable: Runnable = object : Runnable {
        override fun run() {
            if (!mTrackProgressing) {
                mSeekBar.progress = mFoMediaPlayer?.position?.div(1000)?.toInt() ?: 0
            }

            // Positions up to 5000 ms are not stored, so an early exit keeps the previously saved
            // value. For example, leaving at 4000 ms leaves mLastPosition at the saved position, or
            // at the last position seen after the first 5 seconds.
            if ((mFoMediaPlayer?.position ?: 0L) > 5000) { //don't do position save in the first 5 seconds
                mLastPosition = mFoMediaPlayer?.position ?: 0
            }
            // Refreshed on each tick so onStop can save it; it becomes 0 while there is no player.
            mDuration = mFoMediaPlayer?.duration ?: 0L
            val positionFormated = DateUtils.formatElapsedTime(mFoMediaPlayer?.position?.div(1000) ?: 0L)
            val durationFormated = DateUtils.formatElapsedTime(mFoMediaPlayer?.duration?.div(1000) ?: 0L)
            if (!mTrackProgressing) {
                mPositionTv.text = positionFormated
            }
            mDurationTv.text = durationFormated
            mPositionHandler.postDelayed(this, 1000)
        }
    }

    override fun onResume() {
        super.onResume()
        keepScreenOn(true)

        // Starts the one-second loop; onPause removes it, so one loop runs per resumed period.
        mPositionHandler.post(updatePositionRunnable)
    }

    override fun onPause() {
        super.onPause()
        keepScreenOn(false)
        mPositionHandler.removeCallbacks(updatePositionRunnable)
        // Cleared so the seek bar updates again after resuming, even if the pause interrupted a
        // drag.
        mTrackProgressing = false
    }

    override fun onStop() {
        super.onStop()
        // mLastPosition is the saved position, 0 after completion, or the last position past 5 seconds.
        mDownload.setLastPosition(mLastPosition)
        // The duration is written only once known, so a zero reading does not overwrite the stored
        // duration.
        if (mDuration > 0) {
            mDownload.setDuration(mDuration)
        }
        offlineListViewModel.updateDownload(mDownload)

        // Cancels the playback decrement when the activity stops before the thirty seconds are up.
        mDecrementCounterHandler?.removeCallbacksAndMessages(null)

        // The activity finishes whenever it stops, so returning to the content needs a new launch,
        // which reads the position saved above.
        finish()
    }

    /**
     * Uses the framework fragmentManager, not the supportFragmentManager that holds the
     * audio/subtitle panel, so the tag lookup only sees fragments added through it. An existing
     * tagged player fragment is reused; otherwise a new one is built from the controller's
     * properties with the custom configuration below.
     */
    protected fun getLocalMediaPlayerFragment(): FoMediaPlayerFragment? {
        var fragment: FoMediaPlayerFragment? = null
        val ft = fragmentManager.beginTransaction()
        if (fragmentManager.findFragmentByTag(TAG_FRAGMENT_MEDIAPLAYER) == null) {
            val foMediaPlayerProperties = mApplicationController.foMediaPlayerProperties
            foMediaPlayerProperties.buildTime = "2024-03-14T12:20Z"
            foMediaPlayerProperties.setCustomConfiguration(getFoMediaPlayerCustomConfiguration().toString())
            fragment = FoMediaPlayerFragment.newInstance(foMediaPlayerProperties)
        } else {
            fragment = fragmentManager.findFragmentByTag(TAG_FRAGMENT_MEDIAPLAYER) as FoMediaPlayerFragment
        }
        // Registration runs for a reused fragment too, because its callbacks start playback and
        // report tracks to this activity.
        fragment!!.registerFoMediaPlayerCallbackListener(this)
        ft.replace(R.id.fragment_mediaplayer_container, fragment, TAG_FRAGMENT_MEDIAPLAYER)
        ft.commitAllowingStateLoss()
        return fragment
    }

    private fun keepScreenOn(screenOn: Boolean) {
        // Wrapped in runOnUiThread so window flags change on the UI thread; the screen stays on
        // only while the activity is resumed.
        runOnUiThread {
            if (screenOn) {
                //Keep the screen turned on.
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                //End Keep the screen turned on.
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    @Suppress("DEPRECATION")
    protected fun setImmersiveMode() {
        mFoMediaPlayer?.fullscreen() //enter fullscreen
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LOW_PROFILE or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }


    /**
     * The eight overlay views always switch together between VISIBLE and GONE; showing also
     * restarts the five-second auto-hide timer.
     */
    protected fun showHideControls(show: Boolean) {
        mControlsVisible = show

        if (show) {
            //start a 5 secs counter, to hide the overlay automatically
            mShowOverlayHandler?.removeCallbacksAndMessages(null)
            mShowOverlayHandler = Handler(Looper.getMainLooper())
            mShowOverlayHandler?.postDelayed({ showHideControls(false) }, DELAY_HIDE_OVERLAY)

            mSubtitleButton.visibility = View.VISIBLE
            mSeekBar.visibility = View.VISIBLE
            mPositionTv.visibility = View.VISIBLE
            mDurationTv.visibility = View.VISIBLE
            mPlayPauseButton.visibility = View.VISIBLE
            mBackButton.visibility = View.VISIBLE
            mPlayerControlOverlay.visibility = View.VISIBLE
            mTitleTv.visibility = View.VISIBLE
        } else {
            mSubtitleButton.visibility = View.GONE
            mSeekBar.visibility = View.GONE
            mPositionTv.visibility = View.GONE
            mDurationTv.visibility = View.GONE
            mPlayPauseButton.visibility = View.GONE
            mBackButton.visibility = View.GONE
            mPlayerControlOverlay.visibility = View.GONE
            mTitleTv.visibility = View.GONE
        }
    }

    //FoMediaPlayerCallback

    override fun onPlayerLifeCycleResume() {
        Log.e(TAG, "Offline: onPlayerLifeCycleResume")
        // Playback starts from here, so each player lifecycle resume enters immersive mode and
        // calls play with the download again.
        setImmersiveMode()

        mFoMediaPlayer?.play(mDownload)
    }


    /**
     * The activity takes no action for these player and ad events.
     */
    override fun onPlaybackStarted() {}
    override fun onPlaybackPaused() {}
    override fun onPlaybackStopped() {}
    override fun onPlaybackStop() {}
    override fun onAdStart(jsonObject: JSONObject?) {}
    override fun onAdEnd(jsonObject: JSONObject?) {}
    override fun onAdSession(adSession: AdSession?, jsonObject: JSONObject?) {}
    override fun onAdBreakStart(jsonObject: JSONObject?) {}
    override fun onAdBreakEnd(jsonObject: JSONObject?) {}
    override fun onDebug(info: String?) {}

    override fun requestMetaData() {
    }

    override fun onMediaPlayerReady(genericPlayer: Any?) {}

    override fun onPlayerError(foMediaError: FoMediaPlayerError?, internalErrorDescription: String?) {
        // The listed errors are shown by name; any other value, null included, is shown as
        // UNKNOWN. finish() then leads to onStop, which saves the position.
        when (foMediaError) {
            FoMediaPlayerError.IO_EXCEPTION, FoMediaPlayerError.STREAMING_FORMAT_ERROR, FoMediaPlayerError.BEHIND_LIVE_WINDOW_EXCEPTION, FoMediaPlayerError.ENCRYPTION_ERROR, FoMediaPlayerError.INITIALIZING_FAILED, FoMediaPlayerError.MISSING_PLAYER_SUPPORT, FoMediaPlayerError.INTERNAL, FoMediaPlayerError.TIMEOUT_EXCEPTION, FoMediaPlayerError.ENCRYPTION_ERROR_IO_EXCEPTION, FoMediaPlayerError.DRM_KEY_STATUS, FoMediaPlayerError.INSECURE_DEVICE, FoMediaPlayerError.UNKNOWN -> Toast.makeText(applicationContext, getString(R.string.mediaplayer_error_title) + " (" + foMediaError + ")", Toast.LENGTH_SHORT).show()
            else -> Toast.makeText(applicationContext, getString(R.string.mediaplayer_error_title) + " (" + FoMediaPlayerError.UNKNOWN + ")", Toast.LENGTH_SHORT).show()
        }
        finish()
    }

    override fun onPlayerBuffering(progressInPercent: Int) {}


    override fun onCompletion() {
        // Finished content restarts from the beginning next time; finish() then leads to onStop,
        // which saves mLastPosition and the duration again.
        mLastPosition = 0
        mDownload.setLastPosition(mLastPosition)
        offlineListViewModel.updateDownload(mDownload)
        finish()
    }

    override fun onPlayerBufferingEnded() {}

    override fun onStreamOpened() {
        // The max is set in seconds to match the seek-bar units, and falls back to 100 when there
        // is no player.
        mSeekBar.max = mFoMediaPlayer?.duration?.div(1000)?.toInt() ?: 100

        if (mInitWithPosition) { //load the position for first time
            mInitWithPosition = false

            if (mDownload.lastPosition > 0) {
                // The saved position is in milliseconds and is applied only when it is above zero.
                mFoMediaPlayer?.setPosition(mDownload.lastPosition)
            }
        }

        // Audio tracks reach the view model on each stream open, as an empty list when there is no
        // player.
        offlinePlayerViewModel.setAudioTracks(mFoMediaPlayer?.audioTracks ?: ArrayList())
    }

    override fun onSubtitlesUpdated(foMediaPlayerSubtitles: MutableList<FoMediaPlayerSubtitle>?, selectedIndex: Int) {
        // A null list is ignored, and any list shown earlier stays in the view model.
        if (foMediaPlayerSubtitles != null) {
            offlinePlayerViewModel.setSubtitles(foMediaPlayerSubtitles)
        }
    }

    override fun getDrmInfo(): MutableMap<String, String> {
        // The player gets no DRM entries from this activity.
        return mutableMapOf()
    }

    override fun onDaiEnabled(daiEnabled: Boolean) {
        TODO("Not yet implemented")
    }

    fun getFoMediaPlayerCustomConfiguration(): String {
        // An empty JSON object, which getLocalMediaPlayerFragment puts into the player properties
        // as the custom configuration.
        return "{}"
    }

    override fun getPlayerMac(): String {
        return ""
    }
}
