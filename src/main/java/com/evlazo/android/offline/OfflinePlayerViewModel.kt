/*
 * Keeps an offline player's subtitle and audio-track lists and the current selection of each.
 * Every value is written to both a Compose MutableState and a LiveData, so either kind of UI can
 * observe it. A name stored beforehand with setDefaultSubtitleName or setDefaultAudioTrackName
 * decides which entry setSubtitles or setAudioTracks selects. For that to work, the default name
 * has to be set before the list arrives.
 */
package com.evlazo.android.offline

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerAudioTrack
import com.evlazo.fokuson.mediaplayer.FoMediaPlayerSubtitle

class OfflinePlayerViewModel: ViewModel() {

    val mutableStateSubtitles: MutableState<List<FoMediaPlayerSubtitle>> = mutableStateOf(listOf())
    val mutableStateAudioTracks: MutableState<List<FoMediaPlayerAudioTrack>> = mutableStateOf(listOf())
    /**
     * Placeholder selection that stays in place until a list contains an entry whose name matches
     * the stored name.
     */
    val mutableStateSelectedSubtitle: MutableState<FoMediaPlayerSubtitle> = mutableStateOf(FoMediaPlayerSubtitle("None", false, "none", "none"))
    val mutableStateSelectedAudioTrack: MutableState<FoMediaPlayerAudioTrack> =
        mutableStateOf(FoMediaPlayerAudioTrack("None", false, "none", "none"))

    val mutableLiveDataSelectedSubtitle = MutableLiveData<FoMediaPlayerSubtitle>()
    val mutableLiveDataSelectedAudioTrack = MutableLiveData<FoMediaPlayerAudioTrack>()

    val showSubtitleFragment = MutableLiveData<Boolean>()

    val mutableSubtitles: MutableLiveData<List<FoMediaPlayerSubtitle>> = MutableLiveData<List<FoMediaPlayerSubtitle>>()
    val mutableAudioTracks: MutableLiveData<List<FoMediaPlayerAudioTrack>> =
        MutableLiveData<List<FoMediaPlayerAudioTrack>>()

    val mutableStateSelectedSubtitleName: MutableState<String> = mutableStateOf("None")
    val mutableStateSelectedAudioTrackName: MutableState<String> = mutableStateOf("")

    init {
        // Gives the flag a false value at once, so observers receive a value before anything else
        // sets it.
        this.showSubtitleFragment.value = false
    }

    /**
     * Runs on the main thread, because assigning MutableLiveData.value directly requires it.
     */
    fun setSubtitles(foMediaPlayerSubtitles : List<FoMediaPlayerSubtitle>) {
        this.mutableSubtitles.value = foMediaPlayerSubtitles
        this.mutableStateSubtitles.value = foMediaPlayerSubtitles
        // Example: with the stored name "English" and entries [None, English, English], the second
        // entry is selected and break skips the third. If no name matches, the earlier selection
        // is left unchanged.
        for(subtitle in foMediaPlayerSubtitles) {
            if(subtitle.name == mutableStateSelectedSubtitleName.value) {
                this.setSelectedSubtitle(subtitle)
                break
            }
        }
    }

    fun setSelectedSubtitle(foMediaPlayerSubtitle: FoMediaPlayerSubtitle) {
        this.mutableStateSelectedSubtitle.value = foMediaPlayerSubtitle
        this.mutableLiveDataSelectedSubtitle.value = foMediaPlayerSubtitle
        // Records the chosen name, so a later setSubtitles call reselects the entry with the same
        // name.
        this.mutableStateSelectedSubtitleName.value = foMediaPlayerSubtitle.name
    }

    fun setDefaultSubtitleName(subtitleName: String) {
        this.mutableStateSelectedSubtitleName.value = subtitleName
    }

    fun setDefaultAudioTrackName(audioTrackName: String) {
        this.mutableStateSelectedAudioTrackName.value = audioTrackName
    }

    fun setAudioTracks(foMediaPlayerAudioTrack: List<FoMediaPlayerAudioTrack>) {
        this.mutableAudioTracks.value = foMediaPlayerAudioTrack
        this.mutableStateAudioTracks.value = foMediaPlayerAudioTrack
        for(item in foMediaPlayerAudioTrack) {
            if(item.name == mutableStateSelectedAudioTrackName.value) {
                this.setSelectedAudioTrack(item)
                break
            }
        }
    }

    fun setSelectedAudioTrack(foMediaPlayerAudioTrack: FoMediaPlayerAudioTrack) {
        this.mutableStateSelectedAudioTrack.value = foMediaPlayerAudioTrack
        // Unlike subtitles, this does not update mutableStateSelectedAudioTrackName, so
        // setAudioTracks keeps matching against the default name.
        this.mutableLiveDataSelectedAudioTrack.value = foMediaPlayerAudioTrack
    }

}
