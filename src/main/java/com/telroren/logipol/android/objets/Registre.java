/*
 * Holds a register read from JSON with a label, a short name and an id; missing keys become empty
 * strings.
 */
package com.telroren.logipol.android.objets;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Classe métier du registre
 * 
 * 
 */
public class Registre implements Serializable {

	private String libelle;
	private String nomCours;
	private String id;

	public Registre(JSONObject json) {
		super();
		this.libelle = json.optString("libelle");
		this.nomCours = json.optString("nomCours");
		this.id = json.optString("id");
	}

	/**
	 * @return the libelle
	 */
	public String getLibelle() {
		return this.libelle;
	}

	public String getNomCours() {
		return this.nomCours;
	}

	public String getId() {
		return this.id;
	}

	/**
	 * Returns the label alone, so an instance shows as its libelle wherever it is turned into
	 * text.
	 */
	@Override
	public String toString() {
		return this.libelle;
	}
}
