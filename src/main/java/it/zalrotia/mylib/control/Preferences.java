/*
 * Reads and writes app settings in the SharedPreferences returned by Profile.getPreferences, with
 * one getter and usually one setter per key. Getters supply a default when a key is missing, and
 * setters write with commit, which saves synchronously before returning. List values are stored as
 * one comma-separated string and split again when read.
 */
package it.zalrotia.mylib.control;

import android.content.SharedPreferences;

import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.bean.SearchFilter;

import org.apache.commons.lang3.text.StrMatcher;
import org.apache.commons.lang3.text.StrTokenizer;

public class Preferences {

	public static final String SORT_TYPE = "pref_sort_type";
	public static final String NEWS_TYPES = "pref_news_types";
	public static final String MAX_RESULTS = "pref_max_results";

	public static final String PREF_LIBS_FILTER = "pref_pref_libs_mode";
	public static final String PREF_LIBS = "pref_def_bib";

	public static final String SEARCH_FILTER = "pref_search_filter";

	public static int getMaxRes() {
		SharedPreferences prefs = Profile.getPreferences();
		// Defaults to 60 when the key has never been set.
		int maxResults = prefs.getInt(MAX_RESULTS, 60);
		return maxResults;
	}

	public static void setMaxRes(int maxRes) {
		SharedPreferences prefs = Profile.getPreferences();
		prefs.edit().putInt(MAX_RESULTS, maxRes).commit();
	}

	public static String[] getPrefLibs() {
		SharedPreferences prefs = Profile.getPreferences();
		String defaultString = "";
		String pref_libs;

		// A missing key becomes an empty string, which the tokenizer turns into an empty array
		// rather than null.
		if (prefs.getString(PREF_LIBS, null) == null) {
			pref_libs = defaultString;
		} else {
			pref_libs = prefs.getString(PREF_LIBS, defaultString);
		}
		// Splits on commas and trims spaces around each token, so "A, B" gives {"A","B"}.
		final StrTokenizer tokenizer = new StrTokenizer(pref_libs)
				.setDelimiterMatcher(StrMatcher.commaMatcher())
				.setTrimmerMatcher(StrMatcher.spaceMatcher());
		return tokenizer.getTokenArray();
	}

	public static void setPrefLibs(final String prefLibs[]) {
		SharedPreferences prefs = Profile.getPreferences();
		prefs.edit().putString(PREF_LIBS, Strings.fromArray(prefLibs)).commit();
	}

	public static boolean isPrefLibs() {
		SharedPreferences prefs = Profile.getPreferences();
		// Both a missing value and a blank one count as no preferred libraries.
		return !Strings.isBlank(prefs.getString(PREF_LIBS, null));
	}

	public static boolean getFilterByPrefLibs() {
		SharedPreferences prefs = Profile.getPreferences();
		boolean libsMode = prefs.getBoolean(PREF_LIBS_FILTER, false);
		return libsMode;
	}

	public static void setFilterByPrefLibs(boolean filterByUserLibs) {
		SharedPreferences prefs = Profile.getPreferences();
		prefs.edit().putBoolean(PREF_LIBS_FILTER, filterByUserLibs).commit();
	}

	public static int getSortType() {
		SharedPreferences prefs = Profile.getPreferences();
		int sortType = prefs
				.getInt(SORT_TYPE, Profile.isZalrotiaYOU() ? 0 : 1);
		return sortType;
	}

	public static void setSortType(int sortType) {
		SharedPreferences prefs = Profile.getPreferences();
		prefs.edit().putInt(SORT_TYPE, sortType).commit();
	}

	public static String[] getNewsTypes() {
		SharedPreferences prefs = Profile.getPreferences();
		String typs;
		// A missing or blank value gives null rather than an empty array.
		if (Strings.isBlank(prefs.getString(NEWS_TYPES, null)))
			typs = null;
		else
			typs = prefs.getString(NEWS_TYPES, null);
		if (Strings.isBlank(typs))
			return null;
		else
			return typs.split(",");
	}

	public static void setNewsTypes(String typsArray[]) {
		SharedPreferences prefs = Profile.getPreferences();
		StringBuilder sb = new StringBuilder();
		if (typsArray != null) {

			for (String t : typsArray)
				sb.append(t).append(",");
			if (sb.length() > 0)
				sb.deleteCharAt(sb.length() - 1);
		}
		// A null or empty array stores "", which getNewsTypes reads back as null.
		prefs.edit().putString(NEWS_TYPES, sb.toString()).commit();
	}

	public static SearchFilter getSearchFilter() {
		SharedPreferences prefs = Profile.getPreferences();
		String sf = prefs.getString(SEARCH_FILTER, null);
		SearchFilter ret;
		
		if (Strings.isBlank(sf))
			ret = null;
		else			
			ret = new SearchFilter(sf);
		
		return ret;
	}

	public static void setSearchFilter(SearchFilter sf) {
		SharedPreferences prefs = Profile.getPreferences();	
		SharedPreferences.Editor edit = prefs.edit();
		
		// Passing null removes the key, so a later getSearchFilter returns null.
		if (sf==null)
			edit.remove(SEARCH_FILTER);
		else
			edit.putString(SEARCH_FILTER, sf.toString());
		
		edit.commit();		
	}

}
