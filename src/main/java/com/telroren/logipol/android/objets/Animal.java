/*
 * Builds a serializable animal file from a JSON object, where the typeAnimal string is both stored
 * and used to choose the keys read for the name and the owner. Nested objects become Personne,
 * AdresseHabitation and PermisDetentionChien only when they are present. The certificats array is
 * filtered into CertificatChien entries. Scalar fields use the org.json opt getters, so absent
 * keys give empty strings, 0 or false instead of exceptions.
 */
package com.telroren.logipol.android.objets;

import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.util.MobileToolkit;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Animal implements Serializable {

    private String typeAnimal;
    private String id;
    private String identifiant;
    private Date dateFiche;
    private String nomAnimal;
    private String type;
    private String race;
    private int categorie;
    private String dossierClos;
    private String dossierComplet;
    private Personne proprietaire;
    private AdresseHabitation adresse;
    private PermisDetentionChien permis;
    /**
     * Starts empty, so getListeCertificats returns a list even when the JSON has no certificats
     * array.
     */
    private List<CertificatChien> listeCertificats = new ArrayList<>();

    /**
     * typeAnimal must be non-null, because equals is called on it.
     */
    public Animal(JSONObject o, String typeAnimal) {
        this.typeAnimal = typeAnimal;
        this.id = o.optString("id");
        this.identifiant = o.optString("identifiant");
        try {
            // A missing dateFiche becomes the current time. An unparseable one also falls back to
            // the current time after the exception is printed.
            String dateFiche = o.has("dateFiche") ? o.optString("dateFiche") : null;
            this.dateFiche = dateFiche == null ? new Date() : Constants.DATE_TIME_FORMAT_JSON.parse(dateFiche);
        } catch(ParseException e) {
            e.printStackTrace();
            this.dateFiche = new Date();
        }
        // For chiensDangereux the name comes from nomChien, and for chiensMordeurs or any other
        // value it comes from nomAnimal.
        this.nomAnimal = o.optString(typeAnimal.equals("chiensDangereux") ? "nomChien" : "nomAnimal");
        this.type = o.optString("type");
        this.race = o.optString("race");
        this.categorie = o.optInt("categorie");
        // The two dossier flags go through MobileToolkit.bool2str only when their key exists, and
        // an absent key gives an empty string instead.
        this.dossierClos = o.has("dossierClos") ? MobileToolkit.bool2str(o.optBoolean("dossierClos")) : "";
        this.dossierComplet = o.has("dossierComplet") ? MobileToolkit.bool2str(o.optBoolean("dossierComplet")) : "";
        // The owner is read from detenteur for chiensDangereux and chiensMordeurs, and from
        // proprietaire otherwise. A missing owner object leaves proprietaire null.
        JSONObject oProprietaire = o.optJSONObject(typeAnimal.equals("chiensDangereux") || typeAnimal.equals("chiensMordeurs") ? "detenteur" : "proprietaire");
        if(oProprietaire != null)
            this.proprietaire = new Personne(oProprietaire);
        JSONObject oAdresse = o.optJSONObject("adresse");
        if(oAdresse !=null)
            this.adresse = new AdresseHabitation(oAdresse);
        JSONObject oPermis = o.optJSONObject("permis");
        if(oPermis != null)
            this.permis = new PermisDetentionChien(oPermis);
        JSONArray listeCertificats = o.optJSONArray("certificats");
        if(listeCertificats != null)
            for(int i=0; i<listeCertificats.length(); i++) {
                JSONObject oCertificat = listeCertificats.optJSONObject(i);
                // Keeps only entries that are objects with present set to true. For example, an
                // array of three where one entry has present false and one lacks the key yields
                // one certificate.
                if (oCertificat != null && oCertificat.has("present") && oCertificat.optBoolean("present"))
                    this.listeCertificats.add(new CertificatChien(oCertificat));
            }
    }

    public String getTypeAnimal() {
        return typeAnimal;
    }

    public String getId() {
        return id;
    }

    public String getIdentifiant() {
        return identifiant;
    }

    public Date getDateFiche() {
        return dateFiche;
    }

    public String getNomAnimal() {
        return nomAnimal;
    }

    public String getType() {
        return type;
    }

    public String getRace() {
        return race;
    }

    public int getCategorie() {
        return categorie;
    }

    public String getDossierClos() {
        return dossierClos;
    }

    public String getDossierComplet() {
        return dossierComplet;
    }

    public PermisDetentionChien getPermis() {
        return permis;
    }

    /**
     * Returns the internal list itself, so changes made by the caller show up in this object.
     */
    public List<CertificatChien> getListeCertificats() {
        return listeCertificats;
    }

    public AdresseHabitation getAdresse() {
        return adresse;
    }

    public Personne getProprietaire() {
        return proprietaire;
    }
}
