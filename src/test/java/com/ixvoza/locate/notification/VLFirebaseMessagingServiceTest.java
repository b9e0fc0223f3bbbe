package com.ixvoza.locate.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.ixvoza.locate.AppTestBase;
import com.ixvoza.locate.R;
import com.ixvoza.locate.VLApp;
import com.ixvoza.locate.common.PrefManager;
import com.ixvoza.locate.pojo.User;
import com.ixvoza.locate.view.entrance.SplashAct;
import com.ixvoza.locate.view.messages.MessageDetailAct;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages become notifications whose tap opens the app on the right screen. */
public class VLFirebaseMessagingServiceTest extends AppTestBase {

    /** A message push is shown; its tap opens splash, then main, then the message by its id. */
    @Test
    public void messagePushIsShownAndItsTapOpensTheMessage() throws Exception {
        JSONObject login = new JSONObject(serverCall("POST", "/login", "username=ayse&password=Ayse1234"));
        PrefManager.setSessionID(app, login.getString("sessionID"));
        VLApp.getInstance().setUser(new User(login.getJSONObject("user")));

        Notification shown = push("referenceValue", "2", "title", "Mehmet Demir", "body", "Site visit", "messageId", "1");
        assertEquals("Site visit", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashAct.class.getName(), tap.getComponent().getClassName());
        Activity main = open(nextStarted(open(tap)));
        MessageDetailAct detail = open(nextStarted(main));
        TextView text = detail.findViewById(R.id.tv_message_detail);
        idleUntil(() -> text.getText().toString().startsWith("I reached Kadıköy"));
    }

    /** A safety push with showButtons gets the safe / not safe buttons; one with other data arriving in the
     * notification payload only is shown without them and its tap carries no message id, not even that of
     * an earlier push to the same running service. */
    @Test
    public void safetyPushGetsSafetyButtonsOthersDoNot() throws Exception {
        Notification safety = pushSafety("Earthquake", "t1");
        assertTrue(hasSafetyButtons(safety));
        push("referenceValue", "2", "title", "Mehmet Demir", "body", "Site visit", "messageId", "1");
        Notification plain = push("gcm.notification.title", "News", "gcm.notification.body", "Hello");
        assertEquals("News", plain.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertFalse(hasSafetyButtons(plain));
        assertNull(shadowOf(plain.contentIntent).getSavedIntent().getStringExtra("message_id"));
    }

    /** Each notification keeps its own tap and buttons when newer ones arrive. */
    @Test
    public void olderNotificationsKeepTheirOwnIntents() throws Exception {
        Notification message = push("referenceValue", "2", "title", "Mehmet Demir", "body", "Site visit", "messageId", "1");
        push("referenceValue", "3", "title", "Location request", "body", "Zeynep asks", "messageId", "9");
        assertEquals("1", shadowOf(message.contentIntent).getSavedIntent().getStringExtra("message_id"));

        Notification first = pushSafety("Earthquake", "t1");
        pushSafety("Fire", "t2");
        View buttons = first.bigContentView.apply(app, new FrameLayout(app));
        buttons.findViewById(R.id.btn_safe).performClick();
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("t1", sent.getStringExtra("notification_token"));
        assertEquals("2", sent.getStringExtra("safety_status"));
    }

    private static boolean hasSafetyButtons(Notification notification) {
        return notification.bigContentView != null && notification.bigContentView.getLayoutId() == R.layout.notification;
    }

    /** An "are you safe?" push with the safe / not safe buttons. */
    private Notification pushSafety(String body, String token) throws InterruptedException {
        return push("referenceValue", "1", "title", "Are you safe?", "body", body, "showButtons", "1",
                "safe", "2", "notSafe", "3", "safeText", "Safe", "notSafeText", "Not safe", "notificationToken", token);
    }

    private ServiceController<VLFirebaseMessagingService> service;

    /** Delivers a push as the push host does, to the test's one running service, and returns the notification it posted. */
    private Notification push(String... data) throws InterruptedException {
        Thread.sleep(2); // a notification's id is its arrival time in milliseconds
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> before = shadowOf(manager).getAllNotifications();
        if (service == null) service = Robolectric.buildService(VLFirebaseMessagingService.class).create();
        service.withIntent(intent).startCommand(0, 1);
        List<Notification> all = new ArrayList<>(shadowOf(manager).getAllNotifications());
        all.removeAll(before);
        assertEquals(1, all.size());
        return all.get(0);
    }
}
