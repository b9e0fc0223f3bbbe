/*
 * Receives a broadcast carrying a notification token and hands the token to the activity's
 * showSafetyAlertDialog. The activity is fixed at construction, and the no-argument form leaves it
 * null, which makes onReceive ignore every broadcast.
 */
package com.ixvoza.locate.notification;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.locate.common.Constants;
import com.ixvoza.locate.view.BaseAct;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    private final Activity activity;

    public NotificationBroadcastReceiver(){
        activity = null;
    }

    public NotificationBroadcastReceiver(Activity activity){

        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String notificationToken = null;
        if (intent.getExtras()!=null)
            if (intent.getExtras().containsKey(Constants.IK_NOTIFICATION_TOKEN))
                notificationToken = intent.getExtras().getString(Constants.IK_NOTIFICATION_TOKEN);


        // The activity must be a BaseAct, or the cast throws ClassCastException. A missing token
        // extra is passed on as null.
        if (activity != null)
            ((BaseAct) activity).showSafetyAlertDialog(notificationToken);
    }
}
