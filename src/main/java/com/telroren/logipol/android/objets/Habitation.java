/*
 * Builds one inspected dwelling from a JSON object and tags it with the patrol sheet id it came
 * from. The constructor turns date strings into Date values through the shared JSON date format.
 * It builds the nested address, contacts and location through AdresseHabitation, Personne and
 * Geolocalisation. Callers then read a formatted address, look up contacts by role and check
 * whether the location is valid.
 */
package com.telroren.logipol.android.objets;

import com.telroren.logipol.android.mobile.Constants;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe métier de l'habitation contrôlée
 * 
 * 
 */
public class Habitation implements Serializable {

	private String idFichePatrouille;
	private String idPassage;
	private String id;
	private String identifiant;
	private String nom;
	private Date dateDebut, dateFin;
	private String observations;
	private String codeImmeuble;
	private boolean autorisePenetrer;

	private Date datePassage;
	private List<String> listePhotos;

	private AdresseHabitation adresse;
	private List<Personne> listePersonnes;
	private Geolocalisation geolocalisation;

	/**
	 * A plain string key that is absent falls back to "", so those fields are not null after this
	 * constructor. The nested objects and the dates stay null when their keys are missing.
	 */
	public Habitation(JSONObject json, String idFichePatrouille) {
		this.idFichePatrouille = idFichePatrouille;

		this.idPassage = json.optString("idPassage");
		this.id = json.optString("id");
		this.identifiant = json.optString("identifiant");
		this.nom = json.optString("nom");
		this.observations = json.optString("observations");
		this.codeImmeuble = json.optString("codeImmeuble", "");
		// All three dates share one try block. If "dateDepart" fails to parse, "dateRetour" and
		// "heurePassage" are not read and stay null, and the error is only printed.
		try {
			// Chargement des dates
			this.dateDebut = json.has("dateDepart")
					? Constants.DATE_TIME_FORMAT_JSON.parse(json
							.optString("dateDepart"))
					: null;
			this.dateFin = json.has("dateRetour")
					? Constants.DATE_TIME_FORMAT_JSON.parse(json
							.optString("dateRetour"))
					: null;
			this.datePassage = json.has("heurePassage")
					? Constants.DATE_TIME_FORMAT_JSON.parse(json
							.optString("heurePassage"))
					: null;

		} catch (ParseException e) {
			e.printStackTrace();
		}

		// A missing key gives false, so the flag is false unless the JSON sets it to true.
		this.autorisePenetrer = json.optBoolean("autorisationDePenetrer");

		// Chargement de l'adresse
		if (json.has("adresse")) {
			this.adresse = new AdresseHabitation(json.optJSONObject("adresse"));
		} else {
			this.adresse = null;
		}

		// Chargement des contacts
		JSONArray jsonArray = json.optJSONArray("contacts");
		// Without a "contacts" array the list stays null rather than empty. A contact entry that
		// is not an object is skipped, and the remaining entries are kept.
		if (jsonArray != null) {
			this.listePersonnes = new ArrayList<Personne>();
			for (int j = 0; j < jsonArray.length(); j++) {
				try {
					this.listePersonnes.add(
							new Personne(jsonArray.getJSONObject(j)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		if (json.has("localisation"))
			this.geolocalisation = new Geolocalisation(
					json.optJSONObject("localisation"));
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * @return the nom
	 */
	public String getNom() {
		return this.nom;
	}

	/**
	 * @return the dateDebut
	 */
	public Date getDateDebut() {
		return this.dateDebut;
	}

	/**
	 * @return the dateFin
	 */
	public Date getDateFin() {
		return this.dateFin;
	}

	/**
	 * @return the datePassage
	 */
	public Date getDatePassage() {
		return this.datePassage;
	}

	/**
	 * @param datePassage
	 *            the datePassage to set
	 */
	public void setDatePassage(Date datePassage) {
		this.datePassage = datePassage;
	}

	/**
	 * Requires a non-null adresse. Builds "numero voie, [complement, ]codePostal commune" and
	 * drops a null or blank complement. For example, 5, "rue Haute", complement "  ", 35000 and
	 * "Rennes" give "5 rue Haute, 35000 Rennes".
	 */
	public String getAdresse() {

		String adr = "";
		adr += this.adresse.getNumero() + " " + this.adresse.getVoie() + ", ";
		if (this.adresse.getComplement() != null
				&& !this.adresse.getComplement().trim().equals("")) {
			adr += this.adresse.getComplement() + ", ";
		}
		adr += this.adresse.getCodePostal() + " " + this.adresse.getCommune();

		return adr;
	}

	/**
	 * @return the observations
	 */
	public String getObservations() {
		return this.observations;
	}

	/**
	 * @return the codeImmeuble
	 */
	public String getCodeImmeuble() {
		return this.codeImmeuble;
	}

	/**
	 * Runs a linear search and returns the first contact whose qualite equals the given value, or
	 * null if none matches. It needs the contacts list to exist, which only happens when the JSON
	 * had a "contacts" array.
	 */
	public Personne getPersonne(String qualite) {
		Iterator<Personne> iterator = listePersonnes.iterator();
		while (iterator.hasNext()) {
			Personne personne = iterator.next();
			if (personne.getQualite().equals(qualite))
				return personne;
		}
		return null;
	}

	public List<String> getListePhotos() {
		return this.listePhotos;
	}

	public String getIdentifiant() {
		return this.identifiant;
	}

	public String getIdPassage() {
		return this.idPassage;
	}

	public String getIdFichePatrouille() {
		return this.idFichePatrouille;
	}

	public Geolocalisation getGeolocalisation() {
		return this.geolocalisation;
	}

	/**
	 * Returns false when no location was loaded or when either coordinate is NaN, which is the
	 * value optDouble yields for a missing or non-numeric key.
	 */
	public boolean isLocalisationValide() {
		return this.geolocalisation != null
				&& !Double.isNaN(this.geolocalisation.getdLongitude())
				&& !Double.isNaN(this.geolocalisation.getdLatitude());
	}

	public boolean isAutorisePenetrer() {
		return this.autorisePenetrer;
	}

}
