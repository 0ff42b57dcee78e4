/*
 * Invoking it stores the subtitle's name in the shared selection state, then hands the track to
 * the view model.
 */
package com.evlazo.android.offline

import androidx.compose.runtime.MutableState
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerSubtitle

class SelectSubtitleAction(
	private val selectedSubtitleName: MutableState<String>,
	private val subtitle: FoMediaPlayerSubtitle,
	private val vm: OfflinePlayerViewModel
) {
	operator fun invoke() {
		selectedSubtitleName.value = subtitle.name
		vm.setSelectedSubtitle(subtitle)
	}
}
