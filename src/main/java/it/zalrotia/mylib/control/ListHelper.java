package it.zalrotia.mylib.control;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.control.interactor.InteractorFav;
import it.zalrotia.mylib.interfaces.WSCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Local favourites list, stored in SQLite and kept per username. A null username always maps to
 * GUEST. Changes to GUEST rows are never sent to the web service.
 */
public class ListHelper {

	private SQLHelper helper;
	private SQLiteDatabase sql;
	public static final String GUEST = "guest";

	public boolean READABLE = true;
	public boolean WRITABLE = false;

	public ListHelper(Context c) {
		helper = new SQLHelper(c);
	}

	/**
	 * A writable request reopens the database if the current handle is read-only. A readable
	 * request reuses any open handle, whether read-only or writable.
	 */
	public void open(boolean readable) {
		if (readable) {
			if (sql == null || !sql.isOpen())
				sql = helper.getReadableDatabase();
		} else if (sql == null || !sql.isOpen() || sql.isReadOnly())
			sql = helper.getWritableDatabase();
	}

	public void close() {
		if (sql != null && sql.isOpen())
			sql.close();
		helper.close();
	}

	public int size() {
		return size(Credentials.getUsername());
	}
	
	public int size(String username) {
		open(READABLE);

		// The count query returns exactly one row, so moveToFirst normally succeeds. The 0
		// fallback covers a cursor with no rows.
		Cursor c = sql.query(SQLHelper.TABLE_TITOLI, new String[] { "count(iddoc)" }, "username = ?",
				new String[] { (username != null) ? username : GUEST }, null, null, "id");

		try {
			if (c.moveToFirst()) {
				return c.getInt(0);
			} else {
				return 0;
			}
		} finally {
			c.close();
		}
	}

	public List<Document> getList() {
		return getList(Credentials.getUsername());
	}
	
	public List<Document> getList(String username) {
		open(READABLE);

		Cursor c = sql.query(SQLHelper.TABLE_TITOLI, null, "username = ?",
				new String[] { (username != null) ? username : GUEST }, null,
				null, "id");

		try {
			return build(c);
		} finally {
			c.close();
		}
	}

	public Document getFromList(String docName) {
		return getFromList(docName, Credentials.getUsername());
	}


	public Document getFromList(String docName, String username) {
		open(READABLE);

		Cursor c = sql.query(SQLHelper.TABLE_TITOLI, null, "iddoc = ? AND username = ?", new String[] {docName,
				(username != null) ? username : GUEST }, null, null, null);

		if (c != null)
			try {
				if (c.moveToFirst()) {
					// build() skips rows with a null titolo or iddoc, so for such a row the
					// list is empty and null is returned.
					List<Document> found = build(c);
					if (!found.isEmpty())
						return found.get(0);
				}
			} finally {
				if (c != null)
					c.close();
			}
		return null;
	}

	/**
	 * Aggiunge il documento alla lista Preferiti, se ancora non c'è, 
	 * e lo sincronizza col WS<br/>
	 * 
	 * @param doc Documento da aggiungere a Preferiti
	 * 
	 * @return boolean Indica se l'operazione ha avuto successo o meno
	 */
	public boolean addToList(Document doc, boolean sync) {
		return addToList(doc, Credentials.getUsername(), sync);
	}
	
	public boolean addToList(Document doc, String username, boolean sync) {
		return addToList(new Document[] { doc }, username, sync);
	}
	
	public boolean addToList(Document[] aDoc, boolean sync) {
		return addToList(aDoc, Credentials.getUsername(), sync);
	}

	/**
	 * Aggiunge ad array di documenti alla lista Preferiti, 
	 * salvo ci siano ancora, 
	 * e li sincronizza col WS<br/>
	 * 
	 * @param aDoc Array documenti da aggiungere a Preferiti
	 * 
	 * @return boolean Indica se l'operazione ha avuto successo o meno
	 */
	public boolean addToList(Document[] aDoc, String username, boolean sync) {
		// A document whose iddoc is already stored is skipped. Its idList is left unchanged and it
		// is not synced.
		open(WRITABLE);

		if (username == null)
			username = GUEST;

		Document tempDoc;
		
		List<String> listToSync = new ArrayList<String>();
		
		for (int i = 0, max = aDoc.length; i < max; i++) {
			tempDoc = aDoc[i];
			if (tempDoc.getName() != null) {				
				// The lookup uses the username argument to decide whether the document already
				// exists.
				Long listId = getId(tempDoc.getName(), username);
				if (listId==null) 
				{
					ContentValues values = new ContentValues();
					values.put("titolo", tempDoc.getTitle());
					values.put("autore", tempDoc.getAuthor());
					values.put("note", tempDoc.getNote());
					values.put("urlCover", tempDoc.getCoverURL());
					values.put("editore", tempDoc.getPublisher());
					values.put("anno", tempDoc.getDate());
					values.put("iddoc", tempDoc.getName());
					values.put("username", username);
					values.put("cdTipo", tempDoc.getCdTipo());
					listId = sql.insert(SQLHelper.TABLE_TITOLI, null, values);
					// insert restituisce -1 in caso di errore
					if (listId >= 0) {
						tempDoc.setIdList(listId);
						listToSync.add(tempDoc.getName());
					}
				}
			}
		}

		if (sync) {
			// Guest favourites stay local. Sync is asynchronous and its result is ignored through
			// WSCallback.Empty.
			if (!listToSync.isEmpty() && !username.equals(GUEST)) {
				String[] strToSync = listToSync.toArray(new String[0]);
				InteractorFav.add(strToSync, new WSCallback.Empty());
			}
		}
		
		return true;
	}

