/*
 * Immutable serializable record of one activity entry that ties together a Registre, an Item type,
 * a boolean end flag, an integer duration, free-text observations and an AdresseReleve. All of
 * these are set once by the constructor and afterwards only read through getters.
 */
package com.telroren.logipol.android.objets;

import com.telroren.logipol.android.util.objets.Item;

import java.io.Serializable;

public class Activite implements Serializable {

    private Registre registre;
    private Item type;
    private boolean fin;
    private int duree;
    private String observations;
    private AdresseReleve adresse;

    /**
     * Stores every argument as given, with no null or range check.
     */
    public Activite(Registre registre, Item type, boolean fin, int duree, String observations, AdresseReleve adresse) {
        this.registre = registre;
        this.type = type;
        this.fin = fin;
        this.duree = duree;
        this.observations = observations;
        this.adresse = adresse;
    }

    public Registre getRegistre() {
        return registre;
    }

    public Item getType() {
        return type;
    }

    public boolean isFin() {
        return fin;
    }

    public int getDuree() {
        return duree;
    }

    public String getObservations() {
        return observations;
    }

    public AdresseReleve getAdresse() {
        return adresse;
    }
}
