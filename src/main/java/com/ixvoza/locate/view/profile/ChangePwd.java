/*
 * Lets the signed-in user set a new password. The save button checks both fields, and changePwd
 * sends a POST only when both pass the password rule and match. The body carries the new password
 * Base64-encoded, together with firstLogin=false. When the server reports success, a toast is
 * shown and the screen closes. Otherwise a warning dialog explains the failure.
 */
package com.ixvoza.locate.view.profile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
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

public class ChangePwd extends BaseAct implements View.OnClickListener {

    /**
     * Both fields are read afresh on every save click, so no text is cached between attempts.
     */
    private EditText etNewPwd, etNewPwdConfirm;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_change_pwd);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        etNewPwd = findViewById(R.id.et_new_pwd);
        etNewPwdConfirm = findViewById(R.id.et_new_pwd_confirm);

        findViewById(R.id.btn_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                // The checks run in order and stop at the first failure, so only one field shows
                // an error at a time. For example, a valid first entry with a different
                // confirmation fails the third check, and only the confirmation field is flagged.
                if (!TextUtil.isPwdValid(this, etNewPwd.getText().toString())) {
                    etNewPwd.setError(getString(R.string.em_pwd));
                } else if (!TextUtil.isPwdValid(this, etNewPwdConfirm.getText().toString())) {
                    etNewPwdConfirm.setError(getString(R.string.em_pwd));
                } else if (!etNewPwd.getText().toString().equals(etNewPwdConfirm.getText().toString())) {
                    etNewPwdConfirm.setError(getString(R.string.em_pwd_doesnt_match));
                } else {
                    changePwd(etNewPwd.getText().toString());
                }
                break;
        }
    }

    /**
     * The progress dialog shown here is dismissed first in the success listener. The error
     * listener dismisses it only if the activity is not finishing.
     */
    private void changePwd(final String newPwd) {
        showProgressDialog();

        String url = getString(R.string.base_api_url) + getString(R.string.api_edit_pwd);
        VLStringRequest stringRequest = new VLStringRequest(com.android.volley.Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dissmissProgressDialog();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String errorCode = jsonObject.optString("errorCode", "");
                            // An empty errorCode means the server handled the request.
                            // updateStatus, which is false when absent, then decides between
                            // success and the generic m001 warning.
                            if (!TextUtil.isTextValid(errorCode)) {
                                boolean updateStatus = jsonObject.optBoolean("updateStatus");
                                if (updateStatus) {
                                    Toast.makeText(ChangePwd.this, getString(R.string.toast_pwd_update_success), Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    showAlertDialogMessage(getString(R.string.dialog_title_warning), getString(R.string.m001));
                                }
                            } else if (errorCode.equals("LBAS070")) {
                                String errorDesc = jsonObject.optString("validationError", "");
                                showAlertDialogMessage(getString(R.string.dialog_title_warning), errorDesc);
                            } else {
                                showAlertDialogMessage(getString(R.string.dialog_title_warning), jsonObject.optString("errorDesc", getString(R.string.m001)));
                            }
                        } catch (JSONException e) {
                            // An unparseable body gets the generic m001 warning.
                            showAlertDialogMessage(getString(R.string.dialog_title_warning), getString(R.string.m001));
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
                }
        ) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // The body is built at send time from the captured newPwd, as form-style key=value
                // pairs joined by an ampersand.
                String httpBpdy = "password=" + encodePwd(newPwd) + "&firstLogin=false";
                return httpBpdy.getBytes();
            }
        };

        VLApp.getInstance().addToRequestQueue(stringRequest, Constants.API_TAG_EDIT_PWD);
    }

    /**
     * URL_SAFE swaps the characters + and / for - and _, so the value sits in the form body
     * without escaping. NO_WRAP keeps it on one line. getBytes uses the platform default charset,
     * which is UTF-8 on Android.
     */
    private String encodePwd(String pwd) {
        return Base64.encodeToString(pwd.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
    }
}
