/*
 * Shows the user's profile. Name and initials come from the user stored in VLApp, and the
 * positioning notification count is fetched from the server on creation. Tapping the count opens a
 * single-choice dialog, whose OK button posts the chosen value and, after the server confirms,
 * writes it into the same TextView. Other taps open the password screen or an information dialog,
 * and the menu logs out. The fetch and the update use the same endpoint string and differ only in
 * HTTP method.
 */
package com.ixvoza.locate.view.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvoza.locate.R;
import com.ixvoza.locate.VLApp;
import com.ixvoza.locate.common.Constants;
import com.ixvoza.locate.common.TextUtil;
import com.ixvoza.locate.network.VLStringRequest;
import com.ixvoza.locate.view.BaseAct;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileAct extends BaseAct implements View.OnClickListener {

    /**
     * Shared by the fetch and the update, so the shown count follows whatever the server last
     * confirmed.
     */
    private TextView tvPositioningNotificationNumber;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tvPositioningNotificationNumber = findViewById(R.id.tv_positioning_notification_number);

        TextView tvNameSurnameLetters = findViewById(R.id.tv_name_surname_letters);
        TextView tvNameSurname = findViewById(R.id.tv_name_surname);
        // Without a stored user, the name views keep their layout defaults.
        if (VLApp.getInstance().getCurrentUser() != null) {
            String name = VLApp.getInstance().getCurrentUser().getName();
            String surname = VLApp.getInstance().getCurrentUser().getSurname();
            // Initials need both parts non-empty, since substring(0, 1) fails on an empty string.
            // For example, a name starting with m and a surname starting with k give "MK".
            if (TextUtil.isTextValid(name) && TextUtil.isTextValid(surname)) {
                tvNameSurname.setText(VLApp.getInstance().getCurrentUser().getFullName());

                String nameSurnameLetters = name.substring(0, 1) + surname.substring(0, 1);
                tvNameSurnameLetters.setText(nameSurnameLetters.toUpperCase());
            } else {
                // If either part is missing, the avatar drawable is shown as the background
                // instead of initials.
                tvNameSurnameLetters.setBackground(ContextCompat.getDrawable(this, R.drawable.avatar_profile));
            }
        }

        tvPositioningNotificationNumber.setOnClickListener(this);
        findViewById(R.id.tv_change_pwd).setOnClickListener(this);
        findViewById(R.id.iv_info_positioning).setOnClickListener(this);

        // The count is fetched each time the activity is created, with its own progress dialog.
        getLocatingNotificationCount();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile_act, menu);
        return true;
    }

    /**
     * Logout is handed to VLApp, and the event still goes on to the superclass afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_logout:
                VLApp.getInstance().logout(this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_positioning_notification_number:
                showNumberPicker();
                break;
            case R.id.tv_change_pwd:
                Intent i = new Intent(this, ChangePwd.class);
                startActivity(i);
                break;
            case R.id.iv_info_positioning:
                showAlertDialogMessage(getString(R.string.dialog_title_information), getString(R.string.dialog_desc_info_positioning));
                break;
        }
    }

    /**
     * Offers a fixed list of counts. The chosen position lives in a one-element array because the
     * anonymous listener cannot reassign a local variable. It starts at -1, matching the list
     * opening with no item checked.
     */
    private void showNumberPicker() {
        final String[] displayedNumbers = new String[]{"0", "1", "2", "3", "4", "5", "10", "15"};
        final int[] selectedNumberPosition = new int[]{-1};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_title_select_the_number));
        builder.setSingleChoiceItems(displayedNumbers, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                selectedNumberPosition[0] = i;
            }
        });
        builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Pressing OK without a choice only shows a toast, and no request is sent.
                if (selectedNumberPosition[0] == -1) {
                    Toast.makeText(ProfileAct.this, getString(R.string.toast_please_select_number), Toast.LENGTH_SHORT).show();
                } else {
                    // The position maps back to its string. For example, position 6 sends "10".
                    String number = displayedNumbers[selectedNumberPosition[0]];
                    setLocatingNotificationCount(number);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.btn_cancel), null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Posts notificationCount=value as a form body. A reply that is the literal text "null" is the
     * success signal. Anything else is parsed as JSON, and its errorDesc is shown in a warning
     * dialog.
     */
    private void setLocatingNotificationCount(final String value) {
        showProgressDialog();

        String url = getString(R.string.base_api_url) + getString(R.string.api_set_location_notification_count);
        VLStringRequest request = new VLStringRequest(com.android.volley.Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dissmissProgressDialog();
                        if (response.equals("null")) {
                            Toast.makeText(ProfileAct.this, getString(R.string.toast_success), Toast.LENGTH_LONG).show();

                            // The view changes only after the server confirms, so a failed update
                            // leaves the old count shown.
                            tvPositioningNotificationNumber.setText("" + value);
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String errorDesc = jsonObject.optString("errorDesc");
                                showAlertDialogMessage(getString(R.string.dialog_title_warning), errorDesc);
                            } catch (JSONException e) {
                                // A reply that is neither "null" nor JSON is only logged.
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (!isFinishing()) {
                            dissmissProgressDialog();
                            handleVolleyError(volleyError);
                        }
                    }
                }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                String httpBody = "notificationCount=" + value;
                return httpBody.getBytes();
            }
        };
        VLApp.getInstance().addToRequestQueue(request, Constants.API_TAG_SET_LOCATING_NOTIFICATION_COUNT);
    }

    /**
     * Reads the current count. A non-empty notificationCount fills the view. A missing or empty
     * one leads to the server's errorDesc being shown in a warning dialog instead.
     */
    private void getLocatingNotificationCount() {
        showProgressDialog();

        String url = getString(R.string.base_api_url) + getString(R.string.api_set_location_notification_count);
        VLStringRequest request = new VLStringRequest(com.android.volley.Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dissmissProgressDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String notificationCount = jsonObject.optString("notificationCount");
                            if (TextUtil.isTextValid(notificationCount)) {
                                tvPositioningNotificationNumber.setText(notificationCount);

                            } else {
                                String errorDesc = jsonObject.optString("errorDesc");
                                showAlertDialogMessage(getString(R.string.dialog_title_warning), errorDesc);
                            }
                        } catch (JSONException e) {
                            // A body that is not JSON is only logged, and the view keeps its
                            // layout text.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        if (!isFinishing()) {
                            dissmissProgressDialog();
                            handleVolleyError(volleyError);
                        }
                    }
                });
        // Queued on the app-wide request queue under tag "T7". The update uses tag "T20".
        VLApp.getInstance().addToRequestQueue(request, Constants.API_TAG_GET_LOCATING_NOTIFICATION_COUNT);
    }
}
