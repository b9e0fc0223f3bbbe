/*
 * Models one user or asset shown in lists and on a map. A Person is built from a server JSON
 * object, copied from another Person, or rebuilt from a Parcel. The JSON constructor reads the
 * identity fields, scans the extensions array for the asset flag, collects group IDs, and fills
 * location data only when a location object is present. getType reports whether the item is an
 * asset or a user so adapters can pick a layout. isChecked is the only field with a setter.
 */
package com.ixvoza.locate.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixvoza.locate.VLApp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Person extends ItemType implements Parcelable {
    private String name;
    private String surname;
    private String msisdn;
    private String userID;
    private boolean asset;

    private String address;
    private double latitude;
    private double longitude;
    private int radius;
    private long timestamp;
    private boolean locationAvaible;
    private boolean isChecked;
    private boolean sendMessages;
    /**
     * Starts empty and is filled by the JSON constructor. getGroupIDs hands out this same list,
     * not a copy.
     */
    private ArrayList<Long> groupIDs = new ArrayList<>();
    private String email;
    private boolean hasPendingRequest;

    // Copies all details of the given person; the group list is shared, not copied
    public Person(Person person) {
        this.name = person.getName();
        this.surname = person.getSurname();
        this.msisdn = person.getMsisdn();
        this.userID = person.getUserID();
        this.email = person.getEmail();
        this.asset = person.isAsset();
        this.address = person.getAddress();
        this.latitude = person.getLatitude();
        this.longitude = person.getLongitude();
        this.radius = person.getRadius();
        this.timestamp = person.getTimestamp();
        this.locationAvaible = person.isLocationAvaible();
        this.isChecked = person.isChecked();
        this.sendMessages = person.isSendMessages();
        this.groupIDs = person.getGroupIDs();
        this.hasPendingRequest = person.isHasPendingRequest();
    }

    public Person(JSONObject jsonObject) {
        this.name = jsonObject.optString("name", "");
        this.surname = jsonObject.optString("surname", "");
        this.msisdn = jsonObject.optString("msisdn", "");
        this.userID = jsonObject.optString("userID", "");
        this.email = jsonObject.optString("email", "");
        this.sendMessages = jsonObject.optBoolean("sendMessages");

        this.hasPendingRequest = jsonObject.optBoolean("hasPendingRequest");

        try {
            JSONArray extensions = jsonObject.optJSONArray("extensions");

            // Each entry whose key is "asset" sets the flag, so a later matching entry overrides
            // an earlier one. A missing extensions array leaves asset false.
            for (int i = 0; extensions != null && i < extensions.length(); i++) {
                // getJSONObject throws when an entry is not an object, which ends the scan at that
                // entry. Entries already read keep their effect.
                JSONObject extension = extensions.getJSONObject(i);
                if ("asset".equals(extension.opt("key"))) {
                    this.asset = extension.optBoolean("value");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            JSONArray groupsArray = jsonObject.optJSONArray("groups");
            // An absent or empty array falls through to the else branch.
            if (groupsArray != null && groupsArray.length() > 0) {
                for (int i = 0; i < groupsArray.length(); i++) {
                    // getLong throws on a non-numeric entry. IDs added before that entry stay in
                    // the list.
                    groupIDs.add(groupsArray.getLong(i));
                }
            } else {
                // Handles a single numeric or numeric-string value: "groups": 7 gives [7]. A
                // missing key or an empty array gives [-1].
                groupIDs.add(jsonObject.optLong("groups", -1));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        JSONObject location = jsonObject.optJSONObject("location");

        // Without a location object, address stays null and the coordinates, radius and timestamp
        // stay 0.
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
     * Reads fields in the writeToParcel order. groupIDs is not in the parcel, so the rebuilt
     * Person keeps the empty list from its field initializer.
     */
    protected Person(Parcel in) {
        name = in.readString();
        surname = in.readString();
        msisdn = in.readString();
        userID = in.readString();
        email = in.readString();
        asset = in.readByte() != 0;
        address = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        radius = in.readInt();
        timestamp = in.readLong();
        locationAvaible = in.readByte() != 0;
        isChecked = in.readByte() != 0;
        sendMessages = in.readByte() != 0;
        hasPendingRequest = in.readByte() != 0;
    }

    public static final Creator<Person> CREATOR = new Creator<Person>() {
        @Override
        public Person createFromParcel(Parcel in) {
            return new Person(in);
        }

        @Override
        public Person[] newArray(int size) {
            return new Person[size];
        }
    };

    @Override
    public int getType() {
        // Example: an extension {"key":"asset","value":true} yields TYPE_ASSET_USER (1). Without
        // it the result is TYPE_USER (0).
        return asset ? TYPE_ASSET_USER : TYPE_USER;
    }

    public String getNameSurname() {
        // Joined with one space, so an empty surname leaves a trailing space, e.g. "Ana ".
        return name + " " + surname;
    }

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

    public boolean isAsset() {
        return asset;
    }

    public String getTimestampString() {
        // Formatting is left to getDate on the VLApp instance. When no location was present the
        // timestamp is 0, and that 0 is what gets formatted.
        return VLApp.getInstance().getDate(timestamp);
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

    public int getRadius() {
        return radius;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isLocationAvaible() {
        return locationAvaible;
    }

    public ArrayList<Long> getGroupIDs() {
        return groupIDs;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public boolean isSendMessages() {
        return sendMessages;
    }

    public String getEmail() {
        return email;
    }

    public boolean isHasPendingRequest() {
        return hasPendingRequest;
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
        dest.writeString(email);
        dest.writeByte((byte) (asset ? 1 : 0));
        dest.writeString(address);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(radius);
        dest.writeLong(timestamp);
        dest.writeByte((byte) (locationAvaible ? 1 : 0));
        dest.writeByte((byte) (isChecked ? 1 : 0));
        dest.writeByte((byte) (sendMessages ? 1 : 0));
        dest.writeByte((byte) (hasPendingRequest ? 1 : 0));
    }
}
