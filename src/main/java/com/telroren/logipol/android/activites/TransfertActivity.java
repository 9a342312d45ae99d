/*
 * Uploads records saved on the device while offline to the web service in Constants.WS_LOGIPOL,
 * one file at a time, and deletes each local file once the service accepts it. The files are
 * listed by suffix from the offline directory when the activity instance is built.
 * determineQuoiTransferer picks the first category that still has files left, in a fixed order
 * that ends with photos. Each send method records the current file, registers the inner callback
 * with its step number and hands the parsed JSON to the service; onResultWS then advances that
 * category's counter and calls determineQuoiTransferer again, looping until nothing remains and
 * finish() closes the screen. Records whose response carries an id have that id written into their
 * matching photo files before the photos are sent.
 */
package com.telroren.logipol.android.activites;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.traitement.BaseActivityV5;
import com.telroren.logipol.android.util.FileUtil;
import com.telroren.logipol.android.util.WSCallback;
import com.telroren.logipol.mobile.R;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All arrays and counters are filled in field initializers, so each new instance, including the
 * one built by recreate(), rescans the directory and starts every counter at zero.
 */
public class TransfertActivity extends BaseActivityV5 {

    private static final String TAG = "V5_TRANSFERT";

    private Button btnReessayer;
    private Button btnRetourAccueil;

    private ProgressBar progressBarTransfert;
    private ProgressBar progressBarIndetermine;
    private TextView txtTransfert;

    /**
     * Field initializers run in declaration order, so this must stay above the getFiles calls
     * below, which read it; otherwise they would see null.
     */
    private File dirOffline = new File(Constants.DIR_OFFLINE);

    /**
     * Index of the next file to send in ris; determineQuoiTransferer treats the category as done
     * once it reaches ris.length. Each counter below pairs with the array that follows it in the
     * same way.
     */
    private int progressionRis = 0;
    /**
     * File.listFiles returns null when the directory is missing or cannot be read, which is why
     * every category test in determineQuoiTransferer checks for null; the order of the listed
     * files is not defined.
     */
    private File [] ris = getFiles(dirOffline, ".ri");

    private int progressionFFs = 0;
    private File [] fFs = getFiles(dirOffline, ".ff");

    private int progressionVDs = 0;
    private File [] vDs = getFiles(dirOffline, ".vd");

    private int progressionVEs = 0;
    private File [] vEs = getFiles(dirOffline, ".ve");

    private int progressionRVs = 0;
    private File [] rVs = getFiles(dirOffline, ".rv");

    private int progressionFDs = 0;
    private File [] fDs = getFiles(dirOffline, ".fd");

    private int progressionHPs = 0;
    private File [] hPs = getFiles(dirOffline, ".hp");

    private int progressionHEs = 0;
    private File [] hEs = getFiles(dirOffline, ".he");

    private int progressionAcs = 0;
    private File [] acs = getFiles(dirOffline, ".ac");

    private int progressionMCs = 0;
    private File [] mcs = getFiles(dirOffline, ".mc");

    private int progressionPhotos = 0;
    /**
     * Listed again by ajouteId and supprimePhotos after they rewrite or delete photo files, so it
     * matches the directory when the photos step starts.
     */
    private File [] photos = getFiles(dirOffline, ".photo");

    /**
     * One instance serves every step; the step number passed to setCallback tells it which
     * category a response belongs to.
     */
    private CallbackInterne callback = new CallbackInterne();

    /**
     * Name of the file being sent with its suffix removed, used as the prefix that links photo
     * files to their record; for example 42.ri gives 42, which startsWith matches against
     * 42_1.photo.
     */
    private String nomFichierEnCours = null;
    /**
     * The file whose response is awaited; the callback deletes it when the response has no errors.
     */
    private File fichierEnCours = null;

