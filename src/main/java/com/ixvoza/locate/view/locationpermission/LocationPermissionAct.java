/*
 * Fetches the permission list once in onCreate and shows it in a RecyclerView, or an empty-state
 * text when nothing came back. The response fills two parallel lists, persons and statuses, index
 * by index. PermissionAdapter reads both at the same position and turns each status into display
 * text through getStatusText. The adapter is attached only after the response has been parsed, so
 * it never sees a half-filled pair of lists.
 */
package com.ixvoza.locate.view.locationpermission;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvoza.locate.R;
import com.ixvoza.locate.VLApp;
import com.ixvoza.locate.common.Constants;
import com.ixvoza.locate.network.VLStringRequest;
import com.ixvoza.locate.pojo.Person;
import com.ixvoza.locate.view.BaseAct;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the signed-in user's location permissions in the server's order: each person with the
 * state of the location request, LOCATINON_REQUEST_STATUS_NO_REQUEST, _PENDING or _ACCEPTED.
 */
public class LocationPermissionAct extends BaseAct {
    private RecyclerView recyclerView;
    private TextView tvNotFound;
    /**
     * Filled only by the response handler; getItemCount uses its size, so statuses must keep
     * exactly the same length.
     */
    private final ArrayList<Person> persons = new ArrayList<>();
    /**
     * The request status of the person at the same index in persons.
     */
    private final ArrayList<Integer> statuses = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_location_permission);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tvNotFound = findViewById(R.id.tv_location_permission_not_found);
        recyclerView = findViewById(R.id.rv_location_permission);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Neither list is cleared before it is filled, so this load runs once per activity
        // instance.
        getLocationPermissions();
    }

    private void getLocationPermissions() {
        showProgressDialog();
        String url = getString(R.string.base_api_url) + getString(R.string.api_location_permissions);
        VLStringRequest request = new VLStringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                dissmissProgressDialog();
                try {
                    // A missing or non-array "users" value gives null, which the loop condition
                    // treats as an empty list, so the empty-state text is shown.
                    JSONArray jsonArray = new JSONObject(s).optJSONArray("users");
                    for (int index = 0; jsonArray != null && index < jsonArray.length(); index++) {
                        // getJSONObject throws on an element that is not an object; the catch then
                        // keeps the rows parsed before it, and the list still shows them.
                        JSONObject user = jsonArray.getJSONObject(index);
                        persons.add(new Person(user));
                        // optInt never throws, so every person added gets a status in the same
                        // pass and both lists stay equal in length; for example, a user without
                        // locationRequestStatus gets LOCATINON_REQUEST_STATUS_NO_REQUEST.
                        statuses.add(user.optInt("locationRequestStatus", Constants.LOCATINON_REQUEST_STATUS_NO_REQUEST));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after the try block, so even a parse failure still sets the empty-state
                // text and attaches the adapter.
                tvNotFound.setVisibility(persons.isEmpty() ? View.VISIBLE : View.GONE);
                recyclerView.setAdapter(new PermissionAdapter());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Skips the error UI when the screen is already finishing; the progress dialog is
                // dismissed either way.
                if (!isFinishing()) {
                    handleVolleyError(volleyError);
                }
                dissmissProgressDialog();
            }
        });
        VLApp.getInstance().addToRequestQueue(request, Constants.API_TAG_LOCATION_PERMISSION);
    }

    /**
     * Any value other than pending or accepted, including codes this switch does not list, falls
     * to default and shows the no-request text.
     */
    private String getStatusText(int status) {
        switch (status) {
            case Constants.LOCATINON_REQUEST_STATUS_PENDING:
                return getString(R.string.location_request_status_pending);
            case Constants.LOCATINON_REQUEST_STATUS_ACCEPTED:
                return getString(R.string.location_request_status_accepted);
            default:
                return getString(R.string.location_request_status_no_request);
        }
    }

    /**
     * Reads the activity's own lists rather than copies, which is why it is created only after
     * they are filled.
     */
    private class PermissionAdapter extends RecyclerView.Adapter<PermissionAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location_permission, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.tvUsername.setText(persons.get(position).getNameSurname());
            // The status is taken from the same index in the parallel list as the name on the line
            // above.
            holder.tvStatus.setText(getStatusText(statuses.get(position)));
        }

        @Override
        public int getItemCount() {
            return persons.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private TextView tvUsername, tvStatus;

            ViewHolder(View itemView) {
                super(itemView);
                tvUsername = itemView.findViewById(R.id.tv_username);
                tvStatus = itemView.findViewById(R.id.tv_status);
            }
        }
    }
}
