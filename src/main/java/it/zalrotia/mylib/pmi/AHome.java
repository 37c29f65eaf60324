/*
 * Reuses the shared home activity and shows this app's home layout.
 */
package it.zalrotia.mylib.pmi;

import android.os.Bundle;

public class AHome extends it.zalrotia.mylib.activities.AHome {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
	}
}
