/*
 * Shows the detail screen of one location, chosen by the "cd" intent extra and looked up through
 * Profile.getLoc; a missing extra or an unknown code shows a KO toast and finishes. onCreate fills
 * the description, image, link, address, phone, e-mail, destination and HTML views, and hides
 * those that have no data. When the NEWS module is active, a NewsHandler is run with this activity
 * as its DataHandler, and receive or cancel then sets up or hides the news entry; otherwise cancel
 * is called at once. The destination click registers this activity for location updates, which
 * onDestroy removes, and builds a maps link from the coordinates held in the latitude and
 * longitude fields.
 */
package it.zalrotia.mylib.activities.localization;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.util.Linkify;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import it.zalrotia.andlib.DataHandler;
import it.zalrotia.andlib.util.ImageUtils;
import it.zalrotia.andlib.util.Images;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.activities.ANewsList;
import it.zalrotia.mylib.bean.Localization;
import it.zalrotia.mylib.bean.News;
import it.zalrotia.mylib.bean.NewsBean;
import it.zalrotia.mylib.control.NewsHandler;
import it.zalrotia.mylib.control.NewsHelper;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.fragments.FNewsBox;

import java.io.File;
import java.util.List;

public class ALocDetail extends FragmentActivity implements LocationListener, DataHandler<NewsBean> {
	protected Resources resources;
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 
	// meters
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1
	// minute
	Location location;
	/**
	 * Location shown on this screen, set in onCreate and read later by the click handlers,
	 * receive, doMaps and doShare.
	 */
	Localization loc;
	/**
	 * Provider flags are read again each time the destination entry is clicked, not once at
	 * creation.
	 */
	boolean isGPSEnabled = false;
	boolean isNetworkEnabled = false;
	boolean canGetLocation = false;
	/**
	 * Device position copied by updateGPSCoordinates from a last known fix; both stay 0.0 until a
	 * fix is found.
	 */
	double latitude;
	double longitude;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same NEWS module check picks the layout here and decides below whether news are
		// fetched or the news entry is hidden.
		if(Profile.isModActive(Profile.Module.NEWS)) {
			setContentView(R.layout.localization_detail_news);
		} else {
			setContentView(R.layout.localization_detail);
		}
		this.resources = getResources();
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("cd")) {
			String locCD = intent.getStringExtra("cd");
			loc = Profile.getLoc(locCD);
			if (loc != null) {
				if(Profile.isModActive(Profile.Module.NEWS)) {
					// This activity is passed as the DataHandler, so its receive and cancel
					// methods handle the outcome of the task.
					NewsHandler nh = new NewsHandler(this, this);
					nh.execute();
				} else {
					// With news off, cancel(null) is called only to hide the news entry.
					cancel(null);
				}
				TextView t = (TextView) findViewById(R.id.locDs);
				t.setText(loc.getDs());
				// img
				ImageView img = (ImageView) findViewById(R.id.locImage);
				String[] images = loc.getImages();
				// listapiena becomes true when at least one image entry is non-blank; the image
				// view is hidden only when every entry is blank.
				boolean listapiena = false;
				for (String image : images) {
					if (Strings.isNotBlank(image)) {
						listapiena = true;
					}
				}
				if(listapiena) {
					// The first image is looked up in the app's private TMP directory under the
					// name ImageUtils.getImageName gives it; a cached file is decoded directly,
					// otherwise Images.fromURL loads it from the URL.
					File imageFile = new File(Profile.getApp().getDir("TMP", Context.MODE_PRIVATE),
							ImageUtils.getImageName(images[0]));
					// if exists load it from file
					if (imageFile.exists()) {
						img.setVisibility(View.VISIBLE);
						img.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
						img.setAdjustViewBounds(true);
					} else {
						Images.fromURL(img, images[0]);
					}

				} else {
					img.setVisibility(View.GONE);
				}

				t = (TextView) findViewById(R.id.locLink);
				// The link entry is clickable only when a link exists; the click hands the URL to
				// any app that handles ACTION_VIEW.
				if (Strings.isNotBlank(loc.getLink())) {
					t.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Uri uri = Uri.parse(loc.getLink());
							startActivity(new Intent(Intent.ACTION_VIEW, uri));
						}
					});
				} else {
					t.setVisibility(View.GONE);
				}
				t = (TextView) findViewById(R.id.locIndirizzo);
				String indirizzo = loc.getIndirizzo();
				// A blank address leaves the view untouched rather than hidden, unlike phone and
				// e-mail below.
				if (Strings.isNotBlank(indirizzo)) {
					t.setText(indirizzo);
				}
				t = (TextView) findViewById(R.id.locTelefono);
				if (Strings.isNotBlank(loc.getTelefono())) {
					t.setText(loc.getTelefono());
					Linkify.addLinks(t, Linkify.PHONE_NUMBERS);
				} else {
					t.setVisibility(View.GONE);
				}

				t = (TextView) findViewById(R.id.locEMail);
				if (Strings.isNotBlank(loc.getEMail())) {
					t.setText(loc.getEMail());
					Linkify.addLinks(t, Linkify.EMAIL_ADDRESSES);
				} else {
					t.setVisibility(View.GONE);
				}
				t = (TextView) findViewById(R.id.locdest);
				// The destination entry needs both coordinates; if either is missing it is hidden.
				if (loc.getLongitude() != null && loc.getLatitude() != null) {
					t.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String originLocation = "http://maps.google.com/maps?daddr=";
							LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

							isGPSEnabled = locationManager
									.isProviderEnabled(LocationManager.GPS_PROVIDER);
							isNetworkEnabled = locationManager
									.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

							// First get location from Network Provider
							if (isGPSEnabled || isNetworkEnabled) {
								canGetLocation = true;

								// The network provider is tried first: updates are requested with
								// the one-minute and ten-metre thresholds, delivered to this
								// activity, and its last known fix is copied into the coordinates.
								if (isNetworkEnabled) {
									locationManager.requestLocationUpdates(
											LocationManager.NETWORK_PROVIDER,
											MIN_TIME_BW_UPDATES,
											MIN_DISTANCE_CHANGE_FOR_UPDATES,
											ALocDetail.this);
									if (locationManager != null) {
										location = locationManager
												.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
										updateGPSCoordinates();
									}
								}
								// if GPS Enabled get lat/long using GPS
								// Services
								if (isGPSEnabled) {
									// GPS is queried only while location is still null; because
									// location is a field, a fix kept from an earlier click also
									// skips this branch.
									if (location == null) {
										locationManager.requestLocationUpdates(
												LocationManager.GPS_PROVIDER,
												MIN_TIME_BW_UPDATES,
												MIN_DISTANCE_CHANGE_FOR_UPDATES,
												ALocDetail.this);
										if (locationManager != null) {
											location = locationManager
													.getLastKnownLocation(LocationManager.GPS_PROVIDER);
											updateGPSCoordinates();
										}
									}
								}
							}
							String link = originLocation;
							// GPS state is checked again, and only with GPS on is the device
							// position added as saddr. Example: stored 45123456 and 9123456 are
							// divided by 1E6, and with the device at 45.46, 9.18 this gives
							// daddr=45.123456,9.123456&saddr=45.46,9.18; with GPS off, only daddr
							// is set.
							boolean enabled = locationManager
									.isProviderEnabled(LocationManager.GPS_PROVIDER);
							if (enabled) {
								originLocation += (loc.getLatitude().intValue() / 1E6) + ","
										+ (loc.getLongitude().intValue() / 1E6);
								originLocation += "&saddr=" + latitude + ","
										+ longitude;
								link = originLocation;
							} else {
								link += (loc.getLatitude().intValue() / 1E6) + ","
										+ (loc.getLongitude().intValue() / 1E6);
							}

							Uri uri = Uri.parse(link);
							startActivity(new Intent(Intent.ACTION_VIEW, uri));
						}

					});
				} else {
					t.setVisibility(View.GONE);
				}

				WebView wv = (WebView) findViewById(R.id.locHTML);
				// Non-empty HTML is rendered with Profile.serverURL() as its base, so relative
				// references in it resolve against the server.
				if (loc.getHtml() != null && loc.getHtml().length() > 0) {
					wv.loadDataWithBaseURL(Profile.serverURL(), loc.getHtml(), "text/html", "UTF-8", null);
				} else {
					wv.setVisibility(View.GONE);
				}

				// findFragmentById returns null when the inflated layout has no news box;
				// otherwise the box receives the location code.
				FNewsBox fnb = (FNewsBox) getSupportFragmentManager().findFragmentById(R.id.newsBoxBib);
				if(fnb!=null) {
					fnb.setLocCd(locCD);
				}
			} else {
				// An unknown code ends the screen the same way as a missing extra: a KO toast,
				// then finish.
				Talk.lToast(this, R.string.KO);
				finish();
			}
		} else {
			Talk.lToast(this, R.string.KO);
			finish();
		}
	}

	/**
	 * News for this location come from NewsHelper.getNews4Bibl; only a non-null list makes the
	 * news entry open ANewsList with the location code under cdBibl.
	 */
	@Override
	public void receive(NewsBean output) {
		TextView t = (TextView) findViewById(R.id.locNews);



		List<News> lNews = NewsHelper.getNews4Bibl(loc);
		if (lNews != null) {
			t.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ALocDetail.this, ANewsList.class);
					intent.putExtra("cdBibl", ALocDetail.this.loc.getCd());
					ALocDetail.this.startActivity(intent);
				}
			});
		}
	}

	/**
	 * Hides the news entry; the exception may be null, as when onCreate calls this with news
	 * disabled.
	 */
	@Override
	public void cancel(Exception e) {
		TextView t = (TextView) findViewById(R.id.locNews);
		t.setVisibility(View.GONE);
	}


	/**
	 * Opens ALocMapView2 with the code under locCD, but only when the location has both
	 * coordinates; otherwise the tap does nothing.
	 */
	public void doMaps(View e) {
		if (loc.getLongitude() != null && loc.getLatitude() != null) {
			Intent intent = new Intent(this, ALocMapView2.class);
			intent.putExtra("locCD", loc.getCd());
			startActivity(intent);
		}
	}

	/**
	 * Shares the description as subject and the permalink as text through a chooser; does nothing
	 * while loc is null.
	 */
	public void doShare(View view) {
		if (loc != null) {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, loc.getDs());
			intent.putExtra(android.content.Intent.EXTRA_TEXT, loc.getPermalink());
			this.startActivity(Intent.createChooser(intent, null));
		}
	}

	public void doBack(View e) {
		this.onBackPressed();
	}

	/**
	 * Clears the click listeners and removes any location updates registered by the destination
	 * click; removeUpdates runs even if no updates were ever requested.
	 */
	@Override
	protected void onDestroy() {
		TextView t = (TextView) findViewById(R.id.locLink);
		t.setOnClickListener(null);
		t = (TextView) findViewById(R.id.locNews);
		t.setOnClickListener(null);
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {



	}

	/**
	 * Copies the coordinates of the current location field; a null location keeps the previous
	 * values, which start at 0.0.
	 */
	public void updateGPSCoordinates() {
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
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
}
