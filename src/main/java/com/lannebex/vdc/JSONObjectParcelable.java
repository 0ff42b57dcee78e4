/*
 * Carries a JSONObject across a Parcel by writing it as its JSON string and parsing it back when
 * reading. A null object round-trips as a null string. A string that fails to parse on read raises
 * IllegalStateException wrapping the JSONException.
 */
package com.lannebex.vdc;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectParcelable implements Parcelable {

    /**
     * Starts as an empty object, so the no-argument constructor yields {} rather than null.
     */
    private JSONObject jsonData = new JSONObject();

    public JSONObjectParcelable() {}

    protected JSONObjectParcelable(Parcel in) {
        String json = in.readString();
        try {
            jsonData = json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public JSONObjectParcelable(JSONObject jsonData) {
        this.jsonData = jsonData;
    }

    public JSONObject getJsonData() {
        return jsonData;
    }

    public void setJsonData(JSONObject jsonData) {
        this.jsonData = jsonData;
    }
    @Override
    public int describeContents() {
        // Zero, because the parcel holds only a string and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(jsonData == null ? null : jsonData.toString());
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances; it delegates to the Parcel
     * constructor, so reads follow the same null and parse rules.
     */
    public static final Creator<JSONObjectParcelable> CREATOR = new Creator<JSONObjectParcelable>() {
        @Override
        public JSONObjectParcelable createFromParcel(Parcel in) {
            return new JSONObjectParcelable(in);
        }

        @Override
        public JSONObjectParcelable[] newArray(int size) {
            return new JSONObjectParcelable[size];
        }
    };
}
