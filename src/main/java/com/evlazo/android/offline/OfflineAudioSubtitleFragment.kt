/*
 * Shows a Compose screen where the user picks an audio track and a subtitle from lists held in the
 * activity-scoped OfflinePlayerViewModel. onCreateView wraps MainView in a ComposeView and passes
 * it the shared view model. The lists and the chosen names are therefore view-model state, not
 * fragment state. MainView lays out two side-by-side lazy columns, tracks on the left and
 * subtitles on the right. Each row is drawn by a helper composable that receives the view model
 * and the matching selection state. Pausing the fragment sets the view model's
 * showSubtitleFragment flag to false.
 */
package com.evlazo.android.offline

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerSubtitle

// =================================================================================================
//   - - - - - - - - Subtitle
// =================================================================================================
class OfflineAudioSubtitleFragment : Fragment() {

    /// =================================================================================================
    //   - - - - - - - - Object companion
    // =================================================================================================
    companion object {
        /**
         * The arguments Bundle is left empty, so nothing is passed through arguments; everything
         * the screen shows comes from the shared view model.
         */
        fun newInstance(): OfflineAudioSubtitleFragment {
            val args = Bundle()
            val fragment = OfflineAudioSubtitleFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /// =================================================================================================
    //   - - - - - - - - attributies
    // =================================================================================================

    private val SUBTITLEAUDIOTRACK_NONE = "None"

    /**
     * activityViewModels scopes the instance to the host activity, so this fragment shares state
     * with anything else in that activity that asks for the same view model. Recreating the
     * fragment keeps the lists and selections.
     */
    private val viewModel: OfflinePlayerViewModel by activityViewModels()

    /// =================================================================================================
    //   - - - - - - - - Components
    // =================================================================================================

    /**
     * Audio track and subtitle selection
     */
    @Composable
    fun MainView(vm : OfflinePlayerViewModel) {
        // remember holds the view model's own state objects, not their current values. The item
        // composables therefore receive the live holders rather than a snapshot.
        val selectedDesiredSubtitleName = remember { vm.mutableStateSelectedSubtitleName }
        val selectedDesiredAudioTrackName = remember { vm.mutableStateSelectedAudioTrackName }

        // Reading through `by` subscribes MainView to these states, so replacing either list in
        // the view model recomposes the matching column.
        val subtitleLocalListItems by vm.mutableStateSubtitles
        val audioTracksLocalListItems by vm.mutableStateAudioTracks

        // This synthetic entry stands for choosing no subtitle. It is rebuilt on every composition
        // with the display name "None".
        val subtitlesNone = FoMediaPlayerSubtitle(SUBTITLEAUDIOTRACK_NONE, false, "", "none")

        Box(
            modifier = Modifier.background( Color.Transparent)
        ){

            // Subtitle Container
            Row(modifier = Modifier.padding( 8.dp).align( Alignment.TopCenter)
                .padding(top = 75.dp) ,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top) {

                // Audio Tracks and Subtitles
                Row(
                    modifier = Modifier.width(450.dp).padding(16.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {

                    // Track Container
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The first item is the header. Each following item is one audio track, so
                        // item count equals track count plus one.
                        LazyColumn() {

                            // Tracks Header
                            item { AudioHeaderItem(this@OfflineAudioSubtitleFragment)(this) }

                            // The element itself is ignored; the helper gets the whole list and
                            // the index and looks the entry up on its own.
                            itemsIndexed(audioTracksLocalListItems) { i, _ ->
                                IndexedItemContent(audioTracksLocalListItems, vm, selectedDesiredAudioTrackName)(this, i)
                            }
                        }
                    }

                    // Subtitles Container
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The header item also draws the None row, so the None option is present
                        // even when the subtitle list is empty. It scrolls together with the
                        // header.
                        LazyColumn() {

                            // Header
                            item { with(SubtitlesHeaderItem(this@OfflineAudioSubtitleFragment)) { invoke() }; with(NoneSubtitleItem(selectedDesiredSubtitleName, subtitlesNone, vm, this@OfflineAudioSubtitleFragment)) { invoke() } }

                            // Subtitle List Item
                            itemsIndexed( subtitleLocalListItems) { i, _ ->
                                SubtitleItemContent(subtitleLocalListItems, selectedDesiredSubtitleName, vm, vm.mutableStateSubtitles)(this, i)
                            }
                        }
                    }
                }
            }
        }

        // Close btn
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.TopEnd
        ) {
            // The hide helper is constructed and invoked anew on every click.
            IconButton(onClick = { HideSubtitleFragment(vm)() }) {
                CloseIcon()
            }
        }
    }

    // =================================================================================================
    //   - - - - - - - - Lifecycle
    // =================================================================================================

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view is built in code, so there is no layout inflation and the inflater is unused.
        // setContent runs MainView with the activity-scoped view model.
        return ComposeView(requireContext()).apply {
            setContent {
                MainView(vm = viewModel)
            }
        }
    }

    /**
     * When the fragment leaves the foreground, the flag is cleared. Anything reading
     * showSubtitleFragment then sees the panel as not shown.
     */
    override fun onPause() {
        super.onPause()
        viewModel.showSubtitleFragment.value = false
    }
}
