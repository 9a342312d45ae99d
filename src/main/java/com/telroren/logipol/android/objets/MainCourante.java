/*
 * Represents a main courante entry built either from objects chosen in the app or from a server
 * JSON object, and can produce a reduced JSON summary. The object constructor keeps the Registre,
 * origin and nature Items. The JSON constructor keeps only their ids and the nature label, so
 * getRegistre, getOrigine and getNatureFaits return null for entries read from JSON. The
 * identifiant can be set later, and toString and getJsonSimplifie both read it.
 */
package com.telroren.logipol.android.objets;

import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.util.objets.Item;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe métier de la main courante
 * 
 * 
 */
public class MainCourante implements Serializable {

	private String id;
	private String identifiant;

	private String idRegistre;
	private String idOrigine;
	private String idNatureFaits;
	private String libelleNatureFaits;
	private Date dateSaisie;

	private Registre registre;
	private Item origine;

	private Date dateFaits;
	private String exposeFaits;
	private String observations;
	private boolean verouillee;
	private AdresseReleve adresse;

	private Item natureFaits;

	/**
	 * natureFaits must be non-null. Its id and label are copied into the flat fields so that
	 * getIdNatureFaits and getLibelleNatureFaits work for both constructors. identifiant and
	 * verouillee stay null and false.
	 */
	public MainCourante(String id, Registre registre, Item origine,
			Item natureFaits, Date dateSaisie, Date dateFaits,
			String exposeFaits, String observations, AdresseReleve adresse) {
		this.id = id;
		this.registre = registre;
		this.origine = origine;
		this.natureFaits = natureFaits;
		this.idNatureFaits = natureFaits.getId();
		this.libelleNatureFaits = natureFaits.getLibelle();
		this.dateSaisie = dateSaisie;
		this.dateFaits = dateFaits;
		this.exposeFaits = exposeFaits;
		this.observations = observations;
		this.adresse = adresse;
	}

	public MainCourante(JSONObject json) {

		this.id = json.optString("id");
		this.idRegistre = json.optString("idRegistre");
		this.idOrigine = json.optString("idOrigine");
		this.idNatureFaits = json.optString("idNatureFait");
		this.libelleNatureFaits = json.optString("natureFait");

		// The two dates are parsed in separate try blocks, so a bad "date" does not stop
		// "dateSaisie" from being read. A failed parse leaves that date null and only prints the
		// error.
		try {
			this.dateFaits = Constants.DATE_TIME_FORMAT_JSON
					.parse(json.optString("date"));
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		try {
			this.dateSaisie = Constants.DATE_TIME_FORMAT_JSON
					.parse(json.optString("dateSaisie"));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		this.exposeFaits = json.optString("exposeFaits");
		this.observations = json.optString("observations");
		this.verouillee = json.optBoolean("verouillee");
		this.identifiant = json.optString("identifiant");
		// The address comes from the key "lieu" and stays null when that key is absent.
		if (json.has("lieu"))
			this.adresse = new AdresseReleve(json.optJSONObject("lieu"));
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * @return the registre
	 */
	public Registre getRegistre() {
		return this.registre;
	}

	/**
	 * @return the natureFaits
	 */
	public Item getNatureFaits() {
		return this.natureFaits;
	}

	/**
	 * @return the observations
	 */
	public String getObservations() {
		return this.observations;
	}

	/**
	 * @return the adresse
	 */
	public AdresseReleve getAdresse() {
		return this.adresse;
	}

	/**
	 * @return the origine
	 */
	public Item getOrigine() {
		return this.origine;
	}

	/**
	 * @return the dateFaits
	 */
	public Date getDateFaits() {
		return this.dateFaits;
	}

	/**
	 * @return the exposeFaits
	 */
	public String getExposeFaits() {
		return this.exposeFaits;
	}

	public String getIdentifiant() {
		return this.identifiant;
	}

	public String getIdRegistre() {
		return this.idRegistre;
	}

	public String getIdOrigine() {
		return this.idOrigine;
	}

	public String getIdNatureFaits() {
		return this.idNatureFaits;
	}

	public String getLibelleNatureFaits() {
		return this.libelleNatureFaits;
	}

	public Date getDateSaisie() {
		return this.dateSaisie;
	}

	public boolean isVerouillee() {
		return this.verouillee;
	}

	/**
	 * Writes id, identifiant and the formatted dateSaisie, and adds "natureFait" and "adresse"
	 * only when they are set. The address is stored as its toString text, not as a nested object.
	 * A JSONException is printed, and the partly filled object is still returned.
	 */
	public JSONObject getJsonSimplifie() {

		JSONObject json = new JSONObject();
		try {
			json.put("id", this.id);
			json.put("identifiant", this.identifiant);
			json.put("dateSaisie", Constants.DATE_TIME_FORMAT_JSON
					.format(this.dateSaisie));
			if (this.libelleNatureFaits != null)
				json.put("natureFait", this.libelleNatureFaits);
			if (this.adresse != null)
				json.put("adresse", this.adresse.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public void setIdentifiant(String identifiant) {
		this.identifiant = identifiant;
	}

	/**
	 * Joins identifiant and the formatted dateSaisie with " - ". For example, "MC-7" with a date
	 * gives "MC-7 - " followed by the date. With no identifiant the result is the date alone, and
	 * with no date it is the identifiant, possibly null.
	 */
	@Override
	public String toString() {
		String s = this.identifiant;
		if (this.dateSaisie != null)
			s = (s == null ? "" : s + " - ")
					+ Constants.DATE_TIME_FORMAT_JSON.format(this.dateSaisie);
		return s;
	}
}
