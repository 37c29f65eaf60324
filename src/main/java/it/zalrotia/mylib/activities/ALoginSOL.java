/*
 * Shows a login screen prefilled from stored credentials, checks what the user enters through
 * InteractorUser and, on success, stores the credentials enciphered, starts UserHandler and
 * finishes with RESULT_OK. When the COMUNICAZIONI module is active it also gets a GCM registration
 * id and reports it to the server off the UI thread. register and unregister share a per-user
 * boolean preference, "GCM" plus the username, that records whether the server acknowledged the
 * id. Each of them contacts the server only when that flag is in the opposite state. getJSONObject
 * is the fetch-and-parse step both of them use.
 */
package it.zalrotia.mylib.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.bean.response.KOResponse;
import it.zalrotia.mylib.bean.response.Response;
import it.zalrotia.mylib.control.Credentials;
import it.zalrotia.mylib.control.Profile;
import it.zalrotia.mylib.control.Talk;
import it.zalrotia.mylib.control.UserHandler;
import it.zalrotia.mylib.control.interactor.Interactor;
import it.zalrotia.mylib.control.interactor.InteractorUser;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class ALoginSOL extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		SLog.d("Starting LOGIN SOL");
		// Each field is filled only when its key exists; the values are deciphered because onLogin
		// stores them enciphered under these same keys.
		SharedPreferences sess = Profile.getPreferences();
		// retrieve the stored credentials:
		String stored = sess.getString("USR", null);
		if (stored != null) {
			EditText editUSR = (EditText) findViewById(R.id.username);
			editUSR.setText(Credentials.decipher(stored));
		}
		stored = sess.getString("PWD", null);
		if (stored != null) {
			EditText editPWD = (EditText) findViewById(R.id.password);
			editPWD.setText(Credentials.decipher(stored));
		}
		// dialog tutorial:
		if (Profile.isModActive(Profile.Module.TUTORIAL)
				&& !Strings.isEmpty(Profile.titoloTUT())
				&& !Strings.isEmpty(Profile.dsTUT())) {
			Button help = (Button) findViewById(R.id.help);
			help.setVisibility(View.VISIBLE);
			help.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					AlertDialog.Builder miaAlert = new AlertDialog.Builder(
							ALoginSOL.this);
					miaAlert
							.setTitle(Profile.titoloTUT())
							.setIcon(R.drawable.icona)
							.setMessage(Html.fromHtml(Profile.dsTUT()))
							.setPositiveButton(R.string.tutorial_ok,
									new DialogInterface.OnClickListener() {
										// The listener does nothing on purpose, because the
										// positive button already dismisses the dialog.
										public void onClick(
												DialogInterface dialog, int id) {
										}
									});
					AlertDialog alert = miaAlert.create();
					alert.show();
				}
			});

		}

	}

	/**
	 * Cancel goes through onBackPressed so that the caller also receives RESULT_CANCELED.
	 */
	public void onCancel(View view) {
		onBackPressed();
	}

	public void onLogin(View v) {
		final EditText editUSR = (EditText) findViewById(R.id.username);
		final EditText editPWD = (EditText) findViewById(R.id.password);
		final String username = editUSR.getText().toString();
		final String password = editPWD.getText().toString();
		// A blank field shows a toast and sends no request.
		if (Strings.isBlank(username) || Strings.isBlank(password))
			Toast.makeText(this, R.string.pref_credentials_noUsername,
					Toast.LENGTH_SHORT).show();

			else {
				 new InteractorUser(username, password, this) {
					 protected void onPostExecute(Response response) {
						 super.onPostExecute(response);
						// A KOResponse shows its message and keeps the screen open; any other
						// response counts as a successful login.
						if(response instanceof KOResponse)
							Talk.alert(ALoginSOL.this, response.getMessage());
						else {
							Profile
							.getPreferences()
							.edit()
							.putString("USR",
									Credentials.cipher(username))
									.putString("PWD",
											Credentials.cipher(password))
											.commit();
						
						Talk.lToast(ALoginSOL.this, R.string.userCheckOK);
						setResult(Activity.RESULT_OK);
						UserHandler task = new UserHandler(ALoginSOL.this);
						task.execute();
			
						if (Profile.isModActive(Profile.Module.COMUNICAZIONI)) {
							String regId = GCMRegistrar.getRegistrationId(ALoginSOL.this);
							// If there is no id yet, registration is requested and the id is read
							// again; if it is still empty, the check below skips the server step.
							if (regId.equals("")) {
								GCMRegistrar.register(ALoginSOL.this, Profile.getSenderId());
								regId = GCMRegistrar.getRegistrationId(ALoginSOL.this);
							}

							if (!Strings.isEmpty(regId)) {
								final SharedPreferences prefs = Profile.getPreferences();
								// This flag check avoids starting a task when the id was already
								// acknowledged; register checks the flag again.
								if (!prefs.getBoolean("GCM" + Credentials.getUsername(), false)) {
									// The server is asked off the UI thread.
									new AsyncTask<String, Void, Void>() {
										@Override
										protected Void doInBackground(String... id) {
											ALoginSOL.register(id[0]);
											return null;
										}
									}.execute(regId);
								}
							}
						}
						// finish runs right after the tasks are started, without waiting for them.
						finish();}
					}
				}.execute();
			}
	}

	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed() so that the caller sees the cancellation.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	/**
	 * The request URL carries the credentials, the action gestPDA and the id prefixed with "Andr".
	 * The flag turns true only when the reply parses and has an "OK" key. Any exception is logged
	 * and leaves the flag false, so a later call tries again. The method blocks on network I/O, so
	 * onLogin calls it from doInBackground.
	 */
	public static void register(final String regId) {
		final SharedPreferences prefs = Profile.getPreferences();
		if (!prefs.getBoolean("GCM" + Credentials.getUsername(), false)) {
			// chiedo al server
			try {
				final String url = Profile.serverSSLURL() + "?us="
						+ Credentials.getUsername() + "&pw="
						+ Credentials.getPassword() + "&ac=gestPDA"
						+ "&tkPDA=Andr" + regId;
				// The logged URL leaves out the password and the token.
				SLog.i("GCM url" + Profile.serverSSLURL() + "?us="
						+ Credentials.getUsername() + "&ac=gestPDA");

				final JSONObject jObj = ALoginSOL.getJSONObject(url);
				if ((jObj != null) && jObj.has("OK")) {
					prefs.edit().putBoolean(
							"GCM" + Credentials.getUsername(), true).commit();
				}

			} catch (final Exception e) {
				SLog.e(e);
			}
	}
	}

	/**
	 * Works like register but uses the action remPDA: it runs only while the flag is true and
	 * clears it when the reply has "OK".
	 */
	public static void unregister(final String regId) {

		final SharedPreferences prefs = Profile.getPreferences();
		if (prefs.getBoolean("GCM" + Credentials.getUsername(), false)) {
			// chiedo al server
			try {
				final String url = Profile.serverSSLURL() + "?us="
						+ Credentials.getUsername() + "&pw="
						+ Credentials.getPassword() + "&ac=remPDA"
						+ "&tkPDA=Andr" + regId;
				SLog.i("GCM url" + Profile.serverSSLURL() + "?us="
						+ Credentials.getUsername() + "&ac=remPDA");
				final JSONObject jObj = ALoginSOL.getJSONObject(url);
				if ((jObj != null) && jObj.has("OK")) {
					prefs.edit().putBoolean(
							"GCM" + Credentials.getUsername(), false).commit();

				}
			} catch (final Exception e) {
				SLog.e(e);
			}
		}
	}

	/**
	 * The body is read from Interactor.getStream as UTF-8. A failed fetch or a body that is not a
	 * JSON object throws, and both callers catch and log that.
	 */
	public static JSONObject getJSONObject(final String url) throws Exception {
		final String body = Strings.fetchFromStream(Interactor.getStream(url,
				null), Strings.UTF8);
		return new JSONObject(body);
	}

	/**
	 * After the wrapped stream first returns -1, every later three-argument read returns -1
	 * without calling the wrapped stream again.
	 */
	public class DoneHandlerInputStream extends FilterInputStream {
		private boolean done;

		public DoneHandlerInputStream(final InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public int read(final byte[] bytes, final int offset, final int count)
				throws IOException {
			if (!done) {
				final int result = super.read(bytes, offset, count);
				if (result != -1) {
					return result;
				}
			}
			done = true;
			return -1;
		}
	}

}
