package com.ixvoza.locate.view.listener;

import com.ixvoza.locate.pojo.ItemType;

public interface OnSearchResultItemSelectedListener {
    /**
     * itemType is item.getType(), one of the ItemType TYPE_ constants.
     */
    void onSearchResultItemSelected(ItemType item, int itemType);
}
