/*
 * Serializable address for a report whose constructors each fill a different subset of fields. The
 * explicit constructors set the Ville and leave the text commune and postal code null. The JSON
 * constructor sets the text commune and postal code and leaves the Ville null. toString joins the
 * parts into one line and uses whichever commune form is present.
 */
package com.telroren.logipol.android.objets;

import com.telroren.logipol.android.util.objets.Item;

import java.io.Serializable;

import org.json.JSONObject;

public class AdresseReleve implements Serializable {

    private String nVoie;
    private Item voie;
    private Ville commune;
    private String strCommune;
    private String codePostal;
    private String bisTer;
    private String complement;

    public AdresseReleve(String nVoie, Item voie, Ville commune, String bisTer, String complement) {
        this.nVoie = nVoie;
        this.voie = voie;
        this.commune = commune;
        this.bisTer = bisTer;
        this.complement = complement;
    }

    public AdresseReleve(Item rue, Ville ville) {
        this.voie = rue;
        this.commune = ville;
    }

    public AdresseReleve(JSONObject o) {
        // The street Item is built from the idRue and voie keys, which are the same keys
        // AdresseHabitation reads.
        this.voie = new Item(o.optString("idRue"), o.optString("voie"));
        this.nVoie = o.optString("numero");
        this.codePostal = o.optString("codePostal");
        this.strCommune = o.optString("commune");
        this.complement = o.optString("complement");
    }

    public String getnVoie() {
        return nVoie;
    }

    public Item getVoie() {
        return voie;
    }

    public Ville getCommune() {
        return commune;
    }

    public String getStrCommune() {
        return strCommune;
    }

    public String getBisTer() {
        return bisTer;
    }

    public String getComplement() {
        return complement;
    }

    @Override
    public String toString() {
        // voie must be non-null, since getLibelle is called on it in both branches.
        if(commune != null)
            return nVoie + " " + voie.getLibelle() + " " + complement + " " + codePostal + " " + commune.getLibelle();
        else return nVoie + " " + voie.getLibelle() + " " + complement + " " + codePostal + " " + strCommune;
    }
}
