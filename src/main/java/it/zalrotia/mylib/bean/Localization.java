/*
 * Holds a library location's code, description, contact details, coordinates and images, filled
 * from a JSON object, from a Parcel or from a cd=ds text file. Coordinates are kept twice: as
 * scaled integers in latitude and longitude, which distanceFrom uses, and as raw doubles in
 * latitude2 and longitude2. writeToParcel and the Parcel constructor share a fixed order that
 * carries only part of the fields. loadFromFile and writeToFile share a one-line-per-entry format
 * that keeps only cd and ds.
 */
package it.zalrotia.mylib.bean;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container for localization information
 *
 */
public class Localization implements Parcelable {
	
	private String id; 					//optional
	private String cd;					//localization code
	private String ds;					//localization description
	private String link;				//localization more information
	private String via;					//localization address
	private String cap;					//localization cap
	private String citta;				//localization city
	private String provincia;			//localization province
	private String telefono;			//localization telefono
	private String eMail ;				//localization e-mail
	private String eMailSuggerimenti ;	//localization e-mail suggerimenti
	private String eMailRichieste ;		//localization e-mail richieste
	private String eMailRiproduzioni ;	//localization e-mail riproduzioni
	private Integer latitude;			//localization latitude (degrees * 10^6)
	private Integer longitude;			//localization longitude (degrees * 10^6)
	private Double latitude2;			//localization latitude2
	private Double longitude2;			//localization longitude2
	private String[] images;			//array of images
	private String html;				//localization html card
	private String permalink;

	// costante per il calcolo della distanza
	private double EARTH_RADIOUS = 6372.795477598;
	
	public Localization() {
	}

	public Localization(String cd) {
		this.cd = cd;
	}

	public Localization(String id, String cd, String ds) {
		this.id = id;
		this.cd = cd;
		this.ds = ds;
	}
	
	/**
	 * cd and ds are required and throw JSONException when missing. The three extra e-mail fields
	 * become null when absent, and the other strings fall back to empty strings.
	 */
	public Localization(JSONObject jLoc) throws JSONException {
		cd 			= jLoc.getString("cd");
		ds			= jLoc.getString("ds");
		link 		= jLoc.optString("info");
		via 		= jLoc.optString("via");
		cap 		= jLoc.optString("cap");
		citta 		= jLoc.optString("citta");
		provincia 	= jLoc.optString("provincia");
		telefono 	= jLoc.optString("telefono");
		eMail		= jLoc.optString("email");
		eMailSuggerimenti = jLoc.optString("emailAcquisti", null);
		eMailRichieste = jLoc.optString("emailPrestiti", null);
		eMailRiproduzioni = jLoc.optString("emailCopie", null);
		// The text is parsed as a float, scaled by 10^6 and truncated by intValue, so "45.5"
		// becomes 45500000. Text that is not a number makes Float.valueOf throw
		// NumberFormatException out of this constructor.
		String s = jLoc.optString("latitudine");
		if (Strings.isNotBlank(s)) {
			Double latitude = Float.valueOf(s) * Math.pow(10,6);
			this.latitude = latitude.intValue();
		}
		s = jLoc.optString("longitudine");
		if (Strings.isNotBlank(s)) {
			Double longitude = Float.valueOf(s) * Math.pow(10,6);
			this.longitude = longitude.intValue();
		}
		// The same keys are read again as doubles; optDouble gives NaN when a key is missing or
		// not numeric.
		latitude2		= jLoc.optDouble("latitudine");
		longitude2		= jLoc.optDouble("longitudine");
		JSONArray jImages = jLoc.optJSONArray("immagini");
		// A non-empty immagini array wins; otherwise the single url_image value is used.
		if (jImages != null && jImages.length() > 0) {
			images = new String[jImages.length()];
			for (int j = 0; j < jImages.length(); j++) {
				images[j] = jImages.getString(j);
			}
		} else {							// se c'è un campo url_image viene messo in images
			String sImage = jLoc.optString("url_image");
			if (sImage != null) {
				images = new String[1];
				images[0] = sImage;
			}
		}
		html 		= jLoc.optString("html");
		permalink 	= jLoc.optString("permalink");
	}

	public Localization(Parcel in){
		// Reads must mirror the order in writeToParcel. Only id through longitude2 and images
		// travel, so the three extra e-mail fields, html and permalink come back null after
		// unparceling.
		ClassLoader cl = getClass().getClassLoader();
		id 			= (String)in.readValue(cl);
		cd 			= (String)in.readValue(cl);
		ds 			= (String)in.readValue(cl);
		link 		= (String)in.readValue(cl);
		via 		= (String)in.readValue(cl);
		cap 		= (String)in.readValue(cl);
		citta 		= (String)in.readValue(cl);
		provincia 	= (String)in.readValue(cl);
		telefono 	= (String)in.readValue(cl);
		eMail 		= (String)in.readValue(cl);
		latitude 	= (Integer)in.readValue(cl);
		longitude 	= (Integer)in.readValue(cl);
		latitude2 	= (Double)in.readValue(cl);
		longitude2 	= (Double)in.readValue(cl);
		images		= in.createStringArray();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(id);
		dest.writeValue(cd);
		dest.writeValue(ds);
		dest.writeValue(link);
		dest.writeValue(via);
		dest.writeValue(cap);
		dest.writeValue(citta);
		dest.writeValue(provincia);
		dest.writeValue(telefono);
		dest.writeValue(eMail);
		dest.writeValue(latitude);
		dest.writeValue(longitude);
		dest.writeValue(latitude2);
		dest.writeValue(longitude2);
		dest.writeStringArray(images);
	}

