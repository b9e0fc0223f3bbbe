/*
 * Holds one request-type message parsed from JSON and passed between components as a Parcel.
 * Besides the usual content, subject, sender and recipient names, IDs, send time and read flag, it
 * keeps detailRefenceId. That value is a second ID read from the JSON key with that exact
 * spelling. Missing keys become empty strings, 0 or false. writeToParcel and the Parcel
 * constructor must agree on one field order, because the Parcel stores values by position only.
 */
package com.ixvoza.locate.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixvoza.locate.VLApp;

import org.json.JSONObject;

public class RequestMessage implements Parcelable {
    private String content;
    private String subject;
    private String userFromName;
    private String userToName;
    private boolean read;
    private long sendTime;
    private long id;
    private long detailRefenceId;

    public RequestMessage(JSONObject jsonObject) {
        this.content = jsonObject.optString("content", "");
        this.subject = jsonObject.optString("subject", "");
        this.userFromName = jsonObject.optString("userFromName", "");
        this.userToName = jsonObject.optString("userToName", "");
        this.id = jsonObject.optLong("id", 0);
        this.detailRefenceId = jsonObject.optLong("detailRefenceId", 0);
        this.sendTime = jsonObject.optLong("sendTime", 0);
        // The JSON keys for the two user IDs are userTo and userFrom, without an ID suffix.
        this.userToID = jsonObject.optLong("userTo", 0);
        this.userFromID = jsonObject.optLong("userFrom", 0);
        this.read = jsonObject.optBoolean("read", false);
    }

    /**
     * Unlike Message, userToID is read before userFromID. writeToParcel uses the same order, and
     * the two must change together or the IDs swap without any error.
     */
    protected RequestMessage(Parcel in) {
        content = in.readString();
        subject = in.readString();
        userFromName = in.readString();
        userToName = in.readString();
        id = in.readLong();
        detailRefenceId = in.readLong();
        sendTime = in.readLong();
        userToID = in.readLong();
        userFromID = in.readLong();
        // Any nonzero byte counts as read.
        read = in.readByte() != 0;
    }

    public static final Creator<RequestMessage> CREATOR = new Creator<RequestMessage>() {
        @Override
        public RequestMessage createFromParcel(Parcel in) {
            return new RequestMessage(in);
        }

        @Override
        public RequestMessage[] newArray(int size) {
            return new RequestMessage[size];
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

    public String getUserToName() {
        return userToName;
    }

    public long getId() {
        return id;
    }

    public long getSendTime() {
        return sendTime;
    }

    public long getUserToID() {
        return userToID;
    }

    public long getUserFromID() {
        return userFromID;
    }

    private long userToID;
    private long userFromID;

    public boolean isRead() {
        return read;
    }

    public long getDetailRefenceId() {
        return detailRefenceId;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0 is reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(content);
        dest.writeString(subject);
        dest.writeString(userFromName);
        dest.writeString(userToName);
        dest.writeLong(id);
        dest.writeLong(detailRefenceId);
        dest.writeLong(sendTime);
        dest.writeLong(userToID);
        dest.writeLong(userFromID);
        dest.writeByte((byte) (read ? 1 : 0));
    }

    public String getSendTimeString() {
        // Formatting of sendTime is left to getDate on the VLApp instance. A missing sendTime
        // reaches it as 0.
        return VLApp.getInstance().getDate(sendTime);
    }

}
