/*
 * Shows a star icon whose checked state tracks whether a document's name is in a list managed by
 * the activity's ListHelper. setDocument looks up the name, sets the state and the document's list
 * id, and installs a click handler. That handler removes or adds the document through the helper,
 * flips the icon, and shows a toast when the helper reports success.
 */
package it.zalrotia.mylib.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.Toast;

import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.control.ListHelper;

/**
 * Checkable icon that indicates if a document is in a list or not
 */
public class StarSwitch extends ImageView implements Checkable {
	private boolean checked = false;

	/**
	 * Static, so each drawable loads once and every instance shares it.
	 */
	private static Drawable TAB_ON;
	private static Drawable TAB_OFF;

	private Document doc;

	public StarSwitch(final Context context) {
		super(context);
		init();
	}
	
	public StarSwitch(final Context context, final AttributeSet attributeSet) {
		super(context, attributeSet);
		init();
	}

	public StarSwitch(final Context context, final AttributeSet attributeSet, final int defStyle) {
		super(context, attributeSet, defStyle);
		init();
	}

	private void init() {
		if (TAB_ON == null) TAB_ON = getResources().getDrawable(R.drawable.ic_star_on);
		if (TAB_OFF == null) TAB_OFF = getResources().getDrawable(R.drawable.ic_star_off);

		// Starts unchecked with the off icon until setDocument finds the name in a list.
		setChecked(false);
	}

	public void setDocument(Document document, MSActivity activity){
		doc = document;
		ListHelper helper = activity.getListHelper();
		// With a blank name the document is stored, but the state and any earlier click listener
		// are left as they were.
		if (! Strings.isBlank(doc.getName())) {
			// A non-null id means the name is in a list; the id, or null, is also stored on the
			// document.
			Long idList = helper.getId(document.getName());
			if (idList != null) {
				this.setChecked(true);
			} else {
				this.setChecked(false);
			}

			doc.setIdList(idList);
			this.setOnClickListener(new ClickListener(activity));
		}
	}

	public boolean isChecked() {
		return this.checked;
	}

	public void setChecked(final boolean checked) {
		if (checked) {
			this.setImageDrawable(TAB_ON);
			this.checked = true;
		} else {
			this.setImageDrawable(TAB_OFF);
			this.checked = false;
		}
	}
	
	public void toggle() {
		this.setChecked(!this.checked);
	}
	
    private class ClickListener implements OnClickListener {
        
        private MSActivity activity;
        
        /**
         * The listener accepts the activity context in order to gain access 
         * to the existing listHelper
         * @param activity
         */
    	public ClickListener(MSActivity activity){
        	this.activity = activity;
        }
    	
        public void onClick(View v) {
        	// Does nothing until setDocument has stored a document.
        	if (doc != null){
        		ListHelper helper = activity.getListHelper();
        		Toast toast = null;
        		// The icon flips whether or not the helper call succeeds; only the toast depends
        		// on the call's result.
        		if (checked){
        			if(helper.removeFromList(doc, true))
        				toast = Toast.makeText(activity, R.string.lists_removed, Toast.LENGTH_SHORT);
        			
        			toggle();
        		}
        		else{
        			if(helper.addToList(doc, true))
        				toast = Toast.makeText(activity, R.string.lists_added, Toast.LENGTH_SHORT);
        			
        			toggle();
        		}
        		if (toast != null)
        			toast.show();
        	}
        }
    }
}
