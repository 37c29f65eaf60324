/*
 * Backs an expandable list for one document: each group is one of the document's location codes,
 * sorted, and each group's children are the inventory copies held there. Inventory data lives in
 * an Inventories array indexed by group position. TDispo fills it in batches when the constructor
 * starts it. TInv fills one group when that group is expanded, or after a successful loan or
 * reservation request. Both tasks store results there and then call notifyDataSetChanged, so group
 * and child views are rebuilt from the array. ChildCache draws the three kinds of child row: the
 * location-sheet button, a collocation row and an inventory row with its action button.
 */
package it.zalrotia.mylib.adapters;

import static it.zalrotia.mylib.control.Profile.COLL;
import static it.zalrotia.mylib.control.Profile.emailRichieste;
import static it.zalrotia.mylib.control.Profile.getMaxInvInDispo;
import static it.zalrotia.mylib.control.Profile.getPuntiPrestito;
import static it.zalrotia.mylib.control.Profile.getShowBiblioButtonInDispo;
import static it.zalrotia.mylib.control.Profile.isModActive;
import static it.zalrotia.mylib.control.Profile.Module.AVAILABILITY;
import static it.zalrotia.mylib.control.Profile.Module.DISPOLIST;
import static it.zalrotia.mylib.control.Profile.Module.INVENTARIO;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.activities.localization.ALocDetail;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.bean.InventoriesContainer;
import it.zalrotia.mylib.bean.Inventory;
import it.zalrotia.mylib.bean.Localization;
import it.zalrotia.mylib.control.Comparators;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Retriever;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.control.interactor.InteractorDoc;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DInventory extends BaseExpandableListAdapter {
    /**
     * Location codes of the document, sorted in the constructor; a code's index is both its group
     * position and its slot in inventories.
     */
    private List<String> locs;
    private MSActivity activity;
    private LayoutInflater inflater;
    private Document doc;
    /**
     * One InventoriesContainer per group position, null until a task has fetched that location.
     */
    private Inventories inventories;

    public DInventory(Document doc, MSActivity activity) {
        this.activity = activity;
        this.doc = doc;
        inflater = LayoutInflater.from(activity);

        this.locs = doc.getLocs();

        // With no locations the adapter gives up: it shows an error toast and leaves the screen,
        // returning before inventories is created.
        if (locs == null) {
            Talk.sToast(activity, R.string.KO);
            activity.onBackPressed();
            return;
        }
        // Sorting happens before Inventories and TDispo are created, because both map results to
        // groups by their index in this list.
        Collections.sort(locs, new Comparators.Locs());

        // Inventories sizes its array from locs itself, so it has to be built after locs is
        // assigned.
        this.inventories = new Inventories(locs.size());

        // pre-scarica disponibilità dei documenti
        if (Profile.isModActive(DISPOLIST))
            new TDispo().execute();
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        String locCd = getGroup(groupPosition);

        // scarica disponibilità del doc a fronte dell'espansione del gruppo
        if (Profile.isModActive(AVAILABILITY) && inventories.get(groupPosition) == null) {
            // Only a group not yet loaded is fetched, so re-expanding a group that TDispo or an
            // earlier TInv already filled makes no request.
            new TInv(locCd, groupPosition).execute();
        }
    }

    @Override
    public String getGroup(int groupPosition) {
        return locs.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return locs.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are the positions themselves; this adapter does not reorder locs after sorting it,
        // so hasStableIds can report them as stable.
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Group views are recycled, so every field set here must be set on every call. When invs is
     * null the dispo icon is hidden.
     */
    @Override
    public View getGroupView(int groupPosition, boolean expanded, View group, ViewGroup parent) {
        String locCd = getGroup(groupPosition);

        if (group == null) {
            group = inflater.inflate(R.layout.inventory_group, null);
        }
        group.setTag(Integer.valueOf(groupPosition));

        String ds = Profile.getLocDs(locCd);
        // Falls back to the raw location code when the profile has no description for it.
        if (Strings.isBlank(ds)) ds = locCd;

        TextView groupDs = (TextView) group.findViewById(R.id.groupDs);
        InventoriesContainer invs = inventories.get(groupPosition);

        if (invs == null) {
            groupDs.setText(ds);
            group.findViewById(R.id.groupDispo).setVisibility(View.GONE);
        } else {
            // Expanded groups get extra text: for example ds "Main" with segn "B 12" and an empty
            // sint becomes "Main", a newline, the collocaz label, a space and "B 12".
            if (expanded) {
                if (StringUtils.isNotEmpty(invs.getSint()) || StringUtils.isNotEmpty(invs.getSegn())) {
                    ds += "\n";
                }
                if (StringUtils.isNotEmpty(invs.getSegn())) {
                    ds += activity.getString(R.string.collocaz) + " " + invs.getSegn();
                }
                if (StringUtils.isNotEmpty(invs.getSint())) {
                    ds += activity.getString(R.string.annate) + " " + invs.getSint();
                }
            }
            groupDs.setText(ds);

            // Dot colour: the first copy whose dispCD is "1", or that has a non-empty action URL,
            // sets green and stops the loop; a copy that is neither sets red and the loop goes on,
            // so the dot ends red only when no copy qualifies.
            if (invs.getInventories() != null && Profile.isModActive(DISPOLIST)) {
                ImageView groupDispo = (ImageView) group.findViewById(R.id.groupDispo);
                for (Inventory inv : invs.getInventories()) {
                    if (inv.getDispCD() != null && inv.getDispCD().equals("1")) {
                        groupDispo.setImageResource(R.drawable.ic_dot_green);
                        groupDispo.setVisibility(View.VISIBLE);
                        break;
                    } else if (inv.getAzioneUrl() != null && !inv.getAzioneUrl().isEmpty()) {
                        groupDispo.setImageResource(R.drawable.ic_dot_green);
                        groupDispo.setVisibility(View.VISIBLE);
                        break;
                    } else {
                        groupDispo.setImageResource(R.drawable.ic_dot_red);
                        groupDispo.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        return group;
    }

    /**
     * Maps a child index, not counting the sheet button, to {isInventoryRow, inventory}. When
     * COLL() is on, a copy with a collocazione takes two slots: a collocation row (false), then
     * its inventory row (true). Example: copy A with a collocazione and copy B without give 0 =
     * {false, A}, 1 = {true, A}, 2 = {true, B}, and 3 returns null.
     */
    @Override
    public Object[] getChild(int groupPosition, int childPosition) {
        if (inventories.get(groupPosition) == null) return null;
        Inventory[] invs = inventories.get(groupPosition).getInventories();
        if (invs == null || invs.length <= 0) return null;

        int pos = 0;
        for (int i = 0; i < invs.length; ++i) {
            if (COLL() && invs[i].getCollocazione() != null) {
                if (pos == childPosition) return new Object[]{ false, invs[i] };
                else ++pos;
            }
            if (pos == childPosition) return new Object[]{ true, invs[i] };
            else ++pos;
        }
        return null;
    }

    /**
     * Counts the same slots getChild walks, plus one for the sheet button when the profile shows
     * it. Example: with the button on, COLL() on, and copies A (with collocazione) and B
     * (without), the count is 1 + 2 + 1 = 4.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        int ret = 0;

        if (Profile.getShowBiblioButtonInDispo())
            ++ret;

        // An unloaded group reports no children at all, so the sheet button only appears once its
        // inventories are fetched.
        if (inventories.get(groupPosition) == null) return 0;
        Inventory[] invs = inventories.get(groupPosition).getInventories();
        if (invs == null || invs.length <= 0) return ret;

        int len = invs.length;
        // A positive maximum caps how many copies are counted: 5 copies with a maximum of 3 count
        // only the first 3.
        if (getMaxInvInDispo() > 0)
            len = Math.min(len, getMaxInvInDispo());
        for (int i = 0; i < len; ++i) {
            ++ret;
            if (COLL() && invs[i].getCollocazione() != null) ++ret;
        }
        return ret;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View child, ViewGroup parent) {
        ChildCache cache;
        // Fresh rows are tagged with a new ChildCache and recycled rows reuse the tagged one, so
        // the view lookups run once per inflated row.
        if (child == null) {
            child = inflater.inflate(R.layout.inventory, null);
            cache = new ChildCache(child);
            child.setTag(cache);
        } else {
            cache = (ChildCache) child.getTag();
        }

        String locCD = getGroup(groupPosition);
        Localization loc = Profile.getLoc(locCD);

        // Child 0 is the location-sheet button when the profile shows it. Every other position is
        // shifted down by one before asking getChild, then drawn as a collocation row or an
        // inventory row according to its flag.
        if (getShowBiblioButtonInDispo() && childPosition == 0) {
            cache.populateSheet(loc);
        } else {
            Object[] arr = getChild(groupPosition, childPosition - (getShowBiblioButtonInDispo() ? 1 : 0));
            if (arr == null) child = null;
            else if (COLL() && !((Boolean) arr[0]))
                cache.populateColl((Inventory) arr[1]);
            else if (((Boolean) arr[0])) cache.populate(loc, (Inventory) arr[1], groupPosition);
        }
        return child;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Holds the views of one child row; the three populate methods turn these same views into the
     * three row kinds.
     */
    private class ChildCache {
        public ImageView image;
        public TextView ds;
        public Button btn;

        public ChildCache(View v) {
            this.image = (ImageView) v.findViewById(R.id.image);
            ds = (TextView) v.findViewById(R.id.ds);
            btn = (Button) v.findViewById(R.id.button);
        }

        public void populateColl(Inventory inv) {
            image.setImageResource(R.drawable.ic_where);
            image.setVisibility(View.VISIBLE);

            // With the inventory module on, the text is the inventory number, the collocation and,
            // when present, the notes, one per line; when the inventory number is null the text is
            // left as it was.
            if (isModActive(INVENTARIO)) {
                if (inv.getInventar() != null) {
                    if (inv.getNot() != null)
                        ds.setText(activity.getResources().getString(R.string.inv) + " " + inv.getInventar() + "\n"
                                + inv.getCollocazione() + "\n" + activity.getResources().getString(R.string.note)
                                + " " + inv.getNot());
                    else
                        ds.setText(activity.getResources().getString(R.string.inv) + " " + inv.getInventar() + "\n"
                                + inv.getCollocazione());
                }
            } else {
                ds.setText(inv.getCollocazione());
            }
            ds.setVisibility(View.VISIBLE);
            btn.setVisibility(View.GONE);
        }

        /**
         * The sheet row hides the image and text and shows only a button that opens the location
         * detail screen, passing the location code as the "cd" extra.
         */
        public void populateSheet(final Localization loc) {
            image.setVisibility(View.GONE);
            ds.setVisibility(View.GONE);
            btn.setText(R.string.vediSchedaLocalizzazione);
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // -1 is RelativeLayout.TRUE, which turns the ALIGN_PARENT_LEFT rule on.
            rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
            // The new params replace the ones from the layout, so the button wraps its content and
            // sits at the left.
            btn.setLayoutParams(rp);
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ALocDetail.class);
                    intent.putExtra("cd", loc.getCd());
                    activity.startActivity(intent);
                }
            });
        }

        public void populate(final Localization loc, final Inventory inv, final int groupPosition) {
            // A missing location or copy hides the image's parent, the whole row container, not
            // the image alone.
            if (loc == null || inv == null) {
                ((View) (image.getParent())).setVisibility(View.GONE);
                return;
            }

            // Icon by action, ignoring case: PREST or PREST:NO-CIRC use ic_inv0, PRENO uses
            // ic_inv2, and a null or any other action uses ic_inv1.
            if(inv.getAzione()==null) image.setImageResource(R.drawable.ic_inv1);
            else if (inv.getAzione().equalsIgnoreCase("PREST") || inv.getAzione().equalsIgnoreCase("PREST:NO-CIRC")) image.setImageResource(R.drawable.ic_inv0);
            else if (inv.getAzione().equalsIgnoreCase("PRENO")) image.setImageResource(R.drawable.ic_inv2);
            else image.setImageResource(R.drawable.ic_inv1);

            image.setVisibility(View.VISIBLE);

            if (Strings.isNotBlank(inv.getDispDS())) {
                ds.setText(inv.getDispDS());
                ds.setVisibility(View.VISIBLE);
            } else ds.setVisibility(View.GONE);

            final String azione = inv.getAzione();
            final String azioneUrl = inv.getAzioneUrl();

            // The button is hidden when loan points are enabled and the document's polo-level
            // availability has both an action description and an action other than NONE or
            // PREST:NO-CIRC (case ignored). The check reads the document, not this copy, so it
            // applies to every inventory row.
            if (getPuntiPrestito() && doc.getDispoPolo() != null && doc.getDispoPolo().getAzioneDs() != null && !doc.getDispoPolo().getAzioneDs().isEmpty() && doc.getDispoPolo().getAzione() != null && !doc.getDispoPolo().getAzione().isEmpty() && !doc.getDispoPolo().getAzione().equalsIgnoreCase("NONE") && !doc.getDispoPolo().getAzione().equalsIgnoreCase("PREST:NO-CIRC")) {
                btn.setVisibility(View.GONE);
            } else if (azioneUrl != null && !azioneUrl.isEmpty()) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(azioneUrl));
                        activity.startActivity(i);
                    }
                });
                btn.setText(inv.getAzioneDs());
                btn.setVisibility(View.VISIBLE);
            } else if (azione != null) {
                // The three request actions ask for confirmation first; any other action code gets
                // no button.
                if (azione.equalsIgnoreCase("PREST") || azione.equalsIgnoreCase("PREST:NO-CIRC") || azione.equalsIgnoreCase("PRENO")) {
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            AlertDialog.Builder ad = new AlertDialog.Builder(activity);
                            ad.setIcon(android.R.drawable.ic_dialog_alert);
                            ad.setTitle(R.string.ok);

                            ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    // The request goes ahead when the user holds credentials, or
                                    // when email requests are enabled and the location has a
                                    // request address; otherwise the login flow starts and nothing
                                    // is sent.
                                    if (Credentials.hold() || (emailRichieste() && loc.geteMailRichieste() != null)) {
                                        boolean res = false;
                                        if (azione.equalsIgnoreCase("PREST")) {
                                            res = InteractorDoc.rent(doc, loc, inv, activity);// richiesta prestito
                                        } else if (azione.equalsIgnoreCase("PREST:NO-CIRC")) {
                                            res = InteractorDoc.rentInt(doc, loc, inv, activity);// richiesta consultazione in sede
                                        } else if (azione.equalsIgnoreCase("PRENO")) {
                                            res = InteractorDoc.prenote(doc, loc, inv, activity);// richiesta prenotazione
                                        }
                                        // A successful request reloads only this group's
                                        // inventories through TInv, so the row shows the new
                                        // availability and action.
                                        if (res) {
                                            String locCd = getGroup(groupPosition);
                                            new TInv(locCd, groupPosition).execute();
                                        }
                                    } else Credentials.doLogin(activity);
                                }
                            });

                            ad.setNegativeButton(R.string.no, null);
                            ad.show();

                        }
                    });
                    btn.setText(inv.getAzioneDs());
                    btn.setVisibility(View.VISIBLE);
                } else {
                    btn.setVisibility(View.GONE);
                }
            } else {
                btn.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Prefetches every group in tranches of three location codes per Retriever.dispoInv call,
     * publishing after each tranche so groups fill in progressively.
     */
    private class TDispo extends AsyncTask<Void, Void, Void> {
        @Override

        protected Void doInBackground(Void... params) {
            for (int i = 0; i < locs.size(); i += 3) {
                // Example with 7 codes: the tranches are indexes 0 to 2, 3 to 5 and 6 alone, the
                // last one cut short by the bound so subList stays in range.
                List<String> subList = locs.subList(i, (i + 3 > locs.size() ? locs.size() : i + 3));
                List<InventoriesContainer> tranche = Retriever.dispoInv(doc, subList.toArray(new String[0]), activity);
                // Containers are stored from index i onward in the order returned, which matches
                // groups as long as dispoInv gives one container per code in request order; a null
                // tranche leaves those groups unloaded.
                int j = i;
                if (tranche != null)
                    for (InventoriesContainer invs : tranche)
                        inventories.set(invs, j++);
                publishProgress();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Runs on the UI thread after each publishProgress, redrawing the groups with the
            // newly stored tranche.
            notifyDataSetChanged();
        }
    }

    /**
     * Fetches one location's inventories behind a progress dialog and stores them at the given
     * group position.
     */
    private class TInv extends AsyncTask<Void, Void, InventoriesContainer> {
        private ProgressDialog dialog;

        private String locCd;
        private int pos;

        TInv(String locCd, int pos) {
            this.locCd = locCd;
            this.pos = pos;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and cancelable, and dismissing it with back does not
            // stop the task, whose result is still stored.
            dialog = ProgressDialog.show(activity, "", activity.getString(R.string.inventoryWait), true, true);
        }

        @Override
        protected InventoriesContainer doInBackground(Void... params) {
            List<InventoriesContainer> invs = Retriever.dispoInv(doc, new String[]{locCd}, activity);
            // Only the first container is used because a single code was requested; a null or
            // empty list counts as failure.
            if (invs == null || invs.isEmpty()) return null;
            return invs.get(0);
        }

        @Override
        protected void onPostExecute(InventoriesContainer result) {
            dialog.dismiss();
            // On failure the slot keeps its old value and an error toast is shown, so a group that
            // was still empty is fetched again on its next expansion.
            if (result == null)
                Talk.sToast(activity, R.string.inventoryError);
            else {
                inventories.set(result, pos);
                DInventory.this.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fixed-size store of containers indexed by group position, written by both tasks and read by
     * the view methods.
     */
    private class Inventories {
        /**
         * Sized from the outer locs when the instance is created, so its length equals
         * getGroupCount and a position outside it throws on set or get.
         */
        InventoriesContainer[] array = new InventoriesContainer[locs.size()];

        Inventories(int size) {
        }

        void set(InventoriesContainer invc, int pos) {
            array[pos] = invc;
        }

        InventoriesContainer get(int pos) {
            return array[pos];
        }
    }
}
