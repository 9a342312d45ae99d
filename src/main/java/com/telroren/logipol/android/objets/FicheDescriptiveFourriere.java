/*
 * Holds a vehicle's descriptive sheet: conditions at the time, state and equipment flags, mileage,
 * front and rear photos, and three signatures with their dates. A sheet is built in one of two
 * ways. One is from a JSON object, which tags it version 2. The other is filling it through
 * setPart1V1 or setPart1V2 and then setPart2; both part-1 setters write etat, portes and coffre,
 * so the later call's values stay. Photos and signatures come in two sets, working bitmaps and
 * originals, and each set is reached only through its own setters and getters.
 */
package com.telroren.logipol.android.objets;

import android.graphics.Bitmap;

import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.util.ConvertirPhoto;
import com.telroren.logipol.android.util.objets.Item;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

public class FicheDescriptiveFourriere {

    /**
     * Set only by the JSON constructor and setIdFiche; it stays null after the no-arg constructor
     * or a null JSON object.
     */
    private String idFiche;
    private int versionFiche;

    /**
     * A second set of bitmaps, separate from the working ones below; nothing in this class fills
     * them except their own setters.
     */
    private Bitmap voitureAvantOriginale, voitureArriereOriginale,
            signatureAgentOriginale, signatureFourriereOriginale, signatureConducteurOriginale;

    /**
     * Filled from base64 strings by the JSON constructor, or by the setters; null when the JSON
     * held no usable string for that picture.
     */
    private Bitmap voitureAvant, voitureArriere, signatureAgent,
            signatureFourriere,signatureConducteur;

    /**
     * Read from the images block of the JSON; null when the key is absent or its text does not
     * parse.
     */
    private Date dateSignatureAgent, dateSignatureFourriere, dateSignatureConducteur;

    /**
     * All start false, and the JSON constructor reads each with optBoolean, so a missing key also
     * gives false. bPneumatiques through bNonIndentifiable are read only from the nested etat
     * object, never from the root.
     */
    private boolean bNuit, bCoffre, bPluie, bNeige,
            bPortes,bAutoradio, bTelephone,bPneumatiques,bChassis, bMoteur, bOrganesCommandes, bBrule,bReparations,
                    bImmerge,bDefautsTechniques,bDefautCt,bNonIndentifiable,
            bCb, bAssurance, bGalerie, bBatterie, bClesContact;

    /**
     * From JSON both are read with optString, so a missing key yields an empty string rather than
     * null.
     */
    private String observations, objetsVisibles;

    /** ETAT DU VEHICULE **/
    private Item etat;

    /**
     * Defaults to 0, which is also what optInt gives for a missing antennes key.
     */
    private int nbAntennes;

    /**
     * Read from the JSON key km with optLong, 0 when the key is missing.
     */
    private long kilometrage;

    /** EQUIPEMENT **/
    private String autoradio, autres, systemeGPS;


    /**
     * Set by setPart1V1, by setNbRoues, or from the JSON key nbRoues; 0 when missing.
     */
    private int nbRoues;


    /**
     * Leaves every field at its default: null references, false flags, 0 counters and a
     * versionFiche of 0.
     */
    public FicheDescriptiveFourriere()
    {
        super();
    }

