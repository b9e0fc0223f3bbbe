/*
 * Exercises the inbox, the message detail and the compose screen against the server that
 * AppTestBase's helpers reach, with Ayşe signed in before each test. Some tests first seed data as
 * another user through serverCall, then drive the activities with clicks and wait with idleUntil
 * until the asynchronous answers have been shown. Results are checked twice: in the views and app
 * state, and again by asking the server directly. The compose tests cover both the sender's
 * pre-ticked recipient and the local checks that stop a send before any request is made.
 */
package com.ixvoza.locate.view.messages;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvoza.locate.AppTestBase;
import com.ixvoza.locate.R;
import com.ixvoza.locate.VLApp;
import com.ixvoza.locate.common.PrefManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Inbox, reading a message and writing one. */
public class MessagesTest extends AppTestBase {


    /**
     * Storing AYSE as the session ID before each test makes every activity built afterwards run as
     * the signed-in Ayşe.
     */
    @Before
    public void signIn() {
        PrefManager.setSessionID(app, AYSE);
    }

    /** Ten rows a page, the next page on scrolling to the end, none after the last page; refresh starts again at page one. */
    @Test
    public void inboxLoadsPagesOnScrollAndRefreshStartsAgain() throws Exception {
        // Mehmet's own session is needed so that the seeded messages come from him and not from
        // Ayşe.
        String mehmet = new JSONObject(serverCall("POST", "/login", "username=mehmet&password=Mehmet123")).getString("sessionID");
        // userIds=1 addresses the signed-in user, as the reply test shows by expecting userFrom 1
        // on messages sent with Ayşe's session.
        for (int i = 1; i <= 10; i++) serverCall("POST", "/messages", "subject=Note " + i + "&content=x&userIds=1", mehmet);
        MessagesAct act = Robolectric.buildActivity(MessagesAct.class).setup().get();
        RecyclerView list = act.findViewById(R.id.rv_inbox);
        // The adapter is set and rows are laid out only after the first page arrives, so both are
        // awaited before counting.
        idleUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
        // The first page stops at ten rows even though the inbox now holds more than ten messages.
        assertEquals(10, list.getAdapter().getItemCount());
        list.scrollBy(0, 10000);
        // The second page adds only the messages beyond the first ten: 10 seeded plus 3 already
        // there gives 13.
        idleUntil(() -> list.getAdapter().getItemCount() == 13);
        // Scrolling back and to the end again after the last page must not start another load.
        list.scrollBy(0, -100);
        list.scrollBy(0, 10000);
        // The latest dialog must not be showing after the repeated scroll.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // the server lists the seeded messages newest stored first; the inbox shows the oldest sent last
        assertEquals(list.getChildAt(list.getChildCount() - 1), row(list, "Meeting"));

        // One more message arrives after the pages were loaded, so the refresh has a new row to
        // show.
        serverCall("POST", "/messages", "subject=Newest&content=x&userIds=1", mehmet);
        SwipeRefreshLayout swipe = act.findViewById(R.id.swipe_refresh_layout);
        // setRefreshing does not call the refresh listener, so reflection reads the private
        // mListener and calls onRefresh as a swipe would.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idleUntil(() -> row(list, "Newest") != null);
        // The refresh replaces the rows with page one, so the count goes back to ten instead of
        // growing.
        assertEquals(10, list.getAdapter().getItemCount());
    }

    /** An opened incoming message is marked read and the unread counts drop. */
    @Test
    public void readingAMessageMarksItReadAndTheCountsDrop() throws Exception {
        // Starting the app's unread inbox count at 2 makes the drop to 1 visible after one message
        // is read.
        VLApp.getInstance().setInboxMessageCount(2);
        MessagesAct inbox = Robolectric.buildActivity(MessagesAct.class).setup().get();
        RecyclerView list = inbox.findViewById(R.id.rv_inbox);
        idleUntil(() -> row(list, "Site visit") != null);
        row(list, "Site visit").performClick();
        MessageDetailAct act = open(nextStarted(inbox));
        assertEquals("Mehmet Demir", text(act, R.id.tv_user_name));
        // The local count must drop, and the server's count must drop with it.
        idleUntil(() -> VLApp.getInstance().getInboxMessageCount() == 1);
        assertEquals(1, new JSONObject(serverCall("GET", "/messages/unreadcount", "", AYSE)).getInt("inboxMessageCount"));
    }

