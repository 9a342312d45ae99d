/*
 * A Properties table that stores strings through setProperty and reads them back through
 * getProperty. The typed wrappers for booleans, ints, longs and JSON arrays all go through those
 * two methods. Null values are kept as a sentinel string because the underlying table cannot hold
 * null. When bCrypt is set, each value is AES-encrypted and hex-encoded on write and decoded on
 * read, using two ciphers made in the constructor.
 */
package com.telroren.logipol.android.util;

import android.util.Log;

import java.security.SecureRandom;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;

public class EncryptedProperties extends Properties {
	private String TAG = "LOGIPOL_PROPERTIES";
	private static final long serialVersionUID = 5958913024188393078L;
	private boolean bCrypt = false;
	private Cipher decrypter;
	private Cipher encrypter;
	/**
	 * Stored in place of null; a caller storing this exact text without encryption reads back
	 * null.
	 */
	private static final String NULL = "**NULL**";

	public EncryptedProperties(String key) throws Exception {
		// Builds the AES encrypt and decrypt ciphers from one generated key; a failure here is
		// only logged.
		try {
			SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
			sr.setSeed(key.getBytes());
			KeyGenerator kg = KeyGenerator.getInstance("AES");
			kg.init(128);
			SecretKey skey = kg.generateKey();
			byte[] raw = skey.getEncoded();
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			decrypter = Cipher.getInstance("AES");
			encrypter = Cipher.getInstance("AES");
			encrypter.init(Cipher.ENCRYPT_MODE, skeySpec);
			decrypter.init(Cipher.DECRYPT_MODE, skeySpec);
		} catch (Exception e) {
			Log.e(TAG, "AES secret key spec error");
		}
		// Records the mode under the key "encoded" as "1" or "0".
		super.setProperty("encoded", (bCrypt) ? "1" : "0");
	}

	@Override
	public String getProperty(String key) {
		String value = super.getProperty(key);
		Log.i(TAG, "getProperty ---> "+key);
		// A missing key and the null sentinel both read as null.
		if (value == null || NULL.equals(value)) {
			return null;
		} else if (this.bCrypt) {
			try {
				return decrypt(value);
			} catch (Exception e) {
				Log.e(TAG, "Couldn't decrypt property");
				// A bad ciphertext surfaces as an unchecked exception, not as null.
				throw new RuntimeException("Couldn't decrypt property");
			}
		}
		return value;
	}

	@Override
	public synchronized Object setProperty(String key, String value) {
		if (value == null) {
			// Hashtable rejects null values, so null is stored as the sentinel.
			value = NULL;
		} else {
			if (this.bCrypt) {
				try {
					value = encrypt(value);
				} catch (Exception e) {
					Log.e(TAG, "Couldn't encrypt property");
					throw new RuntimeException("Couldn't encrypt property");
				}
			}
		}
		return super.setProperty(key, value);
	}

	public void setProperty(String key, boolean value) {
		// Booleans are stored as "1" and "0", the same encoding getPropertyBoolean reads.
		setProperty(key, value ? "1" : "0");
	}

	public boolean getPropertyBoolean(String key) {
		return getPropertyBoolean(key, false);
	}

	public boolean getPropertyBoolean(String key, boolean defaut) {
		String prop = getProperty(key, null);
		if (prop == null) {
			// The default applies only to a missing or null value; any stored text other than "1"
			// reads as false.
			prop = defaut ? "1" : "0";
		}
		return prop.equals("1") ? true : false;
	}

	public void setProperty(String key, JSONArray array) {
		setProperty(key, array.toString());
	}

	public JSONArray getPropertyJArray(String key) {
		JSONArray resultat = null;
		// Null when the key is missing or the text is not a valid JSON array.
		String valeur = getProperty(key, null);
		if (valeur != null)
			try {
				resultat = new JSONArray(valeur);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return resultat;
	}

	public int getPropertyInt(String key) {
		String prop = getProperty(key);
		// Returns 0 for a missing or non-numeric value, so neither can be told apart from a stored
		// 0.
		if (prop == null) {
			return 0;
		}
		try {
			return Integer.parseInt(prop);
		} catch (NumberFormatException ex) {
		}
		return 0;
	}

	public long getPropertyLong(String key) {
		String prop = getProperty(key);
		if (prop == null) {
			return 0;
		}
		try {
			return Long.parseLong(prop);
		} catch (NumberFormatException ex) {
		}
		return 0;
	}

	public void setProperty(String key, int value) {
		setProperty(key, Integer.toString(value));
	}

	public void setProperty(String key, long value) {
		setProperty(key, Long.toString(value));
	}

	/**
	 * Synchronized because both Cipher objects are shared and not thread-safe; doFinal resets each
	 * one for the next call.
	 */
	private synchronized String decrypt(String encrypted) throws Exception {
		// Two hex characters per byte: "0a" gives 10, and "ff" gives 255, cast to byte -1.
		byte[] encrypted_bytes = new byte[encrypted.length() / 2];
		for (int i = 0; i < encrypted.length(); i += 2) {
			encrypted_bytes[i / 2] = (byte) Integer.parseInt(encrypted.substring(i, i + 2), 16);
		}
		byte[] decrypted_bytes = decrypter.doFinal(encrypted_bytes);
		return new String(decrypted_bytes, "UTF-8");
	}

	private synchronized String encrypt(String clear) throws Exception {
		byte[] clear_bytes = clear.getBytes("UTF-8");
		byte[] encrypted_bytes = encrypter.doFinal(clear_bytes);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < encrypted_bytes.length; i++) {
			// A negative byte prints as its unsigned value, so -1 becomes "ff" and each byte
			// always takes two characters, the layout decrypt expects.
			sb.append(String.format("%02x", encrypted_bytes[i]));
		}
		return sb.toString();
	}
}
