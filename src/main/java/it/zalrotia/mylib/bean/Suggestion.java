/*
 * A plain bean for a purchase suggestion that a user sent to the library, filled through its
 * setters. It carries the bibliographic data, both the user's and the librarian's notes, the
 * status as a code and as a description, an id, and whether it can be cancelled. hasMore tells
 * whether there is anything to show beyond the title.
 */
package it.zalrotia.mylib.bean;

import it.zalrotia.andlib.util.Strings;

/**
 * Proposta d'acquisto (suggerimento) fatta dall'utente alla biblioteca.
 */
public class Suggestion {

	private String titolo;
	private String autore;
	private String editore;
	private String anno;
	private String data;
	private String prezzo;
	private String notaUtente;
	private String notaBibliotecario;
	private String cdStato;
	private String dsStato;
	private String id;
	/**
	 * Defaults to false until setCancellabile is called.
	 */
	private boolean cancellabile;

	public Suggestion() {
	}

	/**
	 * @return true when any detail beyond the title is not blank
	 */
	public boolean hasMore() {
		// Title, id, cdStato and cancellabile are not checked. With only titolo set the result is
		// false. Setting prezzo to "12" as well makes it true.
		return Strings.isNotBlank(autore) || Strings.isNotBlank(editore) || Strings.isNotBlank(anno)
				|| Strings.isNotBlank(prezzo) || Strings.isNotBlank(data) || Strings.isNotBlank(notaUtente)
				|| Strings.isNotBlank(notaBibliotecario) || Strings.isNotBlank(dsStato);
	}

	public String getTitolo() {
		return titolo;
	}

	public void setTitolo(String titolo) {
		this.titolo = titolo;
	}

	public String getAutore() {
		return autore;
	}

	public void setAutore(String autore) {
		this.autore = autore;
	}

	public String getEditore() {
		return editore;
	}

	public void setEditore(String editore) {
		this.editore = editore;
	}

	public String getAnno() {
		return anno;
	}

	public void setAnno(String anno) {
		this.anno = anno;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getPrezzo() {
		return prezzo;
	}

	public void setPrezzo(String prezzo) {
		this.prezzo = prezzo;
	}

	public String getNotaUtente() {
		return notaUtente;
	}

	public void setNotaUtente(String notaUtente) {
		this.notaUtente = notaUtente;
	}

	public String getNotaBibliotecario() {
		return notaBibliotecario;
	}

	public void setNotaBibliotecario(String notaBibliotecario) {
		this.notaBibliotecario = notaBibliotecario;
	}

	public void setCdStato(String cdStato) {
		this.cdStato = cdStato;
	}

	public String getDsStato() {
		return dsStato;
	}

	public void setDsStato(String dsStato) {
		this.dsStato = dsStato;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isCancellabile() {
		return cancellabile;
	}

	public void setCancellabile(boolean cancellabile) {
		this.cancellabile = cancellabile;
	}

}
