/*
 * Draws the subtitles section header as one lazy-list item: a 32dp bar with rounded corners on a
 * dark background, holding a centred, localized title. The fragment is used only to look up that
 * string.
 */
package com.evlazo.android.offline

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evlazo.android.R

class SubtitlesHeaderItem(private val fragment: OfflineAudioSubtitleFragment) {

	@Composable
	operator fun LazyItemScope.invoke()  {
		// Padding comes before clip and background, so the 8dp end inset stays outside the dark
		// bar.
		Row(
			modifier = Modifier
				.fillMaxWidth()
				.height(32.dp)
				.padding(end = 8.dp)
				.clip(RoundedCornerShape(4.dp))
				.background(Color(0xFF202020)),

            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
		) {
			// The text fills the row's width, so TextAlign.Center centres it. The row's Start
			// arrangement alone would leave it at the left.
			Text(
				fragment.getString(R.string.offline_subtitleaudio_subtitles),
				modifier = Modifier.fillMaxWidth(),
				color = Color.White,
				fontSize = 16.sp,
				fontWeight = FontWeight.Light,
				textAlign = TextAlign.Center
			)
		}
	}
}
