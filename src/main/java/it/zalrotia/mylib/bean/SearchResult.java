/*
 * Parses a search response JSON object into documents and facet groups. The constructor reads the
 * FACCETTE array into FacetGroup objects, each holding Facet entries. It reads the RESULT array
 * into Document objects through a parser chosen by the profile. When a key is absent, its array
 * stays null, and size and facetSize then return 0. Facet and FacetGroup implement Parcelable so
 * they can be written to a Parcel and rebuilt.
 */
package it.zalrotia.mylib.bean;

import android.os.Parcel;
import android.os.Parcelable;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.bean.parsers.DocumentParser;
import it.zalrotia.mylib.bean.parsers.DocumentParserOpac;
import it.zalrotia.mylib.bean.parsers.DocumentParserSY;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.interfaces.WSConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResult implements WSConstants {

    public static final String FACET_GROUPS_KEY = "facetGroups";
    private Document[] docs;
    private FacetGroup[] facetGroups;

    /**
     * Absent keys are not errors. A JSONException from either part is rethrown, so no object is
     * built from a broken response.
     */
    public SearchResult(JSONObject jResponse) throws Exception {
        if (jResponse == null) {
            throw new IllegalArgumentException("jResponse is null");
        }
        if (jResponse.has("FACCETTE")) {
            parseFacetGroups(jResponse);
        }
        if (jResponse.has("RESULT")) {
            docs = parseDocuments(jResponse);
        }
    }

    public Document[] get() {
        return docs;
    }

    public FacetGroup[] getFacets() {
        return facetGroups;
    }

    /**
     * When groups exist, an out-of-range index throws ArrayIndexOutOfBoundsException. When none
     * were parsed, the result is null.
     */
    public FacetGroup getFacetGroups(int i) {
        return (facetGroups != null ? facetGroups[i] : null);
    }

    /**
     * Because this method is static, callers can parse a RESULT array without building a
     * SearchResult. The profile decides whether DocumentParserSY or DocumentParserOpac reads each
     * entry.
     */
    public static Document[] parseDocuments(JSONObject jResponse) throws Exception {

        Document[] result = null;
        DocumentParser p;

        if (Profile.isZalrotiaYOU()) {
            p = new DocumentParserSY();
        } else {
            p = new DocumentParserOpac();
        }

        try {
            JSONArray jDocuments = jResponse.getJSONArray("RESULT");
            // An empty array gives null rather than a zero-length array, so callers should use
            // size() or check for null.
            if (jDocuments.length() == 0) {
                result = null;
            } else {
                result = new Document[jDocuments.length()];
                for (int i = 0; i < jDocuments.length(); i++) {
                    JSONObject jDoc = jDocuments.getJSONObject(i);
                    result[i] = p.fromJSON(jDoc);
                }
            }
        } catch (JSONException e) {
            // The JSONException is logged and rethrown. Any other exception from the parser passes
            // through without this log.
            SLog.e("Error parsing documents");
            throw e;
        }

        return result;
    }

    private void parseFacetGroups(JSONObject jResponse) throws Exception {
        try {
            JSONArray jFacetGroups = jResponse.getJSONArray("FACCETTE");
            // An empty FACCETTE array leaves facetGroups null, so facetSize() returns 0.
            if (jFacetGroups.length() != 0) {
                facetGroups = new FacetGroup[jFacetGroups.length()];
                for (int i = 0; i < jFacetGroups.length(); i++) {
                    facetGroups[i] = new FacetGroup(jFacetGroups.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
            // Any partly filled array is dropped before the exception is rethrown.
            facetGroups = null;
            SLog.e("Error parsing facet groups");
            throw e;
        }
    }

    public int size() {
        return (docs != null ? docs.length : 0);
    }

    public int facetSize() {
        return (facetGroups != null ? facetGroups.length : 0);
    }

    /**
     * One facet value from a group's VAL array. Facets are ordered by occurrences in ascending
     * order, and ties are broken by Strings.compareTo on ds.
     */
    public static class Facet implements Comparable<Facet>, Parcelable {

        public String ds;
        public String cd;
        public int occurrences;

        public Facet(Parcel in) {
            readFromParcel(in);
        }

        /**
         * NOME, CD and COUNT are required, and getString or getInt throws JSONException when one
         * is missing.
         */
        public Facet(JSONObject jFacet) throws JSONException {
            if (jFacet == null) {
                throw new IllegalArgumentException("jFacet is null");
            }

            this.ds = jFacet.getString("NOME");
            this.cd = jFacet.getString("CD");
            this.occurrences = jFacet.getInt("COUNT");
        }

        @Override
        public int compareTo(Facet another) {
            int result;
            // For example, 3 compared with 5 gives a negative result, so sorting puts the rarer
            // facet first.
            result = Integer.valueOf(occurrences).compareTo(another.occurrences);
            if (result == 0) {
                result = Strings.compareTo(this.ds, another.ds, true);
            }

            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.ds);
            dest.writeString(this.cd);
            dest.writeInt(this.occurrences);
        }

        /**
         * Reads in the same order that writeToParcel writes: ds, cd, then occurrences.
         */
        private void readFromParcel(Parcel in) {
            ds = in.readString();
            cd = in.readString();
            occurrences = in.readInt();
        }

        public static final Parcelable.Creator<Facet> CREATOR
                = new Parcelable.Creator<Facet>() {

                    public Facet createFromParcel(Parcel in) {
                        return new Facet(in);
                    }

                    public Facet[] newArray(int size) {
                        return new Facet[size];
                    }
                };
    }

    /**
     * A named group of facets. The facets field is typed Parcelable[] because readParcelableArray
     * returns that type, although the JSON constructor fills it with Facet objects.
     */
    public static class FacetGroup implements Parcelable {

        public static final Parcelable.Creator<FacetGroup> CREATOR
                = new Parcelable.Creator<FacetGroup>() {

                    public FacetGroup createFromParcel(Parcel in) {
                        return new FacetGroup(in);
                    }

                    public FacetGroup[] newArray(int size) {
                        return new FacetGroup[size];
                    }
                };
        public String cd;
        public String ds;
        public Parcelable[] facets;

        public FacetGroup(Parcel in) {
            readFromParcel(in);
        }

        public FacetGroup(JSONObject jFacetGroup) throws JSONException {

            if (jFacetGroup == null) {
                throw new IllegalArgumentException("jFacetGroup is null");
            }

            // NAME and DS are required. VAL is optional, and when it is missing or empty, facets
            // stays null.
            cd = jFacetGroup.getString("NAME");
            ds = jFacetGroup.getString("DS");

            JSONArray content = jFacetGroup.optJSONArray("VAL");

            if (content != null && content.length() != 0) {
                facets = new Facet[content.length()];
                for (int i = 0; i < content.length(); i++) {
                    facets[i] = new Facet(content.getJSONObject(i));
                }
            }

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.cd);
            dest.writeString(this.ds);
            dest.writeParcelableArray(this.facets, flags);
        }

        private void readFromParcel(Parcel in) {
            cd = in.readString();
            ds = in.readString();
            // The FacetGroup class loader is used to rebuild the Facet elements, which are a
            // nested class of the same enclosing class.
            facets = in.readParcelableArray(FacetGroup.class.getClassLoader());
        }
    }
}
