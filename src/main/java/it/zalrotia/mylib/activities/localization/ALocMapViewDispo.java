/*
 * Shows on a map the libraries that hold a document, green where at least one copy is available
 * and red otherwise, and marks the user's current GPS position. onCreate starts GPS updates and
 * launches LocTask. In the background, LocTask reads library codes and the document from the
 * launching intent, trims the codes to a profile limit, and matches them to the profile's
 * localizations. It then fetches availability three codes at a time and sorts each located library
 * into the green or red list. onPostExecute turns those lists into two marker overlays, then
 * centres and zooms the map; the GPS listener draws its marker only once that step has created the
 * map controller.
 */
package it.zalrotia.mylib.activities.localization;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import it.zalrotia.andlib.util.RotationUtils;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.bean.BalloonItemizedOverlay;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.bean.InventoriesContainer;
import it.zalrotia.mylib.bean.Inventory;
import it.zalrotia.mylib.bean.Localization;
import it.zalrotia.mylib.control.Comparators;
import it.zalrotia.mylib.control.OptionMenu;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Retriever;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ALocMapViewDispo extends MapActivity {

    /**
     * Assigned only in LocTask.onPostExecute, so it is null until the background work has
     * finished.
     */
    private MapView mapViewAll;
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Also set in onPostExecute; the GPS listener checks it for null to know whether the map is
     * ready yet.
     */
    private MapController mapController;
    /**
     * The green and red lists hold the located libraries split by availability, listaDaMostrare
     * holds every matched localization, and locsCleanAll is green followed by red and is used to
     * compute the map bounds.
     */
    List<Localization> locsCleanGreen = new ArrayList<Localization>();
    List<Localization> locsCleanRed = new ArrayList<Localization>();
    List<Localization> listaDaMostrare = new ArrayList<Localization>();
    List<Localization> locsCleanAll = new ArrayList<Localization>();
    /**
     * Library codes from the intent, trimmed to the profile limit; locslist2 is a scratch list
     * used for that trimming.
     */
    ArrayList<String> locslist = new ArrayList<String>();
    ArrayList<String> locslist2 = new ArrayList<String>();
    Document doc;
    private Inventories inventories;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        this.locationListener = new GPSLocationListener();
        // A minimum time and distance of 0 ask for every GPS fix; the listener is removed again in
        // onDestroy.
        this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this.locationListener);
        setContentView(R.layout.mapviewall);


        // The map view and overlays are set up only after this task completes, in its
        // onPostExecute.
        new LocTask().execute();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return OptionMenu.create(menu, this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shared option menu gets the first chance; ids 12, 13 and 14 toggle map modes here,
        // and any other id returns false so the item is not consumed.
        if (OptionMenu.selection(item, this)) return true;

        if (item.getItemId() == 12) {
            mapViewAll.setSatellite(!mapViewAll.isSatellite());
        } else if (item.getItemId() == 13) {
            mapViewAll.setTraffic(!mapViewAll.isTraffic());
        } else if (item.getItemId() == 14) {
            mapViewAll.setStreetView(!mapViewAll.isStreetView());
        } else
            return false;
        return true;
    }


    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    protected void onDestroy() {
        // Unregisters the listener so GPS callbacks stop reaching this activity once it is
        // destroyed.
        this.locationManager.removeUpdates(this.locationListener);
        super.onDestroy();
    }

    /**
     * Recentres the map on each new fix, replaces the position marker and shows the
     * reverse-geocoded address in a toast.
     */
    private class GPSLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            if (location != null && mapController != null) {
                // GeoPoint takes integer microdegrees, e.g. a latitude of 45.4642 becomes
                // 45464200.
                GeoPoint point = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
                mapController.animateTo(point);
                // Each fix resets the zoom to level 16, overriding the zoom-to-span applied in
                // onPostExecute.
                mapController.setZoom(16);
                MapOverlay mapOverlay = new MapOverlay();
                mapOverlay.setPointToDraw(point);
                List<Overlay> listOfOverlays = mapViewAll.getOverlays();
                // Only the earlier current-position marker is dropped, so the library overlays
                // stay on the map.
                for (Iterator<Overlay> it = listOfOverlays.iterator(); it.hasNext(); ) {
                    if (it.next() instanceof MapOverlay) it.remove();
                }
                listOfOverlays.add(mapOverlay);
                String addressString = ConvertPointToLocation(point);
                Toast.makeText(getBaseContext(), addressString, Toast.LENGTH_SHORT).show();

                mapViewAll.invalidate();

            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        /**
         * Returns the address lines of the first Geocoder match joined with trailing spaces, or an
         * empty string when there is no match or the lookup throws IOException.
         */
        public String ConvertPointToLocation(GeoPoint point) {
            String address = "";
            Geocoder geoCoder = new Geocoder(
                    getBaseContext(), Locale.getDefault());
            try {
                // Converts microdegrees back to degrees and asks for at most one result.
                List<Address> addresses = geoCoder.getFromLocation(
                        point.getLatitudeE6() / 1E6,
                        point.getLongitudeE6() / 1E6, 1);

                if (addresses.size() > 0) {
                    // The bound is inclusive because getMaxAddressLineIndex is the index of the
                    // last line, not a count.
                    for (int index = 0;
                         index <= addresses.get(0).getMaxAddressLineIndex(); index++)
                        address += addresses.get(0).getAddressLine(index) + " ";
                }


            } catch (IOException e) {
                e.printStackTrace();
            }

            return address;
        }
    }


    /**
     * Draws one bitmap at a single point; the GPS listener uses it as the current-position marker.
     */
    class MapOverlay extends Overlay {
        private GeoPoint pointToDraw;

        public void setPointToDraw(GeoPoint point) {
            pointToDraw = point;
        }

        public GeoPoint getPointToDraw() {
            return pointToDraw;
        }

        @Override
        public boolean draw(Canvas canvas, MapView mapView,
                            boolean shadow, long when) {
            super.draw(canvas, mapView, shadow);
            Point screenPts = new Point();
            // Projects the geographic point to screen pixels for the current zoom and pan.
            mapView.getProjection().toPixels(pointToDraw, screenPts);
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_biblio);
            // The point gives the bitmap's left edge, and the bitmap is raised 24 px so it sits
            // above the point.
            canvas.drawBitmap(bmp, screenPts.x, screenPts.y - 24, null);
            return true;
        }
    }


    /**
     * Item overlay with balloon support that keeps its items in its own list.
     */
    class Overlays extends BalloonItemizedOverlay<OverlayItem> {

        private ArrayList<OverlayItem> mapOverlays = new ArrayList<OverlayItem>();


        public Overlays(Drawable defaultMarker, MapView mapViewAll) {
            // boundCenterBottom places the marker so its bottom centre sits on the item's point.
            super(boundCenterBottom(defaultMarker), mapViewAll);
        }

        public void addOverlay(OverlayItem overlay) {
            mapOverlays.add(overlay);
            // populate() must follow every change so the base overlay reads size() and
            // createItem() again.
            this.populate();
        }

        @Override
        protected OverlayItem createItem(int i) {
            return mapOverlays.get(i);
        }

        @Override
        public int size() {
            return mapOverlays.size();
        }
    }


    private class LocTask extends AsyncTask<Void, Void, Void> {

        Dialog dialog;

        @Override
        protected void onPreExecute() {
            // Rotation stays locked and the progress dialog stays up until onPostExecute undoes
            // both.
            RotationUtils.lock(ALocMapViewDispo.this);
            dialog = ProgressDialog.show(ALocMapViewDispo.this, "",
                    getString(R.string.slWait), true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Intent intent = getIntent();
            locslist = intent.getStringArrayListExtra("locs");
            doc = intent.getParcelableExtra("document");
            // With a limit of 5 and 8 incoming codes, the codes are sorted and the first 5 kept;
            // with exactly 5 they are sorted and all kept.
            if (locslist.size() >= Profile.getBiblioInMapDispoSize()) {
                Collections.sort(locslist, new Comparators.Locs());
                for (int i = 0; i < locslist.size(); i++) {
                    if (i < Profile.getBiblioInMapDispoSize()) {
                        locslist2.add(locslist.get(i));
                    }
                }
                locslist.clear();
                locslist.addAll(locslist2);
            }
            // Without profile localizations nothing can be placed, so the activity ends as
            // cancelled.
            List<Localization> locs = Profile.getLocs();
            if (locs == null || locs.isEmpty()) {
                setResult(RESULT_CANCELED);
                finish();
                return null;
            }

            List<Integer> posInv = new ArrayList<Integer>();
            for (String in : locslist) {
                for (Localization locs2 : locs) {
                    if (in.equalsIgnoreCase(locs2.getCd())) {
                        listaDaMostrare.add(locs2);
                        // posInv runs parallel to listaDaMostrare and records the code's index in
                        // locslist, which is the slot filled in inventories below; indexOf returns
                        // the first equal code, so a repeated code maps to its first slot.
                        posInv.add(locslist.indexOf(in));
                    }
                }
            }
            inventories = new Inventories(locs.size());
            // availability is requested three libraries at a time
            for (int i = 0; i < locslist.size(); i += 3) {
                // i2 is capped at the list size; with 7 codes the batches are [0,3), [3,6) and
                // [6,7).
                int i2 = i + 3 > locslist.size() ? locslist.size() : i + 3;
                List<String> cdBib = locslist.subList(i, i2);
                // This local list shadows the field of the same name, which is why the field is
                // reached through ALocMapViewDispo.this below.
                List<InventoriesContainer> inventories = Retriever.dispoInv(doc, cdBib.toArray(new String[0]), ALocMapViewDispo.this);

                // j starts at the batch offset, so the k-th returned container fills slot i+k and
                // lines up with the code order in cdBib; when the call returns null, that batch's
                // slots stay null.
                int j = i;
                if (inventories != null) {
                    for (InventoriesContainer ic : inventories) {
                        ALocMapViewDispo.this.inventories.set(ic.getInventories(), j++);
                    }
                }
            }
            if (listaDaMostrare == null || listaDaMostrare.isEmpty()) {
                setResult(RESULT_CANCELED);
                finish();
                return null;
            }
            // Libraries missing either coordinate are only logged and appear in neither colour
            // list.
            for (int i = 0; i < listaDaMostrare.size(); i++) {
                if (listaDaMostrare.get(i).getLatitude() != null && listaDaMostrare.get(i).getLongitude() != null) {
                    Inventory[] inv = ALocMapViewDispo.this.inventories.get(posInv.get(i));
                    if (inv != null && inv.length > 0) {
                        // A library is green as soon as one inventory has availability code "1",
                        // and red otherwise; it appears exactly once in one of the two lists.
                        boolean dispo = false;
                        for (Inventory in : inv) {
                            if (in.getDispCD().equals("1")) {
                                dispo = true;
                                break;
                            }
                        }
                        if (dispo) {
                            locsCleanGreen.add(listaDaMostrare.get(i));
                        } else {
                            locsCleanRed.add(listaDaMostrare.get(i));
                        }
                    } else {
                        // No inventory data, whether a null slot or an empty array, counts as not
                        // available.
                        locsCleanRed.add(listaDaMostrare.get(i));
                    }
                } else {
                    Log.i("MAP", "biblioteca senza localizzazione: " + listaDaMostrare.get(i).getCd());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dialog.dismiss();
            RotationUtils.unlock(ALocMapViewDispo.this);
            mapViewAll = (MapView) findViewById(R.id.mapViewAll);
            mapViewAll.setBuiltInZoomControls(true);

            Drawable markerG = getResources().getDrawable(R.drawable.green_dot);
            Drawable markerR = getResources().getDrawable(R.drawable.red_dot);

            // Green comes first, then red; the combined list is used only for the bounding box
            // below.
            locsCleanAll.addAll(locsCleanGreen);
            locsCleanAll.addAll(locsCleanRed);
            LocOverlaysDispo itemizedoverlayG = new LocOverlaysDispo(locsCleanGreen, ALocMapViewDispo.this, markerG,
                    mapViewAll, doc);
            LocOverlaysDispo itemizedoverlayR = new LocOverlaysDispo(locsCleanRed, ALocMapViewDispo.this, markerR,
                    mapViewAll, doc);


            mapViewAll.getOverlays().add(itemizedoverlayG);
            mapViewAll.getOverlays().add(itemizedoverlayR);

            mapController = mapViewAll.getController();
            // -1 marks a bound not yet set; if no library is located, all four stay -1 and the
            // centre becomes (-1, -1) microdegrees.
            Integer maxlat = -1;
            Integer minlat = -1;
            Integer maxlon = -1;
            Integer minlon = -1;
            for (Localization loc : locsCleanAll) {
                if (maxlat == -1 || maxlat < loc.getLatitude()) {
                    maxlat = loc.getLatitude();

                }
                if (minlat == -1 || minlat > loc.getLatitude()) {
                    minlat = loc.getLatitude();
                }
                if (minlon == -1 || minlon > loc.getLongitude()) {
                    minlon = loc.getLongitude();
                }
                if (maxlon == -1 || maxlon < loc.getLongitude()) {
                    maxlon = loc.getLongitude();
                }
            }

            // Integer midpoint of the bounding box, e.g. latitudes 45000000 and 46000000 give
            // 45500000.
            GeoPoint centroMappa = new GeoPoint((maxlat + minlat) / 2, (minlon + maxlon) / 2);
            mapController.setCenter(centroMappa);

            int G_latSpanE6 = itemizedoverlayG.getLatSpanE6();
            int G_lonSpanE6 = itemizedoverlayG.getLonSpanE6();

            int R_latSpanE6 = itemizedoverlayR.getLatSpanE6();
            int R_lonSpanE6 = itemizedoverlayR.getLonSpanE6();

            // Uses the larger latitude and longitude span of the two overlays, so the zoom covers
            // the markers of both colours.
            if (G_latSpanE6 < R_latSpanE6) {
                G_latSpanE6 = R_latSpanE6;
            }
            if (G_lonSpanE6 < R_lonSpanE6) {
                G_lonSpanE6 = R_lonSpanE6;
            }
            mapController.zoomToSpan(G_latSpanE6, G_lonSpanE6);

        }
    }


    /**
     * Holds one inventory array per code in locslist, indexed by that code's position.
     */
    private class Inventories {

        Inventory[][] array;

        Inventories(int size) {
            // Sized by locslist rather than by the argument, so every batch position from
            // doInBackground has a slot; slots never set read back as null.
            array = new Inventory[locslist.size()][];
        }

        void set(Inventory[] inv, int pos) {
            array[pos] = inv;
        }

        Inventory[] get(int pos) {
            return array[pos];
        }
    }

}
