/*
 * Holds six optional strings (source, ds, nt, descrizione, cover and classes) that can be passed
 * between Android components as a Parcel. The Parcel constructor and writeToParcel handle the
 * fields in the same fixed order, so each side must change together with the other. Beyond the
 * Parcel code, the class is plain getters and setters with no validation.
 */
package it.zalrotia.mylib.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class PartOf implements Parcelable {

    private String source;
    private String ds;
    private String nt;
    private String descrizione;
    private String cover;
    private String classes;
    
    public PartOf() {}
    
    public PartOf(Parcel in) {
      // This class's loader is handed to each readValue call for unmarshalling.
      ClassLoader cl = getClass().getClassLoader();
      
      // The read order must mirror writeToParcel: source, ds, nt, descrizione, cover, classes. A
      // mismatch swaps values between fields.
      this.source = (String) in.readValue(cl);
      this.ds = (String) in.readValue(cl);
      this.nt = (String) in.readValue(cl);     
      this.descrizione = (String) in.readValue(cl);
      this.cover = (String) in.readValue(cl);
      this.classes = (String) in.readValue(cl);
    }

    @Override
    public int describeContents() {
      return 0;
    }
    
    @Override
	public void writeToParcel(Parcel dest, int i) {
      // writeValue records each value's type, so null fields are written and later read back as
      // null.
      dest.writeValue(source);
      dest.writeValue(ds);
      dest.writeValue(nt);
      dest.writeValue(descrizione);
      dest.writeValue(cover);
      dest.writeValue(classes);
    }	
    
    /**
     * Parcelable requires this static CREATOR; Android calls it to rebuild instances and allocate
     * typed arrays.
     */
    public static final Parcelable.Creator<PartOf> CREATOR = new Parcelable.Creator<PartOf>() {
      @Override
      public PartOf createFromParcel(Parcel in) {
        return new PartOf(in);
      }

      @Override
      public PartOf[] newArray(int size) {
        return new PartOf[size];
      }
    };
    
    public String getSource() {
  		return source;
  	}
  	public void setSource(String source) {
  		this.source = source;
  	}
    
    public String getDs() {
    	return ds;
    }
    public void setDs(String ds) {
    	this.ds = ds;
    }
    
    public String getNt() {
		return nt;
	}

	public void setNt(String nt) {
		this.nt = nt;
	}
	
	public String getDescrizione() {
		return descrizione;
	}

	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}
	
	public String getCover() {
		return cover;
	}
	public void setCover(String cover) {
		this.cover = cover;
	}
	
	public String getClasses() {
		return classes;
	}

	public void setClasses(String classes) {
		this.classes = classes;
	}
}
