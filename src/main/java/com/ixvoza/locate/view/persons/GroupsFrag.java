/*
 * Shows the hosting PersonsAct's people sorted into their groups in an expandable list.
 * onCreateView sets up the RecyclerView and calls getGroups, which sends a queued GET request. The
 * response is parsed into Group objects and handed to setAdapter. setAdapter matches each group id
 * against every person's group ids, keeps the groups that have members, sorts them by name and
 * installs a new adapter. search and selectAll work on that adapter and on groupMList, so they
 * have no visible effect until a load has produced at least one group.
 */
package com.ixvoza.locate.view.persons;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.ixvoza.locate.pojo.Group;
import com.ixvoza.locate.pojo.GroupM;
import com.ixvoza.locate.pojo.Person;
import com.ixvoza.locate.view.BaseFrag;
import com.ixvoza.locate.view.adapter.ExpandableRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupsFrag extends BaseFrag {

    private RecyclerView recyclerview;
    /**
     * Groups with their member copies, rebuilt by setAdapter and passed to the adapter; selectAll
     * changes the same items.
     */
    private ArrayList<GroupM> groupMList = new ArrayList<>();
    /**
     * Stays null until setAdapter runs with both persons and groups present, so search and
     * selectAll check it first.
     */
    private ExpandableRecyclerViewAdapter adapter;
    private TextView tvGroupNotFound;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_groups, null);

        tvGroupNotFound = view.findViewById(R.id.tv_group_not_found);
        recyclerview = view.findViewById(R.id.recyclerview);
        recyclerview.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The groups are fetched again each time the view is created.
        getGroups();

        return view;
    }

    /**
     * Tum gruplarin cikartilmasi, bulunan gruplarin listelerde goster.
     */
    public void getGroups() {

        // The success listener closes this dialog first, while the error listener closes it only
        // if the activity is still alive.
        showProgressDialog();

        String url = getString(R.string.base_api_url) + getString(R.string.api_get_groups);
        VLStringRequest stringRequest = new VLStringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The dialog is closed before the detach check, so it is gone even when
                        // the result is dropped.
                        dissmissProgressDialog();
                        // A fragment detached from PersonsAct has nothing to show the groups in.
                        if (getActivity() == null)
                            return;
                        try {
                            ArrayList<Group> groupList = new ArrayList<Group>();

                            JSONObject jsonObject = new JSONObject(response);
                            // optJSONArray returns null when "groups" is not an array, so a single
                            // group sent as an object, e.g. {"groups":{...}}, is read by the
                            // fallback branch below.
                            JSONArray jsonArray = jsonObject.optJSONArray("groups");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                for (int index = 0; index < jsonArray.length(); index++) {

                                    groupList.add(new Group(jsonArray.getJSONObject(index)));
                                }
                            } else {
                                // An empty array also reaches this branch, where optJSONObject
                                // finds no object and the list stays empty.
                                JSONObject jsonObjectGroup = jsonObject.optJSONObject("groups");
                                if (jsonObjectGroup != null) {
                                    groupList.add(new Group(jsonObjectGroup));
                                }
                            }

                            // Only an empty group list shows the not-found text; setAdapter's own
                            // empty cases leave the text as it is.
                            if (groupList.size() > 0) {
                                setAdapter(groupList);
                            } else {
                                tvGroupNotFound.setVisibility(View.VISIBLE);
                            }

                        } catch (JSONException e) {
                            // Malformed JSON ends in the host activity's generic warning dialog
                            // rather than an empty list.
                            e.printStackTrace();
                            ((PersonsAct) getActivity()).showAlertDialogMessage(getString(R.string.dialog_title_warning), getString(R.string.m001));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Skips UI work once the fragment is detached or the activity is finishing,
                        // so no dialog or error handling touches a closing screen.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            dissmissProgressDialog();
                            // Error reporting is left to the shared handler in BaseFrag.
                            handleVolleyError(volleyError);
                        }
                    }
                });

        VLApp.getInstance().addToRequestQueue(stringRequest, Constants.API_TAG_GET_GROUPS);

    }

    /**
     * kisi sonuclarindan okunan gruplar burada degerlendiriliyor cocuklari bulunup
     * adapter a gonderiliyor.
     *
     * @param groupList
     */
    private void setAdapter(ArrayList<Group> groupList) {
        // The persons come from the host activity; if it has none yet, nothing is rebuilt and any
        // earlier adapter stays in place.
        ArrayList<Person> personList = ((PersonsAct) getActivity()).getPersonListItems();

        if (personList != null && personList.size() > 0 && groupList != null && groupList.size() > 0) {
            // Each load builds the list anew, so groups from an earlier load are not kept twice.
            groupMList.clear();
            for (Group groupItem : groupList) {
                ArrayList<Person> peronsWhichAreInSameGroup = new ArrayList<>();
                for (Person personItem : personList) {
                    // A person with group ids [3, 7] ends up in both group 3 and group 7, and an
                    // id listed twice adds that person twice.
                    for (Long personGroupId : personItem.getGroupIDs()) {
                        if (personGroupId == groupItem.getId()) {
                            // A new Person is built from the original for each match, so each
                            // group holds its own child objects.
                            peronsWhichAreInSameGroup.add(new Person(personItem));
                        }
                    }
                }

                /*
                icinde bulunan personlari varsa gruplari listeye ekle...
                 */
                if (peronsWhichAreInSameGroup.size() > 0) {
                    // Groups with no matching persons are left out of the list.
                    groupMList.add(new GroupM(groupItem.getName(), peronsWhichAreInSameGroup));
                }
            }


            // Sorted in place without regard to case, e.g. "alpha", "Beta", "gamma"; the same list
            // object comes back.
            groupMList = sortGrouoListAlphabetical(groupMList);

            // The host activity fills each of the adapter's three callback parameters.
            adapter = new ExpandableRecyclerViewAdapter(getActivity(), groupMList,
                    (PersonsAct) getActivity(), (PersonsAct) getActivity(), (PersonsAct) getActivity());
            recyclerview.setAdapter(adapter);
        }
    }

    /**
     * Sorts the given list itself and returns it; a null or empty list is returned unchanged.
     */
    private ArrayList<GroupM> sortGrouoListAlphabetical(ArrayList<GroupM> groupList) {

        if (groupList != null && groupList.size() > 0) {

            Collections.sort(groupList, new Comparator<GroupM>() {
                @Override
                public int compare(GroupM lhs, GroupM rhs) {
                    return lhs.getGroupName().compareToIgnoreCase(rhs.getGroupName());
                }
            });
        }


        return groupList;
    }


    /*
    arama işlemi icin group tabinin bu sınıfı cagiriliyor
     */
    public void search(String newText) {
        // Filtering is delegated to the adapter's Filter and ignored before any adapter exists.
        if (adapter != null && newText != null) {
            adapter.getFilter().filter(newText);
        }

    }

    /**
     * eger grup secildiyse textbox 'taki check leri gostermek icin..
     *
     * @param selectAll
     */
    public void selectAll(boolean selectAll) {
        if (groupMList != null) {
            // Sets the group flag and every child's checked state to the same value.
            for (GroupM groupM : groupMList) {
                groupM.setSelectAll(selectAll);
                for (Person person : groupM.getChildList()) {
                    person.setChecked(selectAll);
                }
            }
            if (adapter != null) {
                // A full refresh redraws every visible group and child with the new check state.
                adapter.notifyDataSetChanged();
            }
        }

    }
}
