/*
 * Wraps a group name and its members as a parent row for the expandable RecyclerView library,
 * which reads the members through getChildList. The selectAll flag is per-group state that starts
 * false.
 */
package com.ixvoza.locate.pojo;

import com.bignerdranch.expandablerecyclerview.model.Parent;

import java.util.List;

public class GroupM implements Parent<Person> {

    private List<Person> memberPersonList;
    private String groupName;
    private boolean selectAll;

    public GroupM(String groupName, List<Person> memberPersonList) {
        this.groupName = groupName;
        this.memberPersonList = memberPersonList;
    }

    public String getGroupName() {
        return groupName;
    }

    @Override
    public List<Person> getChildList() {
        // The caller's list is returned as given, so later changes to it show up as this group's
        // children.
        return memberPersonList;
    }

    @Override
    public boolean isInitiallyExpanded() {
        // False makes every group start collapsed.
        return false;
    }

    public boolean isSelectAll() {
        return selectAll;
    }

    public void setSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
    }
}
