/*
 * Holds an identifier with either a display label or a long value, and is used as an entry in
 * selection lists. The label constructor also keeps an accent-free, lowercase copy of the label so
 * labels can be matched without regard to accents or case.
 */
package com.telroren.logipol.android.util.objets;

import java.io.Serializable;
import java.text.Normalizer;

import org.json.JSONObject;

public class Item implements Serializable {

	private String id;
	private String libelle;
	private String libelleNormalise;
	private long lValeur;

	public Item(String _id, String _libelle) {
		super();
		this.id = _id;
		this.libelle = _libelle;
		// NFD splits accented letters into a base letter plus combining marks, and the regex drops
		// the non-ASCII marks; e.g. "Élève" becomes "eleve".
		this.libelleNormalise = Normalizer
				.normalize(_libelle, Normalizer.Form.NFD)
				.replaceAll("[^\\p{ASCII}]", "").toLowerCase();
		this.lValeur = 0;
	}

	/**
	 * libelleNormalise is left null here, so getLibelleNormalise returns null for items built from
	 * JSON.
	 */
	public Item(JSONObject jsonObject) {
		this.id		  = jsonObject.optString("id");
		this.libelle  = jsonObject.optString("libelle");
	}

	/**
	 * This form sets no label, so libelle is null and toString returns null.
	 */
	public Item(String _id, long _lValeur) {
		super();
		this.id = _id;
		this.lValeur = _lValeur;
	}

	public String getId() {
		return id;
	}

	public String getLibelle() {
		return libelle;
	}
	
	public String getLibelleNormalise() {
		return this.libelleNormalise;
	}

	public long getLValeur() {
		return lValeur;
	}
	
	@Override
	public String toString() {
		return getLibelle();
	}

}
