/*
 * Holds one reading suggestion with the same eight fields and weight banding as
 * MonografiaSuperiore, but without classes. It can be passed as a Parcel or turned into a Document
 * for display. The Parcel constructor and writeToParcel handle the eight fields in one order that
 * both sides must keep. asDocument copies the affinity derived from peso in place of the raw
 * weight and leaves the Document's classes unset.
 */
package it.zalrotia.mylib.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ReadSuggestion implements Parcelable {
	
	private String nome;
	private String titolo;
	private String autore;
	/**
	 * Raw weight; only getAffinity reads it, and the Document never receives it directly.
	 */
	private Integer peso;
	private String abstr;
	private Integer freqOpera;
	private String coverURL;
	private String idOpera;

  /**
   * Builds a {@link Document} instance with values copied from this, including the computed affinity.
   */
  public Document asDocument(){
  	// Copies name, title, author, abstract and cover URL, then adds the computed affinity;
  	// freqOpera and idOpera are not carried over.
  	Document doc = new Document();
  	doc.setName(this.nome);
  	doc.setTitle(this.titolo);
  	doc.setAuthor(this.autore);
  	doc.setAbstract(this.abstr);
  	doc.setCoverURL(this.coverURL);
  	doc.setAffinity(this.getAffinity());
  	return doc;
  }	

  public ReadSuggestion() {}
  
  public ReadSuggestion(Parcel in) {
    // This class's loader is passed to readValue for unmarshalling each value.
    ClassLoader cl = getClass().getClassLoader();
    
    // Reads follow writeToParcel's order: nome, titolo, autore, peso, abstr, freqOpera, coverURL,
    // idOpera. A reordering breaks the Integer casts or misplaces strings.
    this.nome = (String) in.readValue(cl);
    this.titolo = (String) in.readValue(cl);
    this.autore = (String) in.readValue(cl);
    this.peso = (Integer) in.readValue(cl);
    this.abstr = (String) in.readValue(cl);     
    this.freqOpera = (Integer) in.readValue(cl);
    this.coverURL = (String) in.readValue(cl);
    this.idOpera = (String) in.readValue(cl);		
    
  }

  @Override
  public int describeContents() {
    return 0;
  }
  
  @Override
	public void writeToParcel(Parcel dest, int i) {
    // writeValue stores a type tag with each value, so null fields round-trip as null.
    dest.writeValue(nome);
    dest.writeValue(titolo);
    dest.writeValue(autore);
    dest.writeValue(peso);
    dest.writeValue(abstr);
    dest.writeValue(freqOpera);
    dest.writeValue(coverURL);
    dest.writeValue(idOpera);
    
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
	 * Bands peso into 0–5: 400 or more gives 5, 200–399 gives 4, 100–199 gives 3, 75–99 gives 2
	 * and 50–74 gives 1. Anything below 50 or a null weight gives 0. For example, peso 80 passes
	 * the 75–99 test and gives 2.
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
	 * Required by Parcelable so that Android can rebuild instances through the Parcel constructor
	 * and create typed arrays.
	 */
	public static final Parcelable.Creator<ReadSuggestion> CREATOR = new Parcelable.Creator<ReadSuggestion>() {
    @Override
    public ReadSuggestion createFromParcel(Parcel in) {
      return new ReadSuggestion(in);
    }

    @Override
    public ReadSuggestion[] newArray(int size) {
      return new ReadSuggestion[size];
    }
  };
	
  public String getIdOpera() {
		return idOpera;
	}
	public void setIdOpera(String idOpera) {
		this.idOpera = idOpera;
	}
}
