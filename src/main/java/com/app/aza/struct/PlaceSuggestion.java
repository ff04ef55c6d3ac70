/*
 * Holds one place search suggestion for a floating search view (display text, place id and
 * coordinates) and makes it Parcelable. writeToParcel and the private Parcel constructor handle
 * the five fields in the same order: body, placeid, latitude, longitude, then the history flag.
 * Both must change together.
 */
package com.app.aza.struct;

import android.os.Parcel;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

public class PlaceSuggestion implements SearchSuggestion {

    private String body;
    private String placeid;
    private double latitude;
    private double longitude;
    /**
     * Set only when read back from a Parcel, where it travels as 1 or 0. The public constructor
     * leaves it false.
     */
    private boolean mIsHistory = false;

    public static final Creator<PlaceSuggestion> CREATOR = new Creator<PlaceSuggestion>() {
        @Override
        public PlaceSuggestion createFromParcel(Parcel in) {
            return new PlaceSuggestion(in);
        }

        @Override
        public PlaceSuggestion[] newArray(int size) {
            return new PlaceSuggestion[size];
        }
    };

    private PlaceSuggestion(Parcel source) {
        body = source.readString();
        placeid = source.readString();
        latitude = source.readDouble();
        longitude = source.readDouble();
        mIsHistory = source.readInt() != 0;
    }

    public PlaceSuggestion(String body, String placeid, double latitude, double longitude) {
        this.body = body;
        this.placeid = placeid;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getPlaceid() {
        return placeid;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(body);
        dest.writeString(placeid);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(mIsHistory ? 1 : 0);
    }

    @Override
    public int describeContents() {
        // Zero, as the object carries no file descriptors.
        return 0;
    }
}
