/*
 * Drives SplashAct, EntranceAct, TermsAct, NewPwdAct and ResetPwdAct against the stub server,
 * which AppTestBase resets to its seed before each test. Most steps click a button and then either
 * wait with idleUntil for an answer that comes back on other threads, or take the next started
 * activity with nextStarted and open it. Server state is read or changed directly with serverCall
 * to set up a case or confirm what the app sent. The validation test makes sure nothing is sent,
 * by finding no dialog and no started activity.
 */
package com.ixvoza.locate.view.entrance;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvoza.locate.AppTestBase;
import com.ixvoza.locate.R;
import com.ixvoza.locate.VLApp;
import com.ixvoza.locate.common.Constants;
import com.ixvoza.locate.common.PrefManager;
import com.ixvoza.locate.pojo.LoginResponse;
import com.ixvoza.locate.pojo.User;
import com.ixvoza.locate.view.main.MainAct;
import com.ixvoza.locate.view.profile.ChangePwd;
import com.ixvoza.locate.view.requests.RequestDetailAct;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Start, login, terms, new password and reset password with the login rules they rest on. */
public class EntranceTest extends AppTestBase {

    /** No session, or a session but no user in memory (cold start), opens login; both open main, which opens the notified request. */
    @Test
    public void splashOpensLoginOrMainAndMainOpensTheNotifiedRequest() throws Exception {
        assertEquals(EntranceAct.class.getName(), nextStarted(splash(null, null)).getComponent().getClassName());
        JSONObject login = new JSONObject(serverCall("POST", "/login", "username=ayse&password=Ayse1234"));
        String session = login.getString("sessionID");
        PrefManager.setSessionID(app, session);
        // A saved session is not enough: splash still opens login until a user object is set in
        // memory, as the next line does.
        assertEquals(EntranceAct.class.getName(), nextStarted(splash(null, null)).getComponent().getClassName());

        VLApp.getInstance().setUser(new User(login.getJSONObject("user")));
        // The id is taken with get(...).toString(), so it works whether the server sends it as a
        // number or a string.
        String requestID = new JSONObject(serverCall("GET", "/requests/incoming?page=1&pageSize=10", "", session))
                .getJSONArray("messageList").getJSONObject(0).get("id").toString();
        // The reference value and message id given to splash are carried through main, which then
        // starts the request detail by itself.
        Intent toMain = nextStarted(splash(Constants.REFERANCE_REQUEST, requestID));
        assertEquals(MainAct.class.getName(), toMain.getComponent().getClassName());
        RequestDetailAct detail = open(nextStarted(open(toMain)));
        TextView from = detail.findViewById(R.id.tv_user_name);
        // The sender's name is filled in only after the detail request returns, so the test waits
        // for it instead of asserting at once.
        idleUntil(() -> from.getText().toString().equals("Elif Şahin"));
    }

    /** Empty fields are flagged, wrong credentials warned about, right ones (with an '&') open main. */
    @Test
    public void loginWarnsOnWrongCredentialsAndOpensMain() throws Exception {
        EntranceAct act = Robolectric.buildActivity(EntranceAct.class).setup().get();
        ((EditText) act.findViewById(R.id.et_username)).setText("ayse");
        EditText pwd = act.findViewById(R.id.et_pwd);
        pwd.setText("Wrong1234");
        act.findViewById(R.id.btn_login).performClick();
        // dialogMessage returns null until a dialog is actually showing, so the wait keeps polling
        // through the network round trip.
        idleUntil(() -> act.getString(R.string.em_login).equals(dialogMessage()));
        // a password with '&' reaches the server whole
        serverCall("POST", "/password", "password=" + java.util.Base64.getUrlEncoder().encodeToString("Ayse&1234".getBytes("UTF-8")), AYSE);
        pwd.setText("Ayse&1234");
        act.findViewById(R.id.btn_login).performClick();
        assertEquals(MainAct.class.getName(), nextStarted(act).getComponent().getClassName());
        // The current user is set from the login answer, which proves the successful login also
        // fills the in-memory user.
        assertEquals("Ayşe", VLApp.getInstance().getCurrentUser().getName());
    }

    /** The login answer's showPrivacy opens the terms, loaded with the login's session; accepting opens main. */
    @Test
    public void termsAreShownOnFirstLoginAndAcceptingOpensMain() throws Exception {
        // The generic return type is checked on assignment: if login opened any other screen, this
        // line throws a ClassCastException.
        TermsAct terms = loginAs("zeynep", "Zeynep123");
        TextView text = terms.findViewById(R.id.tv_terms);
        // The terms text is fetched after the screen opens, using the session from the login
        // answer, so the test waits for it.
        idleUntil(() -> text.getText().toString().startsWith("Terms of use"));
        terms.findViewById(R.id.btn_accept).performClick();
        assertEquals(MainAct.class.getName(), nextStarted(terms).getComponent().getClassName());
    }

    /** The login answer's askNewPassword opens the new password screen; a matching pair is saved and main opens. */
    @Test
    public void newPasswordOnFirstLoginIsSavedAndOpensMain() throws Exception {
        NewPwdAct act = loginAs("can", "Can12345");
        ((EditText) act.findViewById(R.id.et_new_pwd)).setText("Newpass12");
        ((EditText) act.findViewById(R.id.et_new_pwd_confirm)).setText("Newpass12");
        act.findViewById(R.id.btn_ok).performClick();
        assertEquals(MainAct.class.getName(), nextStarted(act).getComponent().getClassName());
        // A second login with the new password, with no errorCode and askNewPassword now false,
        // proves the server stored the password and cleared the flag.
        JSONObject again = new JSONObject(serverCall("POST", "/login", "username=can&password=Newpass12"));
        assertFalse(again.has("errorCode"));
        assertFalse(again.getBoolean("askNewPassword"));
    }

