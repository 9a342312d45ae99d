/*
 * Holds an immutable pair of an angle and an active flag, used for each position in ReleveValves.
 */
package com.telroren.logipol.android.objets;

public class ItemValve {

	private float angle;
	private boolean actif;

	public ItemValve(float angle, boolean actif) {
		super();
		this.angle = angle;
		this.actif = actif;
	}


	/**
	 * @return the angle
	 */
	public float getAngle() {
		return this.angle;
	}


	public boolean isActif() {
		return this.actif;
	}

}
