/*
 * Carries one message record built either through setters or from a JSON object, and is
 * Serializable. The JSON constructor reads every key with opt* calls, so absent numbers become 0,
 * absent flags false and absent strings empty instead of throwing. The two date fields go through
 * str2date, which turns blank text into null and otherwise parses it with the shared yyyy-MM-dd
 * format. ComunicazioniBean builds a list of these objects and drops any object whose constructor
 * throws.
 */
package it.zalrotia.mylib.bean;

import it.zalrotia.andlib.util.Strings;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class Comunicazioni implements Serializable {
	
	/**
	 * Fixed so that serialized instances stay readable after compatible edits; changing field
	 * types without updating it breaks deserialization of stored data.
	 */
	private static final long serialVersionUID = -6391372295782389753L;
	
	private int			id;
	private int			idEntitaMittente;
	private String		tpMessaggio;
	private String		cdMessaggio;
	private String		dsStato;
	private String		dsBreve;
	private int			idEntitaDestinatario;
	private String		dsEstesa;
	private boolean		flPush;
	private Date		dtInvio;
	private Date		dtFineVal;
	
	private static DateFormat df = new SimpleDateFormat( "yyyy-MM-dd" );
	
	/**
	 * Costruttore di Default come da convenzione java bean.
	 */
	public Comunicazioni() {
		super();
	}
	
	/**
	 * The only checked failure is a ParseException from str2date, raised when a date string is
	 * non-blank but does not start with a yyyy-MM-dd date.
	 */
	public Comunicazioni(JSONObject jComunicazioni) throws Exception {
		id = jComunicazioni.optInt("id");
		idEntitaMittente = jComunicazioni.optInt("idEntitaMittente");
		tpMessaggio = jComunicazioni.optString("tpMessaggio");
		cdMessaggio = jComunicazioni.optString("cdMessaggio");
		dsStato = jComunicazioni.optString("dsStato");
		dsBreve = jComunicazioni.optString("dsBreve");
		idEntitaDestinatario = jComunicazioni.optInt("idEntitaDestinatario");
		dsEstesa = jComunicazioni.optString("dsEstesa");
		flPush = jComunicazioni.optBoolean("flPush");
		// A blank or absent date leaves the field null rather than failing, so getDtInvio and
		// getDtFineVal may return null.
		dtInvio = str2date(jComunicazioni.optString("dtInvio"));
		dtFineVal = str2date(jComunicazioni.optString("dtFineVal"));
	}
	
	public int getId() {
		return id;
	}
	
	public void setId( int id ) {
		this.id = id;
	}
	
	public int getIdEntitaMittente() {
		return idEntitaMittente;
	}
	
	public void setIdEntitaMittente( int idEntitaMittente ) {
		this.idEntitaMittente = idEntitaMittente;
	}
	
	public String getTpMessaggio() {
		return tpMessaggio;
	}
	
	public void setTpMessaggio( String tpMessaggio ) {
		this.tpMessaggio = tpMessaggio;
	}
	
	public String getCdMessaggio() {
		return cdMessaggio;
	}
	
	public void setCdMessaggio( String cdMessaggio ) {
		this.cdMessaggio = cdMessaggio;
	}
	
	public String getDsStato() {
		return dsStato;
	}
	
	public void setDsStato( String dsStato ) {
		this.dsStato = dsStato;
	}
	
	public String getDsBreve() {
		return dsBreve;
	}
	
	public void setDsBreve( String dsBreve ) {
		this.dsBreve = dsBreve;
	}
	
	public int getIdEntitaDestinatario() {
		return idEntitaDestinatario;
	}
	
	public void setIdEntitaDestinatario( int idEntitaDestinatario ) {
		this.idEntitaDestinatario = idEntitaDestinatario;
	}
	
	public String getDsEstesa() {
		return dsEstesa;
	}
	
	public void setDsEstesa( String dsEstesa ) {
		this.dsEstesa = dsEstesa;
	}
	
	/**
	 * Nota: non esiste getFlPush.
	 */
	public boolean flPush() {
		return flPush;
	}
	
	public void flPush( boolean flPush ) {
		this.flPush = flPush;
	}
	
	public Date getDtInvio() {
		return dtInvio;
	}
	
	public void setDtInvio( Date dtInvio ) {
		this.dtInvio = dtInvio;
	}
	
	public Date getDtFineVal() {
		return dtFineVal;
	}
	
	public void setDtFineVal( Date dtFineVal ) {
		this.dtFineVal = dtFineVal;
	}
	
	/**
	 * DateFormat.parse(String) only needs a leading match, so text after the date such as a time
	 * part is ignored, and the lenient default lets out-of-range days roll over into the next
	 * month.
	 */
	private static Date str2date(String s) throws ParseException {
		return Strings.isBlank(s) ? null : df.parse(s);
	}
	
}
