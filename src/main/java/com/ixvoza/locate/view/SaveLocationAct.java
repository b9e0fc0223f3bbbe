/*
 * Shows an address passed in by the caller, asks for a name, and posts the name, address and
 * coordinates to the add-poi endpoint. A name that TextUtil accepts is required before anything is
 * sent. On success the answer JSON becomes a Place, which goes back as the result, and the screen
 * closes. An errorCode or an unreadable answer shows a warning and leaves the screen open for
 * another try. Network and auth failures go through BaseAct.handleVolleyError.
 */
package com.ixvoza.locate.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvoza.locate.R;
import com.ixvoza.locate.VLApp;
import com.ixvoza.locate.common.Constants;
import com.ixvoza.locate.common.TextUtil;
import com.ixvoza.locate.network.VLStringRequest;
import com.ixvoza.locate.pojo.Place;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves a map point as a named place; the created place goes back to MainAct as "place" with
 * RESULT_OK.
 */
public class SaveLocationAct extends BaseAct {
    /**
     * Set once in onCreate; address, latitude and longitude are read again by getBody when the
     * request is sent.
     */
    private EditText etLocationName;
    private String address;
    private double latitude, longitude;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_save_location);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        address = getIntent().getStringExtra(Constants.IK_ADDRESS);
        // A missing coordinate extra reads as 0, so the place would be posted at 0.0 for that
        // axis.
        latitude = getIntent().getDoubleExtra(Constants.IK_LATITUDE, 0);
        longitude = getIntent().getDoubleExtra(Constants.IK_LONGITUDE, 0);
        ((TextView) findViewById(R.id.tv_address)).setText(address);
        etLocationName = findViewById(R.id.et_location_name);

        findViewById(R.id.btn_save_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A name TextUtil rejects marks the field with an error and sends no request.
                if (!TextUtil.isTextValid(etLocationName.getText().toString())) {
                    etLocationName.setError(getString(R.string.em_location_name));
                } else {
                    saveLocation(etLocationName.getText().toString());
                }
            }
        });
    }

    private void saveLocation(final String name) {
        // BaseAct's dialog can't be cancelled, so the save button can't be tapped again while this
        // request runs. Both listeners dismiss the dialog.
        showProgressDialog();
        String url = getString(R.string.base_api_url) + getString(R.string.api_add_poi);
        VLStringRequest request = new VLStringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                dissmissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // The server can refuse the save inside a successful HTTP answer. A non-empty
                    // errorCode shows errorDesc, or the generic message when errorDesc is absent.
                    if (TextUtil.isTextValid(jsonObject.optString("errorCode", ""))) {
                        showAlertDialogMessage(getString(R.string.dialog_title_warning), jsonObject.optString("errorDesc", getString(R.string.m001)));
                    } else {
                        // The Place is built from the whole answer object. It takes the name,
                        // address and coordinates as the server returns them, with empty or 0.0
                        // values for any keys the answer lacks.
                        setResult(RESULT_OK, new Intent().putExtra(Constants.IK_PLACE, new Place(jsonObject)));
                        finish();
                    }
                } catch (JSONException e) {
                    showAlertDialogMessage(getString(R.string.dialog_title_warning), getString(R.string.m001));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (!isFinishing()) {
                    handleVolleyError(volleyError);
                }
                // Dismissing after the error handling also closes the dialog when the screen is
                // finishing and no message was shown.
                dissmissProgressDialog();
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // Form-style; the free-text values are URL-encoded, as the form content type says.
                String body = "name=" + Uri.encode(name) + "&address=" + Uri.encode(address) + "&latitude=" + latitude + "&longitude=" + longitude;
                // Encodes with the platform default charset. The coordinates go in as Java's plain
                // double text, e.g. latitude=41.0082.
                return body.getBytes();
            }
        };
        // The tag marks this request in VLApp's shared queue; logout cancels every queued request
        // whatever its tag.
        VLApp.getInstance().addToRequestQueue(request, Constants.API_TAG_ADD_POI);
    }
}
