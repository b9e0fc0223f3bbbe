package com.ixvoza.locate.view;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ixvoza.locate.R;
import com.ixvoza.locate.VLApp;
import com.ixvoza.locate.common.Constants;
import com.ixvoza.locate.common.TextUtil;
import com.ixvoza.locate.network.VLStringRequest;
import com.ixvoza.locate.notification.NotificationBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the app's screens: one progress dialog, error and alert dialogs, and the safety
 * question. While a screen is resumed it receives the in-app safety broadcast and counts as in
 * front for VLApp.isActive.
 */
public class BaseAct extends AppCompatActivity {

    private static final String ACTION_NOTIFICATION_RECEIVE = "com.ixvoza.locate.NotificationReceive";

    protected boolean isInMainAct;
    protected SwitchCompat switchCompatSafeNotSafe;

    private ProgressDialog progressDialog;
    /** Set while the main screen's switch only shows a status the server already has. */
    private boolean isShowingSafetyStatus;
    private NotificationBroadcastReceiver notificationBroadcastReceiver;

    @Override
    protected void onResume() {
        super.onResume();
        notificationBroadcastReceiver = new NotificationBroadcastReceiver(this);
        registerReceiver(notificationBroadcastReceiver, new IntentFilter(ACTION_NOTIFICATION_RECEIVE));
        VLApp.getInstance().setScreenResumed(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(notificationBroadcastReceiver);
        VLApp.getInstance().setScreenResumed(false);
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing would leak its window.
        dissmissProgressDialog();
        super.onDestroy();
    }

    /**
     * Shows the screen's one progress dialog; a second call while it shows does nothing.
     */
    public void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.progress_please_wait));
            progressDialog.setCancelable(false);
        }
        if (!progressDialog.isShowing() && !isFinishing())
            progressDialog.show();
    }

    /**
     * Safe to call when no dialog shows.
     */
    public void dissmissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * An AuthFailureError (HTTP 401/403) means the session is over: the user is logged out. Any
     * other error is shown as a short message.
     */
    public void handleVolleyError(VolleyError error) {
        if (isFinishing())
            return;

        if (error instanceof AuthFailureError) {
            Toast.makeText(this, getString(R.string.em_session_expired), Toast.LENGTH_LONG).show();
            VLApp.getInstance().logout(this);
        } else if (error instanceof NetworkError || error instanceof TimeoutError) {
            Toast.makeText(this, getString(R.string.em_no_connection), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.m001), Toast.LENGTH_LONG).show();
        }
    }

    public void showAlertDialogMessage(String title, String message) {
        if (isFinishing())
            return;

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    public void closeKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Asks "are you safe?" and sends the answer with the token of the safety request (null when
     * the question did not come from a notification).
     */
    public void showSafetyAlertDialog(final String notificationToken) {
        if (isFinishing())
            return;

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_title_safety_question))
                .setMessage(getString(R.string.dialog_desc_safety_question))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.label_safe), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateSafetyStatus(Constants.SAFETY_STATUS_SAFE, notificationToken);
                    }
                })
                .setNegativeButton(getString(R.string.label_not_safe), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateSafetyStatus(Constants.SAFETY_STATUS_NOT_SAFE, notificationToken);
                    }
                })
                .show();
    }

    /**
     * Sends the user's own safety status (2 safe, 3 not safe) as SafeStatusReceiver does; once the
     * server accepts it, VLApp's current status follows, and so does the main screen's switch.
     */
    public void updateSafetyStatus(final int status, final String notificationToken) {
        if (isShowingSafetyStatus)
            return;
        showProgressDialog();
        String url = getString(R.string.base_api_url) + getString(R.string.api_update_safety_status_with_user);

        VLStringRequest request = new VLStringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                dissmissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (!TextUtil.isTextValid(jsonObject.optString("errorCode"))) {
                        VLApp.getInstance().setCurrentSafetyStatus(status);
                        if (isInMainAct && switchCompatSafeNotSafe != null) {
                            // The switch's listener dims the icons; the flag keeps it from sending again.
                            isShowingSafetyStatus = true;
                            switchCompatSafeNotSafe.setChecked(status == Constants.SAFETY_STATUS_NOT_SAFE);
                            isShowingSafetyStatus = false;
                        }
                    } else {
                        showAlertDialogMessage(getString(R.string.dialog_title_warning), jsonObject.optString("errorDesc", getString(R.string.m001)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dissmissProgressDialog();
                handleVolleyError(error);
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                String httpBody = "safetyStatus=" + status + "&notificationToken=" + notificationToken;
                return httpBody.getBytes();
            }
        };

        VLApp.getInstance().addToRequestQueue(request, Constants.API_TAG_UPDATE_SAFETY_STATUS);
    }
}
