/*
 * Main screen shown after login: a navigation drawer swaps feature fragments in one frame, and
 * most entries are allowed only when the user's agent id and authorizations permit it. When
 * online, onCreate calls initMainActivity, which loads cached reference lists and asks the server
 * for authorizations. The inner callback then fetches each list not restored from cache, one at a
 * time, tracking progress in paired done/in-progress flags until everything is ready. The screen
 * also controls the GPS tracker service through a toolbar dialog and a permission flow, and shows
 * QR scan results as formatted dialogs. State is shared through the static holders BlockData,
 * Constants and ListesV5.
 */
package com.telroren.logipol.android.activites;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.telroren.logipol.android.fragments.AccueilFragment;
import com.telroren.logipol.android.fragments.ActiviteFragment;
import com.telroren.logipol.android.fragments.AnimauxFragment;
import com.telroren.logipol.android.fragments.FichePatrouilleFragment;
import com.telroren.logipol.android.fragments.FourriereFragment;
import com.telroren.logipol.android.fragments.MainCouranteFragment;
import com.telroren.logipol.android.fragments.ParametresFragment;
import com.telroren.logipol.android.fragments.ReleveIdentiteFragment;
import com.telroren.logipol.android.fragments.TraceurGPSFragment;
import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.Arrete;
import com.telroren.logipol.android.objets.Autorisations;
import com.telroren.logipol.android.objets.MarqueVehicule;
import com.telroren.logipol.android.objets.Ville;
import com.telroren.logipol.android.traceurGps.TraceurGPSService;
import com.telroren.logipol.android.traitement.BaseActivityV5;
import com.telroren.logipol.android.traitement.OperationsListes;
import com.telroren.logipol.android.traitement.SharedPreferencesUtil;
import com.telroren.logipol.android.traitement.TransfertTask;
import com.telroren.logipol.android.util.Connectivity;
import com.telroren.logipol.android.util.DateUtil;
import com.telroren.logipol.android.util.FileUtil;
import com.telroren.logipol.android.util.ListeCodesErreurs;
import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.android.util.MobileToolkit;
import com.telroren.logipol.android.util.NetworkChangeReceiver;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.android.util.WSCallback;
import com.telroren.logipol.android.util.WsProvisioning;
import com.telroren.logipol.android.util.activities.Splash;
import com.telroren.logipol.android.util.objets.Attestation;
import com.telroren.logipol.android.util.objets.CarteStationnementHandicape;
import com.telroren.logipol.android.util.objets.Item;
import com.telroren.logipol.android.util.objets.PassSanitaire;
import com.telroren.logipol.android.util.objets.PassSanitaire2dDoc;
import com.telroren.logipol.android.util.objets.VignetteCritAir;
import com.telroren.logipol.android.util.scanQRCode.QrCodeScanner;
import com.telroren.logipol.mobile.R;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own drawer listener: configureNavigationView registers it, so every menu
 * tap, and every performIdentifierAction on that menu, arrives in onNavigationItemSelected.
 */
