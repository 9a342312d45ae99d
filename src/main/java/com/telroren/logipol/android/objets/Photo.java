/*
 * Describes a photo by id, name and comment read from JSON. When its content is set, it also
 * writes that content to a Cache entry keyed by the photo id.
 */
package com.telroren.logipol.android.objets;

import java.io.IOException;
import java.io.Serializable;

import org.json.JSONObject;

/**
 * Classe métier photo
 * 
 * 
 */
public class Photo implements Serializable {

	private String idObjet;
	private String nom;
	private String commentaires;
	private String contenu;
	private String id;

	public Photo(JSONObject json) {
		super();
		this.nom = json.optString("nom");
		this.commentaires = json.optString("commentaires");
		this.id = json.optString("id");
	}

	/**
	 * Sets the fixed value "Erreur" for name and comment and a fixed id, which setContenu then
	 * uses as the cache key.
	 */
	public Photo() {
		super();
		this.nom = "Erreur";
		this.commentaires = "Erreur";
		this.id = "toto";
	}

	public void setContenu(String contenu) {
		this.contenu = contenu;
		// Null or empty content is stored but not cached. An IOException from the cache is
		// printed, and the field keeps the new value.
		if (this.contenu != null && !this.contenu.equals(""))
			try {
				new Cache().putFile(id, contenu);
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	/**
	 * @return the idObjet
	 */
	public String getIdObjet() {
		return this.idObjet;
	}

	/**
	 * @return the nom
	 */
	public String getNom() {
		return this.nom;
	}

	/**
	 * @return the commentaires
	 */
	public String getCommentaires() {
		return this.commentaires;
	}

	public String getId() {
		return this.id;
	}
}
