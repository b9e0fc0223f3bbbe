/*
 * Checks that the location-permission screen, opened under a seeded session ID, lists four people
 * in the order the server returns them. Each row shows a person's name and the state of the
 * current user's location request to that person.
 */
package com.ixvoza.locate.view.locationpermission;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ixvoza.locate.AppTestBase;
import com.ixvoza.locate.R;
import com.ixvoza.locate.common.PrefManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** My location permissions, each person with the state of my request. */
public class LocationPermissionActTest extends AppTestBase {

    @Test
    public void eachPersonShowsTheStateOfMyRequest() {
        PrefManager.setSessionID(app, "seed-session-ayse");
        LocationPermissionAct act = Robolectric.buildActivity(LocationPermissionAct.class).setup().get();
        RecyclerView list = act.findViewById(R.id.rv_location_permission);
        // The rows come from an asynchronous load, so the test waits until the RecyclerView has
        // exactly four laid-out children. Asserting earlier would read an empty list.
        idleUntil(() -> list.getChildCount() == 4);
        String[][] expected = {{"Mehmet Demir", "Accepted"}, {"Zeynep Çelik", "Pending"}, {"Can Yıldız", "No request"}, {"Elif Şahin", "No request"}};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i][0], ((TextView) list.getChildAt(i).findViewById(R.id.tv_username)).getText().toString());
            assertEquals(expected[i][1], ((TextView) list.getChildAt(i).findViewById(R.id.tv_status)).getText().toString());
        }
    }
}
