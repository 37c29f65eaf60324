/*
 * Holds two strings, tit and ds, and lets Android carry them in a Parcel. writeToParcel writes
 * them in that order, and CREATOR rebuilds the object through the Parcel constructor, which reads
 * them back in the same order.
 */
package it.zalrotia.mylib.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SchedaCat implements Parcelable {

    private String tit;
    private String ds;

    public SchedaCat() {
    }

    public SchedaCat(Parcel in) {
        ClassLoader loader = getClass().getClassLoader();
        // readValue calls must follow the order that writeToParcel uses, and a null written by
        // writeValue reads back as null, so either field may be absent.
        this.tit = (String) in.readValue(loader);
        this.ds = (String) in.readValue(loader);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.tit);
        dest.writeValue(this.ds);
    }

    public static final Parcelable.Creator<SchedaCat> CREATOR = new Parcelable.Creator<SchedaCat>() {

        @Override
        public SchedaCat createFromParcel(Parcel in) {
            return new SchedaCat(in);
        }

        @Override
        public SchedaCat[] newArray(int size) {
            return new SchedaCat[size];
        }
    };

    /**
     * @return the tit
     */
    public String getTit() {
        return tit;
    }

    /**
     * @param tit the tit to set
     */
    public void setTit(String tit) {
        this.tit = tit;
    }

    /**
     * @return the ds
     */
    public String getDs() {
        return ds;
    }

    /**
     * @param ds the ds to set
     */
    public void setDs(String ds) {
        this.ds = ds;
    }
}
