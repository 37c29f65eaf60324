/*
 * Carries one showcase image: an id, a title, and the URLs of the full image and its thumbnail. As
 * a Parcelable, its Parcel constructor reads the four fields back in the order writeToParcel
 * writes them.
 */
package it.zalrotia.mylib.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Immagine contenuta nelle vetrine
 *
 */
public class ImageVetrina implements Parcelable{

	private int uid;
	private String titolo;
	private String url_img;
	private String url_thumb;
	
	public ImageVetrina() {
	}

	public ImageVetrina(Parcel in) {
		ClassLoader cl = getClass().getClassLoader();
	
		// uid is written by writeValue as a boxed Integer and unboxed here. It is never null
		// because the field is a primitive int.
		this.uid = (Integer) in.readValue(cl);
		this.titolo = (String) in.readValue(cl);
		this.url_img = (String) in.readValue(cl);
		this.url_thumb = (String) in.readValue(cl);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeValue(this.uid);
		out.writeValue(this.titolo);
		out.writeValue(this.url_img);
		out.writeValue(this.url_thumb);
	}
	
	/**
	 * Android uses this factory to rebuild instances, and it delegates to the Parcel constructor.
	 */
	public static final Creator<ImageVetrina> CREATOR = new Creator<ImageVetrina>() {
		
		@Override
		public ImageVetrina createFromParcel(Parcel in) {
			return new ImageVetrina(in);
		}
		
		@Override
		public ImageVetrina[] newArray(int size) {
			return new ImageVetrina[size];
		}
	};

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getTitolo() {
		return titolo;
	}

	public void setTitolo(String titolo) {
		this.titolo = titolo;
	}

	public String getUrlImg() {
		return url_img;
	}

	public void setUrlImg(String url_img) {
		this.url_img = url_img;
	}

	public String getUrlThumb() {
		return url_thumb;
	}

	public void setUrlThumb(String url_thumb) {
		this.url_thumb = url_thumb;
	}

}
