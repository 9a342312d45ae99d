/*
 * Holds an identity document: its nature Item, number, issue date, issue place and issue country,
 * plus a permis category for the first constructor. Both constructors set absencePieceIdentite to
 * false, and nothing else changes it. So isAbsencePieceIdentite returns false for every instance
 * built here.
 */
package com.telroren.logipol.android.objets;

import com.telroren.logipol.android.util.objets.Item;

import java.io.Serializable;
import java.util.Date;

/**
 * Classe métier de la pièce d'identité
 * 
 * 
 */
public class PieceIdentite implements Serializable {

	private Item nature;
	private boolean absencePieceIdentite;

	private String categoriePermis;
	private String numero;
	private Date dateDelivrance;
	private String lieuDelivrance;
	private Item paysDelivrance;

	/**
	 * Values are stored as given, with no check for null.
	 */
	public PieceIdentite(Item nature, String categoriePermis, String numero,
			Date dateDelivrance, String lieuDelivrance, Item paysDelivrance) {
		this.nature = nature;
		this.categoriePermis = categoriePermis;
		this.numero = numero;
		this.dateDelivrance = dateDelivrance;
		this.lieuDelivrance = lieuDelivrance;
		this.paysDelivrance = paysDelivrance;
		this.absencePieceIdentite = false;
	}

	/**
	 * Works like the other constructor but without categoriePermis, which stays null.
	 */
	public PieceIdentite(Item nature, String numero, Date dateDelivrance,
			String lieuDelivrance, Item paysDelivrance) {
		this.nature = nature;
		this.numero = numero;
		this.dateDelivrance = dateDelivrance;
		this.lieuDelivrance = lieuDelivrance;
		this.paysDelivrance = paysDelivrance;
		this.absencePieceIdentite = false;
	}

	/**
	 * @return the nature
	 */
	public Item getNature() {
		return this.nature;
	}

	/**
	 * @return the categoriePermis
	 */
	public String getCategoriePermis() {
		return this.categoriePermis;
	}

	/**
	 * @return the numero
	 */
	public String getNumero() {
		return this.numero;
	}

	/**
	 * @return the dateDelivrance
	 */
	public Date getDateDelivrance() {
		return this.dateDelivrance;
	}

	/**
	 * @return the lieuDelivrance
	 */
	public String getLieuDelivrance() {
		return this.lieuDelivrance;
	}

	/**
	 * @return the paysDelivrance
	 */
	public Item getPaysDelivrance() {
		return this.paysDelivrance;
	}

	public boolean isAbsencePieceIdentite() {
		return this.absencePieceIdentite;
	}

}
