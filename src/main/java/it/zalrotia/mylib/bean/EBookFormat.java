/*
 * Describes one ebook format or action, built either from a JSON object or from a Parcel. The JSON
 * constructor requires the keys AZIONE, AZIONE_DS, CD_TIPO, TIPO and FREE, while RISORSA_WEB is
 * optional. writeToParcel and the Parcel constructor must keep the same field order.
 */
package it.zalrotia.mylib.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class EBookFormat implements Parcelable{
	private String cd;
	private String ds;
	private String cdTipo;
	private String dsTipo;
	
	private boolean free;
	private boolean risorsaWeb;
	
	public EBookFormat(JSONObject jObj) throws JSONException {
		// getString and getBoolean throw JSONException when a key is missing, so an object lacking
		// any of these keys fails construction.
		this.cd = jObj.getString("AZIONE");
		this.ds = jObj.getString("AZIONE_DS");
		this.cdTipo = jObj.getString("CD_TIPO");
		this.dsTipo = jObj.getString("TIPO");
		this.free = jObj.getBoolean("FREE");
		
		// optBoolean returns false when the key is absent, so an object without RISORSA_WEB still
		// parses, with risorsaWeb set to false.
		this.risorsaWeb = jObj.optBoolean("RISORSA_WEB");
	}
	
	public EBookFormat(Parcel in) {
		ClassLoader cl = getClass().getClassLoader();
		this.cd = in.readString();
		this.ds = in.readString();
		this.cdTipo = in.readString();
		this.dsTipo = in.readString();
		// The booleans are written with writeValue as boxed Booleans and unboxed here. They are
		// never null because the fields are primitives.
		this.free = (Boolean) in.readValue(cl);
		this.risorsaWeb = (Boolean) in.readValue(cl);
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
	public String getCdTipo() {
		return cdTipo;
	}
	public void setCdTipo(String cdTipo) {
		this.cdTipo = cdTipo;
	}
	public String getDsTipo() {
		return dsTipo;
	}
	public void setDsTipo(String dsTipo) {
		this.dsTipo = dsTipo;
	}

	public boolean isFree() {
		return free;
	}

	public void setFree(boolean free) {
		this.free = free;
	}
	
	public boolean isRisorsaWeb() {
		return risorsaWeb;
	}

	public void setRisorsaWeb(boolean risorsaWeb) {
		this.risorsaWeb = risorsaWeb;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/*
	 * WRITE TO PARCEL -> scrive in un contenitore parcelable gli attributi
	 * dell'oggetto. OPPONENTE => CREATEFROMPARCEL
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order must match the Parcel constructor: the four strings first, then free, then
		// risorsaWeb.
		out.writeString(this.cd);
		out.writeString(this.ds);
		out.writeString(this.cdTipo);
		out.writeString(this.dsTipo);
		out.writeValue(this.free);
		out.writeValue(this.risorsaWeb);
	}
	
	/**
	 * Android's factory for rebuilding EBookFormat instances, delegating to the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<EBookFormat> CREATOR = new Parcelable.Creator<EBookFormat>() {

		// Create an instance of this Class passing the reference to
		// Parcel as an argument
		@Override
		public EBookFormat createFromParcel(Parcel in) {
			return new EBookFormat(in);
		}

		// Create an array of this Class
		@Override
		public EBookFormat[] newArray(int size) {
			return new EBookFormat[size];
		}

	};
}
