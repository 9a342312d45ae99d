/*
 * Holds the application's shared state as static fields and sets it up at start. init(Context)
 * picks a writable storage root, moves data from the old external location, creates the directory
 * tree, reads the encrypted preference file, reads device and OS details, purges old files, starts
 * the GPS helper and registers a connectivity receiver. loadPreferences fills the static fields
 * from the file in DIR_DATA and savePreferences writes them back, so DIR_DATA must be set before
 * either runs. The receiver keeps the network flags current and runs the queued web service calls
 * when the network returns, until onStop unregisters it.
 */
package com.telroren.logipol.android.mobile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.telroren.logipol.android.util.AppareilPhoto;
import com.telroren.logipol.android.util.DateUtil;
import com.telroren.logipol.android.util.EncryptedProperties;
import com.telroren.logipol.android.util.GetAndroidVersion;
import com.telroren.logipol.android.util.Gps;
import com.telroren.logipol.android.util.MobileToolkit;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.android.util.WSLogipol;
import com.telroren.logipol.android.util.WSQueue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Classe pour les constantes utilisees dans l'application.
 *
 */
public class Constants {

    public static final String TAG = "LOGIPOL_CONSTANTS";
    public static final int GPS_UPDATE = 10;
    public static final int GPS_DIST_UPDATE = 0; // 0 metres
    public static final int MAX_RUN_TIME = 24;

    // Les version
    public static String SOFTWARE_NAME = "Logipol Mobile";
    public static int SOFTWARE_VERSION = 3;
    /**
     * Seconds since the epoch at class load, cast through int; once the preference file exists,
     * loadPreferences replaces it with the stored swDl value.
     */
    public static long SOFTWARE_DL = (int) (new Date().getTime() / 1000);

    // Le identifians terminaux
    public static String IMEI = null;
    public static String CODE_CLIENT = null;
    public static String ID_TERM = null;
    public static String ANDROID_ID = null;

    // Serveurs et webservices
    public static String LOGIPOL_SERVER = System.getProperty("logipol.url.serveur", "https://server.example");
    /**
     * Copied into LOGIPOL_SERVER by updatePreferences when EN_DEV is true; both URLs can be
     * overridden by system properties.
     */
    private static String LOGIPOL_SERVER_DEV = System.getProperty("logipol.url.serveur.dev", "http://dev-server.example");

    /**
     * The default only matters until loadPreferences reads the enDev key, so the stored value
     * decides which server updatePreferences picks.
     */
    public static boolean EN_DEV = true;
    public static boolean PEUT_SE_CONNECTER = false;
    public static boolean DEJA_UTILISE = false;
    public static boolean MAJ_AUTO = true;
    public static boolean NEED_COPY = true;

    /**
     * Created only by init(Activity); it stays null when only init(Context) has run.
     */
    public static AppareilPhoto apn;
    public static Gps gps;
    public static String ANDROID_BASE_OS = "-";
    public static String ANDROID_BUILD = "-";
    public static String ANDROID_RELEASE = "-";
    public static int ANDROID_VERSION = -1;
    public static String TERMINAL_MODEL = null;

    // Le token de connection
    public static String logonToken = null;
    /**
     * Saved as text in DATE_TIME_FORMAT, so only minutes survive a save and load; the seconds are
     * lost.
     */
    public static Date DERNIERE_CONNEXION = null;

    // Début du jour suivant
    public static long tsDuJour = DateUtil.effaceHeure(DateUtil.ajouteJours(new Date(), 1)).getTime();

    // Mes choix de format de date
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    public static final SimpleDateFormat DATE_TIME_FORMAT_SECS = new SimpleDateFormat("ddMMyyyy-HHmmss");
    public static final SimpleDateFormat DATE_TIME_FORMAT_JSON = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    // Les paramètres globaux
    public static String MESSAGE_GLOBAL = null;
    public static boolean MESSAGE_LU = false;
    /**
     * Saved and loaded with MESSAGE_LU under the key tsMessageGlobal.
     */
    public static long tsMessageGlobal = 0;

