/*
 * Drives the settings screen of MainActivity under Robolectric against the test server from
 * AvecServeur. Each test logs in, opens the drawer's settings entry through MainActivityTest.menu,
 * and then reads or clicks the screen's views. Expected values come from the server's own data:
 * the first client's record and the uploads the server has received. As a result, the assertions
 * follow the data the server holds rather than fixed strings. One test changes the static
 * Constants.SOFTWARE_DL and puts it back in a finally block.
 */
package com.telroren.logipol.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telroren.logipol.android.AvecServeur;
import com.telroren.logipol.android.activites.MainActivity;
import com.telroren.logipol.android.activites.MainActivityTest;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.traitement.SharedPreferencesUtil;
import com.telroren.logipol.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, opened from the drawer: status, "rester connecté" and sending the logs. */
public class ParametresFragmentTest extends AvecServeur {

    /**
     * Reads the current text of a TextView of the activity by id. The cast fails if the id names
     * another kind of view, and findViewById returns null when the view is not on screen.
     */
    private static String texte(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void lEcranMontreCodeClientListesEtVersion() throws Exception {
        MainActivity main = connecte();
        MainActivityTest.menu(R.id.activity_main_drawer_parametres);
        JSONObject client = serveur.getDonnees().getJSONArray("clients").getJSONObject(0);
        JSONArray villes = client.getJSONObject("listes").getJSONArray("villes");
        // Sums the streets of every city in the first client's lists. For example, two cities with
        // 3 and 4 streets give 7, the number the screen shows after the street-list timestamp.
        int rues = 0;
        for (int i = 0; i < villes.length(); i++) rues += villes.getJSONObject(i).getJSONArray("rues").length();

        assertEquals(CODE_CLIENT, texte(main, R.id.txt_code_client));
        // The street line reads the client's tsConfigRues value, then " / ", then the street
        // count.
        assertEquals(client.getLong("tsConfigRues") + " / " + rues, texte(main, R.id.txt_liste_rues));
        // The country line is compared with a literal count of 6, not one read from the data, so
        // this must change with the server's country list.
        assertEquals(client.getLong("tsConfigPays") + " / 6", texte(main, R.id.txt_liste_pays));
        assertEquals(Constants.VERSION_V5_TELROREN, texte(main, R.id.txt_version_v5));
    }

    @Test
    public void decocherResterConnecteOublieLesIdentifiants() {
        // Logs in with the third argument true; the next assertion checks that this stored the
        // client as kept.
        MainActivity main = MainActivityTest.connecteEn(LOGIN, MOT_DE_PASSE, true);
        assertTrue(SharedPreferencesUtil.isClientKeeped(main));
        MainActivityTest.menu(R.id.activity_main_drawer_parametres);
        CheckBox resteConnecte = main.findViewById(R.id.check_reste_connecte);
        assertTrue(resteConnecte.isChecked());

        // Unticking is followed by the save button, and the preference is only read after both
        // clicks and after the main looper has run.
        resteConnecte.performClick();
        main.findViewById(R.id.parametre_enregistrer).performClick();
        // Runs the tasks posted on the main thread, so the save and the return to the home screen
        // happen before the assertions.
        ShadowLooper.idleMainLooper();
        assertFalse(SharedPreferencesUtil.isClientKeeped(main));
        // The modules list being found shows the home screen is back.
        assertNotNull("retour à l'accueil", main.findViewById(R.id.rv_modules));
    }

    @Test
    public void lEnvoiAuSupportTransmetLeRapportPuisLesLogs() throws Exception {
        MainActivity main = connecte();
        MainActivityTest.menu(R.id.activity_main_drawer_parametres);
        main.findViewById(R.id.btn_envoi_support).performClick();
        // Passes attend a condition on the latest toast, so the server's records are only read
        // once that toast has appeared.
        attend("envoi au support", () -> "Logs envoyé".equals(ShadowToast.getTextOfLatestToast()));

        // The server keeps every config upload it receives under "recus"; the last one in the
        // array belongs to this test.
        JSONArray rapports = serveur.getDonnees().getJSONObject("recus").getJSONArray("uploadConfig");
        JSONObject rapport = rapports.getJSONObject(rapports.length() - 1);
        assertEquals(IMEI, rapport.getString("imei"));
        assertEquals(CODE_CLIENT, rapport.getString("codeClient"));
        assertEquals(String.valueOf(Constants.SOFTWARE_VERSION), rapport.getString("version"));

        assertEquals("Logs envoyé", ShadowToast.getTextOfLatestToast());
        // For the logs upload, only the client code in the header of the latest one is compared.
        JSONArray envois = serveur.getDonnees().getJSONObject("recus").getJSONArray("uploadLogs");
        assertEquals(CODE_CLIENT, envois.getJSONObject(envois.length() - 1).getJSONObject("entete").getString("codeClient"));
    }

    @Test
    public void verifierAvecUnAutreIdLogicielLeGardeSansRetelecharger() {
        // Saves the static id so the finally block can restore it for the tests that follow.
        long id = Constants.SOFTWARE_DL;
        try {
            MainActivity main = connecte();
            MainActivityTest.menu(R.id.activity_main_drawer_parametres);
            // A local id that differs from the server's makes the check started by the version
            // label find a mismatch.
            Constants.SOFTWARE_DL = 1234;
            main.findViewById(R.id.txt_version_v5).performClick();
            // Confirms the dialog that the click on the version label opened.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            // The condition passed to attend is that Constants.SOFTWARE_DL holds 100230731L and
            // enAttente() is false.
            attend("id logiciel du serveur", () -> Constants.SOFTWARE_DL == 100230731L && !enAttente());
            Intent intent;
            // Drains every activity the screen started; none may be the APK installer, whose
            // intent has the package-archive MIME type.
            while ((intent = Shadows.shadowOf(main).getNextStartedActivity()) != null) {
                assertFalse("installation relancée", "application/vnd.android.package-archive".equals(intent.getType()));
            }
        } finally {
            Constants.SOFTWARE_DL = id;
        }
    }

    @Test
    public void lEnvoiAuSupportNeRetientPasLEcranPendantLesEchanges() throws Exception {
        MainActivity main = connecte();
        MainActivityTest.menu(R.id.activity_main_drawer_parametres);
        // The value dureeDeLEnvoiAuSupportSansReponse returns for the support button must stay
        // under 10000.
        assertTrue(dureeDeLEnvoiAuSupportSansReponse(main.findViewById(R.id.btn_envoi_support)) < 10000);
    }
}
