/*
 * Shows the offline downloads for one group in Compose, using the group ID taken from a serialized
 * Download in the launching intent. onCreate registers the view model as a lifecycle observer,
 * passes it that group ID if there is one, and sets the screen content built by
 * OfflineActivityOnCreateContent. onResume asks the view model to refresh its download stream data
 * each time the screen comes back to the front. TopBar and DownloadItem draw the header and one
 * row per download, and getValidityText works out the text for how long a download can still be
 * played.
 */
package com.evlazo.android.offline

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.evlazo.android.R
import com.evlazo.android.fokusonlibrary.model.Download
import com.evlazo.android.offline.ui.theme.FokusonandroidTheme
import java.util.concurrent.TimeUnit

class OfflineActivity : ComponentActivity() {

    /**
     * Created by the viewModels() delegate, so the same instance survives configuration changes;
     * it is internal so composables built from this activity can reach it.
     */
    internal val offlineListViewModel: OfflineListViewModel by viewModels()
    /**
     * Assigned only when the intent carries the download extra; reading it otherwise throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mGroupDownload: Download

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered before any content is set, so the view model receives this activity's
        // lifecycle events from creation on.
        lifecycle.addObserver(offlineListViewModel)

        // Without this extra no group ID is passed on, and mGroupDownload stays uninitialized.
        if (intent.getSerializableExtra("INTENT_GROUPID_DOWNLOAD") != null) {
            // Throws ClassCastException if the extra is present but is not a Download.
            mGroupDownload = intent.getSerializableExtra("INTENT_GROUPID_DOWNLOAD") as Download
            val groupId: String = mGroupDownload.groupId
            offlineListViewModel.setGroupId(groupId)

        }

        setContent {
            FokusonandroidTheme {
                Surface(color = MaterialTheme.colors.background) {
                    OfflineActivityOnCreateContent(this)()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on the first resume after onCreate too, so the list is refreshed both at launch and
        // after returning from another screen.
        offlineListViewModel.updateDownloadStreamsMutableData()
    }

    @Composable
    fun TopBar( groupId: String, onClickBack: () -> Unit) {
        // An empty group ID renders no app bar at all, not one with an empty title.
        if (groupId != "") {
            TopAppBar(
                title = { TopBarTitle(groupId = groupId)() },
                navigationIcon = { TopBarBackButton(onClickBack)() },
                backgroundColor = MaterialTheme.colors.background,
                contentColor = Color.White,
                elevation = 10.dp
            )
        }


    }

    @Composable
     fun DownloadItem(downloadStreamItem: DownloadStream, modifier: Modifier) {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 0.dp),
                contentAlignment = Alignment.TopStart,
            )
            {
                // Landscape is the default size of 100 by 67 dp; a cover whose orientation is
                // "portrait", in any letter case, becomes 100 by 150 dp.
                var height = 67.dp
                var width = 100.dp
                if ("portrait".equals(downloadStreamItem.cover.coverOrientation, ignoreCase = true)) {
                    width = 100.dp
                    height = 150.dp
                }

                // The earlier height and width constrain the later size(150.dp), so the cover
                // keeps the dimensions chosen above.
                val imageModifier = Modifier
                    .height(height)
                    .width(width)
                    .size(150.dp)
                    .clip(RoundedCornerShape(4.dp))


                // Shown while Coil loads the cover from its local path.
                val painter: Painter = painterResource(id = com.evlazo.android.R.drawable.ic_logo)

                AsyncImage(
                    model = ImageRequest.Builder(LocalContext.current)
                        .data(downloadStreamItem.cover.assetLocalPath)
                        .crossfade(true)
                        .build(),
                    contentDescription = null,
                    modifier = imageModifier,
                    placeholder = painter,
                    contentScale = ContentScale.FillWidth,
                    )

            }

            Spacer(modifier = Modifier.width(8.dp))

            // Fixed at 75 dp tall; weight(1f) gives the text column all the width left between the
            // cover and the trailing icon.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .height(75.dp)
                    .background(color = Color.Transparent),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
            ) {
                // Group rows show only the group ID and how many items it holds; single streams
                // show title, duration and validity.
                if (downloadStreamItem.isGroup) {

                    val groupId = downloadStreamItem.stream.groupId
                    Text(
                        text = groupId,
                        fontWeight = FontWeight.Normal,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    Text(
                        getString(R.string.offline_episode_description, downloadStreamItem.numberOfItemsInGroup )

                    )
                } else {

                    val title = downloadStreamItem.stream.title

                    Text(
                        text = title,
                        fontWeight = FontWeight.Normal,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )

                    // Duration is in milliseconds; for example 5,400,000 ms gives 1 hour and 90 %
                    // 60 = 30 minutes. Negative durations are clamped to zero.
                    var hours: Long =
                        TimeUnit.MILLISECONDS.toHours(downloadStreamItem.stream.duration)
                    if (hours < 0) {
                        hours = 0
                    }


                    var minutes: Long =
                        TimeUnit.MILLISECONDS.toMinutes(downloadStreamItem.stream.duration) % 60
                    if (minutes < 0) {
                        minutes = 0
                    }

                    val context = LocalContext.current

                    // Under one hour only the minutes string is used, so a 45-minute stream has no
                    // "0 h" part.
                    if (hours == 0L) {
                        Text(
                            text = context.getString(
                                R.string.offline_duration_minutes,
                                "" + minutes
                            ),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    } else {
                        Text(
                            text = (context.getString(R.string.offline_duration_minutes_hours, "" + hours,
                                "" + minutes)),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }

                    // Validity and playbacks-left lines appear only for valid downloads.
                    if (downloadStreamItem.isValid) {
                        Text(
                            text = getValidityText(downloadStreamItem, LocalContext.current),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )

                        // A count of -1 means no playback limit, so the line is left out.
                        if (downloadStreamItem.stream.numberOfPlaybacksLeft != -1) {
                            Text(
                                text = getString(R.string.offline_for_x_playback_left, downloadStreamItem.stream.numberOfPlaybacksLeft),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }

                }
            }

            // The trailing icon is an arrow for groups, a download icon for invalid streams and a
            // 25 dp checkbox for valid ones.
            if (downloadStreamItem.isGroup) {
                Image(
                    painter = painterResource(id = R.drawable.ic_baseline_keyboard_arrow_right_24),
                    contentDescription = "More content",
                    modifier = Modifier
                )

                Spacer(modifier = Modifier.width(8.dp))
            } else if (!downloadStreamItem.isValid) {

                Image(
                    painter = painterResource(id = R.drawable.ic_baseline_download_24),
                    contentDescription = "More content",
                    modifier = Modifier
                )

                Spacer(modifier = Modifier.width(8.dp))
            } else {

                Image(
                        painter = painterResource(id = R.drawable.ic_checkbox),
                contentDescription = "Download ok",
                modifier = Modifier.width(25.dp).height(25.dp)
                )

                Spacer(modifier = Modifier.width(8.dp))

            }

        }
    }

    // Remaining validity is the earlier of the playback expiry and the limit after first playback; -1 means unlimited.
    private fun getValidityText(stream: DownloadStream, context: Context) : String {

        // Here -1 stands for "no limit".
        var ms1 : Long = -1
        var ms2 : Long = -1

        if (stream.stream.playbackExpiry != -1L) {
            // Remaining time until the absolute expiry; negative once it has passed.
            ms1 = stream.stream.playbackExpiry - System.currentTimeMillis()
        }
        if (stream.stream.firstPlaybackTimestamp != -1L) {
            // Remaining time in the window that starts at the first playback.
            ms2 = stream.stream.firstPlaybackTimestamp + stream.stream.validityAfterFirstPlayback  - System.currentTimeMillis()
        }
        var ms1Valid = stream.stream.playbackExpiry != -1L
        // The window after first playback counts only when both the timestamp and the period are
        // set.
        var ms2Valid = stream.stream.firstPlaybackTimestamp != -1L && stream.stream.validityAfterFirstPlayback != -1L
        var ms = ms1
        // The sooner deadline wins; for example ms1 of 3 h and ms2 of 1 h give 1 h.
        if (ms1Valid && ms2Valid) {
            ms = if (ms1 > ms2) {
                ms2
            } else {
                ms1
            }
        } else if (ms1Valid) {
            ms = ms1
        } else if (ms2Valid) {
            ms = ms2
        } else {
            ms = -1
        }

        // Only exactly -1 means unlimited; other negative values, from expired limits, go on and
        // are clamped to zero below.
        if (ms != -1L) {
            var days = TimeUnit.MILLISECONDS.toDays(ms)

            // Total hours, not hours within a day; 10.5 h remaining gives 10 hours and 30 minutes.
            var hours = TimeUnit.MILLISECONDS.toHours(ms)
            if (hours < 0) {
                hours = 0
            }

            var minutes = TimeUnit.MILLISECONDS.toMinutes(ms) % 60
            if (minutes < 0) {
                minutes = 0
            }

            // Above 24 hours only days are shown, rounded up by one: 50 h gives toDays = 2 and
            // shows 3 days. Exactly 24 hours still falls through to the hours-and-minutes text.
            if (hours > 24) {
                return context.getString(R.string.offline_for_x_days, "" + (days+1))
            } else if (hours == 0L) {
                return context.getString(R.string.offline_for_x_minutes, "" + minutes)
            } else {
                return  context.getString(R.string.offline_for_x_minutes_hours, "" + hours, "" + minutes)
            }
       }
        // Empty when neither limit applies, so the row shows a blank validity line.
        return ""
    }

}
