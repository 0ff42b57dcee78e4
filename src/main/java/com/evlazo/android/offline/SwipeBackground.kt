/*
 * Draws the layer behind a swipeable row from its DismissState. The swipe direction sets the icon
 * and which side it sits on. The target value sets the colour and the icon size, and both are
 * animated so they change smoothly as the target value changes.
 */
package com.evlazo.android.offline

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.DismissDirection
import androidx.compose.material.DismissState
import androidx.compose.material.DismissValue
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Done
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Delete Swipe Background
@ExperimentalMaterialApi
internal class SwipeBackground(private val dismissState: DismissState) {
    @Composable
    operator fun invoke() {
        // With no swipe under way the direction is null, and nothing is drawn.
        val direction = dismissState.dismissDirection ?: return
        // Only a target of DismissedToEnd gives green. Default and DismissedToStart both give red,
        // so an end-to-start drag stays red throughout.
        val defaultColor = when (dismissState.targetValue) {
            DismissValue.Default -> Color.Red
            DismissValue.DismissedToEnd -> Color.Green
            DismissValue.DismissedToStart -> Color.Red
        }
        val color by animateColorAsState(defaultColor)
        // The icon sits on the edge the swipe uncovers: the start edge for start-to-end and the
        // end edge for end-to-start.
        val alignment = when (direction) {
            DismissDirection.StartToEnd -> Alignment.CenterStart
            DismissDirection.EndToStart -> Alignment.CenterEnd
        }
        val icon = when (direction) {
            DismissDirection.StartToEnd -> Icons.Default.Done
            DismissDirection.EndToStart -> Icons.Default.Delete
        }
        // The icon rests at 0.75 and grows to 1.5 once a dismissal is targeted, which doubles its
        // size (1.5 / 0.75 = 2).
        val scale by animateFloatAsState(
            targetValue = if (dismissState.targetValue == DismissValue.Default) 0.75f
            else 1.5f
        )

        // The horizontal padding sits inside the background, so the colour fills the full width
        // while the icon stays 20dp from the edge.
        Box(
            Modifier
                .fillMaxSize()
                .background(color)
                .padding(horizontal = 20.dp),
            contentAlignment = alignment
        ) {
            Icon(
                icon,
                contentDescription = "Delete",
                modifier = Modifier.scale(scale)
            )
        }
    }
}
