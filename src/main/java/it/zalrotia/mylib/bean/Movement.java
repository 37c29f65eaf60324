/*
 * Holds one user account movement as a mutable bean. It keeps string codes and descriptions for
 * its type and state, start and end dates as unparsed strings, four flags, a list of Capitoli and
 * pickup and delivery points. getMovementType resolves the raw type code against
 * MovementType.TYPE. The Boolean flags start as false, and each one's setter is an overload named
 * like its getter (isX) that takes a Boolean.
 */
package it.zalrotia.mylib.bean;

import it.zalrotia.andlib.util.Strings;

import java.util.ArrayList;

/**
 * Singolo movimento (prenotazione, prestito, ...)
 *
 */
public class Movement
{
	/**
	 * domanda / id movimento
	 */
	private String idMovimento;

	/**
	 * titolo dell'articolo
	 */
	private String titolo;

	/**
	 * Raw type code; getMovementType turns it into a TYPE constant by matching its cd.
	 */
	private String cdTipoMovimento;

	/**
	 * The flags start false so their getters have a value before any setter runs. Passing null to
	 * a setter makes the matching getter throw NullPointerException when it calls booleanValue.
	 */
	private Boolean scaduto = false, prorogabile = false, cancellabile = false, riceb = false;

	private String strInventario;

	private String messaggio;

	/**
	 * Both dates are kept as strings exactly as set, with no parsing or format check here.
	 */
	private String dataInizio, dataFine;

	private Integer prenotazioni;

	private String cdStatoMovimento, dsStatoMovimento, dsTipoMovimento;

	/**
	 * Stored by reference: setCapitoli keeps the caller's list, and getCapitoli returns that same
	 * list.
	 */
	private ArrayList<Capitoli> cap;

	private String locDS;
	
	private String download;
	
	private String puntoRitiro;
	
	private String puntoConsegna;

	public String getIdMovimento()
	{
		return idMovimento;
	}

	public void setIdMovimento(String idMovimento)
	{
		this.idMovimento = idMovimento;
	}
	

	public ArrayList<Capitoli> getCapitoli() {
		return cap;
	}

	public void setCapitoli(ArrayList<Capitoli> cap2) {
		this.cap = cap2;
	}

	public String getCdTipoMovimento()
	{
		return cdTipoMovimento;
	}

	public MovementType.TYPE getMovementType(){
		// Returns null when Strings.isNotBlank rejects the code. It also returns null when no TYPE
		// constant has this cd, because TYPE.get falls through to null.
		return Strings.isNotBlank(cdTipoMovimento) ? MovementType.TYPE.get(cdTipoMovimento) : null;
	}
	public void setCdTipoMovimento(String cdTipoMovimento)
	{
		this.cdTipoMovimento = cdTipoMovimento;
	}

	public String getTitolo()
	{
		return titolo;
	}

	public void setTitolo(String titolo)
	{
		this.titolo = titolo;
	}

	public Boolean isScaduto()
	{
		// Unboxes the stored flag and boxes it again for the Boolean return.
		return scaduto.booleanValue();
	}

	/**
	 * Acts as the setter despite its name; it differs from the getter only by its Boolean
	 * parameter.
	 */
	public void isScaduto(Boolean scaduto)
	{
		this.scaduto = scaduto;
	}

	public Boolean isProrogabile()
	{
		return prorogabile.booleanValue();
	}

	public void isProrogabile(Boolean prorogabile)
	{
		this.prorogabile = prorogabile;
	}

	public Boolean isCancellabile()
	{
		return cancellabile.booleanValue();
	}

	public void isCancellabile(Boolean cancellabile)
	{
		this.cancellabile = cancellabile;
	}

	public Boolean isRiceb()
	{
		return riceb.booleanValue();
	}

	public void isRiceb(Boolean riceb)
	{
		this.riceb = riceb;
	}

	public String getStrInventario()
	{
		return strInventario;
	}

	public void setStrInventario(String strInventario)
	{
		this.strInventario = strInventario;
	}

	public String getMessaggio()
	{
		return messaggio;
	}

	public void setMessaggio(String messaggio)
	{
		this.messaggio = messaggio;
	}

	public String getDataInizio()
	{
		return dataInizio;
	}

	public void setDataInizio(String dataInizio)
	{
		this.dataInizio = dataInizio;
	}

	public String getDataFine()
	{
		return dataFine;
	}

	public void setDataFine(String dataFine)
	{
		this.dataFine = dataFine;
	}

	/**
	 * Integer, so it stays null until set; callers that unbox it must check first.
	 */
	public Integer getPrenotazioni()
	{
		return prenotazioni;
	}

	public void setPrenotazioni(Integer prenotazioni)
	{
		this.prenotazioni = prenotazioni;
	}

	public String getDsTipoMovimento()
	{
		return dsTipoMovimento;
	}

	public void setDsTipoMovimento(String dsTipoMovimento)
	{
		this.dsTipoMovimento = dsTipoMovimento;
	}

	public String getCdStatoMovimento()
	{
		return cdStatoMovimento;
	}

	public void setCdStatoMovimento(String cdStatoMovimento)
	{
		this.cdStatoMovimento = cdStatoMovimento;
	}

	public String getDsStatoMovimento()
	{
		return dsStatoMovimento;
	}

	public void setDsStatoMovimento(String dsStatoMovimento)
	{
		this.dsStatoMovimento = dsStatoMovimento;
	}

	/**
	 * Plain string; nothing here parses or validates it.
	 */
	public String getLocDS(){
		return locDS;
	}

	public void setLocDS(String locDS){
		this.locDS = locDS;
	}
	
	/**
	 * @return the download
	 */
	public String getDownload() {
		return download;
	}

	/**
	 * @param download the download to set
	 */
	public void setDownload(String download) {
		this.download = download;
	}

	/**
	 * @return the puntoRitiro
	 */
	public String getPuntoRitiro() {
		return puntoRitiro;
	}

	/**
	 * @param puntoRitiro the puntoRitiro to set
	 */
	public void setPuntoRitiro(String puntoRitiro) {
		this.puntoRitiro = puntoRitiro;
	}

	/**
	 * @return the puntoConsegna
	 */
	public String getPuntoConsegna() {
		return puntoConsegna;
	}

	/**
	 * @param puntoConsegna the puntoConsegna to set
	 */
	public void setPuntoConsegna(String puntoConsegna) {
		this.puntoConsegna = puntoConsegna;
	}

}
