/*
 * Client for the Logipol mobile web service, where each public method prepares one request on the
 * inherited AppelServeur state and starts it in the background. Every method except ping sets the
 * URL to the base address plus "/mobile", clears the parameters, adds an "action" parameter naming
 * the server operation and, except for login, the stored token. It then optionally sets a JSON
 * body and calls process. The base address is picked in init from Constants.EN_DEV. The token
 * persists between calls only through setToken. The methods are void, so any result arrives
 * asynchronously through WSBackground.
 */
package com.telroren.logipol.android.util;

import android.content.Context;
import android.util.Base64;

import com.telroren.logipol.android.mobile.Constants;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implémentation du service Logipol mobile.
 *
 * <p>L'adresse actuelle est dans {@link #URL}</p>
 *
 * <p>Cette classe maintient un meme token pour les differents appels</p>
 * <dl>
 * <dt>Login / logoff</dt><dd>{@link #login(String, String)} {@link #logoff()}</dd>
 * <dt>Autorisations</dt><dd>{@link #getAutorisations()}</dd>
 * <dt>Migration Chiens</dt><dd>{@link #getFichesChiens(String, String, String)}</dd>
 * <dt>MC</dt>
 *  <dd>{@link #getRegistresMc()},
 *  {@link #getOriginesMc()},
 *  {@link #getNaturesFaitsMc(String)},
 *  {@link #getMc(String)},
 *  {@link #putMc(org.json.JSONObject)}
 *  </dd>
 * <dt>Activités</dt>
 *  <dd>{@link #getRegistresActivites()},
 *  {@link #getTypesActivite(String)},
 *  {@link #putActivite(JSONObject)}
 *  </dd>
 * <dt>OTV</dt>
 *  <dd>{@link #getTypesEvenement()}</dd>
 *  <dd>{@link #getPatrouilles()},
 *  {@link #putPassage(JSONObject)}
 *  </dd>
 * <dt>PV (Releve d'identite)</dt>
 *  <dd>{@link #putReleve(JSONObject)}</dd>
 * <dt>Fourriere</dt>
 *  <dd>{@link #getFichesFourriere()}</dd>
 *  <dd>{@link #getFichesFourriereEnlevees()}</dd>
 *  <dd>{@link #getFourrieres()}</dd>
 *  <dd>{@link #putFiche(JSONObject)}</dd>
 *  <dd>{@link #putDeplacement(JSONObject)}</dd>
 *  <dd>{@link #putEnlevement(JSONObject)}</dd>
 *  <dd>{@link #putValves(JSONObject)}</dd>
 *  <dd>{@link #getFicheDescriptive(String)}</dd>
 *  <dd>{@link #getImageFicheDescriptive(String, String)}</dd>
 *  <dd>{@link #putFicheDescriptive(JSONObject)}</dd>
 * <dt>Autres</dt>
 *  <dd>{@link #getTypesVehicule()}</dd>
 *  <dd>{@link #getCouleursVehicule()}</dd>
 *  <dd>{@link #getPhotos(String, String)},
 *  {@link #getPhotos(String, String, boolean)},
 *  {@link #putDocument(JSONObject)}
 *  </dd>
 * </dl>
 */
public class WSLogipol extends AppelServeur{

    /**
     * Read once per instance from a system property, falling back to the built-in default when the
     * property is unset.
     */
    private final String URLProd = System.getProperty("logipol.url.mobile", "https://mobile-api-prod.example");
    private final String URLDev = System.getProperty("logipol.url.mobile.dev", "https://mobile-api-dev.example");

    /**
     * Starts as the dev address; only init replaces it. Every request URL is built from it by
     * appending "/mobile" or "/pve/ping", so changing it redirects all later calls.
     */
    public String URL = URLDev;

    /**
     * Set only through setToken and sent as the "token" parameter by every request except login
     * and ping. A null or blank token is stored as null.
     */
    private String token;

    @SuppressWarnings("unused")
    private static final String TAG = "V5_WS_LOGIPOL";

    /**
     * Runs init, which chooses the base address and registers the callback under the given id.
     */
    public WSLogipol(Context context, WSCallback callback, int
            id) {
        super(context);
        init(callback, id);
    }

    /**
     * Skips init, so URL keeps its initial dev value and no callback is registered by this class.
     */
    public WSLogipol(Context context)
    {
        super(context);
    }


    private void init(WSCallback callback, int id)
    {
        // The choice is made once per instance; changing Constants.EN_DEV later does not move an
        // existing instance.
        if(Constants.EN_DEV)
        {
            URL = URLDev;
        }
        else
        {
            URL = URLProd;
        }
        // Each request method sets its own URL again, so this only gives the inherited state a
        // starting value.
        setUrl(URL);
        setCallback(callback, id);
    }

    /* LOGIPOL */
    /**
     * Login au service Logipol
     * @param login Nom d'utilisateur
     * @param mdp Mot de passe
     */
    public void login(String login, String mdp)
    {
        // login sends no token; it must be stored separately with setToken before the
        // token-bearing calls can use one.
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "login");
        JSONObject objet = new JSONObject();
        try {

            // For example, login "ab" and mdp "cd" give "ab:cd", which Base64-encodes to
            // "YWI6Y2Q=". NO_WRAP keeps the result on one line. getBytes uses the platform default
            // charset.
            String encode = login+":"+mdp;
            byte[] encodeBase64 = Base64.encode(encode.getBytes(), Base64.NO_WRAP);


            // The value sent is the fixed literal followed directly by the Base64 text, with no
            // separator.
            objet.put("autorisation", "e6006cc"+new String(encodeBase64));
            objet.put("codeClient", Constants.CODE_CLIENT);
        } catch (JSONException e) {
            // The keys are literals and the values are strings, so this is not expected to run. If
            // it did, the request would still go out with whatever the body holds.
            e.printStackTrace();
        }

        setObjet(objet);

        process();
    }


    public void logoff()
    {
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "logoff");
        addParametre("token", token);

        process();
    }

    /**
     * Rafraichir la liste des autorisations
     */
    public void getAutorisations()
    {
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "getAutorisations");
        addParametre("token", token);

        process();
    }


    /* MIGRATION CHIENS */
    public void getFichesChiens(String action, String type, String valeur)
    {
        setUrl(URL+"/mobile");
        clearParametres();
        // The caller's action is prefixed with "animaux.", so action "liste" is sent as
        // "animaux.liste".
        addParametre("action", "animaux."+action);
        addParametre("token", token);
        JSONObject objet = new JSONObject();
        try {
            objet.put("type", type);
            objet.put("valeur", valeur);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setObjet(objet);
        process();
    }

    /* MAIN COURANTE */

    public void getRegistresMc()
    {
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "mc.getRegistres");
        addParametre("token", token);
        process();
    }

    public void getOriginesMc()
    {
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "mc.getOrigines");
        addParametre("token", token);
        process();
    }

    /**
     * Sends the register code in the body under "registre" so the server can filter natures by
     * register.
     */
    public void getNaturesFaitsMc(String registre)
    {
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "mc.getNaturesFaits");
        addParametre("token", token);
        JSONObject objet = new JSONObject();
        try {
            objet.put("registre", registre);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setObjet(objet);
        process();
    }

    public void getMc(String idMc)
    {
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "mc.getMc");
        addParametre("token", token);
        JSONObject objet = new JSONObject();
        try {
            objet.put("idMc", idMc);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setObjet(objet);
        process();
    }

    /**
     * The caller's object is sent as the body unchanged; its fields are not checked here.
     */
    public void putMc(JSONObject mc)
    {
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "mc.putMc");
        addParametre("token", token);
        setObjet(mc);
        process();
    }

    /* ACTIVITES */
    public void getRegistresActivites()
    {
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "activite.getRegistres");
        addParametre("token", token);
        process();
    }

    public void getTypesActivite(String registre)
    {
        setUrl(URL+"/mobile");
        clearParametres();
        // Uses the action "activite.getType", in the singular, although the method name is plural.
        addParametre("action", "activite.getType");
        addParametre("token", token);
        JSONObject objet = new JSONObject();
        try {
            objet.put("registre", registre);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setObjet(objet);
        process();
    }

    /**
     * Like putMc, the caller's object becomes the body as is.
     */
    public void putActivite(JSONObject mc)
    {
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "activite.putActivite");
        addParametre("token", token);
        setObjet(mc);
        process();
    }

    /* OTV */
    /**
     *  Liste des types d'evenement
     */
    public void getTypesEvenement() {
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "otv.getTypesEvenement");
        addParametre("token", token);
        process();
    }

    public void getPatrouilles() {
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "otv.patrouilles");
        addParametre("token", token);
        process();
    }

    /**
     * The passage object is sent unchanged under action "otv.passage".
     */
    public void putPassage(JSONObject passage)
    {
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "otv.passage");
        addParametre("token", token);
        setObjet(passage);
        process();
    }

    /**
     * Sends the identity record under action "pv.putReleveIdentite" with the caller's object as
     * body.
     */
    public void putReleve(JSONObject pv) {
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "pv.putReleveIdentite");
        addParametre("token", token);
        setObjet(pv);
        process();
    }


    /* AUTRES */

    /**
     * Demande les photos d'un objet, sans leur contenu
     * @param typeObjet Type de l'objet
     * @param idObjet L id de l'objet correspondant
     */
    public void getPhotos(String typeObjet, String idObjet) {
        // Delegates with contenu set to false, so only the photo list is requested.
        getPhotos(typeObjet, idObjet, false);
    }


    /**
     *
     * @param typeObjet Type de l'objet
     * @param idObjet Id de l objet correspondant
     * @param contenu Si on renvoie le contenu ou pas
     */
    public void getPhotos(String typeObjet, String idObjet, boolean contenu) {
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "getPhotos");
        addParametre("token", token);
        JSONObject objet = new JSONObject();
        try {
            objet.put("typeObjet", typeObjet);
            objet.put("idObjet", idObjet);
            // The boolean goes in as a JSON boolean, not as a string.
            objet.put("contenu", contenu);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setObjet(objet);
        process();
    }


    /* fourriere */
    public void getFichesFourriere() {
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "fourriere.fichesFourriere");
        addParametre("token", token);
        process();
    }

    /**
     * Shares its action with getFichesFourriere. Only the body {"type":"enlevement"} tells the
     * server to return removed records.
     */
    public void getFichesFourriereEnlevees() {
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "fourriere.fichesFourriere");
        addParametre("token", token);
        JSONObject js = new JSONObject();
        try {
            js.put("type", "enlevement");
        }catch (JSONException e) {
            e.printStackTrace();
        }
        setObjet(js);
        process();
    }


    /**
     * Liste des fourrieres
     */
    public void getFourrieres()
    {
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "fourriere.getFourrieres");
        addParametre("token", token);
        process();
    }


    /**
     * @param fiche Objet TA_FICHE
     */
    public void putFiche(JSONObject fiche) {
        // The record is sent as the body under action "fourriere.putFiche".
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "fourriere.putFiche");
        addParametre("token", token);
        setObjet(fiche);
        process();
    }

    /**
     * @param deplacement Objet TA_DEPLACEMENT
     */
    public void putDeplacement(JSONObject deplacement) {
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "fourriere.deplacement");
        addParametre("token", token);
        setObjet(deplacement);
        process();
    }

    /**
     * @param fiche  Objet TA_ENLEVEMENT
     */
    public void putEnlevement(JSONObject fiche) {
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "fourriere.enlevement");
        addParametre("token", token);
        setObjet(fiche);
        process();
    }


    /**
     * @param appelServeurValve Valves a envoyer
     */
    public void putValves(JSONObject appelServeurValve) {
        // The whole object is sent as the body under action "fourriere.putValve".
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "fourriere.putValve");
        addParametre("token", token);
        setObjet(appelServeurValve);
        process();
    }

    /**
     * Demande la fiche descriptive
     * @param fiche
     */
    public void getFicheDescriptive(String fiche) {
        // The record name goes in the body under "fiche".
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "fourriere.getFicheDescriptive");
        addParametre("token", token);
        JSONObject obj = new JSONObject();
        try {
            obj.put("fiche", fiche);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        setObjet(obj);
        process();
    }

    /**
     * Renvoie la fiche descriptive en version PDF
     * @param fiche Le nom de la fiche
     */
    public void getFicheDescriptivePDF(String fiche) {
        // The same body as getFicheDescriptive, but the action asks for the PDF form.
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "fourriere.getFicheDescriptivePDF");
        addParametre("token", token);
        JSONObject obj = new JSONObject();
        try {
            obj.put("fiche", fiche);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        setObjet(obj);
        process();
    }

    /**
     * Demande l'envoi de la fiche descriptive en PDF
     * @param fiche Le nom de la fiche
     */
    public void envoiFicheDescriptivePDF(String fiche) {
        // The same body again, under the action that requests sending the PDF instead of returning
        // it.
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "fourriere.envoiFicheDescriptivePDF");
        addParametre("token", token);
        JSONObject obj = new JSONObject();
        try {
            obj.put("fiche", fiche);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        setObjet(obj);
        process();
    }


    /**
     * @param fiche
     * @param type
     */
    public void getImageFicheDescriptive(String fiche, String type)
    {
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "fourriere.getImageFicheDescriptive");
        addParametre("token", token);
        JSONObject obj = new JSONObject();
        try {
            obj.put("fiche", fiche);
            // The type argument is sent under the key "typeImage", not "type".
            obj.put("typeImage", type);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        setObjet(obj);
        process();
    }


    /**
     * Envoie la fiche descriptive (fourriere.setFicheDescriptive)
     * @param bilan
     */
    public void putFicheDescriptive(JSONObject bilan)
    {
        // The action is "fourriere.setFicheDescriptive", although the method is named put.
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "fourriere.setFicheDescriptive");
        addParametre("token", token);
        setObjet(bilan);
        process();
    }

    /* Autres */
    public void getTypesVehicule() {
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "getTypesVehicule");
        addParametre("token", token);
        process();
    }


    public void getCouleursVehicule() {
        setUrl(URL+"/mobile");
        clearParametres();
        // The server action is "getCouleurs", not "getCouleursVehicule".
        addParametre("action", "getCouleurs");
        addParametre("token", token);
        process();
    }


    /**
     * Both identifiers go in the JSON body rather than as URL parameters.
     */
    public void getDocument(String idObjet, String idDocument) {
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "getDocument");
        addParametre("token", token);
        JSONObject objet = new JSONObject();
        try {
            objet.put("idObjet", idObjet);
            objet.put("idDocument", idDocument);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setObjet(objet);

        process();
    }


    /**
     * Builds the body from five strings and sends it under action "putDocument", the same action
     * used by the two other overloads.
     */
    public void putDocument(String typeObjet, String idObjet, String nom,
                            String commentaires, String contenu) {
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "putDocument");
        addParametre("token", token);
        JSONObject objet = new JSONObject();
        try {
            objet.put("nom", nom);
            objet.put("commentaires", commentaires);
            objet.put("contenu", contenu);
            objet.put("idObjet", idObjet);
            objet.put("typeObjet", typeObjet);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setObjet(objet);

        process();
    }

    /**
     * The caller supplies the full body, so its keys must match what the other overloads build.
     */
    public void putDocument(JSONObject objet) {
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "putDocument");
        addParametre("token", token);

        setObjet(objet);

        process();
    }

    /**
     * Only "nom" and "contenu" are sent; no object type or id is attached.
     */
    public void putDocument(String nomDoc, String contenu) {
        setUrl(URL+"/mobile");
        clearParametres();
        addParametre("action", "putDocument");
        addParametre("token", token);

        JSONObject objet = new JSONObject();
        try {
            objet.put("nom", nomDoc);
            objet.put("contenu", contenu);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setObjet(objet);

        process();
    }


    /* FIN IMPLEMENTATION LOGIPOL */



    private void process()
    {
        // Every request method ends here; a new WSBackground task is started on this instance and
        // the caller does not wait for it.
        new WSBackground(this).execute();
    }


    /**
     * Hash le mot de passe et l'encode en Base64
     * @param value     Value readed
     * @param method    Method used
     * @param encode    Encode with
     * @return          Encoded result
     */
    private static String encodePassword(String value, String method, String encode) {
        // The value is trimmed and then hashed with the named algorithm over its bytes in the
        // named charset; a null value is hashed as an empty string. With "SHA-256" the 32-byte
        // digest encodes to 44 Base64 characters. The method returns null when the algorithm or
        // the charset is unknown.
        String result = null;
        try {
            if (value == null) value = "";
            value = value.trim();
            MessageDigest md = MessageDigest.getInstance(method);
            md.update(value.getBytes(encode));
            result = new String(Base64.encode(md.digest(), Base64.NO_WRAP));
        } catch (NoSuchAlgorithmException e) {
            System.out.println("UserUtil.encodePassword()");
            System.out.println("  Methode " + method + " doesn't exist");
            System.out.println("  " + e.getMessage());
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        return result.trim();
    }

    /**
     * Ping du terminal
     */
    public void ping(String codeTablette, String codeClient)
    {
        // Posts to "/pve/ping" on the base address, not to "/mobile", and sends no action or token
        // parameter.
        setUrl(URL+"/pve/ping");
        JSONObject objet = new JSONObject();
        try{
            objet.put("termId",codeTablette);
            objet.put("codeClient", codeClient);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        setObjet(objet);
        process();
    }

    public void setToken(String token)
    {
        this.token = token;
        // A whitespace-only token such as "  " becomes null. Any other value is kept without
        // trimming, so " abc" keeps its leading space.
        if(token != null && token.trim().equals(""))
        {
            this.token = null;
        }
    }

    public String getToken()
    {
        return token;
    }
}
