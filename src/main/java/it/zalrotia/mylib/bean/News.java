/*
 * Models one news item, filled either by setters or from a JSON object. The JSON constructor
 * requires id, stato, idEntita, titolo and testo and throws when any is missing. It reads every
 * other key leniently and parses dates and times through two static formatters shared by all
 * instances. The class is Serializable, so its non-static fields, including the three declared
 * near the end, form its serialized shape.
 */
package it.zalrotia.mylib.bean;

import it.zalrotia.andlib.util.Strings;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bean that encapsulates an item of news
 */
public class News implements Serializable{

	/**
	 * An explicit serialVersionUID ties the serialized form to this value rather than to one
	 * computed from the class structure.
	 */
	private static final long serialVersionUID = -6391372295782389753L;
	/**
	 * df parses dates as yyyy-MM-dd and tf parses times as HH:mm, both in the default time zone
	 * and locale.
	 */
	private static DateFormat
			df = new SimpleDateFormat("yyyy-MM-dd"),
			tf = new SimpleDateFormat("HH:mm");
	private int
			id,
			idEntita;
	private String
			stato,
			cdCategoria,
			cdBibl,
			titolo,
			riepilogo,
			testo,
      sysb;
    private String icona;
	private Date
			dataDa,
			dataA,
            oraDa,
            oraA;
    private String url;
    private String imgHQ;

	/**
	 * Stays null when the JSON has no immagini array or the array is empty, never a zero-length
	 * array.
	 */
	private String[] immagini;

	private Integer ordine;

    public String getSysb() {
        return sysb;
    }

    public void setSysb(String sysb) {
        this.sysb = sysb;
    }

    public Date getOraDa() {
        return oraDa;
    }

    public void setOraDa(Date oraDa) {
        this.oraDa = oraDa;
    }

    public Date getOraA() {
        return oraA;
    }

    public void setOraA(Date oraA) {
        this.oraA = oraA;
    }

    public News(){
	}

	public News(JSONObject jNews) throws Exception {
		// getInt and getString throw JSONException when the key is missing or not convertible, and
		// that aborts the whole constructor.
		this.id = jNews.getInt("id");
		this.stato = jNews.getString("stato");
		this.cdCategoria = jNews.optString("cdCategoria");
		// optString yields an empty string for a missing key, and str2date turns that into null
		// rather than failing.
		this.dataDa = str2date(jNews.optString("dataDa"));
		this.dataA = str2date(jNews.optString("dataA"));
        this.oraDa = str2time(jNews.optString("oraDa"));
        this.oraA = str2time(jNews.optString("oraA"));
		this.idEntita = jNews.getInt("idEntita");
		this.cdBibl = jNews.optString("cdBibl");
		this.titolo = jNews.getString("titolo");
		// Unlike the other optional strings, this one is read from key "ds" and falls back to
		// null, not an empty string.
		this.riepilogo = jNews.optString("ds", null);
		this.testo = jNews.getString("testo");
        this.sysb = jNews.optString("sysb");
        this.url = jNews.optString("url");
        this.imgHQ = jNews.optString("immagineHQ");
		this.setIcona(jNews.optString("urlicona", null));

		JSONArray a = jNews.optJSONArray("immagini");
		// The array is copied element by element; getString throws if an element cannot be read as
		// a string.
		if(a!=null && a.length()>0){
			immagini = new String[a.length()];
			for(int i = 0; i<a.length(); i++){
				immagini[i] = a.getString(i);
			}
		}
		
		// opt returns the raw value, so the cast works only for an Integer or an absent key
		// (null). Any other stored type throws ClassCastException.
		this.idPadre = (Integer)jNews.opt("idPadre");
		this.ordine = (Integer)jNews.opt("ordine");
		this.permalink = jNews.optString("permalink");

        // The flag is set only when the key exists, so otherwise inEvidenza stays null. optBoolean
        // gives false for a value it cannot read as a boolean.
        if(jNews.has("inEvidenza")){
            this.inEvidenza = jNews.optBoolean("inEvidenza");
        }
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getStato() {
		return stato;
	}
	public void setStato(String stato) {
		this.stato = stato;
	}
	public String getCdCategoria() {
		return cdCategoria;
	}
	public void setCdCategoria(String cdCategoria) {
		this.cdCategoria = cdCategoria;
	}
	public Date getDataDa() {
		return dataDa;
	}
	public void setDataDa(Date dataDa) {
		this.dataDa = dataDa;
	}
	public Date getDataA() {
		return dataA;
	}
	public void setDataA(Date dataA) {
		this.dataA = dataA;
	}
	public int getIdEntita() {
		return idEntita;
	}
	public void setIdEntita(int idEntita) {
		this.idEntita = idEntita;
	}
	public String getCdBibl() {
		return cdBibl;
	}
	public void setCdBibl(String cdBibl) {
		this.cdBibl = cdBibl;
	}
	public String getTitolo() {
		return titolo;
	}
	public void setTitolo(String titolo) {
		this.titolo = titolo;
	}
	public String getRiepilogo() {
		return riepilogo;
	}
	public void setRiepilogo(String riepilogo) {
		this.riepilogo = riepilogo;
	}
	public String getTesto() {
		return testo;
	}
	public void setTesto(String testo) {
		this.testo = testo;
	}

	public String getIcona() {
		return icona;
	}

	public void setIcona(String icona) {
		this.icona = icona;
	}

	public String[] getImmagini() {
		return immagini;
	}



	public void setImmagini(String[] immagini) {
		this.immagini = immagini;
	}

	public Integer getIdPadre() {
		return idPadre;
	}



	public void setIdPadre(Integer idPadre) {
		this.idPadre = idPadre;
	}



	public Integer getOrdine() {
		return ordine;
	}



	public void setOrdine(Integer ordine) {
		this.ordine = ordine;
	}



	public String getPermalink() {
		return permalink;
	}

	public void setPermalink(String permalink) {
		this.permalink = permalink;
	}

	/**
	 * Indica se la news è in evidenza
	 */
	private Boolean inEvidenza;
	/**
	 * Permalink associato all'oggetto
	 */
	private String permalink;
	/**
	 * id della news padre
	 */
	private Integer idPadre;

	/**
	 * Returns the Boolean as stored, which may be null when the JSON lacked the key.
	 */
	public Boolean isInEvidenza() {
		return inEvidenza;
	}

	public void setInEvidenza(Boolean inEvidenza) {
		this.inEvidenza = inEvidenza;
	}

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImgHQ() {
        return imgHQ;
    }

    public void setImgHQ(String imgHQ) {
        this.imgHQ = imgHQ;
    }

	/**
	 * Blank input gives null. Any other string must match yyyy-MM-dd, or df.parse throws
	 * ParseException out of the constructor.
	 */
	private static Date str2date(String dateString) throws ParseException {
		return Strings.isBlank(dateString) ? null : df.parse(dateString);
	}

	private static Date str2time(String timeString) throws ParseException {
		// For example, "14:30:00" is longer than 5 characters, so it is cut to "14:30" and parsed
		// by tf into a Date that carries only that time of day.
		if(Strings.isBlank(timeString)){
			return null;
		} else {
			// keeps only "HH:mm", dropping seconds if present
			String str = timeString.length() > 5 ? timeString.substring(0, 5) : timeString;
			return tf.parse(str);
		}

	}
}
