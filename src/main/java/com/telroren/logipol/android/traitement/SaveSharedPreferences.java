package com.telroren.logipol.android.traitement;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telroren.logipol.android.mobile.Constants;

import java.text.ParseException;
import java.util.Date;

/**
 * Static access to the default SharedPreferences for the saved credentials and the pending next
 * connection. Writes use apply(), so later reads see them at once while the disk write happens
 * asynchronously.
 */
public class SaveSharedPreferences {
    static final String PREF_USER_NAME= "username";
    static final String PREF_PASSWORD= "password";
    static final String PREF_DUREE_PROCHAINE_CO = "dureeProchaineCo";
    static final String PREF_DATE_PROCHAINE_CO = "dateProchaineCo";

    static SharedPreferences getSharedPreferences(Context ctxt) {
        return PreferenceManager.getDefaultSharedPreferences(ctxt);
    }

    /**
     * Consulte si un login/mdp pour la connexion automatique a été enregistré
     * @return true si l'utilisateur enregistre son login/mdp
     */
    public static boolean isClientKeeped(Context c) {
        // Both keys must be present; a saved user name alone does not count.
        return getSharedPreferences(c).contains(PREF_USER_NAME) && getSharedPreferences(c).contains(PREF_PASSWORD);
    }

    /**
     * Enregistre la valeur de l'identifiant de connexion
     * @param ctxt Contexte de l'application
     * @param username Identifiant de connexion
     */
    public static void setUserName(Context ctxt, String username) {
        SharedPreferences.Editor editor = getSharedPreferences(ctxt).edit();
        editor.putString(PREF_USER_NAME, username);
        editor.apply();
    }

    /**
     * Retourne l'identifiant de connexion
     * @param ctxt Contexte de l'application
     * @return Retourne l'identifiant de connexion
     */
    public static String getUserName(Context ctxt) {
        return getSharedPreferences(ctxt).getString(PREF_USER_NAME, "");
    }

    /**
     * Enregistre le password de connexion
     * @param ctxt Contexte de l'application
     * @param password Mot de passe de connexion
     */
    public static void setPassword(Context ctxt, String password) throws Exception {
        SharedPreferences.Editor editor = getSharedPreferences(ctxt).edit();
        // Only the encrypted form is stored; getPassword decrypts it.
        editor.putString(PREF_PASSWORD, AESCrypt.encrypt(password));
        editor.apply();
    }

    /**
     * Retourne le mot de passe de connexion
     * @param ctxt Contexte de l'application
     * @return Retourne le mot de passe de connexion
     */
    public static String getPassword(Context ctxt) throws Exception {
        String pwd = getSharedPreferences(ctxt).getString(PREF_PASSWORD, "");
        // An absent password comes back as an empty string without calling decrypt.
        if(!pwd.equals("")) {
            pwd = AESCrypt.decrypt(pwd);
        }

        return pwd;
    }

    /**
     * Enregistre les informations de connexion
     */
    public static void enregistreClient(Context ctxt, String username, String password) throws Exception {
        // Both values go in one edit, so they are applied together.
        SharedPreferences.Editor editor = getSharedPreferences(ctxt).edit();
        editor.putString(PREF_USER_NAME, username);
        editor.putString(PREF_PASSWORD, AESCrypt.encrypt(password));
        editor.apply();
    }

    /**
     * Supprimme les coordonnées de connexion enregistrées de l'appareil
     */
    public static void supprimeClient(Context c) {
        SharedPreferences.Editor editor = getSharedPreferences(c).edit();
        editor.remove(PREF_USER_NAME);
        editor.remove(PREF_PASSWORD);
        editor.apply();
    }

    /**
     * Retourne vrai si une prochaine connexion a été enregistrée
     * @param c Contexte de l'application
     * @return Vrai si une prochaine connexion automatique a été enregistrée
     */
    public static boolean isAttendProchaineCo(Context c) {
        return getSharedPreferences(c).contains(PREF_DUREE_PROCHAINE_CO)
                && getSharedPreferences(c).contains(PREF_DATE_PROCHAINE_CO);
    }

    /**
     * Enregistre une prochaine connexion
     * @param c Contexte de l'application
     * @param duree Durée de la prochaine connexion
     * @param prochaineConnexion Date de la prochaine connexion
     */
    public static void enregistreProchaineCo(Context c, int duree, Date prochaineConnexion) {
        // These are two separate edits. With a null date only the duration is written, and
        // isAttendProchaineCo stays false unless a date was already saved.
        setDureeProchaineCo(c, duree);
        setDateProchaineCo(c, prochaineConnexion);
    }

    /**
     * Supprime la prochaine connexion enregistrée
     * @param c Contexte de l'application
     */
    public static void supprimeAttenteProchaineCo(Context c) {
        SharedPreferences.Editor editor = getSharedPreferences(c).edit();
        editor.remove(PREF_DUREE_PROCHAINE_CO);
        editor.remove(PREF_DATE_PROCHAINE_CO);
        editor.apply();
    }

    /**
     * Enregistre la durée de la prochaine connexion
     *
     * @param c Contexte de l'application
     * @param duree Durée de la prochaine connexion
     */
    public static void setDureeProchaineCo(Context c, int duree) {
        SharedPreferences.Editor editor = getSharedPreferences(c).edit();
        editor.putInt(PREF_DUREE_PROCHAINE_CO, duree);
        editor.apply();
    }

    /**
     * Retourne la durée de la prochaine connexion enregistrée
     *
     * @param c Contexte de l'application
     * @return Durée de la prochaine connexion enregistrée
     */
    public static int getDureeProchaineCo(Context c) {
        // Returns 0 when no duration is saved.
        return getSharedPreferences(c).getInt(PREF_DUREE_PROCHAINE_CO, 0);
    }

    /**
     * Enregistre la date de la prochaine connexion
     *
     * @param c Contexte de l'application
     * @param date Date de la prochaine connexion
     */
    public static void setDateProchaineCo(Context c, Date date) {
        // A null date leaves any previously saved date untouched.
        if (date != null) {
            SharedPreferences.Editor editor = getSharedPreferences(c).edit();
            // Stored as text in DATE_TIME_FORMAT_JSON, which getDateProchaineCo uses to parse it
            // back.
            editor.putString(PREF_DATE_PROCHAINE_CO, Constants.DATE_TIME_FORMAT_JSON.format(date));
            editor.apply();
        }
    }

    /**
     * Retourne la date de la prochaine connexion enregistrée
     *
     * @param c Contexte de l'application
     * @return Date de la prochaine connexion enregistrée
     */
    public static Date getDateProchaineCo(Context c) {
        if (getSharedPreferences(c).contains(PREF_DATE_PROCHAINE_CO)) {
            try {
                // Returns null when nothing is saved or when the stored text does not parse.
                return Constants.DATE_TIME_FORMAT_JSON.parse(getSharedPreferences(c).getString(PREF_DATE_PROCHAINE_CO, ""));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
