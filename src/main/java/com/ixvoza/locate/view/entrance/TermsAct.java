/*
 * Shows terms text fetched from the server and, on accept, carries the login on: to NewPwdAct when
 * the login response asks for a new password, otherwise to the main screen through goToMain.
 * onCreate reads the user and login response from the intent, wires the accept button, then starts
 * getTerms. The login response is the state both paths share: the accept handler reads it to
 * choose the route, and getTerms uses its session ID for the request header.
 */
package com.ixvoza.locate.view.entrance;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvoza.locate.R;
import com.ixvoza.locate.VLApp;
import com.ixvoza.locate.common.Constants;
import com.ixvoza.locate.network.APIReqParams;
import com.ixvoza.locate.network.VLStringRequest;
import com.ixvoza.locate.pojo.LoginResponse;
import com.ixvoza.locate.pojo.User;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Terms shown on first login; accepting goes on as login would (new password or main), back
 * leaves without logging in.
 */
public class TermsAct extends BaseActEntrance {
    /**
     * Both are read from the intent in onCreate and only forwarded from here, never modified by
     * this class.
     */
    private User user;
    private LoginResponse loginResponse;
    private TextView tvTerms;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_terms);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Same extras as NewPwdAct, passed on unchanged.
        user = getIntent().getParcelableExtra(Constants.IK_USER);
        loginResponse = getIntent().getParcelableExtra(Constants.IK_LOGIN_RESPONSE);
        tvTerms = findViewById(R.id.tv_terms);

        findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting works before the terms text has arrived, since the route depends only
                // on loginResponse.
                if (loginResponse.isAskNewPassword()) {
                    Intent intent = new Intent(TermsAct.this, NewPwdAct.class);
                    intent.putExtra(Constants.IK_USER, user);
                    intent.putExtra(Constants.IK_LOGIN_RESPONSE, loginResponse);
                    startActivity(intent);
                } else {
                    // goToMain takes the safety status and session ID from the login response
                    // together with the user.
                    goToMain(loginResponse.getSafetyStatus(), user, loginResponse.getSessionID());
                }
            }
        });

        // Started last, so loginResponse is already set when Volley asks the request for its
        // headers.
        getTerms();
    }

    private void getTerms() {
        showProgressDialog();
        // The URL is the base API address followed by the terms path, both taken from string
        // resources.
        String url = getString(R.string.base_api_url) + getString(R.string.api_get_terms);
        VLStringRequest request = new VLStringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                dissmissProgressDialog();
                try {
                    // A response without a "terms" key shows empty text; a body that is not JSON
                    // leaves the view as inflated and only prints the stack trace.
                    tvTerms.setText(new JSONObject(s).optString("terms", ""));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // No error UI is shown for a screen that is already closing; the progress dialog
                // is dismissed in both cases.
                if (!isFinishing()) {
                    handleVolleyError(volleyError);
                }
                dissmissProgressDialog();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The session is not saved yet, so the login one is sent as NewPwdAct does.
                return APIReqParams.getHeader(Base64.encodeToString(loginResponse.getSessionID().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE), true);
            }
        };
        VLApp.getInstance().addToRequestQueue(request, Constants.API_TAG_GET_TERMS);
    }
}
