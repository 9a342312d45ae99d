/*
 * Serializable holder for a dated order with an id, a reference, an Item type and a list of street
 * strings. Its two constructors differ only in whether a libelle is supplied.
 */
package com.telroren.logipol.android.objets;

import com.telroren.logipol.android.util.objets.Item;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Arrete implements Serializable {

    private String id;
    private String libelle;
    private Date dateDebut;
    private Date dateFin;
    private String ref;
    private Item type;
    private List<String> listeRues;

    public Arrete(String id, String libelle, Date dateDebut, Date dateFin, String ref, Item type, List<String> listeRues) {
        this.id = id;
        this.libelle = libelle;
        this.dateDebut = dateDebut;
        this.dateFin = dateFin;
        this.ref = ref;
        this.type = type;
        // The list is kept by reference and not copied, so later changes to the caller's list show
        // through getListeRues.
        this.listeRues = listeRues;
    }

    /**
     * Works like the full constructor but leaves libelle null, so getLibelle returns null for
     * objects built here.
     */
    public Arrete(String id, Date dateDebut, Date dateFin, String ref, Item type, List<String> listeRues) {
        this.id = id;
        this.dateDebut = dateDebut;
        this.dateFin = dateFin;
        this.ref = ref;
        this.type = type;
        this.listeRues = listeRues;
    }

    public String getId() {
        return id;
    }

    public String getLibelle() {
        return libelle;
    }

    public Date getDateDebut() {
        return dateDebut;
    }

    public Date getDateFin() {
        return dateFin;
    }

    public String getRef() {
        return ref;
    }

    public Item getType() {
        return type;
    }

    public List<String> getListeRues() {
        return listeRues;
    }
}
