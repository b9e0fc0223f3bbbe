/*
 * Shows one location request and lets the user accept or reject it. The message arrives either as
 * a full RequestMessage extra, shown at once, or as a message ID that getRequestDetail fetches
 * first. Either way, initViews fills the views and wires the two buttons. For an unread message it
 * also reports the message as read, which lowers the local request count by one and refreshes the
 * badge. A button press posts the accept or reject answer for the request's detail reference ID
 * and closes the screen on success. requestMessage is set before the buttons get their listener,
 * so onClick has a message to act on.
 */
package com.ixvoza.locate.view.requests;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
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
import com.ixvoza.locate.pojo.RequestMessage;
import com.ixvoza.locate.view.BaseAct;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show Request Detail on clicking Inbox/Request message and give accept/reject option for request
 */
public class RequestDetailAct extends BaseAct implements View.OnClickListener {

    /**
     * Set from the intent extra or from the detail response before initViews runs. onClick reads
     * its detail reference ID.
     */
    private RequestMessage requestMessage;
    private ImageView ivMessageType;
    private TextView tvDate, tvUserName, tvSubject, tvMessageDetail;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_request_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ivMessageType = findViewById(R.id.iv_message_type);
        tvDate = findViewById(R.id.tv_date);
        tvUserName = findViewById(R.id.tv_user_name);
        tvSubject = findViewById(R.id.tv_subject);
        tvMessageDetail = findViewById(R.id.tv_message_detail);

        // The full message extra takes precedence over the ID. With no extras, or neither key, the
        // views stay empty and the buttons get no listener.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(Constants.IK_MESSAGE_REQUEST)) {

