/*
 * Holds sixteen counters, flags and text fields, filled through setters, and lets Android carry
 * them inside a Parcel. writeToParcel writes every field with writeValue in declaration order, and
 * the Parcel constructor reads them back in the same order, unboxing numbers and flags into
 * primitives. Any field added, removed or moved must be changed at the same position in both
 * methods, or the casts on the reading side fail. CREATOR, also returned by getCreator, is how the
 * platform rebuilds instances and arrays.
 */
package it.zalrotia.mylib.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class DispoPolo implements Parcelable {
  
  /**
   * With the no-argument constructor every int starts at 0, every boolean at false and every
   * String at null.
   */
  private int		nrDispoPre;
	private boolean	flPrest;
	private boolean	flConsult;
	private int		nrCopieCons;
	private int		nrDispoCons;
	private int		nrCopiePre;
	private String	cdDispo;
	private int		nrPren;
	private String	azione;
	private int		nrRich;
	private String	dtFine;
	private String	msgCopiePrest;
	private String	msgCopieDispPrest;
	private String	msgCopiePreno;
	private String	azioneDs;
	private String	azioneMsg;
	
	public DispoPolo() {
		
	}
	
	/**
	 * Each primitive was written as a non-null wrapper, so the Integer and Boolean casts unbox
	 * safely; a mismatch in order would instead throw ClassCastException.
	 */
	public DispoPolo(Parcel in) {
		
		ClassLoader classLoader = getClass().getClassLoader();
		
		// readValue returns an Integer here, which Java unboxes into the int field; if this slot
		// ever held null the unboxing would throw NullPointerException.
		nrDispoPre = (Integer) in.readValue(classLoader);
		flPrest = (Boolean) in.readValue(classLoader);
		flConsult = (Boolean) in.readValue(classLoader);
		nrCopieCons = (Integer) in.readValue(classLoader);
		nrDispoCons = (Integer) in.readValue(classLoader);
		nrCopiePre = (Integer) in.readValue(classLoader);
		// String slots may legitimately be null, because writeValue records a null marker for
		// them.
		cdDispo = (String) in.readValue(classLoader);
		nrPren = (Integer) in.readValue(classLoader);
		azione = (String) in.readValue(classLoader);
		nrRich = (Integer) in.readValue(classLoader);
		dtFine = (String) in.readValue(classLoader);
		msgCopiePrest = (String) in.readValue(classLoader);
		msgCopieDispPrest = (String) in.readValue(classLoader);
		msgCopiePreno = (String) in.readValue(classLoader);
		azioneDs = (String) in.readValue(classLoader);
		azioneMsg = (String) in.readValue(classLoader);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	
		// writeValue autoboxes each primitive and stores a type tag before it, so this side and
		// the reader agree on types without separate writeInt or writeByte calls.
		dest.writeValue(nrDispoPre);
		dest.writeValue(flPrest);
		dest.writeValue(flConsult);
		dest.writeValue(nrCopieCons);
		dest.writeValue(nrDispoCons);
		dest.writeValue(nrCopiePre);
		dest.writeValue(cdDispo);
		dest.writeValue(nrPren);
		dest.writeValue(azione);
		dest.writeValue(nrRich);
		dest.writeValue(dtFine);
		dest.writeValue(msgCopiePrest);
		dest.writeValue(msgCopieDispPrest);
		dest.writeValue(msgCopiePreno);
		dest.writeValue(azioneDs);
		dest.writeValue(azioneMsg);
	
	}
	
	/**
	 * Zero signals that the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	public int getNrDispoPre() {
		return nrDispoPre;
	}
	
	public void setNrDispoPre( int nrDispoPre ) {
		this.nrDispoPre = nrDispoPre;
	}
	
	public boolean isFlPrest() {
		return flPrest;
	}
	
	public void setFlPrest( boolean flPrest ) {
		this.flPrest = flPrest;
	}
	
	public boolean isFlConsult() {
		return flConsult;
	}
	
	public void setFlConsult( boolean flConsult ) {
		this.flConsult = flConsult;
	}
	
	public int getNrCopieCons() {
		return nrCopieCons;
	}
	
	public void setNrCopieCons( int nrCopieCons ) {
		this.nrCopieCons = nrCopieCons;
	}
	
	public int getNrDispoCons() {
		return nrDispoCons;
	}
	
	public void setNrDispoCons( int nrDispoCons ) {
		this.nrDispoCons = nrDispoCons;
	}
	
	public int getNrCopiePre() {
		return nrCopiePre;
	}
	
	public void setNrCopiePre( int nrCopiePre ) {
		this.nrCopiePre = nrCopiePre;
	}
	
	public String getCdDispo() {
		return cdDispo;
	}
	
	public void setCdDispo( String cdDispo ) {
		this.cdDispo = cdDispo;
	}
	
	public int getNrPren() {
		return nrPren;
	}
	
	public void setNrPren( int nrPren ) {
		this.nrPren = nrPren;
	}
	
	public String getAzione() {
		return azione;
	}
	
	public void setAzione( String azione ) {
		this.azione = azione;
	}
	
	public int getNrRich() {
		return nrRich;
	}
	
	public void setNrRich( int nrRich ) {
		this.nrRich = nrRich;
	}
	
	public String getDtFine() {
		return dtFine;
	}
	
	public void setDtFine( String dtFine ) {
		this.dtFine = dtFine;
	}
	
	public String getMsgCopiePrest() {
		return msgCopiePrest;
	}
	
	public void setMsgCopiePrest( String msgCopiePrest ) {
		this.msgCopiePrest = msgCopiePrest;
	}
	
	public String getMsgCopieDispPrest() {
		return msgCopieDispPrest;
	}
	
	public void setMsgCopieDispPrest( String msgCopieDispPrest ) {
		this.msgCopieDispPrest = msgCopieDispPrest;
	}
	
	public String getMsgCopiePreno() {
		return msgCopiePreno;
	}
	
	public void setMsgCopiePreno( String msgCopiePreno ) {
		this.msgCopiePreno = msgCopiePreno;
	}
	
	public String getAzioneDs() {
		return azioneDs;
	}
	
	public void setAzioneDs( String azioneDs ) {
		this.azioneDs = azioneDs;
	}
	
	public String getAzioneMsg() {
		return azioneMsg;
	}
	
	public void setAzioneMsg( String azioneMsg ) {
		this.azioneMsg = azioneMsg;
	}
	
	/**
	 * Returns the same shared CREATOR instance, for callers that prefer a method over the field.
	 */
	public static Parcelable.Creator<DispoPolo> getCreator() {
		return CREATOR;
	}
	
	/**
	 * Android finds this field by name through reflection, so it must stay public, static and
	 * named CREATOR.
	 */
	public static final Parcelable.Creator<DispoPolo> CREATOR = new Parcelable.Creator<DispoPolo>() {
		
		@Override
		public DispoPolo createFromParcel(Parcel in) {
			return new DispoPolo(in);
		}
		
		@Override
		public DispoPolo[] newArray(int size) {
			return new DispoPolo[size];
		}
	};
	
}
