/*
 * Holds a position in one of two forms that no constructor mixes: text coordinates with an
 * optional commune and address, or numeric latitude, longitude and altitude. The string
 * constructors leave the numeric fields at 0.0, while the numeric and JSON constructors leave the
 * strings null. Only the commune and the address can change after construction.
 */
package com.telroren.logipol.android.objets;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Classe métier de la géolocalisation
 * 
 * 
 */
public class Geolocalisation implements Serializable {

	private String latitudeGps;
	private String longitudeGps;
	private String communeGps;
	private String adresseGps;

	private double dLongitude;
	private double dLatitude;
	private double dAltitude;

	private boolean isDeplace;

	public Geolocalisation(String commune, String adresse, String latitudeGps,
			String longitudeGps) {
		this.communeGps = commune;
		this.adresseGps = adresse;
		this.latitudeGps = latitudeGps;
		this.longitudeGps = longitudeGps;
	}

	public Geolocalisation(String latitudeGps, String longitudeGps) {
		this.latitudeGps = latitudeGps;
		this.longitudeGps = longitudeGps;
	}

	public Geolocalisation(double latitude, double longitude) {
		this.dLatitude = latitude;
		this.dLongitude = longitude;
	}

	/**
	 * Sets all three numeric values; the text fields stay null.
	 */
	public Geolocalisation(double latitude, double longitude, double altitude) {
		this.dLatitude = latitude;
		this.dLongitude = longitude;
		this.dAltitude = altitude;
	}

	/**
	 * A missing or non-numeric "lattitude" or "longitude" key gives NaN through optDouble, which
	 * Habitation.isLocalisationValide checks for. A missing "deplacee" key gives false, and
	 * altitude stays 0.0.
	 */
	public Geolocalisation(JSONObject json) {
		this.dLatitude = json.optDouble("lattitude");
		this.dLongitude = json.optDouble("longitude");
		this.isDeplace = json.optBoolean("deplacee");
	}

	/**
	 * @return the communeGps
	 */
	public String getCommuneGps() {
		return this.communeGps;
	}

	/**
	 * @param communeGps
	 *            the communeGps to set
	 */
	public void setCommuneGps(String communeGps) {
		this.communeGps = communeGps;
	}

	/**
	 * @return the adresseGps
	 */
	public String getAdresseGps() {
		return this.adresseGps;
	}

	/**
	 * @param adresseGps
	 *            the adresseGps to set
	 */
	public void setAdresseGps(String adresseGps) {
		this.adresseGps = adresseGps;
	}

	/**
	 * @return the latitudeGps
	 */
	public String getLatitudeGps() {
		return this.latitudeGps;
	}

	/**
	 * @return the longitudeGps
	 */
	public String getLongitudeGps() {
		return this.longitudeGps;
	}

	public double getdLongitude() {
		return this.dLongitude;
	}

	public double getdLatitude() {
		return this.dLatitude;
	}

	public double getdAltitude() {
		return this.dAltitude;
	}

}
