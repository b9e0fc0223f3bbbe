/*
 * Lists mixed search results, people, asset users and places, in one list where each item carries
 * an integer type. That type decides both the header shown above a row and the class the item is
 * cast to when it is bound. Headers come from comparing each row with the row just above it. Rows
 * of one type therefore sit under a single header only if the list arrives grouped by type. A tap
 * passes the item and its type to the listener.
 */
package com.ixvoza.locate.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.locate.R;
import com.ixvoza.locate.pojo.ItemType;
import com.ixvoza.locate.pojo.Person;
import com.ixvoza.locate.pojo.Place;
import com.ixvoza.locate.view.listener.OnSearchResultItemSelectedListener;

import java.util.ArrayList;

public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ViewHolder> {


    private final Context context;
    private final OnSearchResultItemSelectedListener onSearchResultItemSelectedListener;
    /**
     * Holds the caller's list itself, so changes the caller makes appear after a notify call.
     */
    private ArrayList<ItemType> list;


    public SearchResultsAdapter(Context context, ArrayList<ItemType> list, OnSearchResultItemSelectedListener onSearchResultItemSelectedListener) {
        this.context = context;
        this.list = list;
        this.onSearchResultItemSelectedListener = onSearchResultItemSelectedListener;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_result,
                parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {


        /**
         * A row shows its group header when the row above is of another type or there is none.*/

        switch (getItemViewType(position)) {
            // A row shows the header if it is the first row or the row above is of another type.
            // Each item is cast according to its type, so a type value that does not match its
            // class throws a ClassCastException.
            case ItemType.TYPE_USER:
                // With row types USER, USER, PLACE, USER the header appears on rows 0, 2 and 3, so
                // a type that is split across the list gets a header for each run.
                if (position > 0 && getItemViewType(position - 1) == ItemType.TYPE_USER) {
                    holder.tvHeader.setVisibility(View.GONE);
                } else {
                    holder.tvHeader.setText(context.getString(R.string.header_persons));
                    holder.tvHeader.setVisibility(View.VISIBLE);
                }

                final Person person = (Person) list.get(position);
                holder.tvName.setText(person.getNameSurname());
                // The green or red icon shows whether the person's location is available; asset
                // users follow the same rule with their own icons.
                if (person.isLocationAvaible()) {
                    holder.ivUser.setImageResource(R.drawable.ic_persons_green);

                } else
                    holder.ivUser.setImageResource(R.drawable.ic_persons_red);
                break;
            case ItemType.TYPE_ASSET_USER:
                if (position > 0 && getItemViewType(position - 1) == ItemType.TYPE_ASSET_USER) {
                    holder.tvHeader.setVisibility(View.GONE);
                } else {
                    holder.tvHeader.setText(context.getString(R.string.header_asset_users));
                    holder.tvHeader.setVisibility(View.VISIBLE);
                }

                final Person assetUser = (Person) list.get(position);
                holder.tvName.setText(assetUser.getNameSurname());
                if (assetUser.isLocationAvaible()) {
                    holder.ivUser.setImageResource(R.drawable.ic_assets_green);
                } else
                    holder.ivUser.setImageResource(R.drawable.ic_assets_red);
                break;
            case ItemType.TYPE_PLACE:

                if (position > 0 && getItemViewType(position - 1) == ItemType.TYPE_PLACE) {
                    holder.tvHeader.setVisibility(View.GONE);
                } else {
                    holder.tvHeader.setText(context.getString(R.string.header_places));
                    holder.tvHeader.setVisibility(View.VISIBLE);
                }


                final Place place = (Place) list.get(position);
                holder.tvName.setText(place.getName());
                holder.ivUser.setImageResource(R.drawable.ic_places);

        }


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position captured when this row was bound; the item and its type are
                // read from the list at that index when the click happens.
                onSearchResultItemSelectedListener.onSearchResultItemSelected(list.get(position), getItemViewType(position));
            }
        });
    }


    @Override
    public int getItemCount() {
        return list != null ? list.size() : 0;
    }

    /**
     * Returning each item's own type makes RecyclerView keep a separate holder pool per type, even
     * though onCreateViewHolder ignores viewType and inflates one layout for all of them.
     */
    @Override
    public int getItemViewType(final int position) {
        return list.get(position).getType();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private TextView tvHeader;
        private TextView tvName;
        private ImageView ivUser;

        ViewHolder(View itemView) {
            super(itemView);
            tvHeader = itemView.findViewById(R.id.tv_header);
            tvName = itemView.findViewById(R.id.tv_name);
            ivUser = itemView.findViewById(R.id.iv_user);
        }
    }


}
