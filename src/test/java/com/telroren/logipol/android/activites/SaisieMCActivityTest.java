/*
 * Tests the main courante: entries created online, listed, edited and saved offline, against the
 * test server's lists of registers, natures and origins. Before each test the static lists in
 * ListesV5 and the kept register, commune and street are reset, so every entry screen loads its
 * lists again from the server. ouvreSaisie opens that screen, new or for an edit, and waits for
 * the lists. creeMc fills it, sets the address with the GPS button, sends it and returns the entry
 * the server holds, found by its exposé. listeDesMc reopens the list of entries from the drawer.
 */
package com.telroren.logipol.android.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.telroren.logipol.android.AvecServeur;
import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.util.FileUtil;
import com.telroren.logipol.android.util.ListesV5;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/** Main courante: the list of today's entries, a new entry online and offline, an entry modified. */
public class SaisieMCActivityTest extends AvecServeur {

    @Before
    public void listesVides() {
        // The spinners tell their listener after layout, as on a device, and not at once as well.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ListesV5.listeRegistresMCs = null;
        ListesV5.hFaitsMC = null;
        // The origins list starts empty on purpose: ouvreSaisie waits until it has items, so a
        // list kept from an earlier test would end that wait before the server answers.
        ListesV5.listeOriginesMC = new ArrayList<>();
        ListesV5.listeIdMcSaisies = new ArrayList<>();
        Constants.REGISTRE_MC = null;
        Constants.VILLE = null;
        Constants.RUE = null;
    }

