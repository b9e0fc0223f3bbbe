package com.ixvoza.locate.notification;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.locate.AppTestBase;
import com.ixvoza.locate.R;
import com.ixvoza.locate.VLApp;
import com.ixvoza.locate.common.PrefManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Answering "are you safe?" in the app's dialog or with the notification's buttons (T23). */
public class SafetyAnswerTest extends AppTestBase {

    /** A login with safety status "asked" shows the question, and a safety broadcast while in front; the answer is sent. */
    @Test
    public void theInAppQuestionSendsTheAnswer() throws Exception {
        loginAs("mehmet", "Mehmet123");
        answer(Dialog.BUTTON_POSITIVE);
        // The server stores the answer before the app reads the reply, so wait for both.
        idleUntil(() -> mehmetStatus() == 2 && VLApp.getInstance().getCurrentSafetyStatus() == 2);

        app.sendBroadcast(new Intent("com.ixvoza.locate.NotificationReceive").putExtra("notification_token", "t"));
        answer(Dialog.BUTTON_NEGATIVE);
        idleUntil(() -> mehmetStatus() == 3);
    }

    /** The buttons cancel the notification and send the answer: by token without a session, as the user with one. */
    @Test
    public void theNotificationButtonsSendTheAnswer() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(7, new Notification.Builder(app).setSmallIcon(R.drawable.ic_safe).build());
        new SafeStatusReceiver().onReceive(app, new Intent().putExtra("safety_status", "3")
                .putExtra("notification_token", "safety-token-mehmet").putExtra("notification_id", 7));
        idleUntil(() -> mehmetStatus() == 3 && shadowOf(manager).getNotification(7) == null);

        PrefManager.setSessionID(app, new JSONObject(serverCall("POST", "/login", "username=mehmet&password=Mehmet123")).getString("sessionID"));
        new SafeStatusReceiver().onReceive(app, new Intent().putExtra("safety_status", "2"));
        idleUntil(() -> mehmetStatus() == 2);
    }

    /** An answer the server refuses (a token it no longer knows) or fails (an expired session) is told, and the notification stays. */
    @Test
    public void aFailedButtonAnswerKeepsTheNotification() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(7, new Notification.Builder(app).setSmallIcon(R.drawable.ic_safe).build());
        Intent tap = new Intent().putExtra("safety_status", "2").putExtra("notification_token", "old-token").putExtra("notification_id", 7);
        new SafeStatusReceiver().onReceive(app, tap);
        idleUntil(() -> ShadowToast.shownToastCount() == 1);
        PrefManager.setSessionID(app, "expired-session");
        new SafeStatusReceiver().onReceive(app, tap);
        idleUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(app.getString(R.string.m001), ShadowToast.getTextOfLatestToast());
        assertNotNull(shadowOf(manager).getNotification(7));
    }

    private static int mehmetStatus() throws Exception {
        JSONArray list = new JSONObject(serverCall("GET", "/safety", "", AYSE)).getJSONArray("safetyStatusResponses");
        return list.getJSONObject(0).getInt("safetyStatus");
    }
}
