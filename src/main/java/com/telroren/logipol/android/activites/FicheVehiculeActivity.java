/*
 * Shows one impound record, received as the "vehicule" extra, and lets the user act on it: record
 * a move or a removal, browse and add photos, open the map, open the descriptive sheet or its PDF,
 * and open the valve screen. onCreate fills the views and wires every button. Each network action
 * calls setCallback on the shared Constants.WS_LOGIPOL client with one CallBackInterne instance
 * and a step number, so the reply reaches onResultWS under that step. Move and removal payloads
 * come from genereJsonDeplacement and genereJsonEnlevement. Without connectivity, those payloads
 * are written as files under Constants.DIR_OFFLINE instead of being sent. Photos and
 * descriptive-sheet images arrive through chains that CallBackInterne advances one reply at a
 * time.
 */
package com.telroren.logipol.android.activites;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telroren.logipol.android.adapters.PhotoAdapter;
import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.Autorisations;
import com.telroren.logipol.android.objets.Cache;
import com.telroren.logipol.android.objets.FicheDescriptiveFourriere;
import com.telroren.logipol.android.objets.FicheFourriere;
import com.telroren.logipol.android.objets.Geolocalisation;
import com.telroren.logipol.android.objets.Photo;
import com.telroren.logipol.android.traitement.BaseActivityV5;
import com.telroren.logipol.android.util.AppelGps;
import com.telroren.logipol.android.util.Connectivity;
import com.telroren.logipol.android.util.ConvertirPhoto;
import com.telroren.logipol.android.util.DateTimeWatcherConstatation;
import com.telroren.logipol.android.util.DateUtil;
import com.telroren.logipol.android.util.FileUtil;
import com.telroren.logipol.android.util.GenereGeoJSON;
import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.android.util.MobileToolkit;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.android.util.WSCallback;
import com.telroren.logipol.android.util.objets.Item;
import com.telroren.logipol.mobile.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends BaseActivityV5. Its view fields are bound once in onCreate and read afterwards by the
 * listeners and by CallBackInterne, which as an inner class reaches them directly.
 */
public class FicheVehiculeActivity extends BaseActivityV5 {

    /**
     * Log tag for the pretty-printed request payloads, which are logged only when Constants.EN_DEV
     * is set, and for every web-service reply, which is logged unconditionally.
     */
    private static final String TAG = "V5_FICHE_VEHICULE";

    private TextView tvIdentifiant;

    private Toolbar toolbar;

    private TextView tvImmatriculation;
    private TextView tvDate;
    private TextView tvAdresse;
    private TextView tvObservations;

    private ImageView iv;
    private TextView tvGenreVehicule;
    private TextView tvInfos;
    private TextView tvInfosVehicule;
    private TextView tvPaysVehicule;
    private CheckBox swSchengen;
    LinearLayout layoutMap;
    TextView tvMap;
    private CheckBox swFoves;
    private CheckBox swSignaleVole;
    private TextView tvResponsable;
    TextView txtPhotos;
    RelativeLayout layoutPhotos;
    LinearLayout lLayoutPhotos;
    /**
     * True until the photo list request has been sent; after that, a tap on the photo header only
     * toggles the panel. An error reply to the list request sets it back to true, so the next tap
     * retries the request.
     */
    boolean premiereFoisDown;
    LinearLayout layoutChargementPhotos;
    ProgressBar progressBar;
    TextView tvChargementImage;

    TextView txtImg;
    ImageButton btnAddPhoto;
    RecyclerView rvPhotos;

    /**
     * Request code given to startActivityForResult when PrendrePhotoActivity is opened.
     * onActivityResult only forwards to the superclass, so the result is not read in this class.
     */
    private static final int PRISE_PHOTO = 2;
    /**
     * One dialog slot shared by every request. Each request start replaces it. The matching
     * callback branch either dismisses it or, in the descriptive-sheet image chain, changes its
     * message and keeps it open.
     */
    ProgressDialog progressDialog;

    private Button btnDeplace;
    private Button btnEnlevement;
    private Button btnFicheDescriptive;
    private Button btnFicheDescriptivePDF;
    private Button btnValves;
    private Button btnAddPhoto2;
    private LinearLayout layoutBtns;
    private LinearLayout layoutBtns2;
    private ImageView ivEditFicheFourriere;

    private LinearLayout layoutEnlevement;
    private EditText etDateEnlevement;
    private Spinner spFourrieres;
    private CheckBox checkCG;
    private CheckBox checkContrevenant;
    private Button btnValideElevement;
    private ScrollView svFicheVehicule;
    /**
     * Created the first time the removal form opens and attached to etDateEnlevement at that
     * point. The null check in the removal button keeps later openings from adding a second
     * watcher to the same field.
     */
    private DateTimeWatcherConstatation watcherDateEnlevement;

