package com.ixvoza.locate.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

public class PrefManager {

    private static final String PREF_NAME_APP = "APP_FILE";
    private static final String PREF_NAME_USER_FILE = "USER_FILE";


    /**
     * Removing saved session information
     */
    public static void logOut(Context context) {
        // Clearing the user file removes the session only; the app file is left alone.
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME_USER_FILE,Context.MODE_PRIVATE);
        preferences.edit().clear().apply();
    }

    /**
     * Saving logined user session ID
     * @param context application context
     * @param sessionID Logined user session ID
     */
    public static void setSessionID(Context context, String sessionID){

        // The ID is stored Base64 encoded, URL safe and without line breaks, so readers get the
        // encoded form back. A null ID throws here.
        String encodedSessionID = Base64.encodeToString(sessionID.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);

        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME_USER_FILE,Context.MODE_PRIVATE);
        preferences.edit().putString("h_a",encodedSessionID).apply();
    }


    /**
     * Retrieving the saved (Base64 encoded) session ID
     * @param context application context
     */
    public static String getSessionID(Context context){
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME_USER_FILE,Context.MODE_PRIVATE);
        // An empty string means no session, which TextUtil.isTextValid reports as invalid.
        return preferences.getString("h_a","");
    }

}
