/*
 * Handles taps on the safe and not-safe buttons of a safety notification. It reads the chosen
 * status, the notification token and the notification id from the broadcast extras, then POSTs
 * them through the app's request queue. The endpoint depends on whether a session ID is stored.
 * When the response has no errorCode, the notification is cancelled using the id it was shown
 * with.
 */
package com.ixvoza.locate.notification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvoza.locate.R;
import com.ixvoza.locate.VLApp;
import com.ixvoza.locate.common.Constants;
import com.ixvoza.locate.common.PrefManager;
import com.ixvoza.locate.common.TextUtil;
import com.ixvoza.locate.network.VLStringRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeStatusReceiver extends BroadcastReceiver {


    /**
     * These fields carry the extras of the current broadcast into the request body and the
     * response callback. An absent extra leaves its field unchanged, which is null unless this
     * instance set it earlier.
     */
    private String safetyStatus;
    private String notificationToken;
    private Integer notificationID;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras() != null){
            if (intent.getExtras().containsKey(Constants.IK_SAFETY_STATUS))
                safetyStatus = intent.getExtras().getString(Constants.IK_SAFETY_STATUS, "");


            if (intent.getExtras().containsKey(Constants.IK_NOTIFICATION_TOKEN))
                notificationToken = intent.getExtras().getString(Constants.IK_NOTIFICATION_TOKEN);

            if (intent.getExtras().containsKey(Constants.IK_NOTIFICATION_ID)){
                // getInt is called only when the key is present. Without the key, notificationID
                // stays null and the response handler cancels nothing.
                notificationID = intent.getExtras().getInt(Constants.IK_NOTIFICATION_ID);

            }
        }



        updateSafetyStatus(context);

    }

    /**
     * Updating safety status when user clicks the notification button
     */
    private void updateSafetyStatus(final Context context) {


        String url = context.getString(R.string.base_api_url);

        // A stored session ID counts as present when it is not null, not blank and not the text
        // "null". In that case the api_update_safety_status_with_user path is appended.
        if (TextUtil.isTextValid(PrefManager.getSessionID(context)))
            url += context.getString(R.string.api_update_safety_status_with_user);
        else
            url += context.getString(R.string.api_update_safety_status);


        // A failed update is told and leaves the notification, so the user can answer again.
        VLStringRequest stringRequest = new VLStringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // optString returns an empty string for a missing key. So a JSON body whose
                    // errorCode is missing, empty or "null" counts as success.
                    if (TextUtil.isTextValid(new JSONObject(response).optString("errorCode")))
                        Toast.makeText(context, context.getString(R.string.m001), Toast.LENGTH_LONG).show();
                    else if (notificationID != null) {
                        // Cancels the notification the button belonged to, so it disappears once answered.
                        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        mNotifyMgr.cancel(notificationID);
                    }
                } catch (JSONException e) {
                    // A response that is not JSON is only logged, with no toast and no cancel.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, context.getString(R.string.m001), Toast.LENGTH_LONG).show();
            }
        }){
            @Override
            public byte[] getBody() throws AuthFailureError {

                // The body is built by plain string concatenation, so a null status or token is
                // sent as the text null, for example safetyStatus=null&notificationToken=abc.
                String httpBody = "safetyStatus=" + safetyStatus + "&notificationToken=" + notificationToken;
                return httpBody.getBytes();
            }
        };

        VLApp.getInstance().addToRequestQueue(stringRequest, Constants.API_TAG_UPDATE_SAFETY_STATUS);
    }
}