    /** An unknown user gets "user not found"; a known one gets "sent", the screen closes and the password is replaced. */
    @Test
    public void resetPasswordForUnknownAndKnownUser() throws Exception {
        EntranceAct entrance = Robolectric.buildActivity(EntranceAct.class).setup().get();
        entrance.findViewById(R.id.tv_forgot_pwd).performClick();
        // Tapping the forgot-password link starts ResetPwdAct, which is opened from the recorded
        // intent.
        ResetPwdAct act = open(nextStarted(entrance));
        EditText user = act.findViewById(R.id.et_username);
        user.setText("nobody");
        act.findViewById(R.id.btn_send).performClick();
        idleUntil(() -> act.getString(R.string.toast_user_not_found).equals(ShadowToast.getTextOfLatestToast()));
        user.setText("ayse");
        act.findViewById(R.id.btn_send).performClick();
        idleUntil(act::isFinishing);
        assertEquals(act.getString(R.string.toast_pwd_update_message_has_been_send), ShadowToast.getTextOfLatestToast());
        // The old password is now refused with an error code, which shows the reset replaced it on
        // the server.
        assertEquals("LBAS002", new JSONObject(serverCall("POST", "/login", "username=ayse&password=Ayse1234")).getString("errorCode"));
    }

    /** Numeric user names get 90 before a leading 5 and 9 before a leading 0, at login and at reset. */
    @Test
    public void numericUserNamesGetTheCountryPrefix() throws Exception {
        // By the prefix rule, 5321111111 becomes 905321111111 and 05321111111 becomes
        // 905321111111, so both log into the same seed account.
        assertEquals(MainAct.class.getName(), loginAs("5321111111", "Ayse1234").getClass().getName());
        assertEquals(MainAct.class.getName(), loginAs("05321111111", "Ayse1234").getClass().getName());
        ResetPwdAct act = Robolectric.buildActivity(ResetPwdAct.class).setup().get();
        ((EditText) act.findViewById(R.id.et_username)).setText("5322222222");
        act.findViewById(R.id.btn_send).performClick();
        // The screen finishes only after the server accepts the reset, so finishing shows that the
        // prefixed number was found.
        idleUntil(act::isFinishing);
    }

    /** Terms come before the new password: accepting them with askNewPassword opens the new password screen. */
    @Test
    public void acceptedTermsGoOnToNewPasswordWhenAsked() throws Exception {
        // A real login answer that already asks for a new password, with showPrivacy forced on, so
        // TermsAct receives both flags.
        JSONObject answer = new JSONObject(serverCall("POST", "/login", "username=can&password=Can12345")).put("showPrivacy", true);
        Intent intent = new Intent(app, TermsAct.class).putExtra("user", new User(answer.getJSONObject("user")))
                .putExtra("login_response", new LoginResponse(answer));
        TermsAct terms = Robolectric.buildActivity(TermsAct.class, intent).setup().get();
        terms.findViewById(R.id.btn_accept).performClick();
        assertEquals(NewPwdAct.class.getName(), nextStarted(terms).getComponent().getClassName());
        // After accepting, no session has been saved yet at this point in the flow.
        assertEquals("", PrefManager.getSessionID(app));
    }

    /** Empty, blank or mismatched fields are flagged on the field and nothing is sent. */
    @Test
    public void emptyFieldsAreFlaggedAndNothingIsSent() throws Exception {
        EntranceAct login = Robolectric.buildActivity(EntranceAct.class).setup().get();
        EditText user = login.findViewById(R.id.et_username);
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.em_username), user.getError().toString());
        user.setText("ayse");
        ((EditText) login.findViewById(R.id.et_pwd)).setText(" ");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.em_pwd), ((EditText) login.findViewById(R.id.et_pwd)).getError().toString());

        ResetPwdAct reset = Robolectric.buildActivity(ResetPwdAct.class).setup().get();
        reset.findViewById(R.id.btn_send).performClick();
        assertEquals(login.getString(R.string.em_username), ((EditText) reset.findViewById(R.id.et_username)).getError().toString());

        // Both screens use the same new-password rules, but their submit buttons have different
        // ids. Each click shows the next error in order: missing password, missing confirmation,
        // then a mismatch.
        for (Class<? extends Activity> cls : java.util.Arrays.asList(NewPwdAct.class, ChangePwd.class)) {
            Activity act = Robolectric.buildActivity(cls).setup().get();
            EditText pwd = act.findViewById(R.id.et_new_pwd), confirm = act.findViewById(R.id.et_new_pwd_confirm);
            int button = cls == NewPwdAct.class ? R.id.btn_ok : R.id.btn_save;
            act.findViewById(button).performClick();
            assertEquals(login.getString(R.string.em_pwd), pwd.getError().toString());
            pwd.setText("Newpass12");
            act.findViewById(button).performClick();
            assertEquals(login.getString(R.string.em_pwd), confirm.getError().toString());
            confirm.setText("Newpass13");
            act.findViewById(button).performClick();
            assertEquals(login.getString(R.string.em_pwd_doesnt_match), confirm.getError().toString());
        }
        // Running the looper once more lets any queued dialog or screen start appear, so the
        // checks below would catch a request that slipped out.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /**
     * Null extras are stored explicitly, so splash reads null and takes its default path.
     */
    private SplashAct splash(String referenceValue, String messageID) {
        Intent intent = new Intent(app, SplashAct.class).putExtra(Constants.IK_NOTIFICATION_REFERANCE_VALUE, referenceValue)
                .putExtra(Constants.IK_MESSAGE_ID, messageID);
        return Robolectric.buildActivity(SplashAct.class, intent).setup().get();
    }

    private static String dialogMessage() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
