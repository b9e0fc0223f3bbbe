package com.ixvoza.locate;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvoza.locate.view.entrance.EntranceAct;

import org.altbeacon.beacon.service.BeaconService;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for the tests: stubs/server reset to its seed, AltBeacon's service bound as Android
 * would bind it, the paused main looper run while Volley answers, and started activities followed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** The session that stubs/server's seed holds for ayse, so a test can start signed in. */
    protected static final String AYSE = "seed-session-ayse";

    protected static final String SERVER = "http://localhost:" + System.getProperty("server.port", "18089");

    protected Application app;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        serverCall("POST", "/__reset", "");
        Intent bind = new Intent(app, BeaconService.class);
        IBinder binder = Robolectric.buildService(BeaconService.class, bind).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class), binder);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Logs in through the login screen and returns the screen that it opens (the main screen). */
    protected static <T extends Activity> T loginAs(String userName, String password) throws Exception {
        EntranceAct entrance = Robolectric.buildActivity(EntranceAct.class).setup().get();
        ((EditText) entrance.findViewById(R.id.et_username)).setText(userName);
        ((EditText) entrance.findViewById(R.id.et_pwd)).setText(password);
        entrance.findViewById(R.id.btn_login).performClick();
        return open(nextStarted(entrance));
    }

    /** Calls stubs/server directly (the proxy is not used for localhost); waits for it to be up. */
    protected static String serverCall(String method, String path, String body) throws Exception {
        return serverCall(method, path, body, null);
    }

    /** The same, with the session header as the app sends it (the raw session ID, Base64 encoded). */
    protected static String serverCall(String method, String path, String body, String rawSessionID) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection(Proxy.NO_PROXY);
                c.setRequestMethod(method);
                if (rawSessionID != null) {
                    c.setRequestProperty("sessionID", java.util.Base64.getUrlEncoder().encodeToString(rawSessionID.getBytes("UTF-8")));
                }
                if (body != null && !body.isEmpty()) {
                    c.setDoOutput(true);
                    try (OutputStream out = c.getOutputStream()) {
                        out.write(body.getBytes("UTF-8"));
                    }
                }
                c.getResponseCode();
                return new String(c.getInputStream().readAllBytes(), "UTF-8");
            } catch (java.net.ConnectException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(200);
            }
        }
    }

    /** Runs the main looper until the condition holds (Volley answers on its own threads). */
    protected static void idleUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                if (System.currentTimeMillis() > end) fail("condition not reached in time");
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Presses a button of the shown safety question. */
    protected static void answer(int button) {
        idleUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView m = d.isShowing() ? d.findViewById(android.R.id.message) : null;
                if (m != null && m.getText().toString().equals(VLApp.getInstance().getString(R.string.dialog_desc_safety_question))) {
                    ((AlertDialog) d).getButton(button).performClick();
                    return true;
                }
            }
            return false;
        });
    }

    /** Waits until the activity starts another one, and returns that intent. */
    protected static Intent nextStarted(final Activity activity) {
        final Intent[] next = new Intent[1];
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Opens the started intent's activity as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The shown row of a list that holds the given text, or null. */
    protected static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return list.getChildAt(i);
        }
        return null;
    }
}
