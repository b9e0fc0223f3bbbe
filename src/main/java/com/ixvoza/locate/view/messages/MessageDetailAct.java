/*
 * Shows one message in full. The message arrives either as a Message object in the intent, with a
 * type, or as an ID that getMessageDetail fetches from the server. Both paths end in initViews,
 * which fills the text and icon and wires the reply button. Opening an unread incoming message
 * posts a read-status update; when it succeeds, the shared inbox count drops by one and the
 * launcher badge is refreshed. Fetched messages are always shown as incoming.
 */
package com.ixvoza.locate.view.messages;

import android.content.Intent;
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
import com.ixvoza.locate.pojo.Message;
import com.ixvoza.locate.view.BaseAct;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDetailAct extends BaseAct {
    private Message message;
    private ImageView ivMessageType;
    private TextView tvDate;
    private TextView tvUserName;
    private TextView tvSubject;
    private TextView tvMessageDetail;

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_message_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onBackPressed();
            }
        });
        ivMessageType = findViewById(R.id.iv_message_type);
        tvDate = findViewById(R.id.tv_date);
        tvUserName = findViewById(R.id.tv_user_name);
        tvSubject = findViewById(R.id.tv_subject);
        tvMessageDetail = findViewById(R.id.tv_message_detail);
        if(getIntent() != null && getIntent().getExtras() != null){

            if(getIntent().getExtras().containsKey(Constants.IK_MESSAGE)){
                // Without a type extra, the value stays -1, which falls to the default branch: no
                // icon and no name are set.
                int messageType = -1;
                if(getIntent().getExtras().containsKey(Constants.IK_MESSAGE_TYPE)){
                    messageType = getIntent().getExtras().getInt(Constants.IK_MESSAGE_TYPE);
                }
                message = (Message) getIntent().getExtras().get(Constants.IK_MESSAGE);
                initViews(messageType, message);
            }else if(getIntent().getExtras().containsKey(Constants.IK_MESSAGE_ID)){
                String messageID = getIntent().getExtras().getString(Constants.IK_MESSAGE_ID);
                getMessageDetail(messageID);
            }
        }
    }

    /**
     * The date, subject and content are set for every type; the icon, name and read update depend
     * on the type.
     */
    private void initViews(int messageType, final Message message){
        tvDate.setText(message.getSendTimeString());
        tvSubject.setText(message.getSubject());
        tvMessageDetail.setText(message.getContent());
        switch (messageType){
            case Constants.MESSAGE_TYPE_INCOMING:
                ivMessageType.setImageResource(R.drawable.ic_incoming);
                tvUserName.setText(message.getUserFromName());
                // Only an unread incoming message sends the read-status request; outgoing and
                // already-read messages send nothing.
                if(!message.isRead()){
                    updateMessageStatusReaded(message.getId());
                }
                break;
            case Constants.MESSAGE_TYPE_OUTGOING:
                ivMessageType.setImageResource(R.drawable.ic_outgoing);
                tvUserName.setText(message.getUserToName());
                break;
            default:
                break;
        }

        findViewById(R.id.btn_reply).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(MessageDetailAct.this, SendMessageAct.class);
                intent.putExtra(Constants.IK_MESSAGE, message);
                // The reply screen gets the same message and type that this screen was shown with.
                intent.putExtra(Constants.IK_MESSAGE_TYPE, messageType);
                startActivity(intent);
            }
        });

    }



    /**
     * Posts the message ID as a form field; for example, id 42 gives the body "messageIDs=42".
     */
    private void updateMessageStatusReaded(final long id){
        showProgressDialog();
        final String url = getString(R.string.base_api_url) + getString(R.string.api_message_read_status);
        VLStringRequest request = new VLStringRequest(Request.Method.POST, url
                , new Response.Listener<String>() {
            @Override public void onResponse(String s) {
                dissmissProgressDialog();
                try
                {
                    JSONObject jsonObject = new JSONObject(s);
                    String errorCode = jsonObject.optString("errorCode");
                    // A response without a valid errorCode counts as success.
                    if(!TextUtil.isTextValid(errorCode)){
                        // The local inbox count drops by one, and the badge is then set from the
                        // app's total count.
                        VLApp.getInstance().setInboxMessageCount(VLApp.getInstance().getInboxMessageCount()-1);
                        VLApp.getInstance().setBadge(MessageDetailAct.this, VLApp.getInstance().getTotalMessageCount());
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        } , new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError volleyError) {
                // Error UI is skipped once the activity is finishing.
                if(!isFinishing()){
                    dissmissProgressDialog();
                    handleVolleyError(volleyError);
                }
            }
        }){
            @Override public byte[] getBody() throws AuthFailureError {
                String httpBody = "messageIDs="+ Long.toString(id);
                return httpBody.getBytes();
            }
        };
        VLApp.getInstance().addToRequestQueue(request, Constants.API_TAG_UPDATE_MESSAGE_STATUS_READED);
    }


    public void getMessageDetail(String messageID){
        showProgressDialog();
        // The message ID is passed as the messageIDs query parameter of a GET request.
        final String url =  getString(R.string.base_api_url) + getString(R.string.api_messaging) + "?messageIDs="+messageID;
        VLStringRequest request = new VLStringRequest(Request.Method.GET, url
                , new Response.Listener<String>() {
            @Override public void onResponse(String s) {
                try
                {
                    JSONObject jsonObject = new JSONObject(s);
                    String errorCode = jsonObject.optString("errorCode");
                    if(TextUtil.isTextValid(errorCode)){
                        // When the server gives no errorDesc, the app's generic message string
                        // m001 is shown instead.
                        String errorDesc = jsonObject.optString("errorDesc", getString(R.string.m001));
                        Toast.makeText(MessageDetailAct.this, errorDesc, Toast.LENGTH_SHORT).show();
                    }else{
                        // The detail is read only as a single messages object; if it is absent,
                        // the screen stays empty.
                        JSONObject jsonObjectMessage = jsonObject.optJSONObject("messages");
                        if(jsonObjectMessage != null){
                            message = new Message(jsonObjectMessage);
                            // A fetched message is shown as incoming, so if it is unread, opening
                            // it also sends the read-status update.
                            initViews(Constants.MESSAGE_TYPE_INCOMING, message);
                        }
                    }

                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
                // The dialog is dismissed after parsing, on success, on a server error and on
                // malformed JSON.
                dissmissProgressDialog();

            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError volleyError) {
                if(!isFinishing()){
                    handleVolleyError(volleyError);
                }
                // Unlike the read-status error path, the dialog is dismissed here even when the
                // activity is finishing.
                dissmissProgressDialog();
            }
        });
        VLApp.getInstance().addToRequestQueue(request, Constants.API_TAG_GET_MESSAGE_DETAIL);
    }
}
