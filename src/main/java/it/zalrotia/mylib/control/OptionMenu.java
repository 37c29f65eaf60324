/*
 * Builds each activity's options menu and runs the actions its items stand for. create picks a
 * list of item ids from the activity's runtime type, then adds one menu entry per id unless
 * Profile reports that item's module inactive. selection is then called with the tapped item and
 * switches on the same int constants, so each id passed to menu.add must match a case there. Items
 * that selection does not handle make it return false.
 */
package it.zalrotia.mylib.control;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.activities.AFavorites;
import it.zalrotia.mylib.activities.AHome;
import it.zalrotia.mylib.activities.APreferences;
import it.zalrotia.mylib.activities.ASearchResult;
import it.zalrotia.mylib.activities.AUserPanel;
import it.zalrotia.mylib.activities.document.ADoc;
import it.zalrotia.mylib.activities.localization.ALocMapView;
import it.zalrotia.mylib.intents.ScanIntent;

/**
 * The constants are used both as menu item ids and as the switch labels in create and selection.
 */
public class OptionMenu {

	public static final int SEARCH = 1;
	public static final int BARCODE = 2;
	public static final int FAVORITES = 3;
	public static final int SETTINGS = 4;
	public static final int FAV_EMPTY = 5;
	public static final int FAV_ADD = 6;
	public static final int FAV_REMOVE = 7;
	public static final int EXIT = 8;
	public static final int USER = 10;
	public static final int MAPTYPES = 11;
	public static final int MAP_SATELLITE = 12;
	public static final int MAP_TRAFFIC = 13;
	public static final int MAP_STREETVIEW = 14;
	public static final int LIBRARIES = 15;

	
	public static <T extends Activity> boolean create(Menu menu,
			Activity activity) {

		// This default list applies to any activity that matches none of the instanceof checks
		// below.
		int items[] = { SEARCH, BARCODE, FAVORITES, SETTINGS, USER, EXIT };
		// Only the first matching branch is used, so a class that extends two of these activities
		// gets the earlier list.
		if (activity instanceof AHome)
			items = new int[] { BARCODE, SETTINGS, USER, EXIT };
		else if (activity instanceof ASearchResult)
			items = new int[] { SEARCH, BARCODE, FAVORITES, SETTINGS, USER, EXIT };
		else if (activity instanceof AFavorites)
			items = new int[] { FAV_EMPTY, SEARCH, BARCODE, SETTINGS, USER, EXIT };
		else if (activity instanceof APreferences)
			items = new int[] { SEARCH, BARCODE, FAVORITES, USER, EXIT };
		else if (activity instanceof ADoc)
			items = new int[] { FAV_ADD, FAV_REMOVE, SEARCH, BARCODE, FAVORITES,
					SETTINGS, USER, EXIT };
		else if (activity instanceof AUserPanel) {
			// An empty list adds no items, but create still returns true.
			items = new int[] {};
		} else if (activity instanceof ALocMapView) {
			// The map view gets only the map-type submenu, which has no Profile module check.
			items = new int[] { MAPTYPES };
		}

		// Items are added in array order, so the order of each list is the order requested from
		// the menu.
		for (int actItem : items) {
			switch (actItem) {
			case SEARCH:
				// Each item is skipped when its Profile module is off, so the shown menu can be
				// shorter than the list.
				if (Profile.isModActive(Profile.Module.SEARCH))
					menu.add(Menu.NONE, SEARCH, Menu.CATEGORY_SYSTEM, R.string.search_text)
							.setIcon(
									Build.VERSION.SDK_INT < 10 ? R.drawable.ic_search
											: R.drawable.ic_search_white);
				break;
				
			case BARCODE:
				if (Profile.isModActive(Profile.Module.BARCODE))
					menu.add(Menu.NONE, BARCODE, Menu.CATEGORY_SYSTEM,
							R.string.barcode_text).setIcon(
							Build.VERSION.SDK_INT < 10 ? R.drawable.ic_barcode
									: R.drawable.ic_barcode_white);
				break;
				
			case FAVORITES:
				if (Profile.isModActive(Profile.Module.FAVORITES))
					menu.add(Menu.NONE, FAVORITES, Menu.CATEGORY_SYSTEM, R.string.lists_text)
							.setIcon(Build.VERSION.SDK_INT < 10 ? R.drawable.ic_star
									: R.drawable.ic_star_white);
				break;
			case SETTINGS:
				if (Profile.isModActive(Profile.Module.SETTINGS))
					menu.add(Menu.NONE, SETTINGS, Menu.CATEGORY_SYSTEM, R.string.settings_text)
							.setIcon(
									Build.VERSION.SDK_INT < 10 ? R.drawable.ic_preferences
											: R.drawable.ic_preferences_white);
				break;
			// FAV_EMPTY, FAV_ADD and FAV_REMOVE use CATEGORY_SECONDARY, and all three depend on
			// the FAVORITES module.
			case FAV_EMPTY:
				if (Profile.isModActive(Profile.Module.FAVORITES))
					menu.add(Menu.NONE, FAV_EMPTY, Menu.CATEGORY_SECONDARY, R.string.lists_empty).setIcon(
							Build.VERSION.SDK_INT < 10 ? R.drawable.ic_trash
									: R.drawable.ic_trash_white);
				break;
			case FAV_ADD:
				if (Profile.isModActive(Profile.Module.FAVORITES))
					menu.add(Menu.NONE, FAV_ADD, Menu.CATEGORY_SECONDARY, R.string.lists_add)
							.setIcon(Build.VERSION.SDK_INT < 10 ? R.drawable.ic_piu
									: R.drawable.ic_piu_white);
				break;
			case FAV_REMOVE:
				if (Profile.isModActive(Profile.Module.FAVORITES))
					menu.add(Menu.NONE, FAV_REMOVE, Menu.CATEGORY_SECONDARY,
							R.string.lists_remove).setIcon(
							Build.VERSION.SDK_INT < 10 ? R.drawable.ic_meno
									: R.drawable.ic_meno_white);
				break;
				
			case USER:
				if (Profile.isModActive(Profile.Module.READERSITUATION))
					menu.add(Menu.NONE, USER, Menu.CATEGORY_SYSTEM, R.string.reader_title).setIcon(
						Build.VERSION.SDK_INT < 10 ? R.drawable.ic_user
								: R.drawable.ic_user_white);
				break;
				
			case EXIT:
				// EXIT has no module check, so it is added whenever it is in the list.
				menu.add(Menu.NONE, EXIT, Menu.CATEGORY_SYSTEM, R.string.exit_button).setIcon(
						Build.VERSION.SDK_INT < 10 ? R.drawable.ic_delete
								: R.drawable.ic_delete_white);
				break;
				
			case MAPTYPES:

				// The MAP_SATELLITE, MAP_TRAFFIC and MAP_STREETVIEW entries go into this submenu
				// rather than the top-level menu.
				SubMenu submenu = menu.addSubMenu(Menu.NONE, MAPTYPES,
						Menu.CATEGORY_SYSTEM, R.string.mapmodes).setIcon(
						android.R.drawable.ic_menu_mapmode);
				submenu.add(Menu.NONE, MAP_SATELLITE, Menu.CATEGORY_SYSTEM,
						R.string.maptypes_satellite);
				submenu.add(Menu.NONE, MAP_TRAFFIC, Menu.CATEGORY_SYSTEM,
						R.string.maptypes_traffic);
				submenu.add(Menu.NONE, MAP_STREETVIEW, Menu.CATEGORY_SYSTEM,
						R.string.maptypes_streetview);
				break;
			}
		}

		return true;
	}

	/**
	 * Returns true only for SEARCH, BARCODE, FAVORITES, SETTINGS, EXIT and USER; FAV_EMPTY,
	 * FAV_ADD, FAV_REMOVE, MAPTYPES and the map-type ids fall to default and return false.
	 */
	public static boolean selection(MenuItem item, Activity activity) {

		switch (item.getItemId()) {
		case SEARCH:
			activity.onSearchRequested();
			break;
		case BARCODE:
			ScanIntent integrator = new ScanIntent(activity);
			// Starts a scan restricted to ScanIntent.BOOK_CODE_TYPES.
			integrator.initiateScan(ScanIntent.BOOK_CODE_TYPES);
			break;
		case FAVORITES:
			Intent fav = new Intent(activity, AFavorites.class);
			activity.startActivity(fav);
			break;
		case SETTINGS:
			Intent prefs = new Intent(activity, APreferences.class);
			activity.startActivity(prefs);
			break;
		case EXIT:
			activity.finish();
			break;
		case USER:
			Intent user = new Intent(activity, AUserPanel.class);
			activity.startActivity(user);
			break;
		default:
			return false;
		}

		return true;
	}

}
