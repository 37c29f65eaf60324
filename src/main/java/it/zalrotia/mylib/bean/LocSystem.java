/*
 * Holds a localization system: a code, a description and an optional list of location strings. It
 * is built from JSON or from a code and description, and it passes between Android components as a
 * Parcelable.
 */
package it.zalrotia.mylib.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocSystem implements Parcelable {
	
	private String cd;		//localization code
	private String ds;		//localization description
	private String[] locs;	//list of locations
	
	public LocSystem(JSONObject jSys) throws JSONException {
		// cd and ds are required, and getString throws JSONException when either is missing. A
		// missing localizations array just leaves locs null.
		cd = jSys.getString("cd");
		ds = jSys.getString("ds");
		JSONArray jArray = jSys.optJSONArray("localizations");
		if (jArray != null) {
			locs = new String[jArray.length()];
			for (int i = 0; i < jArray.length(); i++) locs[i] = jArray.getString(i);
		}
	}
	
	public LocSystem(String cd, String ds) {
		this.cd = cd;
		this.ds = ds;
	}
	
	public String getCd() {
		return cd;
	}
	public void setCd(String cd) {
		this.cd = cd;
	}

	public String getDs() {
		return ds;
	}
	public void setDs(String ds) {
		this.ds = ds;
	}

	public String[] getLocs() {
		return locs;
	}
	public void setLocs(String[] locs) {
		this.locs = locs;
	}
	
	/**
	 * Reads must follow the write order in writeToParcel. createStringArray returns null when a
	 * null array was written, so a null locs survives the round trip.
	 */
	public LocSystem(Parcel in){
		cd = in.readString();
		ds = in.readString();
		locs = in.createStringArray();
    }
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(cd);
		dest.writeString(ds);
		dest.writeStringArray(locs);
	}

	public static final Parcelable.Creator<LocSystem> CREATOR
    = new Parcelable.Creator<LocSystem>() {
        public LocSystem createFromParcel(Parcel in) {
            return new LocSystem(in);
        }

        public LocSystem[] newArray(int size) {
       	 	return new LocSystem[size];
       	 }
	};
}
