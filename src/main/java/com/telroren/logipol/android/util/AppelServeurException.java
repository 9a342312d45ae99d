/*
 * Checked exception that only carries a message text.
 */
package com.telroren.logipol.android.util;

public class AppelServeurException extends Exception{

	public AppelServeurException (String message) {
		super(message);
	}
}
