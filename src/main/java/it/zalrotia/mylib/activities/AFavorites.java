/*
 * Shows the user's saved document list, first deciding on each resume whether to refresh it from
 * the server or just read it locally. onResume either loads at once or calls
 * InteractorFav.retrieve, whose callbacks may overwrite the local list through the inherited
 * helper and then each start FavTask. FavTask reads the list off the main thread and binds it to
 * the ListView with a DDocument adapter. Item taps and context-menu actions act on that adapter's
 * rows, and the context menu is registered only after an adapter is set. The time of the last
 * check is kept in the session preferences under favorites_last_check.
 */
package it.zalrotia.mylib.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;

import it.zalrotia.andlib.SLog;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.activities.document.ADocSummary;
import it.zalrotia.mylib.adapters.DDocument;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.bean.FavoriteList;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.control.interactor.InteractorFav;
import it.zalrotia.mylib.intents.IntentExtender;
import it.zalrotia.mylib.interfaces.WSCallback;
import it.zalrotia.mylib.view.StarSwitch;

import java.util.ArrayList;
import java.util.List;

public class AFavorites extends MSActivity {

	private ListView listView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorites);
		listView = (ListView) findView(R.id.listView);
		Profile.getApp().trackPageView("/Bibliografia");
	}

	@Override
	protected void onResume() {
		super.onResume();
		final SharedPreferences sess = Profile.getSession();
		try {
			// Verifico l'ora dell'aggiornamento, se inferiore a 2 minuti non rieffettuo il check
			final long lastCheck = sess.getLong("favorites_last_check", 0);
			final long now = System.currentTimeMillis();
			// A zero stamp means no check was recorded yet. Example: last check at 100000 ms and
			// now at 190000 ms gives 90000 < 120000, so only the local list is loaded; at 250000
			// the gap is 150000 and the server is asked.
			if ((lastCheck == 0) || (now - lastCheck) < (2 * 60 * 1000)) {
				SLog.d("First time or too early fav check");
				new FavTask().execute();
			} else {
				// On a response the local list is fully replaced, flushed then refilled (both with
				// false), before the view is rebuilt; not-modified and error just rebuild from
				// what is already stored.
				InteractorFav.retrieve(true, new WSCallback<FavoriteList>() {
					@Override
					public void onResponse(int httpStatusCode, FavoriteList data) {
						SLog.d("Overwriting out favorites");
						helper.flushList(false);
						helper.addToList(data.getDocs(), false);
						Talk.lToast(AFavorites.this, R.string.syncro_fav_done);
						new FavTask().execute();
					}

					@Override
					public void onNotModified() {
						SLog.d("Not modified");
						new FavTask().execute();
					}

					@Override
					public void onError(String message) {
						SLog.d("Error overwriting");
						new FavTask().execute();
					}
				});

			}
		} finally {
			// Runs whatever branch was taken, even if an exception escapes, so every resume
			// refreshes the stamp.
			sess.edit().putLong("favorites_last_check",System.currentTimeMillis()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (!super.onOptionsItemSelected(item)) {
			// Only the item with id Menu.FIRST + 4 is handled here, and only when the superclass
			// did not consume the selection; any other id returns false.
			if (item.getItemId() == Menu.FIRST + 4) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);			
				builder.setTitle(getString(R.string.lists_title));
				builder.setMessage(getString(R.string.lists_message));

				builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialogInterface, final int which) {
						dialogInterface.dismiss();
						// Once confirmed, the whole list is flushed, here with true unlike the
						// sync path's false, and the screen closes since nothing is left to show.
						helper.flushList(true);
						finish();			
					}
				});

				builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialogInterface, final int which) {
						dialogInterface.dismiss();
					}
				});
				builder.show();				
			} else return false;
		}
		return true;
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.document_list, menu);

		final AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		final Document doc = (Document) listView.getItemAtPosition(info.position);
		menu.setHeaderTitle(doc.getTitle());

		// The row's star tells whether the document is on the list, so only the matching add or
		// remove action stays in the menu.
		final StarSwitch star = (StarSwitch) info.targetView.findViewById(R.id.dlStar);
		if (star.isChecked())
			menu.removeItem(R.id.addToList);
		else
			menu.removeItem(R.id.removeFromList);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		final AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		final Document doc = (Document) listView.getItemAtPosition(info.position);
		final StarSwitch star = (StarSwitch) info.targetView.findViewById(R.id.dlStar);
		if (item.getItemId() == R.id.addToList) {
			result = true;
			// The star is toggled only when addToList reports success, keeping the row in step
			// with the stored list.
			if (helper.addToList(doc, true)) {
				star.toggle();
				Talk.sToast(this, R.string.lists_added);
			}
		} else if (item.getItemId() == R.id.removeFromList) {
			result = true;
			if (helper.removeFromList(doc, true)) {
				// Removal also drops the row from the adapter and refreshes it at once instead of
				// reloading; the cast holds because FavTask installs the DDocument before
				// registering this menu.
				final DDocument dDocs = (DDocument) listView.getAdapter();
				dDocs.remove(doc);
				dDocs.notifyDataSetChanged();
				Talk.sToast(this, R.string.lists_removed);
			}
		} else if (item.getItemId() == R.id.detail) {
			result = true;
			final Intent intent = IntentExtender.build(this, ADocSummary.class);
			intent.putExtra("document", doc);
			startActivity(intent);
		} else
			result =  super.onContextItemSelected(item);
		return result;
	}

	@Override
	public void onDestroy() {
		// Detaches the adapter before destruction; the null check covers a destroy with no list
		// view found.
		if (listView != null)
			listView.setAdapter(null);
		super.onDestroy();
	}

	public void doBack(View view) {
		onBackPressed();
	}

	class FavTask extends AsyncTask<Void, Void, List<Document>> {
		@Override
		protected List<Document> doInBackground(Void... params) {
			return helper.getList();
		}

		@Override
		protected void onPostExecute(final List<Document> result) {
			if ((result != null) && !result.isEmpty()) {
				// The result is copied into a new ArrayList, so the adapter gets its own list
				// apart from the one getList returned.
				final List<Document> lDocs = new ArrayList<Document>(result);
				final DDocument dDocument = new DDocument(AFavorites.this, lDocs);
				listView.setAdapter(dDocument);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
						final Document doc = (Document) listView.getItemAtPosition(position);
						if (doc != null) {
							final Intent intent = IntentExtender.build(AFavorites.this, ADocSummary.class);
							intent.putExtra("document", doc);
							startActivity(intent);
						}
					}
				});
				registerForContextMenu(listView);
			} else {
				// A null or empty list leaves nothing to show, so the user is told and the screen
				// is left.
				Talk.sToast(AFavorites.this, R.string.lsNoResults);
				onBackPressed();
			}
		}
	}
}
