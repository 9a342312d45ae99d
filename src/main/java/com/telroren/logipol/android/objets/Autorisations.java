/*
 * Reads six permission levels from a JSON object into int fields that each default to INTERDIT,
 * and exposes them through getters. The four constants name the levels 1 to 4.
 */
package com.telroren.logipol.android.objets;

import java.io.Serializable;

import org.json.JSONObject;

public class Autorisations implements Serializable {

    public static final int INTERDIT = 1;
    public static final int LECTURE = 2;
    public static final int ECRITURE = 3;
    public static final int ACCES = 4;

    private int autorisationActivite = INTERDIT;
    private int autorisationOtvPatrouille = INTERDIT;
    private int autorisationFourriere = INTERDIT;
    private int autorisationPV = INTERDIT;
    private int autorisationOtv = INTERDIT;
    private int autorisationMC = INTERDIT;

    public Autorisations(JSONObject o) {
        // A null object leaves all six at INTERDIT. Otherwise each field is overwritten by optInt,
        // so a key missing from a non-null object gives 0 rather than INTERDIT.
        if(o != null) {
            this.autorisationActivite = o.optInt("activite");
            // The key is the literal string otv.patrouille, looked up as one flat key and not as a
            // nested path.
            this.autorisationOtvPatrouille = o.optInt("otv.patrouille");
            this.autorisationFourriere = o.optInt("fourriere");
            this.autorisationPV = o.optInt("pv");
            this.autorisationOtv = o.optInt("otv");
            this.autorisationMC = o.optInt("mc");
        }
    }

    /**
     * @return the autorisationActivite
     */
    public int getAutorisationActivite() {
        return autorisationActivite;
    }

    /**
     * @return the autorisationMC
     */
    public int getAutorisationMC() {
        return autorisationMC;
    }

    /**
     * @return the autorisationOtvPatrouille
     */
    public int getAutorisationOtvPatrouille() {
        return autorisationOtvPatrouille;
    }

    /**
     * @return the autorisationFourriere
     */
    public int getAutorisationFourriere() {
        return autorisationFourriere;
    }

    /**
     * @return the autorisationPV
     */
    public int getAutorisationPV() {
        return autorisationPV;
    }

    /**
     * @return the autorisationOtv
     */
    public int getAutorisationOtv() {
        return autorisationOtv;
    }
}
