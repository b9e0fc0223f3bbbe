/*
 * Drives the profile screen opened from the drawer header after a real login through loginAs. Each
 * step is checked against the server: the notification count the screen loads and sets, and a
 * changed password, which is proved by logging in again. A failed password change is tested on
 * both screens that accept a new password: ChangePwd, and NewPwdAct, which appears as the first
 * screen after a login that requires a new password. sendPwd and dialogMessage are shared by these
 * flows, and openProfile performs the login and the header click that every profile test needs.
 */
package com.ixvoza.locate.view.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvoza.locate.AppTestBase;
import com.ixvoza.locate.R;
import com.ixvoza.locate.common.PrefManager;
import com.ixvoza.locate.view.entrance.EntranceAct;
import com.ixvoza.locate.view.entrance.NewPwdAct;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The profile screen opened from the drawer header: name, locating-notification count, password change, logout. */
public class ProfileTest extends AppTestBase {

    /** Name and initials; the count is read (T7) and a picked one is sent (T20) and shown; the menu logs out. */
    @Test
    public void profileShowsNameAndSetsTheNotificationCount() throws Exception {
        // openProfile logs in, so the name shown comes from the user the server returned.
        ProfileAct profile = openProfile();
        assertEquals("Ayşe Kaya", ((TextView) profile.findViewById(R.id.tv_name_surname)).getText().toString());
        // The initials are the first letters of the first name and the surname.
        assertEquals("AK", ((TextView) profile.findViewById(R.id.tv_name_surname_letters)).getText().toString());
        TextView count = profile.findViewById(R.id.tv_positioning_notification_number);
        // 5 is the count the server holds for this user before the test changes it.
        idleUntil(() -> count.getText().toString().equals("5"));
        count.performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing the list item at position 6 and confirming leads to a count of 10.
        picker.getListView().performItemClick(null, 6, 6);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> count.getText().toString().equals("10"));
        // The stored session ID is Base64 URL_SAFE encoded, so it is decoded to get the session
        // string the server accepts.
        String session = new String(android.util.Base64.decode(PrefManager.getSessionID(app), android.util.Base64.URL_SAFE));
        assertEquals(10, new JSONObject(serverCall("GET", "/notificationcount", "", session)).getInt("notificationCount"));

        // Logging out from the menu opens the entrance screen and empties the stored session.
        shadowOf(profile).clickMenuItem(R.id.action_logout);
        assertEquals(EntranceAct.class.getName(), nextStarted(profile).getComponent().getClassName());
        assertEquals("", PrefManager.getSessionID(app));
    }

    /** A matching new password is sent (T4), a toast confirms and the screen closes. */
    @Test
    public void changedPasswordIsSavedAndTheScreenCloses() throws Exception {
        ProfileAct profile = openProfile();
        profile.findViewById(R.id.tv_change_pwd).performClick();
        ChangePwd act = open(nextStarted(profile));
        // The same password goes into both fields, so the local match check passes and the request
        // reaches the server.
        sendPwd(act, "Newpass12", R.id.btn_save);
        idleUntil(act::isFinishing);
        assertEquals(act.getString(R.string.toast_pwd_update_success), ShadowToast.getTextOfLatestToast());
        // Logging in with the new password shows no errorCode, so the server kept it.
        assertFalse(new JSONObject(serverCall("POST", "/login", "username=ayse&password=Newpass12")).has("errorCode"));
    }

    /** A refused new password (T4) shows the server's validation text, on both password screens. */
    @Test
    public void refusedPasswordShowsTheServersReason() throws Exception {
        // The login gives ChangePwd a session to send with its request.
        loginAs("ayse", "Ayse1234");
        Activity change = Robolectric.buildActivity(ChangePwd.class).setup().get();
        // Reusing the current password is refused by the server, and the dialog shows the server's
        // own text.
        sendPwd(change, "Ayse1234", R.id.btn_save);
        idleUntil(() -> "The new password must differ from the current one.".equals(dialogMessage()));
        // Can's login lands on NewPwdAct instead of the main screen, which the next assertion
        // checks.
        Activity first = loginAs("can", "Can12345");
        assertEquals(NewPwdAct.class, first.getClass());
        // The word "password" has no digits, so the server refuses it with its length and
        // character rule.
        sendPwd(first, "password", R.id.btn_ok);
        idleUntil(() -> "The password must have at least 8 characters, with letters and digits.".equals(dialogMessage()));
        // The refused screen stays open so the user can try again.
        assertFalse(first.isFinishing());
    }

    /**
     * Fills both password fields with the same text, so a mismatch never stops the request, then
     * clicks the given button, because the two screens use different button IDs.
     */
    private static void sendPwd(Activity act, String pwd, int button) {
        ((EditText) act.findViewById(R.id.et_new_pwd)).setText(pwd);
        ((EditText) act.findViewById(R.id.et_new_pwd_confirm)).setText(pwd);
        act.findViewById(button).performClick();
    }

    /**
     * Gives the message of the dialog that is showing, or null when there is none, so conditions
     * that compare it stay false until the dialog appears.
     */
    private static String dialogMessage() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that exists but is not showing is treated the same as no dialog.
        TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Logs in as Ayşe and taps the drawer header, which starts the profile activity that open then
     * builds.
     */
    private static ProfileAct openProfile() throws Exception {
        Activity main = loginAs("ayse", "Ayse1234");
        main.findViewById(R.id.ll_user_info_container).performClick();
        return open(nextStarted(main));
    }
}
