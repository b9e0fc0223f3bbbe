/*
 * Shows people with a name, a safety status icon and a checkbox, and narrows the list by a
 * name-prefix filter or by one of the status shortcuts. Two lists are kept: the constructor's list
 * as the full source, and a working list that the rows display. The filter and every show method
 * rebuild the working list from the full source, so one narrowing replaces the last instead of
 * stacking on it. Selection lives on the shared PersonSafetyStatus objects, so a person stays
 * ticked while hidden and is still ticked when shown again.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.locate.R;
import com.ixvoza.locate.common.Constants;
import com.ixvoza.locate.pojo.PersonSafetyStatus;
import com.ixvoza.locate.view.listener.OnPersonSafetyStatusClickedListener;
import com.ixvoza.locate.view.listener.OnPersonSafetyStatusSelectedListener;

import java.util.ArrayList;

public class SafetyStatusAdapter extends RecyclerView.Adapter<SafetyStatusAdapter.ViewHolder> implements Filterable {

    /**
     * Working list the rows are bound from; it starts as a copy of the constructor list, is
     * replaced by each filter result and is refilled by the show methods.
     */
    private ArrayList<PersonSafetyStatus> persons = new ArrayList<>();
    /**
     * Same reference the caller passed, not a copy, so the filter and the show methods work from
     * all persons rather than from the current view.
     */
    private final ArrayList<PersonSafetyStatus> allPersonArrayList;
    private final OnPersonSafetyStatusSelectedListener onPersonSafetyStatusSelectedListener;
    private final OnPersonSafetyStatusClickedListener onPersonSafetyStatusClickedListener;

    public SafetyStatusAdapter(ArrayList<PersonSafetyStatus> personSafetyStatusArrayList,
                               OnPersonSafetyStatusSelectedListener onPersonSafetyStatusSelectedListener,
                               OnPersonSafetyStatusClickedListener onPersonSafetyStatusClickedListener) {
        if (personSafetyStatusArrayList != null) {
            persons.addAll(personSafetyStatusArrayList);
        }

        this.allPersonArrayList = personSafetyStatusArrayList;
        this.onPersonSafetyStatusSelectedListener = onPersonSafetyStatusSelectedListener;
        this.onPersonSafetyStatusClickedListener = onPersonSafetyStatusClickedListener;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_safety_status,
                parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final PersonSafetyStatus personSafetyStatus = persons.get(position);
        holder.tvUsername.setText(personSafetyStatus.getNameSurname());

        // For a status matching none of the three constants the resource is set to 0, which clears
        // any icon left from the person this recycled row showed before.
        if (personSafetyStatus.getSafetyStatus() == Constants.SAFETY_STATUS_SAFE) {
            holder.ivSafetyStatus.setImageResource(R.drawable.ic_safe);
        } else if (personSafetyStatus.getSafetyStatus() == Constants.SAFETY_STATUS_NOT_SAFE) {
            holder.ivSafetyStatus.setImageResource(R.drawable.ic_not_safe);
        } else if (personSafetyStatus.getSafetyStatus() == Constants.SAFETY_STATUS_PENDING) {
            holder.ivSafetyStatus.setImageResource(R.drawable.ic_question);
        } else {
            holder.ivSafetyStatus.setImageResource(0);
        }

        // The checkbox is set from the person's stored flag because a recycled row still carries
        // the tick of whatever it showed last.
        if (personSafetyStatus.isSelected()) {
            holder.cbUser.setChecked(true);
        } else {
            holder.cbUser.setChecked(false);
        }

        if (personSafetyStatus.isSelected()) {
            holder.cbUser.setChecked(true);
        } else {
            holder.cbUser.setChecked(false);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPersonSafetyStatusClickedListener.onPersonSafetyStatusClicked(personSafetyStatus);
            }
        });

        // The click has already toggled the box, so isChecked is the new state; it is stored on
        // the person first, so a later rebind shows it, and then reported to the listener.
        holder.cbUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isChecked = holder.cbUser.isChecked();
                personSafetyStatus.setSelected(isChecked);
                onPersonSafetyStatusSelectedListener.onPersonSafetyStatusSelected(personSafetyStatus, isChecked);
            }
        });
    }


    @Override
    public int getItemCount() {
        return persons != null ? persons.size() : 0;
    }

    @Override
    public Filter getFilter() {
        // performFiltering runs on a Filter worker thread and only reads the full list. Matching
        // uses getName(), not the displayed getNameSurname(), lowercased on both sides: "an" keeps
        // "Anna" and "andrew" but not "Joan", and an empty query keeps every person.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                ArrayList<PersonSafetyStatus> tempList = new ArrayList<>();
                // keep persons whose name starts with the typed text
                for (PersonSafetyStatus personSafetyStatus : allPersonArrayList) {
                    String personName = personSafetyStatus.getName().toLowerCase();
                    String inputValue = charSequence.toString().toLowerCase();
                    if (personName.startsWith(inputValue)) {
                        tempList.add(personSafetyStatus);
                    }
                }
                filterResults.count = tempList.size();
                filterResults.values = tempList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // After this swap the working list is the filter's own new list, so a later
                // clear() in a show method empties that list and leaves the caller's full list
                // untouched.
                persons = (ArrayList<PersonSafetyStatus>) filterResults.values;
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
     * Only persons in the current working list change, so persons hidden by a filter or a show
     * method keep their flag.
     */
    public void selectAll(boolean isSelected) {
        for (PersonSafetyStatus personSafetyStatus : persons) {
            personSafetyStatus.setSelected(isSelected);
        }
        notifyDataSetChanged();
    }

    /**
     * Each show method clears the working list and refills it from the full list, so any typed
     * filter is dropped; showAllUsers restores every person in the original order.
     */
    public void showOnlySafeUsers() {
        persons.clear();
        for (PersonSafetyStatus personSafetyStatus : allPersonArrayList) {
            if (personSafetyStatus.getSafetyStatus() == Constants.SAFETY_STATUS_SAFE) {
                persons.add(personSafetyStatus);
            }
        }
        notifyDataSetChanged();
    }


    public void showOnlyUnsafeUsers() {
        persons.clear();
        for (PersonSafetyStatus personSafetyStatus : allPersonArrayList) {
            if (personSafetyStatus.getSafetyStatus() == Constants.SAFETY_STATUS_NOT_SAFE) {
                persons.add(personSafetyStatus);
            }
        }
        notifyDataSetChanged();
    }

    public void showAllUsers() {
        persons.clear();
        persons.addAll(allPersonArrayList);
        notifyDataSetChanged();
    }

    public void showOnlyRequestedUsers() {
        persons.clear();
        for (PersonSafetyStatus personSafetyStatus : allPersonArrayList) {
            if (personSafetyStatus.getSafetyStatus() == Constants.SAFETY_STATUS_PENDING) {
                persons.add(personSafetyStatus);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live working list, so it reflects whichever filter or show method ran last.
     */
    public ArrayList<PersonSafetyStatus> getPersons() {
        return persons;
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        private CheckBox cbUser;
        private TextView tvUsername;
        private ImageView ivSafetyStatus;

        ViewHolder(View itemView) {
            super(itemView);
            cbUser = itemView.findViewById(R.id.cb_user);
            tvUsername = itemView.findViewById(R.id.tv_username);
            ivSafetyStatus = itemView.findViewById(R.id.iv_safety_status);
        }
    }

}
