/*
 * Serializable home address held as six strings. It is filled either field by field or from a JSON
 * object, and it is read only through getters, since nothing changes it after construction.
 */
package com.telroren.logipol.android.objets;

import java.io.Serializable;

import org.json.JSONObject;

public class AdresseHabitation implements Serializable {

    private String idRue;
    private String voie;
    private String numero;
    private String commune;
    private String codePostal;
    private String complement;

    /**
     * Takes the values as given, and a null is kept as null.
     */
    public AdresseHabitation(String idRue, String voie, String numero, String commune, String codePostal, String complement) {
        this.idRue = idRue;
        this.voie = voie;
        this.numero = numero;
        this.commune = commune;
        this.codePostal = codePostal;
        this.complement = complement;
    }

    /**
     * Reads the same six keys through optString, so a key absent from the object yields an empty
     * string rather than null.
     */
    public AdresseHabitation(JSONObject o) {
        this.idRue = o.optString("idRue");
        this.voie = o.optString("voie");
        this.numero = o.optString("numero");
        this.commune = o.optString("commune");
        this.codePostal = o.optString("codePostal");
        this.complement = o.optString("complement");
    }

    public String getIdRue() {
        return idRue;
    }

    public String getVoie() {
        return voie;
    }

    public String getNumero() {
        return numero;
    }

    public String getCommune() {
        return commune;
    }

    public String getCodePostal() {
        return codePostal;
    }

    public String getComplement() {
        return complement;
    }
}
