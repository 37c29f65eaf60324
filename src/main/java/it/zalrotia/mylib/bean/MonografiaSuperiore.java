/*
 * Holds one ranked work (name, title, author, weight, abstract, frequency, cover URL, work id and
 * classes) so it can cross Android component boundaries as a Parcel and be turned into a Document
 * for display. The Parcel constructor and writeToParcel handle the nine fields in one fixed order,
 * and both sides must keep it. The weight peso feeds getAffinity, and asDocument copies that 0–5
 * score into the Document instead of the raw weight.
 */
package it.zalrotia.mylib.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class MonografiaSuperiore implements Parcelable {
	
	private String nome;
	private String titolo;
	private String autore;
	/**
	 * Raw weight and the only input to getAffinity; asDocument does not copy it directly.
	 */
	private Integer peso;
	private String abstr;
	/**
	 * freqOpera and idOpera travel through the Parcel but are not set on the Document that
	 * asDocument builds.
	 */
	private Integer freqOpera;
	private String coverURL;
	private String idOpera;
	private String classes;

  /**
   * Builds a {@link Document} instance with values copied from this, including the computed affinity.
   */
  public Document asDocument(){
  	// Copies six values: name, title, author, abstract, cover URL and classes, plus the computed
  	// affinity.
  	Document doc = new Document();
  	doc.setName(this.nome);
  	doc.setTitle(this.titolo);
  	doc.setAuthor(this.autore);
  	doc.setAbstract(this.abstr);
  	doc.setCoverURL(this.coverURL);
    doc.setClasses(this.classes);
  	doc.setAffinity(this.getAffinity());
   return doc;
  }	
	
 public MonografiaSuperiore() {}
  
  public MonografiaSuperiore(Parcel in) {
    // This class's loader is handed to each readValue call, which uses it when unmarshalling typed
    // values.
    ClassLoader cl = getClass().getClassLoader();
    
    // Reads must follow writeToParcel's order exactly: nome, titolo, autore, peso, abstr,
    // freqOpera, coverURL, idOpera, classes. A reordering would shift values into the wrong fields
    // or fail a cast.
    this.nome = (String) in.readValue(cl);
    this.titolo = (String) in.readValue(cl);
    this.autore = (String) in.readValue(cl);
    this.peso = (Integer) in.readValue(cl);
    this.abstr = (String) in.readValue(cl);     
    this.freqOpera = (Integer) in.readValue(cl);
    this.coverURL = (String) in.readValue(cl);
    this.idOpera = (String) in.readValue(cl);		
    this.classes = (String) in.readValue(cl);
    
  }

  @Override
  public int describeContents() {
    return 0;
  }
  
  @Override
	public void writeToParcel(Parcel dest, int i) {
    // writeValue tags each value with its type, so a null field is written as null and read back
    // as null.
    dest.writeValue(nome);
    dest.writeValue(titolo);
    dest.writeValue(autore);
    dest.writeValue(peso);
    dest.writeValue(abstr);
    dest.writeValue(freqOpera);
    dest.writeValue(coverURL);
    dest.writeValue(idOpera);
    dest.writeValue(classes);
  }	
  
  public String getNome() {
		return nome;
	}
	public void setNome(String nome) {
		this.nome = nome;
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
	
	public Integer getPeso() {
		return peso;
	}
	public void setPeso(Integer peso) {
		this.peso = peso;
	}
	
	public String getAbstr() {
		return abstr;
	}
	public void setAbstr(String abstr) {
		this.abstr = abstr;
	}
	
	public Integer getFreqOpera() {
		return freqOpera;
	}
	public void setFreqOpera(Integer freqOpera) {
		this.freqOpera = freqOpera;
	}
  public String getCoverURL() {
		return coverURL;
	}
	public void setCoverURL(String coverURL) {
		this.coverURL = coverURL;
	}
	
	/**
	 * Maps peso to a band. 400 or more gives 5, 200–399 gives 4, 100–199 gives 3, 75–99 gives 2
	 * and 50–74 gives 1. Anything under 50, including negatives and null, stays 0. For example,
	 * peso 150 fails the first two tests and gives 3.
	 */
	public int getAffinity(){
		int affinity = 0;
		
		if (peso!=null){
		    if(peso >= 400){
		    	affinity = 5;
		    } else if(peso >=200 && peso<400){
		    	affinity = 4;
		    } else if(peso >=100 && peso<200){
		    	affinity = 3;
		    } else if(peso >=75 && peso<100){
		    	affinity = 2;
		    } else if(peso >=50 && peso<75){
		    	affinity = 1;
		    }
		}
		
		return affinity;
	}
	
	/**
	 * Parcelable requires this static CREATOR. Android uses it to rebuild instances through the
	 * Parcel constructor and to size typed arrays.
	 */
	public static final Parcelable.Creator<MonografiaSuperiore> CREATOR = new Parcelable.Creator<MonografiaSuperiore>() {
    @Override
    public MonografiaSuperiore createFromParcel(Parcel in) {
      return new MonografiaSuperiore(in);
    }

    @Override
    public MonografiaSuperiore[] newArray(int size) {
      return new MonografiaSuperiore[size];
    }
  };
	
  public String getIdOpera() {
		return idOpera;
	}
	public void setIdOpera(String idOpera) {
		this.idOpera = idOpera;
	}
	
	public String getClasses() {
		return classes;
	}

	public void setClasses(String classes) {
		this.classes = classes;
	}
}
