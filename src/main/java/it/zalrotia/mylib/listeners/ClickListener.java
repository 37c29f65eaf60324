/*
 * Makes click listeners that open a given activity for one document, passing it as the document
 * extra and sliding the new screen up with no exit animation.
 */
package it.zalrotia.mylib.listeners;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.bean.Document;

public class ClickListener {
	
	public static View.OnClickListener set4ADoc(final Activity activity, final Class<? extends Activity> clazz, final Document doc) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, clazz);
				intent.putExtra("document", doc);
				activity.startActivity(intent);
				activity.overridePendingTransition(R.anim.slide_up, 0);
			}
		};
	}
}
