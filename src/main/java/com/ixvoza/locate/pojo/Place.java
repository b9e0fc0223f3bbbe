/*
 * Holds one saved place read from JSON and carries it between screens as a Parcelable.
 * SaveLocationAct builds one from the add-poi answer and returns it in a result Intent. The JSON
 * constructor and the parcel constructor fill the same four fields. getType lets code holding
 * ItemType values tell a place apart from the other kinds.
 */
package com.ixvoza.locate.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A saved place (an item of the "pois" answer); getType reports TYPE_PLACE.
 */
public class Place extends ItemType implements Parcelable {
    private String name;
    private String address;
    private double latitude;
    private double longitude;

    /**
     * A missing key gives an empty name or address and 0.0 coordinates. So a place lacking
     * coordinates reads the same as one at latitude 0, longitude 0.
     */
    public Place(JSONObject jsonObject) {
        this.name = jsonObject.optString("name", "");
        this.address = jsonObject.optString("address", "");
        this.latitude = jsonObject.optDouble("latitude", 0.0);
        this.longitude = jsonObject.optDouble("longitude", 0.0);
    }

    /**
     * Field order must match writeToParcel exactly.
     */
    protected Place(Parcel in) {
        name = in.readString();
        address = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    @Override
    public int getType() {
        return TYPE_PLACE;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes name, address, latitude and longitude in that sequence. A field added to one of the
     * two methods but not the other shifts every value read after it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(address);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }
}
