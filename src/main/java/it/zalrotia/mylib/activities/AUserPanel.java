/*
 * Builds the user's reserved area as tabs. Tab 0 always hosts AMovements, and a second tab hosts
 * ASuggestions only when the SUGGESTIONS module is active. When Profile.cdPolo() equals "BUS"
 * ignoring case, the tab backgrounds get fixed colours. The options menu is rebuilt by OptionMenu
 * each time it is prepared, and the search key is swallowed when the SEARCH module is off.
 */
package it.zalrotia.mylib.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.TabHost;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.control.OptionMenu;
import it.zalrotia.mylib.control.Profile;

/**
* Activity {@link AUserPanel} shows the TAB layout for the user's 
* personal reserved section.
* <p>
* @see {@link AMovements}
* @see {@link ASuggestions}
*/
public class AUserPanel extends TabActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_panel);
		
		TabHost tabHost = getTabHost();
		
		// Movements Tab
		//--------------------------------------------------------------
		Intent intent = new Intent().setClass(this, AMovements.class);
		TabHost.TabSpec spec = tabHost.newTabSpec("sitlet")
			.setIndicator(getString(R.string.tabSitLet),
						  getResources().getDrawable(R.drawable.ic_tab_movements)).setContent(intent);
		tabHost.addTab(spec);
		if (Profile.cdPolo().equalsIgnoreCase("BUS"))
		tabHost.getTabWidget().getChildAt(0).setBackgroundColor(Color.WHITE);

		// Purchase Suggestion Tab
		//--------------------------------------------------------------
		if(Profile.isModActive(Profile.Module.SUGGESTIONS)) {
			intent = new Intent().setClass(this, ASuggestions.class);
			spec = tabHost.newTabSpec("buyingSuggestions")
				.setIndicator(getString(R.string.tabSugg),
							  getResources().getDrawable(R.drawable.ic_tab_suggestions)).setContent(intent);
			tabHost.addTab(spec);
			// Index 1 is the suggestions tab because it is added right after the movements tab,
			// which sits at index 0.
			if (Profile.cdPolo().equalsIgnoreCase("BUS"))
			tabHost.getTabWidget().getChildAt(1).setBackgroundColor(Color.parseColor("#C9E5FF"));
		}

		// The movements tab is selected first even when the suggestions tab exists.
		tabHost.setCurrentTab(0);
		
		Profile.getApp().trackPageView("/SituazioneUtente");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return OptionMenu.create(menu, this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes KEYCODE_SEARCH while the SEARCH module is inactive; any other
		// key, or search with the module active, goes to the default handling.
		return 		!Profile.isModActive(Profile.Module.SEARCH) && keyCode == KeyEvent.KEYCODE_SEARCH 
					?	true 
					: 	super.onKeyDown(keyCode, event);
	}
	
}
