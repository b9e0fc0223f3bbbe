/*
 * Shows groups as expandable rows whose children are people, using the ExpandableRecyclerAdapter
 * base class with GroupM parents and Person children. Binding a group row wires its select-all
 * box: ticking it marks every child of that group and reports the whole child list. Binding a
 * person row picks a status icon and shows either a checkbox or an info icon. The filter narrows
 * the groups by a name prefix. It always searches the list given to the constructor and hands the
 * matches to the base adapter through setParentList.
 */
package com.ixvoza.locate.view.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.ixvoza.locate.R;
import com.ixvoza.locate.pojo.GroupM;
import com.ixvoza.locate.pojo.Person;
import com.ixvoza.locate.view.adapter.viewholder.GroupViewHolder;
import com.ixvoza.locate.view.adapter.viewholder.PersonViewHolder;
import com.ixvoza.locate.view.listener.OnGroupItemSelectedListener;
import com.ixvoza.locate.view.listener.OnPersonClickedListener;
import com.ixvoza.locate.view.listener.OnPersonItemSelectedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter for GroupM Expandable view.
 *
 */
public class ExpandableRecyclerViewAdapter extends ExpandableRecyclerAdapter<GroupM, Person, GroupViewHolder, PersonViewHolder> implements Filterable {
    /**
     * Groups currently shown; it starts as the constructor list and is replaced by each filter
     * result.
     */
    private List<GroupM> groupMList;
    /**
     * Source list the filter searches. It is the same list object passed to the constructor and is
     * not reassigned here, so a shorter query after a longer one still finds groups that the
     * earlier result dropped.
     */
    private List<GroupM> searchGroupMList;

    private final OnGroupItemSelectedListener onGroupItemSelectedListener;
    private final OnPersonItemSelectedListener onPersonItemSelectedListener;
    private final OnPersonClickedListener onPersonClickedListener;
    /**
     * Created once from the constructor context and reused for every row inflation.
     */
    private final LayoutInflater mInflater;

