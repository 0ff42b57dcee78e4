/*
 * Draws one row of a lazy subtitle list from the given list, the selected subtitle name, the
 * player view model and a list state. When called with an item scope and an index, it shows the
 * subtitle's name, marks the selected one with a check icon, and sends clicks to
 * SelectSubtitleAction. A divider goes below every row except the last. Reads of
 * selectedSubtitleName and subtitleListState make the row recompose when they change.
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
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerSubtitle

internal class SubtitleItemContent (
    private val items: List<FoMediaPlayerSubtitle>,
    private val selectedSubtitleName: MutableState<String>,
    private val vm: OfflinePlayerViewModel,
    private val subtitleListState: MutableState<List<FoMediaPlayerSubtitle>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // index must lie within items, or this throws IndexOutOfBoundsException.
            val subtitle = items[index]

            // A new action bound to this subtitle is built on each composition, and its invoke
            // reference becomes the click handler.
            val subtitleClickAction = SelectSubtitleAction(selectedSubtitleName, subtitle, vm)::invoke

            // clickable comes first, so the padding is clickable too. The height of 24 dp applies
            // inside the padding, so the row is 40 dp tall.
            val modifier = Modifier.clickable(
                onClick = subtitleClickAction
            ).padding(top = 8.dp, bottom = 8.dp).height(24.dp).fillMaxWidth()

            Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top)
            {
                // Selection is matched by name, so two subtitles with the same name would both
                // show as selected.
                if (selectedSubtitleName.value == subtitle.name) {
                    Icon(
                        Icons.Filled.Check,
                        contentDescription = "Selected subtitle",
                        modifier = Modifier.width(20.dp), tint = Color.White
                    )

                    Text(
                        text = subtitle.name + " ",
                        color = Color.White,
                        fontSize = 18.sp
                    )

                } else {
                    // The 20 dp start padding equals the icon width, so names without a check line
                    // up with the selected one.
                    Text(
                        text = subtitle.name,
                        modifier = Modifier.padding(start = 20.dp),
                        color = Color.LightGray,
                        fontSize = 18.sp
                    )
                }
            }
            // The check uses subtitleListState, not items. With 3 entries lastIndex is 2, so
            // dividers follow rows 0 and 1. An empty list gives -1, so no divider is drawn.
            if (index < subtitleListState.value.lastIndex) {
                Divider(
                    color = Color.DarkGray,
                    thickness = 1.dp
                )
            }
        }
    }
}
