/*
 * Holds a person's identity and contact details, filled by one of three constructors for different
 * sources. The JSON constructor covers role, civility, names, birth data, street, postal code,
 * commune and phone numbers. The string constructors cover organisation, address, fax and mail, or
 * only a name and phone numbers. Any field a constructor does not set stays null, and Habitation
 * looks contacts up by qualite.
 */
package com.telroren.logipol.android.objets;

import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.util.objets.Item;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

/**
 * Classe Personne
 * 
 * 
 */
public class Personne implements Serializable {

	private String organisme;
	private String civilite;
	private String nom;
	private String prenom;
	private String adresse;
	private String tel, mobile, fax;
	private String mail;
	private String qualite;

	private Date dateNaissance;
	private String lieuNaissance;
	private String cpNaissance;
	private Item paysNaissance;
	private String voie;
	private String codePostal;
	private String commune;
	private String nVoie;
	private String bisTer;
	private Item pays;

	/**
	 * Fills the organisation and contact fields; qualite, birth data and street fields stay null.
	 */
	public Personne(String organisme, String civilite, String nom,
			String prenom, String adresse, String tel, String mobile,
			String fax, String mail) {
		this.organisme = organisme;
		this.civilite = civilite;
		this.nom = nom;
		this.prenom = prenom;
		this.adresse = adresse;
		this.tel = tel;
		this.mobile = mobile;
		this.fax = fax;
		this.mail = mail;
	}

	/**
	 * Sets only the name, mobile and landline numbers; note that the argument order puts mobile
	 * before tel.
	 */
	public Personne(String nom, String mobile, String tel) {
		this.nom = nom;
		this.mobile = mobile;
		this.tel = tel;
	}

	/**
	 * Absent string keys become "" through optString, and the JSON key "telephone" feeds tel. The
	 * birth date is parsed only when present, and a bad value leaves it null with the error
	 * printed. organisme, adresse, fax and mail are not read here, so getAdresse returns "-" for
	 * these persons.
	 */
	public Personne(JSONObject json) {
		this.qualite = json.optString("qualite");
		this.civilite = json.optString("civilite");
		this.prenom = json.optString("prenom");
		this.nom = json.optString("nom");
		if (json.has("dateNaissance"))
			try {
				this.dateNaissance = Constants.DATE_TIME_FORMAT_JSON
						.parse(json.optString("dateNaissance"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		this.lieuNaissance = json.optString("lieuNaissance");
		this.cpNaissance = json.optString("cpNaissance");

		this.voie = json.optString("voie");
		this.codePostal = json.optString("codePostal");
		this.commune = json.optString("commune");
		this.tel = json.optString("telephone");
		this.mobile = json.optString("mobile");

	}

	public String getOrganisme() {
		return this.organisme;
	}

	public String getCivilite() {
		return this.civilite;
	}

	public String getNom() {
		return this.nom;
	}

	public String getPrenom() {
		return this.prenom;
	}

	/**
	 * A null address is returned as "-"; an empty string is returned unchanged.
	 */
	public String getAdresse() {
		return this.adresse == null ? "-" : this.adresse;
	}

	public String getTel() {
		return this.tel;
	}

	public String getMobile() {
		return this.mobile;
	}

	/**
	 * @return the fax
	 */
	public String getFax() {
		return this.fax;
	}

	public String getMail() {
		return this.mail;
	}

	public String getQualite() {
		return this.qualite;
	}

	/**
	 * @return the dateNaissance
	 */
	public Date getDateNaissance() {
		return this.dateNaissance;
	}

	/**
	 * @return the lieuNaissance
	 */
	public String getLieuNaissance() {
		return this.lieuNaissance;
	}

	/**
	 * @return the cpNaissance
	 */
	public String getCpNaissance() {
		return this.cpNaissance;
	}

	public Item getPaysNaissance() {
		return this.paysNaissance;
	}

	public String getVoie() {
		return this.voie;
	}

	public String getCodePostal() {
		return this.codePostal;
	}

	public String getCommune() {
		return this.commune;
	}

	public String getnVoie() {
		return this.nVoie;
	}

	public String getBisTer() {
		return this.bisTer;
	}

	public Item getPays() {
		return this.pays;
	}

}
