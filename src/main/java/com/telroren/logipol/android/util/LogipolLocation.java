package com.telroren.logipol.android.util;

import com.telroren.logipol.android.objets.Geolocalisation;

/**
 * Position relevée par Gps.getLocation() : une Geolocalisation lue en latitude, longitude et altitude.
 */
public class LogipolLocation extends Geolocalisation {

	public LogipolLocation(double latitude, double longitude, double altitude) {
		super(latitude, longitude, altitude);
	}

	public double getLatitude() {
		return getdLatitude();
	}

	public double getLongitude() {
		return getdLongitude();
	}

	public double getAltitude() {
		return getdAltitude();
	}
}
