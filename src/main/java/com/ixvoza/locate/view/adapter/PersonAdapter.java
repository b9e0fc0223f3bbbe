/*
 * Shows a flat list of people in a RecyclerView and supports filtering by name prefix. Each row
 * shows a status icon, either a checkbox or an info icon depending on whether a location is
 * available, and a divider that is hidden on the last row. Checkbox and info taps go to the
 * selection listener; a tap on the rest of the row goes to the click listener. The filter always
 * searches the list given to the constructor, replaces the displayed list with the matches, then
 * redraws.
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
import com.ixvoza.locate.pojo.Person;
import com.ixvoza.locate.view.listener.OnPersonClickedListener;
import com.ixvoza.locate.view.listener.OnPersonItemSelectedListener;

import java.util.ArrayList;

/**
 * The type Person adapter.
 *
 */
public class PersonAdapter extends RecyclerView.Adapter<PersonAdapter.ViewHolder> implements Filterable {
    private final OnPersonItemSelectedListener userItemClickListener;
    private final OnPersonClickedListener onPersonClickedListener;
    /**
     * List the rows are bound from; it is replaced by each filter result.
     */
    private ArrayList<Person> personArrayList;
    /**
     * Unfiltered source for the filter. It starts as the same list object as personArrayList and
     * is not reassigned here.
     */
    private ArrayList<Person> allPerson;

    /**
     * Instantiates a new Person adapter.
     *  @param personArrayList   the person list
     * @param userItemClickListener the user item click listener
     * @param onPersonClickedListener the person click listener
     */
    public PersonAdapter(ArrayList<Person> personArrayList, OnPersonItemSelectedListener userItemClickListener, OnPersonClickedListener onPersonClickedListener) {
        this.personArrayList = personArrayList;
        this.allPerson = personArrayList;
        this.userItemClickListener = userItemClickListener;
        this.onPersonClickedListener = onPersonClickedListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_person, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Person person = personArrayList.get(position);

        holder.tvUsername.setText(person.getNameSurname());

        // The image family comes from asset versus person, and the colour from status: green with
        // a location, otherwise yellow with a pending request, otherwise red. For example, a
        // person with no location and no pending request gets ic_persons_red.
        if(!person.isAsset()) {
            if (person.isLocationAvaible()) {
                holder.ivUser.setImageResource(R.drawable.ic_persons_green);
            } else {
                if (person.isHasPendingRequest()) {
                    holder.ivUser.setImageResource(R.drawable.ic_persons_yellow);
                } else {
                    holder.ivUser.setImageResource(R.drawable.ic_persons_red);
                }
            }
        } else {
            if (person.isLocationAvaible()) {
                holder.ivUser.setImageResource(R.drawable.ic_assets_green);
            } else {
                if (person.isHasPendingRequest()) {
                    holder.ivUser.setImageResource(R.drawable.ic_assets_yellow);
                } else {
                    holder.ivUser.setImageResource(R.drawable.ic_assets_red);
                }
            }
        }

        // Without a location the row cannot be ticked: the checkbox is hidden and the info icon is
        // shown instead.
        if (!person.isLocationAvaible()) {
            holder.ivInfo.setVisibility(View.VISIBLE);
            holder.cbUser.setVisibility(View.GONE);
        } else {
            holder.cbUser.setVisibility(View.VISIBLE);
            holder.ivInfo.setVisibility(View.GONE);
        }

        // Hides the separator under the final row only. With five people, position 4 hides it and
        // positions 0 to 3 show it. After filtering, getItemCount follows the filtered list, so
        // the last match loses its divider.
        if (position == getItemCount() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        // Restores the tick from the model so a recycled holder shows this person's state.
        holder.cbUser.setChecked(person.isChecked());

        // Listeners are set again on each bind, capturing this row's person.
        holder.cbUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The CheckBox has toggled itself before onClick runs, so this is the new state;
                // the model is updated before the listener hears of it.
                final boolean isChecked = holder.cbUser.isChecked();
                person.setChecked(isChecked);
                userItemClickListener.onPersonItemSelected(person, isChecked);
            }
        });

        holder.ivInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The info tap reports the person as unselected through the same listener used by
                // the checkbox.
                userItemClickListener.onPersonItemSelected(person, false);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row taps go to a separate listener and leave the checked flag alone.
                onPersonClickedListener.onPersonItemClicked(person);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return personArrayList != null ? personArrayList.size() : 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                final FilterResults results = new FilterResults();
                final ArrayList<Person> filteredObjects = new ArrayList<>();

                final CharSequence lowerCaseFilterCriteria = constraint.toString().toLowerCase();

                for (Person item : allPerson) {
                    final String itemName = item.getName().toLowerCase();

                    // The lowercased name must start with the lowercased query. The query "an"
                    // keeps "Anna" and "andy" but not "Joanna", and an empty query keeps everyone.
                    if (itemName.startsWith(lowerCaseFilterCriteria.toString().toLowerCase())) {
                        filteredObjects.add(item);
                    }
                }

                results.count = filteredObjects.size();
                results.values = filteredObjects;

                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Only the displayed list changes; allPerson still holds every person for the next
                // query.
                personArrayList = (ArrayList<Person>) filterResults.values;

                // The redraw is queued on the main thread's looper.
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
     * The type View holder.
     *
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvUsername;
        private CheckBox cbUser;
        private ImageView ivInfo, ivUser;
        private View divider;

        /**
         * Instantiates a new View holder.
         *
         * @param itemView the item view
         */
        ViewHolder(View itemView) {
            super(itemView);

            // Views are looked up once per holder and reused across every bind.
            cbUser = itemView.findViewById(R.id.cb_user);
            ivInfo = itemView.findViewById(R.id.iv_info);
            ivUser = itemView.findViewById(R.id.iv_user);
            tvUsername = itemView.findViewById(R.id.tv_username);
            divider = itemView.findViewById(R.id.divider);
        }
    }
}
