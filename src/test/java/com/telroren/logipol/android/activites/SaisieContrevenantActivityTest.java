/*
 * Tests the identity-collection flow: the context of the offence is typed on the main screen, then
 * the offender is entered on SaisieContrevenantActivity. saisitContexte fills the context for
 * commune Saint-Aubin-sur-Loire and validates it. ouvreContrevenant then builds the offender
 * screen from the intent that validation started, so the context travels in its extras. The tests
 * cover a record sent and read back from the server's data, dates refused before any screen opens,
 * a scanned identity card filling the form, and a card photo that can't be saved. Static
 * Constants.VILLE and RUE are reset before each test.
 */
package com.telroren.logipol.android.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.telroren.logipol.android.AvecServeur;
import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.util.objets.Item;
import com.telroren.logipol.android.util.scanPieceIdentite.ocr.CaptureActivity;
import com.telroren.logipol.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/** Recueil d'identité: the context of the offence (ReleveIdentiteFragment), then the offender (SaisieContrevenantActivity). */
public class SaisieContrevenantActivityTest extends AvecServeur {

    @Before
    public void selectionReelle() {
        // The spinners tell their listener after layout, as on a device, and not at once as well.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Clearing the commune and street kept in Constants stops a choice made by an earlier test
        // from preselecting this one's form.
        Constants.VILLE = null;
        Constants.RUE = null;
    }

    @After
    public void selectionParDefaut() {
        // Removing the property puts the default spinner behaviour back for the test classes that
        // run next.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static void saisit(Activity a, int id, String texte) {
        ((EditText) a.findViewById(id)).setText(texte);
    }

    private static JSONArray relevesDuServeur() throws Exception {
        // Reads the first client's "releves" array, or an empty array when the key is missing, so
        // callers can always index it by its length.
        JSONArray a = serveur.getDonnees().getJSONArray("clients").getJSONObject(0).optJSONArray("releves");
        return a == null ? new JSONArray() : a;
    }

    /** Drawer "Recueil d'identité", the context typed in, place Place de la Mairie; returns the main screen. */
    private static MainActivity saisitContexte(String date) {
        MainActivity main = connecte();
        BlockData.navigationView.getMenu().performIdentifierAction(R.id.activity_main_drawer_releve_identite, 0);
        // Idling runs the fragment transaction started by the drawer action, so the context form's
        // views exist before they are looked up.
        ShadowLooper.idleMainLooper();
        Spinner communes = main.findViewById(R.id.spinnerVilles);
        // Position 1 must be Saint-Aubin-sur-Loire, as the next assert checks; idling lets the
        // real spinner selection reach its listener.
        communes.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals("Saint-Aubin-sur-Loire - 45100", communes.getSelectedItem().toString());
        saisit(main, R.id.autoCompleteTextViewRues, "Place de la Mairie");
        saisit(main, R.id.txt_nb_rue, "1");
        saisit(main, R.id.motif_releve, "Stationnement sur trottoir");
        saisit(main, R.id.txt_natinf, "35");
        saisit(main, R.id.date_constatation, date);
        // Draining every intent already queued means the next one read, in ouvreContrevenant, can
        // only come from the validate click.
        while (Shadows.shadowOf(main).getNextStartedActivity() != null) {
            // the location permission request made by the main screen
        }
        // The main screen is returned whether or not validation passed, so the date test can read
        // the field's error afterwards.
        main.findViewById(R.id.btn_valide_releve).performClick();
        return main;
    }

    private static SaisieContrevenantActivity ouvreContrevenant(MainActivity main) {
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(SaisieContrevenantActivity.class.getName(), intent.getComponent().getClassName());
        // The activity is built from the intent the app started, so it gets the context extras
        // that validation put there.
        return Robolectric.buildActivity(SaisieContrevenantActivity.class, intent).setup().get();
    }