    public static boolean CAN_WRITE = false;
    public static boolean PHOTO_DISPONIBLE = false;
    /**
     * Starts true and is changed only by the connectivity receiver, which always sets
     * MODE_HORS_LIGNE to its opposite.
     */
    public static boolean NETWORK_DISPONIBLE = true;
    public static boolean MODE_HORS_LIGNE = false;

    public static String VERSION_V5_TELROREN = "1.0.0.230731";

    // La localisation et les registres
    public static String VILLE;
    public static String RUE;
    public static String REGISTRE_ACTIVITE;
    public static String REGISTRE_MC;

    public static boolean rafraichirVehicules = false;

    // Les recepteurs
    private static BroadcastReceiver networkReceiver;

    // le traceur
    public static boolean TRACEUR_ACTIF = false;
    public static boolean TRACEUR_DESACTIVABLE = true;

    // Les webservice exposes par logipol
    public static WSLogipol WS_LOGIPOL;

    /**
     * Always resolved under DIR_DATA, by both loadPreferences and savePreferences.
     */
    private static String PREF_FILE = "logipolV5.dat";

    // Les répertoires
    public static String DIR_ROOT = null;
    public static String DIR_DATA = null;
    public static String DIR_V5 = null;
    public static String DIR_TEMP = null;
    public static String DIR_COMMUN = null;
    public static String DIR_LOGS = null;
    public static String DIR_PHOTOS = null;
    public static String DIR_OFFLINE = null;
    public static String DIR_CACHE = null;

    /**
     * Runs the Context setup first, so the directories and preferences exist, then builds the
     * camera helper, which needs the activity itself.
     */
    public static void init(Activity activity) {
        init(activity.getBaseContext());

        // Pour la caméra, il faut l'activity
        apn = new AppareilPhoto(activity);
        PHOTO_DISPONIBLE = apn.estDisponible();
    }

