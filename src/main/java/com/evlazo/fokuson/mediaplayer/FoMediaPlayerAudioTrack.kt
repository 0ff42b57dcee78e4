/*
 * Holds one audio track's name, selection flag, id and code, with all four fields exposed to Gson,
 * and lets it travel through an Android Parcel. writeToParcel and CREATOR.createFromParcel must
 * keep the same field order: name, selected as an int, id, code.
 */
package com.evlazo.fokuson.mediaplayer

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose

data class FoMediaPlayerAudioTrack(
    @Expose val name: String,
    @Expose val selected: Boolean,
    @Expose val id: String,
    @Expose val code: String,
): Parcelable {

    // Tracks are identified by their name only
    override fun equals(other: Any?): Boolean {
        // Two tracks with the same name but a different id, code or selected flag compare equal,
        // so a set keeps only one of them.
        if (other !is FoMediaPlayerAudioTrack) return false
        return other.name == name
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        // The boolean is written as 1 or 0, and reading treats any nonzero int as true.
        parcel.writeInt(if (selected) 1 else 0)
        parcel.writeString(id)
        parcel.writeString(code)
    }

    companion object CREATOR : Parcelable.Creator<FoMediaPlayerAudioTrack> {
        override fun createFromParcel(parcel: Parcel): FoMediaPlayerAudioTrack {
            return FoMediaPlayerAudioTrack(
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<FoMediaPlayerAudioTrack?> {
            return arrayOfNulls(size)
        }
    }
}
