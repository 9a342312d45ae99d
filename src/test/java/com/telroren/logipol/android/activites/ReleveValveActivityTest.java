/*
 * Drives the tyre-valve reading screen opened from the vehicle sheet of plate AB-123-CD, once
 * online and once offline. ouvreReleve walks from the fourrière list to that sheet and presses its
 * reading button. valide presses the add button, then the positive button of the confirmation
 * dialog. Online, the test waits until the server's "valves" list holds the typed mileage.
 * Offline, it checks that one .rv file appears, lets TransfertActivity send it, and checks that
 * the file is gone.
 */
package com.telroren.logipol.android.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.DialogInterface;
import android.widget.EditText;

import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.mobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** Job 24: a tyre-valve reading sent online, or kept as a .rv file that TransfertActivity sends later. */
public class ReleveValveActivityTest extends AvecFourriere {

    @Test
    public void leReleveDeValvesEnLigneEstEnregistreParLeServeur() throws Exception {
        ReleveValveActivity releve = ouvreReleve();
        ((EditText) releve.findViewById(R.id.et_kilometrage)).setText("84210");
        valide(releve);
        // The length check comes first, so the last received reading is read only once one has
        // arrived; its nested "releve" object must carry the 84210 typed above as a number.
        attend("relevé de valves", () -> recus("valves").length() > 0 && dernier("valves").optJSONObject("releve").optLong("kms") == 84210);
        assertEquals("400", dernier("valves").optString("fiche"));
        attend("retour à la fiche", releve::isFinishing);
    }

    @Test
    public void leReleveGardeHorsLigneEstTransfereCommeReleveDeValves() throws Exception {
        ReleveValveActivity releve = ouvreReleve();
        // The network is cut only after the screen has opened, so the form loads online but is
        // saved offline.
        horsLigne();
        ((EditText) releve.findViewById(R.id.et_observations_valves)).setText("Valve arrière droite absente");
        valide(releve);
        File[] rv = new File(Constants.DIR_OFFLINE).listFiles((d, nom) -> nom.endsWith(".rv"));
        assertEquals(1, rv.length);

        // The general "releves" count is taken before the transfer; the assert further down shows
        // that sending the .rv file adds a valves reading and no general report.
        int releves = recus("releves").length();
        // setup() runs the transfer screen's whole lifecycle, and that is where the pending files
        // are sent; the test then waits for the screen to finish on its own.
        TransfertActivity transfert = Robolectric.buildActivity(TransfertActivity.class).setup().get();
        attend("transfert", transfert::isFinishing);
        JSONObject valve = dernier("valves");
        assertEquals("Valve arrière droite absente", valve.getJSONObject("releve").optString("observations"));
        assertEquals("400", valve.optString("fiche"));
        assertEquals(releves, recus("releves").length());
        assertEquals(0, new File(Constants.DIR_OFFLINE).listFiles((d, nom) -> nom.endsWith(".rv")).length);
    }

    /** Fourrière list → vehicle sheet → "Relevé de valves". */
    private static ReleveValveActivity ouvreReleve() {
        FicheVehiculeActivity fiche = ouvreFiche(ouvreFourriere(), "AB-123-CD");
        fiche.findViewById(R.id.btn_releve_valve).performClick();
        return suivante(fiche, ReleveValveActivity.class);
    }

    private static void valide(ReleveValveActivity releve) {
        releve.findViewById(R.id.btn_ajoute_valves).performClick();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // The save only goes ahead once the dialog's positive button is pressed, so leaving this
        // out would send or write nothing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        attend("confirmation", () -> true);
    }
}
