/*
 * A link to a digital object of a document, a URL with its description, passed as a Parcelable.
 * Both fields may be null.
 */
package it.zalrotia.mylib.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Collegamento a un oggetto digitale del documento: url and description.
 */
public class Link implements Parcelable {

	private String url;
	private String ds;

	public Link() {
	}

	/**
	 * Reads url and then ds, the order writeToParcel writes them.
	 */
	public Link(Parcel in) {
		ClassLoader cl = getClass().getClassLoader();
		// Same order as writeToParcel.
		this.url = (String) in.readValue(cl);
		this.ds = (String) in.readValue(cl);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(this.url);
		dest.writeValue(this.ds);
	}

	public static final Parcelable.Creator<Link> CREATOR = new Parcelable.Creator<Link>() {

		@Override
		public Link createFromParcel(Parcel in) {
			return new Link(in);
		}

		@Override
		public Link[] newArray(int size) {
			return new Link[size];
		}
	};

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDs() {
		return ds;
	}

	public void setDs(String ds) {
		this.ds = ds;
	}

}
