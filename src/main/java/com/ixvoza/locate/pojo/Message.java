/*
 * Holds one message read from a JSON object and moves it between Android components as a Parcel.
 * The JSON constructor gives each missing key a default: empty strings for text, 0 for IDs and
 * times, and false for read. writeToParcel and the Parcel constructor must keep the same field
 * order, since a Parcel stores values without names.
 */
package com.ixvoza.locate.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixvoza.locate.VLApp;

import org.json.JSONObject;

public class Message implements Parcelable {
    private String content;
    private String subject;
    private String userFromName;
    private String userToName;
    private boolean read;
    private long sendTime;
    private long id;

    public Message(JSONObject jsonObject) {
        this.content = jsonObject.optString("content", "");
        this.subject = jsonObject.optString("subject", "");
        this.userFromName = jsonObject.optString("userFromName", "");
        this.userToName = jsonObject.optString("userToName", "");
        this.id = jsonObject.optLong("id", 0);
        this.sendTime = jsonObject.optLong("sendTime", 0);
        // The sender and recipient IDs come from the keys userFrom and userTo, not from keys with
        // an ID suffix.
        this.userFromID = jsonObject.optLong("userFrom", 0);
        this.userToID = jsonObject.optLong("userTo", 0);
        this.read = jsonObject.optBoolean("read", false);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering either side shifts
     * every later value.
     */
    protected Message(Parcel in) {
        content = in.readString();
        subject = in.readString();
        userFromName = in.readString();
        userToName = in.readString();
        id = in.readLong();
        sendTime = in.readLong();
        userFromID = in.readLong();
        userToID = in.readLong();
        // The flag travels as one byte: 1 for true and 0 for false. Any nonzero byte reads back as
        // true.
        read = in.readByte() != 0;
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    public String getContent() {
        return content;
    }

    public String getSubject() {
        return subject;
    }

    public String getUserFromName() {
        return userFromName;
    }

    public boolean isRead() {
        return read;
    }

    public long getSendTime() {
        return sendTime;
    }

    public String getUserToName() {
        return userToName;
    }

    public long getUserFromID() {
        return userFromID;
    }

    public long getUserToID() {
        return userToID;
    }

    private long userFromID;
    private long userToID;

    public long getId() {
        return id;
    }

    @Override
    public int describeContents() {
        // 0 tells Android that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
        dest.writeString(subject);
        dest.writeString(userFromName);
        dest.writeString(userToName);
        dest.writeLong(id);
        dest.writeLong(sendTime);
        dest.writeLong(userFromID);
        dest.writeLong(userToID);
        dest.writeByte((byte) (read ? 1 : 0));
    }

    public String getSendTimeString() {
        // Formatting of the raw sendTime is left to getDate on the app-wide VLApp instance. A
        // missing sendTime reaches it as 0.
        return VLApp.getInstance().getDate(sendTime);
    }

}
