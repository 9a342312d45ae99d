package com.telroren.logipol.android.objets;

import java.io.Serializable;

/**
 * Objet Attestation créé à partir d'une chaine de caractères.
 */
public class Attestation implements Serializable {
    private String creation;
    private String nom;
    private String prenom;
    private String dateNaissance;
    private String adresse;
    private String sortie;
    private String motifs;

    private static final int I_CREATION = 0;
    private static final int I_NOM = 1;
    private static final int I_PRENOM = 2;
    private static final int I_DATE_NAISSANCE = 3;
    private static final int I_ADRESSE = 4;
    private static final int I_SORTIE = 5;
    private static final int I_MOTIFS = 6;

    /**
     * Constructeur
     * @param infos Chaine de caractères contenant les informations de l'attestation
     */
    public Attestation(String infos) {
        // Sous la forme suivante (champs séparés par ";") :
        // Cree: <date>;
        // Nom: <nom>;
        // Prenom: <prenom>;
        // Naissance: <date>;
        // Adresse: <adresse>;
        // Sortie: <date>;
        // Motifs: <motifs>

        String[] tab = infos.split(";");
        // Fields are assigned by position, not by label: the first ';' piece is the creation, the
        // second the name, and so on. Pieces past the seventh are ignored, and missing pieces
        // leave their fields null.
        for (int i = 0; i < tab.length; i++) {

            String[] tabI = tab[i].split(":", 2);

            String sInfo = "";
            if(tabI.length > 1) {
                // All the text after the first ':' is kept, leading space included,
                // so "Sortie: 10:30" gives " 10:30". A piece without ':' gives an empty string.
                sInfo = tabI[1];
            }

            if(i == I_CREATION)creation = sInfo;
            else if(i == I_NOM)nom = sInfo;
            else if(i == I_PRENOM)prenom = sInfo;
            else if(i == I_DATE_NAISSANCE)dateNaissance = sInfo;
            else if(i == I_ADRESSE)adresse = sInfo;
            else if(i == I_SORTIE)sortie = sInfo;
            else if(i == I_MOTIFS)motifs = sInfo;
        }
    }

    // Getters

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
