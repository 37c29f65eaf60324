package it.zalrotia.mylib.interfaces;

import android.view.LayoutInflater;
import android.widget.Button;

/**
 * An activity that adds its own buttons to FMenuBar. Only activities that declare it on their own
 * class are asked.
 */
public interface MenuBar {

	/**
	 * @param cd a menu bar code of the profile
	 * @return the button for cd, or null for none
	 */
	Button getMenuBarButton(String cd, LayoutInflater inflater);

}
