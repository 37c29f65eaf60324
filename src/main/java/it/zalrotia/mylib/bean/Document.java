/*
 * Holds one catalogue record: bibliographic text fields, the location codes where it is held or
 * offered as an ebook, and lists of reading suggestions, upper monographs, comments, reviews,
 * links, catalogue cards and multi-lists. Fields are filled through setters and add methods. The
 * add methods create their list on first use, and addLoc and addLocEB keep only codes accepted by
 * Profile. The record crosses Android components as a Parcelable, so writeToParcel and the Parcel
 * constructor must handle the same fields in the same order, and a new field has to be added to
 * both at the same position.
 */
package it.zalrotia.mylib.bean;

import android.os.Parcel;
import android.os.Parcelable;

import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.control.Profile;

import java.util.ArrayList;
import java.util.List;

public class Document implements Parcelable {

	private String name;
	private String isbd;
	private String title;
	private String author;
	private String publisher;
	private String date;
	private String coverURL;

	/**
	 * Codice del tipo
	 */
	private String cdTipo;
	/**
	 * Descrizione del tipo
	 */
	private String dsTipo;
	private String classes;
	private String abstractDs;
	/**
	 * Location codes that Profile.hasLoc accepted through addLoc. The list stays null until the
	 * first addLoc or setLocs call.
	 */
	private List<String> locs;

	/**
	 * Location del'ebook
	 */
	private List<String> locsEB;

	/**
	 * Consigli lettura
	 */
	private List<ReadSuggestion> suggRead;

	/**
	 * Monografie superiori
	 */
	private List<MonografiaSuperiore> monSup;

	private Float rating;
	private List<Comment> comment;
	private List<String> review;
	private String permalink;
	private String sfx;
	private List<Link> link;

	private Integer affinity;

	private PartOf parteDi;

	private Long idList;

	private String note;

	private String anteprima;

	private Boolean pim;
	
	/**
	 * Defaults to false. It is a primitive, unlike the boxed Boolean pim, so the Parcel
	 * constructor unboxes the value it reads back.
	 */
	private boolean retrieved = false;

	private List<SchedaCat> schedaCat;

	private List<BiblioMultiListe> listeMulti;

	private DispoPolo dispoPolo;

