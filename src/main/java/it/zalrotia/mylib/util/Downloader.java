/*
 * Downloads one URL in the background into a file, then asks the system to open that file.
 * onPreExecute shows a progress dialog with a cancel button. doInBackground follows one redirect,
 * picks a file name, and writes the body in 1 KB chunks while it publishes progress. onPostExecute
 * then launches a view intent, or sends a failed or cancelled download to onCancelled, which shows
 * an error alert. The activity passed in supplies the dialogs, the cache directory and the context
 * that starts the viewer.
 */
package it.zalrotia.mylib.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.Streams;
import it.zalrotia.andlib.util.Strings;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.control.Talk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader extends AsyncTask<String, Integer, File>{
	ProgressDialog dialog;
	Activity activity;
	boolean overwrite = false;
	
	public Downloader(boolean overwrite, Activity activity){
		this.activity = activity;
		this.overwrite = overwrite;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(activity);
		dialog.setTitle(R.string.download);
		dialog.setButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// cancel(true) sets the cancelled flag, which the read loop checks before writing
				// each chunk.
				cancel(true);
			}
		});
		dialog.show();
	}
	
	@Override
	protected File doInBackground(String... sUrl) {
		// Only the first URL is used; any extra arguments are ignored.
		if(sUrl == null || sUrl.length == 0) return null;
		String surl = sUrl[0];
		if(Strings.isBlank(surl)){
			SLog.e("url not specified");
			return null;
		}
		
		File cacheFile = null;
		FileOutputStream fos = null;
		try {
			URL url = new URL(surl);
	        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	        urlConnection.setRequestMethod("GET");
	        urlConnection.connect();
	        // segue a mano un eventuale redirect
	        if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP ){
	        	// Only one 301 or 302 hop is followed here. The Location value must be an absolute
	        	// URL, or new URL throws and the catch below turns the download into null.
	        	url = new URL(urlConnection.getHeaderField("Location"));
	        	urlConnection = (HttpURLConnection) url.openConnection();
	        	urlConnection.setRequestMethod("GET");
		        urlConnection.connect();
	        }
	        
	        String fileName = urlConnection.getHeaderField("Content-Disposition");
	        // Without a Content-Disposition value holding '=', the name is the last path segment
	        // of the final URL, for example /files/a/book.pdf gives book.pdf.
	        if(fileName == null || fileName.indexOf("=") == -1){
	        	fileName = urlConnection.getURL().getPath();
	        	if(fileName.contains("/"))
	        		fileName = fileName.substring(fileName .lastIndexOf('/') + 1);
	        	
	        }
	        else{
	        	fileName = fileNameOf(fileName);
	        }
	        
	        File downDir;
        	// Uses the external download directory when it is writable, otherwise the app's cache
        	// directory.
        	if(!Storage.isExtWritable())
	        	downDir = activity.getCacheDir();
        	else{
	        	downDir = Storage.download();
	        	downDir.mkdirs();
        	}
	
	        cacheFile = new File(downDir, fileName);
	        // The canonical-path check stops names such as ../x from resolving outside the chosen
	        // directory; such a name raises an IOException, which the catch below handles.
	        if(!isInside(downDir, cacheFile))
	        	throw new IOException("invalid file name " + fileName);
	        // Any existing file with the same name is replaced.
	        if(cacheFile.exists())
	        	cacheFile.delete();
	        
	        fos = new FileOutputStream(cacheFile);
	        InputStream is =  urlConnection.getInputStream();
	        // getContentLength gives -1 when the server sends no length, and onProgressUpdate then
	        // skips every update.
	        int totalSize = urlConnection.getContentLength();
	        int downloadedSize = 0;
	        byte[] buffer = new byte[1024];
	        int bufferLength = 0;
	        while ((bufferLength = is.read(buffer)) > 0) {
	        	if(isCancelled()){
	        		try{
	        			Streams.close(fos);
	        		}
	        		catch(Exception ex){
	        			
	        		}
	        		
        			return null;
        		}

	            fos.write(buffer, 0, bufferLength);
	            downloadedSize += bufferLength;
	            publishProgress(downloadedSize, totalSize);
	        }

		}
		catch (Exception e) {
			SLog.e("Error downloading file " + surl, e);
			// Any failure yields null, which onPostExecute handles the same way as a cancel.
			cacheFile = null;
		}
		finally{
			Streams.close(fos);
		}
		
		return cacheFile;
	}
	
	/**
	 * The file name after the first '=' of a Content-Disposition value, without quotes or later
	 * parameters. For example, attachment; filename="book.epub"; size=1 gives book.epub.
	 */
	public static String fileNameOf(String disposition) {
		// When there is no '=', indexOf returns -1, so the whole value is parsed from its start.
		return disposition.substring(disposition.indexOf('=') + 1).split(";")[0].trim().replace("\"", "");
	}
	
	/**
	 * True only when the file's canonical path lies under the directory's canonical path. The
	 * added trailing separator stops a sibling such as /dl2/x from matching the base /dl.
	 */
	private static boolean isInside(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if(!base.endsWith(File.separator))
			base += File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		int dSize = progress[0];
		int tSize = progress[1];
		if(tSize <= 0) return;
		// Parts per ten thousand, multiplied in long to avoid int overflow: 512 of 2048 bytes
		// gives 2500.
		int perc = (int) ((long) dSize * 10 * 1000 / tSize);
		dialog.setProgress(perc);
	}

	@Override
	protected void onPostExecute(File cacheFile) {
		dialog.dismiss();
		// A null file means the download failed or was cancelled. Both cases go through
		// onCancelled, which shows the error alert and dismisses the dialog.
		if(isCancelled() || cacheFile == null){
			this.onCancelled();
			return;
		}
		
		try{
		    Intent intent = new Intent();
		    intent.setAction(android.content.Intent.ACTION_VIEW);
		    String fileName = cacheFile.getName();
		    
		    // A dot at index 0, or no dot at all, skips the MIME lookup and sets only the data
		    // URI.
		    if(fileName.indexOf(".") > 0){
		    	MimeTypeMap mime = MimeTypeMap.getSingleton();
		    	// The extension is everything after the first dot, so archive.tar.gz yields
		    	// tar.gz. When the map knows no such extension it returns null, and the intent
		    	// carries a null type.
		    	String ext = fileName.substring(fileName.indexOf(".")+1);
		    	String type = mime.getMimeTypeFromExtension(ext);
		    	intent.setDataAndType(Uri.fromFile(cacheFile), type);
		    }
		    else
		    	intent.setData(Uri.fromFile(cacheFile));
		    
			activity.startActivity(intent);
		}
		catch(Exception ex){
			// Reached when starting the viewer throws, for example when no app handles the intent.
			// The alert has a single button that just closes it.
			final AlertDialog.Builder miaAlert = new AlertDialog.Builder(activity);
			miaAlert.setTitle(R.string.avviso).setIcon(R.drawable.icona)
				.setMessage(R.string.app_ebook)
				.setPositiveButton( R.string.tutorial_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}
			);
			AlertDialog alert = miaAlert.create();
			alert.show();
		}
	}
	
	@Override
	protected void onCancelled() {
		// Called from onPostExecute on failure, and by AsyncTask itself after a cancel.
		Talk.alert(activity, R.string.downloadError);
		dialog.dismiss();
	}
	
}
