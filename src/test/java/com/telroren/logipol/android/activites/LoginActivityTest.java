/*
 * Drives the login screen against the local test server through its dialogs. It covers activation
 * by client code, password lockout, the update check and forced update, a client code change,
 * offline start from a kept session, and the GPS listener across reopenings. Dialog buttons and
 * fields are found by their text with cherche, and each press idles the main looper. A screen that
 * restarts the app is followed with relance, which expects the launcher and opens a fresh login
 * screen. Constants fields are static and shared between tests, so each test sets the ones it
 * relies on first.
 */
package com.telroren.logipol.android.activites;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;


import com.telroren.logipol.android.AvecServeur;
import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.traitement.OperationsListes;
import com.telroren.logipol.android.util.Gps;
import com.telroren.logipol.android.util.activities.Splash;
import com.telroren.logipol.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Date;

import serveur.ServeurLogipol;

/** Login screen: activation by client code, login and lockout, update check, client code change, offline start. */
public class LoginActivityTest extends AvecServeur {

    /** A terminal the client registered but the supplier did not prepare: the user types the client code. */
    private static final String IMEI_NON_PREPARE = "352099001761481";

    @Test
    public void leCodeClientSaisiEstVerifieParLeServeur() throws Exception {
        // Giving the emulated phone this IMEI makes the login screen ask for the client code,
        // since the server holds no prepared terminal for it.
        Shadows.shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId(IMEI_NON_PREPARE);
        LoginActivity login = ouvreConnexion();
        attend("demande du code client", () -> ecran(login).contains("Veuillez renseigner votre code client"));
        saisit("INCONN");
        touche("Valider");

        // The refusal restarts the app, so the following steps act on a fresh login screen.
        LoginActivity refus = relance(login);
        attend("refus du code inconnu (erreur 10)", () -> ecran(refus).contains("Veuillez réessayer ou changer votre code client"));
        touche("Modifier votre code client");
        saisit(CODE_CLIENT);
        touche("Valider");

        relance(refus);
        attend("configuration du terminal", () -> Constants.PEUT_SE_CONNECTER);
        assertEquals(CODE_CLIENT, Constants.CODE_CLIENT);
        // Activation adds the terminal to the server data as the third entry of the first client,
        // with this IMEI and the V5 application.
        JSONObject terminal = serveur.getDonnees().getJSONArray("clients").getJSONObject(0).getJSONArray("terminaux").getJSONObject(2);
        assertEquals(IMEI_NON_PREPARE, terminal.getString("imei"));
        assertEquals("V5", terminal.getString("application"));
    }

    @Test
    public void troisMauvaisMotsDePasseBloquentLaConnexionSansAppelerLeServeur() {
        LoginActivity login = terminalActive();
        // Each wrong attempt waits for the latest dialog to close before the next one, so the
        // three refusals are counted one by one.
        for (int i = 0; i < 3; i++) {
            saisitIdentifiants(login, "Mauvais-2025");
            attend("refus du mot de passe", () -> !ShadowDialog.getLatestDialog().isShowing());
        }
        assertTrue(ecran(login), ecran(login).contains("Identifiant ou mot de passe incorrect"));

        // The web-service object is kept by reference. assertSame after the right password shows
        // that no new one was built, so the lockout holds without contacting the server.
        Object ws = Constants.WS_LOGIPOL;
        saisitIdentifiants(login, MOT_DE_PASSE);
        assertTrue(ecran(login), ecran(login).contains("Limite d'essais dépassée"));
        assertSame(ws, Constants.WS_LOGIPOL);
        assertFalse(login.isFinishing());
    }