    /**
     * Incremented each time a file cannot be read as JSON and is discarded.
     */
    private int nbErreurs = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_transfert);

        progressBarTransfert = findViewById(R.id.progressbar_transfert);
        progressBarIndetermine = findViewById(R.id.progressbar_transfert_indertemine);
        txtTransfert = findViewById(R.id.txt_progression_transfert);
        btnRetourAccueil = findViewById(R.id.btn_retour_accueil);
        btnReessayer = findViewById(R.id.btn_reessayer);

        btnReessayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // recreate() builds a fresh instance, so files still on disk, including those the
                // service answered with errors, are listed again and retried from the start.
                recreate();
            }
        });

        btnRetourAccueil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Starts the chain: the first send happens during onCreate, and later sends are triggered
        // from the service callback.
        determineQuoiTransferer();
    }

    /**
     * Takes the first category whose counter is below its array length. For example, with two .ri
     * files and no .ff file, once both identity records are answered progressionRis is 2, the
     * first test fails and the scan moves on to the next category. Photos come last so that ids
     * added by ajouteId are already in them when they are sent. When every category is exhausted,
     * the activity finishes.
     */
    private void determineQuoiTransferer() {

        if (ris != null && ris.length > 0 && progressionRis < ris.length) {
            Log.d(TAG, "determineQuoiTransferer: ris");
            txtTransfert.setText("Transfert des recueils d'identités");
            // The bar is rescaled for each category, so it shows progress within the current
            // category only, not across the whole transfer.
            progressBarTransfert.setMax(this.ris.length);
            progressBarTransfert.setProgress(progressionRis);
            sendRis();
        } else if (fFs != null && fFs.length > 0 && progressionFFs < fFs.length) {
            Log.d(TAG, "determineQuoiTransferer: fFs");
            txtTransfert.setText("Transfert des fiches fourrière");
            progressBarTransfert.setMax(this.fFs.length);
            progressBarTransfert.setProgress(progressionFFs);
            sendFFs();
        } else if (vDs != null && vDs.length > 0 && progressionVDs < vDs.length) {
            Log.d(TAG, "determineQuoiTransferer: vDs");
            txtTransfert.setText("Transfert des déplacements de véhicules");
            progressBarTransfert.setMax(this.vDs.length);
            progressBarTransfert.setProgress(progressionVDs);
            sendVDs();
        } else if (vEs != null && vEs.length > 0 && progressionVEs < vEs.length) {
            Log.d(TAG, "determineQuoiTransferer: vEs");
            txtTransfert.setText("Transfert des enlèvements de véhicules");
            progressBarTransfert.setMax(this.vEs.length);
            progressBarTransfert.setProgress(progressionVEs);
            sendVEs();
        } else if (rVs != null && rVs.length > 0 && progressionRVs < rVs.length) {
            Log.d(TAG, "determineQuoiTransferer: rVs");
            txtTransfert.setText("Transfert des relevés de valves");
            progressBarTransfert.setMax(this.rVs.length);
            progressBarTransfert.setProgress(progressionRVs);
            sendRVs();
        } else if (fDs != null && fDs.length > 0 && progressionFDs < fDs.length) {
            Log.d(TAG, "determineQuoiTransferer: fDs");
            txtTransfert.setText("Transfert des fiches descriptives");
            progressBarTransfert.setMax(this.fDs.length);
            progressBarTransfert.setProgress(progressionFDs);
            sendFDs();
        } else if (hPs != null && hPs.length > 0 && progressionHPs < hPs.length) {
            Log.d(TAG, "determineQuoiTransferer: hPs");
            txtTransfert.setText("Transfert des passages OTV");
            progressBarTransfert.setMax(this.hPs.length);
            progressBarTransfert.setProgress(progressionHPs);
            sendHPs();
        } else if (hEs != null && hEs.length > 0 && progressionHEs < hEs.length) {
            Log.d(TAG, "determineQuoiTransferer: hEs");
            txtTransfert.setText("Transfert des événements OTV");
            progressBarTransfert.setMax(this.hEs.length);
            progressBarTransfert.setProgress(progressionHEs);
            sendHEs();
        } else if (acs != null && acs.length > 0 && progressionAcs < acs.length) {
            Log.d(TAG, "determineQuoiTransferer: acs");
            txtTransfert.setText("Transfert des activités");
            progressBarTransfert.setMax(this.acs.length);
            progressBarTransfert.setProgress(progressionAcs);
            sendAcs();
        } else if (mcs != null && mcs.length > 0 && progressionMCs < mcs.length) {
            Log.d(TAG, "determineQuoiTransferer: mcs");
            txtTransfert.setText("Transfert des mains courantes");
            progressBarTransfert.setMax(this.mcs.length);
            progressBarTransfert.setProgress(progressionMCs);
            sendMCs();
        } else if (photos != null && photos.length > 0 && progressionPhotos < photos.length) {
            Log.d(TAG, "determineQuoiTransferer: photos");
            txtTransfert.setText("Transfert des photos");
            progressBarTransfert.setMax(this.photos.length);
            progressBarTransfert.setProgress(progressionPhotos);
            sendPhotos();
        } else {
            finish();
        }
    }

    /**
     * Sends ris[progressionRis]. The index is advanced only by the callback or by the failure
     * branch, so the next file is sent only after this one is answered or discarded.
     */
    private void sendRis() {

        nomFichierEnCours = ris[progressionRis].getName()
                .replace(".ri", "");

        fichierEnCours = ris[progressionRis];
        // The step must be registered before the request so that the response is routed to the
        // STEP_RI branch of the callback.
        Constants.WS_LOGIPOL.setCallback(callback, callback.STEP_RI);

        try {
            // The file is parsed before the call; if it cannot be read or parsed, the catch below
            // handles it and the service is never called.
            Constants.WS_LOGIPOL.putReleve(FileUtil.deserializeJSON(fichierEnCours));
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            // An unreadable file is deleted rather than retried, and its photos are removed too,
            // since without the record they have no id to receive.
            if (fichierEnCours != null) { fichierEnCours.delete(); }
            nbErreurs++;
            supprimePhotos(nomFichierEnCours);
            progressionRis++;
            // Moves straight on to the next file; several unreadable files in a row add one stack
            // level each through this recursion.
            determineQuoiTransferer();
        }
    }

    /**
     * Same sequence as sendRis for .ff files; photos of an unreadable fiche are deleted as well.
     */
    private void sendFFs() {
        nomFichierEnCours = fFs[progressionFFs].getName()
                .replace(".ff", "");
        fichierEnCours = fFs[progressionFFs];
        Constants.WS_LOGIPOL.setCallback(callback, callback.STEP_FF);

        try {
            Constants.WS_LOGIPOL.putFiche(FileUtil.deserializeJSON(fichierEnCours));
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            if (fichierEnCours != null) { fichierEnCours.delete(); }
            nbErreurs++;
            supprimePhotos(nomFichierEnCours);
            progressionFFs++;
            determineQuoiTransferer();
        }
    }

    /**
     * Same sequence for .vd files; this category's failure branch deletes only the file itself and
     * leaves photos alone.
     */
    private void sendVDs() {
        nomFichierEnCours = vDs[progressionVDs].getName()
                .replace(".vd", "");
        fichierEnCours = vDs[progressionVDs];
        Constants.WS_LOGIPOL.setCallback(callback, callback.STEP_VD);

        try {
            Constants.WS_LOGIPOL.putDeplacement(FileUtil.deserializeJSON(fichierEnCours));
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            if (fichierEnCours != null) { fichierEnCours.delete(); }
            nbErreurs++;
            progressionVDs++;
            determineQuoiTransferer();
        }
    }

    /**
     * Same sequence for .ve files, with no photo handling on failure.
     */
    private void sendVEs() {
        nomFichierEnCours = vEs[progressionVEs].getName()
                .replace(".ve", "");
        fichierEnCours = vEs[progressionVEs];
        Constants.WS_LOGIPOL.setCallback(callback, callback.STEP_VE);

        try {
            Constants.WS_LOGIPOL.putEnlevement(FileUtil.deserializeJSON(fichierEnCours));
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            if (fichierEnCours != null) { fichierEnCours.delete(); }
            nbErreurs++;
            progressionVEs++;
            determineQuoiTransferer();
        }
    }

    /**
     * Same sequence for .rv files, with no photo handling on failure.
     */
    private void sendRVs() {
        nomFichierEnCours = rVs[progressionRVs].getName()
                .replace(".rv", "");
        fichierEnCours = rVs[progressionRVs];
        Constants.WS_LOGIPOL.setCallback(callback, callback.STEP_RV);

        try {
            Constants.WS_LOGIPOL.putValves(FileUtil.deserializeJSON(fichierEnCours));
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            if (fichierEnCours != null) { fichierEnCours.delete(); }
            nbErreurs++;
            progressionRVs++;
            determineQuoiTransferer();
        }
    }

    /**
     * Same sequence for .fd files, with no photo handling on failure.
     */
    private void sendFDs() {
        nomFichierEnCours = fDs[progressionFDs].getName()
                .replace(".fd", "");

        fichierEnCours = fDs[progressionFDs];
        Constants.WS_LOGIPOL.setCallback(callback, callback.STEP_FD);

        try {
            Constants.WS_LOGIPOL.putFicheDescriptive(FileUtil.deserializeJSON(fichierEnCours));
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            if (fichierEnCours != null) { fichierEnCours.delete(); }
            nbErreurs++;
            progressionFDs++;
            determineQuoiTransferer();
        }
    }

    /**
     * Same sequence for .hp files, with no photo handling on failure.
     */
    private void sendHPs() {
        nomFichierEnCours = hPs[progressionHPs].getName()
                .replace(".hp", "");

        fichierEnCours = hPs[progressionHPs];
        Constants.WS_LOGIPOL.setCallback(callback, callback.STEP_HP);

        try {
            Constants.WS_LOGIPOL.putPassage(FileUtil.deserializeJSON(fichierEnCours));
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            if (fichierEnCours != null) { fichierEnCours.delete(); }
            nbErreurs++;
            progressionHPs++;
            determineQuoiTransferer();
        }
    }

    /**
     * Same sequence for .he files. They go through putPassage like .hp files, but with STEP_HE, so
     * the callback advances progressionHEs.
     */
    private void sendHEs() {
        nomFichierEnCours = hEs[progressionHEs].getName()
                .replace(".he", "");

        fichierEnCours = hEs[progressionHEs];
        Constants.WS_LOGIPOL.setCallback(callback, callback.STEP_HE);

        try {
            Constants.WS_LOGIPOL.putPassage(FileUtil.deserializeJSON(fichierEnCours));
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            if (fichierEnCours != null) { fichierEnCours.delete(); }
            nbErreurs++;
            progressionHEs++;
            determineQuoiTransferer();
        }
    }

    /**
     * Same sequence for .ac files, with no photo handling on failure.
     */
    private void sendAcs() {

        nomFichierEnCours = acs[progressionAcs].getName()
                .replace(".ac", "");

        fichierEnCours = acs[progressionAcs];
        Constants.WS_LOGIPOL.setCallback(callback, callback.STEP_AC);

        try {
            Constants.WS_LOGIPOL.putActivite(FileUtil.deserializeJSON(fichierEnCours));
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            if (fichierEnCours != null) { fichierEnCours.delete(); }
            nbErreurs++;
            progressionAcs++;
            determineQuoiTransferer();
        }
    }

    /**
     * Same sequence for .mc files; like sendRis and sendFFs, the failure branch also deletes the
     * linked photos.
     */
    private void sendMCs() {

        nomFichierEnCours = mcs[progressionMCs].getName()
                .replace(".mc", "");

        fichierEnCours = mcs[progressionMCs];
        Constants.WS_LOGIPOL.setCallback(callback, callback.STEP_MC);

        try {
            Constants.WS_LOGIPOL.putMc(FileUtil.deserializeJSON(fichierEnCours));
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            if (fichierEnCours != null) { fichierEnCours.delete(); }
            nbErreurs++;
            supprimePhotos(nomFichierEnCours);
            progressionMCs++;
            determineQuoiTransferer();
        }
    }

    /**
     * Sends a photo file, which by now holds any idObjet merged in by ajouteId; an unreadable
     * photo is simply dropped.
     */
    private void sendPhotos() {

        nomFichierEnCours = photos[progressionPhotos].getName()
                .replace(".photo", "");

        fichierEnCours = photos[progressionPhotos];
        Constants.WS_LOGIPOL.setCallback(callback, callback.STEP_PHOTOS);

        try {
            Constants.WS_LOGIPOL.putDocument(FileUtil.deserializeJSON(fichierEnCours));
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            if (fichierEnCours != null) { fichierEnCours.delete(); }
            nbErreurs++;
            progressionPhotos++;
            determineQuoiTransferer();
        }
    }

    /**
     * Writes the server id of the record just sent into each photo file whose name starts with the
     * record's base name, under the key idObjet, and saves the file again. A photo that cannot be
     * read or rewritten is deleted.
     */
    private void ajouteId(String nomFichier, String id) {
        for (File f : photos) {
            Log.d(TAG, "ajouteId: " + f.getName() + " / " + nomFichier);
            if (f.getName().startsWith(nomFichier)) {

                try {
                    JSONObject jsonPhoto = FileUtil.deserializeJSON(f);
                    jsonPhoto.put("idObjet", id);
                    FileUtil.serializeJSON(f, jsonPhoto);
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    f.delete();
                }
            }

            // Reassigning photos inside the loop does not change the iteration, because the
            // enhanced for loop evaluated the array once; the new listing only matters for later
            // uses.
            photos = getFiles(dirOffline, ".photo");
        }
    }

    /**
     * Deletes every photo whose name starts with the given base name, then lists the directory
     * again so the deleted files are not offered at the photos step.
     */
    private void supprimePhotos(String nomFichier) {
        for (File f : photos) {
            if (f.getName().startsWith(nomFichier)) {
                f.delete();
            }
            photos = getFiles(dirOffline, ".photo");
        }
    }

    /**
     * Lists the files of the given directory whose names end with the suffix; the parameter hides
     * the field of the same name.
     */
    private File[] getFiles(File dirOffline, final String suffix) {
        return dirOffline.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.endsWith(suffix);
            }
        });
    }

    /**
     * Receives each service response. For each step it deletes the sent file on success, advances
     * the matching counter and asks for the next file.
     */
    private class CallbackInterne implements WSCallback {

        /**
         * Step numbers handed to setCallback and returned as i in onResultWS; the values must stay
         * distinct, since the branches below are chosen by equality.
         */
        private final int STEP_RI = 1;
        private final int STEP_PHOTOS = 2;
        private final int STEP_FF = 3;
        private final int STEP_VD = 4;
        private final int STEP_VE = 5;
        private final int STEP_RV = 6;
        private final int STEP_FD = 7;
        private final int STEP_HP = 8;
        private final int STEP_HE = 9;
        private final int STEP_AC = 10;
        private final int STEP_MC = 11;

        /**
         * A response with a top-level error key skips every step branch, so no counter moves, no
         * next file is sent from here and the file stays on disk.
         */
        @Override
        public void onResultWS(int i, JSONObject jsonObject) {
            try {
                // toString(3) indents the JSON by three spaces; it is used for the log only.
                Log.d(TAG, "onResultWS: " + i + " : " + jsonObject.toString(3));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Erreur
            if (jsonObject.has("error")) {
                // Code 100 opens LoginActivity with the reconnexion extra set to true; other error
                // codes lead to no action here.
                if (jsonObject.optString("error").equals("100")) {

                    // On a été déconnecté entre temps, on log à nouveau
                    Intent intent = new Intent(TransfertActivity.this, LoginActivity.class);
                    intent.putExtra("reconnexion", true);
                    startActivity(intent);
                }
            } else {

                // Recueil d'identité
                if (i == STEP_RI) {
                    // Succès
                    if (!jsonObject.has("errors") && !jsonObject.has("error")) {
                        // The id is read from the top level of the response; optString yields an
                        // empty string when it is absent. Main courante responses nest it under
                        // mainCourante instead.
                        String id = jsonObject.optString("id");

                        /*
                        Les photos associées au recueil doivent avoir l'ID du recueil
                         */
                        ajouteId(nomFichierEnCours, id);
                        // Deleted only on success. A response carrying errors keeps the file on
                        // disk so the retry button or a later run sends it again, while the
                        // counter below still advances so the queue moves on.
                        fichierEnCours.delete();
                    }
                    // On passe au suivant
                    progressionRis++;
                    // The next send starts from inside the callback, so the whole transfer is
                    // chained through responses.
                    determineQuoiTransferer();
                }

                // Fiches fourrière
                if (i == STEP_FF) {

                    // Succès
                    if (!jsonObject.has("errors") && !jsonObject.has("error")) {
                        String id = jsonObject.optString("id");

                        /*
                        Les photos associées à la fiche doivent avoir l'ID de la fiche
                         */
                        ajouteId(nomFichierEnCours, id);
                        fichierEnCours.delete();
                    }
                    // On passe au suivant
                    progressionFFs++;
                    determineQuoiTransferer();
                }

                // Déplacement de véhicules
                if (i == STEP_VD) {

                    // Succès
                    if (!jsonObject.has("errors") && !jsonObject.has("error")) {

                        //Rien à faire
                        fichierEnCours.delete();
                    }
                    // Advanced whether or not the response had errors.
                    progressionVDs++;
                    determineQuoiTransferer();
                }

                // Enlèvement(s) de véhicule(s)
                if (i == STEP_VE) {

                    // Succès
                    if (!jsonObject.has("errors") && !jsonObject.has("error")) {

                        //Rien à faire
                        fichierEnCours.delete();
                    }
                    progressionVEs++;
                    determineQuoiTransferer();
                }

                // Relevé de valve
                if (i == STEP_RV) {

                    // Succès
                    if (!jsonObject.has("errors") && !jsonObject.has("error")) {

                        //Rien à faire
                        fichierEnCours.delete();
                    }
                    progressionRVs++;
                    determineQuoiTransferer();
                }

                // Fiche descriptive
                if (i == STEP_FD) {

                    // Succès
                    if (!jsonObject.has("errors") && !jsonObject.has("error")) {

                        //Rien à faire
                        fichierEnCours.delete();
                    }
                    progressionFDs++;
                    determineQuoiTransferer();
                }

                // Passage OTV
                if (i == STEP_HP) {

                    // Succès
                    if (!jsonObject.has("errors") && !jsonObject.has("error")) {

                        //Rien à faire
                        fichierEnCours.delete();
                    }
                    progressionHPs++;
                    determineQuoiTransferer();
                }

                // Evénement OTV
                if (i == STEP_HE) {

                    // Succès
                    if (!jsonObject.has("errors") && !jsonObject.has("error")) {

                        //Rien à faire
                        fichierEnCours.delete();
                    }
                    progressionHEs++;
                    determineQuoiTransferer();
                }

                // Activités
                if (i == STEP_AC) {

                    // Succès
                    if (!jsonObject.has("errors") && !jsonObject.has("error")) {

                        //Rien à faire
                        fichierEnCours.delete();
                    }
                    progressionAcs++;
                    determineQuoiTransferer();
                }

                // Mains courantes
                if (i == STEP_MC) {

                    // Succès
                    if (!jsonObject.has("errors") && !jsonObject.has("error")) {
                        // optJSONObject gives null when mainCourante is absent or not an object;
                        // in that case no id is copied into the photos, yet the file is still
                        // deleted.
                        JSONObject objetJSON = jsonObject.optJSONObject("mainCourante");
                        if (objetJSON != null) {
                            String id =  objetJSON.optString("id");

                            /*
                            Les photos associées à la main courante doivent avoir son ID
                             */
                            ajouteId(nomFichierEnCours, id);
                        }

                        // Deleted on success even when no id could be read, so linked photos may
                        // be sent without an idObjet.
                        fichierEnCours.delete();
                    }
                    // On passe au suivant
                    progressionMCs++;
                    determineQuoiTransferer();
                }

                // Photos
                if (i == STEP_PHOTOS) {
                    // Succès
                    if (!jsonObject.has("errors") && !jsonObject.has("error")) {
                        // A photo is removed only once accepted; rejected photos stay for a later
                        // attempt.
                        fichierEnCours.delete();
                    }
                    // On passe au suivant
                    progressionPhotos++;
                    // After the last photo this call finds no category left and finishes the
                    // activity.
                    determineQuoiTransferer();
                }
            }
        }
    }
}
