/*
 * Shows one person's safety status in a popup and offers call, directions and a notification to
 * that one person. onCreate reads the PersonSafetyStatus that the list screen passed under
 * person_safety_status and fills the views. Only then does it wire the action rows, so onClick can
 * rely on personSafetyStatus being set for those rows. Calling needs the CALL_PHONE runtime
 * permission: onClick requests it with code 100, and onRequestPermissionsResult continues the call
 * once it is granted. The notification reuses the list screen's POST to the safety API with a
 * single userIds pair.
 */
package com.ixvoza.locate.view.safetystatus;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.ixvoza.locate.pojo.PersonSafetyStatus;
import com.ixvoza.locate.view.BaseDetailPopupAct;

import org.json.JSONException;
import org.json.JSONObject;

public class SafetyStatusDetailAct extends BaseDetailPopupAct implements View.OnClickListener {


    /**
     * Set only when the Intent carries the extra; otherwise it stays null and only the container's
     * close click is wired.
     */
    private PersonSafetyStatus personSafetyStatus;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_safety_status_detail);

        ImageView imgSafetyStatus = findViewById(R.id.iv_safety_status);
        TextView tvUsername = findViewById(R.id.tv_username);
        TextView tvLastUpdate = findViewById(R.id.tv_last_update);
        TextView tvPhone = findViewById(R.id.tv_phone);
        TextView tvAddress = findViewById(R.id.tv_address);
        LinearLayout llAddressContainer = findViewById(R.id.ll_address_container);

        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(Constants.IK_PERSON_SAFETY_STATUS)) {

            personSafetyStatus = (PersonSafetyStatus) getIntent().getExtras().get(Constants.IK_PERSON_SAFETY_STATUS);

            if (personSafetyStatus != null) {

                // 2 = safe, 3 = not safe, 1 = update requested
                if (personSafetyStatus.getSafetyStatus() == Constants.SAFETY_STATUS_SAFE) {
                    imgSafetyStatus.setImageResource(R.drawable.ic_safe);
                } else if (personSafetyStatus.getSafetyStatus() == Constants.SAFETY_STATUS_NOT_SAFE) {
                    imgSafetyStatus.setImageResource(R.drawable.ic_not_safe);
                } else if (personSafetyStatus.getSafetyStatus() == Constants.SAFETY_STATUS_PENDING) {
                    imgSafetyStatus.setImageResource(R.drawable.ic_question);
                } else {
                    // Any other status value clears the image.
                    imgSafetyStatus.setImageResource(0);
                }

                tvUsername.setText(personSafetyStatus.getNameSurname());
                tvPhone.setText(personSafetyStatus.getMsisdn());


                // When the timestamp string is not valid, the last-update text keeps its layout
                // value.
                if (TextUtil.isTextValid(personSafetyStatus.getSafetyUpdateTimestampString())) {
                    tvLastUpdate.setText(personSafetyStatus.getSafetyUpdateTimestampString());
                }

                // The whole address block is hidden unless a location exists and the address text
                // is valid.
                if (personSafetyStatus.isLocationAvaible() && TextUtil.isTextValid(personSafetyStatus.getAddress())) {
                    tvAddress.setText(personSafetyStatus.getAddress());
                } else {
                    llAddressContainer.setVisibility(View.GONE);
                }

                findViewById(R.id.ll_call).setOnClickListener(this);
                findViewById(R.id.ll_send_notification).setOnClickListener(this);
                findViewById(R.id.ll_directions).setOnClickListener(this);

            }
        }

        // Wired whether or not the extra was present, so the popup can always be dismissed by
        // clicking the container.
        findViewById(R.id.rl_person_detail_container).setOnClickListener(this);

    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.rl_person_detail_container:
                finish();
                break;
            case R.id.ll_send_notification:
                sendNotification(personSafetyStatus.getUserID());
                break;
            case R.id.ll_directions:
                // Directions open a maps URI with the person's latitude and longitude as the
                // destination; ACTION_VIEW lets whichever app handles that URI open it.
                if (personSafetyStatus.isLocationAvaible()) {
                    // Create a Uri from an intent string. Use the result to create an Intent.
                    Uri gmmIntentUri = Uri.parse("http://maps.google.com/maps?daddr=" + personSafetyStatus.getLatitude() + "," + personSafetyStatus.getLongitude());

                    // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

                    // Attempt to start an activity that can handle the Intent
                    startActivity(mapIntent);
                } else {
                    Toast.makeText(this, getString(R.string.no_location_found), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ll_call:
                // ACTION_CALL needs CALL_PHONE at runtime. Request code 100 must match the case in
                // onRequestPermissionsResult, or the call never continues after the grant.
                int permissionCheck = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.CALL_PHONE);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CALL_PHONE},
                            Constants.PERMISSION_REQUEST_CALL);
                } else {
                    callPhone();
                }
                break;
        }
    }

    //
    // Safety status network transaction
    //

    private void sendNotification(final String userId) {


        final StringBuilder stringBuilder = new StringBuilder();

        // A single pair, so user ID 7 gives &userIds=7, the same per-person format as the list
        // screen's multi-user send.
        stringBuilder.append("&userIds=").append(userId);

        showProgressDialog();

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(getString(R.string.base_api_url));
        urlBuilder.append(getString(R.string.api_safety));

        VLStringRequest request = new VLStringRequest(Request.Method.POST, urlBuilder.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        dissmissProgressDialog();

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            String errorCode = jsonObject.optString("errorCode", "");
                            // A non-empty errorCode shows errorDesc, or the m001 text, in a
                            // warning dialog and keeps the popup open; on success a toast confirms
                            // and the popup closes.
                            if (TextUtil.isTextValid(errorCode)) {
                                String errorDesc = jsonObject.optString("errorDesc", getString(R.string.m001));
                                showAlertDialogMessage(getString(R.string.dialog_title_warning), errorDesc);

                            } else {
                                Toast.makeText(SafetyStatusDetailAct.this, getString(R.string.toast_notification_sent), Toast.LENGTH_SHORT).show();
                                finish();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dissmissProgressDialog();
                // The dialog is dismissed first, and error UI is shown only while the activity is
                // not finishing.
                if (!isFinishing()) {
                    handleVolleyError(error);
                }
            }
        }) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                // The returned bytes become the POST body.
                return stringBuilder.toString().getBytes();
            }
        };

        VLApp.getInstance().addToRequestQueue(request, Constants.API_TAG_SEND_SAFETY_NOTIFICATION);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case Constants.PERMISSION_REQUEST_CALL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission granted and now can proceed

                    callPhone();

                } else {
                    Toast.makeText(this, getString(R.string.toast_call_permission_not_granted), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    private void callPhone() {
        // Does nothing when the stored number is not valid text. Otherwise the number goes through
        // TextUtil.getCallableMsisdn to form the tel: URI, and ACTION_CALL starts the call
        // directly without showing the dialer first.
        if (TextUtil.isTextValid(personSafetyStatus.getMsisdn())) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + TextUtil.getCallableMsisdn(personSafetyStatus.getMsisdn())));
            startActivity(intent);
        }
    }

}
