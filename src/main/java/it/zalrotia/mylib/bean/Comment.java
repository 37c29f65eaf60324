/*
 * A user comment on a document, moved between components as a Parcelable. Each field is boxed or a
 * String and may be null, and the parcel constructor reads the fields back in the order
 * writeToParcel wrote them.
 */
package it.zalrotia.mylib.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Commento di un utente su un documento. Every field may be null: all are parcelled with
 * writeValue.
 */
public class Comment implements Parcelable {

	private Long id;
	private String titolo;
	private String commento;
	private Integer rating;

	public Comment() {
	}

	/**
	 * readValue returns the boxed value or null as written, so the casts match the types
	 * writeValue stored.
	 */
	public Comment(Parcel in) {
		ClassLoader cl = getClass().getClassLoader();
		// Same order as writeToParcel.
		this.id = (Long) in.readValue(cl);
		this.titolo = (String) in.readValue(cl);
		this.commento = (String) in.readValue(cl);
		this.rating = (Integer) in.readValue(cl);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(this.id);
		dest.writeValue(this.titolo);
		dest.writeValue(this.commento);
		dest.writeValue(this.rating);
	}

	/**
	 * Android finds this static CREATOR by name to rebuild Comments and Comment arrays from a
	 * parcel.
	 */
	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {

		@Override
		public Comment createFromParcel(Parcel in) {
			return new Comment(in);
		}

		@Override
		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};

	public void setId(Long id) {
		this.id = id;
	}

	public String getTitolo() {
		return titolo;
	}

	public void setTitolo(String titolo) {
		this.titolo = titolo;
	}

	public String getCommento() {
		return commento;
	}

	public void setCommento(String commento) {
		this.commento = commento;
	}

	public Integer getRating() {
		return rating;
	}

	public void setRating(Integer rating) {
		this.rating = rating;
	}

}