	/**
	 * Elimina il documento dalla lista Preferiti 
	 * e lo sincronizza col WS<br/>
	 * 
	 * @param doc Documento da eliminare da Preferiti
	 * 
	 * @return boolean Indica se l'operazione ha avuto successo o meno
	 */
	public boolean removeFromList(Document doc, boolean sync) {
		return removeFromList(doc, Credentials.getUsername(), sync);
	}
	
	public boolean removeFromList(Document doc, String username, boolean sync) {
		return removeFromList(new Document[] { doc }, username, sync);
	}

	public boolean removeFromList(Document[] aDoc, boolean sync) {
		return removeFromList(aDoc, Credentials.getUsername(), sync);
	}
	
	public boolean removeFromList(Document[] aDoc, String username, boolean sync) {
		open(WRITABLE);

		if (username == null)
			username = GUEST;
		
		Document tempDoc;

		List<String> listToSync = new ArrayList<String>();
		
		boolean resultFlush = false;
		
		StringBuilder sb = new StringBuilder();
		// There is one placeholder per document, with username last. For 3 documents the clause is
		// "iddoc in (?,?,?) AND username = ?" and there are 4 args.
		String[] args = new String[aDoc.length + 1];
		for (int i = 0, max = aDoc.length; i < max; i++) {
			tempDoc = aDoc[i];
			// String.valueOf turns a null name into the text "null", so the args array never holds
			// a null.
			args[i] = String.valueOf(tempDoc.getName());
			sb.append("?");
			if (i < max-1) sb.append(",");
		}
		args[aDoc.length] = username;
		
		resultFlush = sql.delete(SQLHelper.TABLE_TITOLI,
				"iddoc in (" + sb.toString() + ") AND username = ?", args) >= 1;
		
		// If at least one row was deleted, every passed document is cleared and queued for sync,
		// including ones that had no row.
		if (resultFlush) {
			for (int i = 0, max = aDoc.length; i < max; i++) {
				tempDoc = aDoc[i];
				tempDoc.setIdList(null);
				listToSync.add(tempDoc.getName());
			}
		}
		
		if (sync) {
			if (!listToSync.isEmpty() && !username.equals(GUEST)) {
				String[] strToSync = listToSync.toArray(new String[0]);
				InteractorFav.remove(strToSync, new WSCallback.Empty());
			}
		}
		
		return true;
	}
	
	/**
	 * Svuota la lista Preferiti e la sincronizza col WS
	 * 
	 * @param sync Indica se sincronizzare col WS o meno
	 */
	public void flushList(boolean sync) {
		flushList(Credentials.getUsername(), sync);
	}

	public void flushList(String username, boolean sync) {
		// This reads the user's list first so the same names can be synced as a remove through
		// removeFromList.
		List<Document> aDoc = getList(username);
		if (aDoc != null && !aDoc.isEmpty())
			removeFromList(aDoc
					.toArray(new Document[0]), username, sync);
	}

	public Long getId(String name) {
		return getId(name, Credentials.getUsername());
	}
	
	public Long getId(String name, String username) {
		Long listId = null;
		open(READABLE);
		Cursor c = sql.query(SQLHelper.TABLE_TITOLI, null, "iddoc = ? AND username = ?",
				new String[] { name, (username != null) ? username : GUEST }, null, null,
				null);

		if (c != null)
			try {
				if (c.moveToFirst()) {
					// Column 0 is id, the INTEGER PRIMARY KEY, because the query selects all
					// columns in table order.
					listId = c.getLong(0);
				}
			} finally {
				if (c != null)
					c.close();
			}

		return listId;
	}


	public String[] getDocNames() {
		return getDocNames(Credentials.getUsername());
	}

