/*
 * Backs an ExpandableListView with one group row per LocSystem and, under each, the Localization
 * entries that the map holds under that system's description (getDs). Group and child rows inflate
 * their layout only when no recycled view is passed in, and always overwrite the label with the
 * item's ds. Ids are plain positions and are declared unstable, so the list cannot track rows
 * across changes to the data.
 */
package it.zalrotia.mylib.activities.localization;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.bean.LocSystem;
import it.zalrotia.mylib.bean.Localization;

import java.util.HashMap;
import java.util.List;

/**
 * Groups are the library systems, children the libraries of each one, looked up in the map by the
 * system description.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

	private final Context context;
	private final List<LocSystem> groups;
	private final HashMap<String, List<Localization>> children;

	public ExpandableListAdapter(Context context, List<LocSystem> groups, HashMap<String, List<Localization>> children) {
		this.context = context;
		this.groups = groups;
		this.children = children;
	}

	/**
	 * The map is keyed by the system description, not by the LocSystem itself, so two systems with
	 * the same ds show the same children, and a system whose ds has no map entry gets null here.
	 */
	private List<Localization> getChildren(int groupPosition) {
		return children.get(groups.get(groupPosition).getDs());
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<Localization> locs = getChildren(groupPosition);
		// A missing map entry counts as zero children, so such a system still shows as a group
		// that expands to nothing.
		return locs == null ? 0 : locs.size();
	}

	@Override
	public LocSystem getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Localization getChild(int groupPosition, int childPosition) {
		return getChildren(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids equal positions, which is why hasStableIds returns false below.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled view already holds the inflated layout, so only the text needs setting for
		// reuse.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.localization_system_list_group, parent, false);
		TextView header = (TextView) convertView.findViewById(R.id.lblListHeader);
		header.setText(getGroup(groupPosition).getDs());
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.localization_system_list_item, parent, false);
		TextView item = (TextView) convertView.findViewById(R.id.lblListItem);
		item.setText(getChild(groupPosition, childPosition).getDs());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
