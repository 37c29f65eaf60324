/*
 * Loads a bitmap from a URL on a thread one step below normal priority, then posts it back through
 * a Handler that sets it on an ImageView. retrieve stamps the view with a random id, and the
 * handler applies the bitmap only if the view still carries that id. A view reused for a newer
 * request before the download ends therefore keeps the newer image.
 */
package it.zalrotia.mylib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.stream.FlushedInputStream;
import it.zalrotia.andlib.util.Strings;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

public class Image  {
	private URL imageURL = null;
	private ImageView view;
	private Bitmap image;
	private ImageHandler handler;
	private Integer id;
	
	public static void get(String imageURL, ImageView view){
		// Each call uses a fresh Image, so loads that run at the same time share no fields.
		new Image().retrieve(imageURL, view);
	}

	public void retrieve(String imageURL, ImageView view){
		if(Strings.isBlank(imageURL)) return;

		try {
			this.imageURL = new URL(imageURL);
		} catch (MalformedURLException e) {
			SLog.e("Errore nell'url dell'immagine", e);
			return;
		}
		
		this.view = view;
		Random r = new Random();
		id = r.nextInt();
		// The view's own id is overwritten and serves as the token that ties the view to this
		// request.
		view.setId(id);
		
		// The Handler binds to the calling thread's Looper, so retrieve must run on a thread with
		// one, normally the UI thread.
		this.handler = new ImageHandler();
		ImageThread thread = new ImageThread();
		thread.setPriority(Thread.NORM_PRIORITY - 1);
		thread.start();
	}
	
	private class ImageThread extends Thread {
	    public void run() {
	    	try{
	    		FlushedInputStream is = new FlushedInputStream(imageURL.openStream());
	    		Image.this.image = BitmapFactory.decodeStream(is);
	    		is.close();
	    		// decodeStream returns null for data it cannot decode; the message is still sent,
	    		// and the handler then leaves the view unchanged.
	    		Image.this.handler.sendEmptyMessage(1);
	    	}
	    	catch(IOException e){
	    		SLog.e("Errore in recupero immagine",e);
	    	}
	    }
	}
	
	private class ImageHandler extends Handler{
		 public void handleMessage(Message msg) {
			 // solo se sono sulla vista giusta
			 if(Image.this.image != null && Image.this.view.getId() == Image.this.id)
				 Image.this.view.setImageBitmap(Image.this.image);
		 }
	 }
}
