package it.zalrotia.mylib.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import it.zalrotia.mylib.R;
import it.zalrotia.mylib.adapters.DLink;
import it.zalrotia.mylib.base.MSActivity;
import it.zalrotia.mylib.bean.Document;
import it.zalrotia.mylib.bean.Link;

import java.util.List;

public class ALink extends MSActivity {
	private MSActivity activity;
	String nomeDoc = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.link_list);
		
		// prendo i valori inviati dall'intent
		Intent intent = getIntent();
		// The caller must supply the "document" extra; its link list feeds the adapter.
		Document doc = intent.getParcelableExtra("document");
		
		// prendiamo i link
		final List<Link> link = doc.getLink();

		// prendiamo la listView 
		final ListView listView = (ListView) findViewById(R.id.listViewLink);

		// utilizziamo l'adapter personalizzato
		final DLink adapter = new DLink(this, R.layout.link_list_item, link);
		listView.setAdapter(adapter);


		// prendiamo l'indirizzo di quello cliccato
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				final Link link = (Link) parent.getItemAtPosition(position);

				// se il link e' un indirizzo http
				if(link.getUrl().startsWith("http")){

					// controllo che sia un immagine oppure un file:
					if( link.getUrl().endsWith(".jpg") || link.getUrl().endsWith(".jpg") || link.getUrl().endsWith(".png")){

						// 	viene aperta la activity che visualizza l'immagine cliccata
						Intent myIntent = new Intent(ALink.this,ALinkViewImage.class);
						myIntent.putExtra("titolo", link.getDs());
						myIntent.putExtra("link", link.getUrl());
						startActivity(myIntent);

					}else {
						final Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(link.getUrl()));
						startActivity(i);	
					}
					// altrimenti mostro un semplice messaggio di avviso
				}else{
					Toast.makeText(getApplicationContext(), ALink.this.getString(R.string.nolink),Toast.LENGTH_LONG).show();
				}

			}
		});

	}



	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// 9: login request code
		if ((requestCode == REQUEST_LOGIN) && (resultCode != RESULT_OK))
			finish();
	}


	public void onCancel(View view) {
		onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void doClose(final View view) {
		finish();
	}

}
