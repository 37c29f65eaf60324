/*
 * Reads an asset from the activity's AssetManager into a String decoded with Strings.ISO.
 * openAssets logs any failure to open and returns null, so loadFromAssets returns null for a
 * missing or unreadable asset.
 */
package it.zalrotia.andlib.util;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.InputStream;

public class Assets {
	
	public String loadFromAssets(Activity activity, String assetName) {
		return loadFromAssets(activity, assetName, AssetManager.ACCESS_BUFFER);
	}
	
	public String loadFromAssets(Activity activity, String assetName, int accessMode) {
		InputStream in = openAssets(activity, assetName, accessMode);
		if (in != null) {
			return Strings.fetchFromStream(in, Strings.ISO);
		}
		return null;
	}

	public InputStream openAssets(Activity activity, String assetName, int accessMode) {
		InputStream in = null;
		try {
			in = activity.getAssets().open(assetName, accessMode);
		} catch (Exception e) {
			Log.e("SApplication", "Error loading from assets: " + assetName, e);
		}
		return in;
	}

}
