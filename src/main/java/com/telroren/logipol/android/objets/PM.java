/*
 * Reads an address, a name and a client code from a JSON object.
 */
package com.telroren.logipol.android.objets;

import java.io.Serializable;

import org.json.JSONObject;

public class PM implements Serializable {

	private String adresse;
	private String nom;
	private String codeClient;

	public PM(JSONObject json) {
		super();
		// A null object leaves all three fields null. A non-null object with missing keys gives
		// empty strings through optString.
		if (json != null) {
			this.adresse = json.optString("adresse");
			this.nom = json.optString("nom");
			this.codeClient = json.optString("codeClient");
		}
	}

	/**
	 * @return the adresse
	 */
	public String getAdresse() {
		return this.adresse;
	}

	/**
	 * @return the nom
	 */
	public String getNom() {
		return this.nom;
	}

	/**
	 * @return the codeClient
	 */
	public String getCodeClient() {
		return this.codeClient;
	}

}
