/*
 * Settings screen, opened on a first run or from the page's bridge. A checkbox toggles development
 * mode, and two buttons either save the settings or send diagnostics to the server. Saving writes
 * the choice into the shared Constants, marks the app as already used and persists it; the main
 * activity checks that flag on start. Sending runs on a worker thread that uploads an installation
 * report, dumps logcat to a file, then uploads every .log file in the temp directory and deletes
 * the ones it read. Both buttons close the screen at once.
 */
package com.telroren.logipol.android.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.telroren.logipol.android.util.FileUtil;
import com.telroren.logipol.android.util.MobileToolkit;
import com.telroren.logipol.android.util.RapportInstallation;
import com.telroren.logipol.android.util.WSResponse;
import com.telroren.logipol.android.util.WSServiceLogipol;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParametresActivity extends Activity
{
    private TextView vtMail = null;
    private TextView vtPass = null;
    private CheckBox chkDev = null;
    private final String TAG = "LOGIPOL_PARAMS";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_parametres);

        chkDev = (CheckBox) findViewById(R.id.checkBox1);

        // Pre-checked from the current mode, so saving without touching it keeps the value.
        chkDev.setChecked(Constants.EN_DEV);
        chkDev.setVisibility(View.VISIBLE);

        Button btEnregistrer = (Button) findViewById(R.id.parametreEnregistrer);
        Button btEnvoieDump = (Button) findViewById(R.id.parametreEnvoieDump);

        btEnregistrer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                enregistreParametres();
                finish();
            }
        });

        btEnvoieDump.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The exchanges wait for the server, so they run off the main thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        envoieAuSupport();
                    }
                }).start();
                // The activity finishes without waiting; the worker thread keeps running and still
                // uses this activity as its context.
                finish();
            }
        });
    }

    private void enregistreParametres()
    {
        // The Constants fields are set before savePreferences so that the stored values are the
        // new ones.
        Constants.EN_DEV = chkDev.isChecked();
        Constants.DEJA_UTILISE = true;
        Constants.savePreferences();
        Constants.updatePreferences();

        String sMessage = "Paramétres sauvegardés.";
        if (Constants.EN_DEV)
        {
            sMessage += "\n---> En developpement";
        }
        Toast.makeText(this, sMessage, Toast.LENGTH_LONG).show();
    }

    private void envoieAuSupport()
    {
        Log.d(TAG,"----> Envoie du rapport au serveur");
        MobileToolkit.afficheToast(this, "Envoie du rapport au support", Toast.LENGTH_SHORT);
        RapportInstallation ri = new RapportInstallation(this);

        // First exchange: the installation report and current software version, under the
        // "checkUpdate" service name; its reply is not acted on.
        WSServiceLogipol wsServiceLogipol = new WSServiceLogipol(this,"checkUpdate");

        wsServiceLogipol.uploadConfig(Constants.SOFTWARE_VERSION, ri.getRapport());
        WSResponse response = wsServiceLogipol.execute();
        response.getObjet();
        MobileToolkit.afficheToast(this, "Rapport envoyé", Toast.LENGTH_LONG);
        try
        {
            File logFile = new File(Constants.DIR_TEMP + "/logipolV5_log_"+System.currentTimeMillis()+".log");
            // -d dumps the current log buffer and exits, -v time prefixes each line with a
            // timestamp, and -f writes to the given file. The millisecond suffix keeps earlier
            // dumps from being overwritten.
            Process process = Runtime.getRuntime().exec("logcat -d -v time -f " + logFile.getAbsolutePath());
            // Waiting for logcat to exit makes sure the file is complete before the directory is
            // scanned.
            process.waitFor();

            File dirTemp = new File(Constants.DIR_TEMP);


            File [] fileTempLog = dirTemp.listFiles();

            JSONArray jsonArray = new JSONArray();
            for (File f : fileTempLog)
            {
                // Every .log file in the temp directory is sent, including leftovers from earlier
                // runs, not just the dump made above.
                if (f.getName().endsWith(".log"))
                {
                    try {
                        JSONObject filePDF = new JSONObject();
                        filePDF.put("nom", f.getName());
                        filePDF.put("contenu", FileUtil.getStringFromFile(f));
                        jsonArray.put(filePDF);
                        // A file is deleted only after its contents were added, so a file that
                        // fails to read stays for the next send.
                        f.delete();
                    } catch (IOException e) {
                        Log.d(TAG, "----> " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            JSONObject logs = new JSONObject();
            // Besides the logs array, the payload carries the temp directory's absolute path under
            // "blabla".
            logs.put("blabla",dirTemp.getAbsoluteFile());
            logs.put("logs", jsonArray);

            Log.d(TAG, "----> Envoie des logs au serveur");
            MobileToolkit.afficheToast(this, "Envoie des logs au serveur", Toast.LENGTH_SHORT);
            WSServiceLogipol wsServiceLogipolLog = new WSServiceLogipol(this,"sendLog");
            wsServiceLogipolLog.uploadLog(logs);
            response = wsServiceLogipolLog.execute();
            // Code 0 is treated as success; any other code shows the error toast.
            if (response.getCode() == 0)
                MobileToolkit.afficheToast(this, "Logs envoyé", Toast.LENGTH_LONG);
            else
                MobileToolkit.afficheToast(this, "Erreur lors de l'envoi des logs", Toast.LENGTH_LONG);

        }
        catch (IOException ioe)
        {
            Log.d(TAG,"----> "+ioe.getMessage());
            ioe.printStackTrace();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            // Restores the interrupt status after waitFor was interrupted; the log upload is then
            // skipped.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Nothing is inflated, so this screen shows no menu items, and the item handler below
        // consumes any selection.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return true;
    }
}
