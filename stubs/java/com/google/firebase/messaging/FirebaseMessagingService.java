// Stands in for Firebase's FirebaseMessagingService (firebase-messaging): the app's service that
// receives push messages. The push host delivers a message by starting the service with the action
// com.google.firebase.MESSAGING_EVENT (declare that intent filter in the manifest) and the message
// in the extras (see RemoteMessage); onStartCommand calls onMessageReceived with it, on the calling
// thread. Under Robolectric: Robolectric.buildService(Service.class, intent).create().startCommand(0, 1).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction()))
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
