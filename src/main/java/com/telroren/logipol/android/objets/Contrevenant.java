/*
 * Serializable record of a person's identity, birth details, postal address and phone number, all
 * set by one constructor and read through getters. The address parts are plain strings, while both
 * countries are Item values. nomUsage is the only field that can change after construction.
 */
package com.telroren.logipol.android.objets;

import com.telroren.logipol.android.util.objets.Item;

import java.io.Serializable;
import java.util.Date;

public class Contrevenant implements Serializable {

    private String civilite;
    private String prenom;
    private String nom;
    /**
     * This is not a constructor parameter, so it stays null until setNomUsage is called.
     */
    private String nomUsage;
    private Date dateNaissance;
    private String lieuNaissance;
    private String cpNaissance;
    private Item paysNaissance;
    private String voie;
    private String codePostal;
    private String commune;
    private String nVoie;
    private String bisTer;
    private Item pays;
    private String tel;

    /**
     * The fourteen arguments are stored in order without checks. Eleven of them are Strings, so
     * swapping two, such as codePostal and commune, still compiles and stores the values in the
     * wrong fields.
     */
    public Contrevenant(String civilite, String prenom, String nom, Date dateNaissance, String lieuNaissance, String cpNaissance,
                        Item paysNaissance, String voie, String codePostal, String commune, String nVoie, String bisTer, Item pays, String tel) {
        this.civilite = civilite;
        this.prenom = prenom;
        this.nom = nom;
        this.dateNaissance = dateNaissance;
        this.lieuNaissance = lieuNaissance;
        this.cpNaissance = cpNaissance;
        this.paysNaissance = paysNaissance;
        this.voie = voie;
        this.codePostal = codePostal;
        this.commune = commune;
        this.nVoie = nVoie;
        this.bisTer = bisTer;
        this.pays = pays;
        this.tel = tel;
    }

    public String getCivilite() {
        return civilite;
    }

    public String getPrenom() {
        return prenom;
    }

    public String getNom() {
        return nom;
    }

    public String getNomUsage() {
        return nomUsage;
    }

    /**
     * This is the only setter, and every other field keeps its constructor value.
     */
    public void setNomUsage(String nomUsage) {
        this.nomUsage = nomUsage;
    }

    public Date getDateNaissance() {
        return dateNaissance;
    }

    public String getLieuNaissance() {
        return lieuNaissance;
    }

    public String getCpNaissance() {
        return cpNaissance;
    }

    public Item getPaysNaissance() {
        return paysNaissance;
    }

    public String getVoie() {
        return voie;
    }

    public String getCommune() {
        return commune;
    }

    public String getnVoie() {
        return nVoie;
    }

    public String getBisTer() {
        return bisTer;
    }

    public Item getPays() {
        return pays;
    }

    public String getCodePostal() {
        return codePostal;
    }

    public String getTel() {
        return tel;
    }
}
