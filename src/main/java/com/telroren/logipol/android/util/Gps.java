/*
 * Tracks the device's GPS position. The constructor asks the GPS provider for updates at most
 * every 10 seconds or 10 metres, and each update is cached in latitude, longitude and altitude.
 * Registered GpsListener objects hear when a position becomes available or is lost. estDisponible
 * requires both flags: actif follows whether the provider is enabled, disponible whether a
 * position or an AVAILABLE status has arrived. Every coordinate reads 0.0 until the first update.
 */
package com.telroren.logipol.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Gps implements LocationListener
{
	private boolean disponible;
	private boolean actif;
	private double latitude;
	private double longitude;
	private double altitude;

	private Context context;

	private ArrayList<GpsListener>	lListeners;
	
	private final String TAG = "LOGIPOL_GEO";
	
	public Gps (Context context)
	{
		this.context = context;

		disponible = false;
		actif = false;
		latitude = 0.0;
		longitude = 0.0;
		altitude = 0.0;

		lListeners = new ArrayList<GpsListener>();
		
		try
		{
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE); 

			// Without either location permission the constructor returns before registering, so no
			// update arrives and both flags stay false.
			if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				return;
			}

			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, this);
			actif = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

			Log.d(TAG, "--- Initialisation");
			Log.d(TAG, "Actif.......... : "+actif);
			Log.d(TAG, "Disponible..... : "+disponible);
		}
		catch (Exception e)
		{
			Log.w(TAG,e);
		}
	}
	
	/**
	 * Stops the updates asked for in the constructor, for a Gps that another one replaces.
	 */
	public void arrete ()
	{
		((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	}

	public void ajoutListener (GpsListener listener)
	{
		// The contains test stops a listener from being registered twice, so it hears each change
		// once.
		if(!lListeners.contains(listener))
			lListeners.add(listener);
	}
	public void supprimeListener (GpsListener listener)
	{
		lListeners.remove(listener);
	}
	
	private void notifieChangementDisponibilite (boolean disponibilite)
	{
		GpsListener listener;
		// A listener must not add or remove listeners inside changementDisponibilite, because this
		// loop walks the list with a live iterator.
		for(Iterator<GpsListener> iterListener = lListeners.iterator(); iterListener.hasNext(); )
		{
			listener = iterListener.next();
			listener.changementDisponibilite(disponibilite);
		}
	}

	/**
	 * Listeners hear true on every update, before the coordinates change, so calling getLatitude
	 * inside the callback still returns the previous position.
	 */
	public void onLocationChanged(Location location)
	{
		disponible = true;
		notifieChangementDisponibilite (true);

		latitude = location.getLatitude();
		longitude = location.getLongitude();
		altitude = location.getAltitude();
	}

	public void onProviderDisabled(String provider)
	{
		actif = false;
		disponible = false;
		notifieChangementDisponibilite (false);
	}

	/**
	 * Only actif is set here: disponible waits for a position or status, and listeners are not
	 * told.
	 */
	public void onProviderEnabled(String provider)
	{
		actif = true;
	}

	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		disponible = (status == LocationProvider.AVAILABLE);
		notifieChangementDisponibilite (disponible);
	}

	public double getLatitude()
	{
		return latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public double getAltitude()
	{
		return altitude;
	}
	
	public Location getDerniereLocalisationConnue ()
	{
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<String> liste = locationManager.getProviders(true);
		Location bestResult = null;

		// Keeps the most accurate last known location among the enabled providers
		for (String iterator : liste)
		{
			Location tmpResult = locationManager.getLastKnownLocation(iterator);
			// getAccuracy is a radius in metres, so lower is better. The method returns null when
			// no enabled provider has a cached location.
			if(tmpResult != null && (bestResult == null || tmpResult.getAccuracy() < bestResult.getAccuracy()) )
			{
				bestResult = tmpResult;
			}
		}
		return bestResult;
	}
	
	
	public LogipolLocation getLocation ()
	{
		return( new LogipolLocation (getLatitude(),getLongitude(),getAltitude()) );
	}
	
	public boolean estDisponible()
	{
		return (disponible && actif);
	}

	public boolean estActif()
	{
		return (actif);
	}
		
}
