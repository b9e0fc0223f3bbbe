/*
 * Loads the users who may receive messages, shows them with tick boxes through
 * SelectUsersForSendMessageAdapter, and posts the subject, text and ticked users to the messaging
 * API. selectedPersons is the shared state: getUsers seeds it with the preset recipient, the
 * adapter reports ticks through onPersonItemSelected, and both the send button and getBody read
 * it. recipientID is set in onCreate before getUsers runs, because the response handler compares
 * each user against it. A successful send closes the screen; a server error code keeps it open
 * with a warning.
 */
package com.ixvoza.locate.view.messages;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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
import com.ixvoza.locate.pojo.Message;
import com.ixvoza.locate.pojo.Person;
import com.ixvoza.locate.view.BaseAct;
import com.ixvoza.locate.view.adapter.SelectUsersForSendMessageAdapter;
import com.ixvoza.locate.view.listener.OnPersonItemSelectedListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a message to the ticked users. The recipient given by the caller ("person", or the other
 * side of "message" by "message_type") starts ticked once the user list has loaded.
 */
public class SendMessageAct extends BaseAct implements OnPersonItemSelectedListener {
    private EditText etSubject, etMessage;
    private RecyclerView rvUsers;
    /**
     * User ID to tick in advance. It stays null when the intent names no person or message, or
     * when the message type is neither incoming nor outgoing, and then no user matches it.
     */
    private String recipientID;
    /**
     * The adapter receives this same list object, so ticks made in the list and the preset
     * recipient end up in one place.
     */
    private ArrayList<Person> selectedPersons = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_send_message);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        etSubject = findViewById(R.id.et_subject);
        etMessage = findViewById(R.id.et_message);
        rvUsers = findViewById(R.id.rv_users);
        rvUsers.setLayoutManager(new LinearLayoutManager(this));

        if (getIntent().hasExtra(Constants.IK_PERSON)) {
            recipientID = ((Person) getIntent().getParcelableExtra(Constants.IK_PERSON)).getUserID();
        } else if (getIntent().hasExtra(Constants.IK_MESSAGE)) {
            // A reply goes to the sender of an incoming message and to the recipient of an
            // outgoing one.
            Message message = getIntent().getParcelableExtra(Constants.IK_MESSAGE);
            // A message with a missing or unknown type matches neither branch below, which leaves
            // recipientID null.
            int messageType = getIntent().getIntExtra(Constants.IK_MESSAGE_TYPE, -1);
            if (messageType == Constants.MESSAGE_TYPE_INCOMING) {
                // Message IDs are longs while Person IDs are strings, so the ID is turned into
                // text for the equals check in getUsers.
                recipientID = Long.toString(message.getUserFromID());
            } else if (messageType == Constants.MESSAGE_TYPE_OUTGOING) {
                recipientID = Long.toString(message.getUserToID());
            }
        }

        findViewById(R.id.btn_send_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order, subject, then message, then at least one recipient, and
                // only the first failure is reported.
                if (!TextUtil.isTextValid(etSubject.getText().toString())) {
                    etSubject.setError(getString(R.string.em_subject));
                } else if (!TextUtil.isTextValid(etMessage.getText().toString())) {
                    etMessage.setError(getString(R.string.em_message));
                } else if (selectedPersons.isEmpty()) {
                    Toast.makeText(SendMessageAct.this, getString(R.string.toast_select_contacts), Toast.LENGTH_SHORT).show();
                } else {
                    sendMessage(etSubject.getText().toString(), etMessage.getText().toString());
                }
            }
        });

        getUsers();
    }

    private void getUsers() {
        showProgressDialog();
        String url = getString(R.string.base_api_url) + getString(R.string.api_get_users);
        VLStringRequest request = new VLStringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                dissmissProgressDialog();
                try {
                    ArrayList<Person> persons = new ArrayList<>();
                    // A missing "users" array leaves persons empty, but an adapter is still set,
                    // showing an empty list.
                    JSONArray jsonArray = new JSONObject(s).optJSONArray("users");
                    for (int index = 0; jsonArray != null && index < jsonArray.length(); index++) {
                        Person person = new Person(jsonArray.getJSONObject(index));
                        // Users for whom isSendMessages is false are dropped before the recipient
                        // check, so a preset recipient among them is neither listed nor ticked.
                        if (!person.isSendMessages())
                            continue;
                        if (person.getUserID().equals(recipientID)) {
                            // The preset recipient is ticked and added to selectedPersons, so a
                            // message can be sent without touching the list.
                            person.setChecked(true);
                            selectedPersons.add(person);
                        }
                        persons.add(person);
                    }
                    // Built only after the loop, with the full filtered list and the selection as
                    // it stands.
                    rvUsers.setAdapter(new SelectUsersForSendMessageAdapter(persons, selectedPersons, SendMessageAct.this));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (!isFinishing()) {
                    handleVolleyError(volleyError);
                }
                dissmissProgressDialog();
            }
        });
        VLApp.getInstance().addToRequestQueue(request, Constants.API_TAG_GET_USERS);
    }

    @Override
    public void onPersonItemSelected(Person person, boolean isSelected) {
        if (isSelected) {
            if (!selectedPersons.contains(person)) {
                selectedPersons.add(person);
            }
        } else {
            selectedPersons.remove(person);
        }
    }

    private void sendMessage(final String subject, final String content) {
        showProgressDialog();
        String url = getString(R.string.base_api_url) + getString(R.string.api_messaging);
        VLStringRequest request = new VLStringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                dissmissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // When TextUtil.isTextValid accepts errorCode, the send counts as refused;
                    // errorDesc is shown if present, otherwise the generic m001 text.
                    if (TextUtil.isTextValid(jsonObject.optString("errorCode", ""))) {
                        showAlertDialogMessage(getString(R.string.dialog_title_warning), jsonObject.optString("errorDesc", getString(R.string.m001)));
                    } else {
                        Toast.makeText(SendMessageAct.this, getString(R.string.toast_message_sent), Toast.LENGTH_SHORT).show();
                        // Only a successful send closes the screen; after a warning, the texts and
                        // selection stay for another try.
                        finish();
                    }
                } catch (JSONException e) {
                    // A response body that is not JSON is treated as a failed send.
                    showAlertDialogMessage(getString(R.string.dialog_title_warning), getString(R.string.m001));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (!isFinishing()) {
                    handleVolleyError(volleyError);
                }
                dissmissProgressDialog();
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // Form-style, the texts URL-encoded as the form content type says; one userIds per recipient.
                StringBuilder body = new StringBuilder().append("subject=").append(Uri.encode(subject)).append("&content=").append(Uri.encode(content));
                // For subject "Hi there", content "a&b" and recipients 5 and 9, the body becomes
                // subject=Hi%20there&content=a%26b&userIds=5&userIds=9.
                for (Person person : selectedPersons) {
                    body.append("&userIds=").append(person.getUserID());
                }
                return body.toString().getBytes();
            }
        };
        VLApp.getInstance().addToRequestQueue(request, Constants.API_TAG_SEND_MESSAGE);
    }
}