    @Test
    public void recueilEnvoyeEstAuServeurEtSonIdRevient() throws Exception {
        // 1 800 000 ms is 30 minutes ago: in the past, and well within the two months the form
        // accepts.
        MainActivity main = saisitContexte(Constants.DATE_TIME_FORMAT.format(new Date(System.currentTimeMillis() - 1800000)));
        SaisieContrevenantActivity saisie = ouvreContrevenant(main);
        ((RadioGroup) saisie.findViewById(R.id.radiogroup_id_personne)).check(R.id.btn_mme);
        saisit(saisie, R.id.txt_nom, "MOREAU");
        saisit(saisie, R.id.txt_prenom, "Lucie");
        saisit(saisie, R.id.date_naissance, "12/03/1985");
        saisit(saisie, R.id.txt_lieu_naissance, "Orléans");
        saisit(saisie, R.id.txt_code_postal, "45110");
        saisit(saisie, R.id.txt_ville_contrevenant, "Montreval");
        saisit(saisie, R.id.txt_rue_contrevenant, "Rue du Moulin");
        saisie.findViewById(R.id.btn_termine_releve).performClick();
        // The dialog is checked for null and for being shown before its title is read; only the
        // title "Recueil envoyé" ends the wait.
        attend("recueil envoyé", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Recueil envoyé".equals(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));

        JSONArray releves = relevesDuServeur();
        // The last element of the server's list is the record this test has just sent.
        JSONObject releve = releves.getJSONObject(releves.length() - 1);
        assertEquals("Stationnement sur trottoir", releve.getString("motif"));
        assertEquals(35, releve.getInt("natinf"));
        assertEquals("13", releve.getJSONObject("lieuControle").getString("idRue"));
        JSONObject personne = releve.getJSONObject("personne");
        assertEquals("_MME_", personne.getString("civilite"));
        assertEquals("MOREAU", personne.getString("nom"));
        // The birth date typed day first, 12/03/1985, reaches the server year first with a
        // midnight time, 1985/03/12 00:00:00.
        assertEquals("1985/03/12 00:00:00", personne.getString("dateNaissance"));
        // No country of birth was entered, yet "FR" is sent.
        assertEquals("FR", personne.getString("paysNaissance"));

        // The neutral button of the sent dialog leads to the photo screen; its "releve" extra must
        // equal the id the server gave the record, which links the photos to it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        Intent photo = Shadows.shadowOf(saisie).getNextStartedActivity();
        assertEquals(PrendrePhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(releve.getString("id"), photo.getStringExtra("releve"));
    }

    @Test
    public void dateDansLeFuturOuDePlusDeDeuxMoisEstRefusee() throws Exception {
        Calendar demain = Calendar.getInstance();
        demain.add(Calendar.DAY_OF_MONTH, 1);
        // A date one day ahead fails the future check: the error is set on the date field and no
        // screen is started.
        MainActivity main = saisitContexte(Constants.DATE_TIME_FORMAT.format(demain.getTime()));
        EditText date = main.findViewById(R.id.date_constatation);
        assertEquals("La date de constatation ne peut être dans le futur", date.getError().toString());
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());

        Calendar ancienne = Calendar.getInstance();
        ancienne.add(Calendar.MONTH, -3);
        // The same field is given a date three months back and validated again; this fails the
        // two-month limit with its own message, and again nothing is started.
        date.setText(Constants.DATE_TIME_FORMAT.format(ancienne.getTime()));
        main.findViewById(R.id.btn_valide_releve).performClick();
        assertEquals("La date de recueil est trop ancienne", date.getError().toString());
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void bandeMrzLueRemplitLeFormulaire() throws Exception {
        MainActivity main = saisitContexte(Constants.DATE_TIME_FORMAT.format(new Date()));
        SaisieContrevenantActivity saisie = ouvreContrevenant(main);
        // lireMRZ takes the OCR text blocks, the card's header with its number and then the
        // machine-readable zone, and returns the JSON that the capture screen would hand back in
        // its "json" extra.
        JSONObject mrz = CaptureActivity.lireMRZ(Arrays.asList("RÉPUBLIQUE FRANÇAISE\nCARTE NATIONALE D'IDENTITÉ N° : 190575012345",
                "IDFRADUPONT <<<<<<<<<<<<<<<<<<<750123\n1905750123458JEAN<PIERRE<<<8503127M2"));
        // The capture's answer to the scan request (code 5); the detector behind the scan button
        // needs Google Play services, absent here.
        saisie.onActivityResult(5, Activity.RESULT_OK, new Intent().putExtra("json", mrz.toString()));

        // From the scan: the sex gives the Mr button, only the first given name is kept, the birth
        // date is shown day first, and the card number comes from the header.
        assertEquals(R.id.btn_mr, ((RadioGroup) saisie.findViewById(R.id.radiogroup_id_personne)).getCheckedRadioButtonId());
        assertEquals("DUPONT", ((EditText) saisie.findViewById(R.id.txt_nom)).getText().toString());
        assertEquals("JEAN", ((EditText) saisie.findViewById(R.id.txt_prenom)).getText().toString());
        assertEquals("12/03/1985", ((EditText) saisie.findViewById(R.id.date_naissance)).getText().toString());
        assertEquals("190575012345", ((EditText) saisie.findViewById(R.id.txt_numero_piece)).getText().toString());
        assertEquals("_CNI_", ((Item) ((Spinner) saisie.findViewById(R.id.sp_nature_piece)).getSelectedItem()).getId());
        CheckBox piece = saisie.findViewById(R.id.checkbox_piece_identite);
        assertTrue(piece.isChecked());
        // A read card ticks the identity-document box and disables it, so it can't be unticked by
        // hand.
        assertFalse(piece.isEnabled());
    }

    @Test
    public void photoDeLaPieceQuiNePeutEtreEnregistreeEstSignalee() throws Exception {
        MainActivity main = saisitContexte(Constants.DATE_TIME_FORMAT.format(new Date(System.currentTimeMillis() - 1800000)));
        SaisieContrevenantActivity saisie = ouvreContrevenant(main);
        JSONObject mrz = CaptureActivity.lireMRZ(Arrays.asList("RÉPUBLIQUE FRANÇAISE\nCARTE NATIONALE D'IDENTITÉ N° : 190575012345",
                "IDFRADUPONT <<<<<<<<<<<<<<<<<<<750123\n1905750123458JEAN<PIERRE<<<8503127M2"));
        // The "photo" extra names the card picture in the temp folder, which the screen tries to
        // store when the record is completed.
        saisie.onActivityResult(5, Activity.RESULT_OK, new Intent().putExtra("json", mrz.toString())
                .putExtra("photo", Constants.DIR_TEMP + "/photo_v5.png"));
        // These fields are the ones the scan does not fill.
        saisit(saisie, R.id.txt_lieu_naissance, "Orléans");
        saisit(saisie, R.id.txt_code_postal, "45110");
        saisit(saisie, R.id.txt_ville_contrevenant, "Montreval");
        saisit(saisie, R.id.txt_rue_contrevenant, "Rue du Moulin");
        saisit(saisie, R.id.txt_date_piece_identite, "01/06/2015");
        saisit(saisie, R.id.txt_lieu_piece, "Orléans");
        // the photos' folder is a file: the scan's photo can't be written there
        File photos = new File(Constants.DIR_PHOTOS);
        // File.delete only removes an empty folder, so this also asserts that the photos folder
        // held nothing; a plain file then takes its place.
        assertTrue(photos.delete() && photos.createNewFile());

        saisie.findViewById(R.id.btn_termine_releve).performClick();
        attend("échec signalé", () -> "Impossible de sauvegarder la photo de la pièce d'identité".equals(ShadowToast.getTextOfLatestToast()));
        // The failure shows a toast, and the screen is still closed.
        assertTrue(saisie.isFinishing());
    }
}
