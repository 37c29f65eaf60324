package it.zalrotia.mylib.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.Strings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filtro di ricerca: a label (ds) and a query fragment that is ANDed to the search. A filter with
 * no query (the "all" entry) filters nothing.
 */
public class SearchFilter implements Parcelable {

	private static final String DS = "ds", QUERY = "query";

	private String ds;
	private String query;

	public SearchFilter() {
	}

	/**
	 * Reads back what toString() wrote; on a malformed string the filter stays empty.
	 */
	public SearchFilter(String serialized) {
		try {
			JSONObject j = new JSONObject(serialized);
			// The null fallbacks keep absent keys null rather than empty. A filter then survives
			// toString and back as an equal filter.
			ds = j.optString(DS, null);
			query = j.optString(QUERY, null);
		} catch (JSONException e) {
			SLog.e("Error reading search filter", e);
		}
	}

	public SearchFilter(Parcel in) {
		ClassLoader cl = getClass().getClassLoader();
		// Same order as writeToParcel.
		this.ds = (String) in.readValue(cl);
		this.query = (String) in.readValue(cl);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(this.ds);
		dest.writeValue(this.query);
	}

	public static final Parcelable.Creator<SearchFilter> CREATOR = new Parcelable.Creator<SearchFilter>() {

		@Override
		public SearchFilter createFromParcel(Parcel in) {
			return new SearchFilter(in);
		}

		@Override
		public SearchFilter[] newArray(int size) {
			return new SearchFilter[size];
		}
	};

	public boolean isEmpty() {
		// A blank query counts as empty, not only a null one. ds plays no part.
		return Strings.isBlank(query);
	}

	/**
	 * The stored form, a JSON object with "ds" and "query" (absent when null).
	 */
	@Override
	public String toString() {
		JSONObject j = new JSONObject();
		try {
			// put with a null value removes the key, so a null field is simply absent from the
			// stored form.
			j.put(DS, ds);
			j.put(QUERY, query);
		} catch (JSONException e) {
			// put throws only for a null name or a non-finite number, and neither can occur here.
			SLog.e(e);
		}
		return j.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SearchFilter)) return false;
		SearchFilter f = (SearchFilter) o;
		return TextUtils.equals(ds, f.ds) && TextUtils.equals(query, f.query);
	}

	@Override
	public int hashCode() {
		// This agrees with equals: equal ds and query give an equal hash, and a null counts as 0.
		return 31 * (ds == null ? 0 : ds.hashCode()) + (query == null ? 0 : query.hashCode());
	}

	public String getDs() {
		return ds;
	}

	public void setDs(String ds) {
		this.ds = ds;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

}
