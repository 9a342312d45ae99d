/*
 * Collects a towed-vehicle record (vehicle, street address, date, offence code, fine stamp and
 * remarks) and checks it field by field when the submit button is pressed. A valid record becomes
 * a JSON object. When the device is online, the JSON goes to the shared web-service client and the
 * reply comes back through the inner callback; when offline, it is written to a file in the
 * offline directory. An existing record passed in the launching intent switches the screen to edit
 * mode: its values are prefilled and its id is reused. A GPS lookup, run at creation of a new
 * record or from a button, can preselect the city, street, number and bis/ter, with the pending
 * street passed through the newAdresse field to the city spinner listener.
 */
package com.telroren.logipol.android.activites;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.AdresseReleve;
import com.telroren.logipol.android.objets.FicheFourriere;
import com.telroren.logipol.android.objets.FicheFourriereSaisie;
import com.telroren.logipol.android.objets.Geolocalisation;
import com.telroren.logipol.android.objets.MarqueVehicule;
import com.telroren.logipol.android.objets.Statistique;
import com.telroren.logipol.android.objets.Vehicule;
import com.telroren.logipol.android.objets.Ville;
import com.telroren.logipol.android.traitement.BaseActivityV5;
import com.telroren.logipol.android.util.AlerteText;
import com.telroren.logipol.android.util.AppelGps;
import com.telroren.logipol.android.util.AutoCompleteMarquesAdapter;
import com.telroren.logipol.android.util.Connectivity;
import com.telroren.logipol.android.util.DateTimeWatcherConstatation;
import com.telroren.logipol.android.util.DateUtil;
import com.telroren.logipol.android.util.FileUtil;
import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.android.util.PlaqueUtil;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.android.util.WSCallback;
import com.telroren.logipol.android.util.WsProvisioning;
import com.telroren.logipol.android.util.adapters.AutoCompleteItemAdapter;
import com.telroren.logipol.android.util.adapters.AutoCompleteStringAdapter;
import com.telroren.logipol.android.util.objets.Item;
import com.telroren.logipol.android.util.scanPlaque.ScanActivity;
import com.telroren.logipol.mobile.R;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single screen that keeps every form widget in a field. The scan and photo sub-screens report
 * back to onActivityResult. Server replies arrive in CallbackInterne, which reads and writes the
 * same widgets and the newAdresse field.
 */
public class SaisieFicheFourriereActivity extends BaseActivityV5 {

    /**
     * Log tag for the JSON dump in genereJsonFicheFourriere and the reply logging in
     * CallbackInterne.
     */
    private static final String TAG = "V5_FICHE_FOURRIERE";

