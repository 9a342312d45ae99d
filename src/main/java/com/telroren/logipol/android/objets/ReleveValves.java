/*
 * Groups one reading taken on a date at a kms count, with observations and four ItemValve values
 * named avG, avD, arG and arD. All values are set once in the constructor and only read
 * afterwards.
 */
package com.telroren.logipol.android.objets;

import java.util.Date;

public class ReleveValves {

	private Date date;
	/**
	 * Stored as a long, so counts beyond int range are kept.
	 */
	private long kms;
	private String observations;

	private ItemValve avG, avD, arG, arD;

	public ReleveValves(Date date, long kms, String observations,
			ItemValve avG, ItemValve avD, ItemValve arG, ItemValve arD) {
		super();
		this.date = date;
		this.kms = kms;
		this.observations = observations;
		this.avG = avG;
		this.avD = avD;
		this.arG = arG;
		this.arD = arD;
	}

	/**
	 * @return the date
	 */
	public Date getDate() {
		return this.date;
	}

	/**
	 * @return the kms
	 */
	public long getKms() {
		return this.kms;
	}

	public String getObservations() {
		return this.observations;
	}

	/**
	 * @return the avG
	 */
	public ItemValve getAvG() {
		return this.avG;
	}

	/**
	 * @return the avD
	 */
	public ItemValve getAvD() {
		return this.avD;
	}

	/**
	 * @return the arG
	 */
	public ItemValve getArG() {
		return this.arG;
	}

	/**
	 * @return the arD
	 */
	public ItemValve getArD() {
		return this.arD;
	}

}
