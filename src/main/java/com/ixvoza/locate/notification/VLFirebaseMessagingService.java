/*
 * Turns each incoming push message into either an in-app broadcast or a system notification.
 * Title, body and safety fields are read from the message payloads into per-message fields, which
 * sendNotification reads afterwards. Nothing is shown unless both title and body are valid text. A
 * safe-and-secure message while the app is active is broadcast within the app package. Any other
 * message becomes a notification whose tap opens SplashAct, and it may carry safe and not-safe
 * buttons that post to SafeStatusReceiver with the notification id.
 */
package com.ixvoza.locate.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixvoza.locate.R;
import com.ixvoza.locate.VLApp;
import com.ixvoza.locate.common.Constants;
import com.ixvoza.locate.common.TextUtil;
import com.ixvoza.locate.view.entrance.SplashAct;

public class VLFirebaseMessagingService extends FirebaseMessagingService {



    /**
     * Fields are cleared at the start of each message, so no value of an earlier message on the same
     * service instance is reused.
     */
    private String title;
    private String body;
    private String safeText;
    private String notSafeText;

    private String safeStatus;
    private String notSafeStatus;



    private String notificationToken;
    private String referenceValue;
    private String messageID;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        title = body = safeText = notSafeText = safeStatus = notSafeStatus = notificationToken = referenceValue = messageID = null;


        // The notification-payload values are only a fallback, used when the data payload is
        // empty.
        if ( remoteMessage.getNotification() != null ) {

            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        }

        // showSafetyButtons stays "0" when there is no data payload. It becomes null when the data
        // lacks showButtons, which sendNotification checks for.
        String showSafetyButtons = "0";
        if ( remoteMessage.getData() != null )
            if(remoteMessage.getData().size() > 0)
            {


                // Any non-empty data payload replaces title and body even when it lacks those
                // keys, because get returns null for an absent key. Such a message then fails the
                // check below and shows nothing.
                referenceValue = remoteMessage.getData().get("referenceValue");
                title = remoteMessage.getData().get("title");
                body = remoteMessage.getData().get("body");
                safeStatus = remoteMessage.getData().get("safe");
                notSafeStatus = remoteMessage.getData().get("notSafe");
                safeText = remoteMessage.getData().get("safeText");
                notSafeText = remoteMessage.getData().get("notSafeText");
                notificationToken = remoteMessage.getData().get("notificationToken");
                showSafetyButtons = remoteMessage.getData().get("showButtons");
                messageID = remoteMessage.getData().get("messageId");

            }


        if (TextUtil.isTextValid(title) && TextUtil.isTextValid(body)){
            // The constant is on the left of equals, so a missing referenceValue takes the
            // notification branch instead of throwing.
            if (VLApp.getInstance().isActive() && Constants.REFERANCE_SAFE_AND_SECURE.equals(referenceValue)){ // If app is on Forgeround show the popup dialog

                Intent intent = new Intent();
                intent.setAction("com.ixvoza.locate.NotificationReceive");
                // setPackage limits delivery to this app. The token extra may be null when the
                // data payload had none.
                intent.setPackage(getPackageName());
                intent.putExtra(Constants.IK_NOTIFICATION_TOKEN, notificationToken);
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

                sendBroadcast(intent);

            }else { // Just show notification

                // The cast keeps only the low 32 bits of the millisecond clock, so the id can be
                // negative. The same id is the key later used for notify and cancel.
                int notificationID = (int)System.currentTimeMillis();
                sendNotification(notificationID, showSafetyButtons);
            }
        }

    }


    /**
     * Shows the notification, with safe / not safe buttons when requested
     * @param notificationID id of the notification to show
     * @param showSafetyButtons "1" to show the safety buttons
     */
    private void sendNotification(int notificationID, String showSafetyButtons) {
        // FLAG_ACTIVITY_CLEAR_TOP means that if SplashAct is already in the task, the activities
        // above it are cleared.
        Intent intent = new Intent(getBaseContext(), SplashAct.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (TextUtil.isTextValid(messageID)){ // Adding messageID in case of it is chat or request message
            // The reference value travels only together with a message id. Without an id, the tap
            // opens SplashAct with no extras.
            intent.putExtra(Constants.IK_NOTIFICATION_REFERANCE_VALUE, referenceValue);
            intent.putExtra(Constants.IK_MESSAGE_ID, messageID);
        }

        // The notification's own id as request code keeps each tap intent's extras apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(),
                notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);


        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Auto-cancel removes the notification when its body is tapped. A button tap leaves
        // removal to SafeStatusReceiver.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.ic_notification)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);


        // Buttons appear only when showButtons is non-null and equals "1" and the reference value
        // is "1". Otherwise only the plain title and body are shown.
        if (showSafetyButtons!=null)

            if (showSafetyButtons.equals("1"))
                if (Constants.REFERANCE_SAFE_AND_SECURE.equals(referenceValue)){

                    RemoteViews mRemoteViews = new RemoteViews(getPackageName(), R.layout.notification);
                    mRemoteViews.setTextViewText(R.id.tv_title, title);
                    mRemoteViews.setTextViewText(R.id.tv_body, body);
                    mRemoteViews.setTextViewText(R.id.btn_safe, safeText);
                    mRemoteViews.setTextViewText(R.id.btn_not_safe, notSafeText);


                    Intent safeIntent = new Intent(getBaseContext(), SafeStatusReceiver.class);
                    safeIntent.putExtra(Constants.IK_NOTIFICATION_ID, notificationID);
                    safeIntent.putExtra(Constants.IK_SAFETY_STATUS, safeStatus);
                    safeIntent.putExtra(Constants.IK_NOTIFICATION_TOKEN, notificationToken);
                    // Request codes 2 * id and 2 * id + 1 keep the safe and not-safe intents
                    // apart, and apart from those of other notifications.
                    PendingIntent pSafeIntent = PendingIntent.getBroadcast(getBaseContext(), 2 * notificationID, safeIntent, PendingIntent.FLAG_UPDATE_CURRENT);


                    Intent notSafeIntent = new Intent(getBaseContext(), SafeStatusReceiver.class);
                    notSafeIntent.putExtra(Constants.IK_NOTIFICATION_ID, notificationID);
                    notSafeIntent.putExtra(Constants.IK_SAFETY_STATUS, notSafeStatus);
                    notSafeIntent.putExtra(Constants.IK_NOTIFICATION_TOKEN, notificationToken);
                    // With notificationID 1000, the safe intent uses request code 2000 and the
                    // not-safe intent uses 2001; for 1001 they are 2002 and 2003.
                    // FLAG_UPDATE_CURRENT replaces the extras of any matching pending intent.
                    PendingIntent pNotSafeIntent = PendingIntent.getBroadcast(getBaseContext(), 2 * notificationID + 1, notSafeIntent, PendingIntent.FLAG_UPDATE_CURRENT);



                    mRemoteViews.setOnClickPendingIntent(R.id.btn_safe, pSafeIntent);
                    mRemoteViews.setOnClickPendingIntent(R.id.btn_not_safe, pNotSafeIntent);

                    // The custom layout is set only as the expanded view, so the collapsed
                    // notification still shows the builder's title and body.
                    notificationBuilder.setCustomBigContentView(mRemoteViews);



                }

        notificationBuilder.setPriority(Notification.PRIORITY_MAX);


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The same notificationID goes into the button extras, which lets SafeStatusReceiver
        // cancel exactly this notification after a successful update.
        notificationManager.notify(notificationID, notificationBuilder.build());


    }
}
