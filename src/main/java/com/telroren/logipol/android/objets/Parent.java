package com.telroren.logipol.android.objets;

import java.io.Serializable;

/**
 * Classe métier des liens de parenté
 * 
 * 
 */
public class Parent implements Serializable {

	private String civilite;
	private String intitule;

	private String prenom;
	private String nom;

	/**
	 * No setters exist. The four values are stored as given, nulls included, and never change
	 * afterwards.
	 */
	public Parent(String civilite, String intitule, String prenom, String nom) {
		this.civilite = civilite;
		this.intitule = intitule;
		this.prenom = prenom;
		this.nom = nom;
	}

	/**
	 * @return the civilite
	 */
	public String getCivilite() {
		return this.civilite;
	}

	/**
	 * @return the intitule
	 */
	public String getIntitule() {
		return this.intitule;
	}

	/**
	 * @return the prenom
	 */
	public String getPrenom() {
		return this.prenom;
	}

	/**
	 * @return the nom
	 */
	public String getNom() {
		return this.nom;
	}

}
