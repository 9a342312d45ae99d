/*
 * Robolectric tests of the settings screen, run against the test server inherited from
 * AvecServeur. premiereUtilisation drives a first start: the WebView main activity asks for the
 * settings screen, and the test builds that screen from the recorded intent. Each test then
 * presses a button and checks either the static flags in Constants or what the server recorded
 * under "recus", grouped by action. The static EN_DEV flag outlives a test, so the After hook puts
 * it back to true.
 */
package com.telroren.logipol.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;

import com.telroren.logipol.android.AvecServeur;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

/** The settings screen of the WebView app: the dev flag kept, the report and the logs sent to the support. */
public class ParametresActivityTest extends AvecServeur {

    @After
    public void remetLeDev() {
        // The first test saves the dev box unchecked and reloads it, which leaves EN_DEV false for
        // whatever test runs next in the same JVM.
        Constants.EN_DEV = true;
    }

    /** The WebView screen opens the settings on first use, as the user first sees them. */
    private static ParametresActivity premiereUtilisation() {
        // The first test expects the dev box to be checked on this path, so the flag is set before
        // the main activity is built.
        Constants.EN_DEV = true;
        LogipolV5Mobile mobile = Robolectric.buildActivity(LogipolV5Mobile.class).setup().get();
        // Robolectric records the start request without launching anything, so the test builds the
        // settings activity itself from this intent.
        Intent intent = Shadows.shadowOf(mobile).getNextStartedActivity();
        assertEquals(ParametresActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ParametresActivity.class, intent).setup().get();
    }

    /**
     * An action the server never received has no array under "recus", so an empty array is
     * returned and length() gives 0 instead of failing on null.
     */
    private static JSONArray recus(String action) throws Exception {
        JSONArray a = serveur.getDonnees().getJSONObject("recus").optJSONArray(action);
        return a == null ? new JSONArray() : a;
    }

    @Test
    public void leModeDevEnregistreEstReluEtLesParametresNeSeRouvrentPlus() {
        ParametresActivity parametres = premiereUtilisation();
        CheckBox dev = parametres.findViewById(R.id.checkBox1);
        assertTrue(dev.isChecked());
        // The box starts checked, so one click unchecks it and the saved dev value is false.
        dev.performClick();
        parametres.findViewById(R.id.parametreEnregistrer).performClick();
        assertTrue(parametres.isFinishing());
        assertEquals("Paramétres sauvegardés.", ShadowToast.getTextOfLatestToast());

        // Next start: the saved file is read again.
        Constants.EN_DEV = true;
        // Both flags are set back to the opposite of what was saved, so the asserts after the
        // restart can only pass if the main activity read them from the saved file.
        Constants.DEJA_UTILISE = false;
        LogipolV5Mobile mobile = Robolectric.buildActivity(LogipolV5Mobile.class).setup().get();
        assertFalse(Constants.EN_DEV);
        assertTrue(Constants.DEJA_UTILISE);
        // With DEJA_UTILISE now true, the main activity starts no settings screen.
        assertNull(Shadows.shadowOf(mobile).getNextStartedActivity());
    }

    @Test
    public void leRapportDInstallationArriveAuSupport() throws Exception {
        // Counted before the click because the server is shared with earlier tests; the new report
        // is then found at index avant.
        int avant = recus("uploadConfig").length();
        ParametresActivity parametres = premiereUtilisation();
        parametres.findViewById(R.id.parametreEnvoieDump).performClick();
        // The send is asynchronous, so attend polls until the toast shows that the logs went out.
        attend("envoi au support", () -> "Logs envoyé".equals(ShadowToast.getTextOfLatestToast()));

        JSONArray rapports = recus("uploadConfig");
        assertEquals(avant + 1, rapports.length());
        JSONObject rapport = rapports.getJSONObject(avant);
        assertEquals(IMEI, rapport.getString("imei"));
        assertEquals(String.valueOf(Constants.SOFTWARE_VERSION), rapport.getString("version"));
        assertEquals(Constants.DIR_ROOT, rapport.getString("repertoire"));
        assertTrue(parametres.isFinishing());
    }

    @Test
    public void lEnvoiAuSupportNeRetientPasLEcranPendantLesEchanges() throws Exception {
        ParametresActivity parametres = premiereUtilisation();
        // The value returned for the send button must stay under 10000 and the screen must still
        // be finishing, so the exchanges do not keep the screen open.
        assertTrue(dureeDeLEnvoiAuSupportSansReponse(parametres.findViewById(R.id.parametreEnvoieDump)) < 10000);
        assertTrue(parametres.isFinishing());
    }

    @Test
    public void lesLogsDuTerminalArriventAuSupport() throws Exception {
        int avant = recus("uploadLogs").length();
        ParametresActivity parametres = premiereUtilisation();
        // A dump left by an earlier sending goes with this one.
        try (FileWriter w = new FileWriter(new File(Constants.DIR_TEMP, "logipolV5_log_1.log"))) {
            w.write("01-01 10:00:00.000 D/LOGIPOL_V5: onStop()\n");
        }
        parametres.findViewById(R.id.parametreEnvoieDump).performClick();
        attend("envoi au support", () -> "Logs envoyé".equals(ShadowToast.getTextOfLatestToast()));

        JSONArray envois = recus("uploadLogs");
        assertEquals(avant + 1, envois.length());
        JSONArray logs = envois.getJSONObject(avant).getJSONArray("logs");
        boolean ancien = false;
        // OR over every sent log: true as soon as any entry's "contenu" holds the line written
        // above.
        for (int i = 0; i < logs.length(); i++) ancien |= logs.getJSONObject(i).getString("contenu").contains("D/LOGIPOL_V5: onStop()");
        // The logs array is the failure message, so a failing run shows what was actually sent.
        assertTrue(logs.toString(), ancien);
        assertFalse(new File(Constants.DIR_TEMP, "logipolV5_log_1.log").exists());
        assertEquals("Logs envoyé", ShadowToast.getTextOfLatestToast());
    }
}
