/*
 * An expandable-list adapter over date groups: each EventHistory is a group and its entries are
 * that group's children. It keeps its own list, copied from the constructor argument or from
 * setGroups. It notifies the list view after each replace or clear, so counts and positions are
 * read again.
 */
package com.cyteria.home.companion.presentation.history;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.cyteria.home.companion.data.EventHistory;

import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends BaseExpandableListAdapter implements View.OnClickListener {

    protected Context context;
    protected List<EventHistory> groups;

    /**
     * A null list gives an adapter with no groups.
     */
    public HistoryAdapter(Context context, List<EventHistory> groupList) {
        this.context = context;
        groups = new ArrayList<>();
        if (groupList != null) {
            groups.addAll(groupList);
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Indexes straight into the internal list and the group's entries; a group position
        // outside the internal ArrayList throws.
        return groups.get(groupPosition).getEntries().get(childPosition);
    }

    public void setGroups(List<EventHistory> groupList) {
        groups.clear();
        groups.addAll(groupList);
        notifyDataSetChanged();
    }

    public void clearGroups() {
        groups.clear();
        notifyDataSetChanged();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getEntries().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onClick(View v) {

    }

}