    @Test
    public void laMiseAJourSeVerifiePuisSeTelechargeSurDemande() throws Exception {
        LoginActivity login = terminalActive();
        login.findViewById(R.id.btn_infos).performClick();
        // In the info dialog, the row whose text starts with "Version :" opens the update choice.
        touche("Version :");
        touche("Vérifier");
        attend("vérification", () -> ecran(login).contains("L'application est à jour"));
        // After the check, SOFTWARE_DL holds the version the server advertises.
        assertEquals(serveur.getDonnees().getJSONObject("logiciel").getLong("version"), Constants.SOFTWARE_DL);

        login.findViewById(R.id.btn_infos).performClick();
        touche("Version :");
        touche("Forcer");
        attend("téléchargement", () -> !ShadowDialog.getLatestDialog().isShowing());
        // The downloaded file in DIR_TEMP must match the server's APK byte for byte. Its install
        // is then started as an ACTION_VIEW of the package-archive type.
        try (InputStream servi = ServeurLogipol.class.getResourceAsStream("logipol.apk")) {
            assertArrayEquals(servi.readAllBytes(), Files.readAllBytes(new File(Constants.DIR_TEMP, "LogipolV5.apk").toPath()));
        }
        Intent installe = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installe.getAction());
        assertEquals("application/vnd.android.package-archive", installe.getType());
    }

    @Test
    public void uneVersionSousLeMinimumImposeLaMiseAJour() throws Exception {
        String installee = Constants.VERSION_V5_TELROREN;
        // A version below the server's minimum forces the update dialog. The installed value is
        // restored in finally because Constants is static and later tests read it.
        Constants.VERSION_V5_TELROREN = "1.0.0.230101";
        try {
            // Setting CODE_CLIENT and DEJA_UTILISE skips the activation prompt, as terminalActive
            // does.
            Constants.CODE_CLIENT = CODE_CLIENT;
            Constants.DEJA_UTILISE = true;
            LoginActivity login = ouvreConnexion();
            attend("mise à jour imposée", () -> ecran(login).contains("L'application nécessite une mise à jour pour fonctionner."));
            touche("Fermer l'application");
            assertTrue(login.isFinishing());
        } finally {
            Constants.VERSION_V5_TELROREN = installee;
        }
    }

    @Test
    public void changerDeCodeClientEffaceLesVillesEtRedemarre() throws Exception {
        LoginActivity login = terminalActive();
        // A saved cities list is placed in DIR_COMMUN so that its removal shows a new client code
        // wipes the previous client's lists.
        OperationsListes.saveListe(new JSONArray().put(new JSONObject().put("id", "1").put("nom", "Saint-Aubin-sur-Loire")), 1L, "listeVillesV5");
        File villes = new File(Constants.DIR_COMMUN, "listeVillesV5.dat");
        assertTrue(villes.exists());
        login.findViewById(R.id.btn_infos).performClick();
        touche("Code client :");
        touche("Valider");
        // Validating the unchanged code leaves an error on the field instead of restarting.
        assertEquals("Le code client est le même que celui enregistré précédemment", champ().getError().toString());
        saisit("PMNORD");
        touche("Valider");
        assertFalse(villes.exists());

        // The new code is still read back after nouveauTerminal and a relaunch through the
        // launcher.
        nouveauTerminal();
        relance(login);
        assertEquals("PMNORD", Constants.CODE_CLIENT);
    }

    @Test
    public void uneSessionGardeeDemarreHorsLigne() {
        sessionGardee();
        MainActivity main = demarreHorsLigne();
        assertTrue(Constants.MODE_HORS_LIGNE);
        assertEquals("Claire MARTIN - PM001", ((TextView) main.findViewById(R.id.txt_nom_user)).getText().toString());
        assertFalse(ecran(main), ecran(main).contains("Démarrage hors ligne impossible"));
    }

    @Test
    public void uneSessionDePlusDeTroisJoursEstRefuseeHorsLigne() {
        sessionGardee();
        // 4 × 24 × 3600 × 1000 = 345,600,000 ms is four days back, one past the three-day limit.
        // savePreferences stores it so the restarted app reads this date.
        Constants.DERNIERE_CONNEXION = new Date(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);
        Constants.savePreferences();
        MainActivity main = demarreHorsLigne();
        assertTrue(ecran(main), ecran(main).contains("Démarrage hors ligne impossible"));
    }

    @Test
    public void leGpsDUnEcranDeConnexionRemplaceSArrete() {
        ouvreConnexion();
        ouvreConnexion();  // the login screen opened again, as for a reconnection
        // Two openings must leave exactly one Gps instance among the GPS provider's listeners, so
        // the second screen's listener replaces the first one.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, Shadows.shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).stream()
                .filter(l -> l instanceof Gps).count());
    }

    /** The terminal configured by the server and the automatic version check over. */
    private static LoginActivity terminalActive() {
        Constants.CODE_CLIENT = CODE_CLIENT;
        Constants.DEJA_UTILISE = true;
        LoginActivity login = ouvreConnexion();
        // The closed-dialog check waits out the automatic version check started when the screen
        // opens.
        attend("configuration du terminal", () -> Constants.PEUT_SE_CONNECTER && !ShadowDialog.getLatestDialog().isShowing());
        return login;
    }

    /** Logs in with "Rester connecté" ticked, loads the lists, then leaves the main screen (its onPause keeps the snapshot). */
    private static void sessionGardee() {
        LoginActivity login = terminalActive();
        ((CheckBox) login.findViewById(R.id.check_session)).setChecked(true);
        saisitIdentifiants(login, MOT_DE_PASSE);
        attend("connexion", login::isFinishing);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(login).getNextStartedActivity()).setup();
        // BlockData.autorisations is set once the lists have loaded; destroying the main screen
        // afterwards runs its onPause.
        attend("chargement des listes", () -> BlockData.autorisations != null && !ShadowDialog.getLatestDialog().isShowing());
        main.pause().stop().destroy();
    }

    /** The app started again without network (memory lost, files kept), choosing "Hors-ligne". */
    private MainActivity demarreHorsLigne() {
        nouveauTerminal();
        BlockData.pm = null;
        horsLigne();
        LoginActivity login = ouvreConnexion();
        touche("Hors-ligne");
        Intent main = Shadows.shadowOf(login).getNextStartedActivity();
        // Choosing "Hors-ligne" must start MainActivity directly, and that intent builds the
        // returned screen.
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** Checks that the screen restarted the app from the launcher, and opens it again. */
    private static LoginActivity relance(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Splash.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        return ouvreConnexion();
    }

    /** Presses the button or text starting with this label in the latest dialog. */
    private static void touche(String libelle) {
        // The search starts at the latest dialog's decor view. Idling the main looper runs what
        // the click posted before the caller checks the result.
        View v = cherche(ShadowDialog.getLatestDialog().getWindow().getDecorView(), libelle);
        assertNotNull(libelle, v);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void saisit(String texte) {
        champ().setText(texte);
    }

    private static EditText champ() {
        // A null label makes cherche return the first EditText in the dialog.
        return (EditText) cherche(ShadowDialog.getLatestDialog().getWindow().getDecorView(), null);
    }

    /** The view whose text starts with the label, or the first input field when the label is null. */
    private static View cherche(View v, String libelle) {
        // The search is depth-first, parent before children, so the first match in layout order
        // wins. EditText is excluded from label matches because it is also a TextView, and typed
        // text must not be taken for a label. The prefix test lets "Version :" match a row such as
        // "Version : 5".
        if (libelle == null ? v instanceof EditText
                : v instanceof TextView && !(v instanceof EditText) && ((TextView) v).getText().toString().startsWith(libelle)) {
            return v;
        }
        // Children are visited only when v is a ViewGroup, and the first non-null result ends the
        // search.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View trouvee = cherche(((ViewGroup) v).getChildAt(i), libelle);
            if (trouvee != null) {
                return trouvee;
            }
        }
        return null;
    }
}
