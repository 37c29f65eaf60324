/*
 * Shows the copies of a document's e-books as an expandable list. Each group is one location code
 * from the document's e-book locations, sorted. A group's children are the digital copies for that
 * location. They are fetched in the background when the group is expanded and no result is stored
 * yet, but only if the availability module is active. Results live in a jagged array indexed by
 * group position, and a null row makes the group report no children. Child rows reuse one inflated
 * layout through a holder that rebuilds its added views. Tapping a format checks login, asks for
 * confirmation, then passes the copy and format to the e-book interactor.
 */
package it.zalrotia.mylib.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.zalrotia.andlib.bean.CacheBean;
import it.zalrotia.andlib.util.RotationUtils;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.andlib.util.Units;
import it.zalrotia.andlib.view.ListLayout;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.DigitalCopy;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.bean.EBookFormat;
import it.zalrotia.mylib.control.Comparators;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Retriever;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.control.interactor.InteractorEBook;

import java.util.Collections;
import java.util.List;

/**
 *
 * Dove <code>String</code> è il codice della biblioteca
 *
 */
public class DDigitalCopy extends BaseExpandableListAdapter {

	/**
	 * Listener che chiede conferma prima di eseguire l'azione.<p>
	 * Il messaggio di conferma viene mostrato solo se <code>text</code> è maggiore di zero.
	 *
	 */
	abstract class ConfirmListener implements View.OnClickListener {

		/**
		 * Message resource id shown in the dialog, where zero (or less) means the dialog shows
		 * only the title and the yes/no buttons.
		 */
		int text;

		public ConfirmListener(int text) {
			this.text = text;
		}

		/**
		 * True se il dialogo di conferma può essere mostrato
		 * @return
		 */
		boolean onPreShow(){
			return true;
		}

		void onConfirm(){}

		void onCancel(){}

