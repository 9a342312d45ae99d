/*
 * Holds one application module: its name Item, a description, an int photo id, whether it is
 * active, and a message paired with the inactive state. All values are fixed at construction and
 * only read afterwards.
 */
package com.telroren.logipol.android.objets;

import com.telroren.logipol.android.util.objets.Item;

import java.io.Serializable;

/**
 * Classe métier du module
 * 
 * 
 */
public class Module implements Serializable {

	private Item nom;
	private String description;
	private int photoId;
	private boolean actif;
	private String messageInactif;

	/**
	 * No argument is checked; null values are kept as given.
	 */
	public Module(Item nom, String description, int photoId, boolean actif,
			String messageInactif) {
		this.nom = nom;
		this.description = description;
		this.photoId = photoId;
		this.actif = actif;
		this.messageInactif = messageInactif;
	}

	/**
	 * @return the nom
	 */
	public Item getNom() {
		return this.nom;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * @return the photo
	 */
	public int getPhotoId() {
		return this.photoId;
	}

	/**
	 * @return the actif
	 */
	public boolean isActif() {
		return this.actif;
	}

	public String getMessageInactif() {
		return this.messageInactif;
	}

}