	/**
	 * Parses lines of the form cd=ds into Localization objects with a null id and replaces the
	 * caller's list with them. Lines without '=' are skipped, and for "a=b=c" only "a" and "b" are
	 * kept. The list is cleared only after every line has been read, so an exception, such as a
	 * line "a=" whose split has no second part, is only logged and leaves the list unchanged.
	 */
	public static void loadFromFile(List<Localization> localizations, FileInputStream fis) {
		InputStreamReader stream = new InputStreamReader(fis);
		BufferedReader reader = new BufferedReader(stream);
		List<Localization> result = new ArrayList<Localization>();
		try {
			for (String line; (line = reader.readLine()) != null;) {
				if (line.indexOf("=") >= 0) {
					String cd = line.split("=")[0];
					String ds = line.split("=")[1];
					result.add(new Localization(null, cd, ds));
				}
			}
			localizations.clear();
			localizations.addAll(result);
			reader.close();
		} catch (Exception e) {
			SLog.e(e);
		}
	}

	/**
	 * Writes one cd=ds line per entry with the platform line separator, the format loadFromFile
	 * reads back. Closing the writer also closes fos.
	 */
	public static void writeToFile(List<Localization> localizations, FileOutputStream fos) {
		OutputStreamWriter stream 	= new OutputStreamWriter(fos);
		BufferedWriter writer		= new BufferedWriter(stream);
		String sep = System.getProperty("line.separator");
		try {
			for (Localization loc : localizations) {
				writer.write(loc.getCd() + "=" + loc.getDs() + sep);
			}
			writer.flush();
			writer.close();
		} catch (Exception e) {
			SLog.e(e);
		}
	}

	/**
	 * Builds a two-line address: via, then "cap citta (provincia)". cap and provincia appear only
	 * with a non-blank citta, and the newline appears only when both via and citta are present.
	 * With via V, cap C, citta T and provincia P the result is "V\nC T (P)"; with all fields blank
	 * it is empty.
	 */
	public String getIndirizzo() {
		StringBuilder sb = new StringBuilder();
		if (Strings.isNotBlank(via)) {
			sb.append(via);
			if (Strings.isNotBlank(citta))
				sb.append("\n");
		}
		if (Strings.isNotBlank(citta)) {
			if (Strings.isNotBlank(cap)) {
				sb.append(cap);
				sb.append(" ");
			}
			sb.append(citta);
			if (Strings.isNotBlank(provincia)) {
				sb.append(" (");
				sb.append(provincia);
				sb.append(")");
			}
		}
		return sb.toString();
	}
	
	public String getId() {
		return id;
	}

	public String getCd() {
		return cd;
	}

	public String getDs() {
		return ds;
	}

	public String getLink() {
		return link;
	}

	public String getVia() {
		return via;
	}

	public String getCap() {
		return cap;
	}

	public String getCitta() {
		return citta;
	}

	public String getProvincia() {
		return provincia;
	}

	public String getTelefono() {
		return telefono;
	}

	public String getEMail() {
		return eMail;
	}

	public String geteMailSuggerimenti() {
		return eMailSuggerimenti;
	}

	public String geteMailRichieste() {
		return eMailRichieste;
	}

	public String geteMailRiproduzioni() {
		return eMailRiproduzioni;
	}

	public Integer getLatitude() {
		return latitude;
	}

	public Integer getLongitude() {
		return longitude;
	}

	public Double getLatitude2() {
		return latitude2;
	}

	public Double getLongitude2() {
		return longitude2;
	}

	public String[] getImages() {
		return images;
	}

	public String getHtml() {
		return html;
	}
	
	public String getPermalink() {
		return permalink;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Takes degrees from the Location and uses the double overload. On this object, only the
	 * integer fields latitude and longitude take part, not latitude2 and longitude2.
	 */
	public double distanceFrom(Location loc) {
		return distanceFrom(Double.valueOf(loc.getLatitude()), Double.valueOf(loc.getLongitude()));
	}

	public double distanceFrom(Double lat, Double lon) {
		double Kcoefficient = 0;
		// Returns -1.0 as a sentinel when either point lacks a coordinate.
		if (getLatitude() == null || getLongitude() == null || lat == null || lon == null)
			return -1.0;
		// stored coordinates are degrees * 10^6
		double lambda1 = (((getLatitude().intValue() / 1e6) * Math.PI) / 180);
		double fi1 = (((getLongitude().intValue() / 1e6) * Math.PI) / 180);
		double lambda2 = ((lat * Math.PI) / 180);
		double fi2 = ((lon * Math.PI) / 180);
		double fi = Math.abs(fi1 - fi2);
		// Uses the spherical law of cosines, with lambda holding latitudes and fi longitudes in
		// radians. The central angle is acos(sin lat1 sin lat2 + cos lat1 cos lat2 cos dLon), and
		// the distance is that angle times EARTH_RADIOUS, in the same unit. Identical points give
		// acos(1) = 0.
		Kcoefficient = Math.acos(Math.sin(lambda2) * Math.sin(lambda1) + Math.cos(lambda2) * Math.cos(lambda1) * Math.cos(fi));
		return EARTH_RADIOUS * Kcoefficient;
	}

	public static final Parcelable.Creator<Localization> CREATOR = new Parcelable.Creator<Localization>() {
        public Localization createFromParcel(Parcel in) {
            return new Localization(in);
        }

        public Localization[] newArray(int size) {
       	 return new Localization[size];
       }
	};

}
