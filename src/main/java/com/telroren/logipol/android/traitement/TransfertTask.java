/*
 * Sends every file found in the photo folder to the Logipol web service, one at a time, and
 * deletes each file the service accepts. The constructor lists the folder once. doInBackground
 * posts a notification and a log line, then starts the chain in demarreTransfert. demarreTransfert
 * only sends the file at positionTransfert; the inner CallbackInterne advances that index and
 * sends the next file once a result with key 1 comes back. The chain ends in onPostExecute, which
 * reports the success count through a notification and the shared BlockData.listeLogs.
 */
package com.telroren.logipol.android.traitement;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.util.FileUtil;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.android.util.WSCallback;
import com.telroren.logipol.android.util.WSLogipol;
import com.telroren.logipol.mobile.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TransfertTask extends AsyncTask<Void, Void, Void> {

    private final static String TAG = "V5_TRANSFERT_TASK";

    private Activity activity;
    /**
     * Fixed when the task is built, so photos saved afterwards wait for the next task; null when
     * the folder does not exist or is not a directory.
     */
    private File[] listeFichiersTransfert;
    private CallbackInterne callbackInterne;
    private WSLogipol wsLogipol;

    /**
     * nbFichiersAuDepart is the file count at start, nbFichiersTransferes counts only accepted
     * files, and positionTransfert is the index of the file currently being sent.
     */
    private int nbFichiersAuDepart,
                nbFichiersTransferes,
                positionTransfert;

    public TransfertTask(Activity activity){
        this.positionTransfert = 0;
        this.nbFichiersTransferes = 0;
        this.activity = activity;
        this.listeFichiersTransfert = (new File(Constants.DIR_PHOTOS).listFiles());
        this.callbackInterne = new CallbackInterne();
        // The 1 given here has the same value as STEP_TRANSFERT, the only key handled in
        // onResultWS.
        this.wsLogipol = new WSLogipol(activity, callbackInterne, 1);
        wsLogipol.setToken(Constants.WS_LOGIPOL.getToken());
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        String             s;
        // An empty or missing folder sends nothing; nbFichiersTransferes stays 0, so onPostExecute
        // shows no notification.
        if(listeFichiersTransfert != null && listeFichiersTransfert.length > 0){
            nbFichiersAuDepart= listeFichiersTransfert.length;
            // Plural suffix: 1 file gives "1 élément", 3 files give "3 éléments".
            s= (listeFichiersTransfert.length==1)?"":"s";
            V5Toolkit.afficheNotification(activity, "Transfert des photos",
                    listeFichiersTransfert.length + " élément" + s + " à transférer", R.mipmap.ic_launcher_round_logipol_v5);
            // The log list is created here if needed, and that always happens before any file is
            // sent; the callback and onPostExecute add to it without checking for null.
            if(BlockData.listeLogs == null){
                BlockData.listeLogs = new ArrayList<>();
            }
            BlockData.listeLogs.add("Démarrage du transfert des photos, " + listeFichiersTransfert.length + " élément" + s + " à transférer");
            demarreTransfert();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);
        int                        nbFichiers;
        String                     s;
        // The end notification and the summary log appear only if at least one file was accepted.
        if(nbFichiersTransferes > 0){
            s= (nbFichiersTransferes ==1)?"":"s";
            V5Toolkit.afficheNotification(activity, "Fin du transfert",
                    nbFichiersTransferes + " élément" + s + " transféré" + s, R.mipmap.ic_launcher_round_logipol_v5);
            // Counts what is left in the folder: failed files stay, while accepted and unreadable
            // files are deleted. For example, 5 files with 3 accepted, 1 unreadable and 1 refused
            // log "3/5" and a folder size of 1.
            nbFichiers= (new File(Constants.DIR_PHOTOS)).list().length;
            BlockData.listeLogs.add("Fin du transfert du fichier, " + nbFichiersTransferes + "/" + nbFichiersAuDepart +
                         " éléments transférés, taille du dossier de photos : " + nbFichiers);
        }
        cancel(true);
    }

    /**
     * Methode de transfert au WS Logipol
     */
    private void demarreTransfert(){
        File                       file;
        JSONObject                 body;

        // Ending the chain depends on positionTransfert reaching the array length.
        if(listeFichiersTransfert != null && listeFichiersTransfert.length > 0 && positionTransfert < listeFichiersTransfert.length) {
            file = listeFichiersTransfert[positionTransfert];
            try {
                // Lecture du fichier
                body = FileUtil.deserializeJSON(file);
                // positionTransfert is not advanced here; onResultWS advances it when this file's
                // result arrives.
                wsLogipol.putDocument(body);
            }catch (JSONException | IOException e){
                e.printStackTrace();
                if(file.exists()){
                    file.delete();
                }
                positionTransfert++;
                demarreTransfert();
            }
        }else{
            onPostExecute(null);
        }
    }

    /**
     * Classe d'écoute des retours du WS Logipol
     */
    private class CallbackInterne implements WSCallback {

        /**
         * The only result key this listener acts on; other keys are logged and ignored.
         */
        private final int STEP_TRANSFERT = 1;

        @Override
        public void onResultWS(int i, JSONObject jsonObject) {
            File               lFile;

            try {
                // Indents the logged JSON by 3 spaces.
                Log.d(TAG, "onResultWS: " + i + " : " + jsonObject.toString(3));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            switch(i){
                case STEP_TRANSFERT:
                    if(positionTransfert < listeFichiersTransfert.length) {
                        lFile= listeFichiersTransfert[positionTransfert];
                        // A result counts as a success only when it has neither an "errors" nor an
                        // "error" key.
                        if(!jsonObject.has("errors") && !jsonObject.has("error")){
                            BlockData.listeLogs.add("Transfert du fichier " + lFile.getName() + " réussi");
                            if(lFile.exists()) {
                                // Only accepted files are deleted, so refused ones are tried again
                                // by a later task.
                                lFile.delete();
                            }
                            nbFichiersTransferes ++;
                        }else{
                            BlockData.listeLogs.add("Transfert du fichier " + lFile.getName() + " échoué");
                        }
                        // The index moves on after either outcome, so each file is tried once per
                        // task.
                        positionTransfert++;
                        demarreTransfert();
                    }else{
                        onPostExecute(null);
                    }
                    break;
            }
        }
    }
}
