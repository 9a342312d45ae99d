/*
 * Callback through which Gps reports that a position became available or was lost.
 */
package com.telroren.logipol.android.util;

public interface GpsListener
{
	public void changementDisponibilite (boolean disponibilite);
}
