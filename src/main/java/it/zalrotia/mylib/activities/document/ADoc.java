/*
 * Base activity that gets a Document and passes it to subclass hooks once its content has been
 * retrieved. On start it reuses a retrieved document kept across a configuration change. Otherwise
 * it reads the "document" parcelable extra, and if that document is not yet retrieved it fetches
 * it on a background task. Either onDocumentRetrieval or onDocumentRetrievalFailure then runs on
 * the UI thread. The shared doc field also drives the add/remove list menu items and the star
 * switch.
 */
package it.zalrotia.mylib.activities.document;

import android.os.AsyncTask;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import it.zalrotia.andlib.SLog;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Retriever;
import it.zalrotia.mylib.view.StarSwitch;

public abstract class ADoc extends MSActivity {

  protected Document doc;

  @Override
  protected void onStart() {
    super.onStart();
    // Returns whatever onRetainNonConfigurationInstance gave before the configuration change, so
    // after a rotation a retrieved document is shown again without fetching it.
    doc = (Document) getLastNonConfigurationInstance();
    if (doc != null && doc.isRetrieved()) {
      onDocumentRetrieval(doc);
    } else {
      doc = (Document) getIntent().getParcelableExtra("document");

      //Se e' una doc scaricabile scaricala
      if (doc != null && !doc.isRetrieved()) {
        // A new task is created on each start, because an AsyncTask instance can run only once.
        DocumentHandler h = new DocumentHandler();
        h.execute(doc);
      } else if (doc != null) {
        onDocumentRetrieval(doc);
      } else {
        onDocumentRetrievalFailure();
      }
    }
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    // An unretrieved document is not retained, so the next onStart reads the intent again and
    // repeats the fetch.
    return (doc != null && doc.isRetrieved()) ? doc : null;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);

    // The list items are managed only when the favorites module is on and either the multi-library
    // module is off or no credentials are held.
    if (Profile.isModActive(Profile.Module.FAVORITES)
      && (!Profile.isModActive(Profile.Module.BIBLIOMULTIPLE) || !Credentials.hold())) {

      boolean liste = false;
      // A null list id means the document is in no list, so only "add" (6) is shown; otherwise
      // only "remove" (7). Without a document neither is shown.
      if (doc != null && doc.getIdList() == null) {
        liste = true;
      }
      // menu items 6 (add to list) and 7 (remove from list)
      menu.findItem(6).setVisible(liste);
      menu.findItem(7).setVisible(doc != null && !liste);
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The superclass gets the item first; if it consumes the item, the list handling below is
    // skipped.
    if (!super.onOptionsItemSelected(item)) {
      Toast t = null;

      if (item.getItemId() == 6) {
        helper.addToList(doc, true);
        t = Toast.makeText(this, R.string.lists_added, Toast.LENGTH_SHORT);
      } else if (item.getItemId() == 7) {
        helper.removeFromList(doc, true);
        t = Toast.makeText(this, R.string.lists_removed, Toast.LENGTH_SHORT);
      }

      if (t != null) {
        t.show();
      }

      // After an add or remove, the star is set from the document's list id: checked when
      // getIdList() is non-null, unchecked otherwise.
      if (item.getItemId() == 6 || item.getItemId() == 7) {
        StarSwitch ratingBar = (StarSwitch) findViewById(R.id.dlStar);
        if (ratingBar != null) {
          if (doc.getIdList() != null) {
            ratingBar.setChecked(true);
          } else {
            ratingBar.setChecked(false);
          }
        }
        return true;
      }

    } else {
      return true;
    }
    // Reached only for items that neither the superclass nor this method handles.
    return false;
  }

  protected abstract void onDocumentRetrieval(Document d);

  protected abstract void onDocumentRetrievalFailure();

  private class DocumentHandler extends AsyncTask<Document, Void, Document> {

    @Override
    protected Document doInBackground(Document... params) {
      Document doc = params[0];
      if (doc != null && !doc.isRetrieved()) {
        try {
          // A RuntimeException is only logged; the document then stays unretrieved, and
          // onPostExecute reports a failure.
          Retriever.retrieve(doc, ADoc.this);
        } catch (RuntimeException e) {
          SLog.e("Error retrieving document", e);
        }
      }
      return doc;
    }

    @Override
    protected void onPostExecute(Document result) {
      // Runs on the UI thread, so the subclass hooks can touch views directly.
      if (result != null && result.isRetrieved()) {
        onDocumentRetrieval(result);
      } else {
        onDocumentRetrievalFailure();
      }
    }
  }

}
