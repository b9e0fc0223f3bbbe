/*
 * Shows people with checkboxes for choosing message recipients, with a name-prefix filter. The
 * constructor list is held twice: once as the search source and once as the list the rows are
 * bound from. A filter replaces only the second, so each search starts again from all persons. A
 * row is ticked when the person is in the already-selected list or has its own checked flag set.
 * Each checkbox click updates that flag and notifies the listener.
 */
package com.ixvoza.locate.view.adapter;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ixvoza.locate.R;
import com.ixvoza.locate.pojo.Person;
import com.ixvoza.locate.view.listener.OnPersonItemSelectedListener;

import java.util.ArrayList;

public class SelectUsersForSendMessageAdapter extends RecyclerView.Adapter<SelectUsersForSendMessageAdapter.ViewHolder> implements Filterable {

    private final ArrayList<Person> alreadySelectedUsersArrayList;
    private final OnPersonItemSelectedListener userItemClickListener;
    /**
     * Both fields start as the caller's list itself; only personArrayList is later replaced, by
     * each filter's new list.
     */
    private ArrayList<Person> searchPersonArrayList, personArrayList;

    public SelectUsersForSendMessageAdapter(ArrayList<Person> allPersonArrayList, ArrayList<Person> alreadySelectedUsersArrayList, OnPersonItemSelectedListener userItemClickListener) {
        this.personArrayList = allPersonArrayList;
        this.searchPersonArrayList = allPersonArrayList;
        this.alreadySelectedUsersArrayList = alreadySelectedUsersArrayList;
        this.userItemClickListener = userItemClickListener;
    }


    @Override
    public SelectUsersForSendMessageAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_user_for_send_message,
                parent, false);
        return new SelectUsersForSendMessageAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SelectUsersForSendMessageAdapter.ViewHolder holder, int position) {

        final Person person = personArrayList.get(position);
        holder.tvUsername.setText(person.getNameSurname());

        // A person in the already-selected list gets its own flag set too, so the check on
        // person.isChecked a few lines below keeps the box ticked.
        if (alreadySelectedUsersArrayList != null && alreadySelectedUsersArrayList.contains(person)) {
            holder.cbUser.setChecked(true);
            person.setChecked(true);

        } else {
            holder.cbUser.setChecked(false);
        }

        // The last visible row hides its divider: with three persons shown, row 2 has none and
        // rows 0 and 1 keep theirs. The check uses the current count, so after filtering the new
        // last row loses its divider when rebound.
        if (position == getItemCount() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        if (person.isChecked()) {
            holder.cbUser.setChecked(true);
        } else {
            holder.cbUser.setChecked(false);
        }

        // The click has already toggled the box, so isChecked is the new state; it is stored on
        // the person before the listener is told, so later binds show it.
        holder.cbUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isChecked = holder.cbUser.isChecked();
                person.setChecked(isChecked);
                userItemClickListener.onPersonItemSelected(person, isChecked);
            }
        });

    }

    @Override
    public int getItemCount() {
        return personArrayList != null ? personArrayList.size() : 0;
    }

    @Override
    public Filter getFilter() {
        // The search source stays the full list, so typing "jo" and then "j" widens the result
        // again; matching is a lowercased prefix test on getName(), and an empty query returns
        // everyone.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                ArrayList<Person> tempList = new ArrayList<>();
                // keep persons whose name starts with the typed text
                for (Person person : searchPersonArrayList) {
                    String personName = person.getName().toLowerCase();
                    String inputValue = charSequence.toString().toLowerCase();
                    if (personName.startsWith(inputValue)) {
                        tempList.add(person);
                    }
                }
                filterResults.count = tempList.size();
                filterResults.values = tempList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                personArrayList = (ArrayList<Person>) filterResults.values;
                // The code that updates the UI should run on UI thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        };
    }

    /**
     * Only the persons currently shown change, so persons hidden by the filter keep their flag.
     */
    public void selectAll(boolean isSelected) {
        for (Person person : personArrayList) {
            person.setChecked(isSelected);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the list currently displayed, which after a filter is the filtered list rather than
     * the full one.
     */
    public ArrayList<Person> getPersonArrayList() {
        return personArrayList;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private CheckBox cbUser;
        private TextView tvUsername;
        private View divider;

        ViewHolder(View itemView) {
            super(itemView);
            cbUser = itemView.findViewById(R.id.cb_user);
            tvUsername = itemView.findViewById(R.id.tv_username);
            divider = itemView.findViewById(R.id.divider);

        }
    }
}
