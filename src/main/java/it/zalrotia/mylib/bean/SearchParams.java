/*
 * Holds the settings of one search: query text, field, sorting, result limit, facets, library
 * codes and filter. It turns them into a request URL. Settings arrive from an Intent or its
 * APP_DATA bundle, from a Parcel, or through setters, and leave again through writeToParcel or
 * toBundle. getURL uses customURL as given when it is set. Otherwise it takes the template from
 * Profile.listQuery() and replaces placeholder words in it, and a profile test chooses whether
 * forSY or forOPAC does this. When sorting, the result limit, the library flag or the filter is
 * unset, the getter falls back to Preferences.
 */
package it.zalrotia.mylib.bean;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.control.Preferences;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.interfaces.WSConstants;
import it.zalrotia.mylib.util.Signature;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

public class SearchParams implements Parcelable {

    /**
     * These are the bundle keys that the Intent constructor reads and toBundle writes. FIELD,
     * SORTING and FACCETTE are also placeholder words in the URL template, and forSY or forOPAC
     * replaces them.
     */
    public static final String PREF_LIBS = "PREF_LIBS";
    public static final String LIBRARIES = "LIBS";
    public static final String FIELD = "FIELD";
    public static final String CUSTOM_PATH = "PATH";
    public static final String MAXRES = "MAXRES";
    public static final String SORTING = "SORTING";
    public static final String FACCETTE = "FACCETTE";
    public static final String FILTER = "SEARCH_FILTER";

    // ed i vari valori possibili......
    public static final int SORT_RANKING = 0;
    /**
     * These are sort codes, together with SORT_RANKING above. Whatever getSorting returns is used
     * as the index into WSConstants.SORT when the SORTING placeholder is filled.
     */
    public static final int SORT_TITLE = 1;
    public static final int SORT_AUTHOR = 2;
    public static final int SORT_YEAR = 3;
    public static final String KEY = "SEARCH_PARAMS";
    /**
     * LOCALE, SIZE and SIGNATURE are placeholder words in the URL template. QUERY in lower case is
     * the bundle key that toBundle uses for the query text.
     */
    public static final String LOCALE = "LOCALE";
    public static final String QUERY = "QUERY";
    public static final String SIZE = "SIZE";
    public static final String SIGNATURE = "SIGNATURE";
    private String field;
    private String query;
    private String customURL;
    /**
     * sorting and maxRes are boxed so that both null and -1 can mean unset. In either case
     * getSorting and getMaxRes fall back to Preferences.
     */
    private Integer sorting;
    private Integer maxRes;
    /**
     * A null value means no choice was made, and getFilterByPrefLibs then defers to the
     * preference.
     */
    private Boolean filterByPrefLibs;
    private String[] libraries;
    /**
     * The list starts empty, but the Intent and Parcel constructors can replace it with null. The
     * facet helpers below treat null as meaning no facets.
     */
    private ArrayList<StatusFacet> facets = new ArrayList<StatusFacet>();
    private SearchFilter filter;

    public SearchParams() {

    }

