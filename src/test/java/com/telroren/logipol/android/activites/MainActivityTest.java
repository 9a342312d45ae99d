/*
 * Checks the main screen after a real login against the test server. It covers reference lists
 * written to DIR_COMMUN and reused, the general message badge, locked tiles, the saved tile order,
 * and crash logs sent on the next start. connecteEn performs the login and waits for the lists.
 * menu reopens a drawer entry, used here to rebuild the home screen so it reflects authorisations
 * or a changed order file.
 */
package com.telroren.logipol.android.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.telroren.logipol.android.AvecServeur;
import com.telroren.logipol.android.adapters.ModuleAdapter;
import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.traitement.OperationsListes;
import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The main screen: reference lists, the general message, the home tiles and the crash log. */
public class MainActivityTest extends AvecServeur {

    /**
     * Each pair holds a file name, stored as name.dat in DIR_COMMUN, and the matching key under
     * the client's "listes" object in the server data.
     */
    private static final String[][] LISTES = {{"listePaysV5", "pays"}, {"listeVillesV5", "villes"},
            {"listeMarques", "marques"}, {"listeModeles", "modelesVehicules"}, {"listeArretes", "arretes"}};

    /** As connecte(), for any user, ticking "rester connecté" if asked. */
    public static MainActivity connecteEn(String login, String motDePasse, boolean resteConnecte) {
        Constants.CODE_CLIENT = CODE_CLIENT;
        Constants.DEJA_UTILISE = true;
        // autorisations is cleared first so the final wait sees the lists of this login, not those
        // of an earlier one.
        BlockData.autorisations = null;
        LoginActivity activite = ouvreConnexion();
        attend("configuration du terminal", () -> Constants.PEUT_SE_CONNECTER);
        ((CheckBox) activite.findViewById(R.id.check_session)).setChecked(resteConnecte);
        ((EditText) activite.findViewById(R.id.txt_mail)).setText(login);
        ((EditText) activite.findViewById(R.id.txt_mdp)).setText(motDePasse);
        activite.findViewById(R.id.btn_connexion).performClick();
        attend("connexion", activite::isFinishing);
        // The login screen finishes and hands over its intent; MainActivity is built from it and
        // set up.
        Intent main = Shadows.shadowOf(activite).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        attend("chargement des listes", () -> BlockData.autorisations != null && !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    /** Opens a drawer entry as the tiles and the drawer do. */
    public static void menu(int id) {
        // Idling the main looper lets the work posted by the menu action run before the caller
        // looks at the screen.
        BlockData.navigationView.getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void lesListesDeReferenceSontEnregistreesDansCommun() throws Exception {
        connecte();
        JSONObject client = serveur.getDonnees().getJSONArray("clients").getJSONObject(0);
        for (String[] l : LISTES) {
            JSONArray attendue = client.getJSONObject("listes").getJSONArray(l[1]);
            JSONObject fichier = OperationsListes.getListe(l[0]);
            // Each saved file's "liste" must equal the server's array as JSON text.
            assertEquals(l[0], attendue.toString(), fichier.getJSONArray("liste").toString());
        }
        // The cities file also carries the client's tsConfigRues as its timestamp.
        assertEquals(client.getLong("tsConfigRues"), OperationsListes.getListe("listeVillesV5").getLong("ts"));
    }

    @Test
    public void unSecondDemarrageReprendLesListesEnCache() {
        connecte();
        List<File> fichiers = new ArrayList<>();
        for (String[] l : LISTES) {
            File f = new File(Constants.DIR_COMMUN, l[0] + ".dat");
            // Every file's date is set to 1000 as a marker. After the second login they still read
            // 1000, so none was rewritten and the lists came from the cache.
            assertTrue(f.setLastModified(1000));
            fichiers.add(f);
        }
        // Clearing the in-memory countries shows that the 6 countries came back from the file.
        ListesV5.listePays = null;
        connecteEn(LOGIN, MOT_DE_PASSE, false);
        assertEquals(6, ListesV5.listePays.size());
        for (File f : fichiers) {
            assertEquals(f.getName(), 1000, f.lastModified());
        }
    }

    @Test
    public void leBadgeDuMessageGeneralResteJusquALaLecture() throws Exception {
        MainActivity main = connecte();
        TextView badge = main.findViewById(R.id.tv_badge_mail);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());

        main.findViewById(R.id.iv_mail).performClick();
        AlertDialog dialogue = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = serveur.getDonnees().getJSONArray("clients").getJSONObject(0)
                .getJSONObject("notificationGenerale").getString("message");
        assertTrue(ecran(main), ecran(main).contains(message));
        // The neutral button marks the message read and hides the badge.
        dialogue.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, badge.getVisibility());

        // Constants.init sets MESSAGE_LU back to true, so the read state outlives the in-memory
        // flag.
        Constants.MESSAGE_LU = false;
        Constants.init(main);
        assertTrue(Constants.MESSAGE_LU);
    }

    @Test
    public void lesTuilesDesModulesInterditsSontVerrouillees() {
        // This user gets a locked main courante tile and an unlocked impound tile.
        MainActivity main = connecteEn("agent.durand@pm-demo.fr", "Durand-2025", false);
        // The home shown during the loading predates the authorisations: it is checked once reopened.
        menu(R.id.activity_main_drawer_parametres);
        menu(R.id.activity_main_drawer_accueil);
        View mc = tuile(main, "Main courante");
        assertEquals(View.VISIBLE, mc.findViewById(R.id.photo_lock_fp).getVisibility());
        assertEquals(View.GONE, tuile(main, "Fourrière").findViewById(R.id.photo_lock_fp).getVisibility());

        mc.findViewById(R.id.cv).performClick();
        ShadowLooper.idleMainLooper();
        // Clicking a locked tile shows a refusal instead of opening the module.
        assertTrue(ecran(main), ecran(main).contains("Indisponible pour cet utilisateur"));
    }

    @Test
    public void lOrdreDesTuilesEstGardeEtRepris() throws Exception {
        MainActivity main = connecte();
        RecyclerView rv = main.findViewById(R.id.rv_modules);
        ModuleAdapter adapter = (ModuleAdapter) rv.getAdapter();
        String premier = adapter.getModule(0).getNom().getId();
        // Moving tile 0 to position 2 rewrites modulesOrder.txt, a JSON object mapping module id
        // to position. The moved module is stored at 2 and is found there again once the home
        // screen is rebuilt.
        adapter.onRowMoved(0, 2);
        JSONObject ordre = new JSONObject(new String(java.nio.file.Files.readAllBytes(
                new File(Constants.DIR_V5, "modulesOrder.txt").toPath()), "UTF-8"));
        assertEquals(2, ordre.getInt(premier));

        menu(R.id.activity_main_drawer_parametres);
        menu(R.id.activity_main_drawer_accueil);
        ModuleAdapter repris = (ModuleAdapter) ((RecyclerView) main.findViewById(R.id.rv_modules)).getAdapter();
        assertEquals(premier, repris.getModule(2).getNom().getId());
    }

    @Test
    public void unOrdreAvecUnModuleDisparuNePlantePas() throws Exception {
        MainActivity main = connecte();
        // The order puts a module the app does not have at position 0. It is skipped, and the
        // known ones take the first places in their given order: MAIN_COURANTE moves from 1 to 0
        // and FOURRIERE from 2 to 1. All 9 tiles remain.
        java.nio.file.Files.write(new File(Constants.DIR_V5, "modulesOrder.txt").toPath(),
                "{\"ANCIEN_MODULE\":0,\"MAIN_COURANTE\":1,\"FOURRIERE\":2}".getBytes("UTF-8"));

        menu(R.id.activity_main_drawer_parametres);
        menu(R.id.activity_main_drawer_accueil);
        ModuleAdapter repris = (ModuleAdapter) ((RecyclerView) main.findViewById(R.id.rv_modules)).getAdapter();
        assertEquals(9, repris.getItemCount());
        assertEquals("MAIN_COURANTE", repris.getModule(0).getNom().getId());
        assertEquals("FOURRIERE", repris.getModule(1).getNom().getId());
    }

    @Test
    public void unPlantageEstEcritDansLesLogsPuisEnvoyeAuDemarrageSuivant() throws Exception {
        Thread.UncaughtExceptionHandler avant = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> transmises = new ArrayList<>();
        // The collector is installed before connecte(), so a count of 1 shows the exception
        // reached the handler that was in place beforehand. The previous handler is restored in
        // finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> transmises.add(e));
        try {
            connecte();
            Thread t = new Thread(() -> {
                throw new IllegalStateException("plantage de test");
            });
            t.start();
            t.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(avant);
        }
        assertEquals(1, transmises.size());
        // Crash logs are files named logs_v5_*.log in DIR_LOGS, and the first one found must hold
        // the exception message.
        File[] logs = new File(Constants.DIR_LOGS).listFiles((d, n) -> n.startsWith("logs_v5_") && n.endsWith(".log"));
        assertNotNull(logs);
        assertTrue(logs.length > 0);
        assertTrue(new String(java.nio.file.Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("plantage de test"));

        // Reopening the login screen with PEUT_SE_CONNECTER false sends the pending logs. The wait
        // ends when DIR_LOGS is empty, and the server keeps the logs under recus/uploadLogs.
        Constants.PEUT_SE_CONNECTER = false;
        ouvreConnexion();
        attend("envoi des logs", () -> new File(Constants.DIR_LOGS).list().length == 0);
        JSONArray envois = serveur.getDonnees().getJSONObject("recus").getJSONArray("uploadLogs");
        assertTrue(envois.toString().contains("plantage de test"));
    }

    private static View tuile(MainActivity main, String libelle) {
        RecyclerView rv = main.findViewById(R.id.rv_modules);
        // A RecyclerView creates children only when laid out, so it is measured and given a 1080 ×
        // 4000 box. Only children laid out in that box are searched, each matched by its nom_fp
        // label.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 4000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            if (libelle.equals(((TextView) v.findViewById(R.id.nom_fp)).getText().toString())) return v;
        }
        throw new AssertionError("Tuile absente : " + libelle);
    }
}
