/*
 * Draws one fixed header row for a lazy list, showing the localized audio label in white on a dark
 * rounded strip. The class keeps the fragment only so it can resolve that string resource when
 * invoke is composed.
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

internal class AudioHeaderItem(
    private val fragment: OfflineAudioSubtitleFragment
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {

        // Padding comes before background, so the 8dp end gap stays uncoloured. Clip comes before
        // background, so the dark fill takes the 4dp rounded corners.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 8.dp)
                .height(32.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(Color(0xFF202020)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The text fills the row width and is centre-aligned, so the label sits in the middle
            // even though the row arranges its children from the start.
            Text(
                fragment.getString(R.string.offline_subtitleaudio_audio),
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Light,
                textAlign = TextAlign.Center,
            )
        }
    }
}
