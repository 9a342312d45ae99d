/*
 * Waits 20 seconds and then disconnects the given HTTP connection to end a slow server exchange.
 * Interrupting its thread does not cancel the disconnect; it only skips the rest of the wait.
 */
package com.telroren.logipol.android.util;

import android.util.Log;

import java.net.HttpURLConnection;

public class InterruptThread implements Runnable
{
	private final static String TAG = "FPS_INTERRUPT_THREAD";
	
	Thread parent;
	
	HttpURLConnection con;
	
	public InterruptThread (Thread thread, HttpURLConnection con)
	{
		this.parent = thread;
		this.con = con;
	}
	
	public void run ()
	{
		try
		{
			Thread.sleep (20000);
		}
		catch (InterruptedException e)
		{
		}
		Log.d(TAG, "Délai dépassé, on termine la connexion avec le serveur");
		
		con.disconnect ();
		
		Log.d(TAG, "Connexion fermée");
	}
}
