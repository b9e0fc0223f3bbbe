/*
 * Holds the signed-in user built from the login answer's JSON and moves it between screens as a
 * Parcelable. The constructor reads the plain fields directly and hands the nested location object
 * to setLocation, which callers can also use later to update the coordinates. visibilityOn and the
 * coordinates are the only fields that change after construction. VLApp keeps one instance as the
 * session user and passes its msisdn to the location SDK.
 */
package com.ixvoza.locate.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The signed-in user, built from the login answer's "user" object; its keys follow Person's.
 */
public class User extends ItemType implements Parcelable {
    private String userID;
    private String name;
    private String surname;
    private String msisdn;
    private boolean visibilityOn;
    private double latitude;
    private double longitude;

    /**
     * Each string field defaults to empty, so a user with no name and no surname gets " " from
     * getNameSurname.
     */
    public User(JSONObject jsonObject) {
        this.userID = jsonObject.optString("userID", "");
        this.name = jsonObject.optString("name", "");
        this.surname = jsonObject.optString("surname", "");
        this.msisdn = jsonObject.optString("msisdn", "");
        // Absent key reads as false, i.e. the user's location is not shared.
        this.visibilityOn = jsonObject.optBoolean("visibilityOn");
        // A missing or non-object "location" returns null here, which leaves latitude and
        // longitude at their Java default of 0.0.
        setLocation(jsonObject.optJSONObject("location"));
    }

    /**
     * Field order must match writeToParcel exactly.
     */
    protected User(Parcel in) {
        userID = in.readString();
        name = in.readString();
        surname = in.readString();
        msisdn = in.readString();
        visibilityOn = in.readByte() != 0;
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int getType() {
        return TYPE_CURRENT_USER;
    }

    /**
     * Takes a Person-style location object; without one the coordinates stay as they were.
     */
    public void setLocation(JSONObject location) {
        // A present object replaces both coordinates together. For example {"latitude":41.0} sets
        // latitude to 41.0 and resets longitude to 0.0.
        if (location != null) {
            this.latitude = location.optDouble("latitude", 0.0);
            this.longitude = location.optDouble("longitude", 0.0);
        }
    }

    public String getUserID() {
        return userID;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getNameSurname() {
        return name + " " + surname;
    }

    /**
     * Returns the same text as getNameSurname; name "A" and surname "B" give "A B".
     */
    public String getFullName() {
        return getNameSurname();
    }

    public String getMsisdn() {
        return msisdn;
    }

    public boolean isVisibilityOn() {
        return visibilityOn;
    }

    public void setVisibilityOn(boolean visibilityOn) {
        this.visibilityOn = visibilityOn;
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
     * Writes the four strings, then visibilityOn as one byte (1 true, 0 false), then the two
     * doubles. The reading constructor expects exactly this layout.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userID);
        dest.writeString(name);
        dest.writeString(surname);
        dest.writeString(msisdn);
        dest.writeByte((byte) (visibilityOn ? 1 : 0));
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }
}
