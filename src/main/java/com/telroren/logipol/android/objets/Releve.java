package com.telroren.logipol.android.objets;

import java.io.Serializable;
import java.util.Date;

/**
 * Classe métier du relevé de contravention
 * 
 * 
 */
public class Releve implements Serializable {

	private Date dateReleve;
	private String motif;
	private String description;
	private int natinf;

	private AdresseReleve adresseReleve;

	/**
	 * No setters exist. All values are fixed at construction and stored as given. natinf is an
	 * int, so callers holding it as text must parse it first.
	 */
	public Releve(Date dateReleve, String motif, String description, int natinf,
			AdresseReleve adresseReleve) {
		this.dateReleve = dateReleve;
		this.motif = motif;
		this.description = description;
		this.natinf = natinf;
		this.adresseReleve = adresseReleve;
	}

	/**
	 * @return the dateReleve
	 */
	public Date getDateReleve() {
		return this.dateReleve;
	}

	/**
	 * @return the motif
	 */
	public String getMotif() {
		return this.motif;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * @return the natinf
	 */
	public int getNatinf() {
		return this.natinf;
	}

	/**
	 * @return the adresseReleve
	 */
	public AdresseReleve getAdresseReleve() {
		return this.adresseReleve;
	}

}
