/*
 * Parses a semicolon-separated record into seven text fields. Each segment's position decides
 * which field it fills, and the text after its first colon becomes the value; getters return the
 * results unchanged.
 */
package com.telroren.logipol.android.util.objets;

import java.io.Serializable;

public class Attestation implements Serializable {

    private static final int I_CREATION      = 0;
    private static final int I_NOM           = 1;
    private static final int I_PRENOM        = 2;
    private static final int I_DATE_NAISSANCE= 3;
    private static final int I_ADRESSE       = 4;
    private static final int I_SORTIE        = 5;
    private static final int I_MOTIFS        = 6;
    
    private String creation;
    private String nom;
    private String prenom;
    private String dateNaissance;
    private String adresse;
    private String sortie;
    private String motifs;

    /**
     * Segments past the seventh are ignored, fields with no segment stay null, and a segment
     * without a colon gives "". Example: "a:1;b:x:y" sets creation to "1" and nom to "x:y".
     */
    public Attestation(String _sData){
        String[] aData = _sData.split(";");
        for(int i=0; i<aData.length; i++){
            // Limit 2 splits only at the first colon, so values that contain colons, such as
            // times, stay whole.
            String[] aTemp = aData[i].split(":", 2);
            String sValeur = "";
            if(aTemp.length>1){
                sValeur = aTemp[1];
            }

            if(i == I_CREATION)
                creation = sValeur;
            else if(i == I_NOM)
                nom = sValeur;
            else if(i == I_PRENOM)
                prenom = sValeur;
            else if(i == I_DATE_NAISSANCE)
                dateNaissance = sValeur;
            else if(i == I_ADRESSE)
                adresse = sValeur;
            else if(i == I_SORTIE)
                sortie = sValeur;
            else if(i == I_MOTIFS)
                motifs = sValeur;
        }
    }

    public String getCreation() {
        return creation;
    }

    public String getNom() {
        return nom;
    }

    public String getPrenom() {
        return prenom;
    }

    public String getDateNaissance() {
        return dateNaissance;
    }

    public String getAdresse() {
        return adresse;
    }

    public String getSortie() {
        return sortie;
    }

    public String getMotifs() {
        return motifs;
    }
}