		@Override
		public void onClick(View v) {
			// When onPreShow returns false no dialog appears at all, and neither onConfirm nor
			// onCancel runs.
			if(onPreShow()){
				AlertDialog.Builder b = new AlertDialog.Builder(activity);
				b.setTitle(R.string.ok);
				if(text>0){
					b.setMessage(text);
				}
				b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog is dismissed before the callback runs, so onConfirm and
						// onCancel act with the dialog already gone.
						dialog.dismiss();
						onConfirm();
					}
				});
				b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						onCancel();
					}
				});
				b.show();

			}
		}
	}

	// /Fields...
	private LayoutInflater inflater;
	private MSActivity activity;
	/**
	 * One row per group, in the same order as the sorted locsEB. A row stays null until DCTask
	 * stores a result and stays null after a failed fetch, so the next expansion of that group
	 * tries again.
	 */
	DigitalCopy copies[][];

	private List<String> locsEB;
	private Document doc;
	/**
	 * Marker tag compared by identity, which tells views added by ChildCache apart from the
	 * layout's own children so they can be removed when a row view is reused.
	 */
	private static final Object ADDED_VIEW = new Object();

	/**
	 * Recupera le copie ebook di una biblioteca quando il relativo gruppo
	 * viene espanso, e le salva in DigitalCopy
	 *
	 */
	private class DCTask extends AsyncTask<Void, Void, DigitalCopy[]> {

		private Dialog d;
		private String locCd;
		private Integer pos;

		DCTask(String locCd, int pos) {
			this.locCd = locCd;
			this.pos = pos;
		}

		protected void onPreExecute() {
			// Rotation stays locked until onPostExecute, so the activity and progress dialog
			// captured here are not recreated while the fetch runs. The dialog is indeterminate
			// and cancelable, and cancelling it only hides it because the task still completes.
			RotationUtils.lock(activity);
			d = ProgressDialog.show(activity, "", activity.getString(R.string.inventoryWait), true, true);
		}

		protected DigitalCopy[] doInBackground(Void... v) {
			return Retriever.dispoEB(doc, locCd, activity);
		}

		protected void onPostExecute(DigitalCopy[] result) {
			RotationUtils.unlock(activity);
			d.dismiss();
			// The result is stored even when null, and notifyDataSetChanged then makes the list
			// reread getChildrenCount for the group.
			copies[pos] = result;
			if (result == null) {
				Talk.sToast(activity, R.string.inventoryError);
			}
			notifyDataSetChanged();
		}
	}

	public DDigitalCopy(Document document, MSActivity activity) {
		super();
		this.activity = activity;
		this.doc = document;
		this.inflater = LayoutInflater.from(activity);
		this.locsEB = document.getLocsEB();

		// If getLocsEB returns null, show an error and go back
		if (locsEB == null) {
			Talk.sToast(activity, R.string.KO);
			activity.onBackPressed();
		} else {
			// Sorting sets the group order in place on the document's own list. copies is sized to
			// match, so group position N indexes both structures.
			Collections.sort(locsEB, new Comparators.Locs());
			copies = new DigitalCopy[locsEB.size()][];
		}
	}

	/******************************************/
	/** Implemented Methods (override) ********/
	/******************************************/

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
		String locCd = getGroup(groupPosition);
		// The fetch is skipped when the module is off or a result is already stored, and the group
		// then expands with whatever children it already has (zero if none).
		if (Profile.isModActive(Profile.Module.AVAILABILITY) && copies[groupPosition] == null) {
			new DCTask(locCd, groupPosition).execute();
		}
	}

	/**
	 * This method returns the header View of a group
	 */
	public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
		if (view == null) {
			view = new TextView(activity);
			((TextView) view).setTextColor(activity.getColorRinominato(R.color.DimGray));
		}
		// Padding is set on every call, new or reused view alike, giving group headers a fixed
		// 50dp left indent.
		view.setPadding(Units.dip2Pixel(50, activity), Units.dip2Pixel(10, activity), 0, Units.dip2Pixel(10, activity));
		String ds, locCd = getGroup(groupPosition);
		// The label is the pole description for the pole code, otherwise the system description
		// for a known system, otherwise the location description. A blank result falls back to the
		// raw location code.
		if (Profile.cdPolo().equals(locCd))
			ds = Profile.dsPolo();
		else if (Profile.hasSystem(locCd))
			ds = Profile.getSystem(locCd).getDs();
		else
			ds = Profile.getLocDs(locCd);
		if(Strings.isBlank(ds)) ds = locCd;
		((TextView) view).setText(ds);
		return view;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
		ChildCache cache;
		if (view == null) {
			view = inflater.inflate(R.layout.inventory, null);
			cache = new ChildCache(view);
			view.setTag(cache);
		} else {
			cache = (ChildCache) view.getTag();
		}
		DigitalCopy copy = getChild(groupPosition, childPosition);
		String locCD = getGroup(groupPosition);

		cache.populate(copy, locCD);
		return view;
	}

	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Ids are plain positions, which hasStableIds declares stable because groups and children are
	 * never reordered after loading.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	// returns the location code of a group
	public String getGroup(int groupPosition) {
		return locsEB.get(groupPosition);
	}

	public int getChildrenCount(int groupPosition) {
		DigitalCopy[] col = copies[groupPosition];
		return col != null ? col.length : 0;
	}

	public DigitalCopy getChild(int groupPosition, int childPosition) {
		// Returns null when the group has not been loaded yet or that entry is null.
		return copies[groupPosition] != null && copies[groupPosition][childPosition] != null ? copies[groupPosition][childPosition]
				: null;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public int getGroupCount() {
		return locsEB.size();
	}

	/*****************************************/
	/** Private inner Classes *****************/
	/*****************************************/


	private class ChildCache extends CacheBean<DigitalCopy> {
		public ChildCache(View view) {
			super(view);
		}

		@Override
		public void onPopulate(View v, final DigitalCopy item, Object[] params) {
			ViewGroup g = (ViewGroup) v;
			// The loop goes backwards so removing a child does not shift the indexes still to be
			// visited.
			for (int i = g.getChildCount() - 1; i >= 0; i--) {
				if (g.getChildAt(i).getTag() == ADDED_VIEW) g.removeViewAt(i);
			}
			// The message is shown only when there is a message and no formats. In every other
			// case a list of the formats is built, one inflated row per format.
			if (item.getMsg() != null && (item.getFormati() == null || item.getFormati().length == 0)) {
				TextView msg = new TextView(activity);
				msg.setTag(ADDED_VIEW);
				msg.setText(item.getMsg());
				g.addView(msg);
			} else {
				ListLayout l = new ListLayout(activity);
				l.setTag(ADDED_VIEW);
				l.setOrientation(LinearLayout.VERTICAL);
				l.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				g.addView(l);

				for (final EBookFormat fmt : item.getFormati()) {
					final View miv = inflater.inflate(R.layout.digital_copy, null);
					ImageView formatIc = (ImageView) miv.findViewById(R.id.formatLogo);
					TextView formatTx = (TextView) miv.findViewById(R.id.formatText);
					// The icon and type label are made visible only for formats with a type code,
					// and otherwise keep their visibility from the inflated layout.
					if (fmt.getCdTipo() != null) {
						formatIc.setVisibility(View.VISIBLE);
						formatTx.setVisibility(View.VISIBLE);
						formatTx.setText(fmt.getDsTipo());
					}
					TextView f = ((TextView) miv.findViewById(R.id.digitalDs));
					f.setText(fmt.getDs());
					// Only free formats that are not web resources get the open_ebook message. For
					// example, a free download shows that text, while a web resource gets text 0
					// and a message-less dialog.
					miv.setOnClickListener(new ConfirmListener(!fmt.isRisorsaWeb() && fmt.isFree() ? R.string.open_ebook : 0) {

						@Override
						boolean onPreShow() {
							// Without held credentials the login is started and no dialog appears,
							// so the user has to tap the format again after logging in.
							if (!Credentials.hold()) {
								Credentials.doLogin(activity);
								return false;
							}
							return true;
						}

						@Override
						void onConfirm() {

							InteractorEBook.run(item, fmt, activity);
						}
					});
					l.addView(miv);
				}
			}
		}
	}
}
