// Stands in for Firebase's FirebaseInstanceId (firebase-iid): this install's push token. There is
// no Firebase backend here: the token is made once (a random UUID), kept in the application's
// SharedPreferences, and on being made is announced to the app's FirebaseInstanceIdService with the
// action com.google.firebase.INSTANCE_ID_EVENT, as the real host does on a new token.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "com.google.firebase.iid.FirebaseInstanceId";

    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /** The instance of the running application. */
    public static synchronized FirebaseInstanceId getInstance() {
        Context app = ActivityThread.currentApplication();
        if (instance == null || instance.context != app)
            instance = new FirebaseInstanceId(app);
        return instance;
    }

    public String getToken() {
        String token;
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            token = prefs.getString("token", null);
            if (token != null)
                return token;
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        context.startService(new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT)
                .setPackage(context.getPackageName()));
        return token;
    }
}
