/*
 * Shared string keys and values used to read fields from web-service JSON responses and to label
 * sort options; implementing classes or static imports get them as constants.
 */
package it.zalrotia.mylib.interfaces;

public interface WSConstants {

	/**
	 * Keys for one list entry: its id, title and colour.
	 */
	String LISTEID = "id";
	String LISTETIT = "tit";
	String LISTECOLOR = "color";
	String ERROR = "ERROR";

	String BIBLIOMULTILISTE = "liste";// liste relative al documento
	String TDOCDS = "tdocds";// descrizione tipo documento es: cd --> CD
	String AUTHOR = "descrizione";
	String PUBLISHER = "publisher";
	String COVER = "cover";
	String ANTEPRIMA = "anteprima";
	String TITLE = "title";
	String OPEN_URL = "open_url";

	String PIM = "PIM";

	String SCHEDACAT = "scheda";// scheda del catalogo
	String PERMALINK = "permalink";
		
	String FREQ = "freq"; // periodicità
	
	String NSTD = "nstd";
	String ISBD = "description";
	String ABSTRACT = "abstract";
	String LOCS = "locs";
	String LOCS_EB = "locsEB";
	String CLASSES = "classes";
		
	String URL = "url";
	String AZIONE = "AZIONE";
	String BLOCCANTE = "BLOCCANTE";// blocca l'utente
	/**
	 * Same key as LISTETIT, so both constants read the same field.
	 */
	String TIT = "tit";// titolo
	String DATE = "date";
	String NAME = "source";
	/**
	 * Sort labels in display order: index 0 is Ranking and index 3 is Anno, so a choice kept by
	 * position maps back through this order.
	 */
	String SORT[] = new String[] { "Ranking", "Titolo", "Autore", "Anno" };

	String PESO = "peso";// pertinenza
	String PLACE = "place";
	String RATING = "rating";
	String IDOPERA = "idOpera";

	// prenota dallo scaffale
	String CD = "cd";// cd
	String DS = "ds";// descrizione

	// Liste di polo
	String DISPOPOLO = "dispo_polo";
	String POLO = "polo";

	// DISPONIBILITA------------------------------
	String CDBIB = "CDBIB";
	String IDBIB = "IDBIB";
	String PUNTOPRESTITO = "PUNTOPRESTITO";
	String NR_COPIE_CONS = "NR_COPIE_CONS";
	String NR_DISPO_CONS = "NR_DISPO_CONS";
	String NR_COPIE_PRE = "NR_COPIE_PRE";
	String NR_DISPO_PRE = "NR_DISPO_PRE";
	String NR_RICH = "NR_RICH";
	String NR_PREN = "NR_PREN";
	/**
	 * The PP variants below hold exactly the same key strings as their counterparts above, so
	 * reading with either name returns the same JSON field.
	 */
	String NR_COPIE_CONSPP = "NR_COPIE_CONS";
	String NR_DISPO_CONSPP = "NR_DISPO_CONS";
	String NR_COPIE_PREPP = "NR_COPIE_PRE";
	String NR_DISPO_PREPP = "NR_DISPO_PRE";
	String NR_RICHPP = "NR_RICH";
	String NR_PRENPP = "NR_PREN";
	String CD_DISPO = "CD_DISPO";
	String DT_FINE = "DT_FINE";
	String MSG_NR_COPIE_DISP_PRESTITO = "MSG_NR_COPIE_DISP_PRESTITO";
	String MSG_NR_COPIE_PRENOTATE = "MSG_NR_COPIE_PRENOTATE";
	String MSG_NR_COPIE_PRESTITO = "MSG_NR_COPIE_PRESTITO";
	String CD_DISPOPP = "CD_DISPO";
	String DT_FINEPP = "DT_FINE";
	String INDIRIZZOBIB = "INDIRIZZOBIB";
	String LATITUDINE = "LATITUDINE";
	String LONGITUDINE = "LONGITUDINE";
	String NOMEPP = "NOMEPP";
	String FL_CONSULT = "FL_CONSULT";
	String FL_PREST = "FL_PREST";
	String FL_CONSULTPP = "FL_CONSULT";
	String FL_PRESTPP = "FL_PREST";
	String GGDISPOMEDIA = "GGDISPOMEDIA";
	String DSDISPOMEDIA = "DSDISPOMEDIA";

	
	String RESULT = "RESULT";
	String AZIONE_MSG = "AZIONE_MSG";
	/**
	 * Same value as AZIONE.
	 */
	String AZIONEPP = "AZIONE";
	String AZIONE_DS = "AZIONE_DS";

	// sfaccettamento
	String FACETGROUPS = "FACCETTE";
	/**
	 * Facet group fields use NAME, DS and VAL, while the single-facet keys are CD, NOME and COUNT,
	 * so the two levels differ in key names.
	 */
	String FACETGROUP_CD = "NAME";
	String FACETGROUP_DS = "DS";
	String FACETGROUP_CONTENT = "VAL";
	String FACET_CD = "CD";
	String FACET_DS = "NOME";
	String FACET_OCCURRENCES = "COUNT";

	/**
	 * Enrichment
	 */
	String GROUP_COMMENT = "comment";
	String GROUP_SUGGESTION = "suggestion";
	String GROUP_MONOGRAFIA = "contiene";
	String GROUP_PARTOF = "partedi";
	String GROUP_REVIEW = "review";
	/**
	 * Same string as ABSTRACT, so the enrichment group and the document field share one key.
	 */
	String GROUP_ABSTRACT = "abstract";
	String GROUP_LOCALIZATION = "localization";
	String GROUP_LOCALIZATION_EB = "localizationEB";
	
	String RESP_TOTALHITS = "totalHits";//Numero di risultati trovati

}
