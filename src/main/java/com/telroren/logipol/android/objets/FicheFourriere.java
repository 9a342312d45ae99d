/*
 * Holds a removal record read from a JSON object: identifiers, creation and removal dates,
 * responsable, observations, an abusif flag, and nested vehicle, location and control-place
 * objects. Every value is read once in the constructor. The class then offers only getters, plus a
 * check that the location has usable coordinates.
 */
package com.telroren.logipol.android.objets;

import com.telroren.logipol.android.mobile.Constants;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

public class FicheFourriere implements Serializable {

    private String id;
    private Date date;

    private String responsable;
    private String identifiant;
    private String observations;

    private boolean abusif;

    private Vehicule vehicule;
    private Geolocalisation localisation;
    private AdresseReleve adresse;

    private boolean ficheDescriptiveSaisie;

    private Date dateEnlevement;


    /**
     * A null object leaves every field null or false.
     */
    public FicheFourriere(JSONObject object)
    {
        super();
        if(object != null)
        {

            this.id = object.optString("id");


            try {
                // A missing date becomes the current time, while a missing dateEnlevement stays
                // null. Both parses share one try, so if date fails to parse, date stays null and
                // dateEnlevement is never read.
                String temp = object.has("date") ? object.optString("date") : null;
                this.date = temp != null ? Constants.DATE_TIME_FORMAT_JSON.parse(temp) : new Date();

                temp = object.has("dateEnlevement") ? object.optString("dateEnlevement") : null;
                this.dateEnlevement = temp != null ? Constants.DATE_TIME_FORMAT_JSON.parse(temp) : null;

            } catch (ParseException e) {
                e.printStackTrace();
            }

            this.responsable = object.optString("responsable");
            this.identifiant = object.optString("identifiant");
            this.observations = object.optString("observations");

            this.abusif = object.optBoolean("abusif");


            // Each nested object is built only when its key exists; otherwise the field stays
            // null.
            if(object.has("localisation"))
                localisation = new Geolocalisation(object.optJSONObject("localisation"));

            if(object.has("vehicule"))
                vehicule = new Vehicule(object.optJSONObject("vehicule"));

            if(object.has("lieuControle"))
                adresse = new AdresseReleve(object.optJSONObject("lieuControle"));

            // Falls back to false explicitly when the key is missing.
            this.ficheDescriptiveSaisie = object.optBoolean("ficheDescriptiveSaisie", false);
        }
    }

    public String getId() {
        return id;
    }

    public Date getDate() {
        return date;
    }

    public String getResponsable() {
        return responsable;
    }

    public String getIdentifiant() {
        return identifiant;
    }

    public String getObservations() {
        return observations;
    }

    public boolean isAbusif() {
        return abusif;
    }

    public Geolocalisation getLocalisation() {
        return localisation;
    }

    /**
     * True only when localisation exists and neither coordinate is NaN; a NaN longitude gives
     * false even with a valid latitude.
     */
    public boolean isLocalisationValide()
    {
        return this.localisation != null && !Double.isNaN(localisation.getdLongitude()) && !Double.isNaN(localisation.getdLatitude());
    }

    public Vehicule getVehicule() {
        return vehicule;
    }

    public AdresseReleve getAdresse() {
        return adresse;
    }

    public Date getDateEnlevement() {
        return dateEnlevement;
    }

    public boolean isFicheDescriptiveSaisie() {
        return ficheDescriptiveSaisie;
    }
}
