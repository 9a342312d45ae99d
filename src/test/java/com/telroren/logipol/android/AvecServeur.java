package com.telroren.logipol.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;

import com.telroren.logipol.android.activites.LoginActivity;
import com.telroren.logipol.android.activites.MainActivity;
import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.util.FileUtil;
import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.android.util.WSServiceLogipol;
import com.telroren.logipol.android.util.activities.Splash;
import com.telroren.logipol.mobile.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;

import serveur.ServeurLogipol;

/**
 * Base of the job tests: the replacement server on the port that the build's system properties
 * point the app at, a terminal whose IMEI the server knows, and the app's kept state emptied
 * as on a new install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AvecServeur {

    public static final String IMEI = "356938035643809";
    public static final String CODE_CLIENT = "PMDEMO";
    public static final String LOGIN = "agent.martin@pm-demo.fr";
    public static final String MOT_DE_PASSE = "Martin-2025";

    protected static ServeurLogipol serveur;

    @BeforeClass
    public static void demarreServeur() throws Exception {
        if (serveur == null) {
            serveur = ServeurLogipol.demarre(Integer.getInteger("logipol.test.port"));
        }
    }

    @Before
    public void nouveauTerminal() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        Constants.IMEI = null;
        Constants.CODE_CLIENT = null;
        Constants.DEJA_UTILISE = false;
        Constants.PEUT_SE_CONNECTER = false;
        Constants.MODE_HORS_LIGNE = false;
        Constants.WS_LOGIPOL = null;
        Constants.logonToken = null;
        Constants.DERNIERE_CONNEXION = null;
        Constants.MESSAGE_LU = false;
        Constants.tsMessageGlobal = 0;
        BlockData.utilisateur = null;
        BlockData.autorisations = null;
        BlockData.transfertTask = null;
        // FileProvider keeps in a static cache the folders of the first test that used it; each test has its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Opens the launcher and the login screen it hands on to. */
    protected static LoginActivity ouvreConnexion() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent suivante = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), suivante.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, suivante).setup().get();
    }

    /** Types the credentials into the login form and presses Connexion. */
    protected static void saisitIdentifiants(LoginActivity login, String motDePasse) {
        ((EditText) login.findViewById(R.id.txt_mail)).setText(LOGIN);
        ((EditText) login.findViewById(R.id.txt_mdp)).setText(motDePasse);
        login.findViewById(R.id.btn_connexion).performClick();
    }

    /** An activated terminal: the user logs in and the main screen loads its lists. */
    protected static MainActivity connecte() {
        Constants.CODE_CLIENT = CODE_CLIENT;
        Constants.DEJA_UTILISE = true;
        LoginActivity login = ouvreConnexion();
        attend("configuration du terminal", () -> Constants.PEUT_SE_CONNECTER && !enAttente());
        saisitIdentifiants(login, MOT_DE_PASSE);
        attend("connexion", login::isFinishing);
        Intent main = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        attend("chargement des listes", () -> ListesV5.listeArretes != null && BlockData.autorisations != null
                && !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    /** The network lost. */
    protected static void horsLigne() {
        Shadows.shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    /** A GPS fix, received by the app's location listeners. */
    protected static void positionGps(double lat, double lon, double alt) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        attend("position GPS", () -> Constants.gps == null || Constants.gps.estDisponible());
    }

    /**
     * How long a click that sends to the support takes while the software server takes the
     * connection and never answers; then waits for the sending to end.
     */
    protected static long dureeDeLEnvoiAuSupportSansReponse(View bouton) throws Exception {
        String url = WSServiceLogipol.URL;
        long duree;
        try (ServerSocket muet = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            WSServiceLogipol.URL = "http://127.0.0.1:" + muet.getLocalPort();
            long debut = System.currentTimeMillis();
            bouton.performClick();
            duree = System.currentTimeMillis() - debut;
        } finally {
            WSServiceLogipol.URL = url;
        }
        attend("fin de l'envoi", () -> "Logs envoyé".equals(ShadowToast.getTextOfLatestToast())
                || "Erreur lors de l'envoi des logs".equals(ShadowToast.getTextOfLatestToast()));
        return duree;
    }

    /** A JSON file that the app writes in the background, once it is whole. */
    protected static JSONObject lu(File fichier) {
        JSONObject[] json = new JSONObject[1];
        attend("fichier " + fichier.getName(), () -> {
            try {
                json[0] = FileUtil.deserializeJSON(fichier);
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        return json[0];
    }

    /** Chooses the entry of a spinner by its text. */
    protected static void choisit(Activity activity, int spinner, String libelle) {
        Spinner sp = activity.findViewById(spinner);
        for (int i = 0; i < sp.getAdapter().getCount(); i++) {
            if (sp.getAdapter().getItem(i).toString().equals(libelle)) {
                sp.setSelection(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(libelle + " absent de la liste");
    }

    /** Whether a progress dialog (a call to the server under way) is showing. */
    protected static boolean enAttente() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ProgressDialog && dialog.isShowing();
    }

    /** Runs the main thread until the condition holds (the app's calls to the server run in the background). */
    protected static void attend(String quoi, BooleanSupplier condition) {
        long fin = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) {
                throw new AssertionError("Délai dépassé : " + quoi);
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** The texts a user sees: the latest dialog if one is showing, else the activity. */
    protected static String ecran(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder sb = new StringBuilder();
        if (dialog != null && dialog.isShowing()) {
            textes(dialog.getWindow().getDecorView(), sb);
        } else {
            textes(activity.getWindow().getDecorView(), sb);
        }
        return sb.toString().trim();
    }

    private static void textes(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            CharSequence t = tv.getText().length() == 0 && v instanceof EditText ? "[" + tv.getHint() + "]" : tv.getText();
            if (t != null && t.length() > 0) {
                sb.append(t).append('\n');
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                textes(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
