/*
 * Renders the audio-track row at index i of a lazy list, marking the track whose name equals the
 * shared selectedAudioTrackName state with a check icon. Tapping a row runs a
 * SelectAudioTrackAction for that track. The action tells the view model and writes the name into
 * the same state, so every row reading it recomposes and the check moves.
 */
package com.evlazo.android.offline

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerAudioTrack

class IndexedItemContent(
    private val items: List<Any>,
    private val vm: OfflinePlayerViewModel,
    private val selectedAudioTrackName: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {

        // Items is typed List<Any>, so this cast throws ClassCastException if the entry at i is
        // not a FoMediaPlayerAudioTrack.
        val item = items[i] as FoMediaPlayerAudioTrack

        // Clickable is applied before padding, so the 8dp top and bottom padding is part of the
        // tap target. A new SelectAudioTrackAction bound to this row's track is built on each
        // composition.
        Row(
            modifier = Modifier
                .clickable(onClick = SelectAudioTrackAction(vm, item, selectedAudioTrackName)::invoke)
                .padding(top = 8.dp, bottom = 8.dp)
                .height(24.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Selection is matched by name only, so tracks that share a name all show the check
            // together.
            if (selectedAudioTrackName.value == item.name) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = "Close subtitles",
                    modifier = Modifier.width(20.dp),
                    tint = Color.White
                )
                Text(
                    text = item.name + " ",
                    color = Color.White,
                    fontSize = 18.sp
                )
            } else {
                // The 20dp start padding equals the check icon's width, so unselected names line
                // up with the selected one.
                Text(
                    text = item.name,
                    modifier = Modifier.padding(start = 20.dp),
                    color = Color.LightGray,
                    fontSize = 18.sp
                )
            }
            // The divider is drawn only while i is below items' last index. With an empty
            // list, lastIndex is -1, so no divider is drawn.
            if (i < items.lastIndex)
                Divider(color = Color.DarkGray, thickness = 1.dp)
        }
    }
}
