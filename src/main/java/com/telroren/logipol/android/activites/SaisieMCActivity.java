/*
 * Lets an agent enter a main courante (registre, origine, nature of facts, commune and street
 * address, date, exposé and observations) or view an existing one, then sends it as JSON to the
 * web service or writes it to an offline file. onCreate wires the views and listeners and either
 * fills the spinners from the cached ListesV5 lists or starts a chained fetch through
 * CallbackInterne: registres (step 1), then natures one registre at a time (step 2), then origines
 * (step 3), and for an existing record the record itself (step 5). Each request to
 * Constants.WS_LOGIPOL is preceded by setCallback with the step number that onResultWS later
 * receives, so every answer handler starts the next request. Saved instance state is reapplied by
 * rempliChamps from the registre listener, a GPS lookup (step 6) fills the address, and photos are
 * listed (step 7) and then downloaded one after another (step 8).
 */
package com.telroren.logipol.android.activites;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telroren.logipol.android.adapters.PhotoAdapter;
import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.AdresseReleve;
import com.telroren.logipol.android.objets.Cache;
import com.telroren.logipol.android.objets.Geolocalisation;
import com.telroren.logipol.android.objets.MainCourante;
import com.telroren.logipol.android.objets.Photo;
import com.telroren.logipol.android.objets.Registre;
import com.telroren.logipol.android.objets.Ville;
import com.telroren.logipol.android.traitement.BaseActivityV5;
import com.telroren.logipol.android.traitement.OperationsListes;
import com.telroren.logipol.android.util.AlerteText;
import com.telroren.logipol.android.util.AppelGps;
import com.telroren.logipol.android.util.Connectivity;
import com.telroren.logipol.android.util.DateTimeWatcherConstatation;
import com.telroren.logipol.android.util.FileUtil;
import com.telroren.logipol.android.util.GpsListener;
import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.android.util.MobileToolkit;
import com.telroren.logipol.android.util.ReconnaissanceVoixUtils;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.android.util.WSCallback;
import com.telroren.logipol.android.util.WsProvisioning;
import com.telroren.logipol.android.util.adapters.AutoCompleteItemAdapter;
import com.telroren.logipol.android.util.objets.Item;
import com.telroren.logipol.mobile.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing GpsListener lets the GPS service call changementDisponibilite, which recolours
 * btnGps whenever availability changes.
 */