    private Toolbar toolbar;
    private Button btnScan;
    private AutoCompleteTextView txtPaysVehicule;
    private EditText txtImmatVehicule;
    private AutoCompleteTextView txtMarqueVehicule;
    private AutoCompleteTextView txtModeleVehicule;
    private Spinner spGenreVehicule;
    private Spinner spCouleurVehicule;
    private CheckBox checkSignaleVole;
    private CheckBox checkFOVeS;
    private CheckBox checkSchengen;
    private Spinner spCommune;
    private AutoCompleteTextView txtRueReleve;
    private EditText txtNbRueReleve;
    private Spinner spBisTerReleve;
    private EditText txtComplements;
    private EditText txtDateReleve;
    private EditText txtNatinf;
    private EditText txtTimbreAmende;
    private EditText txtObservations;
    private Button btnValider;
    private ProgressDialog progressDialog;
    private Button btnGps;
    /**
     * Records how the plate was entered. The plate text watcher, the scan button and
     * onActivityResult update it, and getStatistiques copies it into the submitted JSON.
     */
    private Statistique statistique = new Statistique();
    /**
     * Raw adapter over the shared, sorted city list. The saved-preference lookup and the GPS
     * callback scan it to find a city's position, by id or by label.
     */
    private ArrayAdapter adapterVillesList;
    /**
     * Street label waiting to be written into the street field once the city spinner reports a
     * selection. It is set from an edited record or a GPS reply, and the spinner listener consumes
     * it and resets it to null.
     */
    private String newAdresse = null;
    /**
     * Observation date, filled during a submit by parsing the date field; genereJsonFicheFourriere
     * reads it back through FicheFourriereSaisie.
     */
    private Date dateReleve = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saisie_fiche_fourriere);

        /* on récupère la toolbar */
        toolbar = (Toolbar) findViewById(com.telroren.logipol.android.R.id.toolbar);

        /* on récupère tous les composants */
        btnScan = (Button) findViewById(R.id.btn_scan);
        txtPaysVehicule = (AutoCompleteTextView) findViewById(R.id.txt_pays_vehicule);
        txtImmatVehicule = (EditText) findViewById(R.id.txt_immat_vehicule);
        txtMarqueVehicule = (AutoCompleteTextView) findViewById(R.id.AutoCompleteTextViewMarques);
        txtModeleVehicule = (AutoCompleteTextView) findViewById(R.id.txt_modele_vehicule);
        spGenreVehicule = (Spinner) findViewById(R.id.sp_genre_vehicule);
        spCouleurVehicule = (Spinner) findViewById(R.id.sp_couleur_vehicule);
        checkFOVeS = (CheckBox) findViewById(R.id.check_FOVeS);
        checkSchengen = (CheckBox) findViewById(R.id.check_schengen);
        checkSignaleVole = (CheckBox) findViewById(R.id.check_signale_vole);
        spCommune = (Spinner) findViewById(R.id.spinnerVilles);
        txtRueReleve = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextViewRues);
        txtNbRueReleve = (EditText) findViewById(R.id.txt_nb_rue);
        spBisTerReleve = (Spinner) findViewById(R.id.sp_bis_ter_releve);
        txtComplements = (EditText) findViewById(R.id.txt_complement);
        txtDateReleve = (EditText) findViewById(R.id.date_constatation);
        txtObservations = (EditText) findViewById(R.id.txt_commentaire_releve);
        txtNatinf = (EditText) findViewById(R.id.txt_natinf);
        txtTimbreAmende = (EditText) findViewById(R.id.et_timbre_amende);
        btnGps = (Button) findViewById(R.id.btn_gps);
        btnValider = (Button) findViewById(R.id.btn_valide_fiche_fourriere);

        /* on ajoute la toolbar */
        setSupportActionBar(toolbar);
        /* on ajoute le retour à l'accueil */
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        /* ajout de l'écouteur d'alerte sur les différents éléments de l'activité */
        txtPaysVehicule.addTextChangedListener(new AlerteText(this, txtPaysVehicule, R.drawable.warning));
        txtImmatVehicule.addTextChangedListener(new AlerteText(this, txtImmatVehicule, R.drawable.warning));
        txtMarqueVehicule.addTextChangedListener(new AlerteText(this, txtMarqueVehicule, R.drawable.warning));
        txtDateReleve.addTextChangedListener(new AlerteText(this, txtDateReleve, R.drawable.warning));
        txtRueReleve.addTextChangedListener(new AlerteText(this, txtRueReleve, R.drawable.warning));

        /* Formatage de la date de relevé */
        txtDateReleve.addTextChangedListener(new DateTimeWatcherConstatation(txtDateReleve, SaisieFicheFourriereActivity.this));
        /* on met la date à aujourd'hui */
        txtDateReleve.setText(Constants.DATE_TIME_FORMAT.format(new Date()));

        /* on récupère la saisie de la plaque et on passe le texte en couleur principale si la plaque est correcte et en rouge si elle est incorrecte */
        txtImmatVehicule.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs on every change, including programmatic setText calls such as a scan result
                // or an edited record. That is why onActivityResult clears the flag again after
                // writing a scanned plate.
                statistique.setPlaqueTapee(true);
                // The live colour check compares the trimmed country text to "France" exactly,
                // while the submit check lowercases it first. A country typed as "france"
                // therefore gets neutral black text here but is still format-checked on submit.
                if (txtPaysVehicule.getText().toString().trim().equals("France")) {
                    // The colour reflects TAB_PLAQUES_PVE validity of the text as typed, spaces
                    // and hyphens included. The submit check strips those first.
                    if (PlaqueUtil.checkPlaque(PlaqueUtil.TAB_PLAQUES_PVE, charSequence.toString().trim())) {
                        txtImmatVehicule.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryDark));
                    } else {
                        txtImmatVehicule.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.rouge));
                    }
                } else {
                    txtImmatVehicule.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.blackText));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        /* on paramètre le spinner pour la listes des genres de véhicule */
        ArrayAdapter<Item> adaptGenreVehicule = new ArrayAdapter<Item>(this, android.R.layout.simple_spinner_item, ListesV5.listeTypesVehicule);
        adaptGenreVehicule.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spGenreVehicule.setAdapter(adaptGenreVehicule);
        /* on choisit par défaut l'élément GENRE-0001 dans la liste */
        for (Item itemTypeVehicule : ListesV5.listeTypesVehicule) {
            if (itemTypeVehicule.getId().equals("GENRE-0001")) {
                spGenreVehicule.setSelection(adaptGenreVehicule.getPosition(itemTypeVehicule));
                break;
            }
        }

        /* on paramètre le spinner pour la listes des couleurs de véhicule */
        ArrayAdapter<Item> listeAdapterCouleurVehicule = new ArrayAdapter<Item>(this, android.R.layout.simple_spinner_item, ListesV5.listeCouleursVehicule);
        listeAdapterCouleurVehicule.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCouleurVehicule.setAdapter(listeAdapterCouleurVehicule);
        /* on choisit l'élément "NON DEFINIE" dans la liste par défaut (COL-0000) */
        for (Item itemCouleurVehicule : ListesV5.listeCouleursVehicule) {
            // An entry matches either by id or by label, both ignoring case, and the first match
            // ends the loop.
            if (itemCouleurVehicule.getId().equalsIgnoreCase("COL-0000") || itemCouleurVehicule.getLibelle().equalsIgnoreCase("Non définie")) {
                spCouleurVehicule.setSelection(listeAdapterCouleurVehicule.getPosition(itemCouleurVehicule));
                break;
            }
        }

        /* on paramètre le textview pour la marque */
        AutoCompleteMarquesAdapter adaptMarqueVehicule = new AutoCompleteMarquesAdapter(this, new ArrayList<MarqueVehicule>(ListesV5.listeMarques));
        txtMarqueVehicule.setAdapter(adaptMarqueVehicule);
        // Suggestions appear once two characters are typed; the country, street and model fields
        // use the same threshold.
        txtMarqueVehicule.setThreshold(2);

        txtMarqueVehicule.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                /* don't care */
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                /* don't care */
            }

            @Override
            public void afterTextChanged(Editable s) {
                String saisieMarque = txtMarqueVehicule.getText().toString().trim();
                // Rebuilds the model suggestions after every edit of the brand, so the model list
                // follows the brand typed so far.
                setModelesAdapter(saisieMarque);
            }
        });

        /* on paramètre le textview pour le pays */
        AutoCompleteItemAdapter adaptPays = new AutoCompleteItemAdapter(this, new ArrayList<Item>(ListesV5.listePays));
        txtPaysVehicule.setAdapter(adaptPays);
        txtPaysVehicule.setThreshold(2);
        /* pays par défaut */
        txtPaysVehicule.setText("France");

        /* Chargement des villes  */
        // trie des villes
        Collections.sort(ListesV5.listeVilles, new Comparator<Ville>() {
            @Override
            public int compare(Ville ville, Ville t1) {
                return ville.getLibelle().toUpperCase().compareTo(t1.getLibelle().toUpperCase());
            }
        });
        // The spinner items are the Ville objects themselves, shown through spinner_item_releve.
        // Later code casts getItem and getSelectedItem back to Ville.
        adapterVillesList = new ArrayAdapter<Ville>(this, R.layout.spinner_item_releve, ListesV5.listeVilles);
        adapterVillesList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCommune.setAdapter(adapterVillesList);
        Ville villeDefaut = null;
        /* la ville par défaut est la dernière ville de la liste */
        for (int i = 0; i < adapterVillesList.getCount(); i++) {
            villeDefaut = ListesV5.listeVilles.get(i);
        }
        /* Chargement des rues en fonction de la ville par défaut */
        List<Item> listeSelectRues = null;
        if (villeDefaut != null) {
            // hRues maps a city id to its street items. This list seeds the street suggestions
            // before the city spinner listener runs.
            listeSelectRues = ListesV5.hRues.get(villeDefaut.getId());
        }

        AutoCompleteItemAdapter adaptRue = new AutoCompleteItemAdapter(this, new ArrayList<Item>(listeSelectRues));
        txtRueReleve.setAdapter(adaptRue);
        txtRueReleve.setThreshold(2);

        // Called before Constants.VILLE and Constants.RUE are read further down to preselect the
        // city and street.
        Constants.updatePreferences();


        /* on paramètre le spinner pour les compléments d'adresse bis/ter */
        ArrayAdapter<String> bisterAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ListesV5.listeBisTer);
        bisterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spBisTerReleve.setAdapter(bisterAdapter);


        /* gestion du clic sur le bouton récupération du GPS */
        btnGps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The GPS is queried before its availability is checked. The returned latitude and
                // longitude are used only when the GPS is available and the device is online.
                JSONObject gpsInfos = AppelGps.callGPS();
                if (Constants.gps.estDisponible() && Connectivity.isConnected(SaisieFicheFourriereActivity.this)) {
                    // The position is stored globally before the reverse-address call, so
                    // genereJsonFicheFourriere includes it even if no reply arrives. The reply
                    // itself is handled under STEP_GPS in CallbackInterne.
                    BlockData.geolocalisation = new Geolocalisation(gpsInfos.optString("latitude"), gpsInfos.optString("longitude"));
                    WSCallback callback = new CallbackInterne();
                    WsProvisioning wsp = new WsProvisioning(SaisieFicheFourriereActivity.this, callback, CallbackInterne.STEP_GPS, Constants.CODE_CLIENT);
                    wsp.getGps(gpsInfos);
                } else {
                    V5Toolkit.afficheTopSnackbar(SaisieFicheFourriereActivity.this, "GPS ou réseau indisponible", 0, R.color.rouge);
                }

            }
        });

        /* gestion du clic sur le bouton Scan */
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the plate as scanned and not typed before the scanner opens. The scan
                // result path in onActivityResult keeps tapee false.
                statistique.setPlaqueScannee(true);
                statistique.setPlaqueTapee(false);

                // on déclenche l'intent pour scanner la plaque sur l'activité qui gère le scan
                Intent scanIntent = new Intent(SaisieFicheFourriereActivity.this, ScanActivity.class);
                // STEP_SCAN is an activity request code read in onActivityResult. It is a separate
                // numbering from the web-service steps of CallbackInterne, so STEP_PHOTO and
                // STEP_GPS both being 2 does not matter.
                startActivityForResult(scanIntent, STEP_SCAN);
            }
        });

        // on force le masque de saisie pour n'autoriser que les majuscules (pour enlever l'autocompletion On désactive le champ prédictif en InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
        txtImmatVehicule.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // on force l'ouverture du clavier a l'ouverture de l'activité
        txtImmatVehicule.requestFocus();
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard up until it is explicitly hidden. The plate-error path of
        // the submit handler toggles it with HIDE_IMPLICIT_ONLY through this same manager.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        /* Listener sur le bouton pour enregistrer le formulaire */
        btnValider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                /* Vérification de la saisie de l'immatriculation */
                Item typeVehicule = (Item) spGenreVehicule.getSelectedItem();
                // Normalised copy used for the French format check and the I/O/U/SS message:
                // "ab-123 cd" becomes "AB123CD". The plate stored in the vehicle is built
                // separately by PlaqueUtil.normalysePlaque.
                String immatriculation = txtImmatVehicule.getText().toString().trim().toUpperCase().replace(" ", "").replace("-", "");
                // Lower-cased, so the comparisons below with "" and "france" work on lower-case
                // text.
                String pays = txtPaysVehicule.getText().toString().trim().toLowerCase();

                if (!typeVehicule.getId().equals("AUTRE") && !typeVehicule.getId().equals("CYCLE") && pays.equals("")) {
                    txtPaysVehicule.setError("Veuillez renseigner le pays");
                    txtPaysVehicule.requestFocus();
                    return;
                }

                // Membership is decided by V5Toolkit.listHas on the lower-cased country text.
                if (!typeVehicule.getId().equals("AUTRE") && !typeVehicule.getId().equals("CYCLE") && !V5Toolkit.listHas(ListesV5.listePays, pays)) {
                    txtPaysVehicule.setError("Ce pays n'appartient pas à la liste");
                    txtPaysVehicule.requestFocus();
                    return;
                }

                if (!typeVehicule.getId().equals("CYCLE") && !typeVehicule.getId().equals("AUTRE") && txtImmatVehicule.getText().toString().trim().equals("")) {
                    txtImmatVehicule.setError("Veuillez renseigner l'immatriculation du véhicule");
                    txtImmatVehicule.requestFocus();
                    return;
                }

                // The format check applies only when the country is France. For any other country,
                // a non-empty plate passes.
                if (pays.equals("france") && !typeVehicule.getId().equals("AUTRE") && !typeVehicule.getId().equals("CYCLE") && !PlaqueUtil.checkPlaque(PlaqueUtil.TAB_PLAQUES_PVE, immatriculation)) {
                    // The longer message is chosen when the normalised plate contains I, O, U or
                    // the pair SS, e.g. "AB123SS" gets the reminder text.
                    if (immatriculation.contains("I") || immatriculation.contains("O") || immatriculation.contains("U") || immatriculation.contains("SS")) {
                        txtImmatVehicule.setError("Le format de la plaque est incorrect ou celui-ci correspond à un plaque étrangère\n Rappel : Une plaque française ne peut contenir les caractères \"I\", \"O\", \"U\" et la suite de caractères \"SS\"");
                    } else {
                        txtImmatVehicule.setError("Le format de la plaque est incorrect ou celui-ci correspond à un plaque étrangère");
                    }
                    txtImmatVehicule.requestFocus();
                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    return;
                }

                if (!typeVehicule.getId().equals("AUTRE") && !typeVehicule.getId().equals("CYCLE") && txtMarqueVehicule.getText().toString().trim().equals("")) {
                    txtMarqueVehicule.setError("Veuillez renseigner la marque du véhicule");
                    txtMarqueVehicule.requestFocus();
                    return;
                }

                // A brand is optional for AUTRE and CYCLE, but any brand that is typed must match
                // the brand list, whatever the genre.
                if (!txtMarqueVehicule.getText().toString().trim().equals("")
                        && !V5Toolkit.listMarqueHas(ListesV5.listeMarques, txtMarqueVehicule.getText().toString().trim())) {
                    txtMarqueVehicule.setError("Cette marque n'appartient pas à la liste");
                    txtMarqueVehicule.requestFocus();
                    return;
                }

                /* Transfer des valeurs dans des variables locales */
                String marqueVehicule = "";
                if (!txtMarqueVehicule.getText().toString().equals("")) {
                    marqueVehicule = txtMarqueVehicule.getText().toString().trim();
                }

                String modeleVehicule = "";
                if (!txtModeleVehicule.getText().toString().equals("")) {
                    modeleVehicule = txtModeleVehicule.getText().toString().trim();
                }

                /* Vérification de la saisie du véhicule */
                if (spCouleurVehicule.getSelectedItemPosition() == 0) {
                    TextView vueSpinner = (TextView) spCouleurVehicule.getSelectedView();
                    vueSpinner.setError("");
                    vueSpinner.setTextColor(Color.RED);
                    vueSpinner.setText("> Sélectionner <");
                    return;
                }

                /* création de la nouvelle couleur sélectionnée dans le spinner */
                Item couleurSelected = (Item) spCouleurVehicule.getSelectedItem();

                /* création du nouveau pays saisi */
                Item nouveauPays = null;
                // There is no break, so when several countries share the label (ignoring case) the
                // last one wins. No match leaves nouveauPays null.
                for (Item p : ListesV5.listePays) {
                    if (txtPaysVehicule.getText().toString().trim().equalsIgnoreCase(p.getLibelle())) {
                        nouveauPays = p;
                    }
                }

                /* création de la nouvelle marque saisie */
                MarqueVehicule nouvelleMarque = null;
                // The brand follows the same last-match rule and stays null when nothing matches.
                // genereJsonFicheFourriere then sends no marque key.
                for (MarqueVehicule m : ListesV5.listeMarques) {
                    if (marqueVehicule.equalsIgnoreCase(m.getLibelle())) {
                        nouvelleMarque = m;
                    }
                }

                // From this line on, imm names the plate string. It shadows the InputMethodManager
                // that the plate-error branch above used, and stays empty when the plate field is
                // blank.
                String imm = "";
                if (txtPaysVehicule.getText().toString().trim().equals("")) {
                    // A blank country becomes the placeholder item with id and label IGNORE. That
                    // item is passed to normalysePlaque and sent as the vehicle's pays id.
                    nouveauPays = new Item("IGNORE", "IGNORE");
                }

                if (!txtImmatVehicule.getText().toString().trim().equals("")) {
                    // The plate kept in the vehicle and sent in the JSON is the form returned by
                    // PlaqueUtil.normalysePlaque, chosen by country id.
                    imm = PlaqueUtil.normalysePlaque(txtImmatVehicule.getText().toString().trim(), nouveauPays.getId());
                }

                /* création du véhicule */
                Vehicule vehicule = new Vehicule(typeVehicule, nouveauPays, imm, nouvelleMarque, modeleVehicule, couleurSelected,
                        checkFOVeS.isChecked(), checkSchengen.isChecked(), checkSignaleVole.isChecked());

                /* Vérification de la saisie de la date */

                /* on vérifie que la date saisie est correcte */
                if (txtDateReleve.getText().toString().trim()
                        .replace("J", "").replace("M", "").replace("A", "").replace("H", "").replace("M", "")
                        .length() < 16) {
                    txtDateReleve.setError("Veuillez renseigner une date complète");
                    txtDateReleve.requestFocus();
                    return;
                }
                try {
                    // Parsed with the same DATE_TIME_FORMAT used to fill the field, so a value
                    // written by the screen itself parses back.
                    dateReleve = Constants.DATE_TIME_FORMAT.parse(txtDateReleve.getText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                    txtDateReleve.setError("Veuillez renseigner une date valide");
                    txtDateReleve.requestFocus();
                    return;
                }
                // Rejects a date later than the moment of submit.
                if (dateReleve.after(new Date())) {
                    txtDateReleve.setError("La date de constatation ne peut être dans le futur");
                    txtDateReleve.requestFocus();
                    return;
                }

                // The lower bound is two months before now, computed by DateUtil.ajouteMois.
                // Unlike the other date errors, this one does not move focus to the field.
                if (dateReleve.before(DateUtil.ajouteMois(new Date(), -2))) {
                    txtDateReleve.setError("La date de relevé est trop ancienne");
                    return;
                }

                String natinfString = txtNatinf.getText().toString().trim();
                String timbreAmende = txtTimbreAmende.getText().toString().trim();
                String observations = txtObservations.getText().toString().trim();

                // The offence code is optional. When given, it must pass V5Toolkit.isStringNumeric
                // before being parsed below.
                if (!natinfString.equals("")) {
                    if (!V5Toolkit.isStringNumeric(natinfString)) {
                        txtNatinf.setError("La nature d'infraction doit être numérique");
                        txtNatinf.requestFocus();
                        return;
                    }
                }

                // -1 stands for no offence code; genereJsonFicheFourriere omits the natinf key for
                // that value.
                int natinf = -1;

                if (!natinfString.equals("")) {
                    natinf = Integer.parseInt(natinfString);
                }


                // Lower-cased with apostrophes turned into spaces, e.g. "Rue de l'Eglise" becomes
                // "rue de l eglise". This matches the same transformation applied to the street
                // table in the next check.
                String rue = txtRueReleve.getText().toString().toLowerCase().replace("'", " ");
                if (rue.equals("")) {
                    txtRueReleve.setError("Veuillez renseigner la rue");
                    txtRueReleve.requestFocus();
                    return;
                }
                // Coarse check on the text of the whole hRues map, all cities together: both the
                // raw lower-cased input and its apostrophe-free form must appear as substrings. A
                // fragment can pass here; the exact lookup in the selected city's streets, further
                // down, is what ties the street to that city.
                if (!ListesV5.hRues.toString().toLowerCase().contains(txtRueReleve.getText().toString().toLowerCase()) || !ListesV5.hRues.toString().replace("'", " ").toLowerCase().contains(rue)) {
                    txtRueReleve.setError("Cette rue n'appartient pas à la liste");
                    txtRueReleve.requestFocus();
                    return;
                }

                /* construction de l'adresse du relevé */
                /* compléments */
                String complements = "";
                if (!txtComplements.getText().toString().trim().equals("")) {
                    complements = txtComplements.getText().toString().trim();
                }
                /* bis-ter */
                String bisTer = "";
                // The dashed entry of the bis/ter spinner stands for none and is sent as an empty
                // string.
                if (!spBisTerReleve.getSelectedItem().toString().equals("---------------")) {
                    bisTer = spBisTerReleve.getSelectedItem().toString();
                }
                /* nb rue */
                String nb_rue = "";
                if (!txtNbRueReleve.getText().toString().equals("")) {
                    nb_rue = txtNbRueReleve.getText().toString();
                }
                Ville villeReleve = null;
                // The city comes from the spinner, not from the street, so the street lookup below
                // searches only this city's streets.
                villeReleve = (Ville) spCommune.getSelectedItem();

                /* on enregistre les prefs */
                Constants.VILLE = villeReleve.getId();
                Constants.RUE = txtRueReleve.getText().toString();
                Constants.savePreferences();

                Item rue_releve = null;

                // On a besoin de l'item afin d'avoir l'identifiant
                for (Item r : ListesV5.hRues.get(villeReleve.getId())) {
                    if (r.getLibelle().equalsIgnoreCase(txtRueReleve.getText().toString())) {
                        rue_releve = r;
                    }
                }

                // si on ne retrouve pas l'item cela veut dire que la rue ne fait pas partie de la liste des rues de la ville
                if (rue_releve == null) {
                    txtRueReleve.setError("Une erreur est survenue, veuillez saisir la rue à nouveau");
                    txtRueReleve.setText("");
                    txtRueReleve.requestFocus();
                    return;
                }

                // nb_rue, bisTer and complements are empty strings when not given, never null.
                AdresseReleve adressereleve = new AdresseReleve(nb_rue, rue_releve, villeReleve, bisTer, complements);

                // Bundles vehicle, address, date, offence code (-1 when absent), fine stamp and
                // remarks for JSON generation.
                FicheFourriereSaisie ffs = new FicheFourriereSaisie(vehicule, adressereleve, dateReleve, natinf, timbreAmende, observations);

                // création du JSON et préparation de l'envoi
                JSONObject json = genereJsonFicheFourriere(ffs);

                /* si nous sommes connecté à internet nous envoyons le relevé directement au WebService */
                if (Connectivity.isConnected(SaisieFicheFourriereActivity.this)) {
                    //lancement de l'indicateur de chargement
                    progressDialog = V5Toolkit.afficheProgressDialog(SaisieFicheFourriereActivity.this, "Envoi de la fiche fourrière ...");
                    WSCallback callback = new CallbackInterne();
                    // The callback is set on the shared client before putFiche, so the reply is
                    // routed to CallbackInterne under STEP_FICHE_FOURRIERE.
                    Constants.WS_LOGIPOL.setCallback(callback, CallbackInterne.STEP_FICHE_FOURRIERE);
                    Constants.WS_LOGIPOL.putFiche(json);
                } else {
                    /* Si nous sommes offline, nous serialisons le JSON et nous enregistrons la fiche comme étant une Fiche Fourriere */
                    /* on génère un identifiant unique pour sérialiser le JSON. Cet id est également conservé pour rajouter une photo à la fiche sans internet */
                    try {
                        // The file name is "ff" plus the current time in milliseconds, e.g. 123456
                        // gives ff123456.ff.
                        String idFicheFourriereOffline = "ff" + new Date().getTime();

                        // The same id is passed below to the photo screen as the
                        // ficheFourriereOffline extra, linking a photo taken offline to this file.
                        FileUtil.serializeJSON(new File(Constants.DIR_OFFLINE + "/" + idFicheFourriereOffline + ".ff"), json);

                        /* message de confirmation qui demande si l'on veut rajouter une photo */
                        AlertDialog.Builder builder = new AlertDialog.Builder(SaisieFicheFourriereActivity.this);
                        builder.setTitle("Fiche fourrière sauvegardée")
                                .setIcon(ContextCompat.getDrawable(SaisieFicheFourriereActivity.this, R.drawable.ok_small))
                                .setCancelable(false)
                                // Si clic sur le bouton "OK" de la boite de dialogue
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // OK opens the main menu and closes this screen. The
                                        // dialog cannot be cancelled, so one of its two buttons
                                        // must be pressed.
                                        Intent i = new Intent(SaisieFicheFourriereActivity.this, MainActivity.class);
                                        startActivity(i); // on redirige vers le menu principal
                                        finish();
                                    }
                                })
                                .setNeutralButton("Ajouter une photo", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent i = new Intent(SaisieFicheFourriereActivity.this, PrendrePhotoActivity.class);
                                        i.putExtra("ficheFourriereOffline", idFicheFourriereOffline);
                                        // Started with STEP_PHOTO, so onActivityResult closes this
                                        // screen when the photo screen returns, whatever its
                                        // result.
                                        startActivityForResult(i, STEP_PHOTO);
                                    }
                                });

                        // The dialog is shown only if the activity is not already finishing.
                        if (!isFinishing()) {
                            /* affichage de la boite de dialogue */
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        V5Toolkit.afficheAlertDialog("Impossible de sauvegarder la fiche fourrière", SaisieFicheFourriereActivity.this, R.drawable.error);
                    }
                }

            }
        });

        /* Réception des quelques informations de modification envoyées par l'activité appelante si besoin*/
        Intent i = getIntent();
        // An extra named ficheFourriere puts the form in edit mode. The fields are filled from it,
        // its id is sent instead of "new", and the saved city/street and GPS lookup of the else
        // branch are skipped.
        if (i.hasExtra("ficheFourriere") && i.getSerializableExtra("ficheFourriere") != null) {
            this.ficheFourriere = (FicheFourriere) i.getSerializableExtra("ficheFourriere");
        }

        if (ficheFourriere != null) {
            // On remplit les champs avec les valeurs
            txtImmatVehicule.setText(ficheFourriere.getVehicule().getImmatriculation());
            if (ficheFourriere.getVehicule().getType() != null) {
                ArrayAdapter<Item> listeSpinner = (ArrayAdapter<Item>) spGenreVehicule.getAdapter();
                // Spinners are matched by id for genre and colour, by label ignoring case for the
                // city, and by exact string for bis/ter. The first match stops each loop.
                for (int position = 0; position < listeSpinner.getCount(); position++) {
                    // on récupère l'item
                    Item item = listeSpinner.getItem(position);
                    // On compare les identifiants
                    if (item != null && ficheFourriere.getVehicule().getType().getId().equals(item.getId())) {
                        spGenreVehicule.setSelection(position);
                        break;
                    }
                }
            }

            if (ficheFourriere.getVehicule().getPays() != null) {
                txtPaysVehicule.setText(ficheFourriere.getVehicule().getPays().getLibelle());
            }

            if (ficheFourriere.getVehicule().getMarque() != null) {
                txtMarqueVehicule.setText(ficheFourriere.getVehicule().getMarque().getLibelle());
            }

            txtModeleVehicule.setText(ficheFourriere.getVehicule().getModele());

            if (ficheFourriere.getVehicule().getCouleur() != null) {
                ArrayAdapter<Item> listeSpinner = (ArrayAdapter<Item>) spCouleurVehicule.getAdapter();
                for (int position = 0; position < listeSpinner.getCount(); position++) {
                    // on récupère l'item
                    Item item = listeSpinner.getItem(position);
                    // On compare les identifiants
                    if (item != null && ficheFourriere.getVehicule().getCouleur().getId().equals(item.getId())) {
                        spCouleurVehicule.setSelection(position);
                        break;
                    }
                }
            }

            checkFOVeS.setChecked((ficheFourriere.getVehicule().isFoves()));
            checkSchengen.setChecked((ficheFourriere.getVehicule().isSchengen()));
            checkSignaleVole.setChecked((ficheFourriere.getVehicule().isSignaleVole()));

            ArrayAdapter<Ville> listeSpinnerVille = (ArrayAdapter<Ville>) spCommune.getAdapter();
            for (int position = 0; position < listeSpinnerVille.getCount(); position++) {
                // on récupère l'item
                Ville item = listeSpinnerVille.getItem(position);
                // On compare les libellés
                if (item != null && ficheFourriere.getAdresse() != null && ficheFourriere.getAdresse().getStrCommune() != null && ficheFourriere.getAdresse().getStrCommune().equalsIgnoreCase(item.getLibelle())) {
                    spCommune.setSelection(position);
                    break;
                }
            }

            // Besides filling the street now, the label is parked in newAdresse. The city spinner
            // listener registered below empties the street field when it reports a selection and
            // then writes newAdresse back.
            txtRueReleve.setText((ficheFourriere.getAdresse().getVoie().getLibelle()));
            newAdresse = ficheFourriere.getAdresse().getVoie().getLibelle();
            txtNbRueReleve.setText(ficheFourriere.getAdresse().getnVoie());

            ArrayAdapter<String> listeSpinnerBisTer = (ArrayAdapter<String>) spBisTerReleve.getAdapter();
            for (int position = 0; position < listeSpinnerBisTer.getCount(); position++) {
                // on récupère l'item
                String item = listeSpinnerBisTer.getItem(position);
                // On compare les valeurs
                if (ficheFourriere.getAdresse() != null && ficheFourriere.getAdresse().getBisTer() != null && ficheFourriere.getAdresse().getBisTer().equals(item)) {
                    spBisTerReleve.setSelection(position);
                    break;
                }
            }

            txtComplements.setText((ficheFourriere.getAdresse().getComplement()));
            // Replaces the current date set earlier with the record's own date.
            txtDateReleve.setText(Constants.DATE_TIME_FORMAT.format(ficheFourriere.getDate()));
            txtObservations.setText(ficheFourriere.getObservations());
        } else {
            /* Sélection de la ville sauvegardées dans les préférences utilisateur si existant */
            if (Constants.VILLE != null) {
                for (int i2 = 0; i2 < adapterVillesList.getCount(); i2++) {
                    Ville item = (Ville) adapterVillesList.getItem(i2);
                    if (item != null) {
                        if (Constants.VILLE.equals(item.getId())) {
                            spCommune.setSelection(i2);
                            break;
                        }
                    }
                }
            }

            if (Constants.RUE != null) {
                // Written after 500 ms instead of at once. The city spinner listener registered
                // below empties the street field whenever it reports a selection, and here
                // newAdresse is null, so the listener writes nothing back.
                txtRueReleve.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        txtRueReleve.setText(Constants.RUE);
                        txtRueReleve.setSelection(txtRueReleve.getText().length());
                    }
                }, 500);
            }

            /* récupération des information du GPS si l'on est connecté */
            JSONObject gpsInfos = AppelGps.callGPS();
            if (Constants.gps.estDisponible() && Connectivity.isConnected(SaisieFicheFourriereActivity.this)) {
                BlockData.geolocalisation = new Geolocalisation(gpsInfos.optString("latitude"), gpsInfos.optString("longitude"));
                WSCallback callback = new CallbackInterne();
                WsProvisioning wsp = new WsProvisioning(SaisieFicheFourriereActivity.this, callback, CallbackInterne.STEP_GPS, Constants.CODE_CLIENT);
                wsp.getGps(gpsInfos);
            } else {
                // Without GPS or network, the raw coordinates are still stored for
                // genereJsonFicheFourriere, but no address lookup is made.
                BlockData.geolocalisation = new Geolocalisation(gpsInfos.optString("latitude"), gpsInfos.optString("longitude"));
            }
        }

        /* on paramètre le spinner pour la liste des villes */
        spCommune.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // reset le champ rue
                txtRueReleve.setText("");

                // récupère le champ ville
                Ville villeSelected = (Ville) spCommune.getSelectedItem();

                // raffraichi les rues en fonction de la ville sélectionnée
                List<Item> listeSelectRues = ListesV5.hRues.get(villeSelected.getId());
                // Street suggestions are rebuilt from hRues for the new city id, using a copy of
                // that list.
                AutoCompleteItemAdapter adaptRue = new AutoCompleteItemAdapter(parent.getContext(), new ArrayList<Item>(listeSelectRues));
                txtRueReleve.setAdapter(adaptRue);
                txtRueReleve.setThreshold(2);

                // remplit le champ rue avec la rue en attente (fiche existante ou GPS)
                if (SaisieFicheFourriereActivity.this.newAdresse != null) {
                    txtRueReleve.setText(SaisieFicheFourriereActivity.this.newAdresse);
                    SaisieFicheFourriereActivity.this.newAdresse = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Request codes for startActivityForResult, read back in onActivityResult.
     */
    private final int STEP_SCAN = 1;
    private final int STEP_PHOTO = 2;
    /**
     * Record being edited, set from the launching intent; null means a new record.
     * genereJsonFicheFourriere reads it to choose the id.
     */
    FicheFourriere ficheFourriere = null;

    /**
     * Traite les modifications des modèles filtrés en fonction de la marque saisie
     *
     * @param saisie correspond à la marque saisie
     */
    private void setModelesAdapter(String saisie) {
        MarqueVehicule marqueSaisie;
        AutoCompleteStringAdapter modelesFiltresAdapter = null;

        if (V5Toolkit.listMarqueHas(ListesV5.listeMarques, saisie)) {
            marqueSaisie = V5Toolkit.getMarque(ListesV5.listeMarques, saisie, false);
            if (marqueSaisie != null && marqueSaisie.getModeles() != null && marqueSaisie.getModeles().size() > 0) {
                modelesFiltresAdapter = new AutoCompleteStringAdapter(SaisieFicheFourriereActivity.this, new ArrayList<String>(marqueSaisie.getModeles()));
                txtModeleVehicule.setAdapter(modelesFiltresAdapter);
                txtModeleVehicule.setThreshold(2);
            }
        }
        txtModeleVehicule.setAdapter(modelesFiltresAdapter);
        txtModeleVehicule.setThreshold(2);
    }

    /**
     * Generartion du JSON a envoyer au serveur afin d'enregistrer une fiche fourrière
     * @param ffs objet contenant toutes les informations de la fiche fourrière
     * @return le Json de la fiche fourrière
     */
    private JSONObject genereJsonFicheFourriere(FicheFourriereSaisie ffs) {
        JSONObject json = new JSONObject();
        try {
            if (ficheFourriere != null) {
                // An edited record keeps its server id; a new one is sent as "new".
                json.put("id", ficheFourriere.getId());
            } else {
                json.put("id", "new");
            }
            // dateSaisie carries the observation date, formatted with the JSON format rather than
            // the display format.
            json.put("dateSaisie", Constants.DATE_TIME_FORMAT_JSON.format(ffs.getDateReleve()));
            json.put("agent", BlockData.utilisateur.getIdAgent());
            if (ffs.getNatinf() != -1) {
                json.put("natinf", ffs.getNatinf());
            }
            json.put("numTA", ffs.getTimbreAmende());
            json.put("observations", ffs.getObservations());

            JSONObject jsonStatistiques = getStatistiques(ffs.getVehicule().getImmatriculation());
            json.put("statistiques", jsonStatistiques);

            // ajout du lieu
            AdresseReleve ladresse = ffs.getAdresseReleve();
            JSONObject jsonAdresse = new JSONObject();
            // The nested object is attached before it is filled. org.json keeps the reference, so
            // the later puts still appear in the output.
            json.put("lieuControle", jsonAdresse);
            jsonAdresse.put("idRue", ladresse.getVoie().getId());
            jsonAdresse.put("numero", ladresse.getnVoie());
            jsonAdresse.put("voie", ladresse.getVoie().getLibelle());
            jsonAdresse.put("bisTer", ladresse.getBisTer());
            jsonAdresse.put("complement", ladresse.getComplement());
            jsonAdresse.put("codePostal", ladresse.getCommune().getCodePostal());
            jsonAdresse.put("commune", ladresse.getCommune().getLibelle());
            jsonAdresse.put("idCommune", ladresse.getCommune().getId());

            // ajout de la localisation
            if (BlockData.geolocalisation != null) {
                JSONObject jsonLocalisation = new JSONObject();
                json.put("localisation", jsonLocalisation);
                jsonLocalisation.put("longitude", BlockData.geolocalisation.getLongitudeGps());
                jsonLocalisation.put("latitude", BlockData.geolocalisation.getLatitudeGps());
            }

            // ajout du véhicule
            Vehicule vehicule = ffs.getVehicule();
            JSONObject jsonVehicule = new JSONObject();
            json.put("vehicule", jsonVehicule);
            jsonVehicule.put("immatriculation", vehicule.getImmatriculation());
            jsonVehicule.put("genre", vehicule.getType().getId());
            // A null value removes the key in org.json, so an unmatched brand leaves marque out of
            // the vehicle object.
            jsonVehicule.put("marque", vehicule.getMarque() != null ? vehicule.getMarque().getId() : null);
            jsonVehicule.put("modele", vehicule.getModele());
            jsonVehicule.put("couleur", vehicule.getCouleur().getId());
            // pays is the country item id, or IGNORE when the country field was empty.
            jsonVehicule.put("pays", vehicule.getPays().getId());
            jsonVehicule.put("foves", vehicule.isFoves());
            jsonVehicule.put("schengen", vehicule.isSchengen());
            jsonVehicule.put("signaleVole", vehicule.isSignaleVole());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Pretty-printed with an indent of 3, and only in development builds.
        if (Constants.EN_DEV) {
            try {
                Log.d(TAG, "genereJsonFicheFourriere: " + json.toString(3));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Générer JSON des statistiques
     * @param immatriculation immatriculation du véhicule
     * @return le json des statistiques
     */
    private JSONObject getStatistiques(String immatriculation) {
        JSONObject jsonStatistique = new JSONObject();
        try {
            // Informations concernant le scan
            JSONObject jsonStatistiqueScan = new JSONObject();
            jsonStatistique.put("scan", jsonStatistiqueScan);
            jsonStatistiqueScan.put("scannee", statistique.isPlaqueScannee());
            jsonStatistiqueScan.put("tapee", statistique.isPlaqueTapee());
            jsonStatistiqueScan.put("valeurLue", statistique.getValeurLueScan());
            jsonStatistiqueScan.put("immatriculation", immatriculation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonStatistique;
    }

    /**
     * Méthode d'appel du retour du résultat du scan
     * @param requestCode code de la requete
     * @param resultCode resultat de la requete
     * @param data informations
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // STEP_SCAN acts only on RESULT_OK. A cancelled scan leaves the plate unchanged, while
        // scannee stays true from the button click.
        if (requestCode == STEP_SCAN) {
            if (resultCode == RESULT_OK) {
                // The scanned text is kept both as the raw statistics value and as the plate
                // field's content.
                String plaque = data.getStringExtra("resultatScan");
                statistique.setValeurLueScan(plaque);
                txtImmatVehicule.setText(plaque);
                txtImmatVehicule.requestFocus();
                // Must follow setText, because writing the plate fired the plate watcher, which
                // set tapee to true.
                statistique.setPlaqueTapee(false);
            }
        } else if (requestCode == STEP_PHOTO) {
            /* au retour de la prise de photo, on raffraichit les véhicules mis en fourrière de l'utilisateur */
            Constants.rafraichirVehicules = true;
            finish();
        }
    }

    /**
     * Bouton clic sur la toolbar
     * @param item élément selectionré
     * @return le résultat de la méthode parente
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen, and the item is still passed on to the parent handler.
        switch (item.getItemId()) {
            case android.R.id.home: // correspond au retour à l'accueil et à la fermeture de l'activité
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /* classe de callback dédiée aux appels serveur de l'activité */
    private class CallbackInterne implements WSCallback {

        /**
         * These step numbers belong to the web-service callback and are separate from the activity
         * request codes STEP_SCAN and STEP_PHOTO.
         */
        private static final int STEP_FICHE_FOURRIERE = 3;
        private static final int STEP_GPS = 2;

        @Override
        public void onResultWS(int step, JSONObject json) {
            try {
                // Every reply is logged pretty-printed, whatever the step.
                Log.d(TAG, "onResultWS " + step + ": " + json.toString(3));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (step == STEP_GPS) {
                // si il n'y a pas de pb de connexion lors de l'appel au service GPS, on pré-rempli la rue et la commune
                if (!json.has("errors") && !json.has("error")) {
                    String adresseGps = json.optString("adresse");
                    String communeGps = json.optString("commune");

                    // on stocke les informations dans le Singleton
                    if (BlockData.geolocalisation != null) {
                        BlockData.geolocalisation.setAdresseGps(adresseGps);
                        BlockData.geolocalisation.setCommuneGps(communeGps);
                    }

                    // extractAdresseFromGps returns the number, bis/ter and street label at
                    // indexes 0, 1 and 2. The street is kept in the activity's newAdresse field.
                    String[] adresseGps1 = V5Toolkit.extractAdresseFromGps(adresseGps);

                    String numeroVoie = adresseGps1[0];
                    String bisTer = adresseGps1[1];
                    newAdresse = adresseGps1[2];

                    // si une rue a bien été trouvé grace aux appels du gps, on update le champ rue
                    if (newAdresse != null) {
                        // met à jour la commune
                        if (communeGps != null) {
                            // on met à jour la position de la liste déroulante ville
                            for (int i = 0; i < adapterVillesList.getCount(); i++) {
                                Ville item = (Ville) adapterVillesList.getItem(i);
                                if (item != null) {
                                    if (communeGps.equalsIgnoreCase(item.getLibelle())) {
                                        spCommune.setSelection(i);
                                        break;
                                    }
                                }
                            }
                        }

                        // The street list is rebuilt here directly from the current selection
                        // rather than waiting for the spinner listener.
                        Ville ville = (Ville) spCommune.getSelectedItem();
                        Collection<Item> ruesC = ListesV5.hRues.get(ville.getId());
                        List<Item> ruesList = new ArrayList<Item>(ruesC);

                        // on met à jour l'autocompletetextview avec la liste des rues de la ville sélectionnée
                        AutoCompleteItemAdapter adaptRue = new AutoCompleteItemAdapter(SaisieFicheFourriereActivity.this, new ArrayList<Item>(ruesList));
                        txtRueReleve.setAdapter(adaptRue);
                        txtRueReleve.setThreshold(2);

                        Ville villeEnCours = (Ville) spCommune.getSelectedItem();

                        Collection<Item> ruesC2 = ListesV5.hRues.get(villeEnCours.getId());
                        List<Item> ruesList2 = new ArrayList<Item>(ruesC2);

                        // Typographic apostrophes from the GPS address become plain ones before
                        // matching. Because the field itself is changed, the spinner listener also
                        // receives the plain form.
                        if (newAdresse.contains("’")) {
                            newAdresse = newAdresse.replace("’", "'");
                        }

                        // on met à jour le champ rue avec l'item
                        for (Item r : ruesList2) {
                            if (r.getLibelle().equalsIgnoreCase(newAdresse)) {
                                txtRueReleve.setText(r.getLibelle());
                                break;
                            }
                        }

                        // on met à jour le numéro de rue
                        txtNbRueReleve.setText(numeroVoie);

                        // on met à jour la partie Bis/Ter
                        if (bisTer != null) {
                            SpinnerAdapter adapterBisTer = spBisTerReleve.getAdapter();
                            for (int i = 0; i < adapterBisTer.getCount(); i++) {
                                String stringBisTer = (String) adapterBisTer.getItem(i);
                                if (bisTer.equalsIgnoreCase(stringBisTer)) {
                                    spBisTerReleve.setSelection(i);
                                    break;
                                }
                            }
                        }
                    }

                }
            }

            if (step == STEP_FICHE_FOURRIERE) {
                // controle de la réponse
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                V5Toolkit.hideKeyboard(SaisieFicheFourriereActivity.this);

                if (!json.has("errors") && !json.has("error")) {
                    // Server id of the saved record, or an empty string when absent. It goes to
                    // the photo screen under the extra ficheFourriere, while the offline path uses
                    // ficheFourriereOffline.
                    final String idFicheFourriere = json.optString("id");

                    /* Confirmation de l'envoi, avec proposition d'ajout de photo */
                    AlertDialog.Builder builder = new AlertDialog.Builder(SaisieFicheFourriereActivity.this);
                    builder.setTitle("Fiche fourrière envoyée")
                            .setIcon(ContextCompat.getDrawable(SaisieFicheFourriereActivity.this, R.drawable.ok_small))
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // rafraichi la liste des fourrières et reviens à la page précédente
                                    ListesV5.listeFichesFourriere = null;
                                    Constants.rafraichirVehicules = true;
                                    finish();
                                }
                            })
                            .setNeutralButton("Ajouter une photo", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent i = new Intent(SaisieFicheFourriereActivity.this, PrendrePhotoActivity.class);
                                    i.putExtra("ficheFourriere", idFicheFourriere);
                                    // Started with STEP_PHOTO, so this form closes when the photo
                                    // screen returns.
                                    startActivityForResult(i, STEP_PHOTO);
                                }
                            });

                    if (!isFinishing()) { // si l'activité n'est pas en cours de finish, on peut afficher l'alerteDialog
                        /* affichage de la boite de dialogue */
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                } else if (json.has("error")) { // si json a l'attribut "error"
                    // Error "100" opens the login screen in reconnection mode. The failure
                    // message is shown in every case.
                    if (json.optString("error").equals("100")) {
                        Intent i = new Intent(SaisieFicheFourriereActivity.this, LoginActivity.class);
                        i.putExtra("reconnexion", true);
                        startActivity(i);
                    }
                    V5Toolkit.afficheAlertDialog("Impossible d'envoyer le relevé, veuillez réessayer", SaisieFicheFourriereActivity.this, R.drawable.error);
                } else if (json.has("errors")) { // si json a l'attribut "errors"
                    // Each entry whose codeRetour is 403 starts the login screen in reconnection
                    // mode. The failure message is shown after the loop in all cases.
                    JSONArray errors = json.optJSONArray("errors");
                    for (int i = 0; i < errors.length(); i++) {
                        JSONObject lobj = errors.optJSONObject(i);
                        if (lobj != null) {
                            if (lobj.has("codeRetour")) {
                                if (lobj.optString("codeRetour").equals("403")) {
                                    Intent i2 = new Intent(SaisieFicheFourriereActivity.this, LoginActivity.class);
                                    i2.putExtra("reconnexion", true);
                                    startActivity(i2);
                                }
                            }
                        }
                    }
                    V5Toolkit.afficheAlertDialog("Impossible d'envoyer le relevé, veuillez réessayer", SaisieFicheFourriereActivity.this, R.drawable.error);
                } else if (json.has("error")) {
                    if (json.optString("error").equals("100")) {
                        Intent i = new Intent(SaisieFicheFourriereActivity.this, LoginActivity.class);
                        i.putExtra("reconnexion", true);
                        startActivity(i);
                    }
                    V5Toolkit.afficheAlertDialog("Impossible d'envoyer le relevé, veuillez réessayer", SaisieFicheFourriereActivity.this, R.drawable.error);
                } else {
                    V5Toolkit.afficheAlertDialog("Impossible d'enregistrer le relevé", SaisieFicheFourriereActivity.this, R.drawable.error);
                }

            }
        }
    }
}
