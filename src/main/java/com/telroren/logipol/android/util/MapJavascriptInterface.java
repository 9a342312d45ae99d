/*
 * Links JavaScript in a WebView map to native screens. Each bridged method takes an id from the
 * page, finds the matching record in the static lists held by ListesV5, and opens a detail
 * activity with that record as an extra. The activity given at construction both builds and starts
 * the intents.
 */
package com.telroren.logipol.android.util;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.telroren.logipol.android.activites.FicheHabitationActivity;
import com.telroren.logipol.android.activites.FicheVehiculeActivity;
import com.telroren.logipol.android.objets.FicheFourriere;
import com.telroren.logipol.android.objets.FichePatrouille;
import com.telroren.logipol.android.objets.Habitation;

public class MapJavascriptInterface {
    private Activity activity;

    public MapJavascriptInterface(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void afficheFicheVehicule(String idFicheFourriere) {
        Intent intent = new Intent(activity, FicheVehiculeActivity.class);

        // The current pound list is searched before the removed-vehicle list, so an id found in
        // both opens the current record. With no match the extra is null and the screen still
        // opens.
        FicheFourriere vehicule = null;
        for (FicheFourriere ficheFourriere : ListesV5.listeFichesFourriere) {
            if (ficheFourriere.getId().equals(idFicheFourriere)) {
                vehicule = ficheFourriere;
                break;
            }
        }
        if (vehicule == null) {
            for (FicheFourriere ficheFourriere : ListesV5.listeFichesFourriereEnleves) {
                if (ficheFourriere.getId().equals(idFicheFourriere)) {
                    vehicule = ficheFourriere;
                    break;
                }
            }
        }

        intent.putExtra("vehicule", vehicule);
        activity.startActivity(intent);
    }

    @JavascriptInterface
    public void afficheOTV(String agentsIdHabitation) {
        //Fermeture de l'ecran actuel et ouverture de la fiche
        Intent intent = new Intent(activity, FicheHabitationActivity.class);
        // CLEAR_TOP closes any screens stacked above an existing FicheHabitationActivity instead
        // of adding another on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Habitation logement = null;
        // The labelled loop lets an inner match leave both loops at once. Patrols without a
        // dwelling list are skipped, and the first matching dwelling wins.
        search:
        for (FichePatrouille patrouille : ListesV5.listeFichePatrouille) {
            //Parcours les patrouilles pour trouver l'habitation correspondante
            if (patrouille.getListeHabitations() == null) {
                continue;
            }
            for (Habitation habitation : patrouille.getListeHabitations()) {
                if (habitation.getId().equals(agentsIdHabitation)) {
                    logement = habitation;
                    break search;
                }
            }
        }
        intent.putExtra("habitation", logement);
        activity.startActivity(intent);
    }
}
