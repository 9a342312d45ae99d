/*
 * Opens the close dialog from the home screen with the back key and checks its three buttons: log
 * off, quit and restart. Log off is also checked on the server. The session token captured
 * beforehand is accepted by getAutorisations, then answered with error code 403 after the log off.
 */
package com.telroren.logipol.android.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.telroren.logipol.android.AvecServeur;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.util.activities.Splash;
import com.telroren.logipol.mobile.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Back from the home screen: the close dialog's log off, quit and restart. */
public class MainActivityQuitterTest extends AvecServeur {

    @Test
    public void seDeconnecterFermeLaSessionDuServeurEtRevientALaConnexion() throws Exception {
        MainActivity main = connecte();
        // The token is read before logging off, since the session is closed afterwards.
        String jeton = Constants.WS_LOGIPOL.getToken();
        assertFalse(autorisations(jeton).has("errors"));

        fermeture(main).findViewById(R.id.btn_deconnexion).performClick();
        attend("déconnexion", main::isFinishing);
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("403", autorisations(jeton).getJSONArray("errors").getJSONObject(0).getString("codeRetour"));
    }

    @Test
    public void quitterFermeLApplication() {
        MainActivity main = connecte();
        fermeture(main).findViewById(R.id.btn_quitter).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void redemarrerRepartDuLanceur() {
        MainActivity main = connecte();
        fermeture(main).findViewById(R.id.btn_redemarrer).performClick();
        assertTrue(main.isFinishing());
        Intent lanceur = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Splash.class.getName(), lanceur.getComponent().getClassName());
        // The launcher must be started with FLAG_ACTIVITY_NEW_TASK, which is tested by masking the
        // intent's flags.
        assertTrue((lanceur.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** Back pressed on the home screen opens the close dialog. */
    private static Dialog fermeture(MainActivity main) {
        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** What the server answers to this session token (the token is only valid while the session is open). */
    private static JSONObject autorisations(String jeton) throws Exception {
        // The token is appended to the query string as given, and the reply is decoded as UTF-8
        // JSON.
        try (InputStream in = new URL(serveur.getUrl() + "/mobile?action=getAutorisations&token=" + jeton).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
