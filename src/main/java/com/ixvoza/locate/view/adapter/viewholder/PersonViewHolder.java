/*
 * Holds the views of one person row in the expandable list: a checkbox, a user image, a name, an
 * info icon and the row container. They are looked up once so the adapter can bind them without
 * searching again.
 */
package com.ixvoza.locate.view.adapter.viewholder;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;
import com.ixvoza.locate.R;

public class PersonViewHolder extends ChildViewHolder {
    public CheckBox cbUser;
    public ImageView ivUser;
    public TextView tvUsername;
    public ImageView ivInfo;
    public LinearLayout container;

    /**
     * findViewById returns null for an id absent from the inflated layout, so each field is
     * non-null only if the row layout defines it.
     */
    public PersonViewHolder(@NonNull View itemView) {
        super(itemView);
        cbUser = itemView.findViewById(R.id.cb_user);
        ivUser = itemView.findViewById(R.id.iv_user);
        ivInfo = itemView.findViewById(R.id.iv_info);
        tvUsername = itemView.findViewById(R.id.tv_username);
        // The field's type requires ll_child_container to be a LinearLayout in the row layout, or
        // construction throws ClassCastException.
        container = itemView.findViewById(R.id.ll_child_container);
    }
}