    // Initialisation de preferences
    public static void init(Context context) {
        // On regarde si le repertoire data est le bon, sinon on recopie
        File dirRoot = new File(context.getExternalFilesDir(null).getPath() + "/logipolWeb");

        // Makes sure the external root is a directory, replacing any plain file with that name,
        // before old data is copied into it.
        creationRepertoire(dirRoot);
        deplaceRepertoire(dirRoot);

        // If the external root can't be written, falls back to the internal files directory; the
        // migration is not run again for that path.
        if(!dirRoot.canWrite()) {
            dirRoot = new File(context.getFilesDir().getPath() + "/logipolWeb");
            creationRepertoire(dirRoot);
        }

        // Every other DIR_ path is built from this value, so it must be set before the loop below
        // and before the preferences are read.
        Constants.DIR_ROOT = dirRoot.getAbsolutePath();
        Log.d(TAG, "init: " + dirRoot);

        // On cree les repertoires de base si c'est pas deja fait
        String[] repertoires = new String[]{"data", "data/commun", "data/documents", "data/v5", "data/v5/logs", "data/v5/offline", "data/v5/photos", "data/v5/cache", "temp"};

        // mkdirs creates missing parents, so nested entries such as data/v5/logs work in any
        // order; existing directories are left as they are.
        for(String dir : repertoires) {
            File nouveauRepertoire = new File(DIR_ROOT + "/" + dir);
            if(!nouveauRepertoire.exists()) nouveauRepertoire.mkdirs();
        }

        // Les repertoire data
        File dirData = new File(DIR_ROOT + "/data");
        DIR_DATA = dirData.getAbsolutePath();
        // Reflects the data directory, where the preference file lives, not the root.
        CAN_WRITE = dirData.canWrite();

        // les répertoires provisoires obligatoires
        DIR_V5 = new File(DIR_DATA + "/v5").getAbsolutePath();
        DIR_PHOTOS = new File(DIR_V5 + "/photos").getAbsolutePath();
        DIR_LOGS = new File(DIR_V5 + "/logs").getAbsolutePath();
        DIR_TEMP = new File(DIR_ROOT + "/temp").getAbsolutePath();
        DIR_OFFLINE = new File(DIR_V5 + "/offline").getAbsolutePath();
        DIR_CACHE = new File(DIR_V5 + "/cache").getAbsolutePath();
        DIR_COMMUN = new File(DIR_DATA + "/commun").getAbsolutePath();

        // The device IMEI is read before the preferences, so loadPreferences falls back to the
        // stored IMEI only when the device gave none.
        Log.d(TAG, "Init Constants " + DIR_TEMP);

        // Recuperer l'IMEI
        IMEI = MobileToolkit.getImei(context);

        // Charger les preferences
        loadPreferences();

        // Update des preferences
        updatePreferences();

        // Le deviceID
        ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        GetAndroidVersion componentVersion = new GetAndroidVersion();
        ANDROID_VERSION = componentVersion.getVersion();
        ANDROID_BUILD = componentVersion.getBuild();
        ANDROID_RELEASE = componentVersion.getRelease();
        ANDROID_BASE_OS = componentVersion.getBaseOs();
        TERMINAL_MODEL = MobileToolkit.getTelephoneModele();

        Log.d(TAG, "Version :" + componentVersion.getVersion());
        Log.d(TAG, "Build :" + componentVersion.getBuild());
        Log.d(TAG, "Release :" + componentVersion.getRelease());
        Log.d(TAG, "Base OS :" + componentVersion.getBaseOs());

        // Supprimer les documents vieux
        File dirDocuments = new File(DIR_DATA + "/documents");
        Calendar limiteDocument = Calendar.getInstance();
        limiteDocument.add(Calendar.DAY_OF_MONTH, -2);
        // Deletes documents modified more than two days before now: at init time T, a file
        // modified at T minus three days goes, one modified at T minus one day stays.
        videDir(dirDocuments, limiteDocument.getTimeInMillis());

        // vider les infos de temp
        videDir(new File(DIR_TEMP), 0);

        // Init le gps (the one it replaces stops its updates)
        if (gps != null) gps.arrete();
        gps = new Gps(context);

        // Ecouter pour le reseau
        if(context != null) {
            // Each call to init registers a new receiver and keeps only the latest in
            // networkReceiver, which is the one onStop unregisters.
            initReseau(context);
        }
    }

