/*
 * Holds the views of a group header row (a select-all checkbox, an expand arrow and a group name)
 * and keeps the arrow's angle in step with the row's expansion state. setExpanded sets the arrow's
 * rotation directly: 90 degrees when expanded and 0 when collapsed. onExpansionToggled plays a 200
 * ms rotation from plus or minus 90 degrees back to 0. Both touch the arrow only on API 11 and
 * above.
 */
package com.ixvoza.locate.view.adapter.viewholder;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bignerdranch.expandablerecyclerview.ParentViewHolder;
import com.ixvoza.locate.R;

public class GroupViewHolder extends ParentViewHolder {
    private static final float INITIAL_POSITION = 0.0f;
    private static final float ROTATED_POSITION = 90f;
    public CheckBox cbSelectAll;
    public ImageView ivArrowExpand;
    public TextView tvGroupName;

    public GroupViewHolder(@NonNull View itemView) {
        super(itemView);
        cbSelectAll = itemView.findViewById(R.id.cb_select_all);
        ivArrowExpand = itemView.findViewById(R.id.iv_arrow_expand);
        tvGroupName = itemView.findViewById(R.id.tv_group_name);
    }

    /**
     * NewApi is suppressed because setRotation is reached only behind the HONEYCOMB check below.
     * The super call keeps the library's own expansion state in step with the arrow.
     */
    @SuppressLint("NewApi")
    @Override
    public void setExpanded(boolean expanded) {
        super.setExpanded(expanded);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (expanded) {
                ivArrowExpand.setRotation(ROTATED_POSITION);
            } else {
                ivArrowExpand.setRotation(INITIAL_POSITION);
            }
        }
    }

    @Override
    public void onExpansionToggled(boolean expanded) {
        super.onExpansionToggled(expanded);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            RotateAnimation rotateAnimation;
            if (expanded) { // rotate counterclockwise
                rotateAnimation = new RotateAnimation(ROTATED_POSITION,
                        INITIAL_POSITION,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            } else { // rotate clockwise
                rotateAnimation = new RotateAnimation(-1 * ROTATED_POSITION,
                        INITIAL_POSITION,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            }

            // The animation's angles are applied on top of the rotation set in setExpanded.
            // setFillAfter keeps the final zero-offset frame once the 200 ms run ends.
            rotateAnimation.setDuration(200);
            rotateAnimation.setFillAfter(true);
            ivArrowExpand.startAnimation(rotateAnimation);
        }
    }
}
