/*
 * Serializable holder for two independent flags, plaqueTapee and plaqueScannee, and the string
 * valeurLueScan; nothing ties the flags together, so both may be true at once.
 */
package com.telroren.logipol.android.objets;

import java.io.Serializable;

public class Statistique implements Serializable {

	private boolean plaqueTapee;
	private boolean plaqueScannee;
	/**
	 * Stays null until setValeurLueScan is called, since no default is assigned.
	 */
	private String valeurLueScan;


	public boolean isPlaqueTapee() {
		return plaqueTapee;
	}

	public void setPlaqueTapee(boolean plaqueTapee) {
		this.plaqueTapee = plaqueTapee;
	}

	public boolean isPlaqueScannee() {
		return plaqueScannee;
	}
	public void setPlaqueScannee(boolean plaqueScannee) {
		this.plaqueScannee = plaqueScannee;
	}

	public String getValeurLueScan() {
		return valeurLueScan;
	}

	public void setValeurLueScan(String valeurLueScan) {
		this.valeurLueScan = valeurLueScan;
	}
	

	
}
