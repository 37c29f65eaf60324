package it.zalrotia.andlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import it.zalrotia.andlib.util.Strings;

import java.util.List;
import java.util.Locale;

/**
 * Classe base estesa. Comprende metodi per il recupero di viste e risorse.
 * Per alcuni di questi metodi e' possibile specificare direttamente i nomi,
 * senza via via recuperare gli id delle risorse. Diversi metodi hanno
 * un'analoga versione statica che accetta come primo argomento il contesto.
 * 
 */
public abstract class SActivity extends Activity {

	
	/**
	 * Reads the theme id that reload() put in the intent extras; 0 means no theme was passed, so
	 * the default from the manifest stays.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Tema impostato con l'intent
		int themeId = getIntent().getIntExtra(THEME, 0);
		// setTheme must run before super.onCreate so the theme is in place before any view is
		// inflated.
		if(themeId > 0) setTheme(themeId);
		
		super.onCreate(savedInstanceState);
		
		// Localizzazione
		Configuration conf = getResources().getConfiguration();
		// Only the language part is compared, so a stored "it" matches a device locale of "it_IT"
		// and no override is applied.
		String deviceLocale = conf.locale.getLanguage();
		String actLocale = getLocale();
		// A null or blank stored locale leaves the device locale untouched.
		if (!Strings.isBlank(actLocale) && !deviceLocale.equals(actLocale)){
		
		  Locale locale = new Locale(actLocale); 
		  // Changes the JVM-wide default as well as this activity's resources, so locale-aware
		  // formatting elsewhere also follows the stored language.
		  Locale.setDefault(locale);
		  conf.locale = locale;
		  getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
		}
		
	}

	
	
	@Override
	protected void onResume() {
		// A locale changed through setLocale() while this activity sat in the background is caught
		// here and the screen is recreated to pick it up.
		Configuration conf = getResources().getConfiguration();
		String actLocale = getLocale();
		if(Strings.isNotBlank(actLocale)){
			String appLocale = conf.locale.getLanguage();
			if(!appLocale.equals(new Locale(actLocale).getLanguage())){
				// reload() finishes this instance; super.onResume() below still runs on it before
				// it goes away.
				reload();
			}
		}
		
		super.onResume();
	}



	/** @return il container della schermata */
	protected View getContentView(){
		return findViewById(android.R.id.content); 
	}
	
	
	/** Locale da utilizzare tra sessioni diverse */
	protected String getLocale(){ 
		return PreferenceManager.getDefaultSharedPreferences(this).getString(LOCALE, null); 
	}
	
	/** Locale da utilizzare tra sessioni diverse */
	protected void setLocale(String locale){
		// commit() writes synchronously, so the value is on disk before getLocale() reads it in
		// the next onCreate/onResume.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString(LOCALE, locale).commit();
	}
	
	/** Tema da utilizzare tra sessioni diverse */
	public void setTheme(String themeName){
		// An unknown name resolves to 0; that 0 is still passed on and stored.
		setTheme(getStyle(themeName));
	}
	
	/** Tema da utilizzare tra sessioni diverse */
	@Override
	public void setTheme(int resId) {
		super.setTheme(resId);
		// Every theme change is stored, including the one applied in onCreate, so getThemeId()
		// returns the last theme set from any activity.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(THEME, resId).commit();
	}
	
	public int getThemeId(){ 
		return PreferenceManager.getDefaultSharedPreferences(this).getInt(THEME, 0); 
	}
	
	/** Ricarica l'attivita' mantenendo i dati passati come intent */
	public void reload(){
		// The same intent is reused, so every original extra survives the restart; the theme extra
		// is overwritten with the stored one.
		Intent intent = getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra(THEME, getThemeId());
		finish();
		startActivity(intent);
		// Passing 0, 0 suppresses the exit and enter animations, together with
		// FLAG_ACTIVITY_NO_ANIMATION, so the reload looks seamless.
		overridePendingTransition(0, 0);
	}
	
	
	/**
	 * Recupera la vista a partire dal nome
	 * 
	 * @param viewName nome dell'id della vista
	 * @return la vista, null se l'id non esiste
	 */
	public <T extends View> T findView(String viewName) {
		int id = getResources().getIdentifier(viewName, "id", getPackageName());
		// getIdentifier returns 0 for an unknown name, so that case returns null instead of
		// looking up id 0.
		return id > 0 ? super.<T>findViewById(id) : null;
	}
	
	public <T extends View> T findView(int id)
	{
		return super.<T>findViewById(id);
	}
	
	
	
	
	// Recupero risorse
	public int getStyleId(String styleName) {
		return getStyleId(this, styleName);
	}
	
	/**
	 * Recupera l'id dello stile
	 * 
	 * @param styleName
	 * @return il valore dello stile. 0 in caso non esista.
	 */
	public static int getStyleId(Context context, String styleName) {
		return context.getResources().getIdentifier(styleName, "style", context.getPackageName());
	}

