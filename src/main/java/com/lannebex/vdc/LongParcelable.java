/*
 * Wraps a single Long so it can be written to and rebuilt from a Parcel.
 */
package com.lannebex.vdc;

import android.os.Parcel;
import android.os.Parcelable;

public class LongParcelable implements Parcelable {
    /**
     * Android needs this public static CREATOR to rebuild instances when reading a parcel.
     */
    public static final Parcelable.Creator<LongParcelable> CREATOR = new Parcelable.Creator<LongParcelable>() {

        @Override // android.os.Parcelable.Creator
        public LongParcelable createFromParcel(Parcel source) {
            return new LongParcelable(source);
        }

        @Override // android.os.Parcelable.Creator
        public LongParcelable[] newArray(int size) {
            return new LongParcelable[size];
        }
    };
    /**
     * Starts at 0, but the Long constructor and setter accept null. writeValue and readValue carry
     * a null through unchanged.
     */
    private Long dataLongParcelable = new Long(0L);

    public Long getDataLongParcelable() {
        return this.dataLongParcelable;
    }

    public void setDataLongParcelable(Long dataLongParcelable) {
        this.dataLongParcelable = dataLongParcelable;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        // 0 means the parceled content holds no file descriptors.
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        // Must match readValue in the Parcel constructor
        dest.writeValue(this.dataLongParcelable);
    }

    protected LongParcelable(Parcel in) {
        this.dataLongParcelable = (Long) in.readValue(Long.class.getClassLoader());
    }

    public LongParcelable(Long data) {
        this.dataLongParcelable = data;
    }

    public LongParcelable() {
    }
}
