package com.telroren.logipol.android.objets;

import java.io.Serializable;

public class Ville implements Serializable {
	
	
	private String id;
	private String libelle;
	private String codePostal;
	private String codeInsee;
	
	/**
	 * The one-argument constructor below leaves id, codePostal and codeInsee null.
	 */
	public Ville(String id, String libelle, String codePostal, String codeInsee) {
		this.id = id;
		this.libelle = libelle;
		this.codePostal = codePostal;
		this.codeInsee = codeInsee;
	}

	public Ville(String libelle) {
		this.libelle = libelle;
	}

	public String getId() {
		return id;
	}

	public String getLibelle() {
		return libelle;
	}

	public String getCodePostal() {
		return codePostal;
	}
	
	public String getCodeInsee() {
		return codeInsee;
	}
	
	@Override
	public String toString() {
		// Example: libelle "Nantes" with codePostal "44000" gives "Nantes - 44000"; after the
		// one-argument constructor codePostal is null, so only "Nantes" is returned.
		return getCodePostal() == null ? getLibelle() : getLibelle() + " - " + getCodePostal();
	}
	
}
