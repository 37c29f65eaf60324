/*
 * Turns a list of loan movements into rows of the movement layout and offers actions on tap.
 * getView reuses recycled rows through the Cache kept in each view's tag. For movements that can
 * be extended, cancelled or marked as received, it attaches a click handler that opens a dialog.
 * The chosen action calls InteractorMov in the click handler and, on success, posts UI updates to
 * the tapped row. locCd and locID identify the location group that owns the list and go to the
 * extend and remove calls; layout is the container redrawn after changes.
 */
package it.zalrotia.mylib.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.zalrotia.andlib.bean.CacheBean;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.andlib.view.ListLayout;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.activities.ADettAudioLibro;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.Capitoli;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.bean.Localization;
import it.zalrotia.mylib.bean.Movement;
import it.zalrotia.mylib.bean.MovementType;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.interactor.InteractorMov;
import it.zalrotia.mylib.util.Downloader;

import java.util.ArrayList;
import java.util.List;

public class DMovement extends ArrayAdapter<Movement> {

    private MSActivity activity;
    private LayoutInflater inflater;
    private ListLayout layout;
    /**
     * Location code and id of the group that owns these movements, forwarded to InteractorMov when
     * extending or removing.
     */
    private String locCd;
    private String locID;

    public DMovement(final ListLayout layout, final List<Movement> movs, final String locCd, String locID, final MSActivity activity) {
        super(activity, R.layout.movement, movs);

        this.locID = locID;
        this.locCd = locCd;
        this.layout = layout;
        this.activity = activity;

        // Inflater obtained once from the activity and reused for every new row built in getView.
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cache cache;

        // A null convertView means no recycled row is available, so a new row is inflated and its
        // Cache is stored in the tag; otherwise the cache made earlier for that recycled row is
        // reused, which avoids repeating the view lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.movement, null);
            cache = new Cache(convertView);
            convertView.setTag(cache);
        } else {
            cache = (Cache) convertView.getTag();
        }

        final Movement mov = getItem(position);
        cache.populate(mov);

