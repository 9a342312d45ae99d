/*
 * Settings screen that shows the client code, the stay-connected choice, GPS availability and the
 * address found for the current position, list sizes, the number of stored photos and the app
 * version, and acts on taps on them. Most values are read from and written back to static fields
 * imported from Constants, which savePreferences() persists, so any change here is seen by the
 * rest of the app. Changing the client code wipes cached lists and restarts the app. Update checks
 * run through CheckVersion, which calls back into onUpdateVersion; that callback may start a
 * second, download-only CheckVersion. The GPS address comes back asynchronously through
 * ParametresCallbackInterne.
 */
package com.telroren.logipol.android.fragments;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.traitement.SharedPreferencesUtil;
import com.telroren.logipol.android.traitement.TransfertTask;
import com.telroren.logipol.android.util.AppelGps;
import com.telroren.logipol.android.util.CameraTelrorenCalback;
import com.telroren.logipol.android.util.CheckVersion;
import com.telroren.logipol.android.util.CheckVersionCallback;
import com.telroren.logipol.android.util.Connectivity;
import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.android.util.MobileToolkit;
import com.telroren.logipol.android.util.RapportInstallation;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.android.util.WSCallback;
import com.telroren.logipol.android.util.WSServiceLogipol;
import com.telroren.logipol.android.util.WsProvisioning;
import com.telroren.logipol.mobile.R;

import java.io.File;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

import static com.telroren.logipol.android.mobile.Constants.CODE_CLIENT;
import static com.telroren.logipol.android.mobile.Constants.DEJA_UTILISE;
import static com.telroren.logipol.android.mobile.Constants.DIR_COMMUN;
import static com.telroren.logipol.android.mobile.Constants.DIR_LOGS;
import static com.telroren.logipol.android.mobile.Constants.DIR_PHOTOS;
import static com.telroren.logipol.android.mobile.Constants.DIR_TEMP;
import static com.telroren.logipol.android.mobile.Constants.EN_DEV;
import static com.telroren.logipol.android.mobile.Constants.ID_TERM;
import static com.telroren.logipol.android.mobile.Constants.RUE;
import static com.telroren.logipol.android.mobile.Constants.SOFTWARE_DL;
import static com.telroren.logipol.android.mobile.Constants.SOFTWARE_VERSION;
import static com.telroren.logipol.android.mobile.Constants.TRACEUR_ACTIF;
import static com.telroren.logipol.android.mobile.Constants.VERSION_V5_TELROREN;
import static com.telroren.logipol.android.mobile.Constants.VILLE;
import static com.telroren.logipol.android.mobile.Constants.gps;
import static com.telroren.logipol.android.mobile.Constants.savePreferences;

/**
 * Implements CheckVersionCallback so that CheckVersion tasks started from this screen report their
 * result to onUpdateVersion.
 */
public class ParametresFragment extends Fragment implements CheckVersionCallback {

    private static final String TAG = "V5_PARAMETRES";

    Button btnEnvoiLogs, btnEnregistre;
    ScrollView layout;
    TextView txtDev, txtCodeClient, txtGpsDispo, txtAdresseGps, txtListeRues, txtListePays, txtVersion;
    CheckBox checkResteCo, checkTraceurGPS;
    TableRow rowCodeClient, rowAdresseGps, rowTraceurGPS;

    private Activity activity;
    /**
     * Kept as a field so the editor-action listener, created after the dialog, can reach its
     * positive button.
     */
    private AlertDialog dialogueModifCodeClient;
    /**
     * Static and replaced each time a check or download starts; onUpdateVersion dismisses
     * whichever spinner was set last.
     */
    public static ProgressDialog progressSpinner;
    /**
     * Request code matched in onRequestPermissionsResult to tell the location request for the
     * tracer apart from others.
     */
    private static final int REQUEST_GPS_PERMISSION = 1234;
    TextView tvPhotosEnregistrees;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them after a
     * configuration change or process death.
     */
    public ParametresFragment() {
    }

    public static ParametresFragment newInstance() {
        ParametresFragment fragment = new ParametresFragment();
        return fragment;
    }

