/*
 * Describes a vehicle make with its label, an accent-free lowercase form of that label, and a
 * sorted list of model names loaded separately through setModeles.
 */
package com.telroren.logipol.android.objets;

import java.io.Serializable;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarqueVehicule implements Serializable {

	private String id;
	private String libelle;
	private String libelleNormalise;
	private List<String> modeles;

	public MarqueVehicule(String id, String libelle) {
		this.id = id;
		this.libelle = libelle;
		// NFD splits each accented letter into a base letter plus a combining mark, and the regex
		// then drops every non-ASCII character. For example, "Éclair" becomes "eclair". libelle
		// must be non-null.
		this.libelleNormalise = Normalizer.normalize(libelle, Normalizer.Form.NFD)
				.replaceAll("[^\\p{ASCII}]", "").toLowerCase();
		this.modeles = new ArrayList<>();
	}

	public MarqueVehicule(JSONObject json) {
		this.id = json.optString("id");
		this.libelle = json.optString("libelle");
		this.libelleNormalise = Normalizer.normalize(libelle, Normalizer.Form.NFD)
				.replaceAll("[^\\p{ASCII}]", "").toLowerCase();
		this.modeles = new ArrayList<>();
	}

	/**
	 * Replaces the model list rather than appending to it, then sorts by String.compareTo. That
	 * order is case-sensitive, so "Zeta" sorts before "alpha".
	 */
	public void setModeles(JSONArray array) {
		this.modeles = new ArrayList<>();
		for (int i = 0; i < array.length(); ++i)
			this.modeles.add(array.optString(i));
		if (this.modeles.size() > 0)
			Collections.sort(this.modeles, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					return o1.compareTo(o2);
				}
			});
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * @return the libelle
	 */
	public String getLibelle() {
		return this.libelle;
	}

	/**
	 * @return the libelle normalisé
	 */
	public String getLibelleNormalise() {
		return this.libelleNormalise;
	}

	/**
	 * @return the modeles
	 */
	public List<String> getModeles() {
		return this.modeles;
	}

}
