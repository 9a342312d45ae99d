/*
 * Robolectric tests of the GPS tracker service against the shared test server. A logged-in main
 * activity, from connecte or connecteAvecTraceurImpose, leads the app to ask the system to start
 * TraceurGPSService; demarrage takes that start intent from Robolectric's started-service queue,
 * and the test then builds the service from it. The server side is read through traces and
 * derniere: the trace objects held under the first client's first terminal. Before each test,
 * background location is granted. After each test, the static tracker flags are reset, because
 * they outlive a test.
 */
package com.telroren.logipol.android.traceurGps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.telroren.logipol.android.AvecServeur;
import com.telroren.logipol.android.activites.LoginActivity;
import com.telroren.logipol.android.activites.MainActivity;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.util.WSLogipol;
import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The GPS tracker: its requests to the server, and the tracker made mandatory by the server. */
public class TraceurGPSTest extends AvecServeur {

    @Before
    public void localisationEnArrierePlan() {
        // Robolectric reports permissions as denied until they are granted, so the tracker flows
        // get background location before each test.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @After
    public void traceurLibre() {
        // connecteAvecTraceurImpose clears TRACEUR_DESACTIVABLE and the tracker dialog sets
        // TRACEUR_ACTIF; both are static and would leak into the next test.
        Constants.TRACEUR_ACTIF = false;
        Constants.TRACEUR_DESACTIVABLE = true;
    }

    @Test
    public void leTraceurEnvoieDebutPointsEtFinAuServeur() throws Exception {
        MainActivity main = connecte();
        // Counted before the start, so the wait below looks for exactly one new trace.
        int traces = traces().length();
        main.findViewById(R.id.iv_traceur).performClick();
        // interrupteur searches the dialog's view tree for its switch; clicking it turns tracking
        // on, which must produce a start request.
        interrupteur(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).performClick();
        Intent demarre = demarrage();

        // startCommand(0, 1) delivers the start intent with no flags and start id 1, as the system
        // would for a first start.
        ServiceController<TraceurGPSService> service = Robolectric.buildService(TraceurGPSService.class, demarre).create().startCommand(0, 1);
        attend("tracker=start reçu", () -> traces().length() == traces + 1);

        // The position is fed through the AvecServeur helper; the same latitude, longitude and
        // altitude must reach the last trace's "points".
        positionGps(47.9031, 1.9102, 112);
        // optJSONArray returns null until the first point arrives, hence the null check before
        // length().
        attend("point reçu", () -> derniere().optJSONArray("points") != null && derniere().optJSONArray("points").length() > 0);
        JSONObject point = derniere().getJSONArray("points").getJSONObject(0);
        assertEquals(47.9031, point.getDouble("lat"), 1e-9);
        assertEquals(1.9102, point.getDouble("lon"), 1e-9);
        assertEquals(112, point.getDouble("alt"), 1e-9);

        // Destroying the service must close the trace with "fin" and leave the queue kept in
        // default shared preferences under "traceurRequetes" empty.
        service.destroy();
        attend("tracker=stop reçu", () -> derniere().has("fin"));
        attend("file d'envoi vide", () -> android.preference.PreferenceManager.getDefaultSharedPreferences(main)
                .getString("traceurRequetes", "").isEmpty());
    }

    @Test
    public void leTraceurImposeParLeServeurDemarreAvecLEcranPrincipal() {
        MainActivity main = connecteAvecTraceurImpose();
        // The start happened when the main screen opened, without any click on the toolbar.
        assertEquals(TraceurGPSService.class.getName(), demarrage().getComponent().getClassName());

        // The toolbar's tracker dialog: the switch cannot be turned off, and auto-start is saved.
        main.findViewById(R.id.iv_traceur).performClick();
        // A mandatory tracker shows its switch disabled, and opening the dialog leaves
        // TRACEUR_ACTIF true.
        assertFalse(interrupteur(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).isEnabled());
        assertTrue(Constants.TRACEUR_ACTIF);
    }

    @Test
    public void leServiceEstDeclareEnPremierPlanDeLocalisation() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // This reads the manifest as Robolectric loads it: the service must use the location
        // foreground type and not be exported, and the app must request all four permissions.
        ServiceInfo si = app.getPackageManager().getServiceInfo(new ComponentName(app, TraceurGPSService.class), 0);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, si.getForegroundServiceType());
        assertFalse(si.exported);
        PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        assertTrue(Arrays.asList(pi.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.FOREGROUND_SERVICE,
                Manifest.permission.FOREGROUND_SERVICE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)));
    }

    @Test
    public void uneNouvelleTraceSansConfigurationNeBloquePasLaFile() {
        Context app = RuntimeEnvironment.getApplication();
        // Kept so the finally block can restore it, since later tests need the configured client.
        WSLogipol ws = Constants.WS_LOGIPOL;
        try {
            // A null WS_LOGIPOL stands for a terminal with no configuration loaded.
            Constants.WS_LOGIPOL = null;
            // commit() writes synchronously, so the queue is known to be empty before the service
            // starts.
            android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().remove("traceurRequetes").commit();
            Robolectric.buildService(TraceurGPSService.class, new Intent(app, TraceurGPSService.class)
                    .setAction(TraceurGPSService.ACTION_NOUVELLE_TRACE)).create().startCommand(0, 1);
            // With no configuration, a new-trace start must queue nothing.
            assertEquals("", android.preference.PreferenceManager.getDefaultSharedPreferences(app).getString("traceurRequetes", ""));
        } finally {
            Constants.WS_LOGIPOL = ws;
        }
    }

    /* ---------- aides ---------- */

    /** As connecte(), with the configuration reply's forceGPS set as LoginActivity reads it (terminal T02 has it but cannot log in). */
    private static MainActivity connecteAvecTraceurImpose() {
        Constants.CODE_CLIENT = CODE_CLIENT;
        Constants.DEJA_UTILISE = true;
        LoginActivity login = ouvreConnexion();
        // Login is only possible once the terminal's configuration reply has arrived, so the test
        // waits for PEUT_SE_CONNECTER before anything else.
        attend("configuration du terminal", () -> Constants.PEUT_SE_CONNECTER);
        Constants.TRACEUR_DESACTIVABLE = false;  // LoginActivity: !reponseWS.optBoolean("forceGPS")
        saisitIdentifiants(login, MOT_DE_PASSE);
        attend("connexion", login::isFinishing);
        // A finished login has asked for MainActivity; its intent is replayed to build the main
        // screen.
        Intent intent = Shadows.shadowOf(login).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The lists are loaded in the background behind a dialog, so the wait needs both the
        // street list set and that dialog closed.
        attend("chargement des listes", () -> ListesV5.listeArretes != null && !ShadowDialog.getLatestDialog().isShowing());
        return main;
    }

    /** The tracker start asked of the system (the main screen also asks the tracker to send its queue). */
    private static Intent demarrage() {
        // Each getNextStartedService call removes the intent from Robolectric's queue, so other
        // starts are skipped and consumed; an AssertionError follows when none carries
        // ACTION_DEMARRE_TRACE.
        for (Intent i; (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (TraceurGPSService.ACTION_DEMARRE_TRACE.equals(i.getAction())) return i;
        }
        throw new AssertionError("Traceur non démarré");
    }

    /**
     * Depth-first search: the first Switch met in child order is returned, or null when the tree
     * has none.
     */
    private static Switch interrupteur(View v) {
        if (v instanceof Switch) return (Switch) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Switch s = interrupteur(((ViewGroup) v).getChildAt(i));
            if (s != null) return s;
        }
        return null;
    }

    /** The traces the server holds for this terminal. */
    private static JSONArray traces() {
        try {
            // The path is clients[0].terminaux[0].traces, and a missing "traces" gives an empty
            // array; checked exceptions become AssertionError so the lambdas given to attend can
            // call it.
            JSONArray t = serveur.getDonnees().getJSONArray("clients").getJSONObject(0).getJSONArray("terminaux").getJSONObject(0).optJSONArray("traces");
            return t == null ? new JSONArray() : t;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject derniere() {
        JSONArray t = traces();
        // On an empty array, optJSONObject(-1) returns null, so the last trace is null before any
        // trace exists.
        return t.optJSONObject(t.length() - 1);
    }
}