    /**
     * The query comes from the Intent's own extras. The other settings come from the APP_DATA
     * bundle when one is present, and from the extras otherwise. A missing sorting or limit
     * becomes -1, which the getters read as unset. A missing PREF_LIBS becomes false rather than
     * null, so getFilterByPrefLibs stops consulting Preferences. A null Intent, or one with no
     * extras, leaves every field at its default.
     */
    public SearchParams(Intent i) {
        if (i != null && i.getExtras() != null) {
            query = i.getStringExtra(SearchManager.QUERY);
            Bundle extras = i.getExtras();
            Bundle appData = extras.getBundle(SearchManager.APP_DATA);
            if (appData != null) {
                extras = appData;
            }
            field = extras.getString(FIELD);
            sorting = extras.getInt(SORTING, -1);
            maxRes = extras.getInt(MAXRES, -1);
            customURL = extras.getString(CUSTOM_PATH);
            facets = extras.getParcelableArrayList(FACCETTE);
            libraries = extras.getStringArray(LIBRARIES);
            filterByPrefLibs = extras.getBoolean(PREF_LIBS, false);
            filter = extras.getParcelable(FILTER);
        }

    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. Changing one side without
     * the other shifts every later field.
     */
    public SearchParams(Parcel in) {
        ClassLoader loader = getClass().getClassLoader();
        query = in.readString();
        sorting = (Integer) in.readValue(loader);
        field = (String) in.readValue(loader);
        maxRes = (Integer) in.readValue(loader);
        customURL = (String) in.readValue(loader);
        facets = in.createTypedArrayList(StatusFacet.CREATOR);
        libraries = in.createStringArray();
        filterByPrefLibs = (Boolean) in.readValue(loader);
        filter = in.readParcelable(loader);
    }

    /**
     * A blank query is rejected with a plain Exception. All other settings stay unset and fall
     * back to Preferences when they are read.
     */
    public SearchParams(String query) throws Exception {
        super();
        if (Strings.isBlank(query)) {
            throw new Exception("Query is blank");
        }

        this.query = query;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.query);
        out.writeValue(this.sorting);
        out.writeValue(this.field);
        out.writeValue(this.maxRes);
        out.writeValue(this.customURL);
        out.writeTypedList(facets);
        out.writeStringArray(libraries);
        out.writeValue(filterByPrefLibs);
        out.writeParcelable(filter, flags);
    }

    public ArrayList<StatusFacet> getFacets() {
        return facets;
    }

