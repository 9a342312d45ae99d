/*
 * Maps the blocking error codes to the French messages shown to the user; any code without a case
 * gets a generic message that includes the code.
 */
package com.telroren.logipol.android.util;

/**
 * Codes des erreurs bloquantes et message affiché pour chacun
 */
public class ListeCodesErreurs
{
    public static final int CODE_INTERDIT_CONNEXION = 1;
    public static final int CODE_NON_INIT = 2;
    public static final int CODE_DATE_INCORRECTE = 3;

    public static String getErreur(int code)
    {
        switch (code) {
            case CODE_INTERDIT_CONNEXION:
                return "Ce terminal n'est pas autorisé à se connecter. Veuillez contacter votre administrateur.";
            case CODE_NON_INIT:
                return "Démarrage hors ligne impossible : l'application n'est pas initialisée ou la dernière connexion date de plus de 3 jours. Veuillez connecter votre terminal à internet.";
            case CODE_DATE_INCORRECTE:
                return "La date ou l'heure du terminal est incorrecte par rapport au serveur. Veuillez la corriger puis réessayer.";
            // Any other code, for example 4, gives "Erreur inconnue (4)".
            default:
                return "Erreur inconnue (" + code + ")";
        }
    }
}
