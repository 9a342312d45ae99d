/*
 * Tests the impound record screen: a new record from the fourrière list, a plate typed or scanned,
 * and an existing record edited from the vehicle sheet. nouvelleFiche opens a new record with
 * commune Saint-Aubin, brand RENAULT, colour Blanc and a street set by the GPS button. envoie
 * validates, waits until the server has received one more record and the sent message is shown,
 * and returns the last record received. Spinner listeners fire after layout while each test runs.
 */
package com.telroren.logipol.android.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

/** Jobs 19 and 20: an impound record sent online, its plate typed (checked by PlaqueUtil) or scanned, then edited. */
public class SaisieFicheFourriereActivityTest extends AvecFourriere {

    /** The commune spinner tells its listener after layout, as on a device, so the GPS street is not emptied at once. */
    @Before
    public void selectionReelle() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void selectionParDefaut() {
        // Removing the property puts the default spinner behaviour back for the test classes that
        // run next.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void unePlaqueMalFormeeEstRefuseePuisLaFicheEstEnvoyee() throws Exception {
        SaisieFicheFourriereActivity saisie = nouvelleFiche();
        EditText plaque = saisie.findViewById(R.id.txt_immat_vehicule);
        plaque.setText("KL-45-MN");
        int avant = recus("fichesFourriere").length();
        // The malformed plate KL-45-MN is caught on the screen: the field gets an error and the
        // server's count of received records does not change.
        saisie.findViewById(R.id.btn_valide_fiche_fourriere).performClick();
        assertNotNull(plaque.getError());
        assertEquals(avant, recus("fichesFourriere").length());

        // The well-formed KL-456-MN is accepted, and the record sent carries it.
        plaque.setText("KL-456-MN");
        JSONObject fiche = envoie(saisie);
        assertEquals("KL-456-MN", fiche.getJSONObject("vehicule").optString("immatriculation"));
        // The colour chosen by its label "Blanc" is sent as its code "BL".
        assertEquals("BL", fiche.getJSONObject("vehicule").optString("couleur"));
        assertEquals("12", fiche.getJSONObject("lieuControle").optString("idRue"));
        // A plate typed by hand sets "tapee" in the scan statistics.
        assertTrue(fiche.getJSONObject("statistiques").getJSONObject("scan").optBoolean("tapee"));
    }

    @Test
    public void unCycleSansMarqueEstEnvoye() throws Exception {
        // A type the demo data lacks, added to the server's lists for this test only.
        JSONObject etat = ReflectionHelpers.getField(serveur, "etat");
        JSONArray types = etat.getJSONArray("clients").getJSONObject(0).getJSONObject("listes").getJSONArray("typesVehicule");
        types.put(new JSONObject().put("id", "CYCLE").put("libelle", "Cycle"));
        try {
            SaisieFicheFourriereActivity saisie = nouvelleFiche();
            choisit(saisie, R.id.sp_genre_vehicule, "Cycle");
            ((EditText) saisie.findViewById(R.id.AutoCompleteTextViewMarques)).setText("");
            ((EditText) saisie.findViewById(R.id.txt_immat_vehicule)).setText("KL-456-MN");
            JSONObject vehicule = envoie(saisie).getJSONObject("vehicule");
            assertEquals("CYCLE", vehicule.optString("genre"));
            assertFalse(vehicule.toString(), vehicule.has("marque"));
        } finally {
            // The finally block removes the added type even when an assert fails, so the shared
            // server state is back as before for later tests.
            types.remove(types.length() - 1);
        }
    }

    @Test
    public void laPlaqueLueParLeScanRemplitLaFiche() throws Exception {
        SaisieFicheFourriereActivity saisie = nouvelleFiche();
        saisie.findViewById(R.id.btn_scan).performClick();
        Intent scan = demarree(saisie);
        assertEquals(com.telroren.logipol.android.util.scanPlaque.ScanActivity.class.getName(), scan.getComponent().getClassName());
        // receiveResult hands the scan screen's answer back to the record screen, as if
        // ScanActivity had returned the plate in "resultatScan".
        Shadows.shadowOf(saisie).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("resultatScan", "LM-234-NP"));
        assertEquals("LM-234-NP", ((EditText) saisie.findViewById(R.id.txt_immat_vehicule)).getText().toString());