    /**
     * Each value is read with an opt call, so missing keys fall back to false, 0 or an empty
     * string instead of throwing; only the date parses can fail, and those are caught one by one.
     */
    public FicheDescriptiveFourriere(String idFiche, JSONObject object)
    {
        super();
        // A null object leaves the sheet as empty as the no-arg constructor would, idFiche and
        // versionFiche included.
        if(object == null)
            return;

        this.idFiche = idFiche;
        // Sheets read from JSON are tagged version 2, the layout whose detailed state flags
        // setPart1V2 fills.
        this.versionFiche = 2;
        this.bNuit = object.optBoolean("nuit");
        this.bCoffre = object.optBoolean("coffre");
        this.bPluie = object.optBoolean("pluie");
        this.bNeige = object.optBoolean("neige");
        this.bPortes = object.optBoolean("portes");
        this.bAutoradio = object.optBoolean("autoradio");
        this.bTelephone = object.optBoolean("telephone");

        // optJSONObject returns null when etat is not an object, so both checks keep object1
        // non-null; without this block, etat and the nested flags keep their defaults.
        if(object.has("etat") && object.optJSONObject("etat") != null)
        {
            JSONObject object1 = object.optJSONObject("etat");
            this.bPneumatiques = object1.optBoolean("pneumatiques");
            this.bChassis = object1.optBoolean("chassis");
            this.bMoteur = object1.optBoolean("moteur");
            this.bOrganesCommandes = object1.optBoolean("organesCommande");
            this.bBrule = object1.optBoolean("brule");
            this.bReparations = object1.optBoolean("reparations");
            this.bImmerge = object1.optBoolean("immerge");
            this.bDefautsTechniques = object1.optBoolean("defautsTechniques");
            this.bDefautCt = object1.optBoolean("defautCT");
            this.bNonIndentifiable = object1.optBoolean("nonIdentifiable");
            this.bMoteur = object1.optBoolean("moteur");


            int valeur = object1.optInt("etat");

            // For example, a nested etat of 2 gives Item("2","Dommages graves"); a missing key
            // reads as 0, and any value other than 1 or 2, such as 5, falls back to Bon.
            if(valeur == 1)
                this.etat = new Item("1","Dégradé");
            else if(valeur == 2)
                this.etat = new Item("2","Dommages graves");
            else this.etat = new Item("0","Bon");

        }

        this.objetsVisibles = object.optString("objetsVisibles");
        this.nbAntennes = object.optInt("antennes");
        this.bCb = object.optBoolean("cb");


        // optJSONObject yields null when images is missing or is not an object, and that skips
        // every picture and every signature date.
        JSONObject image = object.optJSONObject("images");

        if(image != null)
        {
            // A key that is absent or holds only whitespace gives null without any decode attempt;
            // the same rule holds for each of the five pictures.
            this.voitureArriere = image.has("imageArriere") && !image.optString("imageArriere").trim().equals("") ? ConvertirPhoto.base64ToBitmap(image.optString("imageArriere")) : null;
            this.voitureAvant = image.has("imageAvant") && !image.optString("imageAvant").trim().equals("") ? ConvertirPhoto.base64ToBitmap(image.optString("imageAvant")) : null;
            this.signatureAgent  = image.has("signatureAgent") && !image.optString("signatureAgent").trim().equals("") ? ConvertirPhoto.base64ToBitmap(image.optString("signatureAgent")) : null;
            this.signatureFourriere = image.has("signatureFourriere") && !image.optString("signatureFourriere").trim().equals("") ? ConvertirPhoto.base64ToBitmap(image.optString("signatureFourriere")) : null;
            this.signatureConducteur = image.has("signatureConducteur") && !image.optString("signatureConducteur").trim().equals("") ? ConvertirPhoto.base64ToBitmap(image.optString("signatureConducteur")) : null;

            // A date that fails to parse is logged and left null; the sheet is still built and the
            // remaining dates are still tried.
            if(image.has("dateSignatureAgent"))
            {
                try {
                    this.dateSignatureAgent = Constants.DATE_TIME_FORMAT_JSON.parse(image.optString("dateSignatureAgent"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            if(image.has("dateSignatureFourriere"))
            {
                try {
                    this.dateSignatureFourriere = Constants.DATE_TIME_FORMAT_JSON.parse(image.optString("dateSignatureFourriere"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            if(image.has("dateSignatureConducteur"))
            {
                try {
                    this.dateSignatureConducteur = Constants.DATE_TIME_FORMAT_JSON.parse(image.optString("dateSignatureConducteur"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

        }


        this.kilometrage = object.optLong("km");

        if(this.versionFiche == 1)
        {
            // Version-1 codes read from the root etat key, not the nested one: 1 gives Moyen, 2
            // Mauvais, 3 Épave, and anything else Bon.
            int valeur = object.optInt("etat");

            if(valeur == 1)
                etat = new Item("1","Moyen");
            else if(valeur == 2)
                etat = new Item("2","Mauvais");
            else if(valeur == 3)
                etat = new Item("3","Épave");
            else etat = new Item("0","Bon");

        }


        this.bAssurance = object.optBoolean("assurance");
        this.bGalerie = object.optBoolean("galerie");
        this.nbRoues = object.optInt("nbRoues");
        this.bBatterie = object.optBoolean("batterie");
        // The JSON key here is cle, not the field's name.
        this.bClesContact = object.optBoolean("cle");

        this.observations = object.optString("observations");
    }

    /**
     * Fills the version-1 part of the form: state, mileage, equipment text, equipment flags and
     * wheel count. It leaves the detailed damage flags, antennas and visible objects untouched.
     */
    public void setPart1V1( Item etat,
                     long km, String gps, String radio, String autres,
                     boolean galerie, boolean batterie, boolean cle,
                     boolean assurance, boolean portes,
                     boolean coffre, int nbRoues)
    {
        this.etat = etat;
        this.kilometrage = km;
        this.systemeGPS = gps;
        this.autoradio = radio;
        this.autres = autres;
        this.bGalerie = galerie;
        this.bBatterie = batterie;
        this.bClesContact = cle;
        this.bAssurance = assurance;
        this.bPortes = portes;
        this.bCoffre = coffre;
        this.nbRoues = nbRoues;
    }


    /**
     * Fills the version-2 part: state, detailed damage flags, visible objects, antenna count and
     * the cb flag. It leaves mileage, equipment text, galerie, batterie, cle, assurance and
     * nbRoues untouched.
     */
    public void setPart1V2(Item etat,boolean autoRadio, boolean telephone, boolean pneumatiques, boolean chassis, boolean moteur,
                           boolean organesCommandes, boolean brule, boolean reparations, boolean immerge, boolean dtechnique, boolean dct,
                           boolean nonIdentifiable, String objetVisible, int antennes, boolean portes, boolean coffre,
                           boolean cb)
    {
        this.etat = etat;
        this.bCoffre = coffre;

        this.bAutoradio = autoRadio;
        this.bTelephone = telephone;
        this.bPneumatiques = pneumatiques;
        this.bChassis = chassis;
        this.bMoteur = moteur;
        this.bOrganesCommandes = organesCommandes;
        this.bBrule = brule;
        this.bReparations = reparations;
        this.bImmerge = immerge;
        this.bDefautsTechniques = dtechnique;
        this.bDefautCt = dct;
        this.bNonIndentifiable = nonIdentifiable;
        this.objetsVisibles = objetVisible;
        this.nbAntennes = antennes;
        this.bPortes = portes;
        this.bCb = cb;
    }

    /**
     * Fills the fields both versions share, light and weather conditions plus free-text
     * observations. The arguments arrive as nuit, pluie, neige, in that order.
     */
    public void setPart2( boolean nuit, boolean pluie, boolean neige, String observations)
    {
        this.bNuit = nuit;
        this.bNeige = neige;
        this.bPluie = pluie;
        this.observations = observations;
    }

    public Item getEtat() {
        return etat;
    }

    public long getKilometrage() {
        return kilometrage;
    }

    public String getSystemeGPS() {
        return systemeGPS;
    }

    public String getAutoradio() {
        return autoradio;
    }

    public String getAutres() {
        return autres;
    }


    public boolean isbGalerie() {
        return bGalerie;
    }

    public boolean isbBatterie() {
        return bBatterie;
    }

    public boolean isbClesContact() {
        return bClesContact;
    }

    public boolean isbAssurance() {
        return bAssurance;
    }

    public boolean isbPortes() {
        return bPortes;
    }

    public boolean isbCoffre() {
        return bCoffre;
    }

    public int getNbRoues() {
        return nbRoues;
    }


    /**
     * Null unless setVoitureAvantOriginale was called; the JSON constructor never sets the
     * originals.
     */
    public Bitmap getVoitureAvantOriginale() {
        return voitureAvantOriginale;
    }

    public Bitmap getVoitureArriereOriginale() {
        return voitureArriereOriginale;
    }

    public Bitmap getSignatureAgentOriginale() {
        return signatureAgentOriginale;
    }

    public Bitmap getSignatureFourriereOriginale() {
        return signatureFourriereOriginale;
    }

    public Bitmap getSignatureConducteurOriginale() {
        return signatureConducteurOriginale;
    }

    public Bitmap getVoitureAvant() {
        return voitureAvant;
    }

    public Bitmap getVoitureArriere() {
        return voitureArriere;
    }

    public Bitmap getSignatureAgent() {
        return signatureAgent;
    }

    public Bitmap getSignatureFourriere() {
        return signatureFourriere;
    }

    public boolean isbNuit() {
        return bNuit;
    }

    public boolean isbPluie() {
        return bPluie;
    }

    public boolean isbNeige() {
        return bNeige;
    }

    /**
     * An empty string, not null, when built from JSON without an observations key.
     */
    public String getObservations() {
        return observations;
    }

    public String getIdFiche() {
        return idFiche;
    }

    public void setVoitureAvantOriginale(Bitmap voitureAvantOriginale) {
        this.voitureAvantOriginale = voitureAvantOriginale;
    }

    public void setVoitureArriereOriginale(Bitmap voitureArriereOriginale) {
        this.voitureArriereOriginale = voitureArriereOriginale;
    }

    public void setSignatureAgentOriginale(Bitmap signatureAgentOriginale) {
        this.signatureAgentOriginale = signatureAgentOriginale;
    }

    public void setSignatureFourriereOriginale(
            Bitmap signatureFourriereOriginale) {
        this.signatureFourriereOriginale = signatureFourriereOriginale;
    }

    public void setSignatureConducteurOriginale(
            Bitmap signatureConducteurOriginale) {
        this.signatureConducteurOriginale = signatureConducteurOriginale;
    }

    public void setVoitureAvant(Bitmap voitureAvant) {
        this.voitureAvant = voitureAvant;
    }

    public void setVoitureArriere(Bitmap voitureArriere) {
        this.voitureArriere = voitureArriere;
    }

    public void setSignatureAgent(Bitmap signatureAgent) {
        this.signatureAgent = signatureAgent;
    }

    public void setSignatureFourriere(Bitmap signatureFourriere) {
        this.signatureFourriere = signatureFourriere;
    }

    /**
     * 0 after the no-arg constructor or a null JSON object, 2 after a JSON build, otherwise
     * whatever setVersionFiche last stored.
     */
    public int getVersionFiche() {
        return versionFiche;
    }

    public void setVersionFiche(int versionFiche) {
        this.versionFiche = versionFiche;
    }

    public void setIdFiche(String idFiche) {
        this.idFiche = idFiche;
    }

    public void setEtat(Item etat) {
        this.etat = etat;
    }

    public void setKilometrage(long kilometrage) {
        this.kilometrage = kilometrage;
    }

    public void setSystemeGPS(String systemeGPS) {
        this.systemeGPS = systemeGPS;
    }

    public void setAutoradio(String autoradio) {
        this.autoradio = autoradio;
    }

    public void setAutres(String autres) {
        this.autres = autres;
    }

    public boolean isbTelephone() {
        return bTelephone;
    }

    public void setbTelephone(boolean bTelephone) {
        this.bTelephone = bTelephone;
    }

    public boolean isbAutoradio() {
        return bAutoradio;
    }

    public void setbAutoradio(boolean bAutoradio) {
        this.bAutoradio = bAutoradio;
    }

    public void setbGalerie(boolean bGalerie) {
        this.bGalerie = bGalerie;
    }

    public void setbBatterie(boolean bBatterie) {
        this.bBatterie = bBatterie;
    }

    public void setbClesContact(boolean bClesContact) {
        this.bClesContact = bClesContact;
    }

    public void setbAssurance(boolean bAssurance) {
        this.bAssurance = bAssurance;
    }

    public void setbPortes(boolean bPortes) {
        this.bPortes = bPortes;
    }

    public void setbCoffre(boolean bCoffre) {
        this.bCoffre = bCoffre;
    }

    public boolean isbPneumatiques() {
        return bPneumatiques;
    }

    public void setbPneumatiques(boolean bPneumatiques) {
        this.bPneumatiques = bPneumatiques;
    }

    public boolean isbMoteur() {
        return bMoteur;
    }

    public void setbMoteur(boolean bMoteur) {
        this.bMoteur = bMoteur;
    }

    public boolean isbOrganesCommandes() {
        return bOrganesCommandes;
    }

    public void setbOrganesCommandes(boolean bOrganesCommandes) {
        this.bOrganesCommandes = bOrganesCommandes;
    }

    public boolean isbBrule() {
        return bBrule;
    }

    public void setbBrule(boolean bBrule) {
        this.bBrule = bBrule;
    }

    public boolean isbReparations() {
        return bReparations;
    }

    public void setbReparations(boolean bReparations) {
        this.bReparations = bReparations;
    }

    public boolean isbImmerge() {
        return bImmerge;
    }

    public void setbImmerge(boolean bImmerge) {
        this.bImmerge = bImmerge;
    }

    public boolean isbDefautsTechniques() {
        return bDefautsTechniques;
    }

    public void setbDefautsTechniques(boolean bDefautsTechniques) {
        this.bDefautsTechniques = bDefautsTechniques;
    }

    public boolean isbDefautCt() {
        return bDefautCt;
    }

    public void setbDefautCt(boolean bDefautCt) {
        this.bDefautCt = bDefautCt;
    }

    public boolean isbNonIndentifiable() {
        return bNonIndentifiable;
    }

    public void setbNonIndentifiable(boolean bNonIndentifiable) {
        this.bNonIndentifiable = bNonIndentifiable;
    }

    /**
     * An empty string when built from JSON without objetsVisibles; null after the no-arg
     * constructor unless a setter filled it.
     */
    public String getObjetsVisibles() {
        return objetsVisibles;
    }

    public void setObjetsVisibles(String objetsVisibles) {
        this.objetsVisibles = objetsVisibles;
    }

    public int getNbAntennes() {
        return nbAntennes;
    }

    public void setNbAntennes(int nbAntennes) {
        this.nbAntennes = nbAntennes;
    }

    public boolean isbCb() {
        return bCb;
    }

    public void setbCb(boolean bCb) {
        this.bCb = bCb;
    }

    public void setNbRoues(int nbRoues) {
        this.nbRoues = nbRoues;
    }

    /**
     * Null when the JSON images block lacked a non-blank signatureConducteur and no setter stored
     * one.
     */
    public Bitmap getSignatureConducteur() {
        return signatureConducteur;
    }

    public void setSignatureConducteur(Bitmap signatureConducteur) {
        this.signatureConducteur = signatureConducteur;
    }

    /**
     * Null when the key was absent, its text did not parse, or the sheet was not built from JSON.
     */
    public Date getDateSignatureAgent() {
        return dateSignatureAgent;
    }

    public void setDateSignatureAgent(Date dateSignatureAgent) {
        this.dateSignatureAgent = dateSignatureAgent;
    }

    public Date getDateSignatureFourriere() {
        return dateSignatureFourriere;
    }

    public void setDateSignatureFourriere(Date dateSignatureFourriere) {
        this.dateSignatureFourriere = dateSignatureFourriere;
    }

    public Date getDateSignatureConducteur() {
        return dateSignatureConducteur;
    }

    public void setDateSignatureConducteur(Date dateSignatureConducteur) {
        this.dateSignatureConducteur = dateSignatureConducteur;
    }

    public void setbNuit(boolean bNuit) {
        this.bNuit = bNuit;
    }

    public void setbPluie(boolean bPluie) {
        this.bPluie = bPluie;
    }

    public void setbNeige(boolean bNeige) {
        this.bNeige = bNeige;
    }

    public void setObservations(String observations) {
        this.observations = observations;
    }

    /**
     * Set from JSON only inside the nested etat object; otherwise through setPart1V2 or the setter
     * below.
     */
    public boolean isbChassis() {
        return bChassis;
    }

    public void setbChassis(boolean bChassis) {
        this.bChassis = bChassis;
    }
}
