/*
 * Exercises the condition report of impounded vehicles end to end against the test server.
 * jusquAuxObservations walks GH-789-JK from its vehicle sheet through the report's first two
 * screens. The first test then fills in the observations, passes the three signature screens and
 * checks the record the server stored under key 402. The other tests check a signature screen torn
 * down before its drawing view exists, the reloading of the condition checkboxes from EF-456-GH's
 * stored report (401), and that report's PDF being written to DIR_TEMP and shared to the server.
 */
package com.telroren.logipol.android.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.mobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

/** Jobs 22 and 23: the condition report walked screen by screen, then its PDF and its sending. */
public class FicheDescriptiveTest extends AvecFourriere {

    /** Opens GH-789-JK's condition report and walks it to its observations screen. */
    private static Activity jusquAuxObservations() {
        // GH-789-JK is record 402 on the server, the key the first test later reads back.
        FicheVehiculeActivity fiche = ouvreFiche(ouvreFourriere(), "GH-789-JK");
        fiche.findViewById(R.id.btn_fiche_descriptive).performClick();
        Activity ecran = suivante(fiche, FicheDescriptiveFourriereActivity.class);
        // Each validating click makes the current screen start the next one, and suivante waits
        // for that start before building the new screen, so every step depends on the click before
        // it.
        ecran.findViewById(R.id.btn_valide).performClick();
        ecran = suivante(ecran, FicheDescriptiveEtatVehiculeActivity.class);
        ecran.findViewById(R.id.btn_suivant).performClick();
        return suivante(ecran, FicheDescriptiveObservationsActivity.class);
    }

    @Test
    public void laFicheDescriptiveSaisieEcranParEcranEstEnregistreeParLeServeur() throws Exception {
        Activity ecran = jusquAuxObservations();
        ((CheckBox) ecran.findViewById(R.id.check_pluie)).setChecked(true);
        ((EditText) ecran.findViewById(R.id.et_observations_fiche_descriptive)).setText("Rétroviseur droit cassé");
        ecran.findViewById(R.id.btn_valide).performClick();
        ecran = suivante(ecran, FicheDescriptiveSignatureFourriereActivity.class);
        // A condition that is already true still idles the main looper once, so the signature view
        // posted until the window is attached exists before the click.
        attend("zone de signature", () -> true);
        ecran.findViewById(R.id.btn_valide).performClick();
        ecran = suivante(ecran, FicheDescriptiveSignatureConducteurActivity.class);
        attend("zone de signature", () -> true);
        ecran.findViewById(R.id.btn_valide).performClick();
        ecran = suivante(ecran, FicheDescriptiveSignatureAgentActivity.class);
        attend("zone de signature", () -> true);
        ecran.findViewById(R.id.btn_valide).performClick();

        // The report is sent in the background after the agent's signature, and the server keeps
        // reports in a JSON object keyed by record id.
        attend("fiche descriptive envoyée", () -> fichesDescriptives().has("402"));
        JSONObject fd = fichesDescriptives().getJSONObject("402");
        assertEquals("Rétroviseur droit cassé", fd.optString("observations"));
        assertTrue(fd.optBoolean("pluie"));
        // Signatures travel as PNG data URLs inside the report's images object.
        assertTrue(fd.getJSONObject("images").optString("signatureConducteur").startsWith("data:image/png;base64,"));
    }

    @Test
    public void signatureQuitteeAvantSonAffichageNePlantePas() {
        Activity ecran = jusquAuxObservations();
        // The click here only starts the fourrière signature screen; its Intent is taken with
        // demarree rather than suivante, because suivante would call setup() and make the screen
        // visible.
        ecran.findViewById(R.id.btn_valide).performClick();
        Intent i = demarree(ecran);
        assertEquals(FicheDescriptiveSignatureFourriereActivity.class.getName(), i.getComponent().getClassName());

        // not made visible: the drawing view, posted until the window is attached, does not exist yet
        Robolectric.buildActivity(FicheDescriptiveSignatureFourriereActivity.class, i)
                .create().start().resume().pause().stop().saveInstanceState(new Bundle());
        // After the screen has been paused, stopped and has saved its state, the report in
        // progress is still held in BlockData.
        assertNotNull(BlockData.ficheDescriptiveFourriere);
    }

    @Test
    public void lesDetailsDeLEtatDUneFicheEnregistreeSontRelus() {
        MainActivity main = ouvreFourriere();
        // The cv_liste click comes before the search because EF-456-GH is looked for in the list
        // shown after that click.
        main.findViewById(R.id.cv_liste).performClick();
        FicheVehiculeActivity fiche = ouvreFiche(main, "EF-456-GH");
        fiche.findViewById(R.id.btn_fiche_descriptive).performClick();
        Activity ecran = suivante(fiche, FicheDescriptiveFourriereActivity.class);
        // the server's record 401: "Dégradé" with a failed roadworthiness test and no repairs
        assertTrue(((CheckBox) ecran.findViewById(R.id.check_defaut_ct)).isChecked());
        assertFalse(((CheckBox) ecran.findViewById(R.id.check_reparations)).isChecked());
    }

    @Test
    public void lePdfDeLaFicheDescriptiveSAfficheEtSEnvoie() throws Exception {
        MainActivity main = ouvreFourriere();
        main.findViewById(R.id.cv_liste).performClick();
        FicheVehiculeActivity fiche = ouvreFiche(main, "EF-456-GH");
        fiche.findViewById(R.id.btn_fiche_descriptive_pdf).performClick();
        Intent intent = demarree(fiche);
        assertEquals(PDFViewerActivity.class.getName(), intent.getComponent().getClassName());
        File pdf = new File(intent.getStringExtra("filename"));
        // The PDF is written under the fixed name pdf.pdf in DIR_TEMP, and its path is passed in
        // the filename extra.
        assertEquals(new File(Constants.DIR_TEMP, "pdf.pdf"), pdf);
        // ISO-8859-1 maps each byte to one char, so the %PDF check reads the file's raw header
        // bytes.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));

        // created only: PdfRenderer needs the native pdfium library, which Robolectric lacks
        PDFViewerActivity viewer = Robolectric.buildActivity(PDFViewerActivity.class, intent).create().get();
        // The server is static and shared by every test, so the wait compares against the count of
        // envois taken before the click rather than expecting a fixed number.
        int avant = recus("envois").length();
        viewer.findViewById(R.id.btn_share).performClick();
        attend("envoi du PDF", () -> recus("envois").length() > avant);
        // The shared PDF is sent under EF-456-GH's record id, 401.
        assertEquals("401", dernier("envois").optString("fiche"));
    }

    private static JSONObject fichesDescriptives() {
        // The demo client is the first entry of the server's clients array.
        return serveur.getDonnees().optJSONArray("clients").optJSONObject(0).optJSONObject("fichesDescriptives");
    }
}
