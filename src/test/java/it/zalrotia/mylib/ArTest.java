/*
 * Drives the augmented-reality demo screen end to end in landscape under Robolectric: simulated
 * sensors and GPS fixes position the device, touches on the AR view place and pick markers, and
 * assertions read the resulting texts and dialogs. Helpers build a fix, install the sensors, aim
 * the device, dispatch touches into the AAugmentedView inside the AR frame and list the markers in
 * view. The tests cover the marker list under zoom and the system filter, the polling alarm whose
 * fix near a library opens the proximity popup, and the screen without sensors or GPS.
 */
package it.zalrotia.mylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.commonsware.cwac.locpoll.LocationPoller;
import com.commonsware.cwac.locpoll.LocationPollerService;

import it.zalrotia.mylib.activities.ADemo;
import it.zalrotia.mylib.activities.localization.ALocDetail;
import it.zalrotia.mylib.ar.ATranslucentActivity;
import it.zalrotia.mylib.data.ARData;
import it.zalrotia.mylib.receivers.LocationReceiver;
import it.zalrotia.mylib.ui.Marker;
import it.zalrotia.mylib.view.AAugmentedView;
import it.zalrotia.mylib.view.GPSSignalView.GPSSignalType;

import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The view swaps axes in landscape, so the expected visible sets depend on this orientation.
 */
@Config(qualifiers = "land")
public class ArTest extends Harness {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	private final LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

	/**
	 * Only provider, position and accuracy are set; altitude stays 0.
	 */
	private static Location fix(double lat, double lon, float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		return l;
	}