	public String[] getDocNames(String username) {
		open(READABLE);
		
		String[] docNames = null;
		
		Cursor c = sql.query(SQLHelper.TABLE_TITOLI, new String[]{"iddoc"}, "username = ?",
				new String[] { (username != null) ? username : GUEST }, null,
				null, null);

		// The result is an empty array when there are no rows. It is null only when the cursor is
		// null.
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					int count = c.getCount();
					 docNames = new String[count];
					// moveToFirst already succeeded, so the loop reads the current row and then
					// stops when moveToNext fails. This reads exactly count entries.
					for (int i = 0; true; i++) {
						docNames[i] = c.getString(0);
						if (!c.moveToNext()) break;
					}
				} else {
				    docNames = new String[]{};
				}
			} finally {
				if (c != null)
					c.close();
			}
		}
		
		return docNames;
	}
	
	
	/**
	 * Column indexes follow the TABLE_CREATE order: 0 id, 1 titolo, 2 autore, 3 note, 4 urlCover,
	 * 5 editore, 6 anno, 7 iddoc, 8 username, 9 cdTipo. Adding a column anywhere except the end
	 * shifts these indexes.
	 */
	private List<Document> build(Cursor c) {
		List<Document> aDoc = new ArrayList<Document>();
		Document tempDoc = null;

		if (c == null)
			aDoc = null;
		else if (c.moveToFirst()) {
			do {
				tempDoc = new Document();
				// importante che ci siano parametri vitali per generare l'oggetto valido
				if (!c.isNull(1) && !c.isNull(7)) {
					
					tempDoc.setIdList(c.getLong(0));
					tempDoc.setTitle(c.getString(1));
					tempDoc.setAuthor(c.getString(2));
					tempDoc.setNote(c.getString(3));
					tempDoc.setCoverURL(c.getString(4));
					tempDoc.setPublisher(c.getString(5));
					tempDoc.setDate(c.getString(6));
					tempDoc.setName(c.getString(7));
					tempDoc.setCdTipo(c.getString(9));
					aDoc.add(tempDoc);
					
				}
			} while (c.moveToNext());
		}

		return aDoc;
	}

	private class SQLHelper extends SQLiteOpenHelper {

		/**
		 * Raising this requires a matching branch in onUpgrade and appending the new column to
		 * TABLE_CREATE.
		 */
		private static final int DATABASE_VERSION = 4;

		private static final String DATABASE_NAME = "sol";

		private static final String TABLE_TITOLI = "titoli";
		private static final String TABLE_CREATE = "CREATE TABLE " + TABLE_TITOLI + "("
				+ "id INTEGER PRIMARY KEY, " + "titolo VARCHAR(200), " + "autore VARCHAR(200), "
				+ "note TEXT, " + "urlCover VARCHAR(300), " + "editore VARCHAR(200), "
				+ "anno VARCHAR(50), iddoc VARCHAR(20),"
				// Version 3
				+ "username VARCHAR(50),"
				// Version 4
				+ "cdTipo VARCHAR(20)"
				+")";

		// Versione 3
		private static final String ADD_USERNAME = "ALTER TABLE " + TABLE_TITOLI + " "
				+ "ADD COLUMN username VARCHAR(20)";
		private static final String SET_USERNAME = "UPDATE " + TABLE_TITOLI + " SET username = ?";
		
		// Versione 4
		private static final String ADD_CDTIPO = "ALTER TABLE " + TABLE_TITOLI + " "
				+ "ADD COLUMN cdTipo VARCHAR(20)";
		private static final String SET_CDTIPO = "UPDATE " + TABLE_TITOLI + " SET cdTipo = ?";

		SQLHelper(Context c) {
			super(c, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(TABLE_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			// DA LA 2 ALLA VERSIONE 4 AGGIUNGO IL CAMPO USERNAME-CDTIPO E SETTO IL VALORE DI DEFAULT SU TUTTO
			if (oldVersion == 2) {
				if (newVersion == 4) {
					db.execSQL(ADD_USERNAME);
					db.execSQL(SET_USERNAME, new String[] { (Credentials.getUsername() != null) ? Credentials.getUsername() : ListHelper.GUEST });
										
					db.execSQL(ADD_CDTIPO);
					db.execSQL(SET_CDTIPO, new String[] { null });
				}				
			}

			// DA LA 3 ALLA VERSIONE 4 AGGIUNGO IL CAMPO CDTIPO E SETTO IL VALORE DI DEFAULT SU TUTTO
			if (oldVersion == 3) {
				if (newVersion == 4) {
					db.execSQL(ADD_CDTIPO);
					db.execSQL(SET_CDTIPO, new String[] { null });
				}				
			}
		}
	}

}
