package com.elvirix.awesome.android.gui.groups;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvirix.awesome.R;

import de.zaldevex.telco.voip.api.groups.GroupListController;
import de.zaldevex.telco.voip.api.groups.MyGroup;

import java.util.Vector;

/**
 * Backs the groups tab with the groups it is given: the own groups (also at the start) or a search
 * result. The active group is shown in bold.
 */
public class GroupsAdapter extends BaseAdapter {

    private final Context context;
    private final GroupListController groupListController;
    private Vector<MyGroup> groups = new Vector<MyGroup>();

    public GroupsAdapter(Context context, GroupListController groupListController) {
        this.context = context;
        this.groupListController = groupListController;
        setMyGroupData(groupListController.getMyGroups());
    }

    /**
     * Replaces the shown groups; the caller then notifies the adapter.
     */
    public void setMyGroupData(Vector<MyGroup> groups) {
        this.groups = groups != null ? new Vector<MyGroup>(groups) : new Vector<MyGroup>();
    }

    public int getCount() {
        return groups.size();
    }

    /**
     * @return the GroupDescriptor of the row, or null past the end
     */
    public Object getItem(int position) {
        return position < groups.size() ? groups.get(position).group : null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.groups_item, null);
        }
        MyGroup group = groups.get(position);
        TextView name = (TextView) v.findViewById(R.id.groupItemName);
        name.setText(group.group.getGroupName());
        boolean active = groupListController.isActiveGroup(group.group.getGroupId());
        name.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
        return v;
    }
}