    /**
     * Moves the old external logipolWeb tree into the new root, but only when both that root and
     * its data/v5 directory exist.
     */
    private static void deplaceRepertoire(File nouveauRepertoire) {
        // L'ancien répertoire (externe avec v5)
        File dirRootDestExt = new File(Environment.getExternalStorageDirectory().getPath() + "/logipolWeb");
        File f = new File(Environment.getExternalStorageDirectory().getPath() + "/logipolWeb/data/v5");
        if(dirRootDestExt.exists() && f.exists()) try {
            // The copy runs before any deletion, so an IOException while copying skips the removal
            // and only prints the stack trace.
            V5Toolkit.copyDirectory(dirRootDestExt, nouveauRepertoire);

            // Si l'ancien v5 existe bien
            if(f.exists() && f.isDirectory()) {
                // Si un des fichiers de paramètres existe encore, on ne supprime que le v5, sinon tout l'ancien répertoire
                File v4Fps = new File(Environment.getExternalStorageDirectory().getPath() + "/logipolWeb/data/logipolFps.dat");
                File v4Pve = new File(Environment.getExternalStorageDirectory().getPath() + "/logipolWeb/data/logipolPve.dat");
                File v5Oper = new File(Environment.getExternalStorageDirectory().getPath() + "/logipolWeb/data/logipolV5.dat");

                // Supprimer le fichier v5
                v5Oper.delete();

                // After logipolV5.dat is deleted, only data/v5 is removed if another parameter
                // file is still there, otherwise the whole old root; with logipolFps.dat present,
                // the rest of the old tree stays.
                File repRemover = (v4Fps.exists() || v4Pve.exists() || v5Oper.exists())? f : dirRootDestExt;
                Runtime r = Runtime.getRuntime();
                try {
                    // Removal runs through a shell rm -r; its exit status is not checked and an
                    // IOException is ignored.
                    r.exec("rm -r " + repRemover.getAbsolutePath());
                } catch (IOException ignored) {
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*
     * Supprime les fichiers du répertoire modifiés avant la limite
     */
    private static void videDir(File dir, long limite) {
        // Checks direct entries only and does not descend into subdirectories; listFiles gives
        // null for a missing directory, and the loop condition then skips the loop.
        File[] files = dir.listFiles();
        for(int i=0; files != null && i<files.length; i++) {
            if(files[i].lastModified() < limite) {
                Log.i(TAG, "delete " + files[i].getName());
                files[i].delete();
            }
        }
    }

    /**
     * Creates a single level with mkdir, so the parent must already exist; a plain file at the
     * path is deleted and replaced by a directory.
     */
    private static void creationRepertoire(File f) {
        if(!f.exists()) f.mkdir();
        else if(f.isFile()) {
            f.delete();
            f.mkdir();
        }
    }


    /**
     * Lecture des paramètres
     */
    private static void loadPreferences() {
        InputStream in = null;
        try {
            File file = new File(DIR_DATA, PREF_FILE);

            // With no file yet, writes one from the current field values instead of reading, so
            // the defaults become the stored values.
            if(!file.exists()) {
                Log.i(TAG, "-----------> on cr\u00e9e le fichier de parametres");
                savePreferences();
            }
            else {
                // The key string must match the one in savePreferences, or the stored file can't
                // be read back.
                EncryptedProperties prop = new EncryptedProperties("PASSWORD_PLACEHOLDER");
                in = new FileInputStream(file);
                prop.load(in);

                Log.i(TAG, "prop ---> " + prop);

                logonToken = prop.getProperty("token");
                EN_DEV = prop.getPropertyBoolean("enDev");
                PEUT_SE_CONNECTER = prop.getPropertyBoolean("peutSeConnecter");
                EN_DEV = prop.getPropertyBoolean("enDev");
                NEED_COPY = prop.getPropertyBoolean("needCopy");
                SOFTWARE_DL = prop.getPropertyInt("swDl");
                DEJA_UTILISE = prop.getPropertyBoolean("dejaUtilise");
                CODE_CLIENT = prop.getProperty("codeClient");

                // Parsed with DATE_TIME_FORMAT, the format savePreferences writes; a parse failure
                // jumps to the catch below and leaves the fields after this line unread.
                if(prop.getProperty("derniereConnexion") != null) DERNIERE_CONNEXION = DATE_TIME_FORMAT.parse(prop.getProperty("derniereConnexion"));

                // The stored IMEI is used only when the device returned null, an empty string or
                // all zeros.
                if(IMEI == null || IMEI.equals("") || IMEI.equals("000000000000000")) IMEI = prop.getProperty("imei");

                VILLE = prop.getProperty("ville");
                RUE = prop.getProperty("rue");
                REGISTRE_ACTIVITE = prop.getProperty("registre");
                REGISTRE_MC = prop.getProperty("registreMc");

                TRACEUR_ACTIF = prop.getPropertyBoolean("traceurActif");
                // Passes true as the value to use when the key is missing.
                TRACEUR_DESACTIVABLE = prop.getPropertyBoolean("traceurDesactivable", true);

                // Les infos globales
                MESSAGE_LU = prop.getPropertyBoolean("messageLu");
                tsMessageGlobal = prop.getPropertyLong("tsMessageGlobal");
            }

        } catch (Exception e) {
            // Failures are only logged: fields read before the failure keep their new values and
            // the rest keep their old ones.
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if(in != null) try {
                in.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Only switches to the dev server; nothing here puts the production URL back, so calling it
     * after EN_DEV turns false leaves LOGIPOL_SERVER unchanged.
     */
    public static void updatePreferences() {
        if(EN_DEV) LOGIPOL_SERVER = LOGIPOL_SERVER_DEV;
    }


    /**
     * Sauvegarde des paramètres
     */
    public static void savePreferences() {
        OutputStream out = null;
        try {
            // Rewrites the whole file from the current static fields, under the same keys that
            // loadPreferences reads.
            File file = new File(DIR_DATA, PREF_FILE);
            out = new FileOutputStream(file);

            EncryptedProperties prop = new EncryptedProperties("PASSWORD_PLACEHOLDER");
            prop.setProperty("token", logonToken);
            prop.setProperty("enDev", EN_DEV);
            prop.setProperty("peutSeConnecter", PEUT_SE_CONNECTER);
            prop.setProperty("needCopy", NEED_COPY);
            prop.setProperty("swDl", SOFTWARE_DL);
            prop.setProperty("dejaUtilise", DEJA_UTILISE);
            prop.setProperty("codeClient", CODE_CLIENT);
            // derniereConnexion and imei are written only when set; when the key is missing,
            // loading leaves the current value as it is.
            if(DERNIERE_CONNEXION != null) prop.setProperty("derniereConnexion", DATE_TIME_FORMAT.format(DERNIERE_CONNEXION));

            if(IMEI != null && !IMEI.equals("") && !IMEI.equals("000000000000000")) prop.setProperty("imei", IMEI);

            prop.setProperty("ville", VILLE);
            prop.setProperty("rue", RUE);
            prop.setProperty("registre", REGISTRE_ACTIVITE);
            prop.setProperty("registreMc", REGISTRE_MC);

            prop.setProperty("traceurActif", TRACEUR_ACTIF);
            prop.setProperty("traceurDesactivable", TRACEUR_DESACTIVABLE);

            // Les infos globales
            prop.setProperty("messageLu", MESSAGE_LU);
            prop.setProperty("tsMessageGlobal", tsMessageGlobal);

            prop.store(out, "Preference utilisateur");
            Log.i(TAG, "prop sauvegard\u00e9e ---> " + prop);


        } catch (Exception e) {
            // Errors are only logged, so callers get no sign that saving failed.
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if(out != null) try {
                out.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }




    private static void initReseau(Context contexte) {
        // On intercepte les changements de réseau.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // A missing extra counts as connected: an intent without it sets
                // NETWORK_DISPONIBLE to true and runs the queue.
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);

                NETWORK_DISPONIBLE = !noConnectivity;
                MODE_HORS_LIGNE = !NETWORK_DISPONIBLE;

                if(NETWORK_DISPONIBLE) {
                    // Every event that reports a connection runs the pending web service queue.
                    WSQueue.run();
                }
            }
        };
        contexte.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }


    /**
     * Builds a multi-line diagnostic text; the GPS state is queried only when gps exists.
     */
    public static String dump() {
        String s = "--- Dump des constantes Logipol V5" +
                   "\nVersion : " + SOFTWARE_VERSION + "/" + SOFTWARE_VERSION +
                   "\nLe r\u00e9pertoire appli : " + DIR_ROOT +
                   "\nOn est en dev : " + EN_DEV +
                   "\nOn peut \u00e9crire : " + CAN_WRITE +
                   "\nR\u00e9seau : " + NETWORK_DISPONIBLE;
        if(gps != null) s += "\nGPS : " + gps.estActif();
        else s += "\nGPS : Non initialis\u00e9";
        s += "\nCam\u00e9ra : " + PHOTO_DISPONIBLE +
             "\n----------" +
             "\nToken : " + logonToken +
             "\nID    : " + ANDROID_ID +
             "\nSW    : " + SOFTWARE_DL +
             "\nIMEI  : " + IMEI +
             "\n----------" +
             "\nLOGIPOL_SERVER : " + LOGIPOL_SERVER;
        return s;
    }


    /**
     * Any non-null token counts, including one restored from the preference file.
     */
    public static boolean isLog() {
        return logonToken != null;
    }

    /**
     * The context must be able to unregister what init registered; this does nothing if no
     * receiver was registered.
     */
    public static void onStop(Context ctx) {
        if(networkReceiver != null) ctx.unregisterReceiver(networkReceiver);
    }
}