    /**
     * The record on screen, read from the "vehicule" extra. It is also stored in
     * BlockData.ficheFourriereEnCours and handed to the edit, valve and map screens; its id is
     * handed to the photo screen.
     */
    private FicheFourriere ficheFourriere;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fiche_vehicule);

        svFicheVehicule = findViewById(R.id.sv_fiche_vehicule);
        toolbar = findViewById(com.telroren.logipol.android.R.id.toolbar);
        ivEditFicheFourriere = findViewById(R.id.iv_edit_fiche_fourriere);
        tvImmatriculation = findViewById(R.id.tv_immatriculation);
        tvIdentifiant = findViewById(R.id.tv_identifiant);
        tvDate = findViewById(R.id.tv_date);
        tvAdresse = findViewById(R.id.tv_adresse);
        tvObservations = findViewById(R.id.tv_observations);
        iv = findViewById(R.id.iv);
        tvGenreVehicule = findViewById(R.id.tv_genre);
        tvInfos = findViewById(R.id.tv_infos);
        tvInfosVehicule = findViewById(R.id.tv_infos_vehicule);
        tvPaysVehicule = findViewById(R.id.tv_pays);
        swSchengen = findViewById(R.id.check_schengen);
        swFoves = findViewById(R.id.check_foves);
        swSignaleVole = findViewById(R.id.check_signale_vole);
        tvResponsable = findViewById(R.id.tv_responsable);
        txtPhotos = findViewById(R.id.txt_photos);
        layoutPhotos = findViewById(R.id.layout_photos);
        lLayoutPhotos = findViewById(R.id.linear_layout_photos);
        premiereFoisDown = true;
        layoutChargementPhotos = findViewById(R.id.layout_chargement_photos);
        progressBar = findViewById(R.id.progressbar_img_vehicule);
        tvChargementImage = findViewById(R.id.txt_chargement_photos);
        txtImg = findViewById(R.id.txt_img_vehicule);
        btnAddPhoto=findViewById(R.id.btn_add_photo);
        rvPhotos = findViewById(R.id.rv_photos);
        tvMap = findViewById(R.id.tv_map);
        layoutMap = findViewById(R.id.linear_layout_map);
        layoutBtns = findViewById(R.id.layout_btns);
        layoutBtns2 = findViewById(R.id.layout_btns_2);
        btnDeplace = findViewById(R.id.btn_deplace);
        btnFicheDescriptive = findViewById(R.id.btn_fiche_descriptive);
        btnFicheDescriptivePDF = findViewById(R.id.btn_fiche_descriptive_pdf);
        btnEnlevement = findViewById(R.id.btn_enlevement);
        btnValves = findViewById(R.id.btn_releve_valve);
        btnAddPhoto2 = findViewById(R.id.btn_add_photo_2);
        layoutEnlevement = findViewById(R.id.layout_enlevement);
        etDateEnlevement = findViewById(R.id.date_enlevement);
        spFourrieres = findViewById(R.id.sp_fourrieres);
        checkCG = findViewById(R.id.check_cg);
        checkContrevenant = findViewById(R.id.check_contrevenant);
        btnValideElevement = findViewById(R.id.btn_ajoute_enlevement);
        // The toolbar must be installed as action bar before getSupportActionBar is used here and
        // for the title below. The up arrow it enables is handled in onOptionsItemSelected.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Intent intent = getIntent();
        // A missing or null "vehicule" extra makes the screen ask to close.
        if (intent == null || !intent.hasExtra("vehicule") || intent.getSerializableExtra("vehicule") == null) {
            finish();
        }

        ficheFourriere = (FicheFourriere) getIntent().getSerializableExtra("vehicule");
        if (ficheFourriere == null) {
            finish();
        }
        // Stored in the static BlockData.ficheFourriereEnCours, which is state shared outside this
        // activity.
        BlockData.ficheFourriereEnCours = ficheFourriere;

        String immatriculation = ficheFourriere.getVehicule().getImmatriculation();
        String identifiant;
        String date = "-";
        // Type, make and country each fall back to "-" when the reference object itself is null;
        // otherwise their libellé is shown.
        String genre = ficheFourriere.getVehicule().getType() == null ? "-" : ficheFourriere.getVehicule().getType().getLibelle();
        String marque = ficheFourriere.getVehicule().getMarque() == null ? "-" : ficheFourriere.getVehicule().getMarque().getLibelle();
        String pays = ficheFourriere.getVehicule().getPays() == null ? "-" : ficheFourriere.getVehicule().getPays().getLibelle();

        identifiant = ficheFourriere.getIdentifiant();
        // Without a record date, the date label shows "-" followed by the day gap.
        if (ficheFourriere.getDate() != null) {
            date = Constants.DATE_TIME_FORMAT.format(ficheFourriere.getDate());
        }

        getSupportActionBar().setTitle("Fiche " + identifiant);

        // The edit pencil is offered only while the record has no removal date. Tapping it opens
        // SaisieFicheFourriereActivity with the whole record and finishes this screen, so going
        // back from the edit screen does not return here.
        if (ficheFourriere.getDateEnlevement() == null) {
            ivEditFicheFourriere.setVisibility(View.VISIBLE);
            ivEditFicheFourriere.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FicheVehiculeActivity.this, SaisieFicheFourriereActivity.class);
                    intent.putExtra("ficheFourriere", ficheFourriere);
                    startActivity(intent);
                    finish();
                }
            });
        }

        // ecart is the day gap between the record date and now, as computed by DateUtil. The label
        // becomes "- jours" for -1, "aujourd'hui" for 0, "1 jour" for 1, and for example "5 jours"
        // for 5. Any other value keeps the initial " jour". The result is appended to the date in
        // parentheses.
        long ecart = DateUtil.getDaysDifference(new Date(), ficheFourriere.getDate());
        String ecartStr = " jour";
        if (ecart == -1) {
            ecartStr = "- jours";
        } else if (ecart == 0) {
            ecartStr = "aujourd'hui";
        } else if (ecart == 1) {
            ecartStr = ecart + " jour";
        } else if (ecart > 1) {
            ecartStr = ecart + " jours";
        }
        String adresse = ficheFourriere.getAdresse().toString();
        // distance stays -1 when GPS is not available. The check below also rejects a NaN from
        // getDistance; in both cases the address gets no distance line.
        double distance = -1;
        if (Constants.gps.estDisponible()) {
            distance = V5Toolkit.getDistance(AppelGps.callGPS(), ficheFourriere.getLocalisation());
        }
        if (distance != -1 && !Double.isNaN(distance)) {
            // The distance is read as kilometres. A value of 1 or more is rounded to two decimals:
            // 2.3456 gives round(234.56) = 235, shown as "2.35 kilomètres". A value below 1 is
            // shown in whole metres: 0.4567 gives round(456.7) = 457, shown as "457 mètres".
            adresse += "\n(" + (distance >= 1 ? Math.round(distance * 100d) / 100d + " kilomètres" : Math.round(distance * 1000d) + " mètres") + ")";

        }

        String observations = ficheFourriere.getObservations();
        tvImmatriculation.setText(immatriculation);
        tvIdentifiant.setText(identifiant);
        tvDate.setText(date + " (" + ecartStr + ")");
        tvAdresse.setText(adresse);
        // Null, empty or whitespace-only observations hide the label entirely instead of showing
        // an empty "Observations :".
        if (observations == null || observations.trim().equals("")) {
            tvObservations.setVisibility(View.GONE);
        } else {
            tvObservations.setVisibility(View.VISIBLE);
            tvObservations.setText("Observations : " + observations);
        }
        iv.setImageResource(R.drawable.car_compact_gray);
        tvGenreVehicule.setText("Genre : " + genre);
        tvInfos.setCompoundDrawablesWithIntrinsicBounds(R.drawable.about, 0, 0, 0);
        tvInfosVehicule.setText("Marque : " + marque + " Modèle : " + ficheFourriere.getVehicule().getModele());
        tvPaysVehicule.setText("Pays : " + pays);
        // The Schengen, FOVES and stolen-report flags are displayed through CheckBoxes set from
        // the vehicle; nothing in this class reads them back.
        swSchengen.setChecked(ficheFourriere.getVehicule().isSchengen());
        swFoves.setChecked(ficheFourriere.getVehicule().isFoves());
        swSignaleVole.setChecked(ficheFourriere.getVehicule().isSignaleVole());
        tvResponsable.setText("Responsable : " + ficheFourriere.getResponsable());

        // Users whose fourrière permission is at most Autorisations.LECTURE get the move, removal,
        // descriptive sheet and valve buttons disabled and drawn in grey by
        // MobileToolkit.boutonNoirEtBlanc. The PDF and add-photo buttons are not in this list and
        // keep their own state.
        if (BlockData.autorisations.getAutorisationFourriere() <= Autorisations.LECTURE) {
            btnDeplace.setEnabled(false);
            btnEnlevement.setEnabled(false);
            btnFicheDescriptive.setEnabled(false);
            btnValves.setEnabled(false);

            ArrayList<Button> boutons = new ArrayList<>();
            boutons.add(btnDeplace);
            boutons.add(btnEnlevement);
            boutons.add(btnFicheDescriptive);
            boutons.add(btnValves);
            MobileToolkit.boutonNoirEtBlanc(FicheVehiculeActivity.this, boutons);
        }
        // Once a removal date exists, the layoutBtns row and the removal button are hidden, so no
        // removal can be started from this screen.
        if (ficheFourriere.getDateEnlevement() != null) {
            layoutBtns.setVisibility(View.GONE);
            btnEnlevement.setVisibility(View.GONE);
        }

        // One instance serves every request from this screen. Its photo fields, the list and the
        // index, persist between replies, and the sequential photo download depends on that.
        final CallBackInterne callback = new CallBackInterne();

        // Nothing is built or sent until the user confirms with "Oui" in the dialog.
        btnDeplace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FicheVehiculeActivity.this);
                alertDialogBuilder.setTitle("Confirmation").setMessage("Enregistrer le déplacement du véhicule ?").setCancelable(true)
                        .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The move payload is built at confirmation time, so its date is
                                // the moment "Oui" is tapped.
                                JSONObject jDeplacement = genereJsonDeplacement(ficheFourriere.getId(), BlockData.utilisateur.getIdAgent(), new Date());
                                if (Constants.EN_DEV) {
                                    try {
                                        Log.d(TAG, "onClick: " + jDeplacement.toString(3));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // setCallback is called before each request so the reply comes
                                // back to this callback under step 1, STEP_DEPLACE.
                                if (Connectivity.isConnected(FicheVehiculeActivity.this)) {
                                    progressDialog = V5Toolkit.afficheProgressDialog(FicheVehiculeActivity.this, "Enregistrement du déplacement ...");
                                    Constants.WS_LOGIPOL.setCallback(callback, 1);
                                    Constants.WS_LOGIPOL.putDeplacement(jDeplacement);
                                } else {
                                    // stocker la fiche en local et l'envoyer quand il y a du réseau
                                    try {
                                        // Offline, the payload is written to DIR_OFFLINE under
                                        // "vd" plus the current epoch milliseconds with a .vd
                                        // extension; for example, 12345 gives vd12345.vd. The
                                        // record is then removed from
                                        // ListesV5.listeFichesFourriere and the screen closes.
                                        // Unlike the online success branch, this path does not set
                                        // Constants.rafraichirVehicules. If the id is not found in
                                        // the list, the screen stays open.
                                        String chemin = "vd" + new Date().getTime();
                                        FileUtil.serializeJSON(new File(Constants.DIR_OFFLINE + "/" + chemin + ".vd"), jDeplacement);
                                        Toast.makeText(FicheVehiculeActivity.this, "Déplacement enregistré", Toast.LENGTH_SHORT).show();
                                        for (int i1 = 0; i1 < ListesV5.listeFichesFourriere.size(); i1++) {
                                            if (ficheFourriere.getId().equals(ListesV5.listeFichesFourriere.get(i1).getId())) {
                                                ListesV5.listeFichesFourriere.remove(i1);
                                                finish();
                                                break;
                                            }
                                        }
                                    } catch (IOException e) {
                                        // On a write failure the record stays in the list, the
                                        // screen stays open, and an error dialog asks the user to
                                        // retry.
                                        e.printStackTrace();
                                        V5Toolkit.afficheAlertDialog("Impossible d'enregistrer le déplacement, veuillez réessayer", FicheVehiculeActivity.this,
                                                R.drawable.error);
                                    }
                                }
                            }
                        }).setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).setIcon(R.drawable.ok_small);
                // The dialog is shown only when the activity is not already finishing, because
                // showing a dialog on a closing window can throw.
                if (!isFinishing()) {
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        });
        // The arrow starts as scroll_down, matching the initial state of the photo panel.
        txtPhotos.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.photo_landscape, 0, R.drawable.scroll_down, 0);
        lLayoutPhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap requests the photo list (step 3, STEP_RECUP_INFOS_PHOTOS) and
                // shows the loading area, but only when the client exists and the device is
                // connected. The panel itself is opened later, by the callback. When offline, and
                // on every later tap, the tap only flips the arrow and calls V5Toolkit.expand on
                // the panel.
                if (premiereFoisDown && Constants.WS_LOGIPOL != null && Connectivity.isConnected(FicheVehiculeActivity.this)) {
                    // récupération de la liste des photos
                    layoutChargementPhotos.setVisibility(View.VISIBLE);
                    txtImg.setVisibility(View.VISIBLE);
                    Constants.WS_LOGIPOL.setCallback(callback, 3);
                    Constants.WS_LOGIPOL.getPhotos("FOURRIERE_FICHE", ficheFourriere.getId());
                    // The flag is cleared right after sending, so taps during loading toggle the
                    // panel instead of sending a second list request.
                    premiereFoisDown = false;
                } else {
                    int src;
                    // The arrow is chosen from the panel state before the toggle: a visible panel
                    // gets scroll_down and a hidden one gets scroll_up.
                    if (layoutPhotos.getVisibility() == View.VISIBLE) {
                        src = R.drawable.scroll_down;
                    } else {
                        src = R.drawable.scroll_up;
                    }
                    txtPhotos.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.photo_landscape, 0, src, 0);
                    V5Toolkit.expand(layoutPhotos, 200);
                }
            }
        });
        // Photos scroll horizontally in a single row.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rvPhotos.setLayoutManager(linearLayoutManager);

        // Both add-photo buttons open the same confirmation dialog through ajoutePhotos.
        btnAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ajoutePhotos();
            }
        });
        btnAddPhoto2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ajoutePhotos();
            }
        });

        Geolocalisation geoloc = ficheFourriere.getLocalisation();
        // The map entry is shown only when the record has a location and neither coordinate is
        // NaN. Otherwise it keeps its layout visibility and has no click handler.
        if (geoloc != null && !Double.isNaN(geoloc.getdLongitude()) && !Double.isNaN(geoloc.getdLatitude())) {
            layoutMap.setVisibility(View.VISIBLE);
            tvMap.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_explore_small, 0, R.drawable.to_right, 0);
            layoutMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The GeoJSON is built from this single record. A null result shows a red
                    // snackbar and no map opens.
                    GenereGeoJSON genereGeoJSON = new GenereGeoJSON();
                    genereGeoJSON.setListeFichesFourriere(ficheFourriere);

                    JSONObject jFiches = genereGeoJSON.getGeoJSONFichesFourriere();
                    if (jFiches == null) {
                        V5Toolkit.afficheTopSnackbar(FicheVehiculeActivity.this, "Impossible d'afficher la carte", Snackbar.LENGTH_SHORT, R.color.rouge);
                        return;
                    }
                    Intent mapIntent = new Intent(FicheVehiculeActivity.this, MapActivity.class);
                    // If a MapActivity is already in the task, CLEAR_TOP closes the activities
                    // above it. Without SINGLE_TOP, that MapActivity is relaunched with this
                    // intent and its GeoJSON.
                    mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mapIntent.putExtra("geoJSON", jFiches.toString());
                    startActivity(mapIntent);
                }
            });
        }

        btnValideElevement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leftover mask letters J, M, A and H are removed, and at least 16 characters must
                // remain. A 16-character entry that still holds two mask letters drops to 14 and
                // is rejected here, before any parsing.
                String dateElevementString = etDateEnlevement.getText().toString().trim();
                String dateElevementTest = dateElevementString.replace("J", "");
                dateElevementTest = dateElevementTest.replace("M", "");
                dateElevementTest = dateElevementTest.replace("A", "");
                dateElevementTest = dateElevementTest.replace("H", "");
                dateElevementTest = dateElevementTest.replace("M", "");
                if (dateElevementTest.length() < 16) {
                    etDateEnlevement.setError("Veuillez renseigner une date complète");
                    etDateEnlevement.requestFocus();
                    return;
                }
                final Date dateElevement;
                try {
                    // Parsing uses the raw field text, not the stripped copy, with
                    // Constants.DATE_TIME_FORMAT. A ParseException marks the field "Date
                    // incorrecte" and stops the handler.
                    dateElevement = Constants.DATE_TIME_FORMAT.parse(etDateEnlevement.getText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                    etDateEnlevement.setError("Date incorrecte");
                    etDateEnlevement.requestFocus();
                    return;
                }
                // A date strictly after the current instant is refused. A date equal to now or
                // earlier passes on to the confirmation.
                if (dateElevement.after(new Date())) {
                    etDateEnlevement.setError("La date d'enlèvement ne peut être dans le futur");
                    etDateEnlevement.requestFocus();
                    return;
                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FicheVehiculeActivity.this);
                alertDialogBuilder.setTitle("Confirmation").setMessage("Enregistrer l'enlèvement du véhicule ?").setCancelable(true)
                        .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The establishment choice is checked only after confirmation.
                                // With an empty spinner, the dialog still closes through its
                                // default button handling and nothing is sent or stored.
                                if (spFourrieres.getSelectedItem() == null) {
                                    V5Toolkit.afficheTopSnackbar(FicheVehiculeActivity.this, "La liste des établissements fourrières est vide", Snackbar.LENGTH_SHORT, R.color.rouge);
                                    return;
                                }
                                // The payload takes the selected Item's id and the two checkboxes
                                // at the moment "Oui" is tapped, together with the date validated
                                // above.
                                JSONObject jEnlevement = genereJsonEnlevement(dateElevement,
                                        (Item) spFourrieres.getSelectedItem(), checkContrevenant.isChecked(), checkCG.isChecked());
                                if (Constants.EN_DEV) {
                                    try {
                                        Log.d(TAG, "onClick: jEnlevement : " + jEnlevement.toString(3));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (Connectivity.isConnected(FicheVehiculeActivity.this)) {
                                    progressDialog = V5Toolkit.afficheProgressDialog(FicheVehiculeActivity.this, "Enregistrement de l'enlèvement ...");
                                    // Step 2 routes the reply to STEP_ENLEVEMENT. The confirmation
                                    // dialog is dismissed only after the request is started.
                                    Constants.WS_LOGIPOL.setCallback(callback, 2);
                                    Constants.WS_LOGIPOL.putEnlevement(jEnlevement);
                                    dialogInterface.dismiss();
                                } else {
                                    // stocker la fiche en local et l'envoyer quand il y a du réseau
                                    try {
                                        // Offline, the payload is written to DIR_OFFLINE under
                                        // "ve" plus epoch milliseconds with a .ve extension. The
                                        // record is then removed from the shared list and the
                                        // screen closes, following the same pattern as the offline
                                        // move.
                                        String chemin = "ve" + new Date().getTime();
                                        FileUtil.serializeJSON(new File(Constants.DIR_OFFLINE + "/" + chemin + ".ve"), jEnlevement);
                                        Toast.makeText(FicheVehiculeActivity.this, "Enlèvement enregistré", Toast.LENGTH_SHORT).show();
                                        for (int i1 = 0; i1 < ListesV5.listeFichesFourriere.size(); i1++) {
                                            if (ficheFourriere.getId().equals(ListesV5.listeFichesFourriere.get(i1).getId())) {
                                                ListesV5.listeFichesFourriere.remove(i1);
                                                finish();
                                                break;
                                            }
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        V5Toolkit.afficheAlertDialog("Impossible d'enregistrer l'enlèvement, veuillez réessayer",
                                                FicheVehiculeActivity.this, R.drawable.error);
                                    }
                                }
                            }
                        }).setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).setIcon(R.drawable.ok_small);
                if (!isFinishing()) {
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        });
        // The PDF button is always visible but stays disabled while the record says no descriptive
        // sheet has been entered.
        btnFicheDescriptivePDF.setVisibility(View.VISIBLE);
        if (!ficheFourriere.isFicheDescriptiveSaisie()) {
            btnFicheDescriptivePDF.setEnabled(false);
        }
        btnFicheDescriptivePDF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Connectivity.isConnected(FicheVehiculeActivity.this)) {
                    progressDialog = V5Toolkit.afficheProgressDialog(FicheVehiculeActivity.this, "Récupération de la fiche descriptive ...");
                    // Step 9 routes the reply to STEP_FICHE_DESCRIPTIVE_PDF. When offline, only a
                    // snackbar appears; no request is stored for later.
                    Constants.WS_LOGIPOL.setCallback(callback, 9);
                    Constants.WS_LOGIPOL.getFicheDescriptivePDF(ficheFourriere.getId());
                } else {
                    V5Toolkit.afficheTopSnackbar(FicheVehiculeActivity.this, "Aucune connexion internet", Snackbar.LENGTH_SHORT, R.color.rouge);
                }
            }
        });

        btnFicheDescriptive.setVisibility(View.VISIBLE);
        btnFicheDescriptive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Connectivity.isConnected(FicheVehiculeActivity.this)) {
                    progressDialog = V5Toolkit.afficheProgressDialog(FicheVehiculeActivity.this, "Récupération de la fiche descriptive ...");
                    // Step 5 starts the descriptive-sheet chain. Its reply may trigger up to three
                    // further image requests before the sheet screen opens.
                    Constants.WS_LOGIPOL.setCallback(callback, 5);
                    Constants.WS_LOGIPOL.getFicheDescriptive(ficheFourriere.getId());
                } else {
                    V5Toolkit.afficheTopSnackbar(FicheVehiculeActivity.this, "Aucune connexion internet", Snackbar.LENGTH_SHORT, R.color.rouge);
                }
            }
        });

        btnEnlevement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A hidden form opens only when ListesV5.listeFourrieres is not null. When the
                // list is null, the second branch wins even if the form is already open, so such a
                // tap does not close the form. Otherwise the tap hides the form.
                if (layoutEnlevement.getVisibility() == View.GONE && ListesV5.listeFourrieres != null) {
                    if (watcherDateEnlevement == null) {
                        watcherDateEnlevement = new DateTimeWatcherConstatation(etDateEnlevement, FicheVehiculeActivity.this);
                        etDateEnlevement.addTextChangedListener(watcherDateEnlevement);
                    }
                    // The field is prefilled with the current time in the same DATE_TIME_FORMAT
                    // that validation later parses, and this happens on every opening.
                    etDateEnlevement.setText(Constants.DATE_TIME_FORMAT.format(new Date()));
                    layoutEnlevement.setVisibility(View.VISIBLE);
                    // The spinner adapter is rebuilt from the current ListesV5.listeFourrieres
                    // each time the form opens.
                    ArrayAdapter<Item> dataAdapter = new ArrayAdapter<Item>(FicheVehiculeActivity.this, android.R.layout.simple_spinner_item, ListesV5.listeFourrieres);
                    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spFourrieres.setAdapter(dataAdapter);
                    // The scroll is posted so it runs after the newly visible form has been laid
                    // out; the scroll view can then reach its real bottom.
                    svFicheVehicule.post(new Runnable() {
                        @Override
                        public void run() {
                            svFicheVehicule.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                } else if (ListesV5.listeFourrieres == null) {
                    V5Toolkit.afficheTopSnackbar(FicheVehiculeActivity.this, "La liste des établissements fourrières est vide", Snackbar.LENGTH_SHORT, R.color.rouge);
                } else {
                    layoutEnlevement.setVisibility(View.GONE);
                }
            }
        });

        btnValves.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The valve screen gets the whole record, and this screen stays open underneath
                // it.
                Intent intent = new Intent(FicheVehiculeActivity.this, ReleveValveActivity.class);
                intent.putExtra("vehicule", ficheFourriere);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Asks for confirmation, then opens PrendrePhotoActivity for a result. The record id goes
     * under "ficheFourriere" when connected and under "ficheFourriereOffline" otherwise, so the
     * key carries the connectivity state at tap time. setCancelable(false) leaves only the two
     * buttons to close the dialog.
     */
    private void ajoutePhotos() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Ajouter une photo ?").setIcon(ContextCompat.getDrawable(this, R.drawable.ok_small)).setCancelable(false)
                .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(FicheVehiculeActivity.this, PrendrePhotoActivity.class);
                        if (Connectivity.isConnected(getApplicationContext())) {
                            intent.putExtra("ficheFourriere", ficheFourriere.getId());
                        } else {
                            intent.putExtra("ficheFourriereOffline", ficheFourriere.getId());
                        }
                        startActivityForResult(intent, PRISE_PHOTO);
                        dialogInterface.dismiss();
                    }
                }).setNeutralButton("Annuler", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        if (!isFinishing()) {
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Receives every web-service reply from this screen and dispatches on the step number given to
     * setCallback. Besides the single-reply actions, it keeps the photo download state and drives
     * two request chains by calling setCallback(this, nextStep) from inside a reply.
     */
    private class CallBackInterne implements WSCallback {

        /**
         * Steps 1, 2, 3, 5 and 9 match the literals passed to setCallback in onCreate. Steps 4, 6,
         * 7 and 8 are requested only from inside this class.
         */
        private final int STEP_DEPLACE = 1;
        private final int STEP_ENLEVEMENT = 2;
        private final int STEP_RECUP_INFOS_PHOTOS = 3;
        private final int STEP_RECUP_PHOTOS = 4;
        private final int STEP_FICHE_DESCRIPTIVE = 5;
        private final int STEP_IMAGE_ARRIERE = 6;
        private final int STEP_IMAGE_AVANT = 7;
        private final int STEP_IMAGE_SIGNATURE = 8;
        private final int STEP_FICHE_DESCRIPTIVE_PDF = 9;

        /**
         * Index of the next photo in listePhotos to resolve. It is only ever incremented, and
         * reaching the list size marks the download as finished.
         */
        int progressionPhoto = 0;
        /**
         * Filled from the step 3 reply. Entries whose JSON fails to build a Photo are left out, so
         * indices refer to this filtered list.
         */
        List<Photo> listePhotos;

        @Override
        public void onResultWS(int step, JSONObject jReponse) {
            try {
                Log.d(TAG, "onResultWS " + step + ": " + jReponse.toString(3));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (step == STEP_RECUP_INFOS_PHOTOS) {
                if (jReponse.has("errors") || jReponse.has("error")) {
                    if (jReponse.has("errors")) {
                        JSONArray erreurs = jReponse.optJSONArray("errors");
                        for (int i = 0; i < erreurs.length(); i++) {
                            JSONObject e = erreurs.optJSONObject(i);
                            if (e != null && e.has("codeRetour") && e.optString("codeRetour").equals("403")) {
                                Intent intent = new Intent(FicheVehiculeActivity.this, LoginActivity.class);
                                intent.putExtra("reconnexion", true);
                                startActivity(intent);
                            }
                        }
                    } else if (jReponse.has("error")) {
                        if (jReponse.optString("error").equals("100")) {
                            Intent intent = new Intent(FicheVehiculeActivity.this, LoginActivity.class);
                            intent.putExtra("reconnexion", true);
                            startActivity(intent);
                        }
                    }
                    // On an error, the loading area hides and premiereFoisDown is reset, so the
                    // next header tap sends the list request again.
                    layoutChargementPhotos.setVisibility(View.GONE);
                    premiereFoisDown = true;
                } else {
                    JSONArray array = jReponse.optJSONArray("photos");
                    // A missing or empty "photos" array ends the load. "Aucune photo" is shown and
                    // the panel is toggled the same way as a header tap, with no document
                    // requests.
                    if (array == null || array.length() <= 0) {
                        layoutChargementPhotos.setVisibility(View.GONE);
                        txtImg.setText("Aucune photo");

                        // réinitialiser l'image de la flèche de la "fenêtre" des photos
                        int src;
                        if (layoutPhotos.getVisibility() == View.VISIBLE) {
                            src = R.drawable.scroll_down;
                        } else {
                            src = R.drawable.scroll_up;
                        }
                        txtPhotos.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.photo_landscape, 0, src, 0);
                        V5Toolkit.expand(layoutPhotos, 200);

                        return;
                    }
                    listePhotos = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jPhoto;
                        try {
                            jPhoto = array.getJSONObject(i);
                            listePhotos.add(new Photo(jPhoto));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // With at least one parsed photo and the index at 0, recuperePhoto starts the
                    // sequential download, and the counter first reads for example "0/3". If every
                    // entry failed to parse, the list is empty: the progress bar is shown and the
                    // text hidden.
                    if (listePhotos != null && progressionPhoto < listePhotos.size()) {
                        tvChargementImage.setText("Chargement en cours ... " + progressionPhoto + "/" + listePhotos.size());
                        recuperePhoto();
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                        txtImg.setVisibility(View.GONE);
                    }
                }
            }
            // Each reply for one photo document advances progressionPhoto by one and calls
            // recuperePhoto for the next photo, so at most one document request from this loop is
            // outstanding at a time.
            if (step == STEP_RECUP_PHOTOS) {
                if (jReponse.has("errors") || jReponse.has("error")) {
                    boolean reconnexion = false;
                    if (jReponse.has("errors")) {
                        JSONArray erreurs = jReponse.optJSONArray("errors");
                        for (int i = 0; i < erreurs.length(); i++) {
                            JSONObject e = erreurs.optJSONObject(i);
                            if (e != null && e.has("codeRetour") && e.optString("codeRetour").equals("403")) {
                                Intent intent = new Intent(FicheVehiculeActivity.this, LoginActivity.class);
                                intent.putExtra("reconnexion", true);
                                startActivity(intent);
                                reconnexion = true;
                            }
                        }
                    } else if (jReponse.has("error")) {
                        if (jReponse.optString("error").equals("100")) {
                            Intent intent = new Intent(FicheVehiculeActivity.this, LoginActivity.class);
                            intent.putExtra("reconnexion", true);
                            startActivity(intent);
                            reconnexion = true;
                        }
                    }
                    // Any other error skips this photo so the remaining ones are still fetched.
                    if (!reconnexion) {
                        progressionPhoto++;
                        recuperePhoto();
                    }
                } else if (jReponse.has("document")) {
                    JSONObject jDocument = jReponse.optJSONObject("document");
                    // The content is stored only when the returned document id equals the id of
                    // the photo expected at this index. A mismatched reply still advances the
                    // index, leaving that photo without content.
                    if (listePhotos.get(progressionPhoto).getId().equals(jDocument.optString("id"))) {
                        listePhotos.get(progressionPhoto).setContenu(jDocument.optString("contenu"));
                    }
                    progressionPhoto++;
                    recuperePhoto();
                } else {
                    // A reply with neither an error nor a "document" also just moves on to the
                    // next photo.
                    progressionPhoto++;
                    recuperePhoto();
                }
                // Once the index equals the list size, the collected photos are handed to a new
                // PhotoAdapter on rvPhotos.
                if (listePhotos != null && listePhotos.size() > 0 && progressionPhoto == listePhotos.size()) {
                    PhotoAdapter adapter = new PhotoAdapter(FicheVehiculeActivity.this, listePhotos);
                    rvPhotos.setAdapter(adapter);
                }
            }
            if (step == STEP_DEPLACE) {
                // The progress dialog is closed first, so both the error and success outcomes
                // start without it.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (jReponse.has("errors") || jReponse.has("error")) {
                    if (jReponse.has("errors")) {
                        JSONArray erreurs = jReponse.optJSONArray("errors");
                        for (int i = 0; i < erreurs.length(); i++) {
                            JSONObject e = erreurs.optJSONObject(i);
                            if (e != null && e.has("codeRetour") && e.optString("codeRetour").equals("403")) {
                                Intent intent = new Intent(FicheVehiculeActivity.this, LoginActivity.class);
                                intent.putExtra("reconnexion", true);
                                startActivity(intent);
                            }
                        }
                        // Whatever the error content, the user gets the same retry message, shown
                        // in addition to any login screen opened above.
                        V5Toolkit.afficheAlertDialog("Impossible d'enregistrer le déplacement, veuillez réessayer", FicheVehiculeActivity.this,
                                R.drawable.error);
                    } else if (jReponse.has("error")) {
                        if (jReponse.optString("error").equals("100")) {
                            Intent intent = new Intent(FicheVehiculeActivity.this, LoginActivity.class);
                            intent.putExtra("reconnexion", true);
                            startActivity(intent);
                        }
                        V5Toolkit.afficheAlertDialog("Impossible d'enregistrer le déplacement, veuillez réessayer", FicheVehiculeActivity.this,
                                R.drawable.error);
                    } else {
                        V5Toolkit.afficheAlertDialog("Impossible d'enregistrer le déplacement, veuillez réessayer", FicheVehiculeActivity.this,
                                R.drawable.error);
                    }
                } else {
                    // On success, the record is removed from ListesV5.listeFichesFourriere and the
                    // screen finishes only if the id is found. Constants.rafraichirVehicules is
                    // set in either case.
                    Toast.makeText(FicheVehiculeActivity.this, "Déplacement enregistré", Toast.LENGTH_SHORT).show();
                    for (int i = 0; i < ListesV5.listeFichesFourriere.size(); i++) {
                        if (ficheFourriere.getId().equals(ListesV5.listeFichesFourriere.get(i).getId())) {
                            ListesV5.listeFichesFourriere.remove(i);
                            finish();
                            break;
                        }
                    }
                    Constants.rafraichirVehicules = true;
                }
            }
            if (step == STEP_ENLEVEMENT) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (jReponse.has("errors") || jReponse.has("error")) {
                    if (jReponse.has("errors")) {
                        JSONArray erreurs = jReponse.optJSONArray("errors");
                        // Each "codeRetour" present is appended as ", code". For example, codes
                        // 400 and 403 give "... veuillez réessayer, 400, 403". A single "error"
                        // value is appended after a space instead.
                        String codes = "";
                        for (int i = 0; i < erreurs.length(); i++) {
                            JSONObject e = erreurs.optJSONObject(i);
                            if (e != null && e.has("codeRetour")) {
                                codes += ", " + e.optString("codeRetour");
                                if (e.optString("codeRetour").equals("403")) {
                                    Intent intent = new Intent(FicheVehiculeActivity.this, LoginActivity.class);
                                    intent.putExtra("reconnexion", true);
                                    startActivity(intent);
                                }
                            }
                        }
                        V5Toolkit.afficheAlertDialog("Impossible d'enregistrer l'enlèvement, veuillez réessayer" + codes,
                                FicheVehiculeActivity.this, R.drawable.error);
                    } else if (jReponse.has("error")) {
                        String errror = jReponse.optString("error");
                        if (errror.equals("100")) {
                            Intent intent = new Intent(FicheVehiculeActivity.this, LoginActivity.class);
                            intent.putExtra("reconnexion", true);
                            startActivity(intent);
                        }
                        V5Toolkit.afficheAlertDialog("Impossible d'enregistrer l'enlèvement, veuillez réessayer " + errror,
                                FicheVehiculeActivity.this, R.drawable.error);
                    } else {
                        V5Toolkit.afficheAlertDialog("Impossible d'enregistrer l'enlèvement, veuillez réessayer",
                                FicheVehiculeActivity.this, R.drawable.error);
                    }
                } else {
                    // Success follows the same steps as the move: a toast, removal from the shared
                    // list with finish on a match, then the refresh flag.
                    Toast.makeText(FicheVehiculeActivity.this, "Enlèvement enregistré", Toast.LENGTH_SHORT).show();
                    for (int i = 0; i < ListesV5.listeFichesFourriere.size(); i++) {
                        if (ficheFourriere.getId().equals(ListesV5.listeFichesFourriere.get(i).getId())) {
                            ListesV5.listeFichesFourriere.remove(i);
                            finish();
                            break;
                        }
                    }
                    Constants.rafraichirVehicules = true;
                }
            }
            if (step == STEP_FICHE_DESCRIPTIVE) {
                if (jReponse.has("errors") || jReponse.has("error")) {
                    if (jReponse.has("errors")) {
                        JSONArray erreurs = jReponse.optJSONArray("errors");
                        for (int i = 0; i < erreurs.length(); i++) {
                            JSONObject e = erreurs.optJSONObject(i);
                            if (e != null && e.has("codeRetour") && e.optString("codeRetour").equals("403")) {
                                Intent intent = new Intent(FicheVehiculeActivity.this, LoginActivity.class);
                                intent.putExtra("reconnexion", true);
                                startActivity(intent);
                            }
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        V5Toolkit.afficheAlertDialog("Impossible de récupérer la fiche descriptive, veuillez réessayer", FicheVehiculeActivity.this,
                                R.drawable.error);
                    } else if (jReponse.has("error")) {
                        if (jReponse.optString("error").equals("100")) {
                            Intent intent = new Intent(FicheVehiculeActivity.this, LoginActivity.class);
                            intent.putExtra("reconnexion", true);
                            startActivity(intent);
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        V5Toolkit.afficheAlertDialog("Impossible de récupérer la fiche descriptive, veuillez réessayer", FicheVehiculeActivity.this,
                                R.drawable.error);
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        V5Toolkit.afficheAlertDialog("Impossible de récupérer la fiche descriptive, veuillez réessayer", FicheVehiculeActivity.this,
                                R.drawable.error);
                    }
                } else {
                    // The sheet is stored in BlockData.ficheDescriptiveFourriere, and the first
                    // missing original image picks the next request. The order is the rear image
                    // (step 6, "imageArriere"), then the front image (step 7, "imageAvant"), then
                    // any of the three signatures (step 8, "signature"). When nothing is missing,
                    // the sheet screen opens at once. Each image step resumes this same order.
                    JSONObject jFicheDescriptive = jReponse.optJSONObject("ficheDescriptive");
                    BlockData.ficheDescriptiveFourriere = new FicheDescriptiveFourriere(ficheFourriere.getId(), jFicheDescriptive);
                    // récupérer les images de la fiche descriptive (arrière, avant et signature agent/fourrière/conducteur)
                    if (BlockData.ficheDescriptiveFourriere.getVoitureArriereOriginale() == null) {
                        // récupérer l'image
                        if (progressDialog != null && progressDialog.isShowing()) {
                            // A loading dialog that is still showing is reused with a new message;
                            // otherwise a new one is opened, so only one stays on screen.
                            progressDialog.setMessage("Récupération des images ...");
                        } else {
                            progressDialog = V5Toolkit.afficheProgressDialog(FicheVehiculeActivity.this, "Récupération des images ...");
                        }
                        Constants.WS_LOGIPOL.setCallback(this, STEP_IMAGE_ARRIERE);
                        Constants.WS_LOGIPOL.getImageFicheDescriptive(ficheFourriere.getId(), "imageArriere");
                    } else if (BlockData.ficheDescriptiveFourriere.getVoitureAvantOriginale() == null) {
                        // récupérer l'image
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.setMessage("Récupération des images ...");
                        } else {
                            progressDialog = V5Toolkit.afficheProgressDialog(FicheVehiculeActivity.this, "Récupération des images ...");
                        }
                        Constants.WS_LOGIPOL.setCallback(this, STEP_IMAGE_AVANT);
                        Constants.WS_LOGIPOL.getImageFicheDescriptive(ficheFourriere.getId(), "imageAvant");
                    } else if (BlockData.ficheDescriptiveFourriere.getSignatureAgentOriginale() == null ||
                            BlockData.ficheDescriptiveFourriere.getSignatureFourriereOriginale() == null ||
                            BlockData.ficheDescriptiveFourriere.getSignatureConducteurOriginale() == null) {
                        // récupérer l'image
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.setMessage("Récupération des images ...");
                        } else {
                            progressDialog = V5Toolkit.afficheProgressDialog(FicheVehiculeActivity.this, "Récupération des images ...");
                        }
                        Constants.WS_LOGIPOL.setCallback(this, STEP_IMAGE_SIGNATURE);
                        Constants.WS_LOGIPOL.getImageFicheDescriptive(ficheFourriere.getId(), "signature");
                    } else {
                        // afficher la fiche descriptive
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        Intent intent = new Intent(FicheVehiculeActivity.this, FicheDescriptiveFourriereActivity.class);
                        startActivity(intent);
                    }
                }
            }
            // Any error, and any image that fails to decode, dismisses the dialog and shows an
            // alert. The chain stops there and the sheet screen does not open.
            if (step == STEP_IMAGE_ARRIERE) {
                if (jReponse.has("errors") || jReponse.has("error")) {
                    if (jReponse.has("errors")) {
                        JSONArray erreurs = jReponse.optJSONArray("errors");
                        for (int i = 0; i < erreurs.length(); i++) {
                            JSONObject e = erreurs.optJSONObject(i);
                            if (e != null && e.has("codeRetour") && e.optString("codeRetour").equals("403")) {
                                Intent intent = new Intent(FicheVehiculeActivity.this, LoginActivity.class);
                                intent.putExtra("reconnexion", true);
                                startActivity(intent);
                            }
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        V5Toolkit.afficheAlertDialog("Impossible de récupérer l'image', veuillez réessayer", FicheVehiculeActivity.this,
                                R.drawable.error);
                    } else if (jReponse.has("error")) {
                        if (jReponse.optString("error").equals("100")) {
                            Intent intent = new Intent(FicheVehiculeActivity.this, LoginActivity.class);
                            intent.putExtra("reconnexion", true);
                            startActivity(intent);
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        V5Toolkit.afficheAlertDialog("Impossible de récupérer l'image, veuillez réessayer", FicheVehiculeActivity.this,
                                R.drawable.error);
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        V5Toolkit.afficheAlertDialog("Impossible de récupérer l'image, veuillez réessayer", FicheVehiculeActivity.this,
                                R.drawable.error);
                    }
                } else {
                    // A decoded rear image always becomes the original. It becomes the working
                    // copy only when none is set yet, so a working copy already present is kept.
                    Bitmap bitmap = ConvertirPhoto.base64ToBitmap(jReponse.optString("image"));
                    if (bitmap != null) {
                        if (BlockData.ficheDescriptiveFourriere.getVoitureArriere() == null) {
                            BlockData.ficheDescriptiveFourriere.setVoitureArriere(bitmap);
                        }
                        BlockData.ficheDescriptiveFourriere.setVoitureArriereOriginale(bitmap);
                        // After the rear image, the chain continues with the front image if its
                        // original is missing, then with the signatures, and finally opens the
                        // sheet screen.
                        if (BlockData.ficheDescriptiveFourriere.getVoitureAvantOriginale() == null) {
                            // récupérer l'image
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.setMessage("Récupération des images ...");
                            } else {
                                progressDialog = V5Toolkit.afficheProgressDialog(FicheVehiculeActivity.this, "Récupération des images ...");
                            }
                            Constants.WS_LOGIPOL.setCallback(this, STEP_IMAGE_AVANT);
                            Constants.WS_LOGIPOL.getImageFicheDescriptive(ficheFourriere.getId(), "imageAvant");
                        } else if (BlockData.ficheDescriptiveFourriere.getSignatureAgentOriginale() == null ||
                                BlockData.ficheDescriptiveFourriere.getSignatureFourriereOriginale() == null ||
                                BlockData.ficheDescriptiveFourriere.getSignatureConducteurOriginale() == null) {
                            // récupérer l'image
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.setMessage("Récupération des images ...");
                            } else {
                                progressDialog = V5Toolkit.afficheProgressDialog(FicheVehiculeActivity.this, "Récupération des images ...");
                            }
                            Constants.WS_LOGIPOL.setCallback(this, STEP_IMAGE_SIGNATURE);
                            Constants.WS_LOGIPOL.getImageFicheDescriptive(ficheFourriere.getId(), "signature");
                        } else {
                            // afficher la fiche descriptive
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Intent intent = new Intent(FicheVehiculeActivity.this, FicheDescriptiveFourriereActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        V5Toolkit.afficheAlertDialog("Impossible de récupérer l'image, veuillez réessayer", FicheVehiculeActivity.this,
                                R.drawable.error);
                    }
                }

            }
            if (step == STEP_IMAGE_AVANT) {
                if (jReponse.has("errors") || jReponse.has("error")) {
                    if (jReponse.has("errors")) {
                        JSONArray erreurs = jReponse.optJSONArray("errors");
                        for (int i = 0; i < erreurs.length(); i++) {
                            JSONObject e = erreurs.optJSONObject(i);
                            if (e != null && e.has("codeRetour") && e.optString("codeRetour").equals("403")) {
                                Intent intent = new Intent(FicheVehiculeActivity.this, LoginActivity.class);
                                intent.putExtra("reconnexion", true);
                                startActivity(intent);
                            }
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        V5Toolkit.afficheAlertDialog("Impossible de récupérer l'image, veuillez réessayer", FicheVehiculeActivity.this,
                                R.drawable.error);
                    } else if (jReponse.has("error")) {
                        if (jReponse.optString("error").equals("100")) {
                            Intent intent = new Intent(FicheVehiculeActivity.this, LoginActivity.class);
                            intent.putExtra("reconnexion", true);
                            startActivity(intent);
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        V5Toolkit.afficheAlertDialog("Impossible de récupérer l'image, veuillez réessayer", FicheVehiculeActivity.this,
                                R.drawable.error);
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        V5Toolkit.afficheAlertDialog("Impossible de récupérer l'image, veuillez réessayer", FicheVehiculeActivity.this,
                                R.drawable.error);
                    }
                } else {
                    // Same rule as for the rear image: the original is always replaced, and the
                    // working copy is filled only when empty. The chain then moves on to the
                    // signatures or opens the sheet.
                    Bitmap bitmap = ConvertirPhoto.base64ToBitmap(jReponse.optString("image"));
                    if (bitmap != null) {
                        if (BlockData.ficheDescriptiveFourriere.getVoitureAvant() == null) {
                            BlockData.ficheDescriptiveFourriere.setVoitureAvant(bitmap);
                        }
                        BlockData.ficheDescriptiveFourriere.setVoitureAvantOriginale(bitmap);
                        if (BlockData.ficheDescriptiveFourriere.getSignatureAgentOriginale() == null ||
                                BlockData.ficheDescriptiveFourriere.getSignatureFourriereOriginale() == null ||
                                BlockData.ficheDescriptiveFourriere.getSignatureConducteurOriginale() == null) {
                            // récupérer l'image
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.setMessage("Récupération des images ...");
                            } else {
                                progressDialog = V5Toolkit.afficheProgressDialog(FicheVehiculeActivity.this, "Récupération des images ...");
                            }
                            Constants.WS_LOGIPOL.setCallback(this, STEP_IMAGE_SIGNATURE);
                            Constants.WS_LOGIPOL.getImageFicheDescriptive(ficheFourriere.getId(), "signature");
                        } else {
                            // afficher la fiche descriptive
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Intent intent = new Intent(FicheVehiculeActivity.this, FicheDescriptiveFourriereActivity.class);
                            startActivity(intent);
                        }
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        V5Toolkit.afficheAlertDialog("Impossible de récupérer l'image, veuillez réessayer", FicheVehiculeActivity.this,
                                R.drawable.error);
                    }
                }
            }
            if (step == STEP_IMAGE_SIGNATURE) {
                if (jReponse.has("errors") || jReponse.has("error")) {
                    if (jReponse.has("errors")) {
                        JSONArray erreurs = jReponse.optJSONArray("errors");
                        for (int i = 0; i < erreurs.length(); i++) {
                            JSONObject e = erreurs.optJSONObject(i);
                            if (e != null && e.has("codeRetour") && e.optString("codeRetour").equals("403")) {
                                Intent intent = new Intent(FicheVehiculeActivity.this, LoginActivity.class);
                                intent.putExtra("reconnexion", true);
                                startActivity(intent);
                            }
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        V5Toolkit.afficheAlertDialog("Impossible de récupérer l'image, veuillez réessayer", FicheVehiculeActivity.this,
                                R.drawable.error);
                    } else if (jReponse.has("error")) {
                        if (jReponse.optString("error").equals("100")) {
                            Intent intent = new Intent(FicheVehiculeActivity.this, LoginActivity.class);
                            intent.putExtra("reconnexion", true);
                            startActivity(intent);
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        V5Toolkit.afficheAlertDialog("Impossible de récupérer l'image, veuillez réessayer", FicheVehiculeActivity.this,
                                R.drawable.error);
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        V5Toolkit.afficheAlertDialog("Impossible de récupérer l'image, veuillez réessayer", FicheVehiculeActivity.this,
                                R.drawable.error);
                    }
                } else {
                    // One "signature" image fills all three signature slots, SignatureFourriere,
                    // SignatureAgent and SignatureConducteur. Each working copy is set only when
                    // empty, and all three originals are always set. The sheet screen then opens.
                    String sBase64Image = jReponse.optString("image");
                    Bitmap bitmap = ConvertirPhoto.base64ToBitmap(sBase64Image);
                    if (bitmap != null) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (BlockData.ficheDescriptiveFourriere.getSignatureFourriere() == null) {
                            BlockData.ficheDescriptiveFourriere.setSignatureFourriere(bitmap);
                        }
                        if (BlockData.ficheDescriptiveFourriere.getSignatureAgent() == null) {
                            BlockData.ficheDescriptiveFourriere.setSignatureAgent(bitmap);
                        }
                        if (BlockData.ficheDescriptiveFourriere.getSignatureConducteur() == null) {
                            BlockData.ficheDescriptiveFourriere.setSignatureConducteur(bitmap);
                        }
                        BlockData.ficheDescriptiveFourriere.setSignatureFourriereOriginale(bitmap);
                        BlockData.ficheDescriptiveFourriere.setSignatureAgentOriginale(bitmap);
                        BlockData.ficheDescriptiveFourriere.setSignatureConducteurOriginale(bitmap);

                        // afficher la fiche descriptive
                        Intent intent = new Intent(FicheVehiculeActivity.this, FicheDescriptiveFourriereActivity.class);
                        startActivity(intent);
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        V5Toolkit.afficheAlertDialog("Impossible de récupérer l'image, veuillez réessayer", FicheVehiculeActivity.this,
                                R.drawable.error);
                    }
                }
            }
            if (step == STEP_FICHE_DESCRIPTIVE_PDF) {
                // The reply also counts as failed when "ficheDescriptive" is missing or empty,
                // because optString returns "" for an absent key. That case has neither error key
                // and reaches the generic alert in the last branch.
                if (jReponse.has("errors") || jReponse.has("error") || jReponse.optString("ficheDescriptive").equals("")) {
                    if (jReponse.has("errors")) {
                        JSONArray erreurs = jReponse.optJSONArray("errors");
                        for (int i = 0; i < erreurs.length(); i++) {
                            JSONObject e = erreurs.optJSONObject(i);
                            if (e != null && e.has("codeRetour") && e.optString("codeRetour").equals("403")) {
                                Intent intent = new Intent(FicheVehiculeActivity.this, LoginActivity.class);
                                intent.putExtra("reconnexion", true);
                                startActivity(intent);
                            }
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        V5Toolkit.afficheAlertDialog("Impossible de récupérer la fiche descriptive, veuillez réessayer", FicheVehiculeActivity.this,
                                R.drawable.error);
                    } else if (jReponse.has("error")) {
                        if (jReponse.optString("error").equals("100")) {
                            Intent intent = new Intent(FicheVehiculeActivity.this, LoginActivity.class);
                            intent.putExtra("reconnexion", true);
                            startActivity(intent);
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        V5Toolkit.afficheAlertDialog("Impossible de récupérer la fiche descriptive, veuillez réessayer", FicheVehiculeActivity.this,
                                R.drawable.error);
                    } else {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        V5Toolkit.afficheAlertDialog("Impossible de récupérer la fiche descriptive, veuillez réessayer", FicheVehiculeActivity.this,
                                R.drawable.error);
                    }
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    try {
                        // The whole reply is also written as a JSON file under Constants.DIR_V5. A
                        // failure there is only logged and does not stop the PDF.
                        FileUtil.serializeJSON(new File(Constants.DIR_V5 + "/toto.json"), jReponse);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // le PDF est encodé deux fois en base64
                    String ficheDescriptive = jReponse.optString("ficheDescriptive");
                    // The outer decode uses the CRLF flag and the inner one uses DEFAULT; only the
                    // bytes from the second decode are written to the file.
                    byte[] pdfAsBytes = Base64.decode(Base64.decode(ficheDescriptive, Base64.CRLF), Base64.DEFAULT);
                    // The path is fixed, so every PDF request overwrites the previous file. A
                    // write failure shows an error and the viewer is not opened.
                    try (FileOutputStream stream = new FileOutputStream(Constants.DIR_TEMP + "/pdf.pdf")) {
                        stream.write(pdfAsBytes);
                    } catch (IOException e) {
                        e.printStackTrace();
                        V5Toolkit.afficheAlertDialog("Impossible de récupérer la fiche descriptive, veuillez réessayer", FicheVehiculeActivity.this,
                                R.drawable.error);
                        return;
                    }
                    // afficher la fiche PDF
                    Intent intent = new Intent(FicheVehiculeActivity.this, PDFViewerActivity.class);
                    // The viewer receives the file path and the record id under the "filename" and
                    // "idFicheFourriere" extras.
                    intent.putExtra("filename", Constants.DIR_TEMP + "/pdf.pdf");
                    intent.putExtra("idFicheFourriere", ficheFourriere.getId());
                    startActivity(intent);
                }
            }
        }

        /**
         * Walks listePhotos from progressionPhoto, skipping photos whose id Cache.isFileExist
         * reports. It sends one getDocument request (step 4) for the first photo not cached, and
         * that reply calls back here. Cached photos recurse immediately. With 3 photos where only
         * the second is cached, index 0 is requested first. Its reply moves to 1, which is
         * skipped, so index 2 is requested. After that reply nothing is left and the adapter is
         * installed.
         */
        private void recuperePhoto() {
            Cache cache = new Cache();
            if (listePhotos != null && progressionPhoto < listePhotos.size()) {
                if (cache.isFileExist(listePhotos.get(progressionPhoto).getId())) {
                    progressionPhoto++;
                    tvChargementImage.setText("Chargement en cours ... " + progressionPhoto + "/" + listePhotos.size());
                    if (listePhotos != null && progressionPhoto < listePhotos.size()) {
                        recuperePhoto();
                        return;
                    }
                } else {
                    // The counter shows how many photos have been passed so far, before the
                    // request for the current one is sent.
                    tvChargementImage.setText("Chargement en cours ... " + progressionPhoto + "/" + listePhotos.size());
                    Constants.WS_LOGIPOL.setCallback(this, STEP_RECUP_PHOTOS);
                    Constants.WS_LOGIPOL.getDocument(ficheFourriere.getId(), listePhotos.get(progressionPhoto).getId());
                }
            } else {
                progressionPhoto++;
                tvChargementImage.setText("Chargement en cours ... " + progressionPhoto + "/" + listePhotos.size());
                if (listePhotos != null && progressionPhoto < listePhotos.size()) {
                    recuperePhoto();
                    return;
                }
            }
            // Completion: the adapter gets every photo in listePhotos, whether its content came
            // from a reply or not. The loading area then hides and the panel opens as it would
            // after a header tap.
            if (listePhotos != null && listePhotos.size() > 0 && progressionPhoto >= listePhotos.size()) {
                PhotoAdapter adapter = new PhotoAdapter(FicheVehiculeActivity.this, listePhotos);
                rvPhotos.setAdapter(adapter);
                txtImg.setVisibility(View.GONE);
                layoutChargementPhotos.setVisibility(View.GONE);
                int src;
                if (layoutPhotos.getVisibility() == View.VISIBLE) {
                    src = R.drawable.scroll_down;
                } else {
                    src = R.drawable.scroll_up;
                }
                txtPhotos.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.photo_landscape, 0, src, 0);
                V5Toolkit.expand(layoutPhotos, 200);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the removal payload: the record id under "fiche", the agent id from
     * BlockData.utilisateur, the date in DATE_TIME_FORMAT_JSON, the two checkbox flags under
     * "contrevenant" and "CG", and the chosen establishment id under "fourriere". A JSONException
     * is only logged, and the object comes back with the keys put so far.
     */
    private JSONObject genereJsonEnlevement(Date dateEnlevement, Item fourriere, boolean contrevenant, boolean conseilGeneral) {
        JSONObject jReponse = new JSONObject();
        try {
            jReponse.put("fiche", ficheFourriere.getId());
            jReponse.put("agent", BlockData.utilisateur.getIdAgent());
            jReponse.put("date", Constants.DATE_TIME_FORMAT_JSON.format(dateEnlevement));
            jReponse.put("contrevenant", contrevenant);
            jReponse.put("CG", conseilGeneral);
            jReponse.put("fourriere", fourriere.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jReponse;
    }

    /**
     * Builds the move payload with the keys "fiche", "agent" and "date". The date is the time of
     * this call, formatted with DATE_TIME_FORMAT_JSON. A JSONException is only logged, leaving the
     * object partly filled.
     */
    private JSONObject genereJsonDeplacement(String ficheFourriereId, String utilisateurId, Date date) {
        JSONObject jReponse = new JSONObject();
        try {
            jReponse.put("fiche", ficheFourriere.getId());
            jReponse.put("agent", BlockData.utilisateur.getIdAgent());
            jReponse.put("date", Constants.DATE_TIME_FORMAT_JSON.format(new Date()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jReponse;
    }
}