    /**
     * Inflates the layout, fills every row from current static state and wires all tap handlers;
     * nothing is saved until a handler runs.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parametres, container, false);
        layout = (ScrollView) view.findViewById(R.id.fragment_parametres_rootview);

        txtDev = (TextView) layout.findViewById(R.id.txt_dev);
        rowCodeClient = (TableRow) layout.findViewById(R.id.row_code_client);
        txtCodeClient = (TextView) layout.findViewById(R.id.txt_code_client);
        checkResteCo = (CheckBox) layout.findViewById(R.id.check_reste_connecte);
        txtGpsDispo = (TextView) layout.findViewById(R.id.txt_gps_dispo);
        rowAdresseGps = (TableRow) layout.findViewById(R.id.row_gps_adresse);
        txtAdresseGps = (TextView) layout.findViewById(R.id.txt_gps_adresse);
        txtListeRues = (TextView) layout.findViewById(R.id.txt_liste_rues);
        txtListePays = (TextView) layout.findViewById(R.id.txt_liste_pays);
        tvPhotosEnregistrees = (TextView) layout.findViewById(R.id.tv_photos_enregistrees);
        txtVersion = (TextView) layout.findViewById(R.id.txt_version_v5);
        rowTraceurGPS = (TableRow) layout.findViewById(R.id.row_traceur_gps);
        checkTraceurGPS = (CheckBox) layout.findViewById(R.id.check_traceur_gps);
        btnEnvoiLogs = (Button) layout.findViewById(R.id.btn_envoi_support);
        btnEnregistre = (Button) layout.findViewById(R.id.parametre_enregistrer);

        activity = getActivity();

        // Development builds get a visible banner.
        if (Constants.EN_DEV) {
            txtDev.setVisibility(View.VISIBLE);
            // The text colour pulses between a darker and a lighter blue every 500 ms, reversing
            // direction forever. ArgbEvaluator is needed because ofInt alone would interpolate the
            // packed colour ints as plain numbers and pass through unrelated colours.
            ObjectAnimator animation = ObjectAnimator.ofInt(
                    txtDev,
                    "textColor",
                    new int[]{Color.rgb(71, 165, 189), Color.rgb(137, 255, 255)});
            animation.setDuration(500);
            animation.setEvaluator(new ArgbEvaluator());
            animation.setRepeatCount(ValueAnimator.INFINITE);
            animation.setRepeatMode(ValueAnimator.REVERSE);
            animation.start();
        }

        txtCodeClient.setText(CODE_CLIENT);
        rowCodeClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for a new client code. The field caps input at 6 characters, and validation
                // requires at least 6 after trimming, so only a 6-character code is accepted.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Veuillez renseigner votre code client");
                final EditText input = new EditText(activity);
                input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                input.setText(CODE_CLIENT);
                builder.setView(input);
                builder.setCancelable(true);

                // Left empty on purpose: the real handler is attached after show(). A handler set
                // through the builder would always close the dialog, even when validation fails.
                builder.setPositiveButton("Valider", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                dialogueModifCodeClient = builder.create();
                dialogueModifCodeClient.show();

                //action lorsque l'on appuie sur entrer
                input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                        // Pressing enter on the keyboard runs the same validation as tapping
                        // Valider. Returning false lets the default editor action proceed.
                        dialogueModifCodeClient.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                        return false;
                    }
                });

                // AlertDialog buttons only exist once the dialog is shown, so this must follow
                // show(). Replacing the listener here keeps the dialog open when fermerDialogue is
                // false.
                dialogueModifCodeClient.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean fermerDialogue = true;
                        // Example: "AB12" trimmed has length 4, so an error is shown and the
                        // dialog stays open. Entering the code already stored is rejected the same
                        // way.
                        if (input.getText().toString().trim().equals("") || input.getText().toString().trim().length() < 6) {
                            input.setError("Le code client est composé de 6 caractères");
                            fermerDialogue = false;
                        } else if (input.getText().toString().trim().equals(CODE_CLIENT)) {
                            input.setError("Le code client est le même que celui enregistré précédemment");
                            fermerDialogue = false;
                        } else {
                            // Without network, only a snackbar is shown and fermerDialogue stays
                            // true, so the dialog closes and nothing is changed.
                            if (!Connectivity.isConnected(activity)) {
                                V5Toolkit.afficheTopSnackbar(activity, "Réseau indisponible", 0, R.color.rouge);
                            } else {
                                //supprimer les fichiers du dossier commun
                                File repertoireCommun = new File(DIR_COMMUN);
                                // Deletes only the eight cached list files named below; any other
                                // file in the common folder is kept. They are removed because they
                                // belong to the previous client.
                                for (File fichCommun : repertoireCommun.listFiles()) {
                                    switch (fichCommun.getName()) {
                                        case "fourrieresV5.dat":
                                            fichCommun.delete();
                                            break;
                                        case "listeFichesFourriereV5.dat":
                                            fichCommun.delete();
                                            break;
                                        case "listePatrouillesV5.dat":
                                            fichCommun.delete();
                                            break;
                                        case "listeVillesV5.dat":
                                            fichCommun.delete();
                                            break;
                                        case "typesActivitesV5.dat":
                                            fichCommun.delete();
                                            break;
                                        case "listeFichesFourriereEnlevesV5.dat":
                                            fichCommun.delete();
                                            break;
                                        case "registresActivitesV5.dat":
                                            fichCommun.delete();
                                            break;
                                        case "typesEvenementV5.dat":
                                            fichCommun.delete();
                                            break;
                                    }
                                }

                                // The new code is stored uppercased, and the static fields are
                                // updated before savePreferences() so the saved preferences
                                // already hold the new client. The full restart comes last, so the
                                // app reloads with the new client and an empty city and street.
                                CODE_CLIENT = input.getText().toString().trim().toUpperCase();
                                SharedPreferencesUtil.supprimeClient(activity);
                                DEJA_UTILISE = true;
                                VILLE = "";
                                RUE = "";
                                savePreferences();
                                V5Toolkit.redemarreEntierementAppli(activity);
                            }
                        }
                        if (fermerDialogue) {
                            dialogueModifCodeClient.dismiss();
                        }
                    }
                });
            }
        });

        // Staying connected can only be switched off on this screen. When the client is not kept,
        // the box stays unchecked and a tap shows a message pointing to the login screen.
        if (SharedPreferencesUtil.isClientKeeped(activity)) {
            // When the client is kept, the box starts checked and has no click handler, so the
            // user may uncheck it; the change only takes effect when btnEnregistre is tapped.
            checkResteCo.setChecked(true);
        } else {
            checkResteCo.setChecked(false);
            checkResteCo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Undoes the tick the tap just made, so the box can never become checked from
                    // here.
                    checkResteCo.setChecked(false);
                    V5Toolkit.afficheTopSnackbar(activity, "Pour rester connecté, cochez sur l'écran de connexion la case correspondante", -1, R.color.colorPrimaryDark);
                }
            });
        }
        txtGpsDispo.setText(V5Toolkit.boolToStr(gps.estDisponible()));
        // Si GPS activé et co internet
        if (gps.estDisponible() && Connectivity.isConnected(activity)) {
            // Reads the current position and asks the provisioning service for the matching
            // address. Step 1 passed here is matched by STEP_GPS in ParametresCallbackInterne,
            // which fills txtAdresseGps when the reply arrives.
            JSONObject gpsObj = AppelGps.callGPS();
            WSCallback callback = new ParametresCallbackInterne();
            new WsProvisioning(activity, callback, 1, CODE_CLIENT).getGps(gpsObj);
        } else {
            // Without GPS or network no address can be resolved, so the row is hidden rather than
            // left blank.
            rowAdresseGps.setVisibility(View.GONE);
        }

        // Each row shows the configuration value followed by the list size, e.g. "X / 42".
        txtListeRues.setText(ListesV5.tsConfigRues + " / " + V5Toolkit.getTailleListe(ListesV5.hRues));
        txtListePays.setText(ListesV5.tsConfigPays + " / " + V5Toolkit.getTailleListe(ListesV5.listePays));

        //Nombre de photo enregistrées sur l'appareil
        tvPhotosEnregistrees.setText(String.valueOf(new File(DIR_PHOTOS).list().length));
        // Starts a photo transfer on tap. An AsyncTask can be executed only once, so a new
        // TransfertTask replaces a finished one. While the current task is pending or running, the
        // tap does nothing, which keeps two transfers from running at once.
        tvPhotosEnregistrees.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (new File(DIR_PHOTOS).list().length < 1) {
                    V5Toolkit.afficheTopSnackbar(activity, "Aucune photo à transférer", -1, R.color.colorPrimaryDark);
                } else if (BlockData.transfertTask == null) {
                    BlockData.transfertTask = new TransfertTask(activity);
                    BlockData.transfertTask.execute();
                } else if (BlockData.transfertTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                    BlockData.transfertTask = new TransfertTask(activity);
                    BlockData.transfertTask.execute();
                }
            }
        });

        //Version
        txtVersion.setText(VERSION_V5_TELROREN);
        // Offers Vérifier (check, then download if needed), Forcer (download directly) or Annuler,
        // but only when the network is available.
        txtVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Connectivity.isConnected(activity)) {
                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    alertDialogBuilder
                            .setMessage("Sélectionnez une option de mise à jour : ")
                            .setCancelable(true)
                            .setPositiveButton("Vérifier",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Non-cancelable spinner; it stays until
                                            // onUpdateVersion dismisses it.
                                            progressSpinner = new ProgressDialog(activity);
                                            progressSpinner.setMessage("Vérification de la mise à jour en cours ...");
                                            progressSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                            progressSpinner.setCancelable(false);
                                            progressSpinner.setCanceledOnTouchOutside(false);
                                            progressSpinner.show();
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                try {
                                                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                                    m.invoke(null);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            // Passes the stored SOFTWARE_DL; onUpdateVersion then
                                            // decides whether the app is current or a download
                                            // must follow.
                                            new CheckVersion(activity, "LogipolV5", EN_DEV, SOFTWARE_DL, VERSION_V5_TELROREN, DIR_TEMP, ParametresFragment.this).execute();
                                        }
                                    })
                            .setNeutralButton("Forcer",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            progressSpinner = new ProgressDialog(activity);
                                            progressSpinner.setMessage("Téléchargement de la mise à jour en cours ...");
                                            progressSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                            progressSpinner.setCancelable(false);
                                            progressSpinner.setCanceledOnTouchOutside(false);
                                            progressSpinner.show();
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                try {
                                                    Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                                    m.invoke(null);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            // Same call as Vérifier except that the literal 1 is
                                            // passed in place of SOFTWARE_DL, which is the same
                                            // argument onUpdateVersion uses when it starts a
                                            // download.
                                            new CheckVersion(activity, "LogipolV5", EN_DEV, 1, VERSION_V5_TELROREN, DIR_TEMP, ParametresFragment.this).execute();
                                        }
                                    })
                            .setNegativeButton("Annuler",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    final AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else {
                    V5Toolkit.afficheTopSnackbar(activity, "Réseau indisponible", 0, R.color.rouge);
                }
            }
        });

        //Traceur GPS
        if (EN_DEV) {
            // The tracer row is only shown and wired in development builds.
            rowTraceurGPS.setVisibility(View.VISIBLE);
            checkTraceurGPS.setChecked(TRACEUR_ACTIF);
            checkTraceurGPS.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // If location permission is missing, the request is sent and the service is
                    // started later by onRequestPermissionsResult, not here.
                    if (isChecked) { // check GPS permission
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_GPS_PERMISSION);
                        } else {
                            V5Toolkit.activeServiceTraceur(activity, true);
                        }
                    } else {      //action quand la case est décochée
                        V5Toolkit.activeServiceTraceur(activity, false);
                    }
                    // The wanted state is saved at once, even while permission is still pending.
                    // onRequestPermissionsResult relies on TRACEUR_ACTIF being true by then.
                    TRACEUR_ACTIF = isChecked;
                    savePreferences();
                }
            });
        }

        // Envoie les logs au support
        btnEnvoiLogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Connectivity.isConnected(activity)) {
                    // The exchanges wait for the server, so they run off the main thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            envoiAuSupport(activity);
                        }
                    }).start();
                } else {
                    V5Toolkit.afficheTopSnackbar(activity, "Réseau indisponible", -1, R.color.rouge);
                }
            }
        });

        // Saves and goes back to the home screen. The only setting applied here is dropping the
        // kept client when the box was unchecked.
        btnEnregistre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Action à l'enregistrement
                if (!checkResteCo.isChecked() && SharedPreferencesUtil.isClientKeeped(activity)) {
                    SharedPreferencesUtil.supprimeClient(activity);
                }
                V5Toolkit.afficheTopSnackbar(activity, "Paramètres enregistrés", -1, R.color.colorPrimaryDark);
                //Change le titre de la barre de menu en "Logipol V5 - Mobile"
                Toolbar toolbar = (Toolbar) activity.findViewById(com.telroren.logipol.android.R.id.toolbar);
                if (toolbar != null) {
                    toolbar.setTitle("Logipol V5 - Mobile");
                }
                // Opens home through the drawer's own menu action, then marks that item as checked
                // so the drawer highlights it.
                BlockData.navigationView.getMenu().performIdentifierAction(R.id.activity_main_drawer_accueil, 0);
                BlockData.navigationView.setCheckedItem(R.id.activity_main_drawer_accueil);
            }
        });

        return view;
    }

    /**
     * Starts the tracer service only when the location request was granted and the tracer is still
     * wanted. A cancelled request delivers an empty grantResults, which the length test handles.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQUEST_GPS_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (TRACEUR_ACTIF) {
                        V5Toolkit.activeServiceTraceur(activity, true);
                    }
                }
        }
    }

    /**
     * Receives replies from WsProvisioning and shows the resolved address in txtAdresseGps.
     */
    private class ParametresCallbackInterne implements WSCallback {
        /**
         * Must match the step number passed to WsProvisioning in onCreateView.
         */
        private final int STEP_GPS = 1;

