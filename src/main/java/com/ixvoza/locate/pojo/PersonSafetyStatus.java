/*
 * Holds one person's safety state together with their last known location. It is parsed from JSON
 * and passed between screens as a Parcel. Identity fields, the safety status code and its update
 * time come from the top level. Address, coordinates, radius and location timestamp are read only
 * when a nested location object exists, and locationAvaible records which case applied. isSelected
 * is UI state with a setter; it is carried through the Parcel but never read from JSON.
 * writeToParcel and the Parcel constructor share one fixed field order.
 */
package com.ixvoza.locate.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixvoza.locate.VLApp;

import org.json.JSONObject;

public class PersonSafetyStatus implements Parcelable {
    private String name;
    private String surname;
    private String msisdn;
    private String userID;
    private String address;
    private long safetyUpdateTimestamp;
    private int safetyStatus;
    private double latitude;
    private double longitude;
    private int radius;
    private long timestamp;
    private boolean locationAvaible;
    private boolean isSelected;

    public PersonSafetyStatus(JSONObject jsonObject) {
        this.name = jsonObject.optString("name", "");
        this.surname = jsonObject.optString("surname", "");
        this.msisdn = jsonObject.optString("msisdn", "");
        this.userID = jsonObject.optString("userID", "");
        this.safetyUpdateTimestamp = jsonObject.optLong("safetyUpdateTimestamp", 0);
        // A missing safetyStatus gives 0. A missing safetyUpdateTimestamp also gives 0, which
        // getSafetyUpdateTimestampString then formats like any other time.
        this.safetyStatus = jsonObject.optInt("safetyStatus", 0);

        JSONObject location = jsonObject.optJSONObject("location");

        // Without a location object, address stays null and the numeric location fields stay 0.
        if (location != null) {
            locationAvaible = true;
            this.address = location.optString("address", "");
            this.latitude = location.optDouble("latitude", 0.0);
            this.longitude = location.optDouble("longitude", 0.0);
            this.radius = location.optInt("radius", 0);
            this.timestamp = location.optLong("timestamp", 0);
        } else {
            locationAvaible = false;
        }
    }

    /**
     * Field order here must match writeToParcel exactly. Both include isSelected, so a selection
     * survives the trip through a Parcel.
     */
    protected PersonSafetyStatus(Parcel in) {
        name = in.readString();
        surname = in.readString();
        msisdn = in.readString();
        userID = in.readString();
        address = in.readString();
        safetyUpdateTimestamp = in.readLong();
        safetyStatus = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        radius = in.readInt();
        timestamp = in.readLong();
        locationAvaible = in.readByte() != 0;
        isSelected = in.readByte() != 0;
    }

    public static final Creator<PersonSafetyStatus> CREATOR = new Creator<PersonSafetyStatus>() {
        @Override
        public PersonSafetyStatus createFromParcel(Parcel in) {
            return new PersonSafetyStatus(in);
        }

        @Override
        public PersonSafetyStatus[] newArray(int size) {
            return new PersonSafetyStatus[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getUserID() {
        return userID;
    }

    public String getAddress() {
        // Returns a two-line label, not the raw address. The first line is the formatted location
        // timestamp and the second is the stored address, e.g. a date, a line break, then "12 High
        // St".
        return getTimestampString() + "\n" + address;
    }

    public long getSafetyUpdateTimestamp() {
        return safetyUpdateTimestamp;
    }

    public int getSafetyStatus() {
        return safetyStatus;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getRadius() {
        return radius;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isLocationAvaible() {
        return locationAvaible;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public String getTimestampString() {
        // The location time and the safety update time are formatted separately through the same
        // VLApp getDate call.
        return VLApp.getInstance().getDate(timestamp);
    }

    public String getSafetyUpdateTimestampString() {
        return VLApp.getInstance().getDate(safetyUpdateTimestamp);
    }

    public String getNameSurname() {
        // Joined with a single space, so an empty surname leaves a trailing space.
        return name + " " + surname;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(surname);
        dest.writeString(msisdn);
        dest.writeString(userID);
        dest.writeString(address);
        dest.writeLong(safetyUpdateTimestamp);
        dest.writeInt(safetyStatus);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(radius);
        dest.writeLong(timestamp);
        dest.writeByte((byte) (locationAvaible ? 1 : 0));
        dest.writeByte((byte) (isSelected ? 1 : 0));
    }
}