    /** Drawer "Main courante", then its new-entry button: the entry screen with the lists from the server. */
    private static SaisieMCActivity ouvreSaisie(MainActivity main, Intent intent) {
        // A null intent means a new entry reached through the drawer; an edit passes the intent
        // that the list started.
        if (intent == null) {
            BlockData.navigationView.getMenu().performIdentifierAction(R.id.activity_main_drawer_mc, 0);
            ShadowLooper.idleMainLooper();
            main.findViewById(R.id.btn_saisie_mc).performClick();
            intent = Shadows.shadowOf(main).getNextStartedActivity();
        }
        assertEquals(SaisieMCActivity.class.getName(), intent.getComponent().getClassName());
        SaisieMCActivity saisie;
        // As on a device, the screen is laid out before the server answers (the replacement server
        // serves one request at a time under its own lock).
        synchronized (serveur) {
            saisie = Robolectric.buildActivity(SaisieMCActivity.class, intent).setup().get();
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        SaisieMCActivity ouverte = saisie;
        // The wait needs both the loaded origins and the origin spinner's filled adapter, as the
        // entry is filled only once its spinners have choices.
        attend("registres, natures et origines", () -> ListesV5.listeOriginesMC.size() > 0
                && ((Spinner) ouverte.findViewById(R.id.sp_origine)).getAdapter().getCount() > 0);
        return saisie;
    }

    @After
    public void selectionParDefaut() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Registre "Objets trouvés", origine "Patrouille", nature "Animal errant", facts an hour ago, the exposé. */
    private static void remplit(SaisieMCActivity saisie, String expose) {
        choisit(saisie, R.id.sp_registre, "Objets trouvés");
        choisit(saisie, R.id.sp_nature, "Animal errant");
        choisit(saisie, R.id.sp_origine, "Patrouille");
        ((EditText) saisie.findViewById(R.id.date_faits)).setText(
                Constants.DATE_TIME_FORMAT.format(new Date(System.currentTimeMillis() - 3600000)));
        ((EditText) saisie.findViewById(R.id.et_expose_faits_mc)).setText(expose);
    }

    /**
     * Searches the first client's entries for an exact exposé and returns the first match, or null
     * when none matches; the offline test relies on that null.
     */
    private static JSONObject mcDuServeur(String expose) throws Exception {
        JSONArray mcs = serveur.getDonnees().getJSONArray("clients").getJSONObject(0).getJSONArray("mainsCourantes");
        for (int i = 0; i < mcs.length(); i++) {
            if (mcs.getJSONObject(i).optString("exposeFaits").equals(expose)) {
                return mcs.getJSONObject(i);
            }
        }
        return null;
    }

    private static void valide(SaisieMCActivity saisie, String titre) {
        saisie.findViewById(R.id.btn_ajoute_mc).performClick();
        // The dialog title tells the outcome apart: "Main courante envoyée" online and "Main
        // courante enregistrée" offline.
        attend(titre, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && titre.equals(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }

    /** Creates an entry through the screen, its address given by the GPS button; returns what the server holds. */
    private static JSONObject creeMc(MainActivity main, String expose) throws Exception {
        SaisieMCActivity saisie = ouvreSaisie(main, null);
        remplit(saisie, expose);
        positionGps(47.9065, 1.9155, 0);
        EditText rue = saisie.findViewById(R.id.autoCompleteTextViewRues);
        saisie.findViewById(R.id.btn_gps).performClick();
        // For this position the GPS gives the street Chemin des Vignes, number 3 and the suffix
        // "bis", all checked before sending.
        attend("adresse donnée par le GPS", () -> rue.getText().toString().equals("Chemin des Vignes"));
        assertEquals("3", ((EditText) saisie.findViewById(R.id.txt_nb_rue)).getText().toString());
        assertEquals("bis", ((Spinner) saisie.findViewById(R.id.sp_bis_ter_releve)).getSelectedItem());

        valide(saisie, "Main courante envoyée");
        // Only the positive button of the sent dialog closes the entry screen, as the assert that
        // follows checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(saisie.isFinishing());
        return mcDuServeur(expose);
    }

    /** The entries list, reopened from the drawer. */
    private static ListView listeDesMc(MainActivity main) {
        // Going to the home item first makes the main courante item rebuild its list, so it
        // includes the entry just created.
        BlockData.navigationView.getMenu().performIdentifierAction(R.id.activity_main_drawer_accueil, 0);
        BlockData.navigationView.getMenu().performIdentifierAction(R.id.activity_main_drawer_mc, 0);
        ShadowLooper.idleMainLooper();
        ListView liste = main.findViewById(R.id.lv_mc_modifs);
        // populateItems lays out the ListView's rows, so getChildAt(0) and the screen text have
        // something to read.
        Shadows.shadowOf(liste).populateItems();
        return liste;
    }

    @Test
    public void mainCouranteCreeeEnLigneEstAuServeurEtDansLaListe() throws Exception {
        MainActivity main = connecte();
        JSONObject mc = creeMc(main, "Chien sans collier devant l'école.");

        assertNotNull(mc);
        // The labels chosen in remplit reach the server as ids: register 2, nature 202 and origin
        // 2; the GPS street is id 14.
        assertEquals("2", mc.getString("idRegistre"));
        assertEquals("202", mc.getString("idNatureFait"));
        assertEquals("2", mc.getString("idOrigine"));
        assertEquals("14", mc.getJSONObject("lieu").getString("idRue"));
        assertEquals("Saint-Aubin-sur-Loire", mc.getJSONObject("lieu").getString("commune"));
        listeDesMc(main);
        String ecran = ecran(main);
        assertTrue(ecran, ecran.contains(mc.getString("identifiant")) && ecran.contains("Animal errant"));
    }

    @Test
    public void mainCouranteModifieeEstRenvoyeeSousLeMemeId() throws Exception {
        MainActivity main = connecte();
        JSONObject creee = creeMc(main, "Vélo trouvé près du stade.");
        ListView liste = listeDesMc(main);
        // The first row must be the entry just created: the question's title carries its
        // identifiant.
        liste.performItemClick(liste.getChildAt(0), 0, 0);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Modifier la main courante " + creee.getString("identifiant") + " ?", Shadows.shadowOf(question).getTitle().toString());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        // The edit intent carries the server's id of the entry as "idMc".
        assertEquals(creee.getString("id"), intent.getStringExtra("idMc"));
        SaisieMCActivity saisie = ouvreSaisie(main, intent);
        EditText expose = saisie.findViewById(R.id.et_expose_faits_mc);
        attend("main courante chargée", () -> expose.getText().toString().equals("Vélo trouvé près du stade."));
        assertEquals("Chemin des Vignes", ((EditText) saisie.findViewById(R.id.autoCompleteTextViewRues)).getText().toString());
        expose.setText("Vélo trouvé près du stade, rendu à son propriétaire.");
        valide(saisie, "Main courante envoyée");

        JSONObject modifiee = mcDuServeur("Vélo trouvé près du stade, rendu à son propriétaire.");
        // The edited entry is sent again under the same id, and no new one is created.
        assertEquals(creee.getString("id"), modifiee.getString("id"));
        assertEquals("202", modifiee.getString("idNatureFait"));
    }

    @Test
    public void laNatureDUneMainCouranteDUnAutreRegistreEstGardee() throws Exception {
        MainActivity main = connecte();
        JSONObject creee = creeMc(main, "Clé trouvée rue du Moulin.");
        // The saved register is set to "1" while the entry belongs to register 2; once edited, the
        // entry must still have register 2 and nature 202.
        Constants.REGISTRE_MC = "1";
        Constants.savePreferences();
        ListView liste = listeDesMc(main);
        liste.performItemClick(liste.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        SaisieMCActivity saisie = ouvreSaisie(main, Shadows.shadowOf(main).getNextStartedActivity());
        EditText expose = saisie.findViewById(R.id.et_expose_faits_mc);
        attend("main courante chargée", () -> expose.getText().toString().equals("Clé trouvée rue du Moulin."));
        expose.setText("Clé trouvée rue du Moulin, rendue.");
        valide(saisie, "Main courante envoyée");

        JSONObject modifiee = mcDuServeur("Clé trouvée rue du Moulin, rendue.");
        assertEquals(creee.getString("id"), modifiee.getString("id"));
        assertEquals("2", modifiee.getString("idRegistre"));
        assertEquals("202", modifiee.getString("idNatureFait"));
    }

    @Test
    public void mainCouranteHorsLigneEstEcriteDansUnFichier() throws Exception {
        MainActivity main = connecte();
        SaisieMCActivity saisie = ouvreSaisie(main, null);
        // The network is cut after the screen has opened, so its lists came from the server but
        // the save has to go to a file.
        horsLigne();
        remplit(saisie, "Tapage signalé, réseau absent.");
        // Montreval with the typed street Rue du Moulin gives street id 21 in the file, with no
        // GPS involved.
        choisit(saisie, R.id.spinnerVilles, "Montreval - 45110");
        ((EditText) saisie.findViewById(R.id.autoCompleteTextViewRues)).setText("Rue du Moulin");
        valide(saisie, "Main courante enregistrée");

        File[] fichiers = new File(Constants.DIR_OFFLINE).listFiles((d, nom) -> nom.endsWith(".mc"));
        // One .mc file is expected in the offline folder; its entry has id "new", as the server
        // has not given it one, and the server holds no such exposé.
        assertEquals(1, fichiers.length);
        JSONObject mc = FileUtil.deserializeJSON(fichiers[0]);
        assertEquals("new", mc.getString("id"));
        assertEquals("21", mc.getJSONObject("lieu").getString("idRue"));
        assertEquals("Tapage signalé, réseau absent.", mc.getString("exposeFaits"));
        assertNull(mcDuServeur("Tapage signalé, réseau absent."));
    }
}
