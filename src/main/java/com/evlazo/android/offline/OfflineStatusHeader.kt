/*
 * Renders one full-width header row inside a lazy list, showing one of two localized status
 * messages picked by the validity flag given at construction. The text is white on the theme
 * background and cut to a single line with an ellipsis.
 */
package com.evlazo.android.offline

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evlazo.android.R

class OfflineStatusHeader(private val isValid: Boolean, private val activity: OfflineActivity) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The message is looked up through the activity on every recomposition, and a false flag
        // selects the invalid text.
        val value = if (isValid) {
            activity.getString(R.string.offline_valid)
        } else {
            activity.getString(R.string.offline_invalid)
        }
        Box(
            modifier = Modifier.fillMaxWidth()
                .background(MaterialTheme.colors.background),
            contentAlignment = Alignment.TopStart
        ) {
            // The end padding is zero, so the ellipsis can reach the row's right edge.
            Text(
                text = value,
                modifier = Modifier.padding(start = 16.dp, top = 16.dp, end = 0.dp, bottom = 16.dp)
                    .fillMaxWidth(),
                color = Color.White,
                fontSize = 24.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}
