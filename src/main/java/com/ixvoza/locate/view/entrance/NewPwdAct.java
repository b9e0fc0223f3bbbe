/*
 * Screen for choosing a new password when the login response asks for one. It takes the user and
 * login response passed as extras, checks that both password fields are valid and equal, and posts
 * the new password in Base64 with the session ID as a header. When updateStatus is true it
 * completes sign-in through goToMain; otherwise it shows the server's validation message or a
 * generic warning.
 */
package com.ixvoza.locate.view.entrance;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvoza.locate.R;
import com.ixvoza.locate.VLApp;
import com.ixvoza.locate.common.Constants;
import com.ixvoza.locate.common.TextUtil;
import com.ixvoza.locate.network.APIReqParams;
import com.ixvoza.locate.network.VLStringRequest;
import com.ixvoza.locate.pojo.LoginResponse;
import com.ixvoza.locate.pojo.User;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPwdAct extends BaseActEntrance {
    private EditText etNewPwd, etNewPwdConfirm;
    /**
     * Both stay null when the intent lacks their extras. loginResponse is dereferenced in
     * getHeaders and updatePwdSuccess, so callers such as EntranceAct must pass IK_LOGIN_RESPONSE.
     */
    private User user;
    private LoginResponse loginResponse;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_new_pwd);

        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(Constants.IK_USER)) {
                user = getIntent().getExtras().getParcelable(Constants.IK_USER);
            }
            if (getIntent().getExtras().containsKey(Constants.IK_LOGIN_RESPONSE)) {
                loginResponse = getIntent().getExtras().getParcelable(Constants.IK_LOGIN_RESPONSE);
            }
        }

        etNewPwd = findViewById(R.id.et_new_pwd);
        etNewPwdConfirm = findViewById(R.id.et_new_pwd_confirm);

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order (new field, confirm field, then equality), and only the
                // first failure is marked; a mismatch is reported on the confirm field.
                if (!TextUtil.isPwdValid(NewPwdAct.this, etNewPwd.getText().toString())) {
                    etNewPwd.setError(getString(R.string.em_pwd));
                } else if (!TextUtil.isPwdValid(NewPwdAct.this, etNewPwdConfirm.getText().toString())) {
                    etNewPwdConfirm.setError(getString(R.string.em_pwd));
                } else if (!etNewPwd.getText().toString().equals(etNewPwdConfirm.getText().toString())) {
                    etNewPwdConfirm.setError(getString(R.string.em_pwd_doesnt_match));
                } else {
                    updatePwd(etNewPwd.getText().toString());
                }
            }
        });
    }

    private void updatePwd(final String newPwd) {
        showProgressDialog();

        String url = getString(R.string.base_api_url) + getString(R.string.api_edit_pwd);
        VLStringRequest stringRequest = new VLStringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        dissmissProgressDialog();

                        try {
                            JSONObject jsonObject = new JSONObject(s);

                            // optBoolean returns false when updateStatus is missing, so such a
                            // response takes the failure path.
                            boolean updateStatus = jsonObject.optBoolean("updateStatus");

                            if (updateStatus) {
                                updatePwdSuccess();
                            } else {
                                String errorCode = jsonObject.optString("errorCode", "");
                                String validationError = jsonObject.optString("validationError", "");

                                // A non-empty validationError from the server is shown as is;
                                // otherwise the generic m001 text is used.
                                if (TextUtil.isTextValid(validationError)) {
                                    showAlertDialogMessage(getString(R.string.dialog_title_warning), validationError);
                                } else {
                                    showAlertDialogMessage(getString(R.string.dialog_title_warning), getString(R.string.m001));
                                }
                            }
                        } catch (JSONException e) {
                            // A response that is not valid JSON gets the same generic warning as a
                            // failure with no validation message.
                            showAlertDialogMessage(getString(R.string.dialog_title_warning), getString(R.string.m001));
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // While the activity is finishing, the error is ignored entirely, including the
                // progress dialog dismissal.
                if (!isFinishing()) {
                    dissmissProgressDialog();
                    handleVolleyError(volleyError);
                }
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // The password is Base64-encoded before it goes into the form body. A new password
                // ab becomes YWI=, so the body is password=YWI=&firstLogin=true.
                String httpBpdy = "password=" + encodePwd(newPwd) + "&firstLogin=true";
                return httpBpdy.getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The session ID from the login response is itself Base64-encoded, without line
                // breaks and URL-safe, before it is handed to getHeader.
                return APIReqParams.getHeader(Base64.encodeToString(loginResponse.getSessionID().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE), false);
            }
        };

        VLApp.getInstance().addToRequestQueue(stringRequest, Constants.API_TAG_EDIT_PWD);
    }

    /**
     * Reuses the safety status and session ID from the original login response, since the password
     * update response is not read for them.
     */
    private void updatePwdSuccess() {
        // start main activity
        goToMain(loginResponse.getSafetyStatus(), user, loginResponse.getSessionID());
    }

    /**
     * URL_SAFE swaps + and / for - and _, while padding is kept because NO_PADDING is not set.
     */
    private String encodePwd(String newPwd) {
        return Base64.encodeToString(newPwd.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
    }
}