public class SaisieMCActivity extends BaseActivityV5 implements GpsListener {
    private ArrayAdapter<Registre> adapterRegistres;
    private ArrayAdapter<Ville> adapterVillesList;
    ImageButton btnAddPhoto;
    private Button btnAjoute;
    private Button btnGps;
    private EditText etDateFaits;
    private EditText etExposeFaits;
    private EditText etObservations;
    LinearLayout lLayoutPhotos;
    LinearLayout layoutChargementPhotos;
    private LinearLayout layoutEmplacement;
    RelativeLayout layoutPhotos;
    /**
     * True until the first tap on the photo header starts the photo list request. It is set back
     * to true on a failed listing or after a photo is added, so the next tap fetches the list
     * again.
     */
    boolean premiereFoisDown;
    ProgressBar progressBar;
    private ProgressBar progressBarFaits;
    private ProgressBar progressBarObs;
    /**
     * Shared by every loading flow. Each step dismisses the dialog it finds before it opens the
     * next one, so only one dialog is tracked at a time.
     */
    private ProgressDialog progressDialog;
    private SwipeRefreshLayout refreshLayout;
    RecyclerView rvPhotos;
    /**
     * Holds the restore bundle until rempliChamps has applied it. The spinners may only be filled
     * after web answers arrive, so the restore cannot happen in onCreate.
     */
    private Bundle saved;
    private Spinner spBisTerReleve;
    private Spinner spCommune;
    private Spinner spNatureFaits;
    private Spinner spOrigine;
    private Spinner spRegistre;
    private ImageButton toggleButtonFaits;
    private ImageButton toggleButtonObs;
    TextView tvChargementImage;
    private EditText txtComplements;
    TextView txtImg;
    private EditText txtNbRueReleve;
    TextView txtPhotos;
    private AutoCompleteTextView txtRueReleve;
    /**
     * Index of the next registre whose natures are requested in step 2. It also counts the answers
     * received, and when it equals the number of registres, the natures table is complete.
     */
    private int progressionMc = 0;
    /**
     * Built during step 2, keyed by the "registre" value of each answer. It becomes
     * ListesV5.hFaitsMC once every registre has answered.
     */
    Hashtable<String, List<Item>> hNaturesFaitsMc = new Hashtable<>();
    /**
     * Street name waiting for the commune listener. That listener clears the street field, so a
     * street set just before a commune change is written back from here and then reset to null.
     */
    private String newAdresse = null;
    /**
     * Counts how many times the registre listener has refilled the natures. The saved instance
     * state is dropped once the saved registre is in place, on the first or second fill, so later
     * registre changes by the user no longer bring back old values.
     */
    private int compteurRemplissage = 0;
    /**
     * Nature of the existing main courante shown, selected again each time the registre listener
     * installs a natures list.
     */
    private String idNatureMc = null;
    /**
     * Request codes for PrendrePhotoActivity. A PRISE_PHOTO result closes this form, while an
     * AJOUT_PHOTO result reopens the photo panel.
     */
    private final int PRISE_PHOTO = 1;
    private final int AJOUT_PHOTO = 2;
    private final static String TAG = "V5_MC";
    /**
     * "new" marks a record not yet on the server. Otherwise it holds the id from the intent or
     * from the loaded record, and it is sent as the "id" field of the JSON.
     */
    private String idMc = "new";
    /**
     * Each flag is set when its list step returns a non-empty list. Together with rafraichitMc
     * they gate the single fetch of an existing record at the end of onResultWS.
     */
    boolean bOrigines = false, bRegistres = false, bNatures = false;
    /**
     * Cleared as soon as the existing record is requested from onResultWS, so later refreshes of
     * the lists do not reload it over the user's edits.
     */
    boolean rafraichitMc = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saisie_mc);
        // Views are looked up once here. All the listeners below and CallbackInterne read these
        // fields, so this block has to run before any request or listener is set up.
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout_mc);
        txtPhotos = (TextView) findViewById(R.id.txt_photos);
        layoutPhotos = (RelativeLayout) findViewById(R.id.layout_photos);
        lLayoutPhotos = (LinearLayout) findViewById(R.id.linear_layout_photos);
        premiereFoisDown = true;
        layoutChargementPhotos = (LinearLayout) findViewById(R.id.layout_chargement_photos);
        progressBar = (ProgressBar) findViewById(R.id.progressbar_img_vehicule);
        tvChargementImage = (TextView) findViewById(R.id.txt_chargement_photos);
        txtImg = (TextView) findViewById(R.id.txt_img_vehicule);
        btnAddPhoto = (ImageButton) findViewById(R.id.btn_add_photo);
        rvPhotos = (RecyclerView) findViewById(R.id.rv_photos);
        spRegistre = (Spinner) findViewById(R.id.sp_registre);
        spOrigine = (Spinner) findViewById(R.id.sp_origine);
        spNatureFaits = (Spinner) findViewById(R.id.sp_nature);
        layoutEmplacement = (LinearLayout) findViewById(R.id.layout_emplacement_mc);
        spCommune = (Spinner) findViewById(R.id.spinnerVilles);
        txtRueReleve = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextViewRues);
        txtNbRueReleve = (EditText) findViewById(R.id.txt_nb_rue);
        spBisTerReleve = (Spinner) findViewById(R.id.sp_bis_ter_releve);
        txtComplements = (EditText) findViewById(R.id.txt_complement);
        etDateFaits = (EditText) findViewById(R.id.date_faits);
        etExposeFaits = (EditText) findViewById(R.id.et_expose_faits_mc);
        etObservations = (EditText) findViewById(R.id.et_observations_mc);
        progressBarFaits = (ProgressBar) findViewById(R.id.progressBar1);
        toggleButtonFaits = (ImageButton) findViewById(R.id.toggleButton1);
        progressBarObs = (ProgressBar) findViewById(R.id.progressBar2);
        toggleButtonObs = (ImageButton) findViewById(R.id.toggleButton2);
        btnGps = (Button) findViewById(R.id.btn_gps);
        btnAjoute = (Button) findViewById(R.id.btn_ajoute_mc);

        // Kept so that rempliChamps can restore the form after the spinner lists are installed. It
        // is also tested below to skip the remembered defaults when restoring.
        saved = savedInstanceState;

        Handler refresh = new Handler();
        refresh.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 100);

        // Pull to refresh restarts the whole chain from step 1. The spinner indicator is stopped
        // by the callbacks on an error or once all natures have arrived; with no connection it is
        // stopped here straight away.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (Connectivity.isConnected(SaisieMCActivity.this)) {
                    progressDialog = V5Toolkit.afficheProgressDialog(SaisieMCActivity.this, "Chargement des registres de mains courantes");
                    Constants.WS_LOGIPOL.setCallback(new CallbackInterne(), 1);
                    Constants.WS_LOGIPOL.getRegistresMc();
                } else {
                    V5Toolkit.afficheTopSnackbar(SaisieMCActivity.this, "Aucune connexion internet", Snackbar.LENGTH_SHORT, R.color.rouge);
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        // Origines come from the cached list for now; step 3 replaces this adapter when the server
        // answers.
        ArrayAdapter<Item> aOrigine = new ArrayAdapter<Item>(this, android.R.layout.simple_spinner_item, ListesV5.listeOriginesMC);
        aOrigine.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spOrigine.setAdapter(aOrigine);

        // On rempli la liste déroulante des villes
        List<Ville> villesList = new ArrayList<Ville>(ListesV5.listeVilles);
        // Sorts a copy case-insensitively by comparing uppercase libellés, so the order of
        // ListesV5.listeVilles itself is unchanged.
        Collections.sort(villesList, new Comparator<Ville>() {
            @Override
            public int compare(Ville v1, Ville v2) {
                return (v1.getLibelle().toUpperCase().compareTo(v2.getLibelle().toUpperCase()));
            }
        });
        // The placeholder sits at position 0. The commune listener and the submit check both treat
        // a null id as this entry.
        Ville defaut = new Ville("> Sélectionnez <");
        villesList.add(0, defaut);

        adapterVillesList = new ArrayAdapter<>(SaisieMCActivity.this, R.layout.spinner_item_releve, villesList);
        adapterVillesList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCommune.setAdapter(adapterVillesList);

        // On récupère la liste des rues de la dernière ville de la liste
        new ArrayList<>(villesList);
        // The loop leaves villeJsonObject on the last entry of the unsorted ListesV5.listeVilles.
        // That commune's streets seed the autocomplete before any commune is chosen.
        Ville villeJsonObject = null;
        for (int i = 0; i < ListesV5.listeVilles.size(); i++) {
            villeJsonObject = ListesV5.listeVilles.get(i);
        }

        List<Item> listeRues = null;
        if (villeJsonObject != null)
            listeRues = ListesV5.hRues.get(villeJsonObject.getId());

        // On rempli l'autocompletetextview des rues
        AutoCompleteItemAdapter adaptRues = new AutoCompleteItemAdapter(SaisieMCActivity.this, new ArrayList<Item>(listeRues));
        txtRueReleve.setAdapter(adaptRues);
        // With a threshold of 2, street suggestions appear only after two characters have been
        // typed.
        txtRueReleve.setThreshold(2);

        // On a fresh start, the commune remembered from the last submission is preselected; on a
        // restore, rempliChamps sets the saved position instead. Selecting it makes the listener
        // below load that commune's streets.
        if (Constants.VILLE != null && saved == null) {
            for (int i = 0; i < adapterVillesList.getCount(); i++) {
                Ville temp = adapterVillesList.getItem(i);
                if (temp != null) {
                    if (Constants.VILLE.equals(temp.getId())) {
                        spCommune.setSelection(i);
                        break;
                    }
                }
            }
        }

        // Each time a real commune is chosen, the street field is emptied and its adapter replaced
        // with that commune's streets, so a street from the previous commune cannot be kept. The
        // placeholder returns early and leaves the previous list and text in place.
        spCommune.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                Ville villeChoisie = (Ville) spCommune.getSelectedItem();

                //On récupère les rues de cette vile
                if (villeChoisie.getId() == null)
                    return; // quand la vile de "selectionnez ..." est sélectionnée...

                // On vide l'autocompletetextview des rues
                txtRueReleve.setText("");
                List<Item> rues = ListesV5.hRues.get(villeChoisie.getId());

                // On rempli l'autocompletetextview des rues
                AutoCompleteItemAdapter adaptRues = new AutoCompleteItemAdapter(parentView.getContext(), new ArrayList<Item>(rues));
                txtRueReleve.setAdapter(adaptRues);
                txtRueReleve.setThreshold(2);

                // On affiche puis on remet à zéro la nouvelle adresse (si elle avait été renseignée lors d'un clic sur le bouton GPS)
                if (newAdresse != null) {
                    txtRueReleve.setText(newAdresse);
                    newAdresse = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });

        // Only for a new record on a fresh start, the last used street is put back. The 500 ms
        // delay lets the commune listener, which empties the field, run first; the cursor is then
        // placed at the end of the text.
        if (Constants.RUE != null && saved == null && !getIntent().hasExtra("idMc")) {
            txtRueReleve.postDelayed(new Runnable() {
                @Override
                public void run() {
                    txtRueReleve.setText(Constants.RUE);
                    txtRueReleve.setSelection(txtRueReleve.getText().length());
                }
            }, 500);
        }

        // The entry "---------------" in this list is treated as no bis/ter value when the form is
        // submitted.
        ArrayAdapter<String> aBisTer = new ArrayAdapter<>(SaisieMCActivity.this, android.R.layout.simple_spinner_item, ListesV5.listeBisTer);
        aBisTer.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spBisTerReleve.setAdapter(aBisTer);

        // On enregistre la géolocalisation courante
        Constants.gps.ajoutListener(this);
        JSONObject gps = AppelGps.callGPS();
        if (Constants.gps.estDisponible() && Connectivity.isConnected(SaisieMCActivity.this)) {
            BlockData.geolocalisation = new Geolocalisation(gps.optString("latitude"), gps.optString("longitude"));
            new CallbackInterne();
        } else {
            BlockData.geolocalisation = new Geolocalisation(gps.optString("latitude"), gps.optString("longitude"));
        }

        // Au clic du bouton GPS, on tente de récupérer l'adresse par exemple
        btnGps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Constants.gps.ajoutListener(SaisieMCActivity.this);
                JSONObject gps = AppelGps.callGPS();
                if (Constants.gps.estDisponible() && Connectivity.isConnected(SaisieMCActivity.this)) {
                    Drawable buttonDrawable = btnGps.getBackground();
                    if (buttonDrawable instanceof StateListDrawable) {
                        // Only a StateListDrawable background is recoloured. Its first child
                        // drawable gets a 2 dp primary-dark stroke and a primary fill, the same
                        // treatment as in changementDisponibilite.
                        DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) buttonDrawable.getConstantState();
                        Drawable[] children = drawableContainerState.getChildren();
                        GradientDrawable gradientDrawableChecked = (GradientDrawable) children[0];
                        gradientDrawableChecked.setStroke(MobileToolkit.dpToPx(SaisieMCActivity.this, 2), ContextCompat.getColor(SaisieMCActivity.this, R.color.colorPrimaryDark));
                        gradientDrawableChecked.setColor(ContextCompat.getColor(SaisieMCActivity.this, R.color.colorPrimary));
                    }
                    String latitude = gps.optString("latitude");
                    String longitude = gps.optString("longitude");
                    BlockData.geolocalisation = new Geolocalisation(latitude, longitude);
                    // WsProvisioning is built with step 6 and Constants.CODE_CLIENT, so its answer
                    // reaches the STEP_GPS branch of a new CallbackInterne.
                    new WsProvisioning(SaisieMCActivity.this, new CallbackInterne(), 6, Constants.CODE_CLIENT).getGps(gps);
                } else {
                    V5Toolkit.afficheTopSnackbar(SaisieMCActivity.this, "GPS ou réseau indisponible", Snackbar.LENGTH_LONG, R.color.rouge);
                    MobileToolkit.boutonNoirEtBlanc(SaisieMCActivity.this, btnGps);
                }
            }
        });

        // The street and date fields show the warning drawable through AlerteText. The date field
        // also gets DateTimeWatcherConstatation and is prefilled with the current date and time in
        // DATE_TIME_FORMAT.
        txtRueReleve.addTextChangedListener(new AlerteText(SaisieMCActivity.this, txtRueReleve, R.drawable.warning));
        etDateFaits.addTextChangedListener(new AlerteText(SaisieMCActivity.this, etDateFaits, R.drawable.warning));
        etDateFaits.addTextChangedListener(new DateTimeWatcherConstatation(etDateFaits, SaisieMCActivity.this));
        etDateFaits.setText(Constants.DATE_TIME_FORMAT.format(new Date()));

        // The parent is stopped from intercepting touches while the finger is down and released on
        // ACTION_UP, so the multi-line field can scroll inside the scrolling form. Returning false
        // still lets the EditText handle the event itself; ACTION_MASK drops the pointer index
        // bits before the comparison.
        etExposeFaits.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.et_expose_faits_mc) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });

        etObservations.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.et_observations_mc) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });

        // A voice recognition helper is attached to each long text field, together with its toggle
        // button and progress bar.
        new ReconnaissanceVoixUtils(SaisieMCActivity.this, etExposeFaits, toggleButtonFaits, progressBarFaits);
        new ReconnaissanceVoixUtils(SaisieMCActivity.this, etObservations, toggleButtonObs, progressBarObs);

        // The checks run in this order, and the first one that fails shows its message and returns
        // without building anything. Only when every check passes is the record sent or saved
        // offline.
        btnAjoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty adapter means the list was never loaded, so the user is asked to
                // refresh instead of being shown a field error.
                if (spRegistre.getAdapter().getCount() == 0) {
                    V5Toolkit.afficheTopSnackbar(SaisieMCActivity.this, "Aucun registre, veuillez rafraichir la liste", Snackbar.LENGTH_SHORT, R.color.rouge);
                    return;
                }

                if (spOrigine.getAdapter().getCount() == 0) {
                    V5Toolkit.afficheTopSnackbar(SaisieMCActivity.this, "Aucune origine, veuillez rafraichir la liste", Snackbar.LENGTH_SHORT, R.color.rouge);
                    return;
                }

                if (spNatureFaits.getAdapter().getCount() == 0) {
                    V5Toolkit.afficheTopSnackbar(SaisieMCActivity.this, "Aucune nature de faits, veuillez rafraichir la liste", Snackbar.LENGTH_SHORT, R.color.rouge);
                    return;
                }

                // With no nature selected, the spinner's own view is turned red with ">
                // Sélectionner <" and given an empty error marker.
                if (spNatureFaits.getSelectedItem() == null) {
                    TextView errorText = (TextView) spNatureFaits.getSelectedView();
                    errorText.setError("");
                    errorText.setTextColor(Color.RED);
                    errorText.setText("> Sélectionner <");
                    return;
                }

                if (etDateFaits.getText().toString().trim().equals("")) {
                    etDateFaits.setError("Veuillez renseigner la date et heure des faits");
                    etDateFaits.requestFocus();
                    return;
                } else {
                    String strDateFaits = etDateFaits.getText().toString().trim();

                    // On teste si la date est complète ou non
                    strDateFaits = strDateFaits.replace("J", "");
                    strDateFaits = strDateFaits.replace("M", "");
                    strDateFaits = strDateFaits.replace("A", "");
                    strDateFaits = strDateFaits.replace("H", "");
                    strDateFaits = strDateFaits.replace("M", "");
                    if (strDateFaits.length() < 16) {
                        etDateFaits.setError("Veuillez renseigner une date complète");
                        etDateFaits.requestFocus();
                        return;
                    }

                    // A ParseException leaves dFaits null, which is reported as an incomplete
                    // date. A date after the device's current time is also rejected.
                    Date dFaits = null;
                    try {
                        dFaits = Constants.DATE_TIME_FORMAT.parse(etDateFaits.getText().toString());
                    } catch (ParseException e) { }
                    if (dFaits == null) {
                        etDateFaits.setError("Veuillez renseigner une date et heure des faits complète");
                        etDateFaits.requestFocus();
                        return;
                    } else if (dFaits.after(new Date())) {
                        etDateFaits.setError("La date et heure des faits ne peut pas être dans le futur");
                        etDateFaits.requestFocus();
                        return;
                    }
                }

                // Apostrophes become spaces and the text is lowercased. The street passes this
                // first check only if both the raw and the converted text appear as substrings of
                // the string form of the whole hRues table, for any commune; the exact match
                // within the chosen commune is made further down.
                String strRue = txtRueReleve.getText().toString().toLowerCase();
                strRue = strRue.replace("'", " ");
                if (strRue.equals("")) {
                    txtRueReleve.setError("Veuillez renseigner la rue");
                    txtRueReleve.requestFocus();
                    return;
                } else {
                    if (ListesV5.hRues.toString().toLowerCase().contains(txtRueReleve.getText().toString().toLowerCase()) && ListesV5.hRues.toString().replace("'", " ").toLowerCase().contains(strRue)) {
                        // OK
                    } else {
                        txtRueReleve.setError("Cette rue n'appartient pas à la liste");
                        txtRueReleve.requestFocus();
                        return;
                    }
                }

                // Blank optional fields are sent as empty strings instead of being left out.
                String complement = "";
                if (!txtComplements.getText().toString().trim().equals(""))
                    complement = txtComplements.getText().toString().trim();

                String bisTer = "";
                if (!spBisTerReleve.getSelectedItem().toString().equals("---------------"))
                    bisTer = spBisTerReleve.getSelectedItem().toString();

                String numRueReleve = "";
                if (!txtNbRueReleve.getText().toString().equals(""))
                    numRueReleve = txtNbRueReleve.getText().toString();

                // Submitting with the placeholder commune is refused, because it has no id.
                Ville vileChoisie = (Ville) spCommune.getSelectedItem();
                if (vileChoisie.getId() == null) {
                    V5Toolkit.afficheTopSnackbar(SaisieMCActivity.this, "Veuillez sélectionner une commune", Snackbar.LENGTH_SHORT, R.color.rouge);
                    return;
                }

                // The commune and street are saved to preferences before the exact street lookup
                // below. They therefore prefill the next form even if this submission stops at a
                // later check.
                Constants.VILLE = vileChoisie.getId();
                Constants.RUE = txtRueReleve.getText().toString();
                Constants.savePreferences();

                // Finds the street in the chosen commune's list, ignoring case. Since the loop
                // does not break, the last match wins; with no match the field is cleared and the
                // user must type the street again.
                Item rueChoisie = null;
                List<Item> rues = ListesV5.hRues.get(vileChoisie.getId());
                for (Item rue : rues)
                    if (rue.getLibelle().equalsIgnoreCase(txtRueReleve.getText().toString()))
                        rueChoisie = rue;
                if (rueChoisie == null) {
                    txtRueReleve.setError("Une erreur est survenue, veuillez saisir la rue à nouveau");
                    txtRueReleve.setText("");
                    txtRueReleve.requestFocus();
                    return;
                }

                if (etExposeFaits.getText().toString().trim().equals("")) {
                    etExposeFaits.setError("Veuillez saisir l'exposé des faits");
                    etExposeFaits.requestFocus();
                    return;
                }

                // The registre is remembered for the next form. The date is parsed again here,
                // having already been checked as valid and not in the future.
                Constants.REGISTRE_MC = ((Registre) spRegistre.getSelectedItem()).getId();
                Constants.savePreferences();
                Date dFaits = null;
                try {
                    dFaits = Constants.DATE_TIME_FORMAT.parse(etDateFaits.getText().toString());
                } catch (ParseException e) { }
                AdresseReleve adresseReleve = new AdresseReleve(numRueReleve, rueChoisie, vileChoisie, bisTer, complement);
                // The MainCourante takes idMc ("new" for a new record), the three selected spinner
                // items, the current time as its entry date, the facts date, the trimmed texts and
                // the address.
                MainCourante mc = new MainCourante(idMc,
                        (Registre) spRegistre.getSelectedItem(),
                        (Item) spOrigine.getSelectedItem(),
                        (Item) spNatureFaits.getSelectedItem(),
                        new Date(),
                        dFaits,
                        etExposeFaits.getText().toString().trim(),
                        etObservations.getText().toString().trim(),
                        adresseReleve);
                // In development builds the payload is logged with an indent of 3.
                JSONObject jsonMc = genereJsonMc(mc);
                if (Constants.EN_DEV)
                    try {
                        Log.d(TAG, "onClick: MC : " + jsonMc.toString(3));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                // When online, the record is sent as step 4. When offline, the JSON is written to
                // a .mc file in Constants.DIR_OFFLINE and a dialog offers to close the form or to
                // take a photo linked to that file id.
                if (Connectivity.isConnected(SaisieMCActivity.this)) {
                    progressDialog = V5Toolkit.afficheProgressDialog(SaisieMCActivity.this, "Envoi de la main courante ...");
                    Constants.WS_LOGIPOL.setCallback(new CallbackInterne(), 4);
                    Constants.WS_LOGIPOL.putMc(jsonMc);
                } else {
                    try {
                        // The offline id is "mc" followed by the current time in milliseconds; at
                        // 1234567 ms, for example, the file is mc1234567.mc.
                        final String idMcSaisies = "mc" + new Date().getTime();
                        FileUtil.serializeJSON(new File(Constants.DIR_OFFLINE + "/" + idMcSaisies + ".mc"), jsonMc);
                        AlertDialog.Builder alert = new AlertDialog.Builder(SaisieMCActivity.this);
                        alert.setTitle("Main courante enregistrée")
                                .setIcon(ContextCompat.getDrawable(SaisieMCActivity.this, R.drawable.ok_small))
                                .setCancelable(false)
                                .setPositiveButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                finish();
                                            }
                                        }).setNeutralButton("Ajouter une photo", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(SaisieMCActivity.this, PrendrePhotoActivity.class);
                                intent.putExtra("mcOffline", idMcSaisies);
                                startActivityForResult(intent, PRISE_PHOTO);
                            }
                        });
                        // The dialog is created only when the activity is not finishing, so
                        // nothing is shown over a closing screen.
                        if (!isFinishing()) {
                            AlertDialog alertDialog = alert.create();
                            alertDialog.show();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        V5Toolkit.afficheAlertDialog("Erreur d'enregistrement", "Impossible d'enregistrer la main courante, veuillez réessayer", SaisieMCActivity.this, R.drawable.error);
                    }
                }
            }
        });

        // On récupère l'identifiant de la main courante éventuellement transmis par l'intent
        Intent intent = getIntent();

        // An "idMc" extra switches the form to an existing record; without it, idMc stays "new".
        if (intent.hasExtra("idMc"))
            idMc = intent.getStringExtra("idMc");

        // Dismissed by the callbacks when fetching, or right below otherwise.
        progressDialog = V5Toolkit.afficheProgressDialog(SaisieMCActivity.this, "Chargement des registres de mains courantes");
        // If any of the three cached lists is empty and the device is online, the full chain from
        // step 1 runs and the existing record is fetched at its end. Otherwise the spinners are
        // filled from the cache and an existing record is requested right away as step 5.
        if (V5Toolkit.getTailleListe(ListesV5.listeRegistresMCs) == 0
                || V5Toolkit.getTailleListe(ListesV5.hFaitsMC) == 0
                || V5Toolkit.getTailleListe(ListesV5.listeOriginesMC) == 0) {
            if (Connectivity.isConnected(SaisieMCActivity.this)) {
                Constants.WS_LOGIPOL.setCallback(new CallbackInterne(), 1);
                Constants.WS_LOGIPOL.getRegistresMc();
            } else {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // With no connection and no cached lists, the form cannot be filled, so an error
                // dialog is shown.
                V5Toolkit.afficheAlertDialog("Erreur", "Aucune connexion internet", SaisieMCActivity.this, R.drawable.error, true);
            }
        } else {
            rempliSpinners();
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // Si on n'est pas dans le cas où il s'agit d'une nouvelle main courante, on va récupérer les infos de cette main courante pour les afficher
            if (!idMc.equals("new")) {
                progressDialog = V5Toolkit.afficheProgressDialog(SaisieMCActivity.this, "Récupération des données de la main courante");
                Constants.WS_LOGIPOL.setCallback(new CallbackInterne(), 5);
                Constants.WS_LOGIPOL.getMc(idMc);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("pRegistre", spRegistre.getSelectedItemPosition());
        outState.putInt("porigine", spOrigine.getSelectedItemPosition());
        outState.putInt("pNatureFaits", spNatureFaits.getSelectedItemPosition());
        outState.putInt("pCommune", spCommune.getSelectedItemPosition());
        outState.putString("strRue", txtRueReleve.getText().toString());
        outState.putString("strDate", etDateFaits.getText().toString());
        outState.putString("strExposeFaits", etExposeFaits.getText().toString());
        outState.putString("strObservations", etObservations.getText().toString());
        // Two statements share this line: the bis/ter position and the complement text.
        outState.putInt("pBisTer", spBisTerReleve.getSelectedItemPosition());        outState.putString("strComplements", txtComplements.getText().toString());
        outState.putString("strNVoie", txtNbRueReleve.getText().toString());
    }

    /**
     * Builds the payload sent by putMc or written offline. Dates use DATE_TIME_FORMAT_JSON, the
     * agent comes from BlockData.utilisateur, and "localisation" is a fresh AppelGps.callGPS
     * result rather than the stored geolocalisation. A JSONException is printed and the partly
     * filled object is still returned.
     */
    private JSONObject genereJsonMc(MainCourante mc) {
        JSONObject jSonMc = new JSONObject();
        try {
            jSonMc.put("id", mc.getId());
            jSonMc.put("registre", mc.getRegistre().getId());
            jSonMc.put("origine", mc.getOrigine().getId());
            jSonMc.put("natureFaits", mc.getNatureFaits().getId());
            jSonMc.put("date", Constants.DATE_TIME_FORMAT_JSON.format(mc.getDateSaisie()));
            jSonMc.put("agent", BlockData.utilisateur.getIdAgent());
            jSonMc.put("dateFaits", Constants.DATE_TIME_FORMAT_JSON.format(mc.getDateFaits()));
            jSonMc.put("exposeFaits", mc.getExposeFaits());
            jSonMc.put("observations", mc.getObservations());
            jSonMc.put("localisation", AppelGps.callGPS());
            AdresseReleve adresse = mc.getAdresse();
            JSONObject jsonAdresse = new JSONObject();
            // "lieu" is added before it is filled. This works because org.json keeps the object
            // reference, so the puts that follow appear in the payload.
            jSonMc.put("lieu", jsonAdresse);
            jsonAdresse.put("idRue", adresse.getVoie().getId());
            jsonAdresse.put("numero", adresse.getnVoie());
            jsonAdresse.put("voie", adresse.getVoie().getLibelle());
            jsonAdresse.put("bisTer", adresse.getBisTer());
            jsonAdresse.put("complement", adresse.getComplement());
            jsonAdresse.put("codePostal", adresse.getCommune().getCodePostal());
            jsonAdresse.put("commune", adresse.getCommune().getLibelle());
            jsonAdresse.put("idCommune", adresse.getCommune().getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jSonMc;
    }

    @Override
    public void changementDisponibilite(boolean disponible) {
        if (disponible) {
            Drawable buttonDrawable = btnGps.getBackground();
            if (buttonDrawable instanceof StateListDrawable) {
                DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) buttonDrawable.getConstantState();
                Drawable[] children = drawableContainerState.getChildren();
                GradientDrawable gradientDrawableChecked = (GradientDrawable) children[0];
                gradientDrawableChecked.setStroke(MobileToolkit.dpToPx(SaisieMCActivity.this, 2), ContextCompat.getColor(SaisieMCActivity.this, R.color.colorPrimaryDark));
                gradientDrawableChecked.setColor(ContextCompat.getColor(SaisieMCActivity.this, R.color.colorPrimary));
            }
        } else {
            MobileToolkit.boutonNoirEtBlanc(SaisieMCActivity.this, btnGps);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PRISE_PHOTO) {
            finish();
        } else if (requestCode == AJOUT_PHOTO) {
            int drawable;
            if (layoutPhotos.getVisibility() == View.VISIBLE)
                drawable = R.drawable.scroll_down;
            else
                drawable = R.drawable.scroll_up;
            txtPhotos.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.photo_landscape, 0, drawable, 0);
            V5Toolkit.expand(layoutPhotos, 200);
            premiereFoisDown = true;
        }
    }

    /**
     * Called from the registre listener after a natures list is installed, so the saved nature
     * position applies to that list. memeRegistre is read before the registre is reselected. For
     * example, with the saved registre at position 2 and the spinner showing 0: the first pass
     * (counter 1) selects 2, the listener runs again, and the second pass (counter 2) drops saved.
     * If the spinner already shows 2, saved is dropped on the first pass.
     */
    private void rempliChamps() {
        if (saved != null && saved.containsKey("pRegistre")) {
            boolean memeRegistre = spRegistre.getSelectedItemPosition() == saved.getInt("pRegistre");
            // The delayed runnable reads this final copy, because saved may already be null when
            // it runs.
            final Bundle etat = saved;
            spRegistre.setSelection(saved.getInt("pRegistre"));
            spOrigine.setSelection(saved.getInt("porigine"));
            spNatureFaits.setSelection(saved.getInt("pNatureFaits"));
            spCommune.setSelection(saved.getInt("pCommune"));

            //On mets un delay pour être sûr que les données de l'autocompletetextview soient bien rechargées avant d'effectuer le set
            txtRueReleve.postDelayed(new Runnable(){
                @Override
                public void run(){
                    if (etat.containsKey("strRue")) {
                        txtRueReleve.setText(etat.getString("strRue", ""));
                        txtRueReleve.setSelection(txtRueReleve.getText().length());
                    }
                }
            }, 500);

            txtComplements.setText(saved.getString("strComplements", ""));
            txtNbRueReleve.setText(saved.getString("strNVoie", ""));
            spBisTerReleve.setSelection(saved.getInt("pBisTer"));

            etDateFaits.setText(saved.getString("strDate"));
            etExposeFaits.setText(saved.getString("strExposeFaits"));
            etObservations.setText(saved.getString("strObservations"));

            // saved is dropped once the saved registre is in place; after that, rempliChamps does nothing.
            if (compteurRemplissage == 2 || memeRegistre) {
                compteurRemplissage = 0;
                saved = null;
            }
        }
    }

    /**
     * Sorts ListesV5.listeRegistresMCs in place and shows it in the registre spinner. The natures
     * spinner starts with the natures of the last registre in the sorted list, then the remembered
     * registre is preselected and the listener installed.
     */
    private void rempliSpinners() {
        // On rempli la liste déroulante des registres
        Collections.sort(ListesV5.listeRegistresMCs, new Comparator<Registre>() {
            @Override
            public int compare(Registre r1, Registre r2) {
                return (r1.getLibelle().toUpperCase().compareTo(r2.getLibelle().toUpperCase()));
            }
        });
        adapterRegistres = new ArrayAdapter<>(SaisieMCActivity.this, R.layout.spinner_item_releve, ListesV5.listeRegistresMCs);
        adapterRegistres.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spRegistre.setAdapter(adapterRegistres);

        // On rempli la liste déroulante des nature de faits
        List<Item> listeNatures = null;
        Registre registreJsonObject = null;
        // The adapter wraps the same list, so this loop ends on its last registre.
        for (int i = 0; i < adapterRegistres.getCount(); i++) {
            registreJsonObject = ListesV5.listeRegistresMCs.get(i);
        }
        if (registreJsonObject != null)
            listeNatures = ListesV5.hFaitsMC.get(registreJsonObject.getId());
        // With no natures for that registre, the natures spinner keeps whatever adapter it already
        // had.
        if (listeNatures != null) {
            ArrayAdapter<Item> adNature = new ArrayAdapter<>(SaisieMCActivity.this, R.layout.spinner_item_releve, listeNatures);

            spNatureFaits.setAdapter(adNature);
        }

        // Preselects the registre from the last submission, matched by id.
        if (Constants.REGISTRE_MC != null) {
            for (int i = 0; i < adapterRegistres.getCount(); i++) {
                Registre temp = adapterRegistres.getItem(i);
                if (temp != null) {
                    if (Constants.REGISTRE_MC.equals(temp.getId())) {
                        spRegistre.setSelection(i);
                        break;
                    }
                }
            }
        }

        // On each registre selection, the nature position is reset on the current adapter, then
        // the chosen registre's natures replace it. An existing record's nature is reselected, and
        // saved state is applied by rempliChamps. A registre with no natures leaves the previous
        // list and does not count as a fill.
        spRegistre.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> view, View view1, int i, long l) {
                spNatureFaits.setSelection(0);

                Registre registreChoisi = (Registre) spRegistre.getSelectedItem();
//                On récupère les nature de faits de ce registre
                List<Item> natures = ListesV5.hFaitsMC.get(registreChoisi.getId());
//                On rempli la liste déroulante des natures de faits du registre sélectionné
                if (natures != null) {
                    ArrayAdapter<Item> adNature = new ArrayAdapter<>(SaisieMCActivity.this, R.layout.spinner_item_releve, natures);
                    spNatureFaits.setAdapter(adNature);
                    selectionneNature();
                    compteurRemplissage++;
                    rempliChamps();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }

        });
    }

   /**
    * With a record, fills every field from it and locks the registre. With null, resets the form
    * to a new record using the remembered registre, commune and street.
    */
   private void afficheMc(MainCourante mc) {
        if (mc != null) {
            lLayoutPhotos.setVisibility(View.VISIBLE);
            txtPhotos.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.photo_landscape, 0, R.drawable.scroll_down, 0);
            // The first tap, when online, requests the photo list as step 7 and shows the loading
            // row. Later taps only switch the arrow and call V5Toolkit.expand.
            lLayoutPhotos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (premiereFoisDown && Constants.WS_LOGIPOL != null && Connectivity.isConnected(SaisieMCActivity.this)) {
                        layoutChargementPhotos.setVisibility(View.VISIBLE);
                        txtImg.setVisibility(View.VISIBLE);
                        Constants.WS_LOGIPOL.setCallback(new CallbackInterne(), 7);
                        Constants.WS_LOGIPOL.getPhotos("MC", mc.getId());
                        premiereFoisDown = false;
                    } else {
                        int drawable;
                        if (layoutPhotos.getVisibility() == View.VISIBLE)
                            drawable = R.drawable.scroll_down;
                        else
                            drawable = R.drawable.scroll_up;
                        txtPhotos.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.photo_landscape, 0, drawable, 0);
                        V5Toolkit.expand(layoutPhotos, 200);
                    }
                }
            });
            final LinearLayoutManager layoutManager = new LinearLayoutManager(SaisieMCActivity.this, LinearLayoutManager.HORIZONTAL, false);
            rvPhotos.setLayoutManager(layoutManager);

            btnAddPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ajoutePhotos();
                }
            });

            // Taking the loaded id means a later submit or photo refers to this record and not to
            // "new".
            idMc = mc.getId();

            // On charge le registre de la main courante
            for (int i = 0; i < spRegistre.getAdapter().getCount(); i++)
                if (((Registre) spRegistre.getAdapter().getItem(i)).getId().equals(mc.getIdRegistre())) {
                    spRegistre.setSelection(i);
                    break;
                }

            spRegistre.setEnabled(false);

            // Puis on charge l'origine
            for (int i = 0; i < spOrigine.getAdapter().getCount(); i++)
                if (((Item) spOrigine.getAdapter().getItem(i)).getId().equals(mc.getIdOrigine())) {
                    spOrigine.setSelection(i);
                    break;
                }

            // Ensuite on charge la nature des faits
            List<Item> naturesMc = ListesV5.hFaitsMC.get(mc.getIdRegistre());
            if (naturesMc != null)
                spNatureFaits.setAdapter(new ArrayAdapter<>(SaisieMCActivity.this, R.layout.spinner_item_releve, naturesMc));
            idNatureMc = mc.getIdNatureFaits();
            selectionneNature();

            // On charge l'adresse associée
            // La ville
            for (int i = 0; i < spCommune.getAdapter().getCount(); i++) {
                Ville villeMc = null;
                for (Ville ville : ListesV5.listeVilles)
                    if (ville.getLibelle().equalsIgnoreCase(mc.getAdresse().getStrCommune())) {
                        villeMc = ville;
                        break;
                    }

                Ville ville = (Ville) spCommune.getAdapter().getItem(i);
                if (villeMc != null)
                    if (ville.getId() != null)
                        if (ville.getId().equals(villeMc.getId())) {
                            if (spCommune.getSelectedItemPosition() != i)
                                newAdresse = mc.getAdresse().getVoie().getLibelle();
                            spCommune.setSelection(i);
                            break;
                        }
            }

            // La rue
            txtRueReleve.setText(mc.getAdresse().getVoie().getLibelle());

            // Le numéro dans la rue
            txtNbRueReleve.setText(mc.getAdresse().getnVoie());

            // Le bis ter
            for (int i = 0; i < spBisTerReleve.getAdapter().getCount(); i++) {
                if (spBisTerReleve.getAdapter().getItem(i).equals(mc.getAdresse().getBisTer())) {
                    spBisTerReleve.setSelection(i);
                    break;
                }
            }

            // Le complément
            txtComplements.setText(mc.getAdresse().getComplement());

            // La date et les faits
            etDateFaits.setText(Constants.DATE_TIME_FORMAT.format(mc.getDateFaits()));
            etExposeFaits.setText(mc.getExposeFaits());
            etObservations.setText(mc.getObservations());
        } else {
            // A null record resets the form to a new entry, using the remembered registre, commune
            // and street where present and the first entry otherwise.
            idMc = "new";
            if (Constants.REGISTRE_MC != null) {
                for (int i = 0; i < adapterRegistres.getCount(); i++) {
                    Registre temp = adapterRegistres.getItem(i);
                    if (temp != null) {
                        if (Constants.REGISTRE_MC.equals(temp.getId())) {
                            spRegistre.setSelection(i);
                            break;
                        }
                    }
                }
            } else {
                spRegistre.setSelection(0);
            }

            spOrigine.setSelection(0);
            spNatureFaits.setSelection(0);
            if (Constants.VILLE != null) {
                for (int i = 0; i < adapterVillesList.getCount(); i++) {
                    Ville temp = adapterVillesList.getItem(i);
                    if (temp != null) {
                        if (Constants.VILLE.equals(temp.getId())) {
                            spCommune.setSelection(i);
                            break;
                        }
                    }
                }
            } else {
                spCommune.setSelection(0);
            }

            if (Constants.RUE != null) {
                // The same 500 ms delay as in onCreate, so the commune listener empties the field
                // before the remembered street is written.
                txtRueReleve.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        txtRueReleve.setText(Constants.RUE);
                        txtRueReleve.setSelection(txtRueReleve.getText().length());
                    }
                }, 500);
            } else {
                txtRueReleve.setText("");
            }
            txtNbRueReleve.setText("");
            spBisTerReleve.setSelection(0);
            txtComplements.setText("");
            etDateFaits.setText(Constants.DATE_TIME_FORMAT.format(new Date()));
            etExposeFaits.setText("");
            etObservations.setText("");
        }
    }

    /**
     * Selects the nature of the existing main courante in the current natures list, if any.
     */
    private void selectionneNature() {
        if (idNatureMc == null)
            return;
        // Does nothing while idNatureMc is null, which is the case until afficheMc loads a record.
        // The match is by id, and if none matches, the current selection is kept.
        for (int i = 0; i < spNatureFaits.getAdapter().getCount(); i++)
            if (((Item) spNatureFaits.getAdapter().getItem(i)).getId().equals(idNatureMc)) {
                spNatureFaits.setSelection(i);
                break;
            }
    }

    /**
     * Asks for confirmation and then opens PrendrePhotoActivity. Online the record id is passed as
     * "mc", offline as "mcOffline", and the return is handled as AJOUT_PHOTO.
     */
    private void ajoutePhotos() {
        AlertDialog.Builder alert = new AlertDialog.Builder(SaisieMCActivity.this);
        alert.setTitle("Ajouter une photo ?")
                .setIcon(ContextCompat.getDrawable(SaisieMCActivity.this, R.drawable.ok_small))
                .setCancelable(false)
                .setPositiveButton("Oui",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(SaisieMCActivity.this, PrendrePhotoActivity.class);
                                if (Connectivity.isConnected(getApplicationContext()))
                                    intent.putExtra("mc", idMc);
                                else
                                    intent.putExtra("mcOffline", idMc);
                                startActivityForResult(intent, AJOUT_PHOTO);
                                dialog.dismiss();
                            }
                        })
                .setNeutralButton("Annuler", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        if (!isFinishing()) {
            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
    }

    /**
     * Handles every web service answer by its step number; these numbers must match those passed
     * to setCallback in the activity (1, 4, 5, 6, 7). The natures chain and the photo chain pass
     * this same instance to setCallback, so listePhotos and progressionPhoto carry over between
     * their answers, while each new instance starts again at photo 0.
     */
    private class CallbackInterne implements WSCallback {

        private final int STEP_GET_REGISTRES = 1;
        private final int STEP_GET_NATURES_FAITS_MC = 2;
        private final int STEP_GET_ORIGINES = 3;
        private final int STEP_PUT_MC = 4;
        private final int STEP_GET_MC = 5;
        private final int STEP_GPS = 6;
        private final int STEP_RECUP_INFOS_PHOTOS = 7;
        private final int STEP_RECUP_PHOTOS = 8;
        List<Photo> listePhotos;
        int progressionPhoto = 0;

        @Override
        public void onResultWS(int step, JSONObject jsonObject) {
            try {
                // Every answer is logged with an indent of 3 before it is handled.
                Log.d(TAG, "onResultWS: " + jsonObject.toString(3));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Registres: an empty list ends with an error dialog and bRegistres stays false.
            // Otherwise the list is rebuilt, saved as "registresMCV5", shown unsorted for now, and
            // the natures of registre 0 are requested with progressionMc reset to 0.
            if (step == STEP_GET_REGISTRES) {
                if (!jsonObject.has("errors") && !jsonObject.has("error")) {
                    JSONArray jsonArrayRegistresMc = jsonObject.optJSONArray("registres");
                    if (jsonArrayRegistresMc == null || jsonArrayRegistresMc.length() <= 0) {
                        V5Toolkit.afficheAlertDialog("Erreur", "La liste de registres est vide", SaisieMCActivity.this, R.drawable.error, true);
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    } else {
                        ListesV5.listeRegistresMCs = new ArrayList<Registre>();
                        for (int index = 0; index < jsonArrayRegistresMc.length(); index++) {
                            JSONObject jsonObjectRegistre = jsonArrayRegistresMc.optJSONObject(index);
                            Registre registre = new Registre(jsonObjectRegistre);
                            ListesV5.listeRegistresMCs.add(registre);
                        }
                        OperationsListes.saveListe(jsonArrayRegistresMc, 0L, "registresMCV5");

                        if (ListesV5.listeRegistresMCs.size() > 0) {
                            ArrayAdapter<Registre> listeRegistresAdapter = new ArrayAdapter(SaisieMCActivity.this, android.R.layout.simple_spinner_item, ListesV5.listeRegistresMCs);
                            listeRegistresAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spRegistre.setAdapter(listeRegistresAdapter);

                            progressionMc = 0;
                            Constants.WS_LOGIPOL.setCallback(this, STEP_GET_NATURES_FAITS_MC);
                            Constants.WS_LOGIPOL.getNaturesFaitsMc(ListesV5.listeRegistresMCs.get(progressionMc).getId());
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                            progressDialog = V5Toolkit.afficheProgressDialog(SaisieMCActivity.this, "Chargement des natures de faits");
                        }

                        bRegistres = true;
                    }
                } else if (jsonObject.has("errors")) {
                    JSONArray jsonArrayErrors = jsonObject.optJSONArray("errors");
                    for (int index = 0; index < jsonArrayErrors.length(); index++) {
                        JSONObject jsonObjectError = jsonArrayErrors.optJSONObject(index);
                        if (jsonObjectError != null && jsonObjectError.has("codeRetour") && jsonObjectError.optString("codeRetour").equals("403")) {
                            // Redirection vers la page de login
                            Intent intent = new Intent(SaisieMCActivity.this, LoginActivity.class);
                            intent.putExtra("reconnexion", true);
                            startActivity(intent);
                        }

                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        if (refreshLayout != null && refreshLayout.isRefreshing())
                            refreshLayout.setRefreshing(false);
                    }
                    V5Toolkit.afficheAlertDialog("Erreur de connexion", "Veuillez rafraichir la liste", SaisieMCActivity.this);
                } else if (jsonObject.has("error")) {
                    // Redirection vers la page de login
                    if (jsonObject.optString("error").equals("100")) {
                        Intent intent = new Intent(SaisieMCActivity.this, LoginActivity.class);
                        intent.putExtra("reconnexion", true);
                        startActivity(intent);
                    }

                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    if (refreshLayout != null && refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);

                    V5Toolkit.afficheAlertDialog("Erreur de connexion", "Veuillez rafraichir la liste", SaisieMCActivity.this);
                } else {
                    V5Toolkit.afficheAlertDialog("Erreur", "Erreur de connexion", SaisieMCActivity.this, R.drawable.error, true);
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    if (refreshLayout != null && refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);
                }
            }

            // Origines: the list is rebuilt from "listeOrigines", saved as "originesMCV5" and put
            // into the origine spinner, and bOrigines is set. An empty list ends with an error
            // dialog instead.
            if (step == STEP_GET_ORIGINES) {
                if (!jsonObject.has("errors") && !jsonObject.has("error")) {
                    JSONArray jsonArrayOrigineMc = jsonObject.optJSONArray("listeOrigines");
                    if (jsonArrayOrigineMc == null || jsonArrayOrigineMc.length() <= 0) {
                        V5Toolkit.afficheAlertDialog("Erreur", "La liste des origines est vide", SaisieMCActivity.this, R.drawable.error, true);
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    } else {
                        ListesV5.listeOriginesMC = new ArrayList<Item>();
                        for (int index = 0; index < jsonArrayOrigineMc.length(); index++) {
                            JSONObject jsonObjectOrigineMc = jsonArrayOrigineMc.optJSONObject(index);
                            Item origine = new Item(jsonObjectOrigineMc);
                            ListesV5.listeOriginesMC.add(origine);
                        }
                        OperationsListes.saveListe(jsonArrayOrigineMc, 0L, "originesMCV5");

                        if (ListesV5.listeOriginesMC.size() > 0) {

                            ArrayAdapter<Item> listeOriginesMcAdapter = new ArrayAdapter(SaisieMCActivity.this, android.R.layout.simple_spinner_item, ListesV5.listeOriginesMC);
                            listeOriginesMcAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spOrigine.setAdapter(listeOriginesMcAdapter);

                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                        }

                        bOrigines = true;
                    }
                } else if (jsonObject.has("errors")) {
                    JSONArray jsonArrayErrors = jsonObject.optJSONArray("errors");
                    for (int index = 0; index < jsonArrayErrors.length(); index++) {
                        JSONObject jsonObjectError = jsonArrayErrors.optJSONObject(index);
                        if (jsonObjectError != null && jsonObjectError.has("codeRetour") && jsonObjectError.optString("codeRetour").equals("403")) {
                            // Redirection vers la page de login
                            Intent intent = new Intent(SaisieMCActivity.this, LoginActivity.class);
                            intent.putExtra("reconnexion", true);
                            startActivity(intent);
                        }

                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        if (refreshLayout != null && refreshLayout.isRefreshing())
                            refreshLayout.setRefreshing(false);
                    }
                    V5Toolkit.afficheAlertDialog("Erreur de connexion", "Veuillez rafraichir la liste", SaisieMCActivity.this);
                } else if (jsonObject.has("error")) {
                    // Redirection vers la page de login
                    if (jsonObject.optString("error").equals("100")) {
                        Intent intent = new Intent(SaisieMCActivity.this, LoginActivity.class);
                        intent.putExtra("reconnexion", true);
                        startActivity(intent);
                    }

                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    if (refreshLayout != null && refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);

                    V5Toolkit.afficheAlertDialog("Erreur de connexion", "Veuillez rafraichir la liste", SaisieMCActivity.this);
                } else {
                    V5Toolkit.afficheAlertDialog("Erreur", "Erreur de connexion", SaisieMCActivity.this, R.drawable.error, true);
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    if (refreshLayout != null && refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);
                }
            }

            // Natures: progressionMc is counted before the answer is checked, so a failed registre
            // still moves the chain on. For example, with 3 registres, the first two answers
            // request registres 1 and 2, and the third brings the count to 3, which ends the loop.
            if (step == STEP_GET_NATURES_FAITS_MC) {
                progressionMc++;
                if (!jsonObject.has("errors") && !jsonObject.has("error")) {
                    // On associe la liste des natures de faits à l'id du registre
                    List<Item> listeNaturesFaits = new ArrayList<Item>();
                    // The list is keyed by the "registre" value in the answer, not by the
                    // requested id, and it is filled after insertion through the same reference.
                    hNaturesFaitsMc.put(jsonObject.optString("registre"), listeNaturesFaits);
                    JSONArray jsonArrayNaturesFaitsMc = jsonObject.optJSONArray("listeNaturesFaits");
                    if (jsonArrayNaturesFaitsMc != null) {
                        for (int element = 0; element < jsonArrayNaturesFaitsMc.length(); element++) {
                            JSONObject jsonNatureMc = jsonArrayNaturesFaitsMc.optJSONObject(element);
                            if (jsonNatureMc != null) {
                                Item naturefaits = new Item(jsonNatureMc.optString("id"), jsonNatureMc.optString("libelle"));
                                listeNaturesFaits.add(naturefaits);
                            }
                        }
                    }
                    bNatures = true;
                } else if (jsonObject.has("errors")) {
                    JSONArray jsonArrayErrors = jsonObject.optJSONArray("errors");
                    for (int index = 0; index < jsonArrayErrors.length(); index++) {
                        JSONObject jsonObjectError = jsonArrayErrors.optJSONObject(index);
                        if (jsonObjectError != null && jsonObjectError.has("codeRetour") && jsonObjectError.optString("codeRetour").equals("403")) {
                            // Redirection vers la page de login
                            Intent intent = new Intent(SaisieMCActivity.this, LoginActivity.class);
                            intent.putExtra("reconnexion", true);
                            startActivity(intent);
                        }

                        if (refreshLayout != null && refreshLayout.isRefreshing())
                            refreshLayout.setRefreshing(false);
                    }
                } else if (jsonObject.has("error")) {
                    // Redirection vers la page de login
                    if (jsonObject.optString("error").equals("100")) {
                        Intent intent = new Intent(SaisieMCActivity.this, LoginActivity.class);
                        intent.putExtra("reconnexion", true);
                        startActivity(intent);
                    }

                    if (refreshLayout != null && refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);
                } else {
                    if (refreshLayout != null && refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);
                    V5Toolkit.afficheTopSnackbar(SaisieMCActivity.this, "Erreur de connexion", Snackbar.LENGTH_SHORT, R.color.rouge);
                }

                // After the last registre has answered, the collected table replaces
                // ListesV5.hFaitsMC and is saved as "naturesFaitsMCV5". rempliSpinners sorts and
                // reinstalls the registres with their listener, and origines are requested as step
                // 3.
                if (progressionMc == ListesV5.listeRegistresMCs.size()) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    if (refreshLayout != null && refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);

                    ListesV5.hFaitsMC = hNaturesFaitsMc;
                    OperationsListes.saveListeNaturesFaitsMC(ListesV5.hFaitsMC, "naturesFaitsMCV5");
                    rempliSpinners();

                    Constants.WS_LOGIPOL.setCallback(this, STEP_GET_ORIGINES);
                    Constants.WS_LOGIPOL.getOriginesMc();
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    progressDialog = V5Toolkit.afficheProgressDialog(SaisieMCActivity.this, "Chargement des origines");
                } else {
                    Constants.WS_LOGIPOL.setCallback(this, STEP_GET_NATURES_FAITS_MC);
                    Constants.WS_LOGIPOL.getNaturesFaitsMc(ListesV5.listeRegistresMCs.get(progressionMc).getId());
                }
            }

            // Send: any stored record with the returned id is removed before the new one is
            // appended, so an edited record replaces its old entry. The break is needed because
            // removing inside a for-each and then continuing would throw
            // ConcurrentModificationException.
            if (step == STEP_PUT_MC) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (!jsonObject.has("errors") && !jsonObject.has("error") && jsonObject.has("mainCourante")) {
                    final String idMcSaisie = jsonObject.optJSONObject("mainCourante").optString("id");
                    for (MainCourante mc : ListesV5.listeIdMcSaisies)
                        if (mc.getId().equals(idMcSaisie)) {
                            ListesV5.listeIdMcSaisies.remove(mc);
                            break;
                        }

                    ListesV5.listeIdMcSaisies.add(new MainCourante(jsonObject.optJSONObject("mainCourante")));

                    // The updated list is saved as "saisiesMCV5", and then a dialog offers to
                    // close the form or to add a photo to the returned id.
                    OperationsListes.saveListeIdMcSaisies(ListesV5.listeIdMcSaisies, "saisiesMCV5");

                    AlertDialog.Builder alert = new AlertDialog.Builder(SaisieMCActivity.this);
                    alert.setTitle("Main courante envoyée")
                            .setIcon(ContextCompat.getDrawable(SaisieMCActivity.this, R.drawable.ok_small))
                            .setCancelable(false)
                            .setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            finish();
                                        }
                                    }).setNeutralButton("Ajouter une photo", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(SaisieMCActivity.this, PrendrePhotoActivity.class);
                            intent.putExtra("mc", idMcSaisie);
                            startActivityForResult(intent, PRISE_PHOTO);
                        }
                    });
                    if (!isFinishing()) {
                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                    }
                } else {
                    // A 403 in "errors" or "100" in "error" opens the login screen; in every
                    // failure case the send error dialog is shown.
                    if (jsonObject.has("errors")) {
                        JSONArray jsonArrayErrors = jsonObject.optJSONArray("errors");
                        for (int index = 0; index < jsonArrayErrors.length(); index++) {
                            JSONObject jsonObjectError = jsonArrayErrors.optJSONObject(index);
                            if (jsonObjectError != null) {
                                if (jsonObjectError.has("codeRetour") && jsonObjectError.optString("codeRetour").equals("403")) {
                                    // Redirection vers la page de login
                                    Intent intent = new Intent(SaisieMCActivity.this, LoginActivity.class);
                                    intent.putExtra("reconnexion", true);
                                    startActivity(intent);
                                }
                            }
                        }
                        V5Toolkit.afficheAlertDialog("Erreur de transfert", "Impossible d'envoyer la main courante, veuillez réessayer", SaisieMCActivity.this, R.drawable.error);
                    } else if (jsonObject.has("error")) {
                        // Redirection vers la page de login
                        if (jsonObject.optString("error").equals("100")) {
                            Intent intent = new Intent(SaisieMCActivity.this, LoginActivity.class);
                            intent.putExtra("reconnexion", true);
                            startActivity(intent);
                        }

                        V5Toolkit.afficheAlertDialog("Erreur de transfert", "Impossible d'envoyer la main courante, veuillez réessayer", SaisieMCActivity.this, R.drawable.error);
                    } else
                        V5Toolkit.afficheAlertDialog("Impossible d'envoyer la main courante", SaisieMCActivity.this, R.drawable.error);
                }
            }

            // Fetch one record: when successful, afficheMc fills the form; otherwise the same
            // login redirects as in the send step apply, followed by a retrieval error dialog.
            if (step == STEP_GET_MC) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                if (!jsonObject.has("errors") && !jsonObject.has("error") && jsonObject.has("mainCourante")) {
                    afficheMc(new MainCourante(jsonObject.optJSONObject("mainCourante")));
                } else {
                    if (jsonObject.has("errors")) {
                        JSONArray jsonArrayErrors = jsonObject.optJSONArray("errors");
                        for (int index = 0; index < jsonArrayErrors.length(); index++) {
                            JSONObject jsonObjectError = jsonArrayErrors.optJSONObject(index);
                            if (jsonObjectError != null) {
                                if (jsonObjectError.has("codeRetour") && jsonObjectError.optString("codeRetour").equals("403")) {
                                    // Redirection vers la page de login
                                    Intent intent = new Intent(SaisieMCActivity.this, LoginActivity.class);
                                    intent.putExtra("reconnexion", true);
                                    startActivity(intent);
                                }
                            }
                        }
                        V5Toolkit.afficheAlertDialog("Erreur de récupération", "Impossible de récupérer les données de la main courante, veuillez réessayer", SaisieMCActivity.this, R.drawable.error);
                    } else if (jsonObject.has("error")) {
                        // Redirection vers la page de login
                        if (jsonObject.optString("error").equals("100")) {
                            Intent intent = new Intent(SaisieMCActivity.this, LoginActivity.class);
                            intent.putExtra("reconnexion", true);
                            startActivity(intent);
                        }

                        V5Toolkit.afficheAlertDialog("Erreur de récupération", "Impossible de récupérer les données de la main courante, veuillez réessayer", SaisieMCActivity.this, R.drawable.error);
                    } else
                        V5Toolkit.afficheAlertDialog("Impossible de récupérer les données de la main courante", SaisieMCActivity.this, R.drawable.error);
                }
            }

            // GPS address: the address and commune are stored in the shared geolocalisation, and
            // V5Toolkit.extractAdresseFromGps splits the address into the parts used here as
            // number, bis/ter and street. newAdresse is set before the commune is selected, so the
            // commune listener writes the street back after clearing the field.
            if (step == STEP_GPS) {
                if (!jsonObject.has("errors") && !jsonObject.has("error")) {
                    String adresseGps = jsonObject.optString("adresse");
                    String commune = jsonObject.optString("commune");

                    //On enregistre les infos dans block data
                    if (BlockData.geolocalisation != null) {
                        BlockData.geolocalisation.setAdresseGps(adresseGps);
                        BlockData.geolocalisation.setCommuneGps(commune);
                    }

                    String[] infosAdresse = V5Toolkit.extractAdresseFromGps(adresseGps);
                    String numRue = infosAdresse[0];
                    String indiceBisTerRue = infosAdresse[1];
                    String adresse = infosAdresse[2];
                    newAdresse = adresse;

                    if (adresse != null) {
                        if (commune != null) {
                            // The commune is matched by libellé, ignoring case; with no match, the
                            // current selection stays.
                            for (int i = 0; i < adapterVillesList.getCount(); i++) {
                                Ville temp = adapterVillesList.getItem(i);
                                if (temp != null) {
                                    if (commune.equalsIgnoreCase(temp.getLibelle())) {
                                        spCommune.setSelection(i);
                                        break;
                                    }
                                }
                            }
                        }

//                         On remet à jour la liste et la liste des rues selon la commune
                        Ville vileChoisie = (Ville) spCommune.getSelectedItem();
                        // The street adapter is replaced here directly, since the commune listener
                        // may not have run yet. The field is set only when a street of that
                        // commune matches exactly, ignoring case, after the typographic apostrophe
                        // has been turned into a plain one.
                        if (vileChoisie.getId() != null) {
                            List<Item> rues = new ArrayList<>(ListesV5.hRues.get(vileChoisie.getId()));
                            AutoCompleteItemAdapter adaptRues = new AutoCompleteItemAdapter(SaisieMCActivity.this, rues);
                            txtRueReleve.setAdapter(adaptRues);
                            txtRueReleve.setThreshold(2);

                            Ville vilAdresseChoisie = (Ville) spCommune.getSelectedItem();

//                        On récupère la rue correspondant à l'adresse GPS
                            List<Item> ruesGPS = new ArrayList<Item>(ListesV5.hRues.get(vilAdresseChoisie.getId()));

                            // Gestion du code spécial apostrophe accentuée
                            if (adresse.contains("’")) {
                                adresse = adresse.replace("’", "'");
                                newAdresse = adresse;
                            }
                            for (Item i : ruesGPS) {
                                if (i.getLibelle().equalsIgnoreCase(adresse)) {
                                    txtRueReleve.setText(i.getLibelle());
                                    break;
                                }
                            }

                            txtNbRueReleve.setText(numRue);
                        }

                        // The bis/ter part is selected only if it matches a list entry, ignoring
                        // case.
                        if (indiceBisTerRue != null) {
                            SpinnerAdapter adBisTer = spBisTerReleve.getAdapter();
                            for (int i = 0; i < adBisTer.getCount(); i++) {
                                String bis = (String) adBisTer.getItem(i);
                                if (indiceBisTerRue.equalsIgnoreCase(bis)) {
                                    spBisTerReleve.setSelection(i);
                                    break;
                                }
                            }
                        }
                    }
                }
            }

             // Photo list: each entry becomes a Photo, and an entry that cannot be read is skipped
             // with a printed trace. A non-empty list starts the download chain at
             // progressionPhoto; an empty one shows "Aucune photo" and opens the panel.
             if (step == STEP_RECUP_INFOS_PHOTOS) {
                if (!jsonObject.has("errors") && !jsonObject.has("error")) {
                    JSONArray jsonArrayPhotos = jsonObject.optJSONArray("photos");
                    if (jsonArrayPhotos != null && jsonArrayPhotos.length() > 0) {
                        listePhotos = new ArrayList<>();
                        for (int i = 0; i < jsonArrayPhotos.length(); i++) {
                            try {
                                JSONObject obj = jsonArrayPhotos.getJSONObject(i);
                                listePhotos.add(new Photo(obj));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if (listePhotos != null && progressionPhoto < listePhotos.size()) {
                            tvChargementImage.setText("Chargement en cours ... " + progressionPhoto + "/" + listePhotos.size());
                            recuperePhoto();
                        } else {
                            progressBar.setVisibility(View.VISIBLE);
                            txtImg.setVisibility(View.GONE);
                        }
                    } else {
                        layoutChargementPhotos.setVisibility(View.GONE);
                        txtImg.setText("Aucune photo");
                        int drawable;
                        if (layoutPhotos.getVisibility() == View.VISIBLE)
                            drawable = R.drawable.scroll_down;
                        else
                            drawable = R.drawable.scroll_up;
                        txtPhotos.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.photo_landscape, 0, drawable, 0);
                        V5Toolkit.expand(layoutPhotos, 200);
                    }
                } else if (jsonObject.has("errors")) {
                    JSONArray jsonArrayErrors = jsonObject.optJSONArray("errors");
                    for (int index = 0; index < jsonArrayErrors.length(); index++) {
                        JSONObject jsonObjectError = jsonArrayErrors.optJSONObject(index);
                        if (jsonObjectError != null) {
                            if (jsonObjectError.has("codeRetour") && jsonObjectError.optString("codeRetour").equals("403")) {
                                // Redirection vers la page de login
                                Intent intent = new Intent(SaisieMCActivity.this, LoginActivity.class);
                                intent.putExtra("reconnexion", true);
                                startActivity(intent);
                            }
                        }
                    }
                    // On a failure, the loading row is hidden and premiereFoisDown is reset, so
                    // the next tap on the header tries again.
                    layoutChargementPhotos.setVisibility(View.GONE);
                    premiereFoisDown = true;
                } else if (jsonObject.has("error")) {
                    // Redirection vers la page de login
                    if (jsonObject.optString("error").equals("100")) {
                        Intent intent = new Intent(SaisieMCActivity.this, LoginActivity.class);
                        intent.putExtra("reconnexion", true);
                        startActivity(intent);
                    }
                    layoutChargementPhotos.setVisibility(View.GONE);
                    premiereFoisDown = true;
                } else
                    layoutChargementPhotos.setVisibility(View.VISIBLE);
            }

            // The content is stored only if the answer's id matches the photo being fetched; then
            // the next photo is requested. An "errors" or "error" answer that sends the user to the
            // login screen stops the chain at that photo; any other error skips it.
            if (step == STEP_RECUP_PHOTOS) {
                if (!jsonObject.has("errors") && !jsonObject.has("error") && jsonObject.has("document")) {
                    // On récupère le contenu de la photo
                    JSONObject jsonObjectDoc = jsonObject.optJSONObject("document");
                    // The content is kept only when the document id matches the photo at
                    // progressionPhoto.
                    if (listePhotos.get(progressionPhoto).getId().equals(jsonObjectDoc.optString("id")))
                        listePhotos.get(progressionPhoto).setContenu(jsonObjectDoc.optString("contenu"));
                    progressionPhoto++;
                    recuperePhoto();
                } else if (jsonObject.has("errors")) {
                    boolean reconnexion = false;
                    JSONArray jsonArrayErrors = jsonObject.optJSONArray("errors");
                    for (int index = 0; index < jsonArrayErrors.length(); index++) {
                        JSONObject jsonObjectError = jsonArrayErrors.optJSONObject(index);
                        if (jsonObjectError != null) {
                            if (jsonObjectError.has("codeRetour") && jsonObjectError.optString("codeRetour").equals("403")) {
                                // Redirection vers la page de login
                                Intent intent = new Intent(SaisieMCActivity.this, LoginActivity.class);
                                intent.putExtra("reconnexion", true);
                                startActivity(intent);
                                reconnexion = true;
                            }
                        }
                    }
                    if (!reconnexion) {
                        progressionPhoto++;
                        recuperePhoto();
                    }
                } else if (jsonObject.has("error")) {
                    // Redirection vers la page de login
                    if (jsonObject.optString("error").equals("100")) {
                        Intent intent = new Intent(SaisieMCActivity.this, LoginActivity.class);
                        intent.putExtra("reconnexion", true);
                        startActivity(intent);
                    } else {
                        progressionPhoto++;
                        recuperePhoto();
                    }
                } else {
                    progressionPhoto++;
                    recuperePhoto();
                }

                // Once the index reaches the list size, the adapter is installed with the photos
                // collected so far.
                if (listePhotos != null && listePhotos.size() > 0 && progressionPhoto == listePhotos.size()) {
                    PhotoAdapter photoAdapter = new PhotoAdapter(SaisieMCActivity.this, listePhotos);
                    rvPhotos.setAdapter(photoAdapter);
                }
            }

            // For an existing record, a list step that leaves all three lists non-empty, with all
            // three flags set, triggers a single fetch of the record. Origines come last in the
            // chain, so this normally happens after step 3, and rafraichitMc prevents it from
            // happening again.
            if (!idMc.equals("new")) {
                if (V5Toolkit.getTailleListe(ListesV5.listeRegistresMCs) > 0
                        && V5Toolkit.getTailleListe(ListesV5.hFaitsMC) > 0
                        && V5Toolkit.getTailleListe(ListesV5.listeOriginesMC) > 0) {
                    if (step == STEP_GET_REGISTRES || step == STEP_GET_NATURES_FAITS_MC || step == STEP_GET_ORIGINES) {
                        if (bRegistres && bNatures && bOrigines && rafraichitMc) {
                            progressDialog = V5Toolkit.afficheProgressDialog(SaisieMCActivity.this, "Récupération des données de la main courante");
                            Constants.WS_LOGIPOL.setCallback(new CallbackInterne(), STEP_GET_MC);
                            Constants.WS_LOGIPOL.getMc(idMc);
                            rafraichitMc = false;
                        }
                    }
                }
            }
        }

        /**
         * Photos whose id is already in the Cache are skipped without a request, recursing until
         * an uncached one is found or the list ends. For example, with 3 photos where photo 0 is
         * cached: the index moves to 1 and photo 1 is requested; its answer moves to 2, and the
         * next answer moves to 3, which installs the adapter. The progress text shows the index
         * before it is incremented.
         */
        private void recuperePhoto() {
            Cache cache = new Cache();
            if (listePhotos != null && (progressionPhoto < listePhotos.size() && !cache.isFileExist(listePhotos.get(progressionPhoto).getId()))) {
                tvChargementImage.setText("Chargement en cours ... " + progressionPhoto + "/" + listePhotos.size());
                Constants.WS_LOGIPOL.setCallback(this, STEP_RECUP_PHOTOS);
                Constants.WS_LOGIPOL.getDocument(idMc, listePhotos.get(progressionPhoto).getId());
            } else {
                progressionPhoto++;
                tvChargementImage.setText("Chargement en cours ... " + progressionPhoto + "/" + listePhotos.size());
                if (listePhotos != null && progressionPhoto < listePhotos.size()) {
                    recuperePhoto();
                    return;
                }
            }

            // Only reached once every photo has been handled: the adapter is installed, the
            // loading views are hidden and the panel is opened. After a request is sent, the index
            // is still below the size, so this block is skipped.
            if (listePhotos != null && listePhotos.size() > 0 && progressionPhoto >= listePhotos.size()) {
                PhotoAdapter photoAdapter = new PhotoAdapter(SaisieMCActivity.this, listePhotos);
                rvPhotos.setAdapter(photoAdapter);
                txtImg.setVisibility(View.GONE);
                layoutChargementPhotos.setVisibility(View.GONE);
                int drawable;
                if (layoutPhotos.getVisibility() == View.VISIBLE)
                    drawable = R.drawable.scroll_down;
                else
                    drawable = R.drawable.scroll_up;
                txtPhotos.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.photo_landscape, 0, drawable, 0);
                V5Toolkit.expand(layoutPhotos, 200);
            }
        }
    }
}