	/** Sensors, a GPS that knows where the device is; Robolectric's camera stands in for the camera. */
	private void device(Location fix) {
		// Both sensors are registered before the activity starts; the third test, which adds none,
		// expects the AR-unavailable message.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** Holds the device upright in landscape with the camera facing north. */
	private void aimNorth() {
		// Gravity along the device's +X puts its long side vertical, as when held upright in
		// landscape.
		sense(Sensor.TYPE_ACCELEROMETER, 9.8f, 0, 0);
		sense(Sensor.TYPE_MAGNETIC_FIELD, -40, 0, -20);
	}

	private void sense(int type, float... values) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(type)).setValues(values).build());
	}

	/**
	 * The touch goes straight to the AAugmentedView, whose dispatchTouchEvent reprojects the
	 * markers before the listener runs.
	 */
	private static void touch(ADemo demo, float x, float y) {
		ViewGroup frame = demo.findViewById(R.id.ar_frame);
		for (int i = 0; i < frame.getChildCount(); i++)
			if (frame.getChildAt(i) instanceof AAugmentedView)
				frame.getChildAt(i).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Names of the markers on the camera view, placed by a touch where there is none. */
	private static String shown(ADemo demo) {
		// The point (1,1) hits no marker, so the touch only refreshes screen positions before
		// isInView is read.
		touch(demo, 1, 1);
		// A TreeSet sorts the names, so expected strings are alphabetical whatever the distances.
		TreeSet<String> names = new TreeSet<String>();
		for (Marker m : ARData.getMarkers())
			if (m.isInView())
				names.add(m.getName());
		return names.toString();
	}

	/**
	 * Touches the centre of the named marker's current rect, then returns the description panel's
	 * text; an unknown name touches nothing.
	 */
	private static String choose(ADemo demo, String name) {
		for (Marker m : ARData.getMarkers())
			if (m.getName().equals(name))
				touch(demo, m.getScreenRect().centerX(), m.getScreenRect().centerY());
		return text(demo.findViewById(R.id.poi_description));
	}

	/**
	 * Depth-first search for the first Spinner under v; null when there is none.
	 */
	private static Spinner spinner(View v) {
		if (v instanceof Spinner)
			return (Spinner) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (spinner(((ViewGroup) v).getChildAt(i)) != null)
				return spinner(((ViewGroup) v).getChildAt(i));
		return null;
	}

	@Test
	public void arShowsTheTwoLibrariesInFrontAtTheirDistanceAndOpensTheChosenOne() {
		device(fix(45.0640, 7.6945, 8));
		ADemo demo = start(ADemo.class);
		// Markers arrive asynchronously; aiming only after all five are loaded makes the
		// projection include each of them.
		waitFor(() -> ARData.getMarkers().size() == 5);
		aimNorth();
		assertEquals("[Biblioteca Nord, Biblioteca Ragazzi, Biblioteca Universitaria]", shown(demo));
		assertEquals(View.GONE, demo.findViewById(R.id.poi_description).getVisibility());

		((SeekBar) demo.findViewById(R.id.zoomSeekBar)).setProgress(15);
		assertTrue(text(demo).contains("1.20 Km"));
		assertEquals("[Biblioteca Ragazzi, Biblioteca Universitaria]", shown(demo));
		String poi = choose(demo, "Biblioteca Ragazzi");
		assertTrue(poi, poi.contains("Biblioteca Ragazzi") && poi.contains("514m)"));
		poi = choose(demo, "Biblioteca Universitaria");
		assertTrue(poi, poi.contains("Biblioteca Universitaria") && poi.contains("568m)"));

		demo.findViewById(R.id.button_syst).performClick();
		// Choosing the third system entry reloads the markers, leaving one.
		spinner(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setSelection(2);
		waitFor(() -> ARData.getMarkers().size() == 1);
		assertEquals("[Biblioteca Universitaria]", shown(demo));
		demo.findViewById(R.id.button_syst).performClick();
		// Idles the main looper so the reopened dialog settles before its selection is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog reopens on the previous choice and the markers are not reloaded.
		assertEquals(2, spinner(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getSelectedItemPosition());
		assertEquals(1, ARData.getMarkers().size());

		demo.findViewById(R.id.goto_poi).performClick();
		assertTrue(text(follow(demo, ALocDetail.class)).contains("Biblioteca Universitaria"));
	}

	@Test
	public void aPolledFixNearALibraryLightsTheBarsAndItsPopupOpensTheLibrary() throws Exception {
		device(fix(45.0640, 7.6945, 30));
		ActivityController<ADemo> ar = Robolectric.buildActivity(ADemo.class).setup();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Opening the screen schedules a repeating poll every 30 seconds.
		assertEquals(30000, alarms.peekNextScheduledAlarm().interval);
		// Fires the alarm by hand; the service start it causes is then run directly so the poller
		// asks for a fix.
		alarms.peekNextScheduledAlarm().operation.send();
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent poll = shadowOf(app).getNextStartedService();
		Robolectric.buildService(LocationPollerService.class, poll).create().get().onStartCommand(poll, 0, 1);
		// This fix lies near a library, so LocationReceiver starts the popup; its 8 m accuracy,
		// against 30 m in the starting fix, is what the signal check below relies on.
		shadowOf(gps).simulateLocation(fix(45.0702, 7.6870, 8));
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		// signal is private, so it is read by reflection.
		assertEquals(GPSSignalType.GPS_Signal_Good, ReflectionHelpers.getField(ar.get().findViewById(R.id.gPSSignalView), "signal"));

		// The popup intent was only recorded, so the activity is built from it by hand.
		ActivityController<ATranslucentActivity> popup = Robolectric.buildActivity(ATranslucentActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		assertTrue(dialogText().contains("Sei vicino alla biblioteca\nBiblioteca Centrale"));
		// Confirming the dialog finishes the popup and opens the library's detail screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> popup.get().isFinishing());
		assertTrue(text(follow(popup.get(), ALocDetail.class)).contains("Biblioteca Centrale"));
		popup.pause().stop();

		// Pausing the AR screen must cancel the polling alarm.
		ar.pause();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void withoutSensorsNorGpsArSaysSoAndAFarFixRaisesNoPopup() {
		// No sensors are added here and GPS is off.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ADemo demo = start(ADemo.class);
		assertTrue(text(demo).contains("Realtà aumentata non disponibile"));
		assertEquals(View.GONE, demo.findViewById(R.id.ar_linear_bar).getVisibility());
		assertTrue(dialogText().contains("Il GPS è spento"));

		// The explicit broadcast reaches LocationReceiver directly; this far fix must start no
		// popup.
		app.sendBroadcast(new Intent(app, LocationReceiver.class).putExtra(LocationPoller.EXTRA_LOCATION, fix(45.3, 7.9, 8)));
		// Broadcasts are delivered on the main looper, so it is idled before checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
