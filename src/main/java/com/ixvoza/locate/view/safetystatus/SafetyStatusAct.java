/*
 * Lists people's safety statuses fetched from the safety API and lets the user pick some of them
 * to receive a notification. onCreate binds the views and starts the GET request. Its response
 * builds the adapter, which then reports row clicks and selection changes back through the two
 * listener interfaces this activity implements. Selections collect in selectedPersons, which
 * decides whether the send button is visible and becomes the POST body in sendSafetyNotification.
 * Search text, select-all and the filter menu items all act on the adapter, so they do nothing
 * until the first successful load has created it.
 */
package com.ixvoza.locate.view.safetystatus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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
import com.ixvoza.locate.view.BaseAct;
import com.ixvoza.locate.view.adapter.SafetyStatusAdapter;
import com.ixvoza.locate.view.listener.OnPersonSafetyStatusClickedListener;
import com.ixvoza.locate.view.listener.OnPersonSafetyStatusSelectedListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SafetyStatusAct extends BaseAct implements View.OnClickListener, OnPersonSafetyStatusSelectedListener, OnPersonSafetyStatusClickedListener {

    private RecyclerView recyclerView;
    private Button btnSendNotification;

    private SafetyStatusAdapter adapter;

    /**
     * Tracks the checked rows: selection callbacks and select-all add and remove entries here, and
     * both the send button's visibility and the request body are read from it.
     */
    private ArrayList<PersonSafetyStatus> selectedPersons = new ArrayList<PersonSafetyStatus>();

    /**
     * Toggle state for the select-all menu item; each tap flips it and passes the new value to the
     * adapter.
     */
    private boolean selectAll = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_safety_status);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnSendNotification = findViewById(R.id.btn_send_notification);
        btnSendNotification.setOnClickListener(this);

        recyclerView = findViewById(R.id.rv_safety_status);
        // A fixed size lets RecyclerView skip measuring itself again when the list contents
        // change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));


        // Runs last so recyclerView is already bound when the response reaches setAdapter.
        getSafetyStatus();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_safety_status_act, menu);

        final MenuItem menuItemSearch = menu.findItem(R.id.action_search);

        final SearchView searchView = (SearchView) menuItemSearch.getActionView();
        // Lifting the cap lets the expanded SearchView span the toolbar instead of keeping its
        // default maximum width.
        searchView.setMaxWidth(Integer.MAX_VALUE);


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (adapter != null) {
                    // Filtering runs on every keystroke; before the first successful load there is
                    // no adapter, so typing has no effect.
                    adapter.getFilter().filter(newText);
                }
                // Returning false leaves SearchView to run its default handling.
                return false;
            }
        });

        // Both callbacks return true so the search action view is allowed to expand and collapse.
        MenuItemCompat.setOnActionExpandListener(menuItemSearch, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu action works on the adapter, so all of them are ignored until the safety list
        // has loaded.
        if (adapter != null) {
            switch (item.getItemId()) {
                case R.id.action_select_all:

                    // When everything was selected the persons the adapter reports are removed;
                    // otherwise each of them is appended once. The icon is swapped to match the new
                    // state.
                    if (selectAll) {
                        item.setIcon(getResources().getDrawable(R.drawable.ic_deleteselection));
                        selectAll = false;
                        this.selectedPersons.removeAll(adapter.getPersons());
                    } else {
                        item.setIcon(getResources().getDrawable(R.drawable.ic_selectall));
                        selectAll = true;
                        if (adapter.getPersons() != null) {
                            this.selectedPersons.removeAll(adapter.getPersons());
                            this.selectedPersons.addAll(adapter.getPersons());
                        }
                    }
                    // The adapter gets the same flag to update its rows, and then the button is
                    // shown or hidden based on the list size.
                    adapter.selectAll(selectAll);
                    updateButtonVisibilty();
                    break;
                case R.id.action_all:
                    adapter.showAllUsers();
                    break;

                case R.id.action_only_safe:
                    adapter.showOnlySafeUsers();
                    break;

                case R.id.action_only_unsafe:
                    adapter.showOnlyUnsafeUsers();
                    break;

                case R.id.action_requested:
                    adapter.showOnlyRequestedUsers();
                    break;

            }
        }


        // Returning false lets the framework continue its normal handling of the item.
        return false;
    }

    /**
     * Fetches the full list with a GET to the base URL plus the safety path. Each successful
     * response replaces the adapter, so calling this again reloads the list and drops the
     * adapter's filter and check state.
     */
    public void getSafetyStatus() {

        showProgressDialog();

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(getString(R.string.base_api_url));
        urlBuilder.append(getString(R.string.api_safety));

        VLStringRequest request = new VLStringRequest(Request.Method.GET, urlBuilder.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The dialog is dismissed before parsing so a malformed body cannot leave
                        // it showing; a JSONException shows a warning, and the list stays as it
                        // was.
                        dissmissProgressDialog();

                        try {

                            ArrayList<PersonSafetyStatus> personSafetyStatusArrayList = new ArrayList<PersonSafetyStatus>();

                            // Convert String response to JSONObject
                            JSONObject jsonObject = new JSONObject(response);

                            // Get Safety status values json array
                            JSONArray safetyStatusArray = jsonObject.optJSONArray("safetyStatusResponses");

                            // A response without the safetyStatusResponses array leaves the
                            // adapter unset. An array of three objects, for example, yields three
                            // PersonSafetyStatus rows in the server's order.
                            if (safetyStatusArray != null) {
                                for (int i = 0; i < safetyStatusArray.length(); i++) {
                                    personSafetyStatusArrayList.add(new PersonSafetyStatus(safetyStatusArray.getJSONObject(i)));
                                }

                                setAdapter(personSafetyStatusArrayList);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showAlertDialogMessage(getString(R.string.dialog_title_warning), getString(R.string.m001));
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Error UI is skipped once the activity is finishing.
                if (!isFinishing()) {
                    handleVolleyError(error);
                }
                dissmissProgressDialog();
            }
        });

        // The request goes through the app-wide queue under this tag.
        VLApp.getInstance().addToRequestQueue(request, Constants.API_TAG_GET_USERS_SAFETY_STATUS);
    }


    /**
     * Passes this activity as both the selection listener and the click listener, which is how row
     * events reach onPersonSafetyStatusSelected and onPersonSafetyStatusClicked.
     */
    private void setAdapter(ArrayList<PersonSafetyStatus> personSafetyStatusArrayList) {
        adapter = new SafetyStatusAdapter(personSafetyStatusArrayList, this, this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_send_notification:

                // With an empty selection only a toast is shown and nothing is sent.
                if (selectedPersons != null && selectedPersons.size() > 0) {
                    sendSafetyNotification();
                } else {
                    Toast.makeText(this, getString(R.string.toast_select_contacts), Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }

    @Override
    public void onPersonSafetyStatusSelected(PersonSafetyStatus personSafetyStatus, boolean isSelected) {

        if (this.selectedPersons == null) {
            this.selectedPersons = new ArrayList<PersonSafetyStatus>();
        }

        // An entry is added only when it is selected and not already listed, so repeated selection
        // events never duplicate it. A deselection removes one matching entry, and removing an
        // absent one does nothing.
        if (isSelected && !this.selectedPersons.contains(personSafetyStatus)) {
            this.selectedPersons.add(personSafetyStatus);
        } else if (!isSelected) {
            this.selectedPersons.remove(personSafetyStatus);
        }

        updateButtonVisibilty();

    }


    /**
     * Shows the send button while anything is selected. When the list empties, the button is set
     * to GONE, which also frees its layout space.
     */
    private void updateButtonVisibilty() {
        if (selectedPersons.size() > 0) {
            btnSendNotification.setVisibility(View.VISIBLE);
        } else {
            if (btnSendNotification.getVisibility() == View.VISIBLE) {
                btnSendNotification.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onPersonSafetyStatusClicked(PersonSafetyStatus personSafetyStatus) {

        Intent intent = new Intent(this, SafetyStatusDetailAct.class);
        // The key must match the one SafetyStatusDetailAct reads back from its extras.
        intent.putExtra(Constants.IK_PERSON_SAFETY_STATUS, personSafetyStatus);

        startActivity(intent);

    }

    //
    // Safety status network transaction
    //

    private void sendSafetyNotification() {


        // The body is form-style, with one userIds pair per selected person: users with IDs 5 and
        // 9 give &userIds=5&userIds=9. It is final so the getBody override can read it.
        final StringBuilder stringBuilder = new StringBuilder();


        if (selectedPersons != null && selectedPersons.size() > 0) {
            for (PersonSafetyStatus personSafetyStatus : selectedPersons) {
                stringBuilder.append("&userIds=").append(personSafetyStatus.getUserID());
            }
        }

        showProgressDialog();

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(getString(R.string.base_api_url));
        // Same URL as the list GET; only the POST method makes this a send.
        urlBuilder.append(getString(R.string.api_safety));

        VLStringRequest request = new VLStringRequest(Request.Method.POST, urlBuilder.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        dissmissProgressDialog();

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            String errorCode = jsonObject.optString("errorCode", "");
                            // A non-empty errorCode means the server refused the send even on HTTP
                            // success. Its errorDesc, or the m001 text when that is absent, is
                            // shown in a warning dialog and the screen stays open; otherwise a
                            // toast confirms the send and the activity closes.
                            if (TextUtil.isTextValid(errorCode)) {
                                String errorDesc = jsonObject.optString("errorDesc", getString(R.string.m001));
                                showAlertDialogMessage(getString(R.string.dialog_title_warning), errorDesc);

                            } else {
                                Toast.makeText(SafetyStatusAct.this, getString(R.string.toast_notification_sent), Toast.LENGTH_SHORT).show();
                                finish();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showAlertDialogMessage(getString(R.string.dialog_title_warning), getString(R.string.m001));
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dissmissProgressDialog();
                if (!isFinishing()) {
                    handleVolleyError(error);
                }
            }
        }) {

            @Override
            public byte[] getBody() throws AuthFailureError {
                // Volley sends whatever this returns as the request body.
                return stringBuilder.toString().getBytes();
            }
        };

        VLApp.getInstance().addToRequestQueue(request, Constants.API_TAG_SEND_SAFETY_NOTIFICATION);
    }


}