	/**
	 * Rebuilds a Document from a Parcel written by writeToParcel, reading each field in exactly
	 * the order it was written. A mismatch would shift every following value and make the casts
	 * throw ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public Document(Parcel in) {
		// The class's own loader lets readValue, readList and readParcelable resolve the app's
		// Parcelable types, such as PartOf and DispoPolo.
		ClassLoader cl = getClass().getClassLoader();
		this.name = (String) in.readValue(cl);
		this.isbd = (String) in.readValue(cl);
		this.title = (String) in.readValue(cl);
		this.author = (String) in.readValue(cl);
		this.publisher = (String) in.readValue(cl);
		this.date = (String) in.readValue(cl);
		this.coverURL = (String) in.readValue(cl);
		this.cdTipo = (String) in.readValue(cl);
		this.dsTipo = (String) in.readValue(cl);
		this.classes = (String) in.readValue(cl);
		this.abstractDs = (String) in.readValue(cl);
		this.locs = in.createStringArrayList();
		this.locsEB = in.createStringArrayList();
		// readList fills an existing list, so a new ArrayList is created before each call.
		this.suggRead = new ArrayList<ReadSuggestion>();
		in.readList(this.suggRead, cl);
		this.monSup = new ArrayList<MonografiaSuperiore>();
		in.readList(this.monSup, cl);
		// A Float is a platform type, so a null class loader is enough here.
		this.rating = (Float) in.readValue(null);
		// createTypedArrayList builds each element with that class's CREATOR, matching
		// writeTypedList in writeToParcel.
		this.comment = in.createTypedArrayList(Comment.CREATOR);
		this.review = in.createStringArrayList();
		this.permalink = (String) in.readValue(cl);
		this.sfx = (String) in.readValue(cl);
		this.link = in.createTypedArrayList(Link.CREATOR);
		// The value is cast and then auto-unboxed into the primitive field. writeToParcel always
		// writes it boxed from a primitive, so it is never null here.
		this.retrieved = (Boolean) in.readValue(cl);
		this.affinity = (Integer) in.readValue(cl);
		this.parteDi = (PartOf) in.readParcelable(cl);
		this.idList = (Long) in.readValue(cl);
		this.note = (String) in.readValue(cl);
		this.anteprima = (String) in.readValue(cl);
		this.pim = (Boolean) in.readValue(cl);
		this.schedaCat = in.createTypedArrayList(SchedaCat.CREATOR);
		this.listeMulti = in.createTypedArrayList(BiblioMultiListe.CREATOR);
		this.dispoPolo = (DispoPolo) in.readParcelable(cl);
	}

	public Document() {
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
	public void writeToParcel(Parcel out, int flags) {
		// writeValue records a type tag with each value, so null strings and boxed numbers survive
		// the round trip and come back through readValue in the constructor.
		out.writeValue(this.name);
		out.writeValue(this.isbd);
		out.writeValue(this.title);
		out.writeValue(this.author);
		out.writeValue(this.publisher);
		out.writeValue(this.date);
		out.writeValue(this.coverURL);
		out.writeValue(this.cdTipo);
		out.writeValue(this.dsTipo);
		out.writeValue(this.classes);
		out.writeValue(this.abstractDs);
		// Each list uses the write method paired with its read in the constructor: writeStringList
		// with createStringArrayList, writeList with readList, and writeTypedList with
		// createTypedArrayList.
		out.writeStringList(this.locs);
		out.writeStringList(this.locsEB);
		out.writeList(this.suggRead);
		out.writeList(this.monSup);
		out.writeValue(this.rating);
		out.writeTypedList(this.comment);
		out.writeStringList(this.review);
		out.writeValue(this.permalink);
		out.writeValue(this.sfx);
		out.writeTypedList(this.link);

		out.writeValue(this.retrieved);

		out.writeValue(this.affinity);
		// flags are passed on to the nested Parcelables, which the constructor reads back with
		// readParcelable and the class loader.
		out.writeParcelable(this.parteDi, flags);

		out.writeValue(this.idList);
		out.writeValue(this.note);
		out.writeValue(this.anteprima);
		out.writeValue(this.pim);

		out.writeTypedList(this.schedaCat);

		out.writeTypedList(this.listeMulti);

		out.writeParcelable(this.dispoPolo, flags);
	}

	/**
	 * Android uses this factory to rebuild Documents from a Parcel, and it delegates to the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<Document> CREATOR = new Parcelable.Creator<Document>() {

		// Create an instance of this Class passing the reference to
		// Parcel as an argument
		@Override
		public Document createFromParcel(Parcel in) {
			return new Document(in);
		}

		// Create an array of this Class
		@Override
		public Document[] newArray(int size) {
			return new Document[size];
		}

	};

	// GETTERs and SETTERs =======================================================
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIsbd() {
		return this.isbd;
	}

	public void setIsbd(String isbd) {
		this.isbd = isbd;
	}

	/**
	 * Extracts the title from an ISBD string by cutting it at the first of the separators " / "
	 * and ". - ", then removing every asterisk. "Title / Author. - Place" has " / " first, so it
	 * gives "Title". "A. - B / C" is cut at ". - " and gives "A". A string with neither separator
	 * is kept whole, and blank input returns an empty string.
	 */
	public static String getTitleFromISBD(String isbd) {
		String title = "";
		if (Strings.isBlank(isbd)) {
			return "";
		}

		// '/ ' => primo
		int i1 = isbd.indexOf(" / ");
		// '. - ' => secondo
		int i2 = isbd.indexOf(". - ");

		// When both separators occur, the cut is made at whichever comes earlier; when only one
		// occurs, the cut is made there.
		if (i1 >= 0) {
			if (i2 >= 0 && i2 < i1) {
				isbd = isbd.substring(0, i2);
			}
			else {
				isbd = isbd.substring(0, i1);
			}
		}
		else if (i2 >= 0) {
			isbd = isbd.substring(0, i2);
		}
		title = isbd.replaceAll("\\*", "");
		return title;
	}

