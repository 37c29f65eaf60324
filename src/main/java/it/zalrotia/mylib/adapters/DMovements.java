/*
 * Feeds an expandable list in which each group is a movement type from TLMGroup and each child is
 * a location group within that type. Group rows show the type's description. Child rows show a
 * resolved location name and host a ListLayout that gets a new DMovement adapter over that
 * location's movements, so all tap actions happen inside the nested list. Rows are recycled
 * through holder objects kept in each view's tag.
 */
package it.zalrotia.mylib.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import it.zalrotia.andlib.util.Strings;
import it.zalrotia.andlib.view.ListLayout;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.MovementType;
import it.zalrotia.mylib.bean.readersituation.TLMGroup;
import it.zalrotia.mylib.control.Profile;

public class DMovements extends BaseExpandableListAdapter {

    private MSActivity activity;
    private TLMGroup tlmGroup;
    private LayoutInflater inflater;

    public DMovements(TLMGroup tlmGroup, MSActivity activity) {
        this.tlmGroup= tlmGroup;
        this.activity= activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getGroupCount() {
        // getGroup indexes getTypes, so every position below this count must be a valid index in
        // that list.
        return tlmGroup.getSize();
    }

    @Override
    public TLMGroup.TypeGroup getGroup(int groupPosition) {
        return tlmGroup.getTypes().get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupCache cache;
        if (convertView == null) {
            convertView= inflater.inflate(R.layout.tlm_movementtype, null);
            cache= new GroupCache(convertView);
            convertView.setTag(cache);
        } else {
            cache= (GroupCache) convertView.getTag();
        }

        TLMGroup.TypeGroup typeGroup= getGroup(groupPosition);
        cache.populate(typeGroup.cd);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        TLMGroup.TypeGroup typeGroup= getGroup(groupPosition);
        // A null type group counts as having no children; getChild also returns null for it, and
        // getChildView then leaves the row unpopulated.
        return (typeGroup != null)? typeGroup.getSize(): 0;
    }

    @Override
    public TLMGroup.TypeGroup.LocGroup getChild(int groupPosition, int childPosition) {
        TLMGroup.TypeGroup typeGroup= getGroup(groupPosition);
        return (typeGroup != null)? typeGroup.getLocs().get(childPosition): null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildCache cache;
        if(convertView == null) {
            convertView= inflater.inflate(R.layout.tlm_localization, null);
            cache= new ChildCache(convertView);
            convertView.setTag(cache);
        } else {
            cache= (ChildCache) convertView.getTag();
        }

        TLMGroup.TypeGroup.LocGroup locGroup= getChild(groupPosition, childPosition);
        if(locGroup != null)
            cache.populate(locGroup);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are not selectable because interaction happens in the nested movement list.
        return false;
    }


    private class GroupCache {
        public TextView typeDS;

        public GroupCache(View view) {
            typeDS= (TextView) view.findViewById(R.id.typeDS);
        }

        public void populate(String typeCD) {
            // MovementType.TYPE.getDS turns the type code into its display text.
            String ds= MovementType.TYPE.getDS(typeCD);
            typeDS.setText(ds);
        }
    }


    private class ChildCache {
        public TextView locDS;
        public ListLayout listLayout;

        public ChildCache(View view) {
            locDS= (TextView) view.findViewById(R.id.locDS);
            listLayout= (ListLayout) view.findViewById(R.id.movList);
        }

        public void populate(TLMGroup.TypeGroup.LocGroup locGroup) {
            String ds;

            // Name resolution: the institution's own code maps to the institution description, a
            // known system code to that system's description, and any other code to the location
            // description from the profile.
            if(Profile.cdPolo().equals(locGroup.cd))
                ds= Profile.dsPolo();
            else
                if(Profile.hasSystem(locGroup.cd))
                    ds= Profile.getSystem(locGroup.cd).getDs();
            else
                ds= Profile.getLocDs(locGroup.cd);

            // Fallbacks: a blank name for a code that contains the institution code followed by
            // "null" shows the institution description (institution ABC, code ABCnull); any other
            // blank name shows the raw code.
            if(Strings.isBlank(ds) && locGroup.cd.contains(Profile.cdPolo()+"null"))
                locDS.setText(Profile.dsPolo());
            else
                if(Strings.isNotBlank(ds))
                    locDS.setText(ds);
                else
                    locDS.setText(locGroup.cd);

            // A new DMovement is built on each populate. It receives this location's code and id
            // for the extend and remove calls, and this row's ListLayout to redraw after changes.
            DMovement adapter= new DMovement(listLayout, locGroup.movs, locGroup.cd, locGroup.id, activity);
            listLayout.setAdapter(adapter);
        }
    }
}
