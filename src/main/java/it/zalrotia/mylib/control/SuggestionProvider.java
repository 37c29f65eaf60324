/*
 * Stores recent search queries for the platform's search suggestions, under an authority derived
 * from the package name or fixed.
 */
package it.zalrotia.mylib.control;

import android.app.Activity;
import android.content.SearchRecentSuggestionsProvider;

public class SuggestionProvider extends SearchRecentSuggestionsProvider {
	public final static int MODE = DATABASE_MODE_QUERIES;

	public SuggestionProvider(Activity activity) {
		// For a package named a.b the authority is "a.b.SuggestionProvider".
		setupSuggestions(getAuthority(activity), MODE);
	}

	public SuggestionProvider() {
		setupSuggestions("it.zalrotia.mylib.tps.SuggestionProvider", MODE);
	}

	public static String getAuthority(Activity activity) {
		return new StringBuilder(activity.getApplication().getPackageName()).append(".SuggestionProvider").toString();
	}
}
