/*
 * Builds a TLMGroup of a reader's movements, grouped first by movement type code and then by
 * library code. getMovements walks each INFO_UTE entry, turns its library messages into one
 * synthetic movement, then parses the MOV array of every MovementType.TYPE present through
 * getMovement. Type descriptions go into MovementType.TYPE through its static setDS, so they
 * outlive this call.
 */
package it.zalrotia.mylib.bean.parsers;

import android.app.Activity;

import it.zalrotia.andlib.SLog;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.bean.Capitoli;
import it.zalrotia.mylib.bean.Localization;
import it.zalrotia.mylib.bean.Movement;
import it.zalrotia.mylib.bean.MovementType;
import it.zalrotia.mylib.bean.readersituation.TLMGroup;
import it.zalrotia.mylib.control.Profile;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovementParser extends SitLetParser{
	

	private static final String
	MOV_TAG			= "MOV",

	INVENTARIO		= "INV",
	TITOLO			= "TIT",

	DT_INI			= "DT_INI",
	DT_FINE 		= "DT_FINE",

	ID_MOV			= "ID",

	CD_TIPO_MOV		= "TP",
	TIPO_MOV_DS     = "TP_DS",
	NUM_PREN		= "NUM_PREN",
	SCADUTO			= "SCADUTO",
	PROROGABILE		= "PROROGABILE",
	CANCELLABILE	= "CANC",
	PUNTO_RITIRO	= "PUNTO_RITIRO",
	PUNTO_CONSEGNA	= "PUNTO_CONSEGNA",

	STATO_MOV		= "STATO_MOV",
	STATO_MOV_DS    = "STATO_MOV_DS",
	MSG_BIB 		= "MSG_BIB",
	MSG				= "MSG",

	DS_BIB_ILL		= "DS_BIB_ILL",
    CAPITOLI 		= "CAPITOLI",
	DOWNLOAD		= "DOWNLOAD",
	RICEB			= "REGPB",

	INFOUTE_TAG 	= "INFO_UTE",

	DS 				= "DS";



	public static TLMGroup getMovements(JSONObject jObj, Activity activity) throws JSONException{
		TLMGroup tlmGroup = new TLMGroup();
		// A null or empty object yields an empty group rather than null, while a missing INFO_UTE
		// array below is outside the try and throws to the caller.
		if (jObj==null || jObj.length()==0){
			return tlmGroup;
		}
		JSONArray jArray = jObj.getJSONArray(INFOUTE_TAG);
		for (int i = 0; i < jArray.length(); i++) {
			try {
				JSONObject jLoc = jArray.getJSONObject(i);
				Localization loc = parseLoc(jLoc);

				String locID = loc.getId();
				String locCD = loc.getCd();

				if (Profile.isModActive(Profile.Module.MESSBIB) && jLoc.optString(MSG_BIB) != null &&
						!jLoc.optString(MSG_BIB).isEmpty()) {
					JSONArray array = jLoc.optJSONArray(MSG_BIB);
					// A newline goes before each message, so messages a and b give newline, a,
					// newline, b, stored as the title of a single movement.
					String mess = "";
					for (int j = 0; j < array.length(); j++) {
						mess += "\n" + array.getString(j);
					}
					MovementType.TYPE.setDS(MSG_BIB, activity.getString(R.string.msg_bib));
					TLMGroup.TypeGroup typeGroup = tlmGroup.get(MSG_BIB);
					if (typeGroup == null) {
						// TypeGroup and LocGroup are inner classes, so each is created through the
						// instance that will hold it, then stored under its code for later
						// lookups.
						typeGroup = Objects.requireNonNull(tlmGroup).new TypeGroup(MSG_BIB);
						tlmGroup.set(MSG_BIB, typeGroup);
					}
					TLMGroup.TypeGroup.LocGroup locGroup = typeGroup.get(locCD);
					if (locGroup == null) {
						locGroup = Objects.requireNonNull(typeGroup).new LocGroup(locCD, locID);
						typeGroup.set(locCD, locGroup);
					}
					Movement mov = new Movement();
					mov.setTitolo(mess);
					mov.setCdTipoMovimento(MSG_BIB);
					locGroup.movs.add(mov);
				}

				// per ogni tipo di movimento...
				for (MovementType.TYPE type : MovementType.TYPE.values()) {
					String typeCD = type.cd;
					// The message type is skipped because it was built above; a type object
					// lacking DS throws and ends the whole parse.
					if (!typeCD.equalsIgnoreCase(MSG_BIB) && jLoc.has(typeCD)) {
						JSONObject jType = jLoc.getJSONObject(typeCD);
						String typeDS = jType.getString(DS);
						MovementType.TYPE.setDS(typeCD, typeDS);

						// se ha dei movimenti..
						if (jType.has(MOV_TAG)) {

							// preparo nel gruppo lo spazio per il tipo in oggetto
							TLMGroup.TypeGroup typeGroup = tlmGroup.get(typeCD);
							// Groups are made only when MOV exists, so an empty MOV array still
							// leaves an empty LocGroup for this library.
							if (typeGroup == null) {
								typeGroup = Objects.requireNonNull(tlmGroup).new TypeGroup(typeCD);
								tlmGroup.set(typeCD, typeGroup);
							}
							TLMGroup.TypeGroup.LocGroup locGroup = typeGroup.get(locCD);
							if (locGroup == null) {
								locGroup = Objects.requireNonNull(typeGroup).new LocGroup(locCD, locID);
								typeGroup.set(locCD, locGroup);
							}
							JSONArray jMov = jType.getJSONArray(MOV_TAG);
							for (int k = 0; k < jMov.length(); k++) {
								Movement mov = getMovement(jMov.getJSONObject(k));
								if (mov != null) {
									// The enclosing type code replaces the TP value getMovement
									// read, so the movement's code matches the group it sits in.
									mov.setCdTipoMovimento(typeCD);
									locGroup.movs.add(mov);
								}
							}
						}
					}
				}
			} catch (Exception e) {
				SLog.e("Error parsing movement", e);
				// Returning here drops movements already gathered from earlier libraries, so
				// callers get null, not a partial group.
				return null;
			}
		}
		SLog.w("lunghezza: " + tlmGroup.getSize());
		return tlmGroup;
	}

	public static Movement getMovement(JSONObject jMov) throws JSONException {
		Movement mov = new Movement();
		try {
			// TP, ID and TIT are required; an absent one is caught below and null returned, which
			// getMovements skips. Other fields default to null, false or 0.
			mov.setCdTipoMovimento(jMov.getString(CD_TIPO_MOV));
			mov.setIdMovimento(jMov.getString(ID_MOV));

			mov.setTitolo(jMov.getString(TITOLO));
			mov.setStrInventario(jMov.optString(INVENTARIO, null));
			mov.isScaduto(jMov.optBoolean(SCADUTO, false));
			mov.isProrogabile(jMov.optBoolean(PROROGABILE, false));
			mov.isCancellabile(jMov.optBoolean(CANCELLABILE, false));
			mov.setDataFine(jMov.optString(DT_FINE, null));
			mov.setDataInizio(jMov.optString(DT_INI, null));
			mov.setPrenotazioni(jMov.optInt(NUM_PREN, 0));
			mov.setMessaggio(jMov.optString(MSG));
			mov.setPuntoRitiro(jMov.optString(PUNTO_RITIRO, null));
			mov.setPuntoConsegna(jMov.optString(PUNTO_CONSEGNA, null));
			mov.setDsTipoMovimento(jMov.optString(TIPO_MOV_DS, null));
			mov.setCdStatoMovimento(jMov.optString(STATO_MOV, null));
			mov.setDsStatoMovimento(jMov.optString(STATO_MOV_DS, null));
			mov.setLocDS(jMov.optString(DS_BIB_ILL, null));
			mov.setDownload(jMov.optString(DOWNLOAD, null));
			mov.isRiceb(jMov.optBoolean(RICEB, false));


			JSONArray jsonCapitoli = jMov.optJSONArray(CAPITOLI);
			// Chapters are set only for a non-empty array, so an absent or empty CAPITOLI leaves
			// the movement's chapters untouched.
			if(jsonCapitoli!=null && jsonCapitoli.length() > 0) {
				ArrayList<Capitoli> capitoliList = Capitoli.capitoliList(jMov.optJSONArray(CAPITOLI));
				mov.setCapitoli(capitoliList);
			}

		}catch(Exception e){
			SLog.e("Error parsing movement", e);
			mov = null;
		}
		return mov;
	}
}
