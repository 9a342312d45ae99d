/*
 * Builds and sends requests to a provisioning web service for the terminal identified by
 * Constants.IMEI, using the request methods of AppelServeur. Both constructors go through init,
 * which picks the base URL, sets credentials derived from the function-callback string and
 * registers an optional callback. Each public request method then appends a path to the base URL,
 * attaches a JSON body and an "action" parameter, and hands the instance to WSBackground through
 * process. prepareTerminal alone replaces the credentials with a fixed service account.
 */
package com.telroren.logipol.android.util;

import android.content.Context;
import android.util.Base64;

import com.telroren.logipol.android.mobile.Constants;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WsProvisioning extends AppelServeur {

	private final String TAG = "WS_PROVISIONING";
	private final String URLProd = System.getProperty("logipol.url.provisioning", "https://provisioning.example");
	private final String URLDev  = System.getProperty("logipol.url.provisioning", "https://provisioning.example") ;
	/**
	 * The root URL is kept apart from the value given to setUrl, so each request method appends
	 * its path to the root and repeated calls never stack suffixes like "/terminal/terminal".
	 */
	private String  URL          = URLProd;

	/**
	 * Constructeur avec callback
	 * @param pContext
	 * @param pListener
	 * @param pRequestId
	 * @param pFunctionCallback
	 */
	public WsProvisioning(Context pContext, WSCallback pListener, int pRequestId, String pFunctionCallback) {
		super(pContext);
		init(pListener, pRequestId, pFunctionCallback );
	}
	/**
	 * Constructeur sans callback
	 * @param pContext
	 * @param pFunctionCallback
	 */
	public WsProvisioning(Context pContext, String pFunctionCallback) {
		super(pContext);
		// A request id of -1 goes with the null listener when no callback is wanted.
		init(null, -1, pFunctionCallback);
	}

	/**
	 * Initialisation commune aux constructeurs
	 * @param pListenerForQueryPolice
	 * @param pRequestId
	 * @param pFunctionCallback
	 */
	private void init(WSCallback pListenerForQueryPolice, int pRequestId, String pFunctionCallback){
		if (Constants.EN_DEV){
			URL = URLDev;
		} else {
			URL = URLProd;
		}
		setUrl(URL);
		// The user name is the callback string itself; the password is a SHA-1 digest of callback
		// + fixed text + callback, whose 20 bytes Base64 renders as 28 characters.
		setUser(pFunctionCallback,encodePassword(pFunctionCallback+"SALT_PLACEHOLDER"+pFunctionCallback,"SHA-1","ISO-8859-1"));
		setCallback(pListenerForQueryPolice, pRequestId);
	}

	/**
	 * Preparer le terminal
	 */

	public void prepareTerminal() {
		// Overrides the URL and credentials set in init for this instance; no other method here
		// calls setUser again.
		setUrl(URL + "/config");
		setUser("SERVICE_USER", "PASSWORD_PLACEHOLDER");
		addParametre("action","prepareTerminal");
		addParametre("imei",Constants.IMEI);
		process();
	}

	/**
	 * Recuperer la configuration V5 du terminal
	 */
	public void getConfigutationTerminal() {
		setUrl(URL + "/terminal");
		JSONObject wsObjet = new JSONObject();
		JSONObject terminal = new JSONObject();
		try {
			wsObjet.put("termId", Constants.IMEI);
			wsObjet.put("codeClient", Constants.CODE_CLIENT);
			// The nested object is put before "modele" is filled in; org.json stores the
			// reference, so "modele" still appears in the body.
			wsObjet.put("terminal", terminal);
			terminal.put("modele", Constants.TERMINAL_MODEL);
			wsObjet.put("application","V5");
		}catch(JSONException e){
			e.printStackTrace();
		}
		this.setObjet(wsObjet);
		addParametre("action","configTerminal");
		process();
	}

	/**
	 * Recuperer la configuration de la commune
	 */
	public void getConfigutationCommune() {
		setUrl(URL + "/terminal");
		JSONObject wsObjet = new JSONObject();
		try {
			wsObjet.put("termId", Constants.IMEI);
		}catch(JSONException e){
			e.printStackTrace();
		}
		this.setObjet(wsObjet);
		addParametre("action","configVille");
		process();
	}


	/**
	 * Recuperer une liste de ressources
	 */
	public void getRessource(JSONArray liste) {
		setUrl(URL + "/terminal");
		JSONObject wsObjet = new JSONObject();
		try {
			wsObjet.put("listeRessources", liste);
		}catch (JSONException e){
			e.printStackTrace();
		}
		this.setObjet(wsObjet);
		addParametre("action","getRessource");
		process();
	}

	/**
	 * Recupere une Liste
	 */
	public void getListe(String nom) {
		setUrl(URL + "/terminal");
		JSONObject wsObjet = new JSONObject();
		try {
			wsObjet.put("termId", Constants.IMEI);
			wsObjet.put("codeClient", Constants.CODE_CLIENT);
			wsObjet.put("application","V5");
			wsObjet.put("liste", nom);
		}catch(JSONException e){
			e.printStackTrace();
		}
		this.setObjet(wsObjet);
		addParametre("action","getListe");
		process();
	}



	/**
	 * Envoi d'une position GPS
	 * @param data
	 */
	public void getGps(JSONObject data){
		setUrl(URL + "/terminal");
		// The caller's object itself becomes the request body; no copy is made here.
		JSONObject wsObjet = data;
		this.setObjet(wsObjet);
		addParametre("action","location");
		process();
	}

	/**
	 * Called last in every request method, after the URL, body and action parameter are in place.
	 */
	private void process(){
		(new WSBackground(this)).execute();
	}

	private static String encodePassword(String inPassword, String inMethode, String inCharset) {

		String passwordCrypte 	  = null;
		// A null input becomes an empty string, and surrounding whitespace is dropped, so " abc "
		// and "abc" give the same digest.
		String passwordEnClair	  = (inPassword == null ? "" : inPassword).trim();

		try {

			MessageDigest messageDigest 	= MessageDigest.getInstance(inMethode);

						  messageDigest.update( passwordEnClair.getBytes(inCharset) );
						  // NO_WRAP keeps the Base64 text on one line with no trailing newline, so
						  // it can be used directly as a credential value.
						  passwordCrypte = new String( Base64.encode( messageDigest.digest(), Base64.NO_WRAP ) );

		}

		catch (NoSuchAlgorithmException e) {

			System.out.println("UserUtil.encodePassword()" );
			System.out.println("  Methode "+inMethode+" doesn't exist" );
			System.out.println("  " + e.getMessage() );
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return passwordCrypte.trim();
	}
}
