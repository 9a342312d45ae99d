/*
 * Carries the values entered for a new removal: vehicle, address, date, natinf code, timbreAmende
 * and observations. Everything is set once in the constructor and read back through getters, with
 * no setters to change it afterwards.
 */
package com.telroren.logipol.android.objets;

import java.io.Serializable;
import java.util.Date;

public class FicheFourriereSaisie implements Serializable {

    private Vehicule vehicule;
    private AdresseReleve adresseReleve;
    private Date dateReleve;
    private int natinf;
    private String timbreAmende, observations;

    /**
     * Stores each argument as given, with no checks, so null arguments stay null.
     */
    public FicheFourriereSaisie( Vehicule vehicule, AdresseReleve adresseReleve, Date dateReleve, int natinf, String timbreAmende, String observations)
    {
        super();
        this.vehicule = vehicule;
        this.adresseReleve = adresseReleve;
        this.dateReleve = dateReleve;
        this.natinf = natinf;
        this.timbreAmende = timbreAmende;
        this.observations = observations;
    }

    public Vehicule getVehicule() {
        return vehicule;
    }

    public AdresseReleve getAdresseReleve() {
        return adresseReleve;
    }

    public Date getDateReleve() {
        return dateReleve;
    }

    public int getNatinf() {
        return natinf;
    }

    public String getTimbreAmende() {
        return timbreAmende;
    }

    public String getObservations() {
        return observations;
    }


}
