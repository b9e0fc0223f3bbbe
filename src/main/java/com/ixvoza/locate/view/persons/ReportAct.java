/*
 * Plots, on a Google map, the location history of one or more people over a time window passed in
 * through the launching intent. onCreate reads the person list and the window bounds, then asks
 * for the map asynchronously. onMapReady sends one GET per person, and each response listener
 * turns the returned reports into markers and a connecting polyline. A person's position in the
 * list is the index that picks both the marker icon and the line colour. The last person's request
 * is the one that closes the shared progress dialog on success. Requests run independently, so
 * their replies may arrive in any order.
 */
package com.ixvoza.locate.view.persons;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixvoza.locate.R;
import com.ixvoza.locate.VLApp;
import com.ixvoza.locate.common.Constants;
import com.ixvoza.locate.common.TextUtil;
import com.ixvoza.locate.network.VLStringRequest;
import com.ixvoza.locate.pojo.LocationReport;
import com.ixvoza.locate.pojo.Person;
import com.ixvoza.locate.view.BaseAct;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportAct extends BaseAct implements OnMapReadyCallback {

    /**
     * Zoom applied every time the camera moves to a reported point.
     */
    private static final float MAP_ZOOM_LEVEL = 12;

    private ArrayList<Person> personList;
    /**
     * Zero means the bound was not supplied, and onMapReady then sends no requests.
     */
    private long startTime = 0, stopTime = 0;
    /**
     * Null until onMapReady runs. The response listeners and poiDrawMap use it, and they only run
     * for requests started from onMapReady, so they never see it unset.
     */
    public GoogleMap map;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_report);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Each extra is optional. A missing key leaves the field at its default (a null list or a
        // zero time), which onMapReady treats as nothing to show.
        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(Constants.IK_PERSON_ARRAY)) {
                personList = getIntent().getExtras().getParcelableArrayList(Constants.IK_PERSON_ARRAY);
            }
            if (getIntent().getExtras().containsKey(Constants.IK_START_TIME)) {
                startTime = getIntent().getExtras().getLong(Constants.IK_START_TIME);
            }
            if (getIntent().getExtras().containsKey(Constants.IK_STOP_TIME)) {
                stopTime = getIntent().getExtras().getLong(Constants.IK_STOP_TIME);
            }
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // All network work waits for onMapReady, so the listeners always have a map to draw on.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        // Requests go out only when the list and both bounds are present.
        if (personList != null && startTime != 0 && stopTime != 0) {
            showProgressDialog();

            for (int i = 0; i < personList.size(); i++) {
                final Person person = personList.get(i);
                // Only the last list entry passes true for dismissal. For example, with three
                // people, indexes 0 and 1 pass false and index 2 passes true. This ties dismissal
                // to the last request sent, not to the last reply received.
                if (i == personList.size() - 1) {
                    reportPersonLocation(person.getNameSurname(), person.getUserID(), startTime, stopTime, true, i);
                } else {
                    reportPersonLocation(person.getNameSurname(), person.getUserID(), startTime, stopTime, false, i);
                }
            }
        }
    }

    /**
     * Builds the reports URL from the window bounds and userID, queues a GET, and parses the reply
     * into markers and a polyline styled by index. A non-empty errorCode instead shows the
     * server's errorDesc, or the generic m001 text, in a warning dialog. dissmissProgress decides
     * whether a parsed reply closes the shared progress dialog. The error listener closes it
     * regardless, as long as the activity is not finishing.
     */
    private void reportPersonLocation(final String nameSurname, String userID, long startTime, long stopTime, final boolean dissmissProgress, final int index) {
        // The bounds are turned into plain decimal strings and passed, in the order start, stop,
        // userID, as format arguments of api_get_users_location_reports.
        String url = getString(R.string.base_api_url) + getString(R.string.api_get_users_location_reports, Long.toString(startTime), Long.toString(stopTime), userID);

        VLStringRequest stringRequest = new VLStringRequest(com.android.volley.Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String errorCode = jsonObject.optString("errorCode");
                            // An absent or empty errorCode counts as success.
                            if (!TextUtil.isTextValid(errorCode)) {
                                JSONObject jsonObjlocationReportsResponse = jsonObject.optJSONObject("getLocationReportsResponse");
                                if (jsonObjlocationReportsResponse != null) {
                                    JSONArray jsonArrayLocationReports = jsonObjlocationReportsResponse.optJSONArray("locationReports");
                                    ArrayList<LocationReport> locationReportArrayList = new ArrayList<>();
                                    if (jsonArrayLocationReports != null && jsonArrayLocationReports.length() > 0) {
                                        for (int i = 0; i < jsonArrayLocationReports.length(); i++) {
                                            JSONObject locationJsonObject = jsonArrayLocationReports.getJSONObject(i);
                                            locationReportArrayList.add(new LocationReport(locationJsonObject));
                                        }
                                    } else {
                                        // A single report may come as an object instead of an array
                                        JSONObject locationJsonObject = jsonObjlocationReportsResponse.optJSONObject("locationReports");
                                        if (locationJsonObject != null) {
                                            locationReportArrayList.add(new LocationReport(locationJsonObject));
                                        }
                                    }

                                    // Each report becomes a marker titled with the person's name
                                    // and the report time formatted by VLApp. Its point is also
                                    // collected in order into latlngArray for the polyline.
                                    if (locationReportArrayList.size() > 0) {
                                        final ArrayList<LatLng> latlngArray = new ArrayList<LatLng>();
                                        for (LocationReport locationReport : locationReportArrayList) {
                                            LatLng latLng = new LatLng(locationReport.getLatitude(), locationReport.getLongitude());
                                            latlngArray.add(latLng);

                                            MarkerOptions markers = new MarkerOptions().position(latLng).title(nameSurname + " " + VLApp.getInstance().getDate(locationReport.getTime()));

                                            // Indexes 0 to 4 pick one of five pin drawables. Any
                                            // higher index leaves the default marker icon.
                                            switch (index) {
                                                case 0:
                                                    markers.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_yellow_location));
                                                    break;
                                                case 1:
                                                    markers.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red_location));
                                                    break;
                                                case 2:
                                                    markers.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_blue_location));
                                                    break;
                                                case 3:
                                                    markers.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_green_location));
                                                    break;
                                                case 4:
                                                    markers.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_purple_location));
                                                    break;
                                            }

                                            map.addMarker(markers);

                                            // The camera is re-centred on every point in turn, so
                                            // it ends on the last point of whichever reply is
                                            // processed last.
                                            CameraPosition cameraPosition = new CameraPosition.Builder()
                                                    .target(latLng)      // Sets the center of the map to the location
                                                    .zoom(MAP_ZOOM_LEVEL)                   // Sets the zoom
                                                    .build();                   // Creates a CameraPosition from the builder
                                            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                                        }
                                        // Draw the path from point to point on the map
                                        poiDrawMap(latlngArray, index);
                                    } else {
                                        // The request succeeded but held no reports, so a short
                                        // toast names the person.
                                        Toast.makeText(ReportAct.this, nameSurname + " " + getString(R.string.no_report), Toast.LENGTH_SHORT).show();
                                    }
                                }

                            } else {
                                String errorDesc = jsonObject.optString("errorDesc", getString(R.string.m001));
                                showAlertDialogMessage(getString(R.string.dialog_title_warning), errorDesc);
                            }

                            // Reached on the success, no-report and errorCode paths alike.
                            if (dissmissProgress) {
                                dissmissProgressDialog();
                            }
                        } catch (JSONException e) {
                            // A malformed body shows the generic m001 toast. Dismissal still
                            // follows the same last-person rule.
                            if (dissmissProgress) {
                                dissmissProgressDialog();
                            }

                            Toast.makeText(ReportAct.this, getString(R.string.m001), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Skipped while the activity is finishing, so a closing screen gets no
                        // dialog work.
                        if (!isFinishing()) {
                            dissmissProgressDialog();
                            handleVolleyError(volleyError);
                        }
                    }
                }
        );

        // Queued on the app-wide request queue under tag "T13".
        VLApp.getInstance().addToRequestQueue(stringRequest, Constants.API_TAG_GET_USER_LOCATION_REPORTS);
    }

    /**
     * Draws one polyline, 2 screen pixels wide, through the points in report order, and posts the
     * work to the UI thread. Indexes 0 to 4 choose a fixed colour. A higher index sets no colour,
     * so the PolylineOptions default is used.
     */
    private void poiDrawMap(final ArrayList<LatLng> latlngArray, final int index) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PolylineOptions polylineOptions = new PolylineOptions();
                switch (index) {
                    case 0:
                        polylineOptions.color(Color.parseColor("#fbc000"));
                        break;
                    case 1:
                        polylineOptions.color(Color.parseColor("#d80000"));
                        break;
                    case 2:
                        polylineOptions.color(Color.parseColor("#22a2bf"));
                        break;
                    case 3:
                        polylineOptions.color(Color.parseColor("#99a700"));
                        break;
                    case 4:
                        polylineOptions.color(Color.parseColor("#851491"));
                        break;
                }

                polylineOptions.width(2);
                // A single point gives a line with no visible length, but that point's marker is
                // still shown.
                polylineOptions.addAll(latlngArray);
                map.addPolyline(polylineOptions);
            }
        });
    }
}
