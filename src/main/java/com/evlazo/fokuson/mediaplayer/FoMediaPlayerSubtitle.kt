/*
 * Models one subtitle like the audio track model, plus an optional Kind; @JvmOverloads lets Java
 * callers omit kind, and the fields are exposed to Gson and sent through a Parcel in a fixed order
 * that createFromParcel reads back identically.
 */
package com.evlazo.fokuson.mediaplayer

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose

data class FoMediaPlayerSubtitle @JvmOverloads constructor(
    @Expose val name: String,
    @Expose val selected: Boolean,
    @Expose val id: String,
    @Expose var code: String,
    @Expose val kind: Kind? = null,
): Parcelable {
    enum class Kind {
        captions
    }

    // Subtitles are identified by their name only
    override fun equals(other: Any?): Boolean {
        if (other !is FoMediaPlayerSubtitle) return false
        return other.name == name
    }

    /**
     * The hash comes from name alone to match equals, so changing the mutable code does not move
     * an entry within a hash set.
     */
    override fun hashCode(): Int {
        return name.hashCode()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeInt(if (selected) 1 else 0)
        parcel.writeString(id)
        parcel.writeString(code)
        // kind goes out as a presence flag: 0 alone for null, or 1 followed by the enum name,
        // which createFromParcel turns back with Kind.valueOf; captions, for example, writes 1
        // then "captions".
        if (kind == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeString(kind.name)
        }
    }

    companion object CREATOR : Parcelable.Creator<FoMediaPlayerSubtitle> {
        override fun createFromParcel(parcel: Parcel): FoMediaPlayerSubtitle {
            return FoMediaPlayerSubtitle(
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readString()!!,
                if (parcel.readInt() == 0) null else Kind.valueOf(parcel.readString()!!)
            )
        }

        override fun newArray(size: Int): Array<FoMediaPlayerSubtitle?> {
            return arrayOfNulls(size)
        }
    }
}