	/**
	 * Recupera lo stile a partire dal nome
	 * 
	 * @param styleName
	 * @return il valore dello stile. 0 in caso non esista.
	 */
	public int getStyle(String styleName) {
		return getResources().getIdentifier(styleName, "style", getPackageName());
	}

	/**
	 * Recupera la risorsa colore rinominata per avere il colore in int
	 * 
	 * @param color identificativo della risorsa colore
	 * @return il valore del colore (argb, 4 byte)
	 */
	public int getColorRinominato(int color) {
		return getResources().getColor(color);
	}

	// Recupero risorse
	public int getStringId(String stringName) {
		return getStringId(this, stringName);
		
	}

	/**
	 * Recupera l'id della stringa
	 * 
	 * @param stringName
	 * @return l'id della stringa. 0 in caso non esista.
	 */
	public static int getStringId(Context context, String stringName) {
		return context.getResources().getIdentifier(stringName, "string", context.getPackageName());
	}
	
	/**
	 * Recupera la stringa a partire dal nome.
	 * 
	 * @param stringName
	 * @return la stringa. null in caso non sia trovata.
	 */
	public String getString(String stringName) {
		return getString(this, stringName);
	}

	/**
	 * Recupera la stringa a partire dal nome.
	 * 
	 * @param stringName
	 * @return la stringa. null in caso non sia trovata.
	 */
	public String getString(Context context, String stringName) {
		int stringId = getStringId(context, stringName);
		// A missing name gives id 0 and so null rather than a resource lookup exception.
		return stringId > 0 ? context.getString(stringId) : null;
	}
	
	/**
	 * Helper alla risorsa getResources().getDrawable(resId);
	 */
	public Drawable getResourceDrawable(int resId) {
		return getResources().getDrawable(resId);
	}
	
	public int getDrawableId(String resName) {
		return getDrawableId(this, resName);
	}

	public static int getDrawableId(Context context, String resName) {
		return context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
	}
	
	public Drawable getDrawable(String resName) {
		return getDrawable(this, resName);
	}
	
	public Drawable getDrawable(Context context, String resName) {
		int drawableId = getDrawableId(context, resName);
		// Same rule as getString: unknown names give null.
		return drawableId > 0 ? context.getResources().getDrawable(drawableId) : null;
	}
	
	/** 
	 * Helper per la sintassi di getResources().getIdentifier
	 * @param rawName nome del file raw
	 * @return id della risorsa raw. 0 in caso non esista.
	 */
	public static int getRawId(Context context, String rawName) {
		return context.getResources().getIdentifier(rawName, "raw", context.getPackageName());
	}

	public int getRawId(String rawName) {
		return getRawId(this, rawName);
	}

	

	public boolean isIntentAvailable(String action) {
		return isIntentAvailable(this, action);
	}
	public boolean isIntentAvailable(Intent intent) {
		return isIntentAvailable(this, intent);
	}

	public static boolean isIntentAvailable(Activity activity, String action) {
		return isIntentAvailable(activity, new Intent(action));
	}

	public static boolean isIntentAvailable(Activity activity, Intent intent) {
		final PackageManager packageManager = activity.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// True only if at least one activity can handle the intent with the default category.
		return list != null && !list.isEmpty();
	}
	
	/**
	 * @return true se la rete e' disponibile
	 */
	public boolean isNetworkAvailable() {
		return isNetworkAvailable(this);
	}
	
	/**
	 * @return true se la rete e' disponibile
	 */
	public static boolean isNetworkAvailable(Activity activity) {
		ConnectivityManager c = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = c.getActiveNetworkInfo();
		// True whenever any active network exists, not only Wi-Fi; connectivity is not checked.
		return wifi != null;
	}
	
	/**
	 * Helper
	 * @param dip misura in dp
	 * @return pixel equivalenti alla misura in dp data
	 */
	public int getPixels(int dip) {
		return getPixels(this, dip);
	}
	
	/**
	 * Helper per calcolare i pixel
	 */
	public static int getPixels(Activity activity, int dip) {
		final float scale = activity.getResources().getDisplayMetrics().density;
		// The cast truncates: 10 dp at density 1.5 gives 15 px, 3 dp at density 1.5 gives 4.5,
		// i.e. 4 px.
		return (int) (dip * scale);
    }
    
	/**
	 * Visualizza la tastiera
	 * @param editText
	 */
	public void showSoftKeyboard(EditText  editText){
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Nasconde la tastiera
	 * @param editText
	 */
	public void hideSoftKeyboard(EditText  editText){
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Only the window token of the field is used, so any view in the same window hides the
		// keyboard.
		mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
	
    // Parametri utilizzati al di fuori della singola attivita'
	
	/** Locale app */
	private static final String LOCALE = "sactivity-locale";
	
	/** Tema app */
	private static final String THEME = "sactivity-theme";
}