    /** A reply goes to the sender, ticked first, and to each user ticked in the list, who can all receive
     * messages (not the asset, not oneself); the texts arrive whole. */
    @Test
    @Config(qualifiers = "h800dp") // tall enough to show every user in the recipient list
    public void replyGoesToTheSenderAndTheTickedUsers() throws Exception {
        // The detail is opened straight from a message_id extra, without going through the inbox.
        MessageDetailAct detail = open(new Intent(app, MessageDetailAct.class).putExtra("message_id", "1"));
        idleUntil(() -> text(detail, R.id.tv_subject).equals("Site visit"));
        detail.findViewById(R.id.btn_reply).performClick();
        SendMessageAct act = open(nextStarted(detail));
        RecyclerView users = act.findViewById(R.id.rv_users);
        // The user list loads asynchronously, and this name is the one the test ticks next.
        idleUntil(() -> row(users, "Zeynep Çelik") != null);
        // The reply opens with the original sender already ticked.
        assertTrue(((CheckBox) row(users, "Mehmet Demir").findViewById(R.id.cb_user)).isChecked());
        // The asset and the signed-in user herself are left out of the recipient list.
        assertNull(row(users, "Service Van"));
        assertNull(row(users, "Ayşe Kaya"));
        row(users, "Zeynep Çelik").findViewById(R.id.cb_user).performClick();
        ((EditText) act.findViewById(R.id.et_subject)).setText("Lunch & meeting");
        ((EditText) act.findViewById(R.id.et_message)).setText("Well done, 100% + more");
        // One click sends to both ticked users, and the screen closes once the server confirms.
        act.findViewById(R.id.btn_send_message).performClick();
        idleUntil(act::isFinishing);
        assertEquals(act.getString(R.string.toast_message_sent), ShadowToast.getTextOfLatestToast());
        // Each recipient logs in and reads page one of their own inbox.
        for (String login : new String[]{"username=mehmet&password=Mehmet123", "username=zeynep&password=Zeynep123"}) {
            String session = new JSONObject(serverCall("POST", "/login", login)).getString("sessionID");
            // The ampersand, percent and plus signs would split or change a form-encoded body if
            // they were not escaped, so matching the exact JSON shows both texts arrived whole.
            assertTrue(serverCall("GET", "/messages/inbox?page=1&pageSize=10", "", session).contains("\"subject\":\"Lunch & meeting\",\"content\":\"Well done, 100% + more\",\"userFrom\":1,"));
        }
    }

    /** An empty subject or text is marked on its field, and no recipient gets a toast; nothing is sent. */
    @Test
    public void emptyFieldsAndNoRecipientAreRefused() {
        // Built with no intent extras, so no recipient is ticked.
        SendMessageAct act = Robolectric.buildActivity(SendMessageAct.class).setup().get();
        EditText subject = act.findViewById(R.id.et_subject);
        EditText message = act.findViewById(R.id.et_message);
        // With both fields empty, only the subject's error is checked after the first click.
        act.findViewById(R.id.btn_send_message).performClick();
        assertEquals(act.getString(R.string.em_subject), String.valueOf(subject.getError()));
        subject.setText("Hello");
        act.findViewById(R.id.btn_send_message).performClick();
        // Once the subject is filled, the empty message is the field that gets flagged.
        assertEquals(act.getString(R.string.em_message), String.valueOf(message.getError()));
        message.setText("Text");
        // With both texts present, the missing recipient is reported by a toast, and the screen
        // stays open because nothing was sent.
        act.findViewById(R.id.btn_send_message).performClick();
        assertEquals(act.getString(R.string.toast_select_contacts), ShadowToast.getTextOfLatestToast());
        assertFalse(act.isFinishing());
    }


    /**
     * Reads the text of a TextView in the given activity as a plain String.
     */
    private static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }
}
