/*
 * Describes a patrol sheet, built either from a JSON object or from explicit values. A list of
 * Habitation entries can be attached afterwards through setListeHabitations. The count of
 * completed passages is not stored but recounted from that list on each call.
 */
package com.telroren.logipol.android.objets;

import com.telroren.logipol.android.mobile.Constants;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class FichePatrouille implements Serializable {


    private String id;
    private String nom, description;
    private Date date;
    private int nbPassagesFaits, nbPassages, photoId;
    private List<Habitation> listeHabitations;

    /**
     * object must not be null, since optString is called on it directly. Keys are renamed on the
     * way in: identifiant becomes nom, observations becomes description, and nbOtv becomes
     * nbPassages.
     */
    public FichePatrouille(JSONObject object)
    {
        super();

        this.id = object.optString("id");
        this.nom = object.optString("identifiant");
        this.description = object.optString("observations");
        // A missing date becomes the current time; a date that does not parse is logged and left
        // null.
        String temp = object.has("date") ? object.optString("date") : null;

        try {

            this.date = temp == null ? new Date() :Constants.DATE_TIME_FORMAT_JSON.parse(temp);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        this.nbPassages = object.optInt("nbOtv");
    }

    /**
     * The address argument is stored as the description.
     */
    public FichePatrouille( String nom, Date date, String adresse, int nbPassagesFaits, int nbPassages, int photoId)
    {
        super();
        this.nom = nom;
        this.date = date;
        this.description = adresse;
        this.nbPassagesFaits = nbPassagesFaits;
        this.nbPassages = nbPassages;
        this.photoId = photoId;
    }

    public String getId() {
        return id;
    }

    public String getNom() {
        return nom;
    }

    public Date getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Counts the habitations whose passage date is set. With three entries of which two have a
     * date, it returns 2; a null or empty list gives 0.
     */
    public int getNbPassagesFaits() {
        int nb = 0;

        if(this.listeHabitations != null && this.listeHabitations.size() > 0)
        {
            for(Habitation h : this.listeHabitations)
            {
                if(h.getDatePassage() != null)
                    nb++;
            }
        }

        return nb;
    }

    public int getNbPassages() {
        return nbPassages;
    }

    public int getPhotoId() {
        return photoId;
    }

    public List<Habitation> getListeHabitations() {
        return listeHabitations;
    }

    /**
     * The list is kept by reference, so later changes to it show up in getNbPassagesFaits.
     */
    public void setListeHabitations(List<Habitation> listeHabitations) {
        this.listeHabitations = listeHabitations;
    }
}
