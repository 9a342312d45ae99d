/*
 * A login screen that first gets this device recognised by the server under a six-character client
 * code, then signs a user in and hands over to MainActivity. onCreate chooses a startup path from
 * the network state, the "reconnexion" extra, the IMEI and the stored client code: a terminal
 * configuration request, a terminal preparation request, or a manual client-code prompt. Every
 * web-service answer reaches LoginActivityCallbackInterne.onResultWS, tagged with a step number.
 * That method writes into the static Constants, BlockData and ListesV5 holders and may start a
 * CheckVersion whose answer returns through onUpdateVersion. onUpdateVersion then asks for an
 * update, logs in with saved credentials, or only fills the fields. Bad-credential answers feed a
 * lockout whose next allowed time is kept in shared preferences and checked before each manual
 * login.
 */
package com.telroren.logipol.android.activites;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.PM;
import com.telroren.logipol.android.objets.Utilisateur;
import com.telroren.logipol.android.traitement.BaseActivityV5;
import com.telroren.logipol.android.traitement.SharedPreferencesUtil;
import com.telroren.logipol.android.util.CameraTelrorenCalback;
import com.telroren.logipol.android.util.CheckVersion;
import com.telroren.logipol.android.util.CheckVersionCallback;
import com.telroren.logipol.android.util.ColorResources;
import com.telroren.logipol.android.util.Connectivity;
import com.telroren.logipol.android.util.DateUtil;
import com.telroren.logipol.android.util.FileUtil;
import com.telroren.logipol.android.util.ListeCodesErreurs;
import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.android.util.MobileToolkit;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.android.util.WSCallback;
import com.telroren.logipol.android.util.WSLogipol;
import com.telroren.logipol.android.util.WsProvisioning;
import com.telroren.logipol.mobile.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CheckVersionCallback so that every CheckVersion started here reports back through
 * onUpdateVersion.
 */
public class LoginActivity extends BaseActivityV5 implements CheckVersionCallback {

    /**
     * Log tag for the debug lines in onCreate and onResultWS.
     */
    private static final String TAG = "V5_LOGIN";

    private Toolbar              toolbar;
    private TextView             tvVersion;
    private ImageButton          btnInfos;
    private EditText             txtMail;
    private EditText             txtPwd;
    private CheckBox             checkSession;
    private Button               btnConnexion;
    private ImageButton          imgBtnExitApp;
    /**
     * Spinner for provisioning and update downloads. Several paths assign a new instance to it,
     * and onUpdateVersion, the callback steps and onDestroy dismiss whichever instance it holds at
     * that moment.
     */
    public ProgressDialog        progressSpinner;
    /**
     * Dialog for login requests, created by V5Toolkit. The success path leaves it open and
     * onDestroy closes it. Failures, onPause and onDestroy dismiss it.
     */
    private ProgressDialog       progressDialog;
    /**
     * Kept as a field so the editor-action and validation listeners, created after show(), can
     * reach this dialog's positive button.
     */
    private AlertDialog          dialogueModifCodeClient;
    /**
     * Same role as dialogueModifCodeClient, for the first-use prompt opened by demandeCodeClient.
     */
    private AlertDialog          dialogueCodeClientPremiereCo;
    /**
     * True when the activity was started with a "reconnexion" extra. It skips provisioning and
     * auto-update, triggers autoConnecte at startup, and makes a successful login just finish
     * instead of opening MainActivity.
     */
    private boolean              reconnexionSimple = false;
    /**
     * Set just before a version check launched from the info dialog, so onUpdateVersion shows "up
     * to date" instead of auto-connecting. It is cleared after every callback that is not a
     * download error.
     */
    private boolean              verifMajDemandee;
    /**
     * In-memory count of bad-credential answers. It goes back to 0 when it reaches 3 and restarts
     * with each new activity instance.
     */
    private int                  compteurConnexion = 0;
    /**
     * Lockout length in minutes, read from and written to shared preferences.
     */
    private int                  dureeProchaineCo = 0;
    /**
     * Time before which the login button refuses to send a request.
     */
    private Date                 dateProchaineCo;

