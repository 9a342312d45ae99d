/*
 * Lets the agent draw a signature on a pad over the current fiche descriptive, turns the shared
 * fiche into a JSON payload and either sends it to the web service or, when there is no
 * connection, writes it to the offline directory. The fiche lives in the static
 * BlockData.ficheDescriptiveFourriere, which this activity reads, updates with the captured
 * signature and date, and sets to null once a send or save is confirmed. The pad is built by
 * activeDessin in runnables posted to the signature layout. Validation captures the pad into the
 * fiche and then calls genereJsonFicheDescriptive, which calls transformePhoto and encodePhoto for
 * each image. An online send is asynchronous: CallbackInterne receives the answer for step 1 and
 * closes the progress dialog opened before the call.
 */
package com.telroren.logipol.android.activites;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.FicheDescriptiveFourriere;
import com.telroren.logipol.android.traitement.BaseActivityV5;
import com.telroren.logipol.android.util.Connectivity;
import com.telroren.logipol.android.util.FileUtil;
import com.telroren.logipol.android.util.PhotoToolkit;
import com.telroren.logipol.android.util.SketchSheetView;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.android.util.WSCallback;
import com.telroren.logipol.mobile.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FicheDescriptiveSignatureAgentActivity extends BaseActivityV5 {

    private Toolbar toolbar;
    /**
     * Pad returned by activeDessin; it stays null until the runnable posted in onCreate has run,
     * so validation and onSaveInstanceState both check it before capturing.
     */
    private View drawingViewAgent;

    private RelativeLayout rlSignatureAgent;
    private ImageButton btnReload;
    private Button btnValider;
    /**
     * Time of the agent's latest touch on the signature area; a reset sets it back to null, and it
     * is copied into the fiche only when the pad exists at validation.
     */
    private Date dateSignature = null;

    private static final String TAG = "V5_FICHE_DESC_SIGN";

    /**
     * Opened just before putFicheDescriptive and dismissed in CallbackInterne.onResultWS; the
     * offline path never creates it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fiche_descriptive_signature_agent);

        // The toolbar id comes from the com.telroren.logipol.android R class, while the other
        // views use com.telroren.logipol.mobile.R.
        toolbar = findViewById(com.telroren.logipol.android.R.id.toolbar);
        rlSignatureAgent = findViewById(R.id.layout_signature_agent);
        btnReload = findViewById(R.id.btn_reload);
        btnValider = findViewById(R.id.btn_valide);

        setSupportActionBar(toolbar);
        // Enables the up arrow that onOptionsItemSelected handles as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FicheDescriptiveSignatureAgentActivity.this);
                builder.setMessage("Réinitialiser la signature ?");
                builder.setIcon(ContextCompat.getDrawable(FicheDescriptiveSignatureAgentActivity.this.getApplicationContext(), android.R.drawable.ic_dialog_info));
                builder.setCancelable(true);

                builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Without a new touch after the reset, the fiche is sent with no agent
                        // signature date.
                        dateSignature = null;
                        // Rebuilds the pad from getSignatureAgentOriginale, so a reset goes back
                        // to the original signature rather than to the last captured one.
                        rlSignatureAgent.post(new Runnable() {
                            @Override
                            public void run() {
                                drawingViewAgent = activeDessin(rlSignatureAgent, BlockData.ficheDescriptiveFourriere.getSignatureAgentOriginale());
                            }
                        });
                        dialogInterface.cancel();
                    }
                });

                builder.setNegativeButton("Non", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

        btnValider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the pad has not been built yet, the fiche keeps the signature and date it
                // already holds.
                if (drawingViewAgent != null) {
                    // Captures the pad at its on-screen pixel size; transformePhoto later rescales
                    // it to 250x100 for the payload.
                    Bitmap bitmap = PhotoToolkit.loadBitmapFromView(drawingViewAgent, drawingViewAgent.getWidth(), drawingViewAgent.getHeight());
                    BlockData.ficheDescriptiveFourriere.setSignatureAgent(bitmap);
                    BlockData.ficheDescriptiveFourriere.setDateSignatureAgent(dateSignature);
                }

                // The payload is built from the shared fiche after the capture, so it carries the
                // new signature; a fiche version other than 1 or 2 gives an empty object.
                JSONObject json = genereJsonFicheDescriptive(BlockData.ficheDescriptiveFourriere);
                if (Constants.EN_DEV) {
                    try {
                        Log.d(TAG, "onClick: " + json.toString(3));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Online path: the result arrives asynchronously in CallbackInterne, so nothing
                // after putFicheDescriptive waits for it.
                if (Connectivity.isConnected(FicheDescriptiveSignatureAgentActivity.this)) {
                    progressDialog = V5Toolkit.afficheProgressDialog(FicheDescriptiveSignatureAgentActivity.this, "Envoi de la fiche descriptive ...");
                    // Step 1 must match STEP_FICHE_DESCRIPTIVE in CallbackInterne, or the response
                    // is ignored by its switch.
                    Constants.WS_LOGIPOL.setCallback(new CallbackInterne(), 1);
                    Constants.WS_LOGIPOL.putFicheDescriptive(json);
                } else {

                    try {
                        // génération du nom du fichier
                        String filename = "fd" + (new Date()).getTime();
                        String filepath = Constants.DIR_OFFLINE + "/" + filename + ".fd";
                        File file = new File(filepath);

                        FileUtil.serializeJSON(file, json);  // serialization et enregistrement dans le répertoire Constants.DIR_OFFLINE

                        AlertDialog.Builder builder = new AlertDialog.Builder(FicheDescriptiveSignatureAgentActivity.this);
                        builder.setTitle("Fiche descriptive sauvegardée")
                                .setIcon(ContextCompat.getDrawable(FicheDescriptiveSignatureAgentActivity.this, (R.drawable.ok_small)))
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Clears the fiche, restarts MainActivity as a fresh task,
                                        // then opens the vehicle screen on top of it.
                                        BlockData.ficheDescriptiveFourriere = null;
                                        Intent intent = new Intent(FicheDescriptiveSignatureAgentActivity.this, MainActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);

                                        intent = new Intent(FicheDescriptiveSignatureAgentActivity.this, FicheVehiculeActivity.class);
                                        // ficheFourriereEnCours is read here before it is set to
                                        // null below, so the vehicle screen still receives it.
                                        intent.putExtra("vehicule", BlockData.ficheFourriereEnCours);
                                        startActivity(intent);

                                        BlockData.ficheFourriereEnCours = null;

                                        finish();
                                    }
                                });

                        // Skips the dialog when the activity is already finishing, since a dialog
                        // cannot be shown for a closing window.
                        if (!isFinishing()) {
                            builder.create().show();
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        // The fiche stays in BlockData after a failed write, so the agent can
                        // press validate again.
                        V5Toolkit.afficheAlertDialog("Impossible de sauvegarder la fiche descriptive, veuillez réessayer", FicheDescriptiveSignatureAgentActivity.this, R.drawable.error);
                    }
                }
            }
        });

        // Posted so that the pad is built after onCreate returns. It starts from
        // getSignatureAgent, which onSaveInstanceState keeps up to date, so strokes survive a
        // recreation.
        rlSignatureAgent.post(new Runnable() {
            @Override
            public void run() {
                drawingViewAgent = activeDessin(rlSignatureAgent, BlockData.ficheDescriptiveFourriere.getSignatureAgent());
            }
        });
    }

    /**
     * Utilisation de la bibliothèque de dessin afin de mettre à disposition de l'utilisateur une zone de saisie de sa signature
     *
     * @param relativeLayout le layout où doit être placé la zone de dessin
     * @return l'objet correspondant à la zone de dessin ajoutée au relativeLayout
     */
    private View activeDessin(RelativeLayout relativeLayout, Bitmap loadFromImg) {
        // The pad is added to the given layout and raised to the front. The colour resource and
        // the value 10 go to SketchSheetView unchanged.
        View view = new SketchSheetView(this, relativeLayout, R.color.blackText, 10);
        relativeLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        relativeLayout.bringToFront();

        relativeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Each touch overwrites the time, so the date kept is that of the latest touch;
                // returning false leaves the event unconsumed.
                dateSignature = new Date();
                return false;
            }
        });

        // With an existing image, the pad shows it as its background and the layout is resized to
        // the image's proportions at full screen width.
        if (loadFromImg != null) {
            view.setBackground(new BitmapDrawable(getResources(), loadFromImg));
            int imageWidth = loadFromImg.getWidth();
            int imageHeight = loadFromImg.getHeight();
            // The cast avoids integer division: an image of 500x200 gives 0.4 here rather than 0,
            // and with a screen width of 1080 the layout gets a height of 432.
            final double ratioScreenShot = imageHeight / (double) imageWidth;
            final int estimatedHeight = (int) (ratioScreenShot * V5Toolkit.getScreenWidth(this));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, estimatedHeight);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            relativeLayout.setLayoutParams(lp);
        }

        // Small inner padding on the pad, set after any background has been applied.
        view.setPadding(4, 4, 4, 4);
        return view;
    }

    /**
     * Sauvegarde de la signature en cours
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Captures the current strokes into the shared fiche, because the pad is rebuilt from
        // getSignatureAgent() in onCreate. Nothing is captured if drawingViewAgent has not been
        // created yet.
        if (drawingViewAgent != null) {
            Bitmap bitmap = PhotoToolkit.loadBitmapFromView(drawingViewAgent, drawingViewAgent.getWidth(), drawingViewAgent.getHeight());
            BlockData.ficheDescriptiveFourriere.setSignatureAgent(bitmap);
        }
    }

    /**
     * Gestion du clic de l'utilisateur sur le bouton retour de la toolbar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finish() closes the screen without sending or saving anything; the captured strokes
            // are not written to the fiche.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the request body as {"fiche": id, "ficheDescriptive": {...}}. Version 1 sends the
     * state as a flat id. Version 2 sends it as an object whose flags depend on that id, and adds
     * the driver's signature and its date.
     */
    private JSONObject genereJsonFicheDescriptive(FicheDescriptiveFourriere ficheDescriptive) {
        JSONObject json = new JSONObject();

        try {
            if (ficheDescriptive.getVersionFiche() == 1) {
                json.put("fiche", ficheDescriptive.getIdFiche());

                JSONObject fdJson = new JSONObject();
                json.put("ficheDescriptive", fdJson);
                fdJson.put("version", ficheDescriptive.getVersionFiche());
                fdJson.put("etat", ficheDescriptive.getEtat().getId());
                fdJson.put("km", ficheDescriptive.getKilometrage());
                fdJson.put("systemeGPS", ficheDescriptive.getSystemeGPS());
                fdJson.put("autoradio", ficheDescriptive.getAutoradio());
                fdJson.put("autres", ficheDescriptive.getAutres());
                fdJson.put("galerie", ficheDescriptive.isbGalerie());
                fdJson.put("batterie", ficheDescriptive.isbBatterie());
                fdJson.put("cle", ficheDescriptive.isbClesContact());
                fdJson.put("assurance", ficheDescriptive.isbAssurance());
                fdJson.put("portes", ficheDescriptive.isbPortes());
                fdJson.put("coffre", ficheDescriptive.isbCoffre());
                fdJson.put("roues", ficheDescriptive.getNbRoues());

                JSONObject imagesJson = new JSONObject();
                fdJson.put("images", imagesJson);
                // Vehicle photos are scaled to 150x150 in colour, and signatures to 250x100 in
                // monochrome.
                imagesJson.put("imageAvant", transformePhoto(ficheDescriptive.getVoitureAvant(), false, 150, 150));
                imagesJson.put("imageArriere", transformePhoto(ficheDescriptive.getVoitureArriere(), false, 150, 150));
                imagesJson.put("signatureAgent", transformePhoto(ficheDescriptive.getSignatureAgent(), true, 250, 100));
                imagesJson.put("signatureFourriere", transformePhoto(ficheDescriptive.getSignatureFourriere(), true, 250, 100));

                // Android's JSONObject.put removes a key whose value is null, so a missing date,
                // or a missing image from transformePhoto, leaves that key out of the payload.
                imagesJson.put("dateSignatureAgent", ficheDescriptive.getDateSignatureAgent() != null ? Constants.DATE_TIME_FORMAT_JSON.format(ficheDescriptive.getDateSignatureAgent()) : null);
                imagesJson.put("dateSignatureFourriere", ficheDescriptive.getDateSignatureFourriere() != null ? Constants.DATE_TIME_FORMAT_JSON.format(ficheDescriptive.getDateSignatureFourriere()) : null);
                fdJson.put("nuit", ficheDescriptive.isbNuit());
                fdJson.put("pluie", ficheDescriptive.isbPluie());
                fdJson.put("neige", ficheDescriptive.isbNeige());
                fdJson.put("observations", ficheDescriptive.getObservations());
            } else if (ficheDescriptive.getVersionFiche() == 2) {
                json.put("fiche", ficheDescriptive.getIdFiche());

                JSONObject fdJson = new JSONObject();
                json.put("ficheDescriptive", fdJson);
                fdJson.put("version", ficheDescriptive.getVersionFiche());

                JSONObject etatJson = new JSONObject();
                fdJson.put("etat", etatJson);
                // The state id is text that must parse as an integer; a NumberFormatException is
                // not caught by the JSONException handler below.
                etatJson.put("etat", Integer.parseInt(ficheDescriptive.getEtat().getId()));
                // Id "1" adds two flags and id "2" adds eight; any other id sends only the numeric
                // state.
                if (ficheDescriptive.getEtat().getId().equals("1")) {
                    etatJson.put("defautCT", ficheDescriptive.isbDefautCt());
                    etatJson.put("reparations", ficheDescriptive.isbReparations());
                } else if (ficheDescriptive.getEtat().getId().equals("2")) {
                    etatJson.put("pneumatiques", ficheDescriptive.isbPneumatiques());
                    etatJson.put("moteur", ficheDescriptive.isbMoteur());
                    etatJson.put("chassis", ficheDescriptive.isbChassis());
                    etatJson.put("organesCommande", ficheDescriptive.isbOrganesCommandes());
                    etatJson.put("brule", ficheDescriptive.isbBrule());
                    etatJson.put("immerge", ficheDescriptive.isbImmerge());
                    etatJson.put("defautsTechniques", ficheDescriptive.isbDefautsTechniques());
                    etatJson.put("nonIdentifiable", ficheDescriptive.isbNonIndentifiable());
                }

                // Version 2 sends autoradio as a boolean, while version 1 sends getAutoradio() as
                // it stands.
                fdJson.put("autoradio", ficheDescriptive.isbAutoradio());
                fdJson.put("telephone", ficheDescriptive.isbTelephone());
                fdJson.put("cb", ficheDescriptive.isbCb());
                fdJson.put("portes", ficheDescriptive.isbPortes());
                fdJson.put("coffre", ficheDescriptive.isbCoffre());
                fdJson.put("antennes", ficheDescriptive.getNbAntennes());
                fdJson.put("objetsVisibles", ficheDescriptive.getObjetsVisibles());

                fdJson.put("nuit", ficheDescriptive.isbNuit());
                fdJson.put("pluie", ficheDescriptive.isbPluie());
                fdJson.put("neige", ficheDescriptive.isbNeige());
                fdJson.put("observations", ficheDescriptive.getObservations());

                JSONObject imagesJson = new JSONObject();
                fdJson.put("images", imagesJson);
                imagesJson.put("imageAvant", transformePhoto(ficheDescriptive.getVoitureAvant(), false, 150, 150));
                imagesJson.put("imageArriere", transformePhoto(ficheDescriptive.getVoitureArriere(), false, 150, 150));
                imagesJson.put("signatureAgent", transformePhoto(ficheDescriptive.getSignatureAgent(), true, 250, 100));
                imagesJson.put("signatureFourriere", transformePhoto(ficheDescriptive.getSignatureFourriere(), true, 250, 100));
                // The driver's signature and its date exist only in the version 2 payload.
                imagesJson.put("signatureConducteur", transformePhoto(ficheDescriptive.getSignatureConducteur(), true, 250, 100));

                imagesJson.put("dateSignatureAgent", ficheDescriptive.getDateSignatureAgent() != null ? Constants.DATE_TIME_FORMAT_JSON.format(ficheDescriptive.getDateSignatureAgent()) : null);
                imagesJson.put("dateSignatureFourriere", ficheDescriptive.getDateSignatureFourriere() != null ? Constants.DATE_TIME_FORMAT_JSON.format(ficheDescriptive.getDateSignatureFourriere()) : null);
                imagesJson.put("dateSignatureConducteur", ficheDescriptive.getDateSignatureConducteur() != null ? Constants.DATE_TIME_FORMAT_JSON.format(ficheDescriptive.getDateSignatureConducteur()) : null);
            }

        } catch (JSONException e) {
            // On a JSONException the object is returned with whatever keys were set before the
            // failure.
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Redimensionne le Bitmap reçu (et le passe en monochrome si demandé) puis l'encode au format png en chaine de caractère (en base64) selon le format accepté par l'API
     */
    private String transformePhoto(final Bitmap bitmap, final boolean bNB, final int width, final int height) {
        // A missing image gives null, which makes the caller's put drop the key.
        if (bitmap == null) {
            return null;
        }
        // The image is forced to exactly width x height without keeping its aspect ratio, and with
        // filtering turned off.
        Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, width, height, false);
        if (bNB) {
            // Only signatures go through the monochrome conversion, as the bNB flag requests.
            bitmapResized = PhotoToolkit.bmpToMonochrome(bitmapResized);
        }
        Log.d(TAG, "transformePhoto: " + bitmapResized.getWidth() + " / " + bitmapResized.getHeight());
        return encodePhoto(bitmapResized);
    }

    /**
     * Encodage de l'image fournie au format base64 sur la base d'un flux ByteArrayOutputStream
     */
    private String encodePhoto(final Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 0 is ignored by the compressor.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream); // conversion en png
        // Builds a data URI; Base64.DEFAULT inserts line breaks in long output.
        String encodeImage = "data:image/png;base64," + Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
        return encodeImage;
    }

    /**
     * Web service callback registered with WS_LOGIPOL before each send; it reads the
     * progressDialog of the outer activity.
     */
    private class CallbackInterne implements WSCallback {

        /**
         * Step number passed to setCallback when the fiche is sent.
         */
        private final int STEP_FICHE_DESCRIPTIVE = 1;

        @Override
        public void onResultWS(final int step, JSONObject response) {
            try {
                // The full response is logged on every call, unlike the request, which is logged
                // only when EN_DEV is set.
                Log.d(TAG, "onResultWS " + step + ": " + response.toString(3));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            switch (step) {
                case STEP_FICHE_DESCRIPTIVE:
                    // The dialog is closed before the response is checked, so it goes away on both
                    // success and error.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (response.has("errors") || response.has("error")) {
                        if (response.has("errors")) {

                            // Each entry of the "errors" array with codeRetour "403" opens the
                            // login screen in reconnection mode.
                            JSONArray errorsObj = response.optJSONArray("errors");
                            for (int i = 0; i < errorsObj.length(); i++) {
                                JSONObject errorObj = errorsObj.optJSONObject(i);
                                if (errorObj != null && errorObj.has("codeRetour")) {
                                    String codeRetour = errorObj.optString("codeRetour");
                                    if (codeRetour.equals("403")) {
                                        Intent intent = new Intent(FicheDescriptiveSignatureAgentActivity.this, LoginActivity.class);
                                        intent.putExtra("reconnexion", true);
                                        startActivity(intent);
                                    }
                                }
                            }
                            // The error alert is shown even when a login screen has just been
                            // started.
                            V5Toolkit.afficheAlertDialog("Impossible d'envoyer la fiche descriptive, veuillez réessayer", FicheDescriptiveSignatureAgentActivity.this, R.drawable.error);
                        } else if (response.has("error")) {
                            String errorCode = response.optString("error");
                            // A single "error" value of "100" also asks for a new login.
                            if (errorCode.equals("100")) {
                                Intent intent = new Intent(FicheDescriptiveSignatureAgentActivity.this, LoginActivity.class);
                                intent.putExtra("reconnexion", true);
                                startActivity(intent);
                            }
                            V5Toolkit.afficheAlertDialog("Impossible d'envoyer la fiche descriptive, veuillez réessayer", FicheDescriptiveSignatureAgentActivity.this, R.drawable.error);
                        } else {
                            V5Toolkit.afficheAlertDialog("Impossible d'envoyer la fiche descriptive", FicheDescriptiveSignatureAgentActivity.this, R.drawable.error);
                        }

                        // Returning here leaves the fiche in BlockData, so a retry sends the same
                        // data.
                        return;
                    } else { // tout est ok
                        // rafraîchissement des listes de véhicules
                        Constants.rafraichirVehicules = true;

                        AlertDialog.Builder builder = new AlertDialog.Builder(FicheDescriptiveSignatureAgentActivity.this);
                        builder.setTitle("Fiche descriptive envoyée")
                                .setIcon(ContextCompat.getDrawable(FicheDescriptiveSignatureAgentActivity.this, (R.drawable.ok_small)))
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The fiche is cleared only after the agent acknowledges.
                                        // MainActivity then starts in a new cleared task with the
                                        // "_FOURRIERE_" redirection extra, which closes this
                                        // screen.
                                        BlockData.ficheDescriptiveFourriere = null;
                                        Intent intent = new Intent(FicheDescriptiveSignatureAgentActivity.this, MainActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        intent.putExtra("redirige", "_FOURRIERE_");
                                        startActivity(intent);
                                    }
                                });

                        // Same guard as the offline dialog: the confirmation is skipped when the
                        // activity is finishing.
                        if (!isFinishing()) {
                            builder.create().show();
                        }
                    }
                    break;
            }
        }
    }
}
