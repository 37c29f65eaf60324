/*
 * Keeps the user's login data in the profile preferences and turns it into authentication query
 * parameters for server requests. hold, reset, the getters and get first run a one-time step. That
 * step copies username, password and token from the session preferences into the profile
 * preferences and removes username and password from the session. Values are read back through AES
 * decipher, with a key derived by SHA-1 from a Settings.Secure constant and the server URL. get
 * picks unified-login ticket, OAuth token, or plain username and password parameters by profile
 * mode. doLogin reports an existing login straight back to the calling activity or starts the
 * matching login screen.
 */
package it.zalrotia.mylib.control;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.andlib.util.Timer;
import it.zalrotia.mylib.activities.ALoginOAuth;
import it.zalrotia.mylib.activities.ALoginSOL;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.response.AULResponse;
import it.zalrotia.mylib.control.interactor.AUnicaLogin;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Credentials {

	public static final String ALREADY_LOGGED_IN = "alreadyLoggedIn";
	
	public static final String USERNAME = "USR";
	public static final String PASSWORD = "PWD";
	public static final String TOKEN = "TOKEN";
	
	/**
	 * Static, so the copy from the session runs once per process; later writes of these keys to
	 * the session preferences are not moved.
	 */
	private static boolean checkedCredentials = false;
	
	private static void checkCredentials(){
		if(checkedCredentials) return;
			
		SharedPreferences ses = Profile.getSession();	
		
		String user = ses.getString(USERNAME, null);
		String pwd = ses.getString(PASSWORD, null);	
		String tok = ses.getString(TOKEN, null);	

		// The values are copied when either username or password exists, so a null one is written
		// as null in the profile preferences.
		if(user != null || pwd != null){
			SharedPreferences se = Profile.getPreferences();
			se.edit().putString(USERNAME, user).commit();
			se.edit().putString(PASSWORD, pwd).commit();
			if(tok != null) se.edit().putString(TOKEN, tok).commit();
		}
		
		ses.edit().remove(USERNAME).remove(PASSWORD).commit();
		
		checkedCredentials = true;
	}
	
	// Controlla se e' presente la coppia username/password.
	
	public static boolean hold(){
		checkCredentials();
		
		String username, password;
		
		SharedPreferences sess = Profile.getPreferences();
		
		// For OAuth the token takes the place of the password, and the stored values are checked
		// without deciphering, so only their presence matters.
		if(Profile.isOAuth()){
			username = sess.getString(USERNAME, null);
			password = sess.getString(TOKEN, null);
		}
		else{
			username = sess.getString(USERNAME, null);
			password = sess.getString(PASSWORD, null);
		}
		
		return (!Strings.isBlank(username) && !Strings.isBlank(password));	
	}
	
	// Reset delle credenziali

	public static void reset(Activity a) {
		checkCredentials();
		
		SharedPreferences sess = Profile.getPreferences();
		
		if(Profile.isOAuth()){
			sess.edit().remove(USERNAME).remove(TOKEN).commit();	
			
			CookieSyncManager.createInstance(a);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
		}
		else
			sess.edit().remove(USERNAME).remove(PASSWORD).commit();	
	}

	// Get dell'username
	
	public static String getUsername(){
		checkCredentials();
		
		String username = Profile.getPreferences().getString(USERNAME, null);	
		return decipher(username);
	}

	// Get della password
	
	public static String getPassword(){
		checkCredentials();
		
		String password = Profile.getPreferences().getString(PASSWORD, null);	
		return decipher(password);
	}
	
	// Effettua il LOGIN passando dall'activity di login se necessario 
	
	public static void doLogin(MSActivity calledAct){
		if(hold()){
			Intent intent = calledAct.getIntent();
			intent.putExtra(ALREADY_LOGGED_IN, true);
			// Request code 9 with the ALREADY_LOGGED_IN extra lets the activity's own result
			// handling run without any login screen being shown.
			calledAct.onActivityResult(9, Activity.RESULT_OK, intent);
		}
		else
			doLogin((Activity) calledAct);
	}
	
	public static void doLogin(Activity calledAct){
		
		Class<?> cl = ALoginSOL.class;
		
		if(Profile.isOAuth())
			cl = ALoginOAuth.class;
		
		Intent intent = new Intent(calledAct.getBaseContext(), cl);
		calledAct.startActivityForResult(intent, MSActivity.REQUEST_LOGIN);
	}
	
	// CIFRATURA/DECIFRATURA PASSWORD
	
	private static Cipher cipher;
	private static SecretKey secretKey;
	
	public static String cipher(String value) {
        
		String ciphered = null;
		// Blank input or any failure gives null; the result is the AES output encoded in Base64
		// with DEFAULT flags.
		if(!Strings.isBlank(value)) try{
			initCipher();
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			ciphered = Base64.encodeToString(cipher.doFinal(value.getBytes("UTF-8")), Base64.DEFAULT);
		}catch (Exception e){
			SLog.e(e);
		}
                
        return ciphered;
    }
    
    public static String decipher(String value) {
    
    	String deciphered = null;
    
    	if(!Strings.isBlank(value)) try{
    		initCipher();
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] decryptedValue = cipher.doFinal(Base64.decode(value, Base64.DEFAULT));
            deciphered = new String(decryptedValue, "UTF-8");
    	}catch(Exception e){
            SLog.e(e);
        }
        
        return deciphered;
    }

	private static void initCipher() throws Exception {

		// The cipher and key are built lazily and kept in static fields shared by cipher and
		// decipher; each call re-inits the cipher with its own mode before use.
		if(cipher == null)
				cipher = Cipher.getInstance("AES");
		
		if(secretKey == null){
			String keyValue = Settings.Secure.ANDROID_ID + Profile.serverURL();
	        byte[] key = keyValue.getBytes("UTF-8");
	        
	        MessageDigest sha = MessageDigest.getInstance("SHA-1");
	        key = sha.digest(key);
	        // SHA-1 gives 20 bytes, and keeping the first 16 makes a 128-bit AES key.
	        key = Arrays.copyOf(key, 16);
	         
	        secretKey = new SecretKeySpec(key, "AES");
		}
    }
	
	// Aggiunge ad un UriBuilder i parametri di autenticazione
	
	public static boolean get(Uri.Builder builder){
		checkCredentials();
		
		String username, password;
		boolean connect = true;
		String token = null;
		
		SharedPreferences sess = Profile.getPreferences();
		
		username = sess.getString(USERNAME, null);
		password = sess.getString(PASSWORD, null);
		token = sess.getString(TOKEN, null);
		
		username = Credentials.decipher(username);
		password = Credentials.decipher(password);
		token = Credentials.decipher(token);	
		
		// Unified login exchanges the deciphered username and password for a person id and ticket
		// on every call and sends those instead of the password; a null response leaves the
		// builder untouched and returns false.
		if(Profile.isAUnicaLogin()){
			Timer t = new Timer(true);
			if(Strings.isBlank(username) || Strings.isBlank(password))
				return false;
			try{
				AULResponse aul = AUnicaLogin.getResponse(username, password);
				if(aul == null)
					connect = false;
				else{
					builder.appendQueryParameter("us", aul.getIdPersona());
					builder.appendQueryParameter("ti", aul.getTicket());
				}
			}
			finally{
				SLog.i("Tempo di risposta AUnicaLogin: " + t.getTimeISO());
			}
		}
		else if(Profile.isOAuth()){
			if(Strings.isBlank(token))
				return false;
			builder.appendQueryParameter("APP_NAME", Profile.getOAuthAppName());
			builder.appendQueryParameter("USER", username);
			builder.appendQueryParameter("OAUTH_TOKEN", token);
		}
		else if(!Strings.isBlank(username) && !Strings.isBlank(password)){
			builder.appendQueryParameter("us", username);
			builder.appendQueryParameter("pw", password);
		}
		else
			connect = false;	
		
		return connect;
	} 
}
