package com.ixvoza.locate.view.listener;

import com.ixvoza.locate.pojo.Person;

import java.util.List;

public interface OnGroupItemSelectedListener {
    /**
     * Called when a whole group is ticked or unticked; the list holds the group's members.
     */
    void onGroupItemSelected(List<Person> personList, boolean isChecked);
}
