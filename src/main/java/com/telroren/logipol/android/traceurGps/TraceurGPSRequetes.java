/*
 * Sends one GET request off the main thread and reports whether it went through. doInBackground
 * opens the first URL parameter with a 15 s connect timeout and a 10 s read timeout. It reads the
 * response code to force the exchange and maps any exception to false. The status value itself is
 * not checked, so only an exception yields false. onPostExecute then passes the URL and the
 * outcome to the listener on the main thread.
 */
package com.telroren.logipol.android.traceurGps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Comme on ne peut pas faire d'appel bloquant sur le thread principal,
 * on va verifier le resultat dans un appel asynchrone
 */
public class TraceurGPSRequetes extends AsyncTask<String, Void, TraceurGPSRequetes.Wrapper> {
	
	/** Tag pour les logs */
	private final static String TAG = "GPS_TRACEUR_REQUETES";
	private SharedPreferences preferences;
	
	private Context context;
	private ResultatRequeteListener listener;
	
	public TraceurGPSRequetes(Context c, ResultatRequeteListener listener) {
		this.context = c;
		this.listener = listener;
	}
	
	@Override
	public Wrapper doInBackground(String... params) {
		
		boolean result = true;
		HttpURLConnection httpcon = null;
		try {
			URL url = new URL(params[0]);
			httpcon = (HttpURLConnection) url.openConnection();
			httpcon.setReadTimeout(10000);      
			httpcon.setConnectTimeout(15000);   
			httpcon.setRequestMethod("GET");    
			httpcon.setDoInput(true);    
			httpcon.connect();
			
	        // The response code is read only so that the request is actually carried out; its
	        // value is discarded.
	        httpcon.getResponseCode();
	        
		} catch(Exception e) {
			result = false;
		} finally {
			if (httpcon != null) {
				httpcon.disconnect();
			}
		}
		return new Wrapper(params[0],result);
	}
	
	@Override
    protected void onPostExecute(Wrapper result) {
        super.onPostExecute(result);
        // With no listener the outcome is simply dropped.
        if(listener != null) {
        	listener.resultatRequete(result.url,result.resultat);
        }
    }
	
	/**
	 * Inner class that pairs the URL with its outcome; onPostExecute reads its private fields
	 * directly.
	 */
	public class Wrapper {
		private String url;
		private boolean resultat;
		
		public Wrapper(String url,boolean resultat) {
			this.url = url;
			this.resultat = resultat;
		}
	}
}