                requestMessage = (RequestMessage) getIntent().getExtras().get(Constants.IK_MESSAGE_REQUEST);
                initViews(requestMessage);

            } else if (getIntent().getExtras().containsKey(Constants.IK_MESSAGE_ID)) {

                String messageID = getIntent().getExtras().getString(Constants.IK_MESSAGE_ID);
                getRequestDetail(messageID);

            }
        }


    }

    /**
     * Fills the views from the message. The type icon is the incoming one for every message shown
     * here.
     */
    private void initViews(RequestMessage requestMessage) {

        tvDate.setText(requestMessage.getSendTimeString());
        tvSubject.setText(requestMessage.getSubject());
        tvMessageDetail.setText(requestMessage.getContent());
        ivMessageType.setImageResource(R.drawable.ic_incoming);
        tvUserName.setText(requestMessage.getUserFromName());

        // Listeners are attached only here, so the buttons do nothing until a message has been
        // shown.
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);


        //if message is not read then update its status as seen
        //it will mark it as read
        if (!requestMessage.isRead()) {

            // Only unread messages trigger the read update, so showing an already-read message
            // leaves the count alone.
            updateMessageStatusReaded(requestMessage.getId());
        }
    }

    @Override
    public void onClick(View v) {

        // Both buttons answer the same request ID; only the accept flag differs.
        switch (v.getId()) {

            case R.id.btn_confirm:

                confirmRequestPermission(requestMessage.getDetailRefenceId(), true);
                break;

            case R.id.btn_cancel:

                confirmRequestPermission(requestMessage.getDetailRefenceId(), false);
                break;
        }
    }

    /**
     * Posts the user's answer for one location request. On success it shows a toast and closes the
     * screen; otherwise it shows a warning dialog with the server's description or a generic
     * message.
     */
    private void confirmRequestPermission(final Long locationRequestID, final boolean accept) {
        showProgressDialog();
        String url = getString(R.string.base_api_url) + getString(R.string.api_location_permission_request);

        VLStringRequest request = new VLStringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String s) {

                dissmissProgressDialog();

                try {
                    JSONObject jsonObject = new JSONObject(s);

                    // An answer without this object throws a JSONException, handled in the catch.
                    JSONObject jsonObjectAnswer = jsonObject.getJSONObject("answerLocationRequestsResp");

                    // optString yields an empty string when errorCode is missing. A code that
                    // TextUtil.isTextValid rejects counts as success.
                    String errorCode = jsonObjectAnswer.optString("errorCode");

                    // Successfully updated
                    if (!TextUtil.isTextValid(errorCode)) {
                        Toast.makeText(RequestDetailAct.this, getString(R.string.toast_success), Toast.LENGTH_SHORT).show();
                        // Closes this screen once the server has taken the answer.
                        finish();
                    } else {
                        String errorDesc = jsonObjectAnswer.optString("errorDesc");
                        showAlertDialogMessage(getString(R.string.dialog_title_warning), errorDesc);
                    }

                } catch (JSONException e) {
                    // A reply that is not the expected JSON shape gets the generic message instead
                    // of a server description.
                    showAlertDialogMessage(getString(R.string.dialog_title_warning), getString(R.string.m001));
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                // The dialog and error display are skipped once the activity is finishing.
                if (!isFinishing()) {
                    dissmissProgressDialog();
                    handleVolleyError(volleyError);
                }
            }

        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {

                // The JSON body is built by concatenation. For example, ID 42 with accept true
                // gives {"locationRequests":[{"locationRequestId":42,"accept":true}]}.
                String httpBody = "{\"locationRequests\":[{\"locationRequestId\":" + String.valueOf(locationRequestID) + ",\"accept\":" + accept + "}]}";
                return httpBody.getBytes();
            }
        };

        VLApp.getInstance().addToRequestQueue(request, Constants.API_TAG_CONFIRM_LOCATION_REQUEST);
    }

    /**
     * Tells the server the message was read and, on success, lowers the local request count by one
     * and refreshes the badge.
     */
    private void updateMessageStatusReaded(long id) {

        showProgressDialog();
        String url = getString(R.string.base_api_url) + getString(R.string.api_message_read_status);

        VLStringRequest request = new VLStringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String s) {
                        dissmissProgressDialog();

                        try {
                            JSONObject jsonObject = new JSONObject(s);

                            String errorCode = jsonObject.optString("errorCode");

                            // Successfully updated
                            if (!TextUtil.isTextValid(errorCode)) {
                                // The count is read from VLApp and written back one lower. The
                                // badge is then set from the total message count.
                                VLApp.getInstance().setRequestMessageCount(VLApp.getInstance().getRequestMessageCount() - 1);
                                VLApp.setBadge(RequestDetailAct.this, VLApp.getInstance().getTotalMessageCount());
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                        // The dialog and error display are skipped once the activity is finishing.
                        if (!isFinishing()) {
                            dissmissProgressDialog();
                            handleVolleyError(volleyError);
                        }
                    }
                }) {

            @Override
            public byte[] getBody() throws AuthFailureError {

                // Form-style body with a single ID, for example id 7 gives messageIDs=7.
                String httpBody = "messageIDs=" + Long.toString(id);

                return httpBody.getBytes();
            }
        };

        VLApp.getInstance().addToRequestQueue(request, Constants.API_TAG_UPDATE_MESSAGE_STATUS_READED);
    }


    /**
     * Loads a message by ID when only the ID was passed in the intent, then shows it through
     * initViews. Server errors appear as a toast.
     */
    public void getRequestDetail(String messageID) {

        showProgressDialog();

        // The ID is appended as the messageIDs query parameter, for example ID 15 gives
        // ...?messageIDs=15.
        String url = getString(R.string.base_api_url) + getString(R.string.api_messaging) + "?messageIDs=" + messageID;

        VLStringRequest request = new VLStringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String s) {

                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String errorCode = jsonObject.optString("errorCode");

                    // A non-empty errorCode means failure. errorDesc is shown, or the generic
                    // message when errorDesc is missing.
                    if (TextUtil.isTextValid(errorCode)) {
                        String errorDesc = jsonObject.optString("errorDesc", getString(R.string.m001));
                        Toast.makeText(RequestDetailAct.this, errorDesc, Toast.LENGTH_SHORT).show();

                    } else {

                        // The message is read as a single object under messages. If that object is
                        // missing, nothing is shown and the buttons stay unwired.
                        JSONObject jsonObjectMessage = jsonObject.optJSONObject("messages");
                        if (jsonObjectMessage != null) {

                            requestMessage = new RequestMessage(jsonObjectMessage);

                            initViews(requestMessage);

                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Placed after the try block so success, a server error and malformed JSON all
                // dismiss the dialog.
                dissmissProgressDialog();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

                if (!isFinishing()) {
                    handleVolleyError(volleyError);
                }
                // Dismissed even when the activity is finishing, unlike the other error listeners
                // in this class.
                dissmissProgressDialog();
            }
        });

        VLApp.getInstance().addToRequestQueue(request, Constants.API_TAG_GET_MESSAGE_DETAIL);

    }

}
