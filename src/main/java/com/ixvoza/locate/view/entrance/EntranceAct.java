/*
 * Login screen: it validates the username and password, adds a prefix to numeric usernames, and
 * posts them to the login API with a Basic authorization header. A response with an errorCode
 * shows a warning. Otherwise app-wide settings are stored on VLApp, and the user goes to TermsAct
 * when privacy terms must be shown, to NewPwdAct when a new password is asked for, or straight to
 * MainAct through goToMain.
 */
package com.ixvoza.locate.view.entrance;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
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

public class EntranceAct extends BaseActEntrance implements View.OnClickListener {
    private EditText etUserName, etPwd;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_entrance);

        etUserName = findViewById(R.id.et_username);
        etPwd = findViewById(R.id.et_pwd);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.tv_forgot_pwd).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                // Only the first failing field gets an error, username before password, and no
                // request is sent until both pass.
                if (!TextUtil.isTextValid(etUserName.getText().toString())) {
                    etUserName.setError(getString(R.string.em_username));
                } else if (!TextUtil.isPwdValid(this, etPwd.getText().toString())) {
                    etPwd.setError(getString(R.string.em_pwd));
                } else {
                    String username = etUserName.getText().toString();

                    // Concatenating an int with a String yields text, not a sum. So 5321234567
                    // becomes 905321234567, and 05321234567 also becomes 905321234567; numbers
                    // starting with any other digit are sent unchanged.
                    if (TextUtil.isNumeric(username)) {
                        if (username.startsWith("5")) {
                            username = 90 + username;
                        } else if (username.startsWith("0")) {
                            username = 9 + username;
                        }
                    }

                    login(username, etPwd.getText().toString());

                }
                break;

            case R.id.tv_forgot_pwd:
                startActivity(new Intent(this, ResetPwdAct.class));
                break;
        }
    }

    private void login(final String username, final String pwd) {
        // The progress dialog shown here is dismissed by both the success and the error listener.
        showProgressDialog();
        String url = getString(R.string.base_api_url) + getString(R.string.api_login);

        VLStringRequest request = new VLStringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dissmissProgressDialog();

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // Any non-empty errorCode is treated as a failed login, whatever other fields
                    // the response carries.
                    if (TextUtil.isTextValid(jsonObject.optString("errorCode", ""))) {
                        showAlertDialogMessage(getString(R.string.dialog_title_warning), getString(R.string.em_login));
                    } else {
                        LoginResponse loginResponse = new LoginResponse(jsonObject);
                        JSONObject jsonObjectUser = jsonObject.optJSONObject("user");
                        User user = new User(jsonObjectUser);
                        // The language is applied only when the user object carries a non-empty
                        // value; otherwise the app keeps its current one.
                        String language = jsonObjectUser.optString("language", "");
                        if (TextUtil.isTextValid(language)) {
                            VLApp.getInstance().setLanguage(language);
                        }

                        // Missing flags default to false and a missing safetyStatus to -1 before
                        // they are stored on VLApp.
                        VLApp.getInstance().setShowPanicButton(jsonObject.optBoolean("showPanicButton", false));
                        VLApp.getInstance().setSendSafetyRequest(jsonObject.optBoolean("sendSafetyRequest", false));
                        VLApp.getInstance().setCurrentSafetyStatus(jsonObject.optInt("safetyStatus", -1));

                        // The privacy check wins over the new-password check. In both of those
                        // branches this screen is not finished, and the user and login response
                        // travel as parcelable extras, which NewPwdAct reads to complete the
                        // sign-in.
                        if (loginResponse.isShowPrivacy()) {
                            Intent intent = new Intent(EntranceAct.this, TermsAct.class);
                            intent.putExtra(Constants.IK_USER, user);
                            intent.putExtra(Constants.IK_LOGIN_RESPONSE, loginResponse);
                            startActivity(intent);
                        } else if (loginResponse.isAskNewPassword()) {
                            Intent intent = new Intent(EntranceAct.this, NewPwdAct.class);
                            intent.putExtra(Constants.IK_USER, user);
                            intent.putExtra(Constants.IK_LOGIN_RESPONSE, loginResponse);
                            startActivity(intent);
                        } else {
                            // start main activity
                            goToMain(loginResponse.getSafetyStatus(), user, loginResponse.getSessionID());
                        }
                    }
                } catch (JSONException e) {
                    // A body that is not valid JSON is reported with the generic m001 warning.
                    showAlertDialogMessage(getString(R.string.dialog_title_warning), getString(R.string.m001));
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error is handled only while the activity is still alive, but the progress
                // dialog is dismissed in either case.
                if (!isFinishing()) {
                    handleVolleyError(error);
                }
                dissmissProgressDialog();
            }
        }) {
            @Override
            public byte[] getBody() {
                // The username and password are URL-encoded, so an '&' or '=' in them stays in
                // its field.
                String httpPostBody = new StringBuilder()
                        .append("username=")
                        .append(Uri.encode(username))
                        .append("&password=")
                        .append(Uri.encode(pwd))
                        .append("&notificationRegId=")
                        .append(FirebaseInstanceId.getInstance().getToken())
                        .append("&platform=1")
                        .toString();
                // getBytes without a charset uses the platform default encoding, which is UTF-8 on
                // Android.
                return httpPostBody.getBytes();
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The login header carries the Basic credential that getHA builds from the same
                // username and password as the body.
                return APIReqParams.getLoginHeader(getHA(username, pwd));
            }
        };

        // The tag lets the shared Volley queue cancel pending login requests by tag.
        VLApp.getInstance().addToRequestQueue(request, Constants.API_TAG_LOGIN);
    }

    /**
     * Builds a Basic credential from "username:password" in Base64, with no line breaks and the
     * URL-safe alphabet. For username a and password b, "a:b" encodes to YTpi, giving "Basic
     * YTpi".
     */
    private String getHA(String username, String pwd) {
        String source = new StringBuilder().append(username).append(":").append(pwd).toString();
        return "Basic " + Base64.encodeToString(source.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
    }
}
