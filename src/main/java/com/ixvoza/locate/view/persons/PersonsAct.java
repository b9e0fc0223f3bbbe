/*
 * Shows the users fetched from the server in a two-tab pager (groups and users) and keeps the set
 * of persons the user has ticked for the map or a report. getPersons fills and sorts
 * personListItems and only then builds the pager, whose fragments read that list back through
 * getPersonListItems. The fragments report ticks through the listener callbacks, which add to or
 * remove from selectedPersons and then refresh the two bottom buttons. The map button returns the
 * selection to the caller. The report button chains a start-date picker into a stop-date picker
 * and then opens ReportAct, while ticking a person with no visible location can send a
 * location-permission PUT instead.
 */
package com.ixvoza.locate.view.persons;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.ixvoza.locate.R;
import com.ixvoza.locate.VLApp;
import com.ixvoza.locate.common.Constants;
import com.ixvoza.locate.common.TextUtil;
import com.ixvoza.locate.network.VLStringRequest;
import com.ixvoza.locate.pojo.Person;
import com.ixvoza.locate.view.BaseAct;
import com.ixvoza.locate.view.BaseFrag;
import com.ixvoza.locate.view.listener.OnGroupItemSelectedListener;
import com.ixvoza.locate.view.listener.OnPersonClickedListener;
import com.ixvoza.locate.view.listener.OnPersonItemSelectedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonsAct extends BaseAct implements OnGroupItemSelectedListener, OnPersonItemSelectedListener, OnPersonClickedListener, View.OnClickListener {


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_person);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.viewpager);
        btnShowInTheMap = findViewById(R.id.btn_show_in_the_map);
        btnViewReport = findViewById(R.id.btn_view_report);
        btnShowInTheMap.setOnClickListener(this);
        btnViewReport.setOnClickListener(this);
        // Loading starts last; the pager has no adapter until the response arrives, so both tabs
        // stay empty until then.
        getPersons();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_person_act, menu);
        MenuItem menuItemSearch = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) menuItemSearch.getActionView();
        // Without this the expanded search view keeps its default width cap instead of filling the
        // toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each text change is forwarded to whichever fragments exist; each one filters its
                // own adapter, and returning false keeps the default handling.
                if (personFrag != null) {
                    personFrag.search(newText);
                }
                if (groupsFrag != null) {
                    groupsFrag.search(newText);
                }

                return false;
            }
        });
        MenuItemCompat.setOnActionExpandListener(menuItemSearch, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true from both callbacks lets the search item expand and collapse
                // normally.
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
        switch (item.getItemId()) {
            case R.id.action_select_all:
                // The toggle does nothing until the list has loaded.
                if (personListItems != null) {
                    // selectAll starts false, so the first tap selects and the next one deselects.
                    if (selectAll) {
                        item.setIcon(getResources().getDrawable(R.drawable.ic_deleteselection));
                        selectAll = false;
                        //deselect all
                        for (Person person : personListItems) {
                            person.setChecked(false);
                        }
                        //Remove all from array
                        selectedPersons.clear();
                    } else {
                        item.setIcon(getResources().getDrawable(R.drawable.ic_selectall));
                        selectAll = true;
                        //select all and add to array
                        for (Person person : personListItems) {
                            if (person.isLocationAvaible()) {
                                person.setChecked(true);
                                unselect(person);
                                selectedPersons.add(person);
                            }
                        }
                    }
                    //update the frgs
                    if (viewPager.getAdapter() != null) {
                        // Only the fragment on the visible page (0 groups, 1 users) is told; the
                        // checked flags themselves live on the Person objects.
                        switch (viewPager.getCurrentItem()) {
                            case 0:
                                if (groupsFrag != null) {
                                    groupsFrag.selectAll(selectAll);
                                }
                                break;
                            case 1:
                                if (personFrag != null) {
                                    personFrag.selectAll(selectAll);
                                }
                                break;
                        }
                    }
                    updateButtonsVisibility();
                }
                break;
        }

        // Returning false for every item lets the framework carry on with its own handling.
        return false;
    }


    public void getPersons() {
        showProgressDialog();
        // The endpoint is built from two string resources: the base URL followed by the users
        // path.
        String url = getString(R.string.base_api_url) + getString(R.string.api_get_users);
        VLStringRequest request = new VLStringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // A blank response skips parsing, and the dialog is just dismissed below.
                if (TextUtil.isTextValid(s)) {
                    try {
                        // A fresh list replaces any earlier one; if the "users" array is missing
                        // it stays empty and the pager is never built.
                        personListItems = new ArrayList<>();
                        JSONObject jsonObject = new JSONObject(s);
                        JSONArray jsonArray = jsonObject.optJSONArray("users");
                        if (jsonArray != null) {
                            for (int index = 0; index < jsonArray.length(); index++) {
                                JSONObject user = jsonArray.getJSONObject(index);
                                Person person = new Person(user);
                                personListItems.add(person);
                            }

                            // Sorting must come before setViewPager so the fragments first render
                            // in alphabetical order.
                            sortListAlphabetical();
                            setViewPager();

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        dissmissProgressDialog();
                        showAlertDialogMessage(getString(R.string.dialog_title_warning), getString(R.string.m001));

                    }
                }
                dissmissProgressDialog();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The error UI is skipped once the activity is finishing, but the progress dialog
                // is dismissed either way.
                if (!isFinishing()) {
                    handleVolleyError(volleyError);
                }
                dissmissProgressDialog();
            }
        });
        // The request is queued through the application singleton under the given tag.
        VLApp.getInstance().addToRequestQueue(request, Constants.API_TAG_GET_USERS);
    }

    private void sortListAlphabetical() {
        //Sort the list alphabetically
        if (personListItems != null && personListItems.size() > 0) {
            Collections.sort(personListItems, new Comparator<Person>() {
                @Override
                public int compare(Person person1, Person person2) {
                    // Case is ignored, so "adam" sorts before "Bob".
                    return person1.getName().compareToIgnoreCase(person2.getName());
                }
            });
        }
    }

    private void setViewPager() {
        final String tabTitles[] = new String[]{getString(R.string.tab_groups), getString(R.string.tab_users)};

        // FragmentStatePagerAdapter calls getItem whenever it needs a fresh page instance, so
        // groupsFrag and personFrag always hold the latest ones created, which search and
        // select-all then use.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                BaseFrag frag;
                if (position == 0) {
                    groupsFrag = new GroupsFrag();
                    frag = groupsFrag;
                } else {
                    personFrag = new PersonsFrag();
                    frag = personFrag;
                }
                return frag;
            }

            @Override
            public int getCount() {
                // Two fixed pages, indexed like tabTitles and like the switch in
                // onOptionsItemSelected.
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return tabTitles[position];
            }
        });
        tabLayout = findViewById(R.id.tab_layout);
        // setupWithViewPager builds one tab per page and takes its labels from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Returns the loaded person list.
     */
    public ArrayList<Person> getPersonListItems() {
        // This is the same list instance the activity changes, and it is null before the first
        // successful load; PersonsFrag hands it to its adapter, so checked flags set here show up
        // there.
        return personListItems;
    }

    private void locationPermissionApiCall(final String msisdn) {
        // The dialog shown here is dismissed in both the success and the error listener.
        showProgressDialog();
        String url = getString(R.string.base_api_url) + getString(R.string.api_location_permission_request);
        VLStringRequest stringRequest = new VLStringRequest(Request.Method.PUT, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // The dialog is dismissed first so the result alert is not left behind it.
                dissmissProgressDialog();
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // Success is signalled by a missing errorCode; two known codes map to
                    // localized warnings, and any other code shows the server's errorDesc.
                    String errorCode = jsonObject.optString("errorCode", "");

                    if (TextUtil.isTextValid(errorCode)) {
                        if (errorCode.equals("LBAS03000001")) {//Already exists request
                            showAlertDialogMessage(getString(R.string.dialog_title_warning), getString(R.string.dialog_desc_have_request_cant_make_new));
                        } else if (errorCode.equals("LBAS03300001")) {//Opposite permmision exists.
                            showAlertDialogMessage(getString(R.string.dialog_title_warning), getString(R.string.dialog_desc_permission_exist));
                        } else {
                            String errorDesc = jsonObject.optString("errorDesc", "");
                            showAlertDialogMessage(getString(R.string.dialog_title_warning), errorDesc);
                        }
                    } else {
                        //show alert request sent
                        showAlertDialogMessage(getString(R.string.dialog_title_success), getString(R.string.dialog_desc_location_permission_sent));
                    }

                } catch (JSONException e) {
                    // An unparsable body falls back to a generic warning.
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
                // The body is sent form-style, with the given msisdn appended to the fixed
                // parameters.
                String body = "frequency=10&msisdn=" + msisdn;
                return body.getBytes();
            }
        };
        VLApp.getInstance().addToRequestQueue(stringRequest);
    }


    /**
     * tabLayout is looked up again in setViewPager before the tabs are wired.
     */
    private TabLayout tabLayout;
    private GroupsFrag groupsFrag;
    private PersonsFrag personFrag;
    private ViewPager viewPager;
    /**
     * This is the current state of the toolbar select-all toggle, flipped on each tap.
     */
    private boolean selectAll;
    private Button btnShowInTheMap, btnViewReport;
    /**
     * This is null until the first successful users response.
     */
    private ArrayList<Person> personListItems;
    /**
     * Only persons with a location are ever added here, each once; its size drives button
     * visibility, and the list is what goes to the map result and to ReportAct.
     */
    private ArrayList<Person> selectedPersons = new ArrayList<>();
    /**
     * The two pickers fill these in order, start first, before ReportAct is opened.
     */
    private Date startDate, stopDate;


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_view_report:
                selectStartDate();
                break;
            case R.id.btn_show_in_the_map:
                Intent returnIntent = new Intent();
                // The selection goes back to the calling activity under "person_array" with
                // RESULT_OK.
                returnIntent.putParcelableArrayListExtra(Constants.IK_PERSON_ARRAY, selectedPersons);
                setResult(RESULT_OK, returnIntent);
                finish();
                break;
        }
    }

    @Override
    public void onGroupItemSelected(List<Person> personList, boolean isChecked) {
        // A group tick only affects members whose location is available; the others are skipped.
        for (Person person : personList) {
            if (person.isLocationAvaible()) {
                if (isChecked) {
                    unselect(person);
                    selectedPersons.add(person);
                } else {
                    unselect(person);
                }
            }
        }
        //show or hide based on the selected person count
        updateButtonsVisibility();
    }

    @Override
    public void onPersonItemSelected(final Person person, boolean isChecked) {
        if (person.isLocationAvaible()) {
            if (isChecked) {
                unselect(person);
                selectedPersons.add(person);
            } else {
                unselect(person);
            }
        } else {
            // Assets get a plain warning, and other persons can only ask for permission when no
            // request is already pending.
            if (!person.isAsset()) {
                if (person.isHasPendingRequest()) {
                    showAlertDialogMessage(getString(R.string.dialog_title_warning), getString(R.string.dialog_desc_have_request_cant_make_new));
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.dialog_title_warning);
                    builder.setMessage(R.string.dialog_desc_dont_have_permission_to_view_location);
                    builder.setPositiveButton(R.string.dialog_btn_request_permission_for_location, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The dialog is closed first, and then the PUT is sent for this
                            // person's msisdn.
                            locationPermissionApiCall(person.getMsisdn());
                        }
                    });
                    builder.setNegativeButton(R.string.dialog_btn_close, null);
                    builder.show();
                }
            } else {
                showAlertDialogMessage(getString(R.string.dialog_title_warning), getString(R.string.dialog_desc_dont_have_permission_to_view_location_asset));
            }
        }

        //show or hide based on the selected person count
        updateButtonsVisibility();
    }

    /**
     * Removes every entry of the given person. Group rows hold their own copies of a person, so
     * entries are matched by user id.
     */
    private void unselect(Person person) {
        for (int index = selectedPersons.size() - 1; index >= 0; index--) {
            if (selectedPersons.get(index).getUserID().equals(person.getUserID())) {
                selectedPersons.remove(index);
            }
        }
    }

    private void updateButtonsVisibility() {
        // Example: 0 selected hides both buttons, 3 shows both, and 6 shows only the map button,
        // so a report can only be requested for 1 to 5 persons.
        if (selectedPersons.size() > 0) {
            btnShowInTheMap.setVisibility(View.VISIBLE);
            btnViewReport.setVisibility(View.VISIBLE);
            if (selectedPersons.size() > 5) {
                btnViewReport.setVisibility(View.GONE);
            }
        } else {
            btnShowInTheMap.setVisibility(View.GONE);
            btnViewReport.setVisibility(View.GONE);
        }
    }

    private void selectStartDate() {

        // The start picker is limited to the last 180 days up to now.
        int minDays = -180;
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, minDays);

        Date minDate = cal.getTime();

        new SlideDateTimePicker.Builder(getSupportFragmentManager())
                .setListener(new SlideDateTimeListener() {
                    @Override
                    public void onDateTimeSet(Date date) {
                        startDate = date;
                        // The stop picker only opens once a start date has been chosen, so
                        // startDate is always set when selectStopDate runs.
                        selectStopDate();
                    }
                })
                .setMinDate(minDate)
                .setMaxDate(Calendar.getInstance().getTime())
                .setIs24HourTime(true)
                .setTheme(SlideDateTimePicker.HOLO_LIGHT)
                .setInitialDate(new Date())
                .setTitle(getString(R.string.dialog_title_select_start_date))
                .build()
                .show();
    }

    private void selectStopDate() {
        // the 180-day report window is shared among the selected persons
        int numberOfDayCanBeReport = 180 / selectedPersons.size();
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);
        cal.add(Calendar.DAY_OF_YEAR, numberOfDayCanBeReport);

        Date maxDate = cal.getTime();
        new SlideDateTimePicker.Builder(getSupportFragmentManager())
                .setListener(new SlideDateTimeListener() {
                    @Override
                    public void onDateTimeSet(Date date) {
                        stopDate = date;
                        Intent intent = new Intent(PersonsAct.this, ReportAct.class);
                        intent.putParcelableArrayListExtra(Constants.IK_PERSON_ARRAY, selectedPersons);
                        // Both times are passed as epoch milliseconds.
                        intent.putExtra(Constants.IK_START_TIME, startDate.getTime());
                        intent.putExtra(Constants.IK_STOP_TIME, stopDate.getTime());
                        startActivity(intent);
                    }
                })

                .setMaxDate(maxDate)
                .setMinDate(startDate)
                .setIs24HourTime(true)
                .setTheme(SlideDateTimePicker.HOLO_LIGHT)
                .setInitialDate(new Date())
                .setTitle(getString(R.string.dialog_title_select_end_date))
                .build()
                .show();
    }

    @Override
    public void onPersonItemClicked(Person person) {
        // A tap on a row opens the detail screen for that person, separately from the tick
        // selection.
        Intent intent = new Intent(PersonsAct.this, PersonDetailAct.class);
        intent.putExtra(Constants.IK_PERSON, person);
        startActivity(intent);
    }
}
