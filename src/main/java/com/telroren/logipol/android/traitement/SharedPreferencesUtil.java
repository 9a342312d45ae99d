package com.telroren.logipol.android.traitement;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.telroren.logipol.android.mobile.Constants;

import java.text.ParseException;
import java.util.Date;

/**
 * Préférences utilisateur stockés dans un fichier.
 */
public class SharedPreferencesUtil {

    // -------------------------------------------------------------------
    // Informations utilisateur.
    // -------------------------------------------------------------------

    static final String PREF_USER_NAME = "username";
    static final String PREF_PASSWORD = "password";

    // -------------------------------------------------------------------
    // Date prochaine connexion.
    // -------------------------------------------------------------------

    static final String PREF_DATE_PROCHAINE_CO = "dateProchaineCo";
    static final String PREF_DUREE_PROCHAINE_CO = "dureeProchaineCo";

    // -------------------------------------------------------------------
    // Autres préférences utilisateur.
    // -------------------------------------------------------------------

    static final String PREF_ZOOM_AUTO_TRACEUR = "zoomAutoTraceur";
    static final String PREF_RACCOURCI_APP = "raccourciApp";

    /**
     * Gets the SharedPreferences instance that points to the default file that is
     * used by the preference framework in the given context.
     *
     * @param context The context of the preferences whose values are wanted.
     * @return The preferences.
     */
    static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /*
     * ----------------------------------------------------------------------- Nom d'utilisateur. -----------------------------------------------------------------------
     */

    public static boolean isClientKeeped(Context context) {
        return getSharedPreferences(context).contains(PREF_USER_NAME) && getSharedPreferences(context).contains(PREF_PASSWORD);
    }

    /**
     * Stocke le username dans les préférences utilisateurs.
     *
     * @param context Le contexte de l'application.
     * @param userName Le username.
     */
    public static void setUserName(Context context, String userName) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(PREF_USER_NAME, userName);
        editor.apply();
    }

    /**
     * Retourne le username, ou la chaîne vide ("") si le username n'est pas enregistré dans les préférences utilisateurs.
     * 
     * @param context Le contexte de l'application.
     * @return Le username.
     */
    public static String getUserName(Context context) {
        return getSharedPreferences(context).getString(PREF_USER_NAME, "");
    }
    /*
     * ----------------------------------------------------------------------- Mot de passe. -----------------------------------------------------------------------
     */

    /**
     * Stocke le mot de passe dans les préférences utilisateurs.
     *
     * @param context Le contexte de l'application.
     * @param password Le mot de passe.
     */
    static public void setPassword(Context context, String password) throws Exception {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(PREF_PASSWORD, AESCrypt.encrypt(password));
        editor.apply();
    }

    /**
     * Retourne le mot de passe, ou la chaîne vide ("") si le mot de passe n'est pas enregistré dans les préférences utilisateurs.
     *
     * @param context Le contexte de l'application.
     * @return Le mot de passe.
     */
    static public String getPassword(Context context) throws Exception {
        String password = getSharedPreferences(context).getString(PREF_PASSWORD, "");
        if (!password.equals(""))
            return AESCrypt.decrypt(password);
        return password;
    }
    /*
     * ----------------------------------------------------------------------- Cycle de vie des données utilisateur. -----------------------------------------------------------------------
     */

    /**
     * Enregistre les données (username, mot de passe) utilisateur.
     *
     */
    static public void enregistreClient(Context context, String userName, String password) throws Exception {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(PREF_USER_NAME, userName);
        editor.putString(PREF_PASSWORD, AESCrypt.encrypt(password));
        editor.apply();
    }

    /**
     * Supprime les données (username, mot de passe) utilisateur.
     *
     */
    static public void supprimeClient(Context context) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.remove(PREF_USER_NAME);
        editor.remove(PREF_PASSWORD);
        editor.apply();
    }

    /*
     * ----------------------------------------------------------------------- Date prochaine connexion. -----------------------------------------------------------------------
     */

    public static boolean isAttendProchaineCo(Context context) {
        return getSharedPreferences(context).contains(PREF_DUREE_PROCHAINE_CO) && getSharedPreferences(context).contains(PREF_DATE_PROCHAINE_CO);
    }

    /**
     * Enregistre la durée et la date de prochaine connexion.
     *
     */
    static public void enregistreProchaineCo(Context context, int duree, Date date) {
        setDureeProchaineCo(context, duree);
        setDateProchaineCo(context, date);
    }
    /**
     * Supprime la durée et la date de prochaine connexion.
     *
     */
    static public void supprimeAttenteProchaineCo(Context context) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.remove(PREF_DUREE_PROCHAINE_CO);
        editor.remove(PREF_DATE_PROCHAINE_CO);
        editor.apply();
    }

    /**
     * Stocke la durée de prochaine connexion dans les préférences utilisateurs.
     *
     * @param context Le contexte de l'application.
     */
    public static void setDureeProchaineCo(Context context, int duree) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(PREF_DUREE_PROCHAINE_CO, duree);
        editor.apply();
    }

    /**
     * Retourne la durée de prochaine connexion, ou zéro si la durée n'est pas enregistrée dans les préférences utilisateurs.
     *
     * @param context Le contexte de l'application.
     * @return La durée de prochaine connexion.
     */
    public static int getDureeProchaineCo(Context context) {
        return getSharedPreferences(context).getInt(PREF_DUREE_PROCHAINE_CO, 0);
    }
    /**
     * Stocke la date de prochaine connexion dans les préférences utilisateurs.
     *
     * @param context Le contexte de l'application.
     */
    public static void setDateProchaineCo(Context context, Date date) {
        if (date != null) {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putString(PREF_DATE_PROCHAINE_CO, Constants.DATE_TIME_FORMAT_JSON.format(date));
            editor.apply();
        }
    }
    /**
     * Retourne la date de prochaine connexion, ou null si la date n'est pas enregistrée dans les préférences utilisateurs.
     *
     * @param context Le contexte de l'application.
     * @return La date de prochaine connexion.
     */
    public static Date getDateProchaineCo(Context context) {
        if (getSharedPreferences(context).contains(PREF_DATE_PROCHAINE_CO)) {
            try {
                return Constants.DATE_TIME_FORMAT_JSON.parse(getSharedPreferences(context).getString(PREF_DATE_PROCHAINE_CO, ""));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    /*
     * ----------------------------------------------------------------------- Autres préférences utilisateur. -----------------------------------------------------------------------
     */

    /**
     * Retourne true si le zoom automatique sur les traceurs est activé, sinon false.
     * 
     * @param context Le contexte de l'application.
     * @return true si l'option est activée, sinon false.
     */
    public static boolean estZoomAutoTraceur(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_ZOOM_AUTO_TRACEUR, true);
    }

    /**
     * Modifie l'option de zoom automatique sur les traceurs.
     * 
     * @param context Le contexte de l'application.
     * @param b true ou false.
     */
    public static void setZoomAutoTraceur(Context context, boolean b) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(PREF_ZOOM_AUTO_TRACEUR, b);
        editor.apply();
    }
    /**
     * Retourne true si l'icône de raccourci a été créée dans launcher, sinon false.
     *
     * @param context Le contexte de l'application.
     * @return true si l'option est activée, sinon false.
     */
    public static boolean estRaccourciCree(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_RACCOURCI_APP, false);
    }
    public static void setRaccourciCree(Context context, boolean b) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(PREF_RACCOURCI_APP, b);
        editor.apply();
    }
}
