/*
 * Starts the home screen and checks three things: the profile's polo code PMI, the menu bar labels
 * of the active modules, and that the profile refreshed from the server gets written to the app's
 * private file.
 */
package it.zalrotia.mylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.pmi.AHome;

import java.io.File;

import org.junit.Test;

public class HomeTest extends Harness {

	@Test
	public void homeShowsTheButtonsOfTheActiveModules() {
		AHome home = start(AHome.class);
		assertEquals("PMI", Profile.cdPolo());
		ViewGroup bar = (ViewGroup) home.findViewById(R.id.menubar);
		String buttons = text(bar);
		assertTrue(buttons, buttons.contains("Cerca") && buttons.contains("Notizie") && buttons.contains("Biblioteche"));
		// the profile is refreshed from the server into the app's private file
		File stored = home.getFileStreamPath(Profile.profileKey());
		waitFor(() -> stored.isFile());
	}
}