    public String[] getLibraries() {
        return libraries;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    public static final Parcelable.Creator<SearchParams> CREATOR
            = new Parcelable.Creator<SearchParams>() {

                public SearchParams createFromParcel(Parcel in) {
                    return new SearchParams(in);
                }

                public SearchParams[] newArray(int size) {
                    return new SearchParams[size];
                }
            };

    /**
     * A set customURL is used as given, and the query and all other settings are then ignored. The
     * result is null when customURL is malformed, or when forSY or forOPAC returns null because
     * the query is blank or the filled template is not a valid URL.
     */
    public URL getURL() {

        URL url = null;

        if (customURL != null) {
            try {
                url = new URL(customURL);
            } catch (MalformedURLException e) {
                SLog.e(e);
            } catch (Exception e) {
                SLog.e(e);
            }
        } else {
            if (Profile.isZalrotiaYOU()) {
                url = forSY();
            } else {
                url = forOPAC();
            }
        }

        return url;

    }

    /**
     * Fills the Profile.listQuery() template. When the template holds QUERY, one query string is
     * built from these parts: an optional ISBN: prefix, the query text, each active facet as AND
     * group:"code", the search filter, the server modifier and a BIB: OR-list of libraries. The
     * string is then URL-encoded and put into the template. Example: field EAN_13, query 978,
     * active facet LANG/ita and libraries A and B give ISBN:978 AND LANG:"ita" AND (BIB:A OR
     * BIB:B) before encoding.
     */
    private URL forSY() {

        URL url = null;
        // A blank query yields null, and the template is never read.
        if (!Strings.isBlank(query)) {

            String pu = Profile.listQuery();

            StringBuilder sb = null;

            // sb stays null when the template has no QUERY word. The signature step below depends
            // on this.
            if (pu.indexOf("QUERY") >= 0) {
                // appende faccette
                // appende qualsiasi query_mod
                sb = new StringBuilder();
                if (isISBN(field)) {
                    sb.append("ISBN:");
                }
                sb.append(query);
                // The count check also keeps the loop from running over a null facets list.
                if (getActiveFacetCount() > 0) {
                    for(StatusFacet af :facets ){
                        if(af.isActive()){
                            sb.append(" AND ");
                            sb.append(af.groupCd);
                            sb.append(":\"");
                            sb.append(af.facetCd);
                            sb.append("\"");
                        }
                    }
                }

                // getSearchFilter may fall back to the stored preference and keep it in filter.
                SearchFilter f = getSearchFilter();
                if (f != null && !f.isEmpty()) {
                    sb.append(" AND ");
                    sb.append(f.getQuery());
                }

                String qMod = Profile.serverQueryMod();
                if (qMod != null) {
                    // A separating space is added unless the modifier already starts with one, so
                    // X is appended as " X".
                    sb.append(qMod.startsWith(" ") ? "" : " ");
                    sb.append(qMod);
                }

                String[] libs;
                // An explicit libraries array wins over the preferred libraries, even when it is
                // empty, and an empty array adds no clause. The preference list is used only when
                // libraries is null and filtering by preferred libraries is on.
                if (libraries == null && getFilterByPrefLibs()) {
                    libs = Preferences.getPrefLibs();
                } else {
                    libs = libraries;
                }

                if (libs != null && libs.length > 0) {
                    sb.append(" AND (");
                    // The first code gets BIB: and each later one gets OR BIB:, so A, B and C give
                    // (BIB:A OR BIB:B OR BIB:C).
                    for (int i = 0; i < libs.length; i++) {
                        if (i == 0) {
                            sb.append("BIB:");
                            sb.append(libs[i]);
                        } else {
                            sb.append(" OR BIB:");
                            sb.append(libs[i]);
                        }
                    }
                    sb.append(")");
                }

                // The one-argument encode uses the platform default charset and turns spaces into
                // +.
                String encodedQuery = URLEncoder.encode(sb.toString());
                pu = pu.replaceAll("QUERY", encodedQuery);
            }

            if (pu.indexOf("SIZE") >= 0) {
                // getMaxRes may store the preference value in maxRes as a side effect.
                pu = pu.replaceAll(SIZE, String.valueOf(getMaxRes()));
            }

            if (pu.indexOf("SORTING") >= 0) {
                // The sort code indexes WSConstants.SORT, so it must lie within that array's
                // bounds.
                pu = pu.replaceAll(SORTING, WSConstants.SORT[getSorting()]);
            }

            if (pu.indexOf(LOCALE) >= 0) {
                // This is the language code of the device's default locale, such as it or en.
                pu = pu.replaceAll(LOCALE, Locale.getDefault().getLanguage());
            }

            if (pu.indexOf(FACCETTE) >= 0) {
                // The value is S when the FACCETTE module is active and N otherwise.
                String faccette_str = Profile.isModActive(Profile.Module.FACCETTE) ? "S" : "N";
                pu = pu.replaceAll(FACCETTE, faccette_str);
            }

            if (pu.indexOf(SIGNATURE) >= 0) {
                // The signed text is the unencoded built query when QUERY was filled, and the raw
                // query text otherwise.
                String sign = Signature.sign("SIGNATURE_KEY_PLACEHOLDER", sb != null ? sb.toString() : query);
                pu = pu.replaceAll(SIGNATURE, sign);
            }

            // If the template is still not a valid URL after the substitutions, the error is
            // logged and null is returned.
            try {
                url = new URL(pu);
            } catch (MalformedURLException e) {
                SLog.e(e);
            }
        }
        return url;
    }

    /**
     * Fills the same template for the other profile. The field goes into FIELD, and only the query
     * text is encoded. The server modifier is appended after encoding as an extra URL parameter.
     * No facets, filter or libraries are added.
     */
    private URL forOPAC() {

        URL url = null;
        if (!Strings.isBlank(query)) {

            String pu = Profile.listQuery();

            if (pu.indexOf("FIELD") >= 0) {
                // EAN_8 and EAN_13 map to Isbn, any other non-blank field is used as it is, and a
                // blank field gives LIBERA.
                if (Strings.isNotBlank(field) && isISBN(field)) {
                    pu = pu.replaceAll(FIELD, "Isbn");
                } else if (Strings.isNotBlank(field)) {
                    pu = pu.replaceAll(FIELD, field);
                } else {
                    pu = pu.replaceAll(FIELD, "LIBERA");
                }
            }

            if (pu.indexOf("QUERY") >= 0) {

                String qMod = Profile.serverQueryMod();
                if (qMod != null) {
                    // A modifier already starting with "&" is used as-is; otherwise it is
                    // appended as an extra parameter, e.g. "a=1" becomes "&a=1".
                    if (!qMod.startsWith("&")) {
                        qMod = "&" + qMod;
                    }
                } else {
                    qMod = "";
                }

                // The modifier is added after encoding so that its & and = stay URL syntax. For
                // example, query a b with modifier x=1 gives a+b&x=1.
                pu = pu.replaceAll("QUERY", URLEncoder.encode(query) + qMod);
            }

            if (pu.indexOf("SORTING") >= 0) {
                pu = pu.replaceAll("SORTING", WSConstants.SORT[getSorting()]);
            }

            if (pu.indexOf("SIZE") >= 0) {
                pu = pu.replaceAll(SIZE, String.valueOf(getMaxRes()));
            }

            if (pu.indexOf(LOCALE) >= 0) {
                pu = pu.replaceAll(LOCALE, Locale.getDefault().getLanguage());
            }

            if (pu.indexOf(SIGNATURE) >= 0) {
                // Here the signed text is the result limit as a string, for example 20, and not
                // the query.
                String sign = Signature.sign("SIGNATURE_KEY_PLACEHOLDER", String.valueOf(getMaxRes()));
                pu = pu.replaceAll(SIGNATURE, sign);
            }

            try {
                url = new URL(pu);
            } catch (MalformedURLException e) {
                SLog.e(e);
            }
        }
        return url;
    }

    /**
     * Returns true only for EAN_8 or EAN_13, and the comparison is case-sensitive.
     */
    public boolean isISBN(String field) {
        return Strings.isNotBlank(field) && (field.equals("EAN_8") || field.equals("EAN_13"));
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setCustomURL(String url) {
        customURL = url;
    }

    /**
     * When sorting is unset (null or -1), Preferences.getSortType() is read on each call and not
     * stored, unlike in getMaxRes.
     */
    public int getSorting() {
        if (sorting == null || sorting.equals(-1)) {
            return Preferences.getSortType();
        } else {
            return sorting;
        }

    }

    public void setSorting(int sorting) {
        this.sorting = sorting;
    }

    /**
     * When maxRes is unset (null or -1), it is replaced by Preferences.getMaxRes() and stored.
     * Later calls, toBundle and writeToParcel then carry that value instead of -1.
     */
    public int getMaxRes() {
        if (maxRes == null || maxRes.equals(-1)) {
            maxRes = Preferences.getMaxRes();
        }
        return maxRes;
    }

    public void setMaxRes(int maxRes) {
        this.maxRes = maxRes;
    }

    public boolean getFilterByPrefLibs() {
        return (filterByPrefLibs == null ? Preferences.getFilterByPrefLibs() : filterByPrefLibs);
    }

    public void setFilterByPrefLibs(boolean filterByPrefLibs) {
        this.filterByPrefLibs = filterByPrefLibs;
    }

    /**
     * A new facet is added when no entry matches the group and code, compared case-insensitively.
     * For an existing entry only the active flag changes, and its description and occurrences stay
     * as first stored.
     */
    public void setStatusFacet(String groupCd, String facetDs, String facetCd, int occurrences, boolean active) {
        if (facets == null) {
            facets = new ArrayList<StatusFacet>();
        }

        StatusFacet af = getStatusFacet(groupCd, facetCd);

        if (af == null) {
            facets.add(new StatusFacet(groupCd, facetDs, facetCd, occurrences, active));
        } else {
            af.isActive(active);
        }

    }

    /**
     * Returns true if any facet of the group is active, comparing the group case-insensitively. A
     * null group or a null list gives false.
     */
    public boolean isFacetGroupActive(String groupCd) {
        boolean active = false;
        if (facets != null && groupCd != null) {
            for (StatusFacet a : facets) {
                if (groupCd.equalsIgnoreCase(a.groupCd) && a.isActive()) {
                    active = true;
                    break;
                }
            }
        }
        return active;
    }

    public boolean isFacetActive(String groupCd, String facetCD) {
        StatusFacet a = getStatusFacet(groupCd, facetCD);

        return (a != null && a.isActive());
    }

    public int getUsedFacetCount() {
        // Counts every stored facet, active or not.
        return (facets == null ? 0 : facets.size());
    }

    public int getActiveFacetCount() {
        int count;
        if (facets == null) {
            count = 0;
        } else {
            count = 0;
            for (StatusFacet a : facets) {
                if (a.isActive()) {
                    count++;
                }
            }
        }

        return count;
    }

    public StatusFacet getStatusFacet(int i) {
        // ArrayList.get throws IndexOutOfBoundsException for an index outside the list. The result
        // is null only when there is no list.
        return (facets != null ? facets.get(i) : null);
    }

    /**
     * Returns the first entry whose group and code both match case-insensitively. It returns null
     * if either argument or the list is null.
     */
    public StatusFacet getStatusFacet(String groupCd, String facetCD) {
        StatusFacet found = null;

        if (facets != null && groupCd != null && facetCD != null) {
            for (StatusFacet a : facets) {
                if (groupCd.equalsIgnoreCase(a.groupCd) && facetCD.equalsIgnoreCase(a.facetCd)) {
                    found = a;
                    break;
                }
            }
        }

        return found;
    }

    public SearchFilter getSearchFilter() {
        // When filter is null, the stored preference filter is taken and kept. Later calls,
        // toBundle and writeToParcel then all see that same object.
        if (filter == null) {
            filter = Preferences.getSearchFilter();
        }
        return filter;
    }

    public void setSearchFilter(SearchFilter filter) {
        this.filter = filter;
    }

    /**
     * Writes the keys that the Intent constructor reads. Unset sorting and limit are written as
     * -1, and a null library flag as false. The query goes under the lower-case key query, which
     * is the value of SearchManager.QUERY.
     */
    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString(QUERY.toLowerCase(), query);
        b.putString(FIELD, field);
        b.putInt(SORTING, (sorting != null ? sorting : -1));
        b.putInt(MAXRES, (maxRes != null ? maxRes : -1));
        b.putString(CUSTOM_PATH, customURL);
        b.putParcelableArrayList(FACCETTE, facets);
        b.putStringArray(LIBRARIES, libraries);
        b.putBoolean(PREF_LIBS, filterByPrefLibs != null ? filterByPrefLibs : false);
        b.putParcelable(FILTER, filter);

        return b;
    }

    /**
     * A facet with an on/off state. The state is kept as the int 1 or 0 so that it can go through
     * Parcel.writeInt.
     */
    public static class StatusFacet implements Parcelable {

        private int active = 1;
        public String groupCd;
        public String facetDs;
        public String facetCd;
        public int occurrences;

        /**
         * Reads in the order writeToParcel writes: three strings, then occurrences, then the
         * active flag.
         */
        public StatusFacet(Parcel in) {
            this.groupCd = in.readString();
            this.facetDs = in.readString();
            this.facetCd = in.readString();
            this.occurrences = in.readInt();
            this.active = in.readInt();
        }

        public StatusFacet(String groupCd, String facetDs, String facetCd, int occurrences, boolean active) {
            this.groupCd = groupCd;
            this.facetDs = facetDs;
            this.facetCd = facetCd;
            this.occurrences = occurrences;
            this.active = (active ? 1 : 0);

        }

        public boolean isActive() {
            return active == 1;
        }
        
        /**
         * This setter overload of isActive stores 1 for true and 0 for false, and isActive() reads
         * only 1 as active.
         */
        public void isActive(boolean b) {
            active = (b ? 1 : 0);
        }
        

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.groupCd);
            dest.writeString(this.facetDs);
            dest.writeString(this.facetCd);
            dest.writeInt(this.occurrences);
            dest.writeInt(this.active);
        }
        public static final Parcelable.Creator<StatusFacet> CREATOR
                = new Parcelable.Creator<StatusFacet>() {

                    public StatusFacet createFromParcel(Parcel in) {
                        return new StatusFacet(in);
                    }

                    public StatusFacet[] newArray(int size) {
                        return new StatusFacet[size];
                    }
                };

    }

}
