/*
 * Applies one audio track when its row is tapped. It first hands the track to the view model, then
 * stores its name in the state the list rows compare against.
 */
package com.evlazo.android.offline

import androidx.compose.runtime.MutableState
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerAudioTrack

internal class SelectAudioTrackAction(
    private val vm: OfflinePlayerViewModel,
    private val audioTrack: FoMediaPlayerAudioTrack,
    private val selectedAudioTrackName: MutableState<String>
) {
    operator fun invoke() {

        vm.setSelectedAudioTrack(audioTrack)
        selectedAudioTrackName.value = audioTrack.name
    }
}
