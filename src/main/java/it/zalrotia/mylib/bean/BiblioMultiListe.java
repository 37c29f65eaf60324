/*
 * Holds a title, an Integer id and a colour string, and lets Android carry them between components
 * inside a Parcel. writeToParcel writes the three fields in the order tit, id, color, and the
 * Parcel constructor reads them back in that same order, so the two methods must always change
 * together. CREATOR is the entry point the platform calls to rebuild instances and arrays.
 */
package it.zalrotia.mylib.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class BiblioMultiListe implements Parcelable {
    
    private String tit;
    private Integer id;
    private String color;
    
    public BiblioMultiListe() {
    
    }
    
    /**
     * readValue gives back null for a field that was written as null, so a bean with unset fields
     * round-trips unchanged; the casts throw ClassCastException if this order ever drifts from
     * writeToParcel.
     */
    public BiblioMultiListe(Parcel in) {
        ClassLoader classLoader = getClass().getClassLoader();
        tit = (String) in.readValue(classLoader);
        id = (Integer) in.readValue(classLoader);
        color = (String) in.readValue(classLoader);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue stores a type tag before each value, which is what lets a null id be written
        // and read back; writeInt could not carry a null Integer.
        dest.writeValue(tit);
        dest.writeValue(id);
        dest.writeValue(color);
    }
    
    /**
     * Android finds this field by name through reflection, so it must stay public, static and
     * named CREATOR.
     */
    public static final Parcelable.Creator<BiblioMultiListe> CREATOR = new Parcelable.Creator<BiblioMultiListe>() {
                                                               
                                                                         @Override
                                                                         public BiblioMultiListe createFromParcel(Parcel in) {
                                                                             return new BiblioMultiListe(in);
                                                                         }
                                                                         
                                                                         @Override
                                                                         public BiblioMultiListe[] newArray(int size) {
                                                                             return new BiblioMultiListe[size];
                                                                         }
                                                                     };
    
    public String getTit() {
        return tit;
    }
    
    public void setTit(String tit) {
        this.tit = tit;
    }
    
    public Integer getId() {
        return id;
    }
    
    public void setId(Integer id) {
        this.id = id;
    }
    
    public String getColor() {
        return color;
    }
    
    public void setColor(String color) {
        this.color = color;
    }
    
}