        @Override
        public void onResultWS(int etape, JSONObject obj) {
            try {
                // Logs the reply with 3-space indentation; toString(int) declares JSONException,
                // which is only printed.
                Log.d(TAG, "onResultWS: " + obj.toString(3));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (etape == STEP_GPS) {
                // A reply with either key counts as a failure.
                if (obj.has("errors") || obj.has("error")) {
                    txtAdresseGps.setText("Erreur de récupération");
                } else {
                    // optString gives "" for a missing key. Example: adresse "A" and commune "B"
                    // show "A B"; with only adresse present, the text is "A " with a trailing
                    // space.
                    String adresse = obj.optString("adresse");
                    String commune = obj.optString("commune");
                    txtAdresseGps.setText(adresse + " " + commune);
                }
            }
        }
    }

    /**
     * Called from a worker thread because each exchange waits for the server. It first uploads an
     * installation report tagged with SOFTWARE_VERSION, then sends the log files. The result of
     * execute() is read only to wait for the upload before "Rapport envoyé" is shown.
     */
    private void envoiAuSupport(Context context) {
        Log.d(TAG, "----> Envoie du rapport au serveur");
        MobileToolkit.afficheToast(context, "Envoi du rapport au support", Toast.LENGTH_SHORT);
        RapportInstallation rapport = new RapportInstallation(activity);
        WSServiceLogipol wsServiceLogipol = new WSServiceLogipol(context, "checkUpdate");
        wsServiceLogipol.uploadConfig(SOFTWARE_VERSION, rapport.getRapport());
        wsServiceLogipol.execute().getObjet();
        MobileToolkit.afficheToast(context, "Rapport envoyé", Toast.LENGTH_LONG);
        // The log file name carries the current time in milliseconds, e.g.
        // "logipolV5_log_123456789.log", so each upload gets a distinct name.
        MobileToolkit.envoiLogs(context, true, "LogipolV5Mobile", ID_TERM, CODE_CLIENT, DIR_TEMP, "logipolV5_log_" + System.currentTimeMillis() + ".log", DIR_LOGS);
    }

