/*
 * Records the user's recent search queries for search suggestions, under the authority string
 * defined here.
 */
package it.zalrotia.mylib.pmi;

import android.content.SearchRecentSuggestionsProvider;

public class SuggestionProvider extends SearchRecentSuggestionsProvider {
	public static String AUTHORITY = "it.zalrotia.mylib.pmi.SuggestionProvider";
	public final static int MODE = DATABASE_MODE_QUERIES;

	public SuggestionProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