    /**
     * Binds the views and initialises shared settings, then starts exactly one startup path; the
     * listeners are attached after that. Whatever a path starts asynchronously comes back later
     * through onResultWS or onUpdateVersion.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        toolbar = findViewById(com.telroren.logipol.android.R.id.toolbar);
        btnInfos = findViewById(R.id.btn_infos);
        txtMail = findViewById(R.id.txt_mail);
        txtPwd = findViewById(R.id.txt_mdp);
        checkSession = findViewById(R.id.check_session);
        btnConnexion = findViewById(R.id.btn_connexion);
        tvVersion = findViewById(R.id.tv_version_v5);
        imgBtnExitApp = findViewById(R.id.img_btn_exit_app);

        // The toolbar becomes the action bar. Constants.init then loads the shared values that the
        // branches below read (IMEI, CODE_CLIENT, DEJA_UTILISE).
        setSupportActionBar(toolbar);

        // Infos utiles
        Constants.init(this);

        // Couleurs
        ColorResources.setColorPrimary( ContextCompat.getColor(this, R.color.colorPrimary) );
        ColorResources.setColorPrimaryDark( ContextCompat.getColor(this, R.color.colorPrimaryDark) );
        ColorResources.setColorAccent( ContextCompat.getColor(this, R.color.colorAccent) );

        // Only the presence of the key matters; its value is never read.
        if ( getIntent() != null && getIntent().hasExtra("reconnexion") ) {

            reconnexionSimple = true;
        }

        // Offline or reconnecting skips all provisioning. When reconnecting while online this
        // block does nothing, and the login is left to the autoConnecte call below.
        if ( !Connectivity.isConnected(this) || reconnexionSimple ) {

            if ( !Connectivity.isConnected(this) ) {

                // Even offline, WS_LOGIPOL is given a connection-step client, so it is not left
                // null for code that reads it. NETWORK_DISPONIBLE stores the state just read.
                WSCallback interneCallback = new LoginActivityCallbackInterne();

                Constants.WS_LOGIPOL = new WSLogipol( this, interneCallback, LoginActivityCallbackInterne.STEP_CONNEXION);
                Constants.NETWORK_DISPONIBLE = Connectivity.isConnected(this);

                V5Toolkit.erreurReseau(this);
            }
        }
        else {

            // Provisioning needs an IMEI that is non-null and differs from both rejected values;
            // otherwise the user is asked for it.
            if ( Constants.IMEI != null && !Constants.IMEI.equals("") && !Constants.IMEI.equals("000000000000000") ) {

                // A device already used with a non-blank client code asks the server for its
                // terminal configuration. The answer arrives as STEP_INIT_TERMINAL.
                if ( Constants.DEJA_UTILISE && Constants.CODE_CLIENT != null && !Constants.CODE_CLIENT.trim().equals("") ) {

                    Log.d( TAG, "Code client : " + Constants.CODE_CLIENT );

                    progressSpinner = new ProgressDialog(LoginActivity.this);
                    progressSpinner.setMessage("Authentification du terminal ...");
                    progressSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressSpinner.setCancelable(false);
                    progressSpinner.setCanceledOnTouchOutside(false);
                    progressSpinner.show();

                    WSCallback wsCallback = new LoginActivityCallbackInterne();
                    new WsProvisioning( getApplicationContext(), wsCallback, LoginActivityCallbackInterne.STEP_INIT_TERMINAL, Constants.CODE_CLIENT ).getConfigutationTerminal();
                }
                else { // Pas de code client

                    if ( Connectivity.isConnected(this) ) { // Préparation du terminal

                        progressSpinner = new ProgressDialog(LoginActivity.this);
                        progressSpinner.setMessage("Préparation du terminal ...");
                        progressSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressSpinner.setCancelable(false);
                        progressSpinner.setCanceledOnTouchOutside(false);
                        progressSpinner.show();

                        // Without a client code, the server is asked to prepare the terminal.
                        // STEP_PREPARE_TERMINAL either saves the returned code or falls back to
                        // the manual prompt.
                        WSCallback wsCallback = new LoginActivityCallbackInterne();
                        new WsProvisioning( getApplicationContext(), wsCallback, LoginActivityCallbackInterne.STEP_PREPARE_TERMINAL, Constants.CODE_CLIENT ).prepareTerminal();
                    }
                    else {

                        // Manual entry through a dialog that cannot be cancelled; validating it
                        // restarts the app.
                        demandeCodeClient();
                    }
                }
            }
            else {

                // No usable IMEI, so nothing else in this branch runs.
                V5Toolkit.demandeIMEI(this);
            }
        }

        // Example: launched with the extra while online, no spinner was created above, so the
        // saved credentials are tried at once. On a normal launch autoConnecte is reached later,
        // through onUpdateVersion.
        if ( (progressSpinner == null || !progressSpinner.isShowing()) && reconnexionSimple ) {

            autoConnecte();
        }

        // Affiche les options de la version
        btnInfos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The info dialog lists two clickable lines. The version opens the update options
                // and the client code opens an edit dialog.
                final AlertDialog.Builder builderInfos = new AlertDialog.Builder( LoginActivity.this );
                builderInfos.setTitle("Informations").setCancelable(true).setIcon(ContextCompat.getDrawable(LoginActivity.this, android.R.drawable.ic_dialog_info)).setPositiveButton("Fermer", new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int id )
                    {
                        dialog.dismiss();
                    }
                });

                // Padding is in raw pixels, not dp.
                LinearLayout conteneurInfos = new LinearLayout( LoginActivity.this );
                conteneurInfos.setOrientation(LinearLayout.VERTICAL);
                conteneurInfos.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                conteneurInfos.setPadding(50,10,0,10);

                // This local TextView hides the tvVersion field for the rest of this listener.
                final TextView tvVersion = new TextView( LoginActivity.this );
                tvVersion.setText( Html.fromHtml( "Version : <b>" + Constants.VERSION_V5_TELROREN + "</b>" ) );
                tvVersion.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(com.telroren.logipol.android.R.dimen.normalText));
                tvVersion.setOnClickListener(new View.OnClickListener() {
                
                    @Override
                    public void onClick(View v) {
                    
                        // Update options appear only when online; otherwise a red snackbar is
                        // shown and no dialog opens.
                        if ( Connectivity.isConnected(LoginActivity.this) ) {
                        
                            AlertDialog.Builder builderMaj = new AlertDialog.Builder(LoginActivity.this);
                            builderMaj.setMessage("Sélectionnez une option de mise à jour : ").setCancelable(true).setPositiveButton("Vérifier", new DialogInterface.OnClickListener() {
                            
                                public void onClick(DialogInterface dialog, int id) {
    
                                    progressSpinner = new ProgressDialog(LoginActivity.this);
                                    progressSpinner.setMessage("Vérification de la mise à jour en cours ...");
                                    progressSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    progressSpinner.setCancelable(false);
                                    progressSpinner.setCanceledOnTouchOutside(false);
                                    progressSpinner.show();

                                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {

                                        try {
                                            Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                            m.invoke(null);
                                        }
                                        catch( Exception e ) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Vérifie si une mise à jour est disponible
                                    verifMajDemandee = true;
                                    // Passes the stored Constants.SOFTWARE_DL. The result comes
                                    // back to onUpdateVersion with this activity as callback.
                                    new CheckVersion( LoginActivity.this, "LogipolV5", Constants.EN_DEV, Constants.SOFTWARE_DL, Constants.VERSION_V5_TELROREN, Constants.DIR_TEMP, LoginActivity.this ).execute();
                                }
                            }).setNeutralButton("Forcer", new DialogInterface.OnClickListener() {
    
                            public void onClick(DialogInterface dialog, int id) {
    
                                progressSpinner = new ProgressDialog(LoginActivity.this);
                                progressSpinner.setMessage("Téléchargement de la mise à jour en cours ...");
                                progressSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                progressSpinner.setCancelable(false);
                                progressSpinner.setCanceledOnTouchOutside(false);
                                progressSpinner.show();

                                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {

                                    try {
                                        Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                        m.invoke(null);
                                    }
                                    catch( Exception e ) {
                                        e.printStackTrace();
                                    }
                                }

                                // Force le téléchargement de la mise à jour
                                verifMajDemandee = true;
                                // Same call as "Vérifier" except that 1L replaces the stored
                                // SOFTWARE_DL, which is also the value demandeMiseAJour passes
                                // when downloading.
                                new CheckVersion( LoginActivity.this, "LogipolV5", Constants.EN_DEV, 1L, Constants.VERSION_V5_TELROREN, Constants.DIR_TEMP, LoginActivity.this ).execute();
                            }
                            }).setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                                
                                public void onClick(DialogInterface dialog, int id) {
                                
                                    // Cancelling changes nothing; verifMajDemandee is only set by
                                    // the two other buttons.
                                    dialog.cancel();
                                }
                            });
                            AlertDialog construitBuilderMaj = builderMaj.create();
                            construitBuilderMaj.show();
                        }
                        else {
                            
                            V5Toolkit.afficheTopSnackbar(LoginActivity.this, "Réseau indisponible", 0, R.color.rouge);
                        }
                    }
                });

                // Shows the code currently in Constants.CODE_CLIENT, which may be "null" text if
                // none was ever stored.
                final TextView tvCodeClient = new TextView( LoginActivity.this );
                tvCodeClient.setText( Html.fromHtml( "Code client : <b>" + Constants.CODE_CLIENT + "</b>" ) );
                tvCodeClient.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(com.telroren.logipol.android.R.dimen.normalText));
                tvCodeClient.setOnClickListener(new View.OnClickListener() {
                
                    @Override
                    public void onClick(View view) {
                    
                        AlertDialog.Builder builderCodeClient = new AlertDialog.Builder(LoginActivity.this);
                        builderCodeClient.setTitle("Veuillez renseigner votre code client");
    
                        // Upper-case keyboard, centred text and a 6-character cap. Together with
                        // the length check below, a code must be exactly 6 characters after
                        // trimming.
                        final EditText input = new EditText(LoginActivity.this);
                        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                        input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
                        input.setText(Constants.CODE_CLIENT);
                        builderCodeClient.setView(input);
                        builderCodeClient.setCancelable(true);
                        // The empty listener only makes the dialog create a positive button. The
                        // real handler replaces it after show(), so invalid input leaves the
                        // dialog open instead of auto-dismissing it.
                        builderCodeClient.setPositiveButton("Valider", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                
                            }
                        });
                        builderCodeClient.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                
                                dialog.dismiss();
                            }
                        });
    
                        // show() must come before getButton, which returns null until the dialog
                        // is shown.
                        dialogueModifCodeClient = builderCodeClient.create();
                        dialogueModifCodeClient.show();
    
                        // Validation via la touche d'action du clavier virtuel
                        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    
                                // The keyboard action key runs the same validation as the button.
                                // Returning false lets the editor keep its default handling.
                                dialogueModifCodeClient.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                                return false;
                            }
                        });
        
                        // Valider le code client
                        dialogueModifCodeClient.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            // Validates and applies a changed client code. The dialog is dismissed
                            // unless the code is too short or identical to the stored one.
                            @Override
                            public void onClick(View v) {
        
                                boolean valide = true;
        
                                // Example: " ab12c " trims to 5 characters and is rejected;
                                // "ab12cd" passes and is later stored as "AB12CD".
                                if (!input.getText().toString().trim().equals("") && input.getText().toString().trim().length() >= 6) {
        
                                    // This comparison uses the trimmed text before upper-casing.
                                    if (!input.getText().toString().trim().equals(Constants.CODE_CLIENT)) {
                    
                                        // A change needs the network. Offline, only a snackbar
                                        // appears, nothing is saved, and valide stays true, so the
                                        // dialog still closes.
                                        if (Connectivity.isConnected(LoginActivity.this)) {
                        
                                            // On supprime les fichiers de données pour les recharger
                                            File[] listeFichiers = new File(Constants.DIR_COMMUN).listFiles();
        
                                            // Only listeVillesV5.dat is removed from DIR_COMMUN;
                                            // every other file is kept.
                                            for (File f : listeFichiers) {
                            
                                                if (f.getName().equals("listeVillesV5.dat")) {
                                
                                                    f.delete();
                                                }
                                            }
        
                                            // On enregistre le nouveau code client
                                            Constants.CODE_CLIENT = input.getText().toString().trim().toUpperCase();
                                            // Saved login credentials are cleared, and VILLE and
                                            // RUE are reset before persisting. Because
                                            // DEJA_UTILISE is true with a non-blank code, the
                                            // restart takes the terminal-configuration path in
                                            // onCreate.
                                            SharedPreferencesUtil.supprimeClient(LoginActivity.this);
                                            Constants.DEJA_UTILISE = true;
                                            Constants.VILLE = "";
                                            Constants.RUE = "";
                                            Constants.savePreferences();
        
                                            V5Toolkit.redemarreEntierementAppli(LoginActivity.this);
                                        }
                                        else {
                        
                                            V5Toolkit.afficheTopSnackbar( LoginActivity.this, "Réseau indisponible", 0, R.color.rouge );
                                        }
                                    }
                                    else {
                    
                                        // Re-entering the stored code is an error, and the dialog
                                        // stays open.
                                        input.setError("Le code client est le même que celui enregistré précédemment");
                                        valide = false;
                                    }
                                }
                                else {
                
                                    input.setError("Le code client est composé de 6 caractères");
                                    valide = false;
                                }
            
                                // Reached on success too, so the dialog is dismissed while the
                                // restart is under way.
                                if (valide) {
                                    dialogueModifCodeClient.dismiss();
                                }
                            }
                        });
                    }
                });

                conteneurInfos.addView( tvVersion );
                conteneurInfos.addView( tvCodeClient );

                builderInfos.setView( conteneurInfos );

                // Skips showing the dialog if the activity is already finishing, which would
                // otherwise fail to attach a window.
                if ( !LoginActivity.this.isFinishing() ) {

                    AlertDialog construitDialogueInfos = builderInfos.create();
                    construitDialogueInfos.show();
                }
            }
        });

        // Sets the version label on the main layout; the dialog above builds its own label.
        tvVersion.setText("Version : " + Constants.VERSION_V5_TELROREN);

        // Fermeture de l'appli
        imgBtnExitApp.setOnClickListener(new View.OnClickListener() {
            // "Oui" calls finishAffinity, which closes this activity and the ones below it in the
            // task. "Redémarrer" restarts the whole app and "Non" just closes the dialog.
            @Override
            public void onClick(View v) {

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(LoginActivity.this);
                builder.setMessage("Souhaitez vous vraiment fermer l'application ?")
                    .setCancelable(true)
                    .setPositiveButton("Oui", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        finishAffinity();
                    }

                }).setNeutralButton("Redémarrer", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        V5Toolkit.redemarreEntierementAppli(LoginActivity.this);
                    }
                }).setNegativeButton("Non", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }

                });

                androidx.appcompat.app.AlertDialog construitDialogueFermeture = builder.create();
                construitDialogueFermeture.show();
            }
        });

        // Manual login. Field validation runs only after the lockout check, and the request only
        // after validation passes.
        btnConnexion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A lockout applies only while the stored date is in the future. After it passes,
                // the flag stays set until a successful login clears it.
                if ( SharedPreferencesUtil.isAttendProchaineCo(LoginActivity.this) ) {

                    dureeProchaineCo = SharedPreferencesUtil.getDureeProchaineCo(LoginActivity.this);
                    dateProchaineCo = SharedPreferencesUtil.getDateProchaineCo(LoginActivity.this);

                    if ( dateProchaineCo != null && dateProchaineCo.after(new Date()) ) {

                        // Shows the time left, computed by DateUtil from now to the stored date,
                        // and sends no request.
                        V5Toolkit.erreurChargement( "Connexion impossible", "Limite d'essais dépassée, temps restant avant le prochain essai : " + DateUtil.getTimeDifference( new Date(), dateProchaineCo ), LoginActivity.this );
                        return;
                    }
                }

                // The mail is trimmed; the password is used exactly as typed, spaces included.
                String mail = txtMail.getText().toString().trim();
                String pwd = txtPwd.getText().toString();

                // Only the first failing check sets an error and takes focus.
                if (mail.equals("")) {

                    txtMail.setError("Veuillez renseigner votre adresse électronique");
                    txtMail.requestFocus();
                } else if (!V5Toolkit.checkMail(mail)) {

                    txtMail.setError("Veuillez renseigner une adresse électronique valide");
                    txtMail.requestFocus();
                } else if (pwd.equals("")) {

                    txtPwd.setError("Veuillez renseigner votre mot de passe");
                    txtPwd.requestFocus();
                } else {

                    // Each attempt replaces the shared WS_LOGIPOL with a new client. The answer
                    // reaches onResultWS as STEP_CONNEXION.
                    progressDialog = V5Toolkit.afficheProgressDialog(LoginActivity.this, "Connexion en cours ...");

                    // On lance la connexion
                    Constants.WS_LOGIPOL = new WSLogipol( LoginActivity.this, new LoginActivityCallbackInterne(), LoginActivityCallbackInterne.STEP_CONNEXION);
                    Constants.WS_LOGIPOL.login(mail, pwd);
                }
            }
        });
    }

    /**
     * Only the login dialog is closed here; the spinner and any pending request are left alone.
     */
    @Override
    protected void onPause() {

        super.onPause();

        if( progressDialog != null && progressDialog.isShowing() ) {

            progressDialog.dismiss();
        }
    }

