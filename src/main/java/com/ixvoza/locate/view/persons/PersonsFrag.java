/*
 * Lists the persons loaded by PersonsAct in a vertical RecyclerView and applies search text and
 * select-all refreshes coming from the activity.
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

import com.ixvoza.locate.R;
import com.ixvoza.locate.pojo.Person;
import com.ixvoza.locate.view.BaseFrag;
import com.ixvoza.locate.view.adapter.PersonAdapter;

import java.util.ArrayList;

public class PersonsFrag extends BaseFrag {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_person, null);
        TextView tvPersonNotFound = view.findViewById(R.id.tv_person_not_found);
        RecyclerView recyclerView = view.findViewById(R.id.recyler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        // The list is read straight from the host, so the host must be a PersonsAct; sharing the
        // list lets checked flags set by the activity show after a refresh.
        ArrayList<Person> personArrayList = ((PersonsAct) getActivity()).getPersonListItems();
        if (personArrayList != null && personArrayList.size() > 0) {
            // The activity is passed for both callback arguments of the adapter.
            adapter = new PersonAdapter(personArrayList, (PersonsAct) getActivity(), (PersonsAct) getActivity());
            recyclerView.setAdapter(adapter);
        } else {
            // With no list, or an empty one, no adapter is created, so search and selectAll do
            // nothing.
            tvPersonNotFound.setVisibility(View.VISIBLE);
        }
        return view;
    }


    private PersonAdapter adapter;

    /**
     * To filter
     */
    public void search(String newText) {
        // Null text is ignored; the matching itself is done by the adapter's Filter.
        if (adapter != null && newText != null) {
            adapter.getFilter().filter(newText);
        }
    }

    public void selectAll(boolean selectAll) {
        if (adapter != null) {
            // The argument is unused, because the activity has already set the flags on the shared
            // Person objects and only a redraw is needed.
            adapter.notifyDataSetChanged();
        }
    }

}
