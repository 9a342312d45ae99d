/*
 * Tests the Activité screen against the test server. ouvreActivite logs in, opens the drawer entry
 * and waits for the registres and activity types to load into their spinners. The tests then fill
 * in the form, and envoie waits for the confirmation dialog, after which the sent activity is read
 * back from the server's data by its detail text. Before each test the static lists and the
 * village and street constants are cleared, so every test loads them again instead of reusing
 * another test's values. Durations are checked from a preset button and from a typed value; an
 * incomplete typed value must be refused without anything being sent.
 */
package com.telroren.logipol.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.telroren.logipol.android.AvecServeur;
import com.telroren.logipol.android.activites.MainActivity;
import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Activité: an activity logged against a registre and a type loaded from the server, with its duration. */
public class ActiviteFragmentTest extends AvecServeur {

    /**
     * JUnit runs this before every test.
     */
    @Before
    public void listesVides() {
        // The spinners tell their listener after layout, as on a device, and not at once as well.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Null makes the screen load the lists from the server again.
        ListesV5.listeRegistresActivites = null;
        ListesV5.hTypesActivites = null;
        Constants.REGISTRE_ACTIVITE = null;
        Constants.VILLE = null;
        Constants.RUE = null;
    }

    @After
    public void selectionParDefaut() {
        // Cleared after each test so the real spinner behaviour does not leak into other test
        // classes in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Drawer "Activité": the screen once its registres and their types have come from the server. */
    private static MainActivity ouvreActivite() {
        MainActivity main = connecte();
        BlockData.navigationView.getMenu().performIdentifierAction(R.id.activity_main_drawer_activite, 0);
        // Both the type table and a filled type spinner are required, not just the loaded table.
        attend("registres et types d'activité", () -> ListesV5.hTypesActivites != null
                && ((Spinner) main.findViewById(R.id.sp_type_activite)).getAdapter().getCount() > 0);
        return main;
    }

    private static JSONArray activitesDuServeur() throws Exception {
        JSONArray a = serveur.getDonnees().getJSONArray("clients").getJSONObject(0).optJSONArray("activites");
        // An empty array when the client has no activites yet, so a count taken before the first
        // send is 0.
        return a == null ? new JSONArray() : a;
    }

    /**
     * Returns the first activity whose detail matches, or null.
     */
    private static JSONObject activiteDuServeur(String detail) throws Exception {
        JSONArray a = activitesDuServeur();
        for (int i = 0; i < a.length(); i++) {
            if (a.getJSONObject(i).optString("detail").equals(detail)) {
                return a.getJSONObject(i);
            }
        }
        return null;
    }

    private static void envoie(MainActivity main) {
        main.findViewById(R.id.btn_ajoute_activite).performClick();
        // Waits for a showing dialog titled "Activité envoyée", the sign that the server took the
        // activity.
        attend("activité envoyée", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Activité envoyée".equals(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
    }

    @Test
    public void activiteAvecDureePreregleeEstAuServeur() throws Exception {
        MainActivity main = ouvreActivite();
        choisit(main, R.id.sp_registre, "Prévention");
        choisit(main, R.id.sp_type_activite, "Réunion de quartier");
        choisit(main, R.id.spinnerVilles, "Montreval - 45110");
        ((EditText) main.findViewById(R.id.autoCompleteTextViewRues)).setText("Route de Paris");
        // The preset button gives 30 minutes, checked below as duree 30.
        main.findViewById(R.id.preset_time_btn_30).performClick();
        ((EditText) main.findViewById(R.id.et_observations_activite)).setText("Réunion avec le conseil de quartier nord.");
        envoie(main);

        JSONObject activite = activiteDuServeur("Réunion avec le conseil de quartier nord.");
        // These are the server ids of the chosen registre, type, village and street; the agent is
        // the logged-in one, and fin stays false.
        assertEquals("2", activite.getString("registre"));
        assertEquals("22", activite.getString("type"));
        assertEquals(30, activite.getInt("duree"));
        assertEquals("2", activite.getString("ville"));
        assertEquals("22", activite.getString("rue"));
        assertEquals("A01", activite.getString("agent"));
        assertFalse(activite.getBoolean("fin"));

        // Confirming the dialog takes the app back to the drawer's home entry.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.activity_main_drawer_accueil, BlockData.navigationView.getCheckedItem().getItemId());
    }

    @Test
    public void dureeSaisieIncompleteEstRefuseePuisCompteeEnMinutes() throws Exception {
        MainActivity main = ouvreActivite();
        choisit(main, R.id.sp_registre, "Voie publique");
        choisit(main, R.id.sp_type_activite, "Îlotage");
        // Opens the field for typing a duration.
        main.findViewById(R.id.preset_time_btn_plus).performClick();
        EditText duree = main.findViewById(R.id.et_duree);
        ((EditText) main.findViewById(R.id.et_observations_activite)).setText("Îlotage du centre-ville.");
        // Counted before sending, to prove that the refused entry sends nothing.
        int avant = activitesDuServeur().length();

        // A single digit is not a complete duration, so the field gets an error.
        duree.setText("1");
        main.findViewById(R.id.btn_ajoute_activite).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Veuillez renseigner une durée complète", duree.getError().toString());
        assertEquals(avant, activitesDuServeur().length());

        // Read as hours, then minutes: 01 h 30 gives 60 + 30 = 90 minutes.
        duree.setText("0130");
        envoie(main);
        JSONObject activite = activiteDuServeur("Îlotage du centre-ville.");
        assertEquals(90, activite.getInt("duree"));
        assertEquals("12", activite.getString("type"));
        // No village was chosen in this test, so the activity holds no ville.
        assertNull(activite.optString("ville", null));
    }

    @Test
    public void reseauPerduALOuvertureSansRegistresLEcranNeBloqueNiNePlante() {
        MainActivity main = connecte();
        // Cleared after login so that the screen has no lists to show.
        ListesV5.listeRegistresActivites = null;
        ListesV5.hTypesActivites = null;
        // The network drops as the screen opens: the drawer lets it open, the screen finds itself offline.
        BlockData.navigationView.getMenu().performIdentifierAction(R.id.activity_main_drawer_activite, 0);
        // The network is cut right after the drawer opens the screen, before the screen has
        // loaded.
        horsLigne();
        ShadowLooper.idleMainLooper();
        // enAttente must be false: the screen may not stay in its loading state.
        assertFalse("chargement sans fin", enAttente());

        // Sending with no registre must neither close nor crash the app.
        main.findViewById(R.id.btn_ajoute_activite).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(main.isFinishing());
    }
}
