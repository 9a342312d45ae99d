/*
 * Checks with the Logipol web service whether a newer package must be installed and, if so,
 * downloads it and opens the system installer. doInBackground sends the current timestamp,
 * version, package name and dev flag, stores the server's answer in fields, and streams the
 * package into tempDir. AsyncTask then runs onPostExecute on the main thread, which reads those
 * same fields, checks the file against the server checksum, starts the install and reports the
 * outcome to the optional callback.
 */
package com.telroren.logipol.android.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class CheckVersion extends AsyncTask <Void, Integer, Void> {

    final String TAG = "LOGIPOL_CHECK_VERSION";
    private boolean necesiteUpdate = false;
    private long tsApk = 0;
    private int minVersion = 0;
    private String nomApk;
    private boolean enDev;
    private Context context;
    private String tempDir;
    private File apk;
    private String md5;

    private static final int PICK_CONTACT_REQUEST = 1;
    private long tsApkEnCours = 0;
    private int versionEnCours = 0;
    private int versionInstallee = 0;
    private CheckVersionCallback callback;

    public CheckVersion(Context context, String nomApk, boolean dev, int tsApk, String version, String dirTemp) {
        init(context, nomApk, tsApk, version, dev, dirTemp, null);
    }

    public CheckVersion(Context context, String nomApk, boolean dev, long tsApk, String version, String dirTemp, CheckVersionCallback callback) {
        init(context, nomApk, tsApk, version, dev, dirTemp, callback);
    }

    private void init(Context context, String nomApk, long tsApk, String version, boolean dev, String dirTemp, CheckVersionCallback callback) {
        this.context    = context;
        this.tempDir    = dirTemp;
        this.nomApk     = nomApk;
        this.md5        = md5;
        this.tsApkEnCours  = tsApk;
        // Dots are dropped before parsing, so "2.10.1" becomes 2101; a null or non-numeric version
        // throws here, inside the constructor.
        this.versionEnCours = Integer.parseInt(version.replace(".", ""));
        this.enDev      = dev;
        this.callback   = callback;
        // Download target: tempDir "/tmp" and nomApk "app" give "/tmp/app.apk". doInBackground
        // writes this file and onPostExecute installs from it.
        this.apk        = new File(tempDir + "/" + nomApk + ".apk");
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            WSServiceLogipol wsService = new WSServiceLogipol(context, "checkUpdate");
            wsService.checkUpdate(this.tsApkEnCours, this.versionEnCours, this.nomApk, this.enDev);
            // A null answer leaves every field at its default, so necesiteUpdate stays false and
            // nothing is downloaded.
            JSONObject retour = wsService.execute().getObjet();

            Log.i(TAG, "retour ......... = " + (retour == null) );

            if (retour != null) {
                Log.i(TAG, "retour ......... = ");
                Log.i(TAG, retour.toString());

                // The server sends versionOk true when no update is needed. getBoolean and getInt
                // throw if a key is missing, and the catch below then deletes any file, so
                // onPostExecute reports failure even if necesiteUpdate was already set.
                this.necesiteUpdate = !retour.getBoolean("versionOk");
                this.tsApk          = retour.getInt("versionApk");
                this.minVersion     = retour.getInt("versionMinimum");
                this.versionInstallee = retour.getInt("versionInstallee");
                // A missing md5 gives null, which onPostExecute treats as accepting the file
                // without a checksum.
                this.md5 = retour.optString("md5", null);
            }

            Log.i(TAG, "necesiteUpdate............ = " + this.necesiteUpdate);
            Log.i(TAG, "versionApk serveur........ = " + this.tsApk);

            // A negative current timestamp turns off updating, whatever the server answered.
            if (this.tsApkEnCours < 0) this.necesiteUpdate = false;

            if (this.necesiteUpdate) {
                Log.i(TAG, "-----------> On debute le DL de l'apk");

                URL url = new URL(WSServiceLogipol.URL + "/software?action=getUpdate&apk=" + this.nomApk + "&dev=" + this.enDev);
                URLConnection connection = url.openConnection();
                connection.connect();

                if (this.apk.exists()) apk.delete();

                // Both streams are closed even on failure; an error mid-copy goes to the outer
                // catch, which deletes the partial file.
                try (InputStream input = new BufferedInputStream(url.openStream());
                     OutputStream output = new FileOutputStream(apk)) {

                    byte data[] = new byte[1024];
                    int count;
                    // Each pass writes only the count bytes actually read, until read returns -1
                    // at the end of the stream.
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }

                    output.flush();
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "-----------> Well that didn't work out so well...");
            Log.w(TAG, e);
            // Removing the file here means onPostExecute finds nothing to install after a failed
            // check or download.
            if (this.apk.exists()) apk.delete();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Without a pending update and a downloaded file, installation is skipped and the callback
        // gets installDebute false and nouvelApk false.
        if (this.necesiteUpdate && apk.exists()) {

            boolean checkSumOK = false;
            try {
                // The log line also computes the checksum, so an IOException or
                // NoSuchAlgorithmException from either call leaves checkSumOK false.
                Log.d(TAG, "onPostExecute: " + md5+" / "+ MobileToolkit.getFileChecksum(apk));
            // sans md5 fourni par le serveur, le fichier est accepte tel quel
            if (md5 != null) {
                checkSumOK = md5.equals(MobileToolkit.getFileChecksum(apk));
            }else checkSumOK=true;
            } catch (IOException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "onPostExecute: "+checkSumOK);
            if (checkSumOK){
                Intent intent = new Intent();
                // NEW_TASK is needed because context may not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(android.content.Intent.ACTION_VIEW);

                Log.d(TAG , "Avant ..... com.telroren.logipol.android.provider");
                Log.d(TAG , "     " + apk.getAbsolutePath());
                Log.d(TAG , "     " + context.getContentResolver().getType(Uri.fromFile(apk)));
                Log.d(TAG , "     " + Environment.getExternalStorageDirectory());
                // From API 29 the file is shared through a FileProvider content URI with the
                // authority packageName + ".provider" plus a read grant; the app must declare that
                // authority or getUriForFile throws. Older versions pass a plain file URI.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Context ctx = context;

                    Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".provider", apk );
                    intent.setDataAndType(uri , "application/vnd.android.package-archive");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    Log.d(TAG, "On installe le nouvel apk [" + tsApk + "]");

                } else {
                    Uri uri = Uri.fromFile(apk);
                    Log.d(TAG , uri.toString());
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");

                    Log.d(TAG, "On installe le nouvel apk [" + tsApk + "]");
                }
                context.startActivity(intent);

                // In this branch and in the checksum-failure branch below, the last argument is
                // true because both passed the test at the top; only installDebute differs.
                if (callback != null) callback.onUpdateVersion(true, tsApk, nomApk, minVersion, versionInstallee, (necesiteUpdate && apk.exists() ));
                Log.d(TAG, "------------> installation OK");

            }else if (callback != null) callback.onUpdateVersion(false, tsApk, nomApk, minVersion, versionInstallee, (necesiteUpdate && apk.exists() ));
        } else {
            if (callback != null) callback.onUpdateVersion(false, tsApk, nomApk, minVersion, versionInstallee, (necesiteUpdate && apk.exists() ));
        }
    }
}