    /**
     * Declared with an empty body.
     */
    @Override
    public void setCalback(CameraTelrorenCalback callback) {

    }

    /**
     * Logs in with saved credentials when they exist and the server allows login. Otherwise it
     * shows the first message that applies, in the order below. When nothing applies (online,
     * allowed, no saved client, not reconnecting) it does nothing.
     */
    private void autoConnecte() {

        if ( SharedPreferencesUtil.isClientKeeped(this) && Constants.PEUT_SE_CONNECTER ) {

            checkSession.setChecked(true);

            try {

                String mail = SharedPreferencesUtil.getUserName(this);
                String pwd = SharedPreferencesUtil.getPassword(this);
                txtMail.setText(mail);
                txtPwd.setText(pwd);

                // An already showing dialog is reused with a new message, so two login dialogs
                // never stack.
                if ( progressDialog != null && progressDialog.isShowing() ) {

                    progressDialog.setMessage("Connexion en cours ...");
                }
                else {

                    progressDialog = V5Toolkit.afficheProgressDialog(LoginActivity.this, "Connexion en cours ...");
                }

                // On lance la connexion
                Constants.WS_LOGIPOL = new WSLogipol( LoginActivity.this, new LoginActivityCallbackInterne(), LoginActivityCallbackInterne.STEP_CONNEXION);
                // Same request as the login button, with the saved values copied into the fields.
                // The success path reads them back from these fields to build the user.
                Constants.WS_LOGIPOL.login(mail, pwd);
            }
            catch( Exception e ) {

                e.printStackTrace();
                V5Toolkit.afficheTopSnackbar(LoginActivity.this, "Impossible de récupérer le mot de passe", -1, R.color.rouge);
            }
        }
        else if ( reconnexionSimple && Constants.PEUT_SE_CONNECTER ) {

            // Reconnecting without saved credentials: the fields stay empty and the user must type
            // them.
            V5Toolkit.afficheTopSnackbar(LoginActivity.this, "Session expirée, veuillez vous reconnecter", 0, R.color.rouge);
        }
        else if (!Constants.PEUT_SE_CONNECTER && Connectivity.isConnected(LoginActivity.this)) {

            // The server refused login for this terminal (PEUT_SE_CONNECTER false), and the device
            // is online.
            V5Toolkit.erreurChargement("Erreur de connexion", ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_INTERDIT_CONNEXION), LoginActivity.this);
        }
        else if ( !Connectivity.isConnected(this) ) {

            // Reached only when offline, either with saved credentials but login not allowed, or
            // with nothing saved.
            V5Toolkit.erreurChargement( "Erreur de connexion", "Veuillez vérifier votre connexion internet", LoginActivity.this );
        }
    }

    /**
     * Same field filling as autoConnecte, without checking PEUT_SE_CONNECTER and without sending a
     * request.
     */
    private void autoComplete() {

        if ( SharedPreferencesUtil.isClientKeeped(this) ) {

            checkSession.setChecked(true);

            try {

                String mail = SharedPreferencesUtil.getUserName(this);
                String pwd = SharedPreferencesUtil.getPassword(this);
                txtMail.setText(mail);
                txtPwd.setText(pwd);
            }
            catch( Exception e ) {

                e.printStackTrace();
                V5Toolkit.afficheTopSnackbar(LoginActivity.this, "Impossible de récupérer le mot de passe", -1, R.color.rouge);
            }
        }
    }

    /**
     * Handles every CheckVersion result started here. It closes the spinner, then either reports a
     * failed download or, for the checked package name, stores lastID and picks the next step.
     */
    @Override
    public void onUpdateVersion(boolean isUpdated, long lastID, String packageName, int currentVersion, int newversion, boolean isCheckingUpdate) {

        if (progressSpinner != null && progressSpinner.isShowing()) {

            progressSpinner.dismiss();
        }

        // A failed download leaves SOFTWARE_DL and verifMajDemandee untouched.
        if ( isCheckingUpdate && !isUpdated ) {

            V5Toolkit.afficheTopSnackbar(this, "Erreur lors du téléchargement de la mise à jour", -1, R.color.rouge);
        }
        else {

            // Only this name, the one passed to every CheckVersion here, updates the stored id.
            // For any other name only verifMajDemandee is reset.
            if (packageName.equals("LogipolV5")) {

                // Ecrit le nouveau idSoftware en préférence partagée
                Constants.SOFTWARE_DL = lastID;
                // Saves lastID so the next routine check sends it as SOFTWARE_DL.
                Constants.savePreferences();

                // Controle si il y a une mise à jour
                if ( currentVersion > newversion ) {

                    // currentVersion greater than newversion opens the blocking update dialog
                    // before any login.
                    demandeMiseAJour();
                }
                else if( !isCheckingUpdate && verifMajDemandee ) {

                    // Manual check with no update needed: only a confirmation is shown, no login.
                    V5Toolkit.afficheTopSnackbar(this, "L'application est à jour", -1, R.color.colorPrimaryDark);
                }
                else if ( !isCheckingUpdate ) {

                    // The automatic check after terminal configuration continues to the login with
                    // saved credentials.
                    autoConnecte();
                }
                else {

                    // Remaining case: isCheckingUpdate true with a successful download. The fields
                    // are only filled.
                    autoComplete();
                }
            }

            verifMajDemandee = false;
        }
    }

    /**
     * Blocking dialog with no cancel option: the user either downloads (CheckVersion with 1L) or
     * closes the whole app.
     */
    private void demandeMiseAJour() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle("Attention");
        builder.setMessage("L'application nécessite une mise à jour pour fonctionner.")
                .setCancelable(false)
                .setPositiveButton("Mettre à jour", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        progressSpinner = new ProgressDialog(LoginActivity.this);
                        progressSpinner.setMessage("Téléchargement de la mise à jour en cours ...");
                        progressSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressSpinner.setCancelable(false);
                        progressSpinner.setCanceledOnTouchOutside(false);
                        progressSpinner.show();

                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {

                            try {
                                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                m.invoke(null);
                            }
                            catch( Exception e ) {
                                e.printStackTrace();
                            }
                        }

                        // Uses the base context rather than the activity, as the automatic check
                        // does.
                        new CheckVersion(LoginActivity.this.getBaseContext(), "LogipolV5", Constants.EN_DEV, 1L, Constants.VERSION_V5_TELROREN, Constants.DIR_TEMP, LoginActivity.this ).execute();
                    }
                }).setNegativeButton("Fermer l'application", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                LoginActivity.this.finishAffinity();
            }
        });
        AlertDialog construitBuilderMaj = builder.create();
        construitBuilderMaj.show();
    }

    /**
     * Back never calls super. It always asks for confirmation, with the same three choices as the
     * exit button.
     */
    @Override
    public void onBackPressed() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Souhaitez vous vraiment fermer l'application ?")
                .setCancelable(true)
                .setPositiveButton("Oui", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        LoginActivity.this.finishAffinity();
                    }

                }).setNeutralButton("Redémarrer", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        V5Toolkit.redemarreEntierementAppli(LoginActivity.this);
                    }
                }).setNegativeButton("Non", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }

        });

        AlertDialog construitDialogueFermeture = builder.create();
        construitDialogueFermeture.show();
    }

    /**
     * First-use prompt. It cannot be dismissed by touching outside, and "Annuler" finishes only
     * this activity. Unlike the change dialog it needs no network and skips the same-code check.
     */
    private void demandeCodeClient() {

        AlertDialog.Builder builderCodeClient = new AlertDialog.Builder(LoginActivity.this);
        builderCodeClient.setTitle("Veuillez renseigner votre code client");

        final EditText input = new EditText(LoginActivity.this);
        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
        builderCodeClient.setView(input);
        builderCodeClient.setCancelable(false);
        builderCodeClient.setPositiveButton("Valider", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builderCodeClient.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                LoginActivity.this.finish();
            }
        });

        dialogueCodeClientPremiereCo = builderCodeClient.create();
        dialogueCodeClientPremiereCo.show();

        // Validation via la touche d'action du clavier virtuel
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                dialogueCodeClientPremiereCo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                return false;
            }
        });

        // Valider le code client
        dialogueCodeClientPremiereCo.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The only rule is at least 6 trimmed characters, which with the input filter
                // means exactly 6.
                boolean valide = true;

                // On enregistre le nouveau code client
                if (!input.getText().toString().trim().equals("") && input.getText().toString().trim().length() >= 6) {

                    // On supprime les fichiers de données pour les recharger
                    File[] listeFichiers = new File(Constants.DIR_COMMUN).listFiles();

                    // listFiles returns null when DIR_COMMUN is missing or unreadable, and the
                    // loop needs an array.
                    for (File f : listeFichiers) {

                        if (f.getName().equals("listeVillesV5.dat")) {

                            f.delete();
                        }
                    }

                    // On enregistre le nouveau code client
                    Constants.CODE_CLIENT = input.getText().toString().trim().toUpperCase();
                    // DEJA_UTILISE is set so that after the restart onCreate requests the terminal
                    // configuration with this code.
                    Constants.DEJA_UTILISE = true;
                    Constants.savePreferences();

                    V5Toolkit.redemarreEntierementAppli(LoginActivity.this);
                } else {

                    input.setError("Le code client est composé de 6 caractères");
                    valide = false;
                }

                // The restart has already been requested before this dismiss.
                if (valide) {
                    dialogueCodeClientPremiereCo.dismiss();
                }
            }
        });
    }

    /**
     * Both dialogs are dismissed before super.onDestroy so that neither window outlives the
     * activity.
     */
    @Override
    protected void onDestroy() {

        if (progressDialog != null && progressDialog.isShowing()) {

            progressDialog.dismiss();
        }

        if (progressSpinner != null && progressSpinner.isShowing()) {

            progressSpinner.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Inner, non-static class, so it reads and writes the activity's fields and views. One
     * instance is created per request, and the step number passed with it to WSLogipol or
     * WsProvisioning is returned as numWS.
     */
    private class LoginActivityCallbackInterne implements WSCallback {

        // Identifiants des étapes de chargement du service
        private static final int STEP_CONNEXION = 1;
        /**
         * STEP_CONNEXION is 1 and STEP_PREPARE_TERMINAL is 3. Only these three ids are handled in
         * onResultWS.
         */
        private static final int STEP_INIT_TERMINAL = 2;
        private static final int STEP_PREPARE_TERMINAL = 3;

        /**
         * Dispatches one answer by step. The prepare step is checked on its own; connection and
         * terminal configuration form one if/else chain.
         */
        @Override
        public void onResultWS(int numWS, JSONObject reponseWS) {

            // toString(3) indents the JSON by 3 spaces and can throw JSONException, which is only
            // printed.
            try {

                // La réponse de connexion contient le jeton, elle n'est pas journalisée
                if ( numWS == STEP_CONNEXION ) {

                    Log.d( TAG, "onResultWS: " + numWS );
                }
                else {

                    Log.d( TAG, "onResultWS: " + numWS + " - " + reponseWS.toString(3) );
                }
            }
            catch( JSONException e ) {

                e.printStackTrace();
            }

            // Both dialogs are closed whatever the answer. Success requires no "error" or "errors"
            // key and a "codeClient" key.
            if ( numWS == STEP_PREPARE_TERMINAL ) {

                if( progressDialog != null && progressDialog.isShowing() ) {

                    progressDialog.dismiss();
                }

                if( progressSpinner != null && progressSpinner.isShowing() ) {

                    progressSpinner.dismiss();
                }

                // The returned code is stored as sent, without trimming or upper-casing. The
                // restart then requests the terminal configuration with it.
                if ( !reponseWS.has("error") && !reponseWS.has("errors") && reponseWS.has("codeClient") ) {

                    // On supprime les fichiers de données pour les recharger
                    File[] listeFichiers = new File(Constants.DIR_COMMUN).listFiles();

                    for (File f : listeFichiers) {

                        if (f.getName().equals("listeVillesV5.dat")) {

                            f.delete();
                        }
                    }

                    // On enregistre le nouveau code client
                    Constants.CODE_CLIENT = reponseWS.optString("codeClient");
                    Constants.DEJA_UTILISE = true;
                    Constants.savePreferences();

                    V5Toolkit.redemarreEntierementAppli(LoginActivity.this);
                }
                else {

                    // Any other answer falls back to manual entry.
                    demandeCodeClient();
                }
            }

            // CONNEXION
            if ( numWS == STEP_CONNEXION ) {

                // Success also requires PEUT_SE_CONNECTER, set by the terminal configuration
                // answer or loaded by Constants.init.
                if ( !reponseWS.has("errors") && !reponseWS.has("error") && Constants.PEUT_SE_CONNECTER ) {

                    // On récupère le JSON contenant le token
                    String token = reponseWS.optString("token");

                    // On le garde en mémoire pour les autres requêtes
                    Constants.WS_LOGIPOL.setToken(token);

                    // On récupère l'utilisateur
                    JSONObject objetUtilisateur = reponseWS.optJSONObject("utilisateur");

                    // Without a "utilisateur" object the token is still kept, but only a generic
                    // error is shown.
                    if (objetUtilisateur != null) {

                        // A successful login clears any pending lockout.
                        SharedPreferencesUtil.supprimeAttenteProchaineCo( LoginActivity.this );

                        // Populate the user from the JSON
                        BlockData.utilisateur = new Utilisateur(txtMail.getText().toString().trim(),
                                txtPwd.getText().toString(),
                                objetUtilisateur.optString("id"),
                                objetUtilisateur.optString("idAgent"),
                                objetUtilisateur.optString("nom"),
                                objetUtilisateur.optString("prenom"),
                                objetUtilisateur.optString("matricule"));

                        Constants.DERNIERE_CONNEXION = DateUtil.toDate( objetUtilisateur.optString("dateDerniereConnexion") );

                        // On récupère l'objet PM renvoyé lors de la connexion
                        BlockData.pm = new PM( reponseWS.optJSONObject("pm") );
                        // The client code from the returned PM replaces the stored one,
                        // upper-cased and persisted.
                        Constants.CODE_CLIENT = BlockData.pm.getCodeClient().toUpperCase();
                        Constants.savePreferences(); // Enregistre le code client

                        // Credentials are saved only when the checkbox is ticked; a failure only
                        // shows a toast.
                        if (checkSession.isChecked()) {

                            try {

                                SharedPreferencesUtil.enregistreClient(LoginActivity.this, txtMail.getText().toString().trim(), txtPwd.getText().toString());
                            }
                            catch( Exception e ) {

                                e.printStackTrace();
                                Toast.makeText(LoginActivity.this, "Impossible de conserver la connexion", Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Open the MainActivity
                        if ( reconnexionSimple ) {

                            // A reconnect returns to the screen that launched this one. A normal
                            // login starts MainActivity first, then finishes, so back does not
                            // return here. In both cases onDestroy closes the still-open login
                            // dialog.
                            finish();
                        }
                        else {

                            Intent mainActivity = new Intent(LoginActivity.this, MainActivity.class);
                            startActivity(mainActivity);

                            // Close the login Activity
                            finish();
                        }
                    }
                    else {

                        if (progressDialog != null && progressDialog.isShowing()) {

                            progressDialog.dismiss();
                        }

                        V5Toolkit.afficheTopSnackbar(LoginActivity.this, "Erreur de connexion", -1, R.color.rouge);
                    }
                }
                else if (!Constants.PEUT_SE_CONNECTER && Connectivity.isConnected(LoginActivity.this)) {

                    // The server forbids login and the device is online.
                    V5Toolkit.erreurChargement("Erreur de connexion", ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_INTERDIT_CONNEXION), LoginActivity.this);
                }
                else if ( !Connectivity.isConnected(LoginActivity.this) ) {

                    // Offline, whatever the answer.
                    V5Toolkit.erreurChargement( "Erreur de connexion", "Veuillez vérifier votre connexion internet", LoginActivity.this );
                }
                else {

                    // Only an "errors" array is examined. A single "error" key falls through to
                    // the generic message.
                    if (reponseWS.has("errors")) {

                        if (progressDialog != null && progressDialog.isShowing()) {

                            progressDialog.dismiss();
                        }

                        // optJSONArray returns null when "errors" is not an array.
                        JSONArray liste = reponseWS.optJSONArray("errors");

                        // On controle les codes obtenus
                        for (int i = 0; i < liste.length(); i++) {

                            // Entries without "codeRetour" are skipped, and codes other than 110,
                            // 10 and 111 show nothing.
                            JSONObject objetErreur = liste.optJSONObject(i);

                            if (objetErreur != null && objetErreur.has("codeRetour")) {

                                String codeRetour = objetErreur.optString("codeRetour");

                                // Echec de connexion, identifiants incorrects
                                if (codeRetour.equals("110") || codeRetour.equals("10")) {

                                    // Each matching entry counts one failure, so an array holding
                                    // two such entries adds 2.
                                    V5Toolkit.afficheTopSnackbar(LoginActivity.this, "Identifiant ou mot de passe incorrect", 0, R.color.rouge);

                                    compteurConnexion ++;

                                    // On the third failure the counter restarts and a lockout is
                                    // stored.
                                    if ( compteurConnexion >= 3 ) {

                                        compteurConnexion = 0;

                                        dureeProchaineCo = SharedPreferencesUtil.getDureeProchaineCo(LoginActivity.this);

                                        // A stored length of 0, meaning no lockout yet, is
                                        // replaced by 5 so the doubling below gives 10.
                                        if ( dureeProchaineCo == 0 ) {

                                            dureeProchaineCo = 5;
                                        }

                                        // Example: successive lockouts last 10, 20, then 40
                                        // minutes, because the doubled value is saved and read
                                        // back next time.
                                        dureeProchaineCo = dureeProchaineCo * 2;

                                        // The lockout runs from now; the login button checks it
                                        // before sending anything.
                                        dateProchaineCo = DateUtil.ajouteMinutes( new Date(), dureeProchaineCo );
                                        SharedPreferencesUtil.enregistreProchaineCo( LoginActivity.this, dureeProchaineCo, dateProchaineCo );
                                    }
                                }
                                else if (codeRetour.equals("111")) {
                                    
                                    // Access refused with no further detail.
                                    V5Toolkit.afficheTopSnackbar(LoginActivity.this, "Connexion impossible", -1, R.color.rouge);
                                }
                            }
                        }
                    }
                    else {

                        // The answer has no "errors" array, so only a generic error is shown.
                        if (progressDialog != null && progressDialog.isShowing()) {

                            progressDialog.dismiss();
                        }

                        V5Toolkit.afficheTopSnackbar(LoginActivity.this, "Erreur de connexion", -1, R.color.rouge);
                    }
                }
            }
            else if ( numWS == STEP_INIT_TERMINAL ) {

                // Dialogs are touched only while the activity is alive. The error and
                // configuration handling below runs either way.
                if( !LoginActivity.this.isDestroyed() && !LoginActivity.this.isFinishing() ) {

                    if (progressDialog != null && progressDialog.isShowing()) {

                        progressDialog.dismiss();
                    }

                    if( progressSpinner != null && progressSpinner.isShowing() ) {

                        progressSpinner.dismiss();
                    }
                }

                // Any error stops here: no configuration is stored, no update runs and no login
                // starts.
                if ( reponseWS.has("error") || reponseWS.has("errors") ) {

                    // optInt returns 0 when "error" is missing or not a number, so an answer with
                    // only "errors" never matches 10.
                    if( reponseWS.optInt("error") == 10 ) {

                        V5Toolkit.erreurCodeClient( "Erreur de chargement", "Veuillez réessayer ou changer votre code client", LoginActivity.this );
                    }
                    else if ( !Constants.PEUT_SE_CONNECTER && Connectivity.isConnected(LoginActivity.this) ) {

                        V5Toolkit.erreurChargement("Erreur de connexion", ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_INTERDIT_CONNEXION), LoginActivity.this);
                    }
                    else {

                        // Any other error is reported as a network problem.
                        V5Toolkit.erreurChargement( "Erreur de connexion", "Veuillez vérifier votre connexion internet", LoginActivity.this );
                    }
                }
                else {

                    // optBoolean defaults to false. A missing "peutSeConnecter" therefore blocks
                    // login, and a missing "forceGPS" makes the tracker switchable.
                    Constants.ID_TERM = reponseWS.optString("termId");
                    Constants.MAJ_AUTO = reponseWS.optBoolean("majAuto");
                    Constants.EN_DEV = reponseWS.optBoolean("enDev");
                    Constants.PEUT_SE_CONNECTER = reponseWS.optBoolean("peutSeConnecter");
                    Constants.TRACEUR_DESACTIVABLE = !reponseWS.optBoolean("forceGPS");

                    // Timestamps des listes de données
                    ListesV5.tsConfigRues = reponseWS.optLong("tsConfigRues");
                    // optLong gives 0 for any missing timestamp.
                    ListesV5.tsConfigPays = reponseWS.optLong("tsConfigPays");
                    ListesV5.tsConfigMarques = reponseWS.optLong("tsConfigMarques");
                    ListesV5.tsConfigModeles = reponseWS.optLong("tsModelesVehicules");
                    ListesV5.tsConfigArretes = reponseWS.optLong("tsConfigArretes");

                    // On contrôle la date et l'heure du téléphone
                    long tsServeur = reponseWS.optLong("tsServeur");
                    // tsTelephone is the current instant in epoch milliseconds; tsServeur is 0
                    // when absent.
                    Date maintenant = new Date();
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(maintenant);
                    cal.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
                    long tsTelephone = cal.getTime().getTime();
                    long difference1 = DateUtil.getDateDiff(tsTelephone, tsServeur, TimeUnit.MINUTES);
                    long difference2 = (tsServeur > tsTelephone ) ? DateUtil.getDateDiff(tsServeur, tsTelephone, TimeUnit.MINUTES) : difference1;

                    // marge d'erreur de 15 mins
                    boolean dateOk = difference2 <= 15;

                    // When the server time is ahead, the gap is recomputed with the arguments
                    // swapped; otherwise the first result is reused. Any value above 15 minutes
                    // shows the date error and returns, before notifications, log upload, update
                    // or login.
                    if ( !dateOk ) {

                        V5Toolkit.erreurChargement("Date et heure invalide", ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_DATE_INCORRECTE), LoginActivity.this);

                        return;
                    }

                    // Vérifie si un nouveau message informatif est publié
                    if (reponseWS.has("notificationGenerale")) {

                        // A different notification timestamp marks the message unread and saves
                        // the whole notification object to DIR_DATA. A write failure is only
                        // printed.
                        if (Constants.tsMessageGlobal != reponseWS.optJSONObject("notificationGenerale").optLong("ts")) {

                            Constants.tsMessageGlobal = reponseWS.optJSONObject("notificationGenerale").optLong("ts");
                            Constants.MESSAGE_LU = false;

                            try {

                                FileUtil.serializeJSON(new File(Constants.DIR_DATA + "/notificationGenerale.json"), reponseWS.optJSONObject("notificationGenerale"));
                            } catch (IOException e) {

                                e.printStackTrace();
                            }
                        }

                        // The message text is refreshed even when the timestamp did not change.
                        Constants.MESSAGE_GLOBAL = reponseWS.optJSONObject("notificationGenerale").optString("message");
                    }

                    // Envoi des logs
                    File[] listeLogs = new File( Constants.DIR_LOGS ).listFiles();

                    // Upload runs when DIR_LOGS holds at least one file; null from a missing
                    // directory is skipped.
                    if( listeLogs != null && listeLogs.length > 0 ) {

                        // The current time in milliseconds keeps each upload name distinct.
                        String nomFichierZip = "logipolV5_log_" + System.currentTimeMillis() + ".log";

                        MobileToolkit.envoiLogs( LoginActivity.this, false, "LogipolV5Mobile", Constants.ID_TERM, Constants.CODE_CLIENT, Constants.DIR_TEMP, nomFichierZip, Constants.DIR_LOGS );
                    }

                    // With automatic updates on, login waits for onUpdateVersion, which
                    // auto-connects when no update is needed. When online with MAJ_AUTO off,
                    // nothing more happens here and login waits for the button.
                    if ( Connectivity.isConnected(LoginActivity.this) && Constants.MAJ_AUTO && !reconnexionSimple ) {

                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {

                            try {
                                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                m.invoke(null);
                            }
                            catch( Exception e ) {
                                e.printStackTrace();
                            }
                        }

                        // This spinner is dismissed in onUpdateVersion.
                        progressSpinner = new ProgressDialog(LoginActivity.this);
                        progressSpinner.setMessage("Téléchargement de la mise à jour en cours ...");
                        progressSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressSpinner.setCancelable(false);
                        progressSpinner.setCanceledOnTouchOutside(false);
                        progressSpinner.show();

                        // On vérifie si une mise à jour est disponible
                        new CheckVersion(LoginActivity.this.getBaseContext(), "LogipolV5", Constants.EN_DEV, Constants.SOFTWARE_DL, Constants.VERSION_V5_TELROREN, Constants.DIR_TEMP, LoginActivity.this).execute();
                    }
                    else {

                        // Going offline during the request repeats the offline handling from
                        // onCreate.
                        if (!Connectivity.isConnected(LoginActivity.this)) {

                            WSCallback interneCallback = new LoginActivityCallbackInterne();

                            Constants.WS_LOGIPOL = new WSLogipol( LoginActivity.this, interneCallback, LoginActivityCallbackInterne.STEP_CONNEXION);
                            Constants.NETWORK_DISPONIBLE = Connectivity.isConnected(LoginActivity.this);

                            V5Toolkit.erreurReseau(LoginActivity.this);
                        }
                    }
                }
            }
        }
    }
}
