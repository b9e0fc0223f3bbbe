/*
 * Launches the app under Robolectric the way a device launcher would and prints what the user
 * would see. First it builds AltBeacon's BeaconService, takes its binder and registers it on the
 * shadow application, so the app's later bindService call connects. Then it opens the manifest's
 * launcher activity and keeps following started activities while the main looper runs. Finally it
 * walks the last screen's view tree and prints every visible text.
 */
package com.ixvoza.locate;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.altbeacon.beacon.service.BeaconService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the Android host. This does the launcher's part (and binds AltBeacon's
 * service as Android would), opens the app's launcher activity and prints the screen that opens.
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, BeaconService.class);
        // Only the binder is needed; the service built here is never started or destroyed.
        IBinder binder = Robolectric.buildService(BeaconService.class, bind).create().get().onBind(bind);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class), binder);

        // Comes from the manifest's launcher entry; if there is none, this is null and the next
        // line throws a NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // Fifty rounds with a 20 ms pause give about a second, so work posted from other threads
        // can reach the main looper and start the next screen.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Reading the next started activity removes it from the shadow's record, so each start
            // is followed once. Starts made by screens left behind are not looked at again.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
            Thread.sleep(20);
        }
        System.out.println("Screen open: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView(), "  ");
    }

    /**
     * Returning on a view that is not VISIBLE also skips all of its children. Every line uses the
     * same indent, so the output is flat rather than nested.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Adding 1 for a non-null hint lets an empty field with a hint through. For example, an
        // empty password box with hint "Password" prints as "[Password]", while an empty one
        // without a hint prints nothing.
        if (view instanceof TextView && ((TextView) view).length() + (((TextView) view).getHint() == null ? 0 : 1) > 0) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + ": "
                    + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
