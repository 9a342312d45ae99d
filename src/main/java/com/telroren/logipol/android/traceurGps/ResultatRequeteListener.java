/*
 * Callback that receives a request URL and whether sending it succeeded.
 */
package com.telroren.logipol.android.traceurGps;

public interface ResultatRequeteListener {
	
	public void resultatRequete(String requete, boolean resultat);

}