    /**
     * Instantiates a new Expandable recycler view adapter.
     *  @param context             the context
     * @param groupMList          the group m list
     * @param groupSelectListener the group select listener
     * @param userSelectListener  the user select listener
     * @param personClickListener the person click listener
     */
    public ExpandableRecyclerViewAdapter(Context context, @NonNull List<GroupM> groupMList,
                                         OnGroupItemSelectedListener groupSelectListener,
                                         OnPersonItemSelectedListener userSelectListener,
                                         OnPersonClickedListener personClickListener) {
        // The base adapter receives the same list object, so both it and groupMList begin pointing
        // at one list.
        super(groupMList);
        this.groupMList = groupMList;
        this.searchGroupMList = groupMList;
        this.onGroupItemSelectedListener = groupSelectListener;
        this.onPersonItemSelectedListener = userSelectListener;
        this.onPersonClickedListener = personClickListener;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    @NonNull
    @UiThread
    public GroupViewHolder onCreateParentViewHolder(@NonNull ViewGroup parentViewGroup, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself; the parent is
        // passed so that the layout params of item_group are applied.
        View groupView = mInflater.inflate(R.layout.item_group, parentViewGroup, false);
        return new GroupViewHolder(groupView);
    }

    @Override
    @NonNull
    @UiThread
    public PersonViewHolder onCreateChildViewHolder(@NonNull ViewGroup childViewGroup, int viewType) {
        View personView = mInflater.inflate(R.layout.item_group_child_person, childViewGroup, false);
        return new PersonViewHolder(personView);
    }

    @Override
    @UiThread
    public void onBindParentViewHolder(@NonNull final GroupViewHolder parentViewHolder, final int parentPosition, @NonNull final GroupM parent) {
        parentViewHolder.tvGroupName.setText(parent.getGroupName());

        // The box reflects the group's stored select-all flag, so a recycled holder does not keep
        // the state of the group it showed before.
        parentViewHolder.cbSelectAll.setChecked(parent.isSelectAll());
        parentViewHolder.cbSelectAll.setChecked(parent.isSelectAll());
        // A new listener is set on each bind so the click acts on the group captured in this call,
        // not on whichever group the recycled holder showed earlier.
        parentViewHolder.cbSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The CheckBox has already toggled itself by the time onClick runs, so this reads
                // the new state.
                final boolean isChecked = parentViewHolder.cbSelectAll.isChecked();
                parent.setSelectAll(isChecked);

                // Every child person takes the group's new state, including people without a
                // location whose checkbox is hidden.
                for (Person user : parent.getChildList()) {
                    user.setChecked(isChecked);
                }

                // The listener gets the full child list and the new state in a single call, not
                // one call per person.
                onGroupItemSelectedListener.onGroupItemSelected(parent.getChildList(), parentViewHolder.cbSelectAll.isChecked());
                // Rebinding every row makes the visible child checkboxes show the flags just
                // written, because they only read person.isChecked() when bound.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    @UiThread
    public void onBindChildViewHolder(@NonNull final PersonViewHolder childViewHolder, int parentPosition, int childPosition, @NonNull final Person person) {
        childViewHolder.tvUsername.setText(person.getNameSurname());

        // The icon is chosen on two axes. Asset or person picks the image family. The colour is
        // green when a location is available, otherwise yellow when a request is pending,
        // otherwise red. For example, an asset with no location and a pending request shows
        // ic_assets_yellow.
        if (!person.isAsset()) {
            if (person.isLocationAvaible()) {
                childViewHolder.ivUser.setImageResource(R.drawable.ic_persons_green);
            } else {
                if (person.isHasPendingRequest()) {
                    childViewHolder.ivUser.setImageResource(R.drawable.ic_persons_yellow);
                } else {
                    childViewHolder.ivUser.setImageResource(R.drawable.ic_persons_red);
                }
            }
        } else {
            if (person.isLocationAvaible()) {
                childViewHolder.ivUser.setImageResource(R.drawable.ic_assets_green);
            } else {
                if (person.isHasPendingRequest()) {
                    childViewHolder.ivUser.setImageResource(R.drawable.ic_assets_yellow);
                } else {
                    childViewHolder.ivUser.setImageResource(R.drawable.ic_assets_red);
                }
            }
        }

        // Only people with a location can be ticked; without one the checkbox is hidden and the
        // info icon takes its place.
        if (!person.isLocationAvaible()) {
            childViewHolder.ivInfo.setVisibility(View.VISIBLE);
            childViewHolder.cbUser.setVisibility(View.GONE);
        } else {
            childViewHolder.ivInfo.setVisibility(View.GONE);
            childViewHolder.cbUser.setVisibility(View.VISIBLE);
        }

        // Restores the tick from the model so a recycled holder does not keep the previous
        // person's state.
        childViewHolder.cbUser.setChecked(person.isChecked());

        childViewHolder.cbUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read after the box has toggled itself; the person's flag is updated before the
                // listener is told.
                final boolean isChecked = childViewHolder.cbUser.isChecked();
                person.setChecked(isChecked);
                onPersonItemSelectedListener.onPersonItemSelected(person, isChecked);
            }
        });

        childViewHolder.ivInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the info icon reports the person as unselected, through the same
                // listener as the checkbox.
                onPersonItemSelectedListener.onPersonItemSelected(person, false);
            }
        });

        childViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap elsewhere on the row goes to a separate listener and leaves the checked
                // flag unchanged.
                onPersonClickedListener.onPersonItemClicked(person);
            }
        });
    }

    @Override
    public Filter getFilter() {
        // performFiltering runs on the Filter's worker thread and only reads searchGroupMList into
        // a fresh list; publishResults then swaps the adapter's data.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                final FilterResults results = new FilterResults();
                final ArrayList<GroupM> filteredObjects = new ArrayList<>();

                final CharSequence lowerCaseFilterCriteria = constraint.toString().toLowerCase();

                for (GroupM item : searchGroupMList) {
                    final String itemGroupName = item.getGroupName().toLowerCase();

                    // Matching is a case-insensitive prefix test on the group name. The query "te"
                    // keeps "Team A" and "tech" but not "Site team". An empty query keeps every
                    // group, since every string starts with the empty string.
                    if (itemGroupName.startsWith(lowerCaseFilterCriteria.toString().toLowerCase())) {
                        filteredObjects.add(item);
                    }
                }

                results.count = filteredObjects.size();
                results.values = filteredObjects;

                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The filtered list replaces groupMList, while searchGroupMList keeps the full
                // list for the next query.
                groupMList = (ArrayList<GroupM>) filterResults.values;
                // Hands the matches to the base adapter as its new parent list.
                setParentList(groupMList, false);

                // The redraw is posted to the main thread's queue, so it runs after the current
                // message finishes rather than inside publishResults.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
        };
    }
}
