package it.zalrotia.mylib;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.Profile;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import libserver.LibraryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the job tests: a fresh library-server stand-in and profile for each test, and the steps
 * a user takes (start a screen, follow the screen it opens, wait for the server's answer).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class Harness {

	protected LibraryServer server;

	@Before
	public void startServer() throws Exception {
		server = LibraryServer.start();
		// Profile keeps the application in a static field: point it at this test's application.
		Profile.init(RuntimeEnvironment.getApplication());
	}

	@After
	public void stopServer() {
		// A task still in flight would otherwise answer into the next test.
		waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		server.stop();
	}

	/**
	 * Stores the profile asset with each "from" text replaced by the "to" after it where the app
	 * reads it before the asset, as a refreshed profile that the next refresh leaves alone.
	 */
	protected static void useProfile(String... fromTo) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String profile = new String(app.getAssets().open(Profile.profileKey()).readAllBytes(), StandardCharsets.UTF_8);
		// The texts come in pairs; an odd count makes fromTo[i + 1] go out of bounds.
		for (int i = 0; i < fromTo.length; i += 2)
			profile = profile.replace(fromTo[i], fromTo[i + 1]);
		// Mode 0 is private to the app and replaces any file written by an earlier call.
		try (OutputStream out = app.openFileOutput(Profile.profileKey(), 0)) {
			out.write(profile.getBytes(StandardCharsets.UTF_8));
		}
		// The check time is set to now so that init does not refresh the profile over the edited
		// file.
		Profile.getSession().edit().putLong("profile_last_check", System.currentTimeMillis()).commit();
		Profile.init(app);
	}

	/** The body of the server's answer at the address, read byte for byte (ISO-8859-1). */
	protected static String fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// ISO-8859-1 turns each byte into one character, so binary bodies can be compared byte
			// for byte.
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	/** Stores the user's credentials as the login screen does after a successful check. */
	protected static void login(String user, String password) {
		// The app reads the credentials in ciphered form, so they are stored that way.
		Profile.getPreferences().edit().putString(Credentials.USERNAME, Credentials.cipher(user))
				.putString(Credentials.PASSWORD, Credentials.cipher(password)).commit();
	}

	protected static <A extends Activity> A start(Class<A> cls, Intent intent) {
		// setup() takes the screen through create, start and resume, as when it is first shown.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static <A extends Activity> A start(Class<A> cls) {
		return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/** Starts the screen that the given one has just opened, checking its class. */
	@SuppressWarnings("unchecked")
	protected static <A extends Activity> A follow(Activity from, Class<A> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", next);
		// The intent names only the component, so classes are compared by name.
		if (!cls.getName().equals(next.getComponent().getClassName()))
			fail("started " + next.getComponent().getClassName());
		return start(cls, next);
	}

	/** Runs the main looper until the condition holds, letting background tasks answer. */
	protected static void waitFor(BooleanSupplier condition) {
		// Waits at most 15 s before failing the test.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Runs the main-thread work already posted, including results that background tasks
			// have handed back.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				// The pause gives background threads time between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** All the text shown in a view tree, one view per line. */
	protected static String text(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// Hidden views and everything under them add nothing; a text view with empty text adds no
		// line.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), sb);
	}

	protected static String text(Activity activity) {
		return text(activity.getWindow().getDecorView());
	}

	/** The first view in the tree showing exactly the label, or null. */
	protected static View find(View v, String label) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		// Only the whole text matches. contentEquals is used because getText is a CharSequence.
		if (v instanceof TextView && label.contentEquals(((TextView) v).getText()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), label);
			if (f != null)
				return f;
		}
		return null;
	}

	protected static View find(Activity a, String label) {
		return find(a.getWindow().getDecorView(), label);
	}

	protected static void tap(Activity a, String label) {
		View v = find(a, label);
		assertNotNull("no " + label, v);
		v.performClick();
	}

	/** Text of the dialog shown last, or "" when none is showing. */
	protected static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// A dialog that has been dismissed counts as none.
		return d != null && d.isShowing() ? text(d.getWindow().getDecorView()) : "";
	}
}
