/*
 * Draws the "none" subtitle row in a lazy list. Tapping it stores the none track's name in shared
 * selection state and passes the track to the view model. Comparing that state with the track name
 * then decides the look: a white check with white text when selected, or indented grey text
 * otherwise.
 */
package com.evlazo.android.offline

import androidx.compose.foundation.clickable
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evlazo.android.R
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerSubtitle

class NoneSubtitleItem(
	private val selectedSubtitleName: MutableState<String>,
	private val subtitleTrackNone: FoMediaPlayerSubtitle,
	private val vm: OfflinePlayerViewModel,
	private val fragment: OfflineAudioSubtitleFragment
) {
	@Composable
	operator fun LazyItemScope.invoke()  {
		Row(
			modifier = Modifier
				.clickable {
					// Writing the state first makes readers of it recompose, so the check moves
					// before the view model handles the track.
					selectedSubtitleName.value = subtitleTrackNone.name
					vm.setSelectedSubtitle(subtitleTrackNone)
				}
				.padding(top = 8.dp, bottom = 8.dp)
				.height(24.dp)
				.fillMaxWidth()
		) {
			// Selection is matched by name only, so any track that has the same name as the none
			// track also counts as selected here.
			if (selectedSubtitleName.value == subtitleTrackNone.name) {
				Icon(
					imageVector = Icons.Filled.Check,
					contentDescription = "selected",
					modifier = Modifier.width(20.dp),
					tint = Color.White
				)
				Text(
					fragment.getString(R.string.offline_subtitleaudio_none),
					color = Color.White,
					fontSize = 18.sp
				)
			} else {
				// The 20dp start padding equals the check icon's width, so the label lines up with
				// the selected layout.
				Text(
					fragment.getString(R.string.offline_subtitleaudio_none),
					modifier = Modifier.padding(start = 20.dp),
					color = Color.LightGray,
					fontSize = 18.sp
				)
			}
		}
		// The divider sits below the row in the same list item, outside the clickable area.
		Divider(color = Color.DarkGray, thickness = 1.dp)
	}
}