    /**
     * Called when a CheckVersion task ends. It dismisses the spinner, then reports an error,
     * reports that the app is current, stores a new download id, or starts a download.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void onUpdateVersion(boolean updated, long id_logiciel, String nom_logiciel, int version, int onlineVersion, boolean finish) {
        // Dismissing a dialog whose activity is finishing or destroyed can throw, so the spinner
        // is left alone in that case.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            progressSpinner.dismiss();
        }
        // A finished task with nothing updated means the download failed. Every other case falls
        // through to the checks on the software name.
        if (finish && !updated) {
            V5Toolkit.afficheTopSnackbar(activity, "Erreur lors du téléchargement de la mise à jour", -1, R.color.rouge);
        } else {
            switch (nom_logiciel) {
                case "LogipolV5":
                    // Worked cases with SOFTWARE_DL=3: id 3, version 5 and online 5 show "à jour".
                    // Id 7 with the same versions stores 7 in SOFTWARE_DL and saves it, with no
                    // message. Version 6 and online 5 fall to the last branch, which starts a
                    // download.
                    if (SOFTWARE_DL == id_logiciel && version <= onlineVersion) {
                        V5Toolkit.afficheTopSnackbar(activity, "L'application est à jour", -1, R.color.colorPrimaryDark);
                    } else if (SOFTWARE_DL != id_logiciel && version <= onlineVersion) {
                        SOFTWARE_DL = id_logiciel;
                        savePreferences();
                    } else {
                        // Shows a new spinner for the download and runs the same StrictMode step
                        // as the dialog buttons before starting a new CheckVersion with the
                        // literal 1. The later callback arrives here again.
                        progressSpinner = new ProgressDialog(activity);
                        progressSpinner.setMessage("Téléchargement de la mise à jour en cours ...");
                        progressSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressSpinner.setCancelable(false);
                        progressSpinner.setCanceledOnTouchOutside(false);
                        progressSpinner.show();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            try {
                                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                m.invoke(null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        new CheckVersion(activity, "LogipolV5", EN_DEV, 1, VERSION_V5_TELROREN, DIR_TEMP, this).execute();
                    }
                    break;
            }
        }
    }

    /**
     * Part of CheckVersionCallback; this screen has no use for a camera callback, so the body is
     * empty.
     */
    @Override
    public void setCalback(CameraTelrorenCalback camCalback) {
    }
}
