/*
 * Holds process-wide static settings for the library and fills them in init. It chooses a writable
 * data directory, first on external storage and otherwise in the app's files directory, and
 * records the server URL, device identifiers and model. It also registers a connectivity receiver
 * that keeps NETWORK_DISPONIBLE current and calls WSQueue.run when the network returns. The
 * statics keep defaults or null until init runs, and onStop unregisters the receiver.
 */
package com.telroren.logipol.android.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import java.io.File;

public class ConstantsUtil
{
    /**
     * This default applies only until init overwrites it with logipolServer.
     */
    static String LOGIPOL_SERVER = "https://www.server.example";

    static String DIR_DATA;

    static String ANDROID_ID;
    static String TERMINAL_MODEL;
    static String IMEI;


    static boolean NETWORK_DISPONIBLE;
    static boolean PHOTO_DISPONIBLE;
    static boolean CAN_WRITE;

    static String logonToken;

    public static final String TAG = "LOGIPOL_CONSTANTS";

    private static BroadcastReceiver networkReceiver;

    public ConstantsUtil() {}

    public static void init(Activity act, String codeEC, String logipolServer)
    {
        Context ctx = act.getBaseContext();

        Log.d(TAG, "Init ConstantsUtil ---------------");

        // If this external folder cannot be written, including when it could not be created, the
        // same folder name is used under getFilesDir.
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/logipolWeb");
        creationRepertoire(file);

        if (file.canWrite() == false) {
            // Le SD n'est pas accessible alors on utilise la partition data
            file = new File(act.getFilesDir().getPath() + "/logipolWeb");
            creationRepertoire(file);
        }

        String strDir = file.getAbsolutePath();
        // Only the path is computed; the data folder itself is not created here. For example,
        // ".../logipolWeb" gives ".../logipolWeb/data".
        DIR_DATA = new File(strDir + "/data").getAbsolutePath();

        LOGIPOL_SERVER = logipolServer;

        ANDROID_ID = Settings.Secure.getString(ctx.getContentResolver(),Settings.Secure.ANDROID_ID);


        GetAndroidVersion gav = new GetAndroidVersion();
        TERMINAL_MODEL = MobileToolkit.getTelephoneModele();

        Log.d(TAG, "Version :" + gav.getVersion());
        Log.d(TAG, "Build :" + gav.getBuild());
        Log.d(TAG, "Release :" + gav.getRelease());
        Log.d(TAG, "Base OS :" + gav.getBaseOs());


        IMEI = MobileToolkit.getImei(ctx);

        if (ctx != null)
        {
            // surveillance du reseau
            initReseau(ctx);
            // Assumed available until the receiver reports otherwise.
            NETWORK_DISPONIBLE = true;
        }


    }

    /**
     * A missing folder is made with mkdir, which needs its parent to exist. A plain file of that
     * name is replaced by a folder, and an existing folder is left as is. init checks canWrite
     * rather than the results here.
     */
    private static void creationRepertoire(File file)
    {
        if(!file.exists())
        {
            file.mkdir();
        }
        else if(file.isFile())
        {
            file.delete();
            file.mkdir();
        }
    }

    private static void initReseau(Context ctx)
    {
        networkReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent) {

            // A broadcast without this extra defaults to false, so it counts as connected.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);

            ConstantsUtil.NETWORK_DISPONIBLE = ! noConnectivity;
            if (ConstantsUtil.NETWORK_DISPONIBLE) {

                // Runs on every broadcast that reports a connection, so each reconnection calls it
                // again.
                WSQueue.run();
            }

            }
        };

        ctx.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }


    public static String dump()
    {
        String s = "--- Dump des constantes de la librairie Util";

        s += "\nOn peut écrire : " + CAN_WRITE;

        s += "\nRéseau : " + NETWORK_DISPONIBLE;
        s += "\nCaméra : " + PHOTO_DISPONIBLE;

        s += "\n----------";

        s += "\nToken : " + logonToken;
        s += "\nID    : " + ANDROID_ID;
        s += "\nIMEI  : " + IMEI;

        s += "\n----------";

        s += "\nLOGIPOL_SERVER : " + LOGIPOL_SERVER;

        return s;
    }

    /**
     * True exactly when logonToken is non-null; the field is package-private, so classes in this
     * package can set it.
     */
    public static boolean isLog()
    {
        return logonToken != null ? true : false;
    }

    public static void onStop(Context ctx) {
        // Does nothing if init never registered a receiver.
        if (networkReceiver != null) ctx.unregisterReceiver(networkReceiver);
    }
}
