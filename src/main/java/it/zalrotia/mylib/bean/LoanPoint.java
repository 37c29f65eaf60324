/*
 * Holds one loan point record. JSON from the web service fills it through the JSONObject
 * constructor, and it crosses Android component boundaries as a Parcelable through writeToParcel
 * and the Parcel constructor. Those two Parcel methods share a fixed order of 26 values, written
 * one at a time with writeValue and read back in the same sequence, so that order is the wire
 * format. Every other member is a plain getter or setter with no checks.
 */
package it.zalrotia.mylib.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class LoanPoint implements Parcelable {
	
	private String	dispo;
	/**
	 * Boxed so a Parcel can carry null, but the JSON constructor never leaves it null because
	 * optInt falls back to 0; id behaves the same way.
	 */
	private Integer tipo;
	private String	indirizzo;
	private String	cd;
	/**
	 * Boxed like tipo, but the JSON constructor stores NaN rather than null when LATITUDINE is
	 * absent, since optDouble falls back to NaN; lon behaves the same way.
	 */
	private Double	lat;
	private String	nome;
	private Integer id;
	private Double 	lon;
	/**
	 * The primitive counters and flags from here down get 0 or false when their JSON key is
	 * missing, and a Parcel always carries a value for them.
	 */
	private int 	nrDispoPre;
	private boolean flPrest;
	private String msgCopiePrest;       //msg
	private String msgCopieDispPrest;   //msg
	private String msgCopiePreno;       //msg
	private String dtFine;
	private boolean flConsult;          //flagCondultabile
    private int nrCopieCons;			
    private int nrDispoCons;			//copie disp consult
    private int nrCopiePre;             //copie in prestito
    private String cdDispo;             //msg
    private int nrPren;					//numero delle prenotazioni fatte
    private boolean bloccante;
    private String azione;
    private String azioneDs;			//msg
    private String azioneMsg;
    private int nrRich;               
    private int ggDispoMedia;

	public LoanPoint() {
	}

	/**
	 * Android uses CREATOR to rebuild instances and arrays from a Parcel. createFromParcel defers
	 * to the Parcel constructor, so it follows that constructor's ordering rule.
	 */
	public static final Parcelable.Creator<LoanPoint> CREATOR = new Parcelable.Creator<LoanPoint>() {
		@Override
		public LoanPoint createFromParcel(Parcel in) {
			return new LoanPoint(in);
		}

		@Override
		public LoanPoint[] newArray(int size) {
			return new LoanPoint[size];
		}
	};

	
	public LoanPoint(Parcel in){
        // Each readValue takes the next value that writeToParcel wrote, so these reads must stay
        // in exactly the same order as the writes. Swapping tipo and indirizzo, for example, would
        // hand a String to an Integer cast and throw ClassCastException. The class's own loader
        // lets readValue resolve the classes it needs.
        ClassLoader cl = getClass().getClassLoader();
		dispo = (String)in.readValue(cl);
		tipo = (Integer)in.readValue(cl);
		indirizzo = (String)in.readValue(cl);
		cd = (String)in.readValue(cl);
		lat = (Double)in.readValue(cl);
		nome = (String)in.readValue(cl);
		id = (Integer)in.readValue(cl);
		lon = (Double)in.readValue(cl);
		// writeValue boxed the int, so readValue yields an Integer that unboxes here. A null at
		// this position would throw NullPointerException, but writeToParcel always writes a
		// primitive field at this position.
		nrDispoPre = (Integer)in.readValue(cl);
		flPrest = (Boolean)in.readValue(cl);
		msgCopiePrest = (String)in.readValue(cl);
		msgCopieDispPrest = (String)in.readValue(cl);
		msgCopiePreno = (String)in.readValue(cl);
		dtFine = (String)in.readValue(cl);
		
		flConsult = (Boolean)in.readValue(cl);
		nrCopieCons = (Integer)in.readValue(cl);
		nrDispoCons = (Integer)in.readValue(cl);
		nrCopiePre = (Integer)in.readValue(cl);
		cdDispo = (String)in.readValue(cl);
		nrPren = (Integer)in.readValue(cl);
		bloccante = (Boolean)in.readValue(cl);
		azione = (String)in.readValue(cl);
		azioneDs = (String)in.readValue(cl);
		azioneMsg = (String)in.readValue(cl);
		nrRich = (Integer)in.readValue(cl);
		ggDispoMedia = (Integer)in.readValue(cl);
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeValue tags each value with its type, so null Strings and boxed numbers survive the
		// round trip. Any field added here needs a matching read at the same position in the
		// Parcel constructor.
		dest.writeValue(dispo);
		dest.writeValue(tipo);
		dest.writeValue(indirizzo);
		dest.writeValue(cd);
		dest.writeValue(lat);
		dest.writeValue(nome);
		dest.writeValue(id);
		dest.writeValue(lon);
		dest.writeValue(nrDispoPre);
		dest.writeValue(flPrest);
		dest.writeValue(msgCopiePrest);
		dest.writeValue(msgCopieDispPrest);
		dest.writeValue(msgCopiePreno);
		dest.writeValue(dtFine);
		
		dest.writeValue(flConsult);
		dest.writeValue(nrCopieCons);
		dest.writeValue(nrDispoCons);
		dest.writeValue(nrCopiePre);
		dest.writeValue(cdDispo);
		dest.writeValue(nrPren);
		dest.writeValue(bloccante);
		dest.writeValue(azione);
		dest.writeValue(azioneDs);
		dest.writeValue(azioneMsg);
		dest.writeValue(nrRich);
		dest.writeValue(ggDispoMedia);
	}
	

	public String getDispo() {
		return dispo;
	}	
	public void setDispo(String dispo) {
		this.dispo = dispo;
	}

	public Integer getTipo() {
		return tipo;
	}
	public void setTipo(Integer tipo) {
		this.tipo = tipo;
	}


	public String getIndirizzo() {
		return indirizzo;
	}
	public void setIndirizzo(String indirizzo) {
		this.indirizzo = indirizzo;
	}

	public String getCd() {
		return cd;
	}
	public void setCd(String cd) {
		this.cd = cd;
	}
	
	public Double getLat() {
		return lat;
	}
	public void setLat(Double lat) {
		this.lat = lat;
	}

	
	public String getNome() {
		return nome;
	}
	public void setNome(String nome) {
		this.nome = nome;
	}

	
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	
	
	public Double getLon() {
		return lon;
	}
	public void setLon(Double lon) {
		this.lon = lon;
	}


	/**
	 * 0 means the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	public int getNrDispoPre() {
		return nrDispoPre;
	}
	public void setNrDispoPre(int nrDispoPre) {
		this.nrDispoPre = nrDispoPre;
	}

	public boolean isFlPrest() {
		return flPrest;
	}
	public void setFlPrest(boolean flPrest) {
		this.flPrest = flPrest;
	}
	
	
	public String getDtFine() {
		return dtFine;
	}
	public void setDtFine(String dtFine) {
		this.dtFine = dtFine;
	}

	public String getMsgCopiePrest() {
		return msgCopiePrest;
	}
	public void setMsgCopiePrest(String msgCopiePrest) {
		this.msgCopiePrest = msgCopiePrest;
	}

	public String getMsgCopieDispPrest() {
		return msgCopieDispPrest;
	}
	public void setMsgCopieDispPrest(String msgCopieDispPrest) {
		this.msgCopieDispPrest = msgCopieDispPrest;
	}

	public String getMsgCopiePreno() {
		return msgCopiePreno;
	}
	public void setMsgCopiePreno(String msgCopiePreno) {
		this.msgCopiePreno = msgCopiePreno;
	}

	public boolean isFlConsult() {
		return flConsult;
	}
	public void setFlConsult(boolean flConsult) {
		this.flConsult = flConsult;
	}

	public int getNrCopieCons() {
		return nrCopieCons;
	}
	public void setNrCopieCons(int nrCopiesCons) {
		this.nrCopieCons = nrCopiesCons;
	}

	public int getNrDispoCons() {
		return nrDispoCons;
	}
	public void setNrDispoCons(int nrDispoCons) {
		this.nrDispoCons = nrDispoCons;
	}

	public int getNrCopiePre() {
		return nrCopiePre;
	}
	public void setNrCopiePre(int nrCopiesPre) {
		this.nrCopiePre = nrCopiesPre;
	}
	
	public String getCdDispo() {
		return cdDispo;
	}
	public void setCdDispo(String cdDispo) {
		this.cdDispo = cdDispo;
	}

	public int getNrPren() {
		return nrPren;
	}
	public void setNrPren(int nrPren) {
		this.nrPren = nrPren;
	}

	public boolean isBloccante() {
		return bloccante;
	}
	public void setBloccante(boolean bloccante) {
		this.bloccante = bloccante;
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

	public String getAzioneMsg() {
		return azioneMsg;
	}
	public void setAzioneMsg(String azioneMsg) {
		this.azioneMsg = azioneMsg;
	}

	public int getNrRich() {
		return nrRich;
	}
	public void setNrRich(int nrRich) {
		this.nrRich = nrRich;
	}

	public int getGgDispoMedia() {
		return ggDispoMedia;
	}
	public void setGgDispoMedia(int ggDispoMedia) {
		this.ggDispoMedia = ggDispoMedia;
	}
	

	/**
	 * Maps the service's upper-case JSON keys onto fields using only opt getters, so a missing key
	 * never throws. Strings fall back to empty, numbers to 0 (NaN for lat and lon) and flags to
	 * false. An instance built here therefore differs from one built with the no-argument
	 * constructor, whose reference fields stay null.
	 */
	public LoanPoint(JSONObject jLoanPoints) throws Exception {
		dispo					= jLoanPoints.optString("DSDISPOMEDIA");	
		tipo 					= jLoanPoints.optInt("TIPOPUNTO");		    
		indirizzo 				= jLoanPoints.optString("INDIRIZZOBIB");	
		cd 						= jLoanPoints.optString("CDBIB");		   
		lat						= jLoanPoints.optDouble("LATITUDINE");		
		nome					= jLoanPoints.optString("NOMEPP");			
		id			 			= jLoanPoints.optInt("IDBIB");				
		lon						= jLoanPoints.optDouble("LONGITUDINE");	
		nrDispoPre 				= jLoanPoints.optInt("NR_DISPO_PRE");		
		msgCopiePrest 			= jLoanPoints.optString("MSG_NR_COPIE_PRESTITO");
		msgCopieDispPrest		= jLoanPoints.optString("MSG_NR_COPIE_DISP_PRESTITO");
		msgCopiePreno			= jLoanPoints.optString("MSG_NR_COPIE_PRENOTATE");		
		// Key order here is free; only the Parcel methods depend on field order.
		flPrest 				= jLoanPoints.optBoolean("FL_PREST");
		dtFine 					= jLoanPoints.optString("DT_FINE");
		flConsult 				= jLoanPoints.optBoolean("FL_CONSULT");
		nrCopieCons 			= jLoanPoints.optInt("NR_COPIE_CONS");
		nrDispoCons 			= jLoanPoints.optInt("NR_DISPO_CONS");
		nrCopiePre 				= jLoanPoints.optInt("NR_COPIE_PRE");
		cdDispo 				= jLoanPoints.optString("CD_DISPO");
		nrPren 					= jLoanPoints.optInt("NR_PREN"); 
		bloccante 				= jLoanPoints.optBoolean("BLOCCANTE");
		azione 					= jLoanPoints.optString("AZIONE");
		azioneDs				= jLoanPoints.optString("AZIONE_DS");	
		azioneMsg 				= jLoanPoints.optString("AZIONE_MSG");
		nrRich 					= jLoanPoints.optInt("NR_RICH");
		ggDispoMedia 			= jLoanPoints.optInt("GGDISPOMEDIA");
	}
}
