/*
 * Reports whether an active network is connected or connecting. checkStatus only returns that
 * answer. When there is no connection, checkStatusWithDialog also shows a dialog that cannot be
 * cancelled: one button asks for Wi-Fi to be turned on, the other only shows a notice. Either
 * button finishes the activity.
 */
package it.zalrotia.mylib.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import it.zalrotia.mylib.R;

public class Network {
	
	public static boolean checkStatus(Context context){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo network = cm.getActiveNetworkInfo();
    	// A null active network means there is no connection of any kind.
    	return network != null && network.isConnectedOrConnecting();
	}
	
	public static boolean checkStatusWithDialog(final Activity activity){
		boolean isConnected = true;
		final ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo network = cm.getActiveNetworkInfo();
    	if(network != null && network.isConnectedOrConnecting())
    		isConnected = true;
    	else{
    		// false is returned at once; the user's answer arrives later on the UI thread and does
    		// not change this result.
    		isConnected = false;
    		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    		// setCancelable(false) means the back key cannot close the dialog, so it ends only
    		// through one of the two buttons, and each of them finishes the activity.
    		builder.setMessage(R.string.activateWIFI).setCancelable(false).setPositiveButton(
    			R.string.yes, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
    					WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
    	   				wifi.setWifiEnabled(true);
    	   				Toast toast = Toast.makeText(activity, R.string.activatingWIFI, Toast.LENGTH_LONG);
        	   			toast.show();
        	   			// Finishes right after asking for Wi-Fi, without waiting for a connection.
        	   			activity.finish();
    				}
    			}
    		).setNegativeButton(
    			R.string.no, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int id) {
						Toast toast = Toast.makeText(activity, R.string.noConnection, Toast.LENGTH_SHORT);
	   					toast.show();
	   					activity.finish();
    				}
    			}
    		);
    		AlertDialog alert = builder.create();
    		alert.show();
    	}
    	return isConnected;
	}
}
