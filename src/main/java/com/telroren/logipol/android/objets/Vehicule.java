/*
 * Serializable vehicle description with no setters, built either from explicit values or from a
 * JSON reply. The JSON constructor turns the ids under "genre", "pays", "marque" and "couleur"
 * into Item or MarqueVehicule objects. It does this by looking them up through V5Toolkit in the
 * shared ListesV5 lists, so the result depends on what those lists hold when the reply is parsed.
 */
package com.telroren.logipol.android.objets;

import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.android.util.objets.Item;

import java.io.Serializable;

import org.json.JSONObject;

public class Vehicule implements Serializable{

	private Item type;
	private Item pays;
	private String immatriculation;
	private MarqueVehicule marque;
	private String modele;
	private Item couleur;

	private boolean foves;
	private boolean schengen;
	private boolean signaleVole;

	public Vehicule(Item type, Item pays, String immatriculation, MarqueVehicule marque, String modele, Item couleur,  boolean foves, boolean schengen, boolean signaleVole) {
		super();
		this.type = type;
		this.pays = pays;
		this.immatriculation = immatriculation;
		this.marque = marque;
		this.modele = modele;
		this.couleur = couleur;

		this.foves = foves;
		this.schengen = schengen;
		this.signaleVole = signaleVole;
	}

	/**
	 * optString returns an empty string and optBoolean returns false for a missing key, so absent
	 * fields never throw; a missing id reaches the lookup as an empty string.
	 */
	public Vehicule(JSONObject rep) {
	super();
		// The type is read from the JSON key "genre", not "type".
		this.type = V5Toolkit.getItemAvecId(rep.optString("genre"), ListesV5.listeTypesVehicule);
		this.pays = V5Toolkit.getItemAvecId(rep.optString("pays"), ListesV5.listePays);
		// A missing plate or model is stored as an empty string, not null.
		this.immatriculation = rep.optString("immatriculation");
		this.marque = V5Toolkit.getMarqueAvecId(rep.optString("marque"), ListesV5.listeMarques);
		this.modele = rep.optString("modele");
		this.couleur = V5Toolkit.getItemAvecId(rep.optString("couleur"), ListesV5.listeCouleursVehicule);
		this.foves = rep.optBoolean("foves");
		this.schengen = rep.optBoolean("schengen");
		this.signaleVole = rep.optBoolean("signaleVole");

	}

	public Item getType() {
		return type;
	}

	public Item getPays() {
		return pays;
	}

	public String getImmatriculation() {
		return immatriculation;
	}

	public MarqueVehicule getMarque() {
		return marque;
	}

	public String getModele() {
		return modele;
	}

	public Item getCouleur() {
		return couleur;
	}

	public boolean isFoves() {
		return foves;
	}

	public boolean isSchengen() {
		return schengen;
	}

	public boolean isSignaleVole() {
		return signaleVole;
	}
	
	
}