	/**
	 * Overwrites the isbd field itself with the extracted title, so the full ISBD text is no
	 * longer held afterwards.
	 */
	public void titleFromISBD() {
		this.isbd = getTitleFromISBD(this.isbd);
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		// Asterisks are stripped here in the same way as in getTitleFromISBD.
		this.title = title.replaceAll("[*]", "");
	}

	public String getAuthor() {
		return this.author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getPublisher() {
		return this.publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getDate() {
		return this.date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getCoverURL() {
		return coverURL;
	}

	public void setCoverURL(String cover) {
		this.coverURL = cover;
	}

	public String getClasses() {
		return this.classes;
	}

	public void setClasses(String classes) {
		this.classes = classes;
	}

	public String getCdTipo() {
		return cdTipo;
	}

	public void setCdTipo(String cdTipo) {
		this.cdTipo = cdTipo;
	}

	public String getDsTipo() {
		return dsTipo;
	}

	public void setDsTipo(String dsTipo) {
		this.dsTipo = dsTipo;
	}

	public String getAbstract() {
		return this.abstractDs;
	}

	public void setAbstract(String abstractDs) {
		this.abstractDs = abstractDs;
	}

	public List<String> getLocs() {
		return this.locs;
	}

	public void setLocs(List<String> locs) {
		this.locs = locs;
	}

	/**
	 * The list is created on any call, but a code is stored only if Profile.hasLoc accepts it. A
	 * Document can therefore end up with an empty, non-null locs list.
	 */
	public void addLoc(String locCd) {
		if (this.locs == null) {
			this.locs = new ArrayList<String>();
		}

		if (Profile.hasLoc(locCd)) {
			this.locs.add(locCd);
		}
	}

	/**
	 * Depends only on locsEB being non-null, so an empty list still counts as an ebook.
	 */
	public boolean isEBook() {
		return this.locsEB != null;
	}

	public List<String> getLocsEB() {
		return locsEB;
	}

	public void setLocsEB(List<String> locsEB) {
		this.locsEB = locsEB;
	}

	/**
	 * Keeps the code when it equals the profile's cdPolo or is one of its systems or locations.
	 * The list is created before that check, so any call, even with a rejected code, makes
	 * isEBook() return true.
	 */
	public void addLocEB(String locEBCd) {
		if (this.locsEB == null) {
			this.locsEB = new ArrayList<String>();
		}
		if (Profile.cdPolo().equals(locEBCd) || Profile.hasSystem(locEBCd) || Profile.hasLoc(locEBCd)) {
			this.locsEB.add(locEBCd);
		}
	}

	public List<ReadSuggestion> getSuggRead() {
		return suggRead;
	}

	public void setSuggRead(ArrayList<ReadSuggestion> suggRead) {
		this.suggRead = suggRead;
	}

	/**
	 * True only when the list exists and holds at least one element. The other has methods follow
	 * the same rule for their own lists.
	 */
	public boolean hasSuggRead() {
		return this.suggRead != null && this.suggRead.size() > 0;
	}
	
	public void addSuggRead(ReadSuggestion suggRead) {
		if (this.suggRead == null) {
			this.suggRead = new ArrayList<ReadSuggestion>();
		}
		this.suggRead.add(suggRead);
	}

	public List<MonografiaSuperiore> getMonSup() {
		return monSup;
	}

	public void setMonSup(ArrayList<MonografiaSuperiore> monSup) {
		this.monSup = monSup;
	}

	public boolean hasMonSup() {
		return this.monSup != null && this.monSup.size() > 0;
	}

	public void addMonSup(MonografiaSuperiore monSup) {
		if (this.monSup == null) {
			this.monSup = new ArrayList<MonografiaSuperiore>();
		}
		this.monSup.add(monSup);
	}

	public Float getRating() {
		return rating;
	}

	public void setRating(Float rating) {
		this.rating = rating;
	}

	public List<Comment> getComment() {
		return comment;
	}

	public void setComment(ArrayList<Comment> comment) {
		this.comment = comment;
	}

	public void addComment(Comment comment) {
		if (this.comment == null) {
			this.comment = new ArrayList<Comment>();
		}
		this.comment.add(comment);
	}

	public boolean hasComment() {
		return this.comment != null && this.comment.size() > 0;
	}

	public List<String> getReview() {
		return review;
	}

	public void setReview(ArrayList<String> review) {
		this.review = review;
	}

	public boolean hasReview() {
		return this.review != null && this.review.size() > 0;
	}

	public void addReview(String review) {
		if (this.review == null) {
			this.review = new ArrayList<String>();
		}
		this.review.add(review);
	}

	public String getPermalink() {
		return permalink;
	}

	public void setPermalink(String permalink) {
		this.permalink = permalink;
	}

	public String getSfx() {
		return sfx;
	}

	public void setSfx(String sfx) {
		this.sfx = sfx;
	}

	public List<Link> getLink() {
		return link;
	}

	public void setLink(ArrayList<Link> link) {
		this.link = link;
	}

	public void addLink(Link link) {
		if (this.link == null) {
			this.link = new ArrayList<Link>();
		}
		this.link.add(link);
	}

	public boolean hasLink() {
		return this.link != null && this.link.size() > 0;
	}

	public Long getIdList() {
		return idList;
	}

	public void setIdList(Long idList) {
		this.idList = idList;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
	
	public boolean isRetrieved() {
		return retrieved;
	}
	
	public void setRetrieved(boolean r) {
		this.retrieved = r;
	}

	public void setAffinity(Integer affinity) {
		this.affinity = affinity;
	}

	public Integer getAffinity() {
		return this.affinity;
	}

	public void setParteDi(PartOf parteDi) {
		this.parteDi = parteDi;
	}

	public PartOf getParteDi() {
		return this.parteDi;
	}

	public List<SchedaCat> getSchedaCat() {
		return this.schedaCat;
	}

	public void setSchedaCat(ArrayList<SchedaCat> sc) {
		this.schedaCat = sc;
	}
	
	public void addSchedaCat(SchedaCat sc) {
		if (this.schedaCat == null) {
			this.schedaCat = new ArrayList<SchedaCat>();
		}
		this.schedaCat.add(sc);
	}

	public boolean hasSchedaCat() {
		return this.schedaCat != null && this.schedaCat.size() > 0;
	}

	public List<BiblioMultiListe> getBiblioMultiListe() {
		return listeMulti;
	}

	public void setBiblioMultiListe(ArrayList<BiblioMultiListe> listeMulti) {
		this.listeMulti = listeMulti;
	}

	public void addBiblioMultiListe(BiblioMultiListe listaMulti) {
		if (listeMulti == null) {
			listeMulti = new ArrayList<BiblioMultiListe>();
		}
		this.listeMulti.add(listaMulti);
	}

	public boolean hasBiblioMultiListe() {
		return this.listeMulti != null && this.listeMulti.size() > 0;
	}
	
	public void setDispoPolo(DispoPolo dispoPolo) {
		this.dispoPolo = dispoPolo;
	}
	
	public DispoPolo getDispoPolo() {
		return this.dispoPolo;
	}

	public Boolean getPim() {
		return this.pim;
	}

	public void setPim(Boolean pim) {
		this.pim = pim;
	}

	public String getAnteprima() {
		return this.anteprima;
	}

	public void setAnteprima(String anteprima) {
		this.anteprima = anteprima;
	}

}
