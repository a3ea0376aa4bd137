/*
 * Adapts a list of TrafficInfo to an expandable list. Each notice is a group row with a priority
 * icon, a title and a time span, and it has exactly one child row with the description and icons
 * for the affected lines. The same object is the group and child click listener: a header tap
 * toggles its group, and a child tap collapses it. Row views are recycled through holder objects
 * stored as view tags.
 */
package com.quarozo.Karlstadsbuss.modules.trafficinfo;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.quarozo.Karlstadsbuss.R;
import com.quarozo.Karlstadsbuss.core.KBLineNumberUtils;
import com.quarozo.Karlstadsbuss.core.trafficinfo.TrafficInfo;

import java.util.ArrayList;

import se.cytatia.resourceutil.DeviationIcon;
import se.cytatia.resourceutil.TextViewCustomFont;

public class TrafficInformationAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

    private final ArrayList<TrafficInfo> trafficInfos;
    private final Activity activity;

    public TrafficInformationAdapter(final Activity activity, final ArrayList<TrafficInfo> trafficInfos) {
        this.trafficInfos = trafficInfos;
        this.activity = activity;
    }

    @Override
    public int getGroupCount() {
        return trafficInfos.size();
    }

    @Override
    public int getChildrenCount(final int groupPosition) {
        // Every group has exactly one child, which shows the details of the same notice.
        return 1;
    }

    @Override
    public Object getGroup(final int groupPosition) {
        return trafficInfos.get(groupPosition);
    }

    @Override
    public Object getChild(final int groupPosition, final int childPosition) {
        // The child is the group's own TrafficInfo, so childPosition is ignored.
        return trafficInfos.get(groupPosition);
    }

    @Override
    public long getGroupId(final int groupPosition) {
        // Ids come from hashCode and are declared unstable by hasStableIds.
        return trafficInfos.get(groupPosition).hashCode();
    }

    @Override
    public long getChildId(final int groupPosition, final int childPosition) {
        // Example: a hash of 1000 in group 2, child 0 gives 1002.
        return trafficInfos.get(groupPosition).hashCode() + childPosition + groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
        final GroupViewHolder viewHolder;
        // A recycled view without a holder tag is treated like no view and is inflated fresh.
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.row_trafficinfo_group, null, false);
            viewHolder = new GroupViewHolder();
            viewHolder.titleView = (TextViewCustomFont) convertView.findViewById(R.id.textViewWarningTitle);
            viewHolder.iconView = (ImageView) convertView.findViewById(R.id.imageViewDeviationIcon);
            viewHolder.timeView = (TextViewCustomFont) convertView.findViewById(R.id.textViewWarningDescription);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GroupViewHolder) convertView.getTag();
        }

        final TrafficInfo trafficInformation = trafficInfos.get(groupPosition);
        viewHolder.iconView.setImageResource(DeviationIcon.getPrioResourceLarge(trafficInformation.getPrio()));
        viewHolder.titleView.setText(trafficInformation.getTitle());
        // The period reads as the formatted from-time, " - ", then the formatted to-time.
        final String period = trafficInformation.getFormattedFromTimeString() + " - " + trafficInformation.getFormattedToTimeString();
        viewHolder.timeView.setText(period);

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {
        final ChildViewHolder viewHolder;
        if (convertView == null || convertView.getTag() == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.row_trafficinfo_child, null, false);
            viewHolder = new ChildViewHolder();
            viewHolder.descriptionView = (TextViewCustomFont) convertView.findViewById(R.id.textViewWarning);
            viewHolder.linesContainer = (GridLayout) convertView.findViewById(R.id.container_passing_lines);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ChildViewHolder) convertView.getTag();
        }

        final TrafficInfo trafficInfo = trafficInfos.get(groupPosition);
        viewHolder.descriptionView.setText(trafficInfo.getDescription());
        // The line icons are added on every bind, including when a view is recycled.
        KBLineNumberUtils.addLineInfoIcons(activity, viewHolder.linesContainer, trafficInfo.getLinesAffected());

        return convertView;
    }

    @Override
    public boolean isChildSelectable(final int groupPosition, final int childPosition) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false tells the list that some items may be disabled and must be checked one
        // by one.
        return false;
    }

    @Override
    public boolean isEmpty() {
        return trafficInfos.isEmpty();
    }

    @Override
    public void onGroupCollapsed(final int groupPosition) {

    }

    @Override
    public void onGroupExpanded(final int groupPosition) {

    }

    @Override
    public boolean onGroupClick(final ExpandableListView parent, final View v, final int groupPosition, final long id) {
        // Returning true consumes the tap, so the list's own handling does not toggle the group a
        // second time.
        if (parent.isGroupExpanded(groupPosition)) {
            parent.collapseGroup(groupPosition);
        } else {
            parent.expandGroup(groupPosition);
        }
        return true;
    }

    @Override
    public boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition, final int childPosition, final long id) {
        // Tapping the detail row folds it back into its header.
        parent.collapseGroup(groupPosition);
        notifyDataSetChanged();

        return true;
    }

    static class ChildViewHolder {
        TextViewCustomFont descriptionView;
        GridLayout linesContainer;

        private ChildViewHolder() {}
    }

    static class GroupViewHolder {
        TextViewCustomFont titleView;
        TextViewCustomFont timeView;
        ImageView iconView;

        private GroupViewHolder() {}
    }

    @Override
    public long getCombinedChildId(long groupId, long childId) {

        // Example: a group id of 1000 and a child id of 1002 give a combined id of 2002.
        return groupId + childId;
    }

    @Override
    public long getCombinedGroupId(long groupId) {

        return groupId;
    }

}