        JSONObject stats = envoie(saisie).getJSONObject("statistiques").getJSONObject("scan");
        assertTrue(stats.optBoolean("scannee"));
        // optBoolean gives false for a missing key as well, so this passes whether "tapee" is
        // false or absent.
        assertEquals(false, stats.optBoolean("tapee"));
        assertEquals("LM-234-NP", stats.optString("valeurLue"));
    }

    @Test
    public void laFicheModifieeDepuisLaFicheVehiculeRemplaceCelleDuServeur() throws Exception {
        FicheVehiculeActivity vehicule = ouvreFiche(ouvreFourriere(), "AB-123-CD");
        vehicule.findViewById(R.id.iv_edit_fiche_fourriere).performClick();
        SaisieFicheFourriereActivity saisie = suivante(vehicule, SaisieFicheFourriereActivity.class);
        ((EditText) saisie.findViewById(R.id.txt_commentaire_releve)).setText("Véhicule ventouse, pneu crevé");
        // the record's own date is older than the two months the form accepts
        ((EditText) saisie.findViewById(R.id.date_constatation)).setText(Constants.DATE_TIME_FORMAT.format(new Date()));
        // An edit replaces the record: the server's count must stay the same, and its first record
        // keeps the identifiant FF2025/0001 with the new observations.
        int avant = recus("fichesFourriere").length();
        saisie.findViewById(R.id.btn_valide_fiche_fourriere).performClick();
        attend("fiche envoyée", () -> ecran(saisie).contains("Fiche fourrière envoyée"));

        assertEquals(avant, recus("fichesFourriere").length());
        JSONObject fiche = recus("fichesFourriere").getJSONObject(0);
        assertEquals("FF2025/0001", fiche.getString("identifiant"));
        assertEquals("Véhicule ventouse, pneu crevé", fiche.getString("observations"));
    }

    /** Fourrière list → "Nouvelle fiche fourrière", brand and colour filled in, the street given by the GPS. */
    private static SaisieFicheFourriereActivity nouvelleFiche() {
        MainActivity main = ouvreFourriere();
        main.findViewById(R.id.cardview_fourriere_1).findViewById(R.id.cv).performClick();
        SaisieFicheFourriereActivity saisie = suivante(main, SaisieFicheFourriereActivity.class);
        Spinner communes = saisie.findViewById(R.id.spinnerVilles);
        // The loop runs to the end, so if several communes start with "Saint-Aubin" the last one
        // is selected.
        for (int i = 0; i < communes.getCount(); i++) {
            if (communes.getItemAtPosition(i).toString().startsWith("Saint-Aubin")) {
                communes.setSelection(i);
            }
        }
        // Idling lets the selection reach the spinner's listener before the brand, colour and GPS
        // street are set.
        ShadowLooper.idleMainLooper();
        ((EditText) saisie.findViewById(R.id.AutoCompleteTextViewMarques)).setText("RENAULT");
        choisit(saisie, R.id.sp_couleur_vehicule, "Blanc");
        positionGps(47.904, 1.912, 0);
        saisie.findViewById(R.id.btn_gps).performClick();
        EditText rue = saisie.findViewById(R.id.autoCompleteTextViewRues);
        // The wait ends only when the street field shows exactly the street given by the GPS for
        // this position.
        attend("rue donnée par le GPS", () -> rue.getText().toString().equals("Avenue Jean Jaures"));
        return saisie;
    }

    /** Validates the form and returns the record the server then holds. */
    private static JSONObject envoie(SaisieFicheFourriereActivity saisie) {
        // The count taken before the click is what the wait compares against, so the returned
        // record can only be one sent by this validation.
        int avant = recus("fichesFourriere").length();
        saisie.findViewById(R.id.btn_valide_fiche_fourriere).performClick();
        // the progress dialog is an AlertDialog too: wait until the app has the server's answer
        attend("fiche envoyée", () -> recus("fichesFourriere").length() > avant && ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && !enAttente());
        assertTrue(ecran(saisie), ecran(saisie).contains("Fiche fourrière envoyée"));
        return dernier("fichesFourriere");
    }
}
