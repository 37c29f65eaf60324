/*
 * Builds a digital-copy record from a JSON object and lets it cross components as a Parcel. The
 * JSON constructor requires ID_COPIA, BIB and FORMATI and treats COND and MSG as optional, turning
 * each FORMATI element into an EBookFormat. writeToParcel and the Parcel constructor must handle
 * the five fields in the same order, since each side relies on the other's layout.
 */
package it.zalrotia.mylib.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Estrae alcune informazioni su una copia digitale dal JSON
 */
public class DigitalCopy implements Parcelable
{
	private int id;
	private String locCd;
	private String condizioni;
	private EBookFormat[] formati;
	private String msg;
	
	/**
	 * getInt, getString and getJSONArray throw JSONException when their key is absent or of the
	 * wrong type, so a missing ID_COPIA, BIB or FORMATI aborts construction.
	 */
	public DigitalCopy(JSONObject jObj) throws JSONException
	{
		this.id = jObj.getInt("ID_COPIA");
		this.locCd = jObj.getString("BIB");
		// Passing null as the fallback makes an absent COND or MSG come out as null instead of an
		// empty string.
		this.condizioni = jObj.optString("COND", null);
		this.msg = jObj.optString("MSG", null);
		
		JSONArray jArray = jObj.getJSONArray("FORMATI");
		// The array is sized to the JSON array exactly, so an empty FORMATI gives a zero-length
		// array, never null.
		formati = new EBookFormat[jArray.length()];
		
		for( int i = 0 ; i < jArray.length() ; i++ )
		{
			formati[i] = new EBookFormat( jArray.getJSONObject( i ) );
		}
	}
	
	public DigitalCopy(Parcel in) {
		ClassLoader classLoader = getClass().getClassLoader();
		
		// Read order must match writeToParcel: id, locCd, condizioni, formati, msg. condizioni and
		// msg go through readValue because they may be null.
		id = in.readInt();
		locCd = in.readString();
		condizioni = (String) in.readValue(classLoader);
		// createTypedArray reads the length written by writeTypedArray, then rebuilds each element
		// with EBookFormat.CREATOR.
		formati = in.createTypedArray(EBookFormat.CREATOR);
		msg = (String) in.readValue(classLoader);
	}
	
	public int getId()
	{
		return id;
	}
	
	public void setId( int id )
	{
		this.id = id;
	}
	
	public String getLocCd()
	{
		return locCd;
	}
	
	public void setLocCd( String locCd )
	{
		this.locCd = locCd;
	}
	
	public String getCondizioni()
	{
		return condizioni;
	}
	
	public void setCondizioni( String condizioni )
	{
		this.condizioni = condizioni;
	}
	
	public EBookFormat[] getFormati()
	{
		return formati;
	}
	
	public void setFormati( EBookFormat[] formati )
	{
		this.formati = formati;
	}
	
	public String getMsg()
	{
		return msg;
	}
	
	public void setMsg( String msg )
	{
		this.msg = msg;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// id is a primitive, so writeInt suffices, while the nullable strings use writeValue to
		// keep null distinct.
		dest.writeInt(id);
		dest.writeString(locCd);
		dest.writeValue(condizioni);
		// writeTypedArray records the length first and then each element, matching
		// createTypedArray on the reading side.
		dest.writeTypedArray(formati, flags);
		dest.writeValue(msg);
	}
	
	/**
	 * Android finds this field by name through reflection, so it must stay public, static and
	 * named CREATOR.
	 */
	public static final Parcelable.Creator<DigitalCopy> CREATOR = new Parcelable.Creator<DigitalCopy>() {
								                       
								                           @Override
								                           public DigitalCopy createFromParcel(Parcel in) {
								                               return new DigitalCopy(in);
								                           }
								                           
								                           @Override
								                           public DigitalCopy[] newArray(int size) {
								                               return new DigitalCopy[size];
								                           }
								                       };
	
	
}