public class MainActivity extends BaseActivityV5 implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Log tag used for the raw web-service responses and the parsed 2D-Doc pass.
     */
    private static final String TAG = "LV5_MAIN";
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ImageView ivTraceur;
    /**
     * Each fragment field stays null until its show method first creates it, and is then reused.
     * Choosing the home entry nulls fragmentActivite and fragmentMC, so those two are rebuilt the
     * next time they are opened.
     */
    private Fragment fragmentAccueil;
    /**
     * Used as a menu position, not an id, in showFirstFragment, so it holds only while the home
     * entry is the first item of the drawer menu.
     */
    private static final int FRAGMENT_ACCUEIL = 0;
    private Fragment fragmentActivite;
    private static final int FRAGMENT_ACTIVITE = 1;
    private Fragment fragmentFourriere;
    private static final int FRAGMENT_FOURRIERE = 2;
    private Fragment fragmentFichePatrouille;
    private static final int FRAGMENT_OTV = 3;
    private Fragment fragmentParametres;
    private static final int FRAGMENT_PARAMETRES = 4;
    private Fragment fragmentReleveId;
    private static final int FRAGMENT_RELEVE_ID = 5;
    private Fragment fragmentChiensDangereux;
    private Fragment fragmentMC;
    private Fragment fragmentGPS;
    /**
     * Done flags: a list's flag becomes true once it is in memory, either restored from cache by
     * initMainActivity or received by the callback. Together with the EnCours flags below, they
     * decide which download onResultWS starts next.
     */
    private boolean bAutorisations = false;
    private boolean bListePays = false;
    private boolean bListeVilles = false;
    private boolean bListeMarques = false;
    private boolean bListeModeles = false;
    private boolean bListeArretes = false;
    /**
     * In-progress flags: set when a request goes out and cleared when its response is handled, so
     * a pending list is not requested twice.
     */
    private boolean bAutorisationsEnCours = false;
    private boolean bPaysEnCours = false;
    private boolean bVillesEnCours = false;
    private boolean bMarquesEnCours = false;
    private boolean bModelesEnCours = false;
    private boolean bArretesEnCours = false;
    private LocationManager locationManager;
    /**
     * Created in initMainActivity, relabelled at each step of the download chain, and dismissed
     * once every required list is present.
     */
    public ProgressDialog progressSpinner;
    /**
     * Request code that pairs initiateScan with the branch of onActivityResult that reads the
     * scanner's "result" extra.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;
    /**
     * Holders for a decoded scan. formatBarcodeResult fills at most one per scan because its
     * branches are exclusive. onActivityResult picks the dialog layout from whichever is non-null,
     * then nulls all five after showing it.
     */
    private Attestation attestation = null;
    private CarteStationnementHandicape carteStationnementHandicape = null;
    private VignetteCritAir vignetteCritAir = null;
    private PassSanitaire passSanitaire = null;
    private PassSanitaire2dDoc passSanitaire2dDoc = null;
    private TextView txtNomUser;
    private TextView txtMailUser;
    private ImageView ivMail;
    private TextView tvBadgeMail;

    /**
     * Shared by both the fine and the background location requests. onRequestPermissionsResult
     * therefore cannot tell them apart and reads only the first grant result.
     */
    private static final int REQUEST_GPS_PERMISSION = 1234;
    /**
     * Dispatches on the intent action. An intent without an action is ignored, and each of the two
     * actions refreshes its own status.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;

            if (action.equals("com.telroren.logipol.mobile")) {
                updateServiceStatus();
            }

            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                updateNetworkStatus();
            }
        }
    };

    private static final String CONNECTIVITY = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * Registered for connectivity broadcasts at the end of onCreate and unregistered in onDestroy.
     */
    NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();
    private ConnectivityManager connectivityManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        V5Toolkit.hideKeyboard(this);

        // Order matters. configureToolBar binds the toolbar and the mail views used further down,
        // configureDrawerLayout needs the toolbar for its toggle, and configureNavigationView must
        // publish BlockData.navigationView before showFirstFragment and the header lookups below
        // use it.
        configureToolBar();
        configureDrawerLayout();
        configureNavigationView();
        showFirstFragment();
        // Header index 0 is the drawer's only header. BlockData.utilisateur is read without a null
        // check, so it must already be set when this activity is created.
        txtNomUser = (TextView)BlockData.navigationView.getHeaderView(0).findViewById(R.id.txt_nom_user);
        txtMailUser = (TextView)BlockData.navigationView.getHeaderView(0).findViewById(R.id.txt_mail_user);
        txtNomUser.setText(BlockData.utilisateur.getPrenom() + " " + BlockData.utilisateur.getNom() + " - " + BlockData.utilisateur.getMatricule());
        txtMailUser.setText(BlockData.utilisateur.getMail());

        // Online, initMainActivity starts the cache check and the server downloads. Offline, an
        // error is shown only when no authorizations are held in memory, so work done earlier in
        // the session can still be used.
        if (Connectivity.isConnected(this)) {
            initMainActivity();
        } else {
            if (BlockData.autorisations == null)
                V5Toolkit.erreurChargement("Connexion impossible","Veuillez connecter votre terminal à internet et réessayez",this);
        }

        // The presence of this file alone decides whether the mail icon appears. If parsing fails,
        // the error is only logged and the icon is still shown with whatever MESSAGE_GLOBAL held
        // before.
        File fichierMessage = new File(Constants.DIR_DATA + "/notificationGenerale.json");
        if (fichierMessage.exists()) {
            try {
                JSONObject jsonMessage = FileUtil.deserializeJSON(fichierMessage);
                Constants.MESSAGE_GLOBAL = jsonMessage.optString("message");
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }

            // The badge with "1" appears only while the message is unread. afficheMessages sets
            // MESSAGE_LU when its OK button is pressed.
            if (!Constants.MESSAGE_LU) {
                V5Toolkit.afficheTopSnackbar(this, "Vous avez de nouveaux messages",Snackbar.LENGTH_SHORT, R.color.colorPrimaryDark);
                ivMail.setVisibility(View.VISIBLE);
                tvBadgeMail.setVisibility(View.VISIBLE);
                tvBadgeMail.setText("1");
            } else {
                ivMail.setVisibility(View.VISIBLE);
            }

            ivMail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    afficheMessages();
                }
            });
        } else {
            ivMail.setVisibility(View.GONE);
            tvBadgeMail.setVisibility(View.GONE);
        }

        // The same receiver is registered for the app's own action and for connectivity changes.
        // networkChangeReceiver gets a separate connectivity registration.
        registerReceiver(receiver, new IntentFilter("com.telroren.logipol.mobile"));
        registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkChangeReceiver, intentFilter);
        // A non-null locationManager marks that onCreate got this far. onResume and onDestroy test
        // it before touching the status updates and the receiver.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Asked on every creation while not granted. The answer comes back in
        // onRequestPermissionsResult under REQUEST_GPS_PERMISSION.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_GPS_PERMISSION);
        }
        // Background location is a separate runtime permission from API 29 (Q), so it is requested
        // on its own request, with the same code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                        REQUEST_GPS_PERMISSION);
            }
        }

        // Error when offline and the last connection is unknown or too old. The comparison uses
        // midnight dates: if today is the 10th, the cutoff is the 7th. A last connection on the
        // 6th is before the cutoff and triggers the error; one on the 7th does not.
        if (!Connectivity.isConnected(this) && (Constants.DERNIERE_CONNEXION == null || DateUtil.ajouteJours(DateUtil.effaceHeure(new Date()), -3).after(DateUtil.effaceHeure(Constants.DERNIERE_CONNEXION)))) {
            V5Toolkit.erreurChargement("Impossible de se connecter",ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_NON_INIT), this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_GPS_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (Constants.TRACEUR_ACTIF || !Constants.TRACEUR_DESACTIVABLE) {
                    demarreTraceur();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped when onCreate has not yet set locationManager.
        if (locationManager != null) {
            updateNetworkStatus();
            updateServiceStatus();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) unregisterReceiver(receiver);
        unregisterReceiver(networkChangeReceiver);
    }

    /**
     * Starts the tracker only when fine location is granted. On API 29 and above, a missing
     * background permission is requested first and the method returns; the grant callback calls it
     * again. If location is switched off, the settings screen opens instead of starting the
     * service.
     */
    private void demarreTraceur() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                            REQUEST_GPS_PERMISSION);
                    return;
                }
            }
            if (!Constants.gps.estActif()) {
                Toast.makeText(this, "Veuillez activer la localisation et réessayer", Toast.LENGTH_SHORT).show();
                Intent intentGps = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intentGps);
            } else {
                // The application context is passed rather than the activity, so the service start
                // does not depend on this screen.
                V5Toolkit.activeServiceTraceur(getApplicationContext(), true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Order of cases: an open drawer is closed first. On the home fragment, the quit dialog
        // appears. Anywhere else, back returns to home instead of leaving the app.
        if (this.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            this.drawerLayout.closeDrawer(GravityCompat.START);
        } else if (fragmentAccueil != null && fragmentAccueil.isVisible()) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View v = getLayoutInflater().inflate(R.layout.dialog_fermer_app, null);
            builder.setView(v);
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
            Button btnQuitter = (Button) v.findViewById(R.id.btn_quitter);
            btnQuitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // finishAffinity closes this activity and the ones below it in the task, which
                    // closes the app's screens.
                    finishAffinity();
                }
            });

            Button btnRedemarrer = (Button) v.findViewById(R.id.btn_redemarrer);
            btnRedemarrer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    V5Toolkit.redemarreEntierementAppli(MainActivity.this);
                }
            });

            Button btnDeconnexion = (Button) v.findViewById(R.id.btn_deconnexion);
            btnDeconnexion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Client preferences are cleared before the logoff call. Request step 10
                    // matches STEP_DECONNEXION, so the callback opens the login screen when the
                    // server answers.
                    SharedPreferencesUtil.supprimeClient(MainActivity.this);
                    MainActivityCallbackInterne callback = new MainActivityCallbackInterne();
                    Constants.WS_LOGIPOL.setCallback(callback, 10);
                    Constants.WS_LOGIPOL.logoff();
                }
            });

            Button btnAnnuler = (Button) v.findViewById(R.id.btn_annuler);
            btnAnnuler.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
        } else {
            showAccueilFragment();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Gated entries require a non-empty agent id plus authorizations at the given level; the
        // patrol-sheet entry needs only the authorization level. Refused choices show a toast. The
        // method closes the drawer and returns true in every case, so the tapped item is shown as
        // selected.
        switch (item.getItemId()) {
            case R.id.activity_main_drawer_accueil:
                // Clearing these two cached fragments makes the activity and main-courante screens
                // start fresh the next time they are opened.
                this.fragmentActivite = null;
                this.fragmentMC = null;
                showAccueilFragment();
                break;
            case R.id.activity_main_drawer_activite:
                //noinspection ConstantConditions
                if (BlockData.utilisateur.getIdAgent() != null && !BlockData.utilisateur.getIdAgent().equals("") && BlockData.autorisations != null && BlockData.autorisations.getAutorisationActivite() >= Autorisations.ECRITURE) {
                    showActiviteFragment();
                } else {
                    Toast.makeText(this, "Indisponible pour cet utilisateur", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.activity_main_drawer_fourriere:
                //noinspection ConstantConditions
                if (BlockData.utilisateur.getIdAgent() != null && !BlockData.utilisateur.getIdAgent().equals("") && BlockData.autorisations != null && BlockData.autorisations.getAutorisationFourriere() >= Autorisations.LECTURE) {
                    showFourriereFragment();
                } else {
                    Toast.makeText(this, "Indisponible pour cet utilisateur", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.activity_main_drawer_parametres:
                showParametresFragment();
                break;
            case R.id.activity_main_drawer_deconnexion:
                deconnecte();
                break;
            // Marking the shortcut as created stops the completion step of the download chain from
            // creating it again.
            case R.id.activity_main_drawer_raccourci:
                MobileToolkit.createShortcutOnHome(this, Splash.class,"Logipol V5", R.mipmap.ic_launcher_logipol_v5);
                SharedPreferencesUtil.setRaccourciCree(this,true);
                break;
            case R.id.activity_main_drawer_releve_identite:
                //noinspection ConstantConditions
                if (BlockData.utilisateur.getIdAgent() != null && !BlockData.utilisateur.getIdAgent().equals("") && BlockData.autorisations != null && BlockData.autorisations.getAutorisationPV() >= Autorisations.ECRITURE) {
                    showReleveIdentiteFragment();
                } else {
                    Toast.makeText(this, "Indisponible pour cet utilisateur", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.activity_main_drawer_fiche_patrouille:
                if (BlockData.autorisations != null && BlockData.autorisations.getAutorisationOtvPatrouille() >= Autorisations.LECTURE) {
                    showFichePatrouilleFragment();
                } else {
                    Toast.makeText(this, "Indisponible pour cet utilisateur", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.activity_main_drawer_chiens_dangereux:
                showChiensDangereuxFragment();
                break;
            case R.id.activity_main_drawer_mc:
                //noinspection ConstantConditions
                if (BlockData.utilisateur.getIdAgent() != null && !BlockData.utilisateur.getIdAgent().equals("") && BlockData.autorisations != null
                        && BlockData.autorisations.getAutorisationMC() >= Autorisations.ECRITURE) {
                    showMCFragment();
                } else {
                    Toast.makeText(this, "Indisponible pour cet utilisateur", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.activity_main_drawer_scan_qr:
                showScanQR();
                break;
            case R.id.activity_main_drawer_site_infs:
                showSiteInfs();
                break;
            case R.id.activity_main_drawer_gps:
                showGPSFragment();
                break;
            default:
                break;
        }
        this.drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Binds the toolbar and its icons, then makes the tracker icon open a dialog built in code.
     * The dialog holds an on/off switch, a running-since line, a new-trace button and an
     * auto-start checkbox.
     */
    private void configureToolBar() {
        this.toolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        this.ivTraceur = (ImageView) findViewById(R.id.iv_traceur);
        ivMail = (ImageView) findViewById(R.id.iv_mail);
        tvBadgeMail = (TextView) findViewById(R.id.tv_badge_mail);
        setSupportActionBar(this.toolbar);
        this.ivTraceur.setVisibility(View.VISIBLE);
        this.ivTraceur.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When the tracker cannot be turned off, auto-start is forced on and saved before
                // the dialog opens, so it also applies on later launches.
                if (!Constants.TRACEUR_DESACTIVABLE && !Constants.TRACEUR_ACTIF) {
                    Constants.TRACEUR_ACTIF = true;
                    Constants.savePreferences();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("Traceur GPS")
                        .setIcon(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_tracker))
                        .setCancelable(true)
                        .setPositiveButton("Fermer", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });

                final LinearLayout conteneur = new LinearLayout(MainActivity.this);
                conteneur.setOrientation(LinearLayout.VERTICAL);
                conteneur.setGravity(Gravity.CENTER_HORIZONTAL);
                conteneur.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                conteneur.setPadding(0, 10, 0, 0);

                LinearLayout conteneurSwitch = new LinearLayout(MainActivity.this);
                conteneurSwitch.setOrientation(LinearLayout.HORIZONTAL);
                conteneurSwitch.setGravity(Gravity.CENTER_HORIZONTAL);
                conteneurSwitch.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                final TextView tv = new TextView(MainActivity.this);
                tv.setText("Traceur actif :");
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(com.telroren.logipol.android.R.dimen.normalText));

                final TextView tvActif =new TextView(MainActivity.this);
                tvActif.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(com.telroren.logipol.android.R.dimen.smallText));
                tvActif.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                tvActif.setVisibility(View.GONE);
                tvActif.setPadding(0,0,0,10);

                final Switch swBtnTracker = new Switch(MainActivity.this);
                swBtnTracker.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(com.telroren.logipol.android.R.dimen.normalText));
                // The switch shows whether the service is actually running, not the saved
                // preference. This lets the two differ, for example after the service has stopped
                // on its own.
                boolean traceurActif = V5Toolkit.isServiceTraceurRunning(MainActivity.this);
                swBtnTracker.setChecked(traceurActif);
                if(traceurActif && TraceurGPSService.runningSince != null ){
                    tvActif.setText(getString(R.string.text_running_since)+" "+ DateFormat.getDateTimeInstance().format(TraceurGPSService.runningSince.getTime()));
                    tvActif.setVisibility(View.VISIBLE);
                }
                swBtnTracker.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                swBtnTracker.setGravity(Gravity.CENTER_HORIZONTAL);
                // Turning the switch on repeats the permission and location checks of
                // demarreTraceur. If location is off, the switch is set back to unchecked, which
                // re-enters this listener and stops the service. Turning it off stops the service
                // and hides the running-since line.
                swBtnTracker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked){
                            if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                                            != PackageManager.PERMISSION_GRANTED) {
                                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                                REQUEST_GPS_PERMISSION);
                                        return;
                                    }
                                }
                                if (!Constants.gps.estActif()) {
                                    Toast.makeText(MainActivity.this, "Veuillez activer la localisation et réessayer", Toast.LENGTH_SHORT).show();
                                    Intent intentGps = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intentGps);
                                    swBtnTracker.setChecked(false);
                                } else {
                                    V5Toolkit.activeServiceTraceur(MainActivity.this, true);
                                    if(TraceurGPSService.runningSince != null ){
                                        tvActif.setText(getString(R.string.text_running_since)+" "+ DateFormat.getDateTimeInstance().format(TraceurGPSService.runningSince.getTime()));
                                        tvActif.setVisibility(View.VISIBLE);
                                    }

                                }
                            } else
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                        REQUEST_GPS_PERMISSION);
                        }
                        else{
                            V5Toolkit.activeServiceTraceur(MainActivity.this, false);
                            tvActif.setVisibility(View.GONE);
                        }
                    }
                });
                // performClick comes after the listener is attached, so this toggles the switch on
                // and starts the service through the listener. The switch is then disabled when
                // the tracker cannot be turned off, so the user cannot stop it.
                if(!Constants.TRACEUR_DESACTIVABLE && !traceurActif)
                    swBtnTracker.performClick();
                swBtnTracker.setEnabled(Constants.TRACEUR_DESACTIVABLE);

                Button traceNouvelle = new Button(MainActivity.this);
                traceNouvelle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(com.telroren.logipol.android.R.dimen.text_btn));
                traceNouvelle.setText("Démarrer une nouvelle trace");
                traceNouvelle.setBackground(ContextCompat.getDrawable(MainActivity.this, R.drawable.btn_arrondi));
                traceNouvelle.setTextColor(ContextCompat.getColor(MainActivity.this, R.color.blanc));
                traceNouvelle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                traceNouvelle.setPadding(10, 0, 10, 0);
                // With the service running, this asks it to start a new trace and refreshes the
                // start time shown. Otherwise it clicks the switch, which starts the service
                // through the switch's listener.
                traceNouvelle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(V5Toolkit.isServiceTraceurRunning(MainActivity.this)) {
                            V5Toolkit.nouvelleTraceServiceTraceur(MainActivity.this);
                            if(TraceurGPSService.runningSince != null ){
                                tvActif.setText(getString(R.string.text_running_since)+" "+ DateFormat.getDateTimeInstance().format(TraceurGPSService.runningSince.getTime()));
                                tvActif.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                            swBtnTracker.performClick();
                    }
                });

                conteneurSwitch.addView(tv);
                conteneurSwitch.addView(swBtnTracker);

                LinearLayout conteneurCheck = new LinearLayout(MainActivity.this);
                conteneurCheck.setOrientation(LinearLayout.HORIZONTAL);
                conteneurCheck.setGravity(Gravity.CENTER_HORIZONTAL);
                conteneurCheck.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                conteneurCheck.setPadding(0, 10, 0, 0);

                TextView tv2 = new TextView(MainActivity.this);
                tv2.setText("Démarrer automatiquement :");
                tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(com.telroren.logipol.android.R.dimen.normalText));

                CheckBox chkAutoTracker = new CheckBox(MainActivity.this);
                chkAutoTracker.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(com.telroren.logipol.android.R.dimen.normalText));
                chkAutoTracker.setChecked(Constants.TRACEUR_ACTIF);
                chkAutoTracker.setEnabled(Constants.TRACEUR_DESACTIVABLE);
                chkAutoTracker.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                chkAutoTracker.setGravity(Gravity.CENTER_HORIZONTAL);
                // The checkbox is the saved auto-start preference. Checking it also tries to start
                // the service now. When background permission is missing, the preference is saved
                // as true before returning early. If location is off, both controls are unchecked,
                // and each change re-enters its own listener.
                chkAutoTracker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                                            != PackageManager.PERMISSION_GRANTED) {
                                        Constants.TRACEUR_ACTIF = true;
                                        Constants.savePreferences();
                                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                                                REQUEST_GPS_PERMISSION);
                                        return;
                                    }
                                }
                                if (!Constants.gps.estActif()) {
                                    Toast.makeText(MainActivity.this, "Veuillez activer la localisation et réessayer", Toast.LENGTH_SHORT).show();
                                    Intent intentGps = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intentGps);
                                    swBtnTracker.setChecked(false);
                                    chkAutoTracker.setChecked(false);
                                } else {
                                    V5Toolkit.activeServiceTraceur(MainActivity.this, true);
                                    swBtnTracker.setChecked(true);
                                }
                            } else
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                        REQUEST_GPS_PERMISSION);
                        }
                        // Reached on every path except the early return for a missing background
                        // permission, which has already stored true.
                        Constants.TRACEUR_ACTIF = isChecked;
                        Constants.savePreferences();
                    }
                });

                conteneurCheck.addView(tv2);
                conteneurCheck.addView(chkAutoTracker);

                conteneur.addView(conteneurSwitch);
                conteneur.addView(tvActif);
                conteneur.addView(traceNouvelle);
                conteneur.addView(conteneurCheck);

                builder.setView(conteneur);
                // Prevents showing a dialog for an activity that is already finishing.
                if (!isFinishing()) {
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });

    }

    private void configureDrawerLayout() {
        this.drawerLayout = (DrawerLayout) findViewById(R.id.activity_main_drawer_layout);
        // The toggle links the toolbar's navigation icon to the drawer. syncState draws the icon
        // for the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,
                this.drawerLayout,
                this.toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
    }

    private void configureNavigationView() {
        // Kept in the static BlockData so other code can reach the drawer, including the redirect
        // to the pound (fourrière) screen done by the callback. A null tint list keeps each menu
        // icon's own colours.
        BlockData.navigationView = (NavigationView) findViewById(R.id.activity_main_nav_view);
        BlockData.navigationView.setNavigationItemSelectedListener(this);
        BlockData.navigationView.setItemIconTintList(null);
    }

    private void showFirstFragment() {
        // Home is shown only when the frame is empty, so a fragment the system restored after
        // recreation stays on screen.
        Fragment visibleFragment = getSupportFragmentManager().findFragmentById(R.id.activity_main_frame_layout);
        if (visibleFragment == null) {
            this.showAccueilFragment();
            BlockData.navigationView.getMenu().getItem(FRAGMENT_ACCUEIL).setChecked(true);
        }
    }

    private void showAccueilFragment() {
        if (this.fragmentAccueil == null) this.fragmentAccueil = AccueilFragment.newInstance();
        // The home item is checked here, not only from the drawer, because the back button also
        // leads here.
        BlockData.navigationView.setCheckedItem(R.id.activity_main_drawer_accueil);
        toolbar.setTitle("Logipol V5 - Mobile");
        this.startTransactionFragment(this.fragmentAccueil);
    }

    private void showReleveIdentiteFragment() {
        if (this.fragmentReleveId == null) this.fragmentReleveId = ReleveIdentiteFragment.newInstance();
        toolbar.setTitle("Recueil d'identité");
        this.startTransactionFragment(this.fragmentReleveId);
    }

    private void showMCFragment() {
        // Offline, the screen opens only if all three main-courante lists have entries, since
        // nothing can be downloaded. Online, it opens with no such check.
        if (!Connectivity.isConnected(this) && (V5Toolkit.getTailleListe(ListesV5.listeRegistresMCs) == 0 || V5Toolkit.getTailleListe(ListesV5.listeOriginesMC) == 0 || V5Toolkit.getTailleListe(ListesV5.hFaitsMC) == 0)) {
            V5Toolkit.afficheTopSnackbar(this, "Configuration incorrecte, veuillez connecter votre terminal à internet et réessayer",Snackbar.LENGTH_SHORT, R.color.colorPrimaryDark);
        } else {
            if (this.fragmentMC == null) this.fragmentMC = MainCouranteFragment.newInstance();
            toolbar.setTitle("Main courante");
            this.startTransactionFragment(this.fragmentMC);
        }
    }

    private void showActiviteFragment() {
        // Same offline rule as main courante, applied to the activity registers and activity
        // types.
        if (!Connectivity.isConnected(this) && (V5Toolkit.getTailleListe(ListesV5.listeRegistresActivites) == 0 || V5Toolkit.getTailleListe(ListesV5.hTypesActivites) == 0)) {
            V5Toolkit.afficheTopSnackbar(this, "Configuration incorrecte, veuillez connecter votre terminal à internet et réessayer", Snackbar.LENGTH_SHORT, R.color.colorPrimaryDark);
        } else {
            if (this.fragmentActivite == null) this.fragmentActivite = ActiviteFragment.newInstance();
            toolbar.setTitle("Activité");
            this.startTransactionFragment(this.fragmentActivite);
        }
    }

    private void showFourriereFragment() {
        if (this.fragmentFourriere == null) this.fragmentFourriere = FourriereFragment.newInstance();
        toolbar.setTitle("Fourrière");
        this.startTransactionFragment(this.fragmentFourriere);
    }

    private void showFichePatrouilleFragment() {
        if (this.fragmentFichePatrouille == null) this.fragmentFichePatrouille = FichePatrouilleFragment.newInstance();
        toolbar.setTitle("OTV");
        this.startTransactionFragment(this.fragmentFichePatrouille);
    }

    private void showChiensDangereuxFragment() {
        // The animals screen needs a connection whatever is in cache.
        if (!Connectivity.isConnected(this)) {
            V5Toolkit.afficheTopSnackbar(this, "Configuration incorrecte, veuillez connecter votre terminal à internet et réessayer", Snackbar.LENGTH_SHORT, R.color.colorPrimaryDark);
        } else {
            if (this.fragmentChiensDangereux == null) this.fragmentChiensDangereux = AnimauxFragment.newInstance();
            toolbar.setTitle("Animaux");
            this.startTransactionFragment(this.fragmentChiensDangereux);
        }
    }

    private void showGPSFragment(){
        if (this.fragmentGPS == null) this.fragmentGPS = TraceurGPSFragment.newInstance();
        toolbar.setTitle("GPS");
        this.startTransactionFragment(this.fragmentGPS);
    }

    private void showScanQR() {
        initiateScan();
    }

    private void showSiteInfs() {
        // Asks for confirmation before leaving the app to open the offence reference site,
        // offering a chooser of apps for the link.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Information");
        builder.setMessage("Vous allez être redirigé vers le référentiel d'infraction");
        builder.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_infs));
        builder.setCancelable(false);
        builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://infractions.referentiel.example"));
                startActivity(Intent.createChooser(browserIntent, "Ouvrir avec :"));
                dialogInterface.dismiss();
            }
        });

        androidx.appcompat.app.AlertDialog alert = builder.create();
        alert.show();
        // The message view exists only once the dialog has been created and shown, which is why
        // centring happens after show.
        TextView message = alert.findViewById(android.R.id.message);
        message.setGravity(Gravity.CENTER_HORIZONTAL);
    }

    private void showParametresFragment() {
        if (this.fragmentParametres == null) this.fragmentParametres = ParametresFragment.newInstance();
        toolbar.setTitle("Paramètres");
        this.startTransactionFragment(this.fragmentParametres);
    }

    /**
     * The scanner returns its text in the "result" extra, read by onActivityResult under
     * RC_BARCODE_CAPTURE.
     */
    public void initiateScan() {
        Intent scanQr = new Intent(this, QrCodeScanner.class);
        startActivityForResult(scanQr, RC_BARCODE_CAPTURE);
    }

    private void afficheMessages() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle("Message général");
        builder.setMessage(Constants.MESSAGE_GLOBAL);
        builder.setCancelable(true);
        // Pressing OK marks the message as read in saved preferences and hides the badge, while
        // the mail icon stays so the message can be reopened.
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Constants.MESSAGE_LU = true;
                Constants.savePreferences();
                tvBadgeMail.setVisibility(View.GONE);
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_email);

        final androidx.appcompat.app.AlertDialog dialog1 = builder.create();
        dialog1.show();


        // getButton returns the button only after show, so the full-width layout is applied here.
        Button okBouton = dialog1.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEUTRAL);
        LinearLayout.LayoutParams okLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        okLP.weight = 1;
        okLP.gravity = Gravity.CENTER;
        okBouton.setLayoutParams(okLP);
    }

    /**
     * Client preferences are cleared whatever the network state. Online, the server logoff (step
     * 10) leads to the login screen through the callback. Offline, the login screen opens at once
     * and this task's screens are closed.
     */
    private void deconnecte() {
        AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
        b.setTitle("Confirmation")
                .setMessage("Se déconnecter ?")
                .setCancelable(false)
                .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferencesUtil.supprimeClient(MainActivity.this);
                        if (Connectivity.isConnected(MainActivity.this)) {
                            MainActivityCallbackInterne callback = new MainActivityCallbackInterne();
                            Constants.WS_LOGIPOL.setCallback(callback, 10);
                            Constants.WS_LOGIPOL.logoff();
                        } else {
                            Intent intentLogin = new Intent(MainActivity.this, LoginActivity.class);
                            MainActivity.this.startActivity(intentLogin);
                            MainActivity.this.finishAffinity();
                        }
                    }
                })
                .setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setIcon(android.R.drawable.ic_lock_power_off);
        if (!this.isFinishing()) {
            AlertDialog alertDialog = b.create();
            alertDialog.show();
        }
    }

    /**
     * A fragment already on screen is not replaced with itself. commitAllowingStateLoss lets the
     * swap run even after the activity state has been saved, for example when the callback
     * triggers navigation late, at the cost of that change not being saved.
     */
    private void startTransactionFragment(Fragment fragment) {
        if (!fragment.isVisible()) {
            getSupportFragmentManager().beginTransaction().replace(R.id.activity_main_frame_layout, fragment).commitAllowingStateLoss();
        }
    }

    /**
     * One callback serves both web-service clients: authorizations (step 3) and logoff (step 10)
     * through WS_LOGIPOL, and the reference lists through wsProvisioning. The step constants must
     * match the numbers passed to setCallback.
     */
    private class MainActivityCallbackInterne implements WSCallback {

        private final int STEP_AUTORISATIONS = 3;
        private final int STEP_DECONNEXION = 10;
        private final int STEP_LISTE_VILLES = 4;
        private final int STEP_LISTE_PAYS = 5;
        private final int STEP_LISTE_MARQUES = 6;
        private final int STEP_LISTE_MODELES = 7;
        private final int STEP_LISTE_ARRETES = 8;
        /**
         * Created on the first response and reused for each later list request.
         */
        private WsProvisioning wsProvisioning;
        JSONArray listeRues;
        JSONArray listeVilles;
        JSONArray listePays;
        JSONArray listeMarques;

        @Override
        public void onResultWS(int step, JSONObject obj) {

            try {
                // The full response is logged, indented by three spaces. The JSONException that
                // toString(int) declares is only logged.
                Log.d(TAG, "onResultWS: " + obj.toString(3));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Returns before the list ladder, so a logoff never starts a download.
            if (step == STEP_DECONNEXION) {
                Intent intentLogin = new Intent(MainActivity.this, LoginActivity.class);
                MainActivity.this.startActivity(intentLogin);
                MainActivity.this.finishAffinity();
                return;
            }

            if (step == STEP_AUTORISATIONS) {
                if (progressSpinner != null && progressSpinner.isShowing())
                    progressSpinner.setMessage("Sauvegarde des autorisations ...");
                // Authorizations are built from the response even if it reports an error. Only a
                // response without "error" or "errors" keys is written to the offline file.
                BlockData.autorisations = new Autorisations(obj);

                // Starting the tracker here lets it run before the reference lists finish loading.
                if (Constants.TRACEUR_ACTIF || !Constants.TRACEUR_DESACTIVABLE) {
                    demarreTraceur();
                }

                if (!obj.has("error") && !obj.has("errors")) {
                    File fichierAutorisations = new File(Constants.DIR_OFFLINE + "/autorisations.data");
                    try {
                        FileUtil.serializeJSON(fichierAutorisations, obj);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                bAutorisationsEnCours = false;
                bAutorisations = true;
                Intent intent = getIntent();
                if (intent != null) {
                    // A "redirige" extra of "_FOURRIERE_" opens the pound (fourrière) screen only
                    // now. Its drawer entry is gated on authorizations, which did not exist before
                    // this response.
                    if (intent.hasExtra("redirige")) {
                        String strRedirection = intent.getStringExtra("redirige");
                        if (strRedirection!= null && strRedirection.equals("_FOURRIERE_")){
                            if (toolbar != null)
                                toolbar.setTitle("Fourrière");

                            // Fires the menu item as if tapped, so it goes through
                            // onNavigationItemSelected and its authorization check.
                            BlockData.navigationView.getMenu().performIdentifierAction(R.id.activity_main_drawer_fourriere, 0);
                            BlockData.navigationView.setCheckedItem(R.id.activity_main_drawer_fourriere);
                        }
                    }
                }
            } else if (step == STEP_LISTE_VILLES) {
                if (progressSpinner != null && progressSpinner.isShowing())
                    progressSpinner.setMessage("Enregistrement de la liste des rues ...");
                listeVilles = obj.optJSONArray("items");
                if (listeVilles == null) listeVilles = new JSONArray();
                ListesV5.listeVilles = new Vector<>();
                ListesV5.hRues = new Hashtable<>();
                // Each town's street list is put into hRues under the town id before it is filled,
                // so the map holds the same list that the loop below appends to. A town without
                // "rues" gets an empty list.
                for (int i = 0; i < listeVilles.length(); i++) {
                    JSONObject objetVille = listeVilles.optJSONObject(i);
                    List<Item> liste = new ArrayList<>();
                    ListesV5.hRues.put(objetVille.optString("id"), liste);
                    Ville ville = new Ville(objetVille.optString("id"), objetVille.optString("nom"), objetVille.optString("codePostal"), objetVille.optString("codeInsee"));
                    ListesV5.listeVilles.add(i, ville);
                    listeRues = objetVille.optJSONArray("rues");
                    if (listeRues == null) listeRues = new JSONArray();
                    for (int j = 0; j < listeRues.length(); j++) {
                        JSONObject objetRue = listeRues.optJSONObject(j);
                        liste.add(new Item(objetRue.optString("id"), objetRue.optString("libelle")));
                    }
                }

                // Saves the raw array under "listeVillesV5", the key initMainActivity reads back,
                // with the config timestamp ListesV5.tsConfigRues.
                OperationsListes.saveListe(listeVilles, ListesV5.tsConfigRues, "listeVillesV5");
                bVillesEnCours = false;
                bListeVilles = true;

                if (ListesV5.listeVilles.size() == 0) {
                    V5Toolkit.erreurChargement("Erreur de configuration", "La liste de communes est vide", MainActivity.this);
                } else if (ListesV5.hRues.size() == 0) {
                    V5Toolkit.erreurChargement("Erreur de configuration", "La liste de rues est vide", MainActivity.this);
                }

            } else if (step == STEP_LISTE_PAYS) {
                if (progressSpinner != null && progressSpinner.isShowing())
                    progressSpinner.setMessage("Enregistrement de la liste de pays ...");
                listePays = obj.optJSONArray("items");
                if (listePays == null) listePays = new JSONArray();
                ListesV5.listePays = new Vector<>();
                // Countries are added in response order.
                for (int i = 0; i < listePays.length(); i++) {
                    try {
                        JSONObject objetPays = listePays.getJSONObject(i);
                        Item item = new Item(objetPays.optString("id"), objetPays.optString("libelle"));
                        ListesV5.listePays.add(i, item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                OperationsListes.saveListe(listePays, ListesV5.tsConfigPays, "listePaysV5");

                bPaysEnCours = false;
                bListePays = true;

                if (ListesV5.listePays.size() == 0) {
                    V5Toolkit.erreurChargement("Erreur de configuration", "La liste de pays est vide", MainActivity.this);
                }
            } else if (step == STEP_LISTE_MARQUES) {
                if (progressSpinner != null && progressSpinner.isShowing())
                    progressSpinner.setMessage("Enregistrement de la liste de marques ...");
                listeMarques = obj.optJSONArray("items");
                if (listeMarques == null) listeMarques = new JSONArray();
                ListesV5.listeMarques = new Vector<>();
                for (int i = 0; i < listeMarques.length(); i++) {
                    try {
                        JSONObject objetMarque = listeMarques.getJSONObject(i);
                        // A vehicle make is built from its "marque" code and "libelle" label.
                        MarqueVehicule marque = new MarqueVehicule(objetMarque.optString("marque"), objetMarque.optString("libelle"));
                        ListesV5.listeMarques.add(i, marque);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                OperationsListes.saveListe(listeMarques, ListesV5.tsConfigMarques, "listeMarques");
                bMarquesEnCours = false;
                bListeMarques = true;

                if (ListesV5.listeMarques.size() == 0) {
                    V5Toolkit.erreurChargement("Erreur de configuration", "La liste de marques est vide", MainActivity.this);
                }
            } else if (step == STEP_LISTE_MODELES) {
                if (progressSpinner != null && progressSpinner.isShowing())
                    progressSpinner.setMessage("Enregistrement de la liste des modèles de véhicules ...");

                // Models are loaded and saved only when the response has "modeles" and the makes
                // list is not empty. In every case the step is marked done, so the ladder moves
                // on.
                if (obj.has("modeles") && V5Toolkit.getTailleListe(ListesV5.listeMarques) > 0) {
                    JSONArray modeles = obj.optJSONArray("modeles");
                    OperationsListes.rempliListeModeles(modeles);
                    OperationsListes.saveListe(modeles, ListesV5.tsConfigModeles, "listeModeles");
                }

                bModelesEnCours = false;
                bListeModeles = true;
            } else if (step == STEP_LISTE_ARRETES) {
                if (progressSpinner != null && progressSpinner.isShowing())
                    progressSpinner.setMessage("Enregistrement de la liste des arrêtés ...");
                JSONArray listeArretes = obj.optJSONArray("items");
                // The list is reset to empty before parsing, and it is saved only when the
                // response has items. An empty answer therefore clears the in-memory list but not
                // the cached one.
                ListesV5.listeArretes = new Vector<>();
                if (listeArretes != null && listeArretes.length() > 0) {
                    for (int i = 0; i < listeArretes.length(); i++) {
                        try {
                            JSONObject objetArrete = listeArretes.getJSONObject(i);
                            JSONArray tpRues = objetArrete.optJSONArray("rues");
                            ArrayList<String> lRues = new ArrayList<>();
                            if (tpRues != null && tpRues.length() != 0) {
                                for (int j = 0; j < tpRues.length(); j++) {
                                    lRues.add(tpRues.optString(j));
                                }
                            }

                            Item type;
                            // optInt returns 0 for a missing or non-numeric type, so any value
                            // other than 1 or 2 becomes a municipal order.
                            if (objetArrete.optInt("type") == 1) {
                                type = new Item("PREFECTORAL", "Préfectoral");
                            } else if (objetArrete.optInt("type") == 2) {
                                type = new Item("CONSEIL_GENERAL", "Conseil général");
                            } else {
                                type = new Item("MUNICIPAL", "Municipal");
                            }

                            Arrete arrete = new Arrete(objetArrete.optString("id"), objetArrete.optString("libelle"),
                                    DateUtil.toDate(objetArrete.optString("debut")),
                                    DateUtil.toDate(objetArrete.optString("fin")),
                                    objetArrete.optString("ref"), type, lRues);

                            ListesV5.listeArretes.add(i, arrete);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    OperationsListes.saveListe(listeArretes, ListesV5.tsConfigArretes, "listeArretes");
                }

                bArretesEnCours = false;
                bListeArretes = true;
            }

            if (wsProvisioning == null)
                wsProvisioning = new WsProvisioning(getApplicationContext(), Constants.CODE_CLIENT);

            // First rung: countries, requested once authorizations have arrived.
            if (bAutorisations && !bAutorisationsEnCours && !bListePays && !bPaysEnCours) {
                progressSpinner.setMessage("Téléchargement de la liste de pays ...");
                wsProvisioning.setCallback(this, STEP_LISTE_PAYS);
                wsProvisioning.getListe("pays");
                bPaysEnCours = true;
            }

            // Towns and streets wait until countries are done.
            if (bAutorisations && !bAutorisationsEnCours && bListePays && !bPaysEnCours && !bListeVilles && !bVillesEnCours) {
                progressSpinner.setMessage("Téléchargement de la liste des rues ...");
                wsProvisioning.setCallback(this, STEP_LISTE_VILLES);
                wsProvisioning.getListe("villes");
                bVillesEnCours = true;
            }

            // Makes wait until towns are done.
            if (bAutorisations && !bAutorisationsEnCours && bListePays && !bPaysEnCours && bListeVilles && !bVillesEnCours && !bListeMarques && !bMarquesEnCours) {
                progressSpinner.setMessage("Téléchargement de la liste des marques ...");
                wsProvisioning.setCallback(this, STEP_LISTE_MARQUES);
                wsProvisioning.getListe("marques");
                bMarquesEnCours = true;
            }

            // Models wait until makes are done.
            if (bAutorisations && !bAutorisationsEnCours && bListePays && !bPaysEnCours && bListeVilles && !bVillesEnCours && bListeMarques && !bMarquesEnCours && !bListeModeles && !bModelesEnCours) {
                progressSpinner.setMessage("Téléchargement de la liste des modèles ...");
                wsProvisioning.setCallback(this, STEP_LISTE_MODELES);
                wsProvisioning.getListe("modelesVehicules");
                bModelesEnCours = true;
            }

            // Orders wait until models are done.
            if (bAutorisations && !bAutorisationsEnCours && bListePays && !bPaysEnCours && bListeVilles && !bVillesEnCours && bListeMarques && !bMarquesEnCours && bListeModeles && !bModelesEnCours && !bListeArretes) {
                progressSpinner.setMessage("Téléchargement de la liste des arrêtés ...");
                wsProvisioning.setCallback(this, STEP_LISTE_ARRETES);
                wsProvisioning.getListe("arretes");
                bArretesEnCours = true;
            }

            // Completion is checked after every response, not only after the last list. If every
            // list came from cache, it passes on the authorizations response itself. Models and
            // orders may be empty, while countries, towns and makes must each have entries.
            if (bListePays && bListeVilles && bListeMarques && bListeModeles && bListeArretes && bAutorisations
                    && BlockData.autorisations != null
                    && ListesV5.hRues != null
                    && ListesV5.listeVilles != null
                    && ListesV5.listePays != null
                    && ListesV5.listeMarques != null
                    && V5Toolkit.getTailleListe(ListesV5.listePays) != 0
                    && V5Toolkit.getTailleListe(ListesV5.listeVilles) != 0
                    && V5Toolkit.getTailleListe(ListesV5.listeMarques) != 0) {

                if (progressSpinner != null && progressSpinner.isShowing()) progressSpinner.dismiss();

                // Tries the tracker again now that loading has finished. An earlier attempt may
                // have ended on a permission prompt.
                if (Constants.TRACEUR_ACTIF || !Constants.TRACEUR_DESACTIVABLE)
                    demarreTraceur();
                if (!SharedPreferencesUtil.estRaccourciCree(MainActivity.this)) {
                    MobileToolkit.createShortcutOnHome(MainActivity.this, Splash.class, "Logipol V5", R.mipmap.ic_launcher_logipol_v5);
                    SharedPreferencesUtil.setRaccourciCree(MainActivity.this, true);
                }
                afficheDecosFinAnnee();
            }
        }
    }

    /**
     * Detection order matters because the first match wins. A text with exactly seven
     * ";"-separated fields is read as an attestation before the other formats are tried. Java's
     * split drops trailing empty fields, so "a;b;c;d;e;f;" counts only six. A recognised code
     * returns "", and unrecognised text is returned unchanged for display.
     */
    private String formatBarcodeResult(String rawValue) {
        String r = rawValue;
        if(r.contains(";") && r.split(";").length == 7) {
            attestation = new Attestation(r);
            r = "";
        }
        else if(CarteStationnementHandicape.isCarteStationnementHandicape(r)) {
            carteStationnementHandicape = new CarteStationnementHandicape(r);
            r = "";
        }
        else if(VignetteCritAir.isCritAir(r)) {
            vignetteCritAir = new VignetteCritAir(r);
            r = "";
        }
        else if(PassSanitaire.isPassSanitaire(r)) {
            passSanitaire = new PassSanitaire(r);
            r = "";
        }
        else if(PassSanitaire2dDoc.isPassSanitaire2dDoc(r)) {
            passSanitaire2dDoc = new PassSanitaire2dDoc(r);
            Log.d(TAG, "formatBarcodeResult: "+passSanitaire2dDoc);
            r = "";
        }
        return r;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RC_BARCODE_CAPTURE) {
                if (data != null && data.getStringExtra("result") != null) {
                    String texte = formatBarcodeResult(data.getStringExtra("result"));
                    if(texte == null) return;
                    boolean attestationScanne = (attestation != null);
                    boolean cartePscanne = (carteStationnementHandicape != null);
                    boolean vignetteCritAirScanne = (vignetteCritAir != null);
                    boolean passSanitaireScanne = (passSanitaire != null);
                    boolean pass2dScanne = (passSanitaire2dDoc != null);
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("QRCode scanné")
                            .setCancelable(true)
                            .setNeutralButton("Fermer", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .setIcon(R.drawable.scan_qr);
                    if(attestationScanne) {
                        builder.setTitle("Attestation scannée");
                        LinearLayout llConteneur = new LinearLayout(MainActivity.this);
                        llConteneur.setOrientation(LinearLayout.VERTICAL);
                        llConteneur.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                        llConteneur.setPadding(10, 10, 10, 10);
                        llConteneur.addView(createAttestationTV("<b>Créé le</b> : " + attestation.getCreation(), R.drawable.calendar, true));

                        TextView tvNom = createAttestationTV("<b>Nom</b> : " + attestation.getNom(), R.drawable.person, true);

                        llConteneur.addView(tvNom);

                        TextView tvPrenom = createAttestationTV("<b>Prénom</b> : " + attestation.getPrenom(), R.drawable.person, true);

                        llConteneur.addView(tvPrenom);

                        TextView tvNaissance = createAttestationTV("<b>Naissance</b> : " + attestation.getDateNaissance(), R.drawable.cake, true);

                        llConteneur.addView(tvNaissance);

                        TextView tvAdr = createAttestationTV("<b>Adresse</b> : " + attestation.getAdresse(), R.drawable.address, true);

                        llConteneur.addView(tvAdr);

                        TextView tvSortie = createAttestationTV("<b>Sortie</b> : " + attestation.getSortie(), R.drawable.ic_exit, true);

                        llConteneur.addView(tvSortie);

                        TextView tvMotifs = createAttestationTV("<b>Motifs</b> : " + attestation.getMotifs(), R.drawable.motifs, false);

                        llConteneur.addView(tvMotifs);
                        builder.setView(llConteneur);
                    } else if (cartePscanne) {
                        builder.setTitle("Carte mobilité inclusion scannée");

                        LinearLayout llConteneur = new LinearLayout(MainActivity.this);
                        llConteneur.setOrientation(LinearLayout.VERTICAL);
                        llConteneur.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                        llConteneur.setPadding(10, 10, 10, 10);

                        TextView tvNomCarte = createAttestationTV("<b>Numéro de la carte</b> : "+ carteStationnementHandicape.getNumero(), R.drawable.ic_id, true);

                        llConteneur.addView(tvNomCarte);

                        TextView tvTypeDoc = createAttestationTV("<b>Type de document</b> : "+ carteStationnementHandicape.getIdentification(), R.drawable.ic_file, true);

                        llConteneur.addView(tvTypeDoc);

                        TextView tvEmetteurDoc = createAttestationTV("<b>Émetteur du document</b> : "+ carteStationnementHandicape.getAutoriteCertification(), R.drawable.ic_exit, true);

                        llConteneur.addView(tvEmetteurDoc);

                        TextView tvDateEmission = createAttestationTV("<b>Date d'émission</b> : "+ Constants.DATE_FORMAT.format(carteStationnementHandicape.getDateEmission()), R.drawable.calendar, true);

                        llConteneur.addView(tvDateEmission);

                        TextView tvDateValiditeInitiale = createAttestationTV("<b>Date de fin de validité initiale</b> : "+ Constants.DATE_FORMAT.format(carteStationnementHandicape.getDateFinValidite()), R.drawable.calendar, true);

                        llConteneur.addView(tvDateValiditeInitiale);

                        builder.setView(llConteneur);
                    } else if (vignetteCritAirScanne) {
                        builder.setTitle("Vignette CRIT'Air");

                        LinearLayout llConteneur = new LinearLayout(MainActivity.this);
                        llConteneur.setOrientation(LinearLayout.VERTICAL);
                        llConteneur.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                        llConteneur.setPadding(10, 10, 10, 10);

                        TextView tvImmatriculation = createAttestationTV("<b>Immatriculation</b> : "+ (vignetteCritAir.getImmatriculation() != null ? vignetteCritAir.getImmatriculation() : "N/A"), R.drawable.ic_a, true);

                        llConteneur.addView(tvImmatriculation);

                        TextView tvMarque = createAttestationTV("<b>Marque</b> : "+ (vignetteCritAir.getMarque() != null ? vignetteCritAir.getMarque() : "N/A"), R.drawable.ic_d1, true);

                        llConteneur.addView(tvMarque);

                        TextView tvModele = createAttestationTV("<b>Modèle</b> : "+ (vignetteCritAir.getModele() != null ? vignetteCritAir.getModele() : "N/A"), R.drawable.ic_d3, true);

                        llConteneur.addView(tvModele);

                        TextView tvVin = createAttestationTV("<b>VIN</b> : "+ (vignetteCritAir.getVin() != null ? vignetteCritAir.getVin() : "N/A"), R.drawable.ic_e, true);

                        llConteneur.addView(tvVin);

                        TextView tvCategorie = createAttestationTV("<b>Catégorie</b> : "+ (vignetteCritAir.getCategorie() != null ? vignetteCritAir.getCategorie() : "N/A"), R.drawable.ic_j, true);

                        llConteneur.addView(tvCategorie);

                        TextView tvCarburant = createAttestationTV("<b>Carburant</b> : "+ (vignetteCritAir.getCarburant() != null ? vignetteCritAir.getCarburant() : "N/A"), R.drawable.ic_p3, true);

                        llConteneur.addView(tvCarburant);

                        TextView tvCo2 = createAttestationTV("<b>Émission CO2</b> : "+ (vignetteCritAir.getEmissionCo2() != null ? vignetteCritAir.getEmissionCo2() : "N/A"), R.drawable.ic_v7, true);

                        llConteneur.addView(tvCo2);

                        // Starts from the level 1 icon unless the level is "2", then overrides it
                        // for "3", "4" and "5". For example "4" gives ic_critair_4, while null or
                        // any other value keeps ic_critair_1.
                        int iconeCritAir = "2".equals(vignetteCritAir.getNumCritAir()) ? R.drawable.ic_critair_2 : R.drawable.ic_critair_1;

                        if ("3".equals(vignetteCritAir.getNumCritAir()))
                            iconeCritAir = R.drawable.ic_critair_3;
                        if ("4".equals(vignetteCritAir.getNumCritAir()))
                            iconeCritAir = R.drawable.ic_critair_4;
                        if ("5".equals(vignetteCritAir.getNumCritAir()))
                            iconeCritAir = R.drawable.ic_critair_5;

                        TextView tvCritAir = createAttestationTV("<b>CRIT'Air</b> : "+ (vignetteCritAir.getNumCritAir() != null ? vignetteCritAir.getNumCritAir() : "N/A"), iconeCritAir, true);

                        llConteneur.addView(tvCritAir);

                        builder.setView(llConteneur);
                    } else if (passSanitaireScanne) {
                        builder.setTitle("Pass Sanitaire");

                        LinearLayout llConteneur = new LinearLayout(MainActivity.this);
                        llConteneur.setOrientation(LinearLayout.VERTICAL);
                        llConteneur.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                        llConteneur.setPadding(10, 10, 10, 10);

                        TextView tvNomPass = createAttestationTV("<b>Nom</b> : "+ (passSanitaire.getNom() != null ? passSanitaire.getNom() : "N/A"), R.drawable.person, true);

                        llConteneur.addView(tvNomPass);

                        TextView tvPrenomPass = createAttestationTV("<b>Prénom</b> : "+ (passSanitaire.getPrenom() != null ? passSanitaire.getPrenom() : "N/A"), R.drawable.person, true);

                        llConteneur.addView(tvPrenomPass);

                        TextView tvDateNaissancePass = createAttestationTV("<b>Naissance</b> : "+ (passSanitaire.getStrDateNaissance() != null ? passSanitaire.getStrDateNaissance() : "N/A"), R.drawable.cake, true);

                        llConteneur.addView(tvDateNaissancePass);

                        // Vaccine, test and recovery passes each add their own lines. Any other
                        // type shows only the name and birth date.
                        if("_VACCIN_".equals(passSanitaire.getTypePass())) {  //Pass de type vaccination

                            TextView tvTypeDoc = createAttestationTV("<b>Type</b> : "+ ("Vaccin"), R.drawable.ic_assignment, true);

                            llConteneur.addView(tvTypeDoc);

                            TextView tvDateVaccin = createAttestationTV("<b>Date</b> : "+ (passSanitaire.getDt() != null ? Constants.DATE_FORMAT.format(passSanitaire.getDt()) : "N/A"), R.drawable.calendar, true);

                            llConteneur.addView(tvDateVaccin);

                            // Shown as dose number over total, with "-" for a missing part. For
                            // example 2 and 2 give "2/2", and a missing dose number with total 2
                            // gives "-/2".
                            TextView tvTypeVaccin = createAttestationTV("<b>Doses</b> : "+ (passSanitaire.getDn() != null ? passSanitaire.getDn() : "-")+"/"+(passSanitaire.getSd() != null ? passSanitaire.getSd() : "-"), R.drawable.ic_exit, true);

                            llConteneur.addView(tvTypeVaccin);
                        }

                        else if("_TEST_".equals(passSanitaire.getTypePass())) {  //Pass de type Test

                            TextView tvTypeDoc = createAttestationTV("<b>Type</b> : "+ ("Test"), R.drawable.ic_assignment, true);

                            llConteneur.addView(tvTypeDoc);

                            TextView dateTest = createAttestationTV("<b>Date</b> : "+ (passSanitaire.gettSc() != null ? Constants.DATE_TIME_FORMAT.format(passSanitaire.gettSc()) : "N/A"), R.drawable.calendar, true);

                            llConteneur.addView(dateTest);

                            TextView resultatTest = createAttestationTV("<b>Résultat</b> : "+ (passSanitaire.getResultatTest() != null ? passSanitaire.getResultatTest() : "N/A"), R.drawable.ic_exit, true);

                            llConteneur.addView(resultatTest);
                        }

                        else if("_GUERISON_".equals(passSanitaire.getTypePass())) {  //Pass de type guérison

                            TextView tvTypeDoc = createAttestationTV("<b>Type</b> : "+ ("Certificat de rétablissement"), R.drawable.ic_assignment, true);

                            llConteneur.addView(tvTypeDoc);

                            TextView tvDateValiditePass = createAttestationTV("<b>Date de fin de validité</b> : "+ (passSanitaire.getDu() != null ? Constants.DATE_TIME_FORMAT.format(passSanitaire.getDu()) : "N/A"), R.drawable.calendar, true);

                            llConteneur.addView(tvDateValiditePass);

                        }

                        builder.setView(llConteneur);
                    }else if(pass2dScanne){
                        builder.setTitle("Pass Sanitaire");

                        LinearLayout llConteneur = new LinearLayout(MainActivity.this);
                        llConteneur.setOrientation(LinearLayout.VERTICAL);
                        llConteneur.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                        llConteneur.setPadding(10, 10, 10, 10);

                        TextView tvNomPass = createAttestationTV("<b>Nom</b> : "+ (passSanitaire2dDoc.getNom() != null ? passSanitaire2dDoc.getNom() : "N/A"), R.drawable.person, true);

                        llConteneur.addView(tvNomPass);

                        TextView tvPrenomPass = createAttestationTV("<b>Prénom</b> : "+ (passSanitaire2dDoc.getPrenom() != null ? passSanitaire2dDoc.getPrenom() : "N/A"), R.drawable.person, true);

                        llConteneur.addView(tvPrenomPass);

                        TextView tvDateNaissancePass = createAttestationTV("<b>Naissance</b> : "+ (passSanitaire2dDoc.getDateNaissance() != null ? Constants.DATE_FORMAT.format(passSanitaire2dDoc.getDateNaissance()) : "N/A"), R.drawable.cake, true);

                        llConteneur.addView(tvDateNaissancePass);

                        // The 2D-Doc pass has only vaccine and test layouts. Other types show the
                        // identity lines alone.
                        if(passSanitaire2dDoc.getTypePass().equals("_VACCIN_")) {  //Pass de type vaccination

                            TextView tvTypeDoc = createAttestationTV("<b>Type</b> : "+ ("Vaccin"), R.drawable.ic_assignment, true);

                            llConteneur.addView(tvTypeDoc);

                            TextView tvDateVaccin = createAttestationTV("<b>Date</b> : "+ (passSanitaire2dDoc.getDateVaccin() != null ? Constants.DATE_FORMAT.format(passSanitaire2dDoc.getDateVaccin()) : "N/A"), R.drawable.calendar, true);

                            llConteneur.addView(tvDateVaccin);

                            TextView tvTypeVaccin = createAttestationTV("<b>Doses</b> : "+ (passSanitaire2dDoc.getDose() != null ? passSanitaire2dDoc.getDose() : "-")+"/"+(passSanitaire2dDoc.getDosesTotales() != null ? passSanitaire2dDoc.getDosesTotales() : "-"), R.drawable.ic_exit, true);

                            llConteneur.addView(tvTypeVaccin);
                        }

                        else if(passSanitaire2dDoc.getTypePass().equals("_TEST_")) {  //Pass de type Test

                            TextView tvTypeDoc = createAttestationTV("<b>Type</b> : "+ ("Test"), R.drawable.ic_assignment, true);

                            llConteneur.addView(tvTypeDoc);

                            TextView dateTest = createAttestationTV("<b>Date</b> : "+ (passSanitaire2dDoc.getDateTest() != null ? Constants.DATE_TIME_FORMAT.format(passSanitaire2dDoc.getDateTest()) : "N/A"), R.drawable.calendar, true);

                            llConteneur.addView(dateTest);

                            TextView resultatTest = createAttestationTV("<b>Résultat</b> : "+ (passSanitaire2dDoc.getResultatTest() != null ? passSanitaire2dDoc.getResultatTest() : "N/A"), R.drawable.ic_exit, true);

                            llConteneur.addView(resultatTest);
                        }

                        builder.setView(llConteneur);
                    } else {
                        TextView tvResult = new TextView(MainActivity.this);
                        tvResult.setText(texte);
                        tvResult.setGravity(Gravity.CENTER);
                        tvResult.setTextSize(20);
                        tvResult.setMinLines(2);
                        tvResult.setSingleLine(false);
                        Linkify.addLinks(tvResult, Linkify.ALL);
                        tvResult.setLinksClickable(true);
                        builder.setView(tvResult);
                    }
                    final androidx.appcompat.app.AlertDialog dialogInfos = builder.create();
                    dialogInfos.show();
                    // All holders are cleared once the dialog is shown, so the next scan starts
                    // with none set.
                    attestation = null;
                    carteStationnementHandicape = null;
                    vignetteCritAir = null;
                    passSanitaire = null;
                    passSanitaire2dDoc = null;

                    // The neutral button exists only after show, so its full-width layout is
                    // applied here.
                    Button okBouton = dialogInfos.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEUTRAL);
                    LinearLayout.LayoutParams okLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    okLP.weight = 1;
                    okLP.gravity = Gravity.CENTER;
                    okBouton.setLayoutParams(okLP);
                }
            }
        }
    }

    /**
     * Html.fromHtml renders the bold labels. The icon is drawn left of the text, and a 15px bottom
     * margin separates lines when bMarge is true; only the last attestation line (motifs) passes
     * false.
     */
    private TextView createAttestationTV(String text, int idRdir, boolean bMarge) {
        TextView tvNom = new TextView(MainActivity.this);
        tvNom.setText(Html.fromHtml(text));
        tvNom.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(MainActivity.this, idRdir), null, null, null);
        tvNom.setCompoundDrawablePadding(10);
        tvNom.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(com.telroren.logipol.android.R.dimen.titre));
        if (bMarge)
            tvNom.setPadding(0, 0, 0, 15);
        return tvNom;
    }

    /**
     * Shows the decoration when today is strictly after the start bound or strictly before the end
     * bound. Both bounds are built from fixed strings plus the current year and parsed with
     * Constants.DATE_FORMAT. Today is taken at midnight, so on the start day itself it equals the
     * bound and the decoration is not yet shown.
     */
    private void afficheDecosFinAnnee() {
        Date dateJour = DateUtil.effaceHeure(new Date());
        int annee = DateUtil.getYear(new Date());
        Date dateDebut = null, dateFin = null;
        try {
            dateDebut = Constants.DATE_FORMAT.parse("12/12/" + annee);
            // In development builds the start bound moves earlier, widening the window.
            if (Constants.EN_DEV) {
                dateDebut = Constants.DATE_FORMAT.parse("01/12/" + annee);
            }
            dateFin = Constants.DATE_FORMAT.parse("03/01/" + annee);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (dateJour.after(dateDebut) || dateJour.before(dateFin)) {
            ImageView imgGuirlande = findViewById(R.id.img_guirlande_noel);
            imgGuirlande.setVisibility(View.VISIBLE);
            // The toolbar background is cleared while the decoration image is visible.
            toolbar.setBackground(null);
        }
    }

    private void updateServiceStatus() {

    }

    private void updateNetworkStatus() {
        connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Starts the background transfer task once per process, since BlockData keeps it across
     * activities, and sends pending traces. It then restores each cached list whose saved
     * timestamp is at least the current config timestamp and that has entries, and marks it done
     * so the download ladder skips it. Finally it requests authorizations, which starts the chain.
     */
    private void initMainActivity() {
        if (BlockData.transfertTask == null){
            BlockData.transfertTask = new TransfertTask(this);
            BlockData.transfertTask.execute();
        }
        V5Toolkit.envoiTraces(this);
        MainActivityCallbackInterne callback = new MainActivityCallbackInterne();
        progressSpinner = V5Toolkit.afficheProgressDialog(this,"Vérification de l'intégrité des données ...");
        JSONObject jsonVilles = OperationsListes.getListe("listeVillesV5");
        JSONArray tListe = jsonVilles.optJSONArray("liste");
        int nbElements = tListe == null ? 0 : tListe.length();
        long timestamp = jsonVilles.optLong("ts");
        // Example: a saved timestamp of 1700 against a config value of 1650 loads the cache and
        // raises the config to 1700, while a saved 1600 is ignored and the list is downloaded. A
        // missing "ts" reads as 0, so the cache is used only if the config timestamp is 0 or less.
        if (timestamp >= ListesV5.tsConfigRues && nbElements > 0) {
            ListesV5.hRues = OperationsListes.getListeRues(jsonVilles);
            ListesV5.listeVilles = OperationsListes.getListeVilles(jsonVilles);
            ListesV5.tsConfigRues = timestamp;
            bListeVilles = true;
        }
        JSONObject jsonPays = OperationsListes.getListe("listePaysV5");
        tListe = jsonPays.optJSONArray("liste");
        nbElements = tListe == null ? 0 : tListe.length();
        timestamp = jsonPays.optLong("ts");
        if (timestamp >= ListesV5.tsConfigPays && nbElements > 0) {
            ListesV5.listePays = OperationsListes.getListe(jsonPays, "libelle", "pays");
            ListesV5.tsConfigPays = timestamp;
            bListePays = true;
        }
        JSONObject jsonMarques = OperationsListes.getListe("listeMarques");
        tListe = jsonMarques.optJSONArray("liste");
        nbElements = tListe == null ? 0 : tListe.length();
        timestamp = jsonMarques.optLong("ts");
        if (timestamp >= ListesV5.tsConfigMarques && nbElements > 0) {
            ListesV5.listeMarques = OperationsListes.getListeMarques(jsonMarques);
            ListesV5.tsConfigMarques = timestamp;
            bListeMarques = true;
        }
        JSONObject jsonModeles = OperationsListes.getListe("listeModeles");
        tListe = jsonModeles.optJSONArray("liste");
        nbElements = tListe == null ? 0 : tListe.length();
        timestamp = jsonModeles.optLong("ts");
        if (timestamp >= ListesV5.tsConfigModeles && nbElements > 0) {
            // Models are read straight from the cached array into the model list, without
            // returning a new list the way the other cached lists do.
            OperationsListes.rempliListeModeles(tListe);
            ListesV5.tsConfigModeles = timestamp;
            bListeModeles = true;
        }
        JSONObject jsonArretes = OperationsListes.getListe("listeArretes");
        tListe = jsonArretes.optJSONArray("liste");
        nbElements = tListe == null ? 0 : tListe.length();
        timestamp = jsonArretes.optLong("ts");
        if (timestamp >= ListesV5.tsConfigArretes && nbElements > 0) {
            ListesV5.listeArretes = OperationsListes.getListeArretes(jsonArretes);
            ListesV5.tsConfigArretes = timestamp;
            bListeArretes = true;
        }
        progressSpinner.setMessage("Récupération des autorisations");
        // Step 3 matches STEP_AUTORISATIONS in the callback. The in-progress flag set next holds
        // back the list ladder until that response is handled.
        Constants.WS_LOGIPOL.setCallback(callback, 3);
        Constants.WS_LOGIPOL.getAutorisations();
        bAutorisationsEnCours = true;
    }
}
