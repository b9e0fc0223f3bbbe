/*
 * Screen for requesting a password reset. It checks that the username is non-empty, prefixes
 * numeric usernames the same way as the login screen, and posts the username to the reset API.
 * Each reply is shown as a toast, and only a successful update closes the screen.
 */
package com.ixvoza.locate.view.entrance;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvoza.locate.R;
import com.ixvoza.locate.VLApp;
import com.ixvoza.locate.common.Constants;
import com.ixvoza.locate.common.TextUtil;
import com.ixvoza.locate.network.VLStringRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPwdAct extends BaseActEntrance implements View.OnClickListener {

    private EditText etUsername;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_reset_pwd);

        etUsername = findViewById(R.id.et_username);

        findViewById(R.id.ic_back).setOnClickListener(this);
        findViewById(R.id.btn_send).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ic_back:
                // The back icon behaves like the system Back button.
                onBackPressed();
                break;

            case R.id.btn_send:
                if (!TextUtil.isTextValid(etUsername.getText().toString())) {
                    etUsername.setError(getString(R.string.em_username));
                } else {
                    String username = etUsername.getText().toString();

                    // Same rewrite as at login: both 5321234567 and 05321234567 are sent as
                    // 905321234567, so the value matches what login sends for the same input.
                    if (TextUtil.isNumeric(username)) {
                        if (username.startsWith("5")) {
                            username = 90 + username;
                        } else if (username.startsWith("0")) {
                            username = 9 + username;
                        }
                    }

                    resetPwd(username);
                }

                break;
        }
    }

    private void resetPwd(final String username) {
        showProgressDialog();

        String url = getString(R.string.base_api_url) + getString(R.string.api_reset_pwd);

        VLStringRequest request = new VLStringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // The dialog is dismissed before parsing, so every outcome below leaves it closed.
                dissmissProgressDialog();

                try {
                    JSONObject jsonObject = new JSONObject(s);

                    // Success shows a confirmation toast and finishes this activity, revealing the
                    // screen beneath it.
                    if (jsonObject.optBoolean("updateStatus")) {
                        Toast.makeText(ResetPwdAct.this, getString(R.string.toast_pwd_update_message_has_been_send), Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        String errorCode = jsonObject.optString("errorCode", "");

                        // Only errorCode LBAS005 gets the user-not-found message. Any other or
                        // missing code, and a body that is not valid JSON, show the generic m001
                        // text.
                        if (errorCode.equals("LBAS005")) {
                            Toast.makeText(ResetPwdAct.this, getString(R.string.toast_user_not_found), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ResetPwdAct.this, getString(R.string.m001), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(ResetPwdAct.this, getString(R.string.m001), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Once the activity is finishing, nothing is shown or dismissed.
                if (!isFinishing()) {
                    dissmissProgressDialog();
                    handleVolleyError(volleyError);
                }
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // The field is named userName here, unlike username in the login body; the value
                // is URL-encoded.
                String httpBody = "userName=" + Uri.encode(username);
                return httpBody.getBytes();
            }
        };


        // The API_TAG_RESET_PWD tag lets the shared Volley queue cancel pending reset requests by
        // tag.
        VLApp.getInstance().addToRequestQueue(request, Constants.API_TAG_RESET_PWD);
    }
}
