/*
 * Downloads the list of communications in an AsyncTask and keeps a copy in the app's cache
 * directory, so a failed request can still return the last stored list. The UI-thread hooks check
 * the network, show a cancelable progress dialog with rotation locked, and undo both when the task
 * ends or is cancelled. In the background, a good response is wrapped in a ComunicazioniBean,
 * published to the application object and serialized with Kryo to a file. A KO response or any
 * exception reads that file back instead, so the handler receives the fresh bean, the cached one,
 * or null.
 */
package it.zalrotia.mylib.control;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import it.zalrotia.andlib.DataHandler;
import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.RotationUtils;
import it.zalrotia.andlib.util.Streams;
import it.zalrotia.andlib.util.Timer;
import it.zalrotia.mylib.R;
import it.zalrotia.mylib.base.MSApplication;
import it.zalrotia.mylib.bean.ComunicazioniBean;
import it.zalrotia.mylib.bean.response.KOResponse;
import it.zalrotia.mylib.bean.response.Response;
import it.zalrotia.mylib.control.interactor.Interactor;
import it.zalrotia.mylib.util.Network;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class ComunicazioniHandler extends AsyncTask<Void, Void, ComunicazioniBean>{
	
	private DataHandler<ComunicazioniBean> handler;
	private Activity activity;
	private Dialog dialog;
	
	public ComunicazioniHandler(DataHandler<ComunicazioniBean> handler, Activity activity){
		this.handler = handler;
		this.activity = activity;
	}
	
	// PREEXECUTE
	
	protected void onPreExecute(){
		if(!Network.checkStatusWithDialog(activity)){
			handler.cancel(new Exception("No network"));
			cancel(true);
		}
		else{
			RotationUtils.lock(activity);
			dialog  = ProgressDialog.show(activity, "", activity.getString(R.string.wait4news), true, true, new DialogInterface.OnCancelListener() {			
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);			
				}
			});			
		}
	}
	
	// BACKGROUND
	
	protected ComunicazioniBean doInBackground(Void... params) {		
		ComunicazioniBean comunicazioniBean = null;
		
		try{
		
			Uri.Builder builder = new Uri.Builder();
			
			// Missing credentials skip both the request and the cache fallback, so the handler
			// gets null.
			if(!Credentials.get(builder)) 
				return null;
			
			builder.appendQueryParameter("ac", "getPDAMessage");
			
			JSONObject json = Interactor.getNewSSL(builder);
			Response res = Response.get(json);
			
			if(res instanceof KOResponse){
				SLog.e("JSON Error " + res.getReturnCode());				
				// The cached bean is returned as is; app.comunicazioni is set only by store, not
				// by this fallback.
				comunicazioniBean = retrieve(false);
			}
			else{
				comunicazioniBean = new ComunicazioniBean(json);
				store(comunicazioniBean);
			}
		}
		catch(Exception e){
			SLog.e("Error fetching comunicazioni bean", e);
			comunicazioniBean = retrieve(false);
		}
		
		return comunicazioniBean;
	};
	
	// POSTEXECUTE
	
	@Override
	protected void onPostExecute(ComunicazioniBean comunicazioniBean) {
		
		if(dialog != null){
			dialog.dismiss();	
			RotationUtils.unlock(activity);
		}
		
		handler.receive(comunicazioniBean);
	}
	
	@Override
	protected void onCancelled() {		
		if(dialog != null){
			dialog.dismiss();		
			RotationUtils.unlock(activity);
		}
	}	
	
	// METODI PRIVATI
	
	private ComunicazioniBean retrieve(boolean onlyCheck){
			
		Timer t = new Timer(true);
		MSApplication app = Profile.getApp();
		File file = new File( app.getCacheDir(), "comunicazioni");
	
        if (!file.isFile()) return null;
        if (onlyCheck) return new ComunicazioniBean();
        
        SLog.d("Retrieving comunicazioni from disk");      
 
        Kryo kryo = new Kryo();
        FileInputStream fileInputStream = null;
        
        try {
            fileInputStream = new FileInputStream(file);
            Input input = new Input(fileInputStream);
            ComunicazioniBean comunicazioniBean = kryo.readObject(input, ComunicazioniBean.class);
            input.close();
            
            return comunicazioniBean;
        }catch(FileNotFoundException fnfe){
        	SLog.d("Comunicazioni cache not present");
        }catch (Exception e){
            SLog.d("Error retrieving comunicazioni bean", e);
        }finally{
        	Streams.close(fileInputStream);
        	SLog.d(t.getTimeISO());
        }
        
        return null;
	}	
	
	private void store(ComunicazioniBean comunicazioniBean){
		
		Timer t = new Timer(true);
		MSApplication app = Profile.getApp();
		
		// The in-memory list is updated before the disk write, so ComunicazioniHelper sees the new
		// data even if serialization then fails.
		app.comunicazioni = comunicazioniBean.getComunicazioni();
		
		File file = new File(app.getCacheDir(), "comunicazioni");
		
		// The old file must be removed before writing. If it cannot be deleted, the
		// RuntimeException reaches the catch in doInBackground, which falls back to the copy still
		// on disk.
		if (file.isFile() && !file.delete()) 
			throw new RuntimeException("Cannot delete comunicazioni file");
		
		SLog.d("Storing comunicazioni to disk");
		
		Kryo kryo = new Kryo();
        FileOutputStream fileOutputStream = null;
        
        try{
            fileOutputStream = new FileOutputStream(file);
            Output output = new Output(fileOutputStream);
            kryo.writeObject(output, comunicazioniBean);
            output.close();
        }catch (Exception e){
            SLog.e("Error storing comunicazioni bean", e);
        }finally{
			Streams.close(fileOutputStream);
			SLog.d(t.getTimeISO());
		}
	}	
}
