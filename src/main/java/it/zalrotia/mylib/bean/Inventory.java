/*
 * Holds one inventory item: the identifier parts serie, numero and appendice, an availability code
 * and description with dataFine, reservation fields, an action with description and URL,
 * collocazione and a note. As a Parcelable, its constructor and writeToParcel share a field order
 * that differs from the declaration order, so the two must change together. getDispDS, toString
 * and getInventar build display strings from the raw fields.
 */
package it.zalrotia.mylib.bean;

import android.os.Parcel;
import android.os.Parcelable;

import it.zalrotia.andlib.util.Strings;

public class Inventory implements Parcelable {

	private String biblioteca;
	private String serie;
	private String numero;
	private String appendice;

	private String dispCD;
	private String dispDS;
	private String dataFine;
	private String prenoNum;
	private String prenoNumDs;
	private String richNum;

	private String azione;
	private String collocazione;
	private String azioneDs;

	private String azioneUrl;

	private String note;

	/**
	 * Reads the fields in the order writeToParcel writes them, with prenoNumDs and note coming
	 * before prenoNum. Each value is a nullable String read through readValue.
	 */
	public Inventory(Parcel in) {
		ClassLoader cl = getClass().getClassLoader();
		this.biblioteca = (String) in.readValue(cl);
		this.serie = (String) in.readValue(cl);
		this.numero = (String) in.readValue(cl);
		this.appendice = (String) in.readValue(cl);
		this.dispCD = (String) in.readValue(cl);
		this.dispDS = (String) in.readValue(cl);
		this.dataFine = (String) in.readValue(cl);
		this.prenoNumDs = (String) in.readValue(cl);
		this.note = (String) in.readValue(cl);
		this.prenoNum = (String) in.readValue(cl);
		this.richNum = (String) in.readValue(cl);
		this.azione = (String) in.readValue(cl);
		this.collocazione = (String) in.readValue(cl);
		this.azioneDs = (String) in.readValue(cl);
		this.azioneUrl = (String) in.readValue(cl);
	}

	public String getAzioneUrl() {
		return azioneUrl;
	}

	public void setAzioneUrl(String azioneUrl) {
		this.azioneUrl = azioneUrl;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public Inventory() {
	}

	/**
	 * Joins serie, numero and appendice with single spaces and leaves out serie and appendice when
	 * they are null. Serie "A", numero "12" and no appendice give "A 12". A null numero is
	 * appended as the text "null".
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (serie != null) {
			sb.append(serie);
			sb.append(" ");
		}
		sb.append(numero);
		if (appendice != null) {
			sb.append(" ");
			sb.append(appendice);
		}
		return sb.toString();
	}

	public String getBiblioteca() {
		return biblioteca;
	}

	public void setBiblioteca(String biblioteca) {
		this.biblioteca = biblioteca;
	}

	public String getSerie() {
		return serie;
	}

	public void setSerie(String serie) {
		this.serie = serie;
	}

	public String getNumero() {
		return numero;
	}

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public String getAppendice() {
		return appendice;
	}

	public void setAppendice(String appendice) {
		this.appendice = appendice;
	}

	public String getDispCD() {
		return dispCD;
	}

	public void setDispCD(String dispCD) {
		this.dispCD = dispCD;
	}

	public String getDispDS() {
		// Text is added only when dispDS and dataFine are both non-blank. Otherwise dispDS is
		// returned unchanged, which may be null or blank.
		if (Strings.isNotBlank(dispDS) && Strings.isNotBlank(dataFine)) {
			// When prenoNumDs and prenoNum are also non-blank, the reservation text goes on a
			// second line: dispDS, space, dataFine, newline, prenoNumDs, space, prenoNum.
			if (prenoNumDs != null && prenoNum != null && Strings.isNotBlank(prenoNumDs) && Strings.isNotBlank(prenoNum)) {
				return new StringBuilder(dispDS).append(" ").append(dataFine).append("\n")
						.append(prenoNumDs).append(" ").append(prenoNum).toString();
			}
			return new StringBuilder(dispDS).append(" ").append(dataFine).toString();
		}
		return dispDS;
	}

	public void setDispDS(String dispDS) {
		this.dispDS = dispDS;
	}

	public String getDataFine() {
		return dataFine;
	}

	public void setDataFine(String dataFine) {
		this.dataFine = dataFine;
	}

	public String getPrenoNum() {
		return prenoNum;
	}

	public void setPrenoNum(String prenoNum) {
		this.prenoNum = prenoNum;
	}

	public String getPrenoNumDs() {
		return prenoNumDs;
	}

	public void setPrenoNumDs(String prenoNumDs) {
		this.prenoNumDs = prenoNumDs;
	}

	public String getRichNum() {
		return richNum;
	}

	public void setRichNum(String richNum) {
		this.richNum = richNum;
	}

	public String getAzione() {
		return azione;
	}

	public void setAzione(String azione) {
		this.azione = azione;
	}

	public String getAzioneDs() {
		return azioneDs;
	}

	public void setAzioneDs(String azioneDs) {
		this.azioneDs = azioneDs;
	}

	public String getCollocazione() {
		return collocazione;
	}
	
	/**
	 * Returns the same note field as getNote.
	 */
	public String getNot() {
		return note;
	}
	
	/**
	 * Always joins all three parts with spaces. Unlike toString, null parts are kept as the text
	 * "null", so serie null, numero "5" and appendice null give "null 5 null".
	 */
	public String getInventar() {
		return new StringBuilder(String.valueOf(serie)).append(" ")
									   .append(numero).append(" ")
									   .append(appendice).toString();
	}

	public void setCollocazione(String collocazione) {
		this.collocazione = collocazione;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/*
	 * WRITE TO PARCEL -> scrive in un contenitore parcelable gli attributi
	 * dell'oggetto, nello stesso ordine letto dal costruttore Parcel.
	 */
	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		// The order must mirror the Parcel constructor field for field. writeValue keeps nulls,
		// and readValue restores them.
		dest.writeValue(this.biblioteca);
		dest.writeValue(this.serie);
		dest.writeValue(this.numero);
		dest.writeValue(this.appendice);
		dest.writeValue(this.dispCD);
		dest.writeValue(this.dispDS);
		dest.writeValue(this.dataFine);
		dest.writeValue(this.prenoNumDs);
		dest.writeValue(this.note);
		dest.writeValue(this.prenoNum);
		dest.writeValue(this.richNum);
		dest.writeValue(this.azione);
		dest.writeValue(this.collocazione);
		dest.writeValue(this.azioneDs);
		dest.writeValue(this.azioneUrl);
	}

	/**
	 * Android's factory for rebuilding Inventory instances from a Parcel.
	 */
	public static final Parcelable.Creator<Inventory> CREATOR = new Parcelable.Creator<Inventory>() {

		// Create an instance of this Class passing the reference to
		// Parcel as an argument
		@Override
		public Inventory createFromParcel(Parcel in) {
			return new Inventory(in);
		}

		// Create an array of this Class
		@Override
		public Inventory[] newArray(int size) {
			return new Inventory[size];
		}

	};
}