        // Only movements with at least one available action get a click handler, so
        // callContextMenu is entered with at least one of the three flags set and item 0 of the
        // dialog is always filled.
        if (mov.isProrogabile() || mov.isCancellabile() || mov.isRiceb()) {
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    callContextMenu(mov, v);
                }
            });
        }

        return convertView;
    }

    /*
     * alert dialog con i movimenti attivi e possibilità di prorogare o cancellare
     */
    private void callContextMenu(final Movement mov, final View view) {
        // The dialog title is the title extracted from the movement's ISBD title string.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String titolo= Document.getTitleFromISBD(mov.getTitolo());
        builder.setTitle(titolo);
        String[] items;
        // The array has two entries only when the movement is both cancellable and receivable;
        // otherwise it lists one action.
        if(mov.isCancellabile() && mov.isRiceb()){
            items= new String[2];
        }else{
            items= new String[1];
        }
        // Item 0 follows the priority extend, then cancel, then receive, and item 1 is always
        // receive. For example, a movement that is cancellable and receivable but not extendable
        // yields [cancel, receive], while one that is extendable, cancellable and receivable
        // yields [extend, receive].
        if (mov.isProrogabile())
            items[0]= activity.getString(R.string.slProroga);
        else if(mov.isCancellabile())
            items[0]= activity.getString(R.string.slCancellaMov);
        else if(mov.isRiceb())
            items[0]= activity.getString(R.string.slRicebMov);

        if(mov.isCancellabile() && mov.isRiceb())
            items[1]= activity.getString(R.string.slRicebMov);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int item) {
                // blocchetto per richiedere la ricezione del bene dal punto di prestito come proroga
                switch (item) {
                    // Case 0 re-tests the flags in the same priority used to label item 0, so the
                    // action that runs matches the label shown.
                    case 0:
                        if (mov.isProrogabile()) {
                            // prorogate returns the new end date, or null when the extension did
                            // not go through; on null the dialog is closed and the row is left
                            // unchanged.
                            String newEndDate = InteractorMov.prorogate(mov, locID, locCd, activity);
                            if (newEndDate != null) {
                                final String _newEndDate = newEndDate;
                                // Row updates are posted to the view so they run on the UI thread
                                // after the click handling returns. The row's end date is
                                // rewritten, its click handler is removed so the action cannot be
                                // repeated, and the activity is reloaded.
                                view.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        TextView endDate = (TextView) view.findViewById(R.id.endDate);
                                        endDate.setText(_newEndDate);
                                        view.setOnClickListener(null);
                                        activity.reload();
                                    }
                                });
                            }
                            else{
                                dialog.dismiss();
                                return;
                            }
                        } else if(mov.isCancellabile()){
                            // After a successful removal the movement is dropped from this
                            // adapter's list, and the container is invalidated so the shorter list
                            // is redrawn.
                            boolean ret = InteractorMov.remove(mov, locCd, activity);
                            if(ret){
                                view.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        remove(mov);
                                        view.setOnClickListener(null);
                                        layout.postInvalidate();
                                    }
                                });
                            }else {
                                dialog.dismiss();
                                return;
                            }
                        } else if(mov.isRiceb()){
                            // After a successful receipt request only the row's click handler is
                            // cleared; the movement stays in the list.
                            boolean ret= InteractorMov.richeb(mov, activity);
                            if(ret){
                                view.post(new Runnable(){
                                    @Override
                                    public void run() {
                                        view.setOnClickListener(null);
                                        layout.postInvalidate();
                                    }
                                });
                            }else {
                                dialog.dismiss();
                                return;
                            }
                        }
                        dialog.dismiss();
                        break;
                    // Case 1 exists only in the two-item dialog, where it is the receive action;
                    // it then falls through to default, which dismisses the dialog.
                    case 1:
                        if(mov.isRiceb()){
                            boolean ret= InteractorMov.richeb(mov, activity);
                            if(ret){
                                view.post(new Runnable(){
                                    @Override
                                    public void run() {
                                        view.setOnClickListener(null);
                                        layout.postInvalidate();
                                    }
                                });
                            }
                        }
                    default:
                        dialog.dismiss();
                        break;
                }

            }

        });
        builder.show();
    }



    /**
     * View holder for one movement row. Child views are looked up once in the constructor, and
     * onPopulate refills them for whichever movement the recycled row now shows.
     */
    private class Cache extends CacheBean<Movement> {

        private ImageView image = (ImageView) findView(R.id.image);

        private TextView title;
        private TextView beginDateLabel, beginDate;
        private TextView endDateLabel, endDate;
        private TextView preNumLabel, preNum; // prenotazioni
        private TextView download;
        private TextView puntoprestitoLabel, puntoprestito;
        private TextView puntoprestitoStato, puntoprestitoConsegna;
        private TextView pulsante;

        private ViewGroup illGroup;
        private TextView illNum, illLoc, illStatus;

        public Cache(View view) {
            super(view);

            title = (TextView) view.findViewById(R.id.title);
            beginDateLabel = (TextView) findView(R.id.beginDateLabel);
            beginDate = (TextView) findView(R.id.beginDate);
            endDateLabel = (TextView) findView(R.id.endDateLabel);
            endDate = (TextView) findView(R.id.endDate);
            preNumLabel = (TextView) findView(R.id.preNumLabel);
            preNum = (TextView) findView(R.id.preNum);
            download = (TextView) findView(R.id.download);

            //punto prestito
            puntoprestitoLabel = (TextView) findView(R.id.puntoprestitoLabel);
            puntoprestito = (TextView) findView(R.id.puntoprestito);
            puntoprestitoStato = (TextView) findView(R.id.puntoprestitoStato);
            puntoprestitoConsegna = (TextView) findView(R.id.puntoprestitoConsegna);

            pulsante = (TextView) findView(R.id.pulsante); // pulsante per prorogare o annullare il movimento;

            illGroup = (ViewGroup) findView(R.id.illGroup);
            illNum = (TextView) findView(R.id.illNum);
            illLoc = (TextView) findView(R.id.illLoc);
            illStatus = (TextView) findView(R.id.illStatus);
        }

        @Override
        protected void onPopulate(View v, Movement mov, Object[] args) {
            // Icon choice: expired movements come first, then movements whose status code matches
            // RPE or RPI; all others get the default icon.
            if (mov.isScaduto())
                image.setImageResource(R.drawable.ic_inv2);
            else if (mov.getCdStatoMovimento()!=null && (mov.getCdStatoMovimento().equals(MovementType.TYPE.RPE) || mov.getCdStatoMovimento().equals(MovementType.TYPE.RPI)))
                image.setImageResource(R.drawable.ic_inv1);
            else
                image.setImageResource(R.drawable.ic_inv0);

            String s=  Document.getTitleFromISBD(mov.getTitolo());

            title.setText(s);

            if (Strings.isNotBlank(mov.getDataInizio())) {
                beginDateLabel.setVisibility(View.VISIBLE);
                beginDate.setText(mov.getDataInizio());
            }
            if (Strings.isNotBlank(mov.getDataFine())) {
                endDateLabel.setVisibility(View.VISIBLE);
                endDate.setText(mov.getDataFine());

                // The end-date label is looked up by a name built from the movement type code, so
                // type PRE gives slMovementEndDateLabel_PRE. A blank type keeps the base name, and
                // a blank lookup result leaves the layout's label text in place.
                String name= "slMovementEndDateLabel";
                if(Strings.isNotBlank(mov.getCdTipoMovimento()))
                    name += "_" + mov.getCdTipoMovimento();
                String label= activity.getString(name);
                if(Strings.isNotBlank(label))
                    endDateLabel.setText(label);
            }

            // Reservation movements show their queue count when it is known; inter-library
            // movements instead show the group with id, location and status.
            if (mov.getCdTipoMovimento().equals(MovementType.TYPE.PRE.cd) && mov.getPrenotazioni() != null) {
                preNumLabel.setVisibility(View.VISIBLE);
                preNum.setText(String.valueOf(mov.getPrenotazioni()));
            } else if (mov.getCdTipoMovimento().equals(MovementType.TYPE.ILL.cd)){
                illGroup.setVisibility(View.VISIBLE);
                illNum.setText(mov.getIdMovimento());
                illLoc.setText(mov.getLocDS());
                illStatus.setText(mov.getDsStatoMovimento());
            }

            // Downloadable movements with a non-empty chapter list get a listen button that opens
            // the audiobook detail screen with the chapters; otherwise a plain download button
            // starts the file download.
            if (mov.getCdTipoMovimento().equals(MovementType.TYPE.PB.cd) && mov.getDownload() != null) {
                final ArrayList<Capitoli> cap= mov.getCapitoli();
                if (cap != null && !cap.isEmpty() && cap.size()>0 ) {
                    download.setText(R.string.ascolta);
                    download.setVisibility(View.VISIBLE);
                    download.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent actAudio= new Intent(activity, ADettAudioLibro.class);
                            actAudio.putExtra("capitoli",cap);
                            activity.startActivity(actAudio);
                        }
                    });
                    // Returning here skips the pickup-point and action-button sections for rows
                    // that have chapters.
                    return;

                } else {
                    download.setVisibility(View.VISIBLE);
                    download.setOnClickListener(new DownloadListener(mov));
                }
            }

            ////punto di prestito
            if ((mov.getCdTipoMovimento().equals(MovementType.TYPE.RPE.cd) ||
                    mov.getCdTipoMovimento().equals(MovementType.TYPE.RPI.cd) ||
                    mov.getCdTipoMovimento().equals(MovementType.TYPE.PRE.cd)) &&
                    Profile.getPuntiPrestito())
            {
                // Pickup-point details appear only for RPE, RPI and PRE movements, and only when
                // the profile enables pickup points.
                puntoprestitoStato.setText(mov.getDsStatoMovimento());
                puntoprestitoStato.setVisibility(View.VISIBLE);

                puntoprestitoLabel.setVisibility(View.VISIBLE);
                if (mov.getPuntoRitiro() != null) {
                    // The pickup code is matched by code against the profile's locations and the
                    // first match's description is shown; without a match the text is not set
                    // here.
                    List<Localization> locs= Profile.getLocs();
                    for(Localization loc: locs){
                        if( loc.getCd().equals(mov.getPuntoRitiro()) ) {
                            puntoprestito.setText(loc.getDs());
                            break;
                        }
                    }
                    puntoprestito.setVisibility(View.VISIBLE);
                } else {
                    puntoprestito.setVisibility(View.GONE);
                    puntoprestitoLabel.setVisibility(View.GONE);
                }

                // The delivery point is shown only when it is present and non-empty.
                if (mov.getPuntoConsegna() != null && !mov.getPuntoConsegna().isEmpty()) {
                    puntoprestitoConsegna.setText(mov.getPuntoConsegna());
                    puntoprestitoConsegna.setVisibility(View.VISIBLE);
                }
            }

            //pulsante prorogare o annullare
            if(mov.isProrogabile()){
                // The button text follows the same priority as the dialog's first item; when no
                // action applies, the movement's message, if any, is shown in its place.
                pulsante.setText(R.string.slProroga);
                pulsante.setVisibility(View.VISIBLE);
            } else if(mov.isCancellabile()){
                pulsante.setText(R.string.slCancellaMov);
                pulsante.setVisibility(View.VISIBLE);
            } else if(mov.isRiceb()){
                pulsante.setText(R.string.slRicebMov);
                pulsante.setVisibility(View.VISIBLE);
            } else if (mov.getMessaggio()!=null){
                pulsante.setText(mov.getMessaggio());
                pulsante.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each click runs a new Downloader with the movement's download reference and movement id.
     */
    class DownloadListener implements View.OnClickListener {

        Movement mov;

        public DownloadListener(Movement mov) {
            this.mov = mov;
        }

        @Override
        public void onClick(View v) {
            new Downloader(false, activity).execute(mov.getDownload(), mov.getIdMovimento());
        }

    }
}
