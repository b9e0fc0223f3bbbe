package com.ixvoza.locate.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The top level of the login answer; the user itself is read into User.
 */
public class LoginResponse implements Parcelable {
    private boolean showPrivacy;
    private boolean askNewPassword;
    private int safetyStatus;
    private String sessionID;

    public LoginResponse(JSONObject jsonObject) {
        this.showPrivacy = jsonObject.optBoolean("showPrivacy");
        this.askNewPassword = jsonObject.optBoolean("askNewPassword");
        // -1 stands for a missing safetyStatus, as in EntranceAct.
        this.safetyStatus = jsonObject.optInt("safetyStatus", -1);
        // The raw session ID; PrefManager encodes it when it is saved.
        this.sessionID = jsonObject.optString("sessionID", "");
    }

    /**
     * Field order must match writeToParcel exactly.
     */
    protected LoginResponse(Parcel in) {
        showPrivacy = in.readByte() != 0;
        askNewPassword = in.readByte() != 0;
        safetyStatus = in.readInt();
        sessionID = in.readString();
    }

    public static final Creator<LoginResponse> CREATOR = new Creator<LoginResponse>() {
        @Override
        public LoginResponse createFromParcel(Parcel in) {
            return new LoginResponse(in);
        }

        @Override
        public LoginResponse[] newArray(int size) {
            return new LoginResponse[size];
        }
    };

    public boolean isShowPrivacy() {
        return showPrivacy;
    }

    public boolean isAskNewPassword() {
        return askNewPassword;
    }

    public int getSafetyStatus() {
        return safetyStatus;
    }

    public String getSessionID() {
        return sessionID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (showPrivacy ? 1 : 0));
        dest.writeByte((byte) (askNewPassword ? 1 : 0));
        dest.writeInt(safetyStatus);
        dest.writeString(sessionID);
    }
}
