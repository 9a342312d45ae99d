/*
 * Builds and runs the form for recording a relevé: a date, a motif, a description, a natinf, and
 * an address made of a commune, a street, a number, a bis/ter and a complement. A GPS lookup runs
 * when the view is created and again when the GPS button is pressed. It stores coordinates in
 * BlockData and, when GPS and the network are both up, asks WsProvisioning for the address;
 * ReleveCallbackInterne then fills the commune, street, number and bis/ter. The field newAdresse
 * carries the street label from that callback to the commune spinner listener, which rebuilds the
 * street suggestions. The validate button checks every field, saves the last commune and street in
 * Constants, builds a Releve and opens SaisieContrevenantActivity with it.
 */
package com.telroren.logipol.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.telroren.logipol.android.activites.SaisieContrevenantActivity;
import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.AdresseReleve;
import com.telroren.logipol.android.objets.Geolocalisation;
import com.telroren.logipol.android.objets.Releve;
import com.telroren.logipol.android.objets.Ville;
import com.telroren.logipol.android.util.AlerteText;
import com.telroren.logipol.android.util.AppelGps;
import com.telroren.logipol.android.util.Connectivity;
import com.telroren.logipol.android.util.DateTimeWatcherConstatation;
import com.telroren.logipol.android.util.DateUtil;
import com.telroren.logipol.android.util.GpsListener;
import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.android.util.MobileToolkit;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.android.util.WSCallback;
import com.telroren.logipol.android.util.WsProvisioning;
import com.telroren.logipol.android.util.adapters.AutoCompleteItemAdapter;
import com.telroren.logipol.android.util.objets.Item;
import com.telroren.logipol.mobile.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Le fragment qui contient la page de relevé.
 */
public class ReleveIdentiteFragment extends Fragment implements GpsListener {
    private Button btnGps; //ajouter le gps
    private Button btnValider; //valider et passer à la saisie du contrevenant
    private EditText txtDateReleve; // date du relevé
    private EditText txtMotif; // motif du relevé
    private EditText txtDescription; // description du relevé
    private Spinner spCommune; // liste des communes proposées pour le relevé
    private AutoCompleteTextView txtRueReleve; // liste des rues proposées pour le relevé
    private EditText txtNbRueReleve; // numéro de la rue
    private EditText txtNatinf; // natinf associé à l'infraction
    private Spinner spBisTerReleve; // bis ter quater...
    private EditText txtComplements; // complément d'adresse

    /**
     * Street label left by the GPS callback for the commune spinner listener, which writes it into
     * the street field after switching the street list and then sets it back to null; null means
     * no GPS street is waiting.
     */
    private String newAdresse = null;
    /**
     * Set only by the validate click after a successful parse, then passed into the new Releve.
     */
    private Date dateReleve = null;

    /**
     * Captured in onCreateView and used as the context for adapters, text watchers, web service
     * calls and the next activity.
     */
    private Activity activity;
    /**
     * Wraps the shared ListesV5.listeVilles after it is sorted; the GPS callback scans it to find
     * the commune returned by the web service.
     */
    private ArrayAdapter adapterVillesList; //la liste des villes

    /**
     * Creates the fragment with no arguments bundle; all setup happens in onCreateView.
     */
    public static ReleveIdentiteFragment newInstance() {
        ReleveIdentiteFragment fragment = new ReleveIdentiteFragment();
        return  fragment;
    }

    /**
     * Receives WsProvisioning results and reacts only to the step equal to STEP_GPS; any other
     * step is ignored.
     */
    private class ReleveCallbackInterne implements  WSCallback {
        /**
         * Must equal the ID_STEP given to WsProvisioning in onCreateView (both 2), otherwise GPS
         * answers would never be handled.
         */
        private final int STEP_GPS = 2;
        @Override
        public void onResultWS(int step, JSONObject resJSON) {
            String adresse, commune;
            String bisTer = null;

            if (step == STEP_GPS) {
                // A response holding an "errors" or "error" key counts as a failure, and the form
                // is left unchanged.
                if (!resJSON.has("errors") && !(resJSON.has("error"))) {
                    adresse = resJSON.optString("adresse");
                    // optString returns an empty string rather than null for a missing key, so
                    // commune is never null here.
                    commune = resJSON.optString("commune");

                    //Save adresse and commune in BlockData
                    if (BlockData.geolocalisation != null) {
                        // The Geolocalisation object is created in onCreateView or the button
                        // handler just before the web service call, so the address returned here
                        // completes it.
                        BlockData.geolocalisation.setAdresseGps(adresse);
                        BlockData.geolocalisation.setCommuneGps(commune);
                    }

                    //Extraction de l'adresse
                    String[] adresseExtracted = V5Toolkit.extractAdresseFromGps(adresse);
                    // The extracted array holds the street number, then the bis/ter, then the
                    // street label, as read here.
                    String numVoie = adresseExtracted[0];
                    bisTer = adresseExtracted[1];
                    newAdresse = adresseExtracted[2];

                    // With no street label, nothing in the form is touched, not even the number or
                    // the bis/ter.
                    if (newAdresse != null) {
                        // Kept so the code can tell later whether the commune selection really
                        // moved.
                        int positionAvant = spCommune.getSelectedItemPosition();
                        //modification de la commune dans le spinner
                        if (commune != null) {
                            // Case-insensitive linear search on the city label; the first match is
                            // selected, and with no match the current commune stays.
                            for (int i = 0; i < adapterVillesList.getCount(); i++) {
                                // The adapter holds Ville objects, so this cast follows from how
                                // adapterVillesList is built.
                                Ville ville = (Ville) (adapterVillesList.getItem(i));
                                if (ville != null)
                                    if (commune.equalsIgnoreCase(ville.getLibelle())) {
                                        // A new position makes the spinner listener run later; it
                                        // clears the street field and then uses newAdresse.
                                        spCommune.setSelection(i);
                                        break;
                                    }

                            }
                        }

                        //On recupere la commune selectionnée
                        Ville villeSelected = (Ville) spCommune.getSelectedItem();

                        /*
                         * On recupere la liste des rues dans cette commune
                         */
                        List<Item> rues = new ArrayList<Item>(ListesV5.hRues.get(villeSelected.getId()));
                        //Adapter de la liste des rues
                        AutoCompleteItemAdapter adapterRuesList = new AutoCompleteItemAdapter(activity, (ArrayList) rues);
                        //affectation de l'adapter dans l'autocompletetext
                        txtRueReleve.setAdapter(adapterRuesList);
                        // Suggestions appear once two characters are typed.
                        txtRueReleve.setThreshold(2);

                        // Reads the same selection again and copies its street list, so the search
                        // below works on a copy.
                        Ville selectedVille = (Ville) spCommune.getSelectedItem();
                        List<Item> listRues = new ArrayList<Item>(ListesV5.hRues.get(selectedVille.getId()));

                        // Replaces the typographic apostrophe with a straight one so labels match,
                        // e.g. "Rue de l’Église" becomes "Rue de l'Église".
                        newAdresse = newAdresse.contains("’") ? newAdresse.replace("’", "'") : newAdresse;

                        // The street text is set only on an exact, case-insensitive label match in
                        // the selected commune; otherwise the field keeps its value.
                        for (Item item: listRues) {
                            if (item.getLibelle().equalsIgnoreCase(newAdresse)) {
                                txtRueReleve.setText(item.getLibelle());
                                break;
                            }
                        }

                        // The number is written even when the extraction gave an empty value.
                        txtNbRueReleve.setText(numVoie);

                        // A bis/ter from the GPS address is matched case-insensitively against the
                        // spinner entries, which are cast to String.
                        if (bisTer != null) {
                            SpinnerAdapter spinnerAdapter = spBisTerReleve.getAdapter();
                            for (int i = 0; i < spinnerAdapter.getCount(); i++) {
                                if (bisTer.equalsIgnoreCase((String) (spinnerAdapter.getItem(i)))) {
                                    spBisTerReleve.setSelection(i);
                                    break;
                                }
                            }
                        }

                        // Without a commune change onItemSelected does not fire, so newAdresse
                        // is dropped here.
                        if (spCommune.getSelectedItemPosition() == positionAvant) {
                            newAdresse = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Permet de créer les composants du layout
     * @param inflater The LayoutInflater object that can be used to inflate
     * any views in the fragment,
     * @param container If non-null, this is the parent view that the fragment's
     * UI should be attached to. The fragment should not add the view itself,
     * but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_releve_identite, container, false);
        this.activity = this.getActivity();

        this.txtDateReleve = (EditText) view.findViewById(R.id.date_constatation);
        this.txtMotif = (EditText) view.findViewById(R.id.motif_releve);
        this.txtDescription = (EditText) view.findViewById(R.id.txt_commentaire_releve);
        this.spCommune = (Spinner) view.findViewById(R.id.spinnerVilles);
        this.txtRueReleve = (AutoCompleteTextView) view.findViewById(R.id.autoCompleteTextViewRues);
        this.txtNbRueReleve = (EditText) view.findViewById(R.id.txt_nb_rue);
        this.spBisTerReleve = (Spinner) view.findViewById(R.id.sp_bis_ter_releve);
        this.txtComplements = (EditText) view.findViewById(R.id.txt_complement);
        this.txtNatinf = (EditText) view.findViewById(R.id.txt_natinf);
        this.btnGps = (Button) view.findViewById(R.id.btn_gps);
        this.btnValider = (Button) view.findViewById(R.id.btn_valide_releve);

        // Warning watchers go on the three fields that validation treats as mandatory: motif, date
        // and street.
        txtMotif.addTextChangedListener(new AlerteText(activity, txtMotif, R.drawable.warning));
        txtDateReleve.addTextChangedListener(new AlerteText(activity, txtDateReleve, R.drawable.warning));
        txtRueReleve.addTextChangedListener(new AlerteText(activity, txtRueReleve, R.drawable.warning));

        // The date watcher is added before the text is pre-filled with the current time in
        // DATE_TIME_FORMAT, so both watchers see that first value.
        this.txtDateReleve.addTextChangedListener(new DateTimeWatcherConstatation(txtDateReleve, activity));
        txtDateReleve.setText(Constants.DATE_TIME_FORMAT.format(new Date()));

        //Creation of villes list
        //Sorting liste villes
        Collections.sort(ListesV5.listeVilles, new Comparator<Ville>() {
            @Override
            public int compare(Ville v1, Ville v2) {
                // Comparing uppercased labels makes the order ignore case; the sort changes the
                // shared ListesV5.listeVilles in place.
                return v1.getLibelle().toUpperCase().compareTo(v2.getLibelle().toUpperCase());
            }
        });

        //Adapter de la liste des villes
        adapterVillesList = new ArrayAdapter<Ville>(activity,
                R.layout.spinner_item_releve, ListesV5.listeVilles);
        // The closed spinner uses spinner_item_releve, while the open list uses the platform
        // dropdown row.
        adapterVillesList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        //affectation de l'adapter dans le spinner
        spCommune.setAdapter(adapterVillesList);

        Ville defaultVille = null;

        // After the loop, defaultVille is the last city in the list, e.g. C for A, B, C; an empty
        // list leaves it null.
        for (int i = 0; i < adapterVillesList.getCount(); i++) {
            defaultVille = ListesV5.listeVilles.get(i);
        }
        List<Item> rues = null;
        if (defaultVille != null) {
            rues = ListesV5.hRues.get(defaultVille.getId());
        }
        //Adapter de la liste des rues
        AutoCompleteItemAdapter adapterRuesList = new AutoCompleteItemAdapter(activity, new ArrayList<>(rues));
        // First street suggestions, for the last city; the spinner listener replaces them once the
        // spinner reports its selection.
        this.txtRueReleve.setAdapter(adapterRuesList);
        this.txtRueReleve.setThreshold(2);

        Constants.updatePreferences();

        // The last used commune is restored by id only when the fragment is first created, not
        // when it is rebuilt from saved state.
        if (Constants.VILLE != null && savedInstanceState == null) {
            for (int i = 0; i < this.adapterVillesList.getCount(); i++) {
                Ville v = (Ville) (this.adapterVillesList.getItem(i));
                if (v != null)
                    if (Constants.VILLE.equals(v.getId())) {
                        spCommune.setSelection(i);
                        break;
                    }
            }
        }

        // On each commune selection, the street field is emptied and given that commune's streets,
        // then any street waiting from the GPS callback is written in.
        spCommune.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                List<Item> rues = null;
                // Emptied because a street typed for the previous commune would not belong to the
                // new one.
                txtRueReleve.setText("");
                Ville defaultVille = (Ville) spCommune.getSelectedItem();
                rues = ListesV5.hRues.get(defaultVille.getId());
                //Adapter de la liste des rues
                AutoCompleteItemAdapter adapterRuesList = new AutoCompleteItemAdapter(parent.getContext(), new ArrayList<>(rues));
                //affectation de l'adapter dans l'autocompletetext
                txtRueReleve.setAdapter(adapterRuesList);
                txtRueReleve.setThreshold(2);

                // newAdresse is used here only once and is cleared right away, so a later manual
                // commune change does not bring it back.
                if (newAdresse != null) {
                    txtRueReleve.setText(newAdresse);
                    newAdresse = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // The last street is restored 500 ms later, after the spinner listener, which empties the
        // field on each selection, has had a chance to run.
        if (Constants.RUE != null && savedInstanceState == null) {
            txtRueReleve.postDelayed(new Runnable() {
                @Override
                public void run() {
                    txtRueReleve.setText(Constants.RUE);
                    // Puts the cursor at the end of the restored street.
                    txtRueReleve.setSelection(txtRueReleve.getText().length());
                }
            }, 500);
        }

        //Adpter de la liste des bisTer
        ArrayAdapter adapterBisTer = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, ListesV5.listeBisTer);
        adapterBisTer.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spBisTerReleve.setAdapter(adapterBisTer);
        ReleveCallbackInterne callback;
        // Step id passed to WsProvisioning; ReleveCallbackInterne acts only on this value.
        final int ID_STEP = 2;
        //Gestion du bouton de localisation GPS, on propose la position en fonction du GPS  et éventuellement WS
        Constants.gps.ajoutListener(this);
        // The returned JSON provides the "latitude" and "longitude" values read below.
        JSONObject gpsData = AppelGps.callGPS();
        //Gestion de la connectivité
        if (Constants.gps.estDisponible() && Connectivity.isConnected(activity) && savedInstanceState == null) {
            BlockData.geolocalisation = new Geolocalisation(gpsData.optString("latitude"), gpsData.optString("longitude"));

            callback= new ReleveCallbackInterne();

            //Appel ws
            WsProvisioning wsP = new WsProvisioning(activity, callback, ID_STEP, Constants.CODE_CLIENT);
            // The answer comes back through ReleveCallbackInterne with step 2.
            wsP.getGps(gpsData);
        } else {
            // Coordinates are still stored so that later code has a geolocation even without an
            // address.
            BlockData.geolocalisation = new Geolocalisation(gpsData.optString("latitude"), gpsData.optString("longitude"));
        }

        btnGps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Registers the listener again on each press, then makes the same lookup as on
                // creation, but without the saved-state condition.
                Constants.gps.ajoutListener(ReleveIdentiteFragment.this);
                JSONObject gpsData = AppelGps.callGPS();

                if (Constants.gps.estDisponible() && Connectivity.isConnected(activity)) {
                    // When the background is a StateListDrawable, its first child is cast to
                    // GradientDrawable and given a 2 dp dark stroke and the primary fill to show
                    // the button as active.
                    Drawable bckDrawable = btnGps.getBackground();
                    if (bckDrawable instanceof StateListDrawable) {
                        StateListDrawable stateDrawable = (StateListDrawable) bckDrawable;
                        DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) stateDrawable.getConstantState();
                        Drawable[] drawableItems = dcs.getChildren();

                        GradientDrawable borderDrawable = (GradientDrawable) drawableItems[0];
                        borderDrawable.setStroke(MobileToolkit.dpToPx(activity, 2), ContextCompat.getColor(activity, R.color.colorPrimaryDark));
                        borderDrawable.setColor(ContextCompat.getColor(activity, R.color.colorPrimary));
                    }
                    BlockData.geolocalisation = new Geolocalisation(gpsData.optString("latitude"), gpsData.optString("longitude"));

                    ReleveCallbackInterne callback = new ReleveCallbackInterne();

                    //Appel ws
                    WsProvisioning wsP = new WsProvisioning(activity, callback, ID_STEP, Constants.CODE_CLIENT);
                    wsP.getGps(gpsData);
                } else {
                    // With no GPS or no network, a red snackbar appears and the button turns black
                    // and white.
                    V5Toolkit.afficheTopSnackbar(activity, "GPS ou réseau indisponible", 0, R.color.rouge);
                    MobileToolkit.boutonNoirEtBlanc(activity, btnGps);
                }
            }
        });

        btnValider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mask letters J, M, A and H are removed from the trimmed text; fewer than 16
                // characters left means the date is incomplete.
                if (txtDateReleve.getText().toString().trim().replace("J", "").replace("M", "").replace("A", "").replace("H", "").replace("M", "").length() < 16) {
                    txtDateReleve.setError("Veuillez renseigner une date complète");
                    txtDateReleve.requestFocus();
                    return;
                }

                //On parse la date en DATE
                try {
                    // A date that fails to parse shows an error on the field and stops validation.
                    dateReleve = Constants.DATE_TIME_FORMAT.parse(txtDateReleve.getText().toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                    txtDateReleve.setError("Veuillez renseigner une date valide");
                    txtDateReleve.requestFocus();
                    return;
                }


                //On verifie que la date ne soit pas dans le futur
                if (dateReleve.after(new Date())) {
                    // A date later than now is rejected.
                    txtDateReleve.setError("La date de constatation ne peut être dans le futur");
                    txtDateReleve.requestFocus();
                    return;
                }

                //On vérifie que la date ne soit pas trop ancienne
                if (dateReleve.before(DateUtil.ajouteMois(new Date(), -2))) {
                    // A date more than two months old, counted with DateUtil.ajouteMois(now, -2),
                    // is rejected.
                    txtDateReleve.setError("La date de recueil est trop ancienne");
                    return;
                }

                String saisieNatinf = txtNatinf.getText().toString().trim();
                String motif = txtMotif.getText().toString().trim();
                String commentaire = txtDescription.getText().toString().trim();
                int natinf;
                //On verifie que le natinf soit bien numérique
                if(!saisieNatinf.equals("")){
                    // An empty natinf is allowed; a non-empty one must pass the numeric check.
                    if(!V5Toolkit.isStringNumeric(saisieNatinf)) {
                        txtNatinf.setError("La nature d'infraction doit être numérique");
                        txtNatinf.requestFocus();
                        return;
                    }
                }
                // -1 stands for no natinf in the Releve.
                natinf = saisieNatinf.equals("") ? -1 : Integer.parseInt(saisieNatinf);

                //On verifie que le motif soit renseigné
                if(motif.equals("")){
                    txtMotif.setError("Veuillez renseigner le motif");
                    txtMotif.requestFocus();
                    return;
                }

                // Lowercased, with apostrophes turned into spaces; this form is used for the empty
                // check and the second list check.
                String rue = txtRueReleve.getText().toString().toLowerCase().replace("'", " ");

                //On verifie que la rue soit renseignée
                if (rue.equals("")) {
                    txtRueReleve.setError("Veuillez renseigner la rue");
                    txtRueReleve.requestFocus();
                    return;
                }

                // Both the raw lowercased text and the normalized form must appear as substrings
                // in the string form of the whole hRues map, across all communes; the exact match
                // in the chosen commune comes later.
                if(!ListesV5.hRues.toString().toLowerCase().contains(txtRueReleve.getText().toString().toLowerCase())
                        || !ListesV5.hRues.toString().replace("'", " ").toLowerCase().contains(rue)){
                    txtRueReleve.setError("Cette rue n'appartient pas à la liste");
                    txtRueReleve.requestFocus();
                    return;
                }

                //On determine les valeurs du relevé.
                String complement = (txtComplements.getText().toString().trim().equals("") ?
                        "" : txtComplements.getText().toString().trim());
                // "---------------" is the entry meaning no bis/ter, and it is stored as an empty
                // string.
                String bisTer = (!spBisTerReleve.getSelectedItem().toString().equals("---------------") ?
                        spBisTerReleve.getSelectedItem().toString() : "");
                String numero = (txtNbRueReleve.getText().toString().equals("") ? "" : txtNbRueReleve.getText().toString());

                //On recupere la commune selectionnée
                Ville ville = (Ville) spCommune.getSelectedItem();
                // Saved so the next onCreateView can restore this commune and street.
                Constants.VILLE = ville.getId();
                Constants.RUE = txtRueReleve.getText().toString();
                Constants.savePreferences();

                Item rueTemp = null;

                // la dernière rue de la liste portant ce libellé est retenue
                List<Item> rues = ListesV5.hRues.get(ville.getId());
                for (Item r: rues) {
                    if (r.getLibelle().equals(txtRueReleve.getText().toString())) {
                        rueTemp = r;
                    }
                }

                // rueTemp stays null when no label in the chosen commune equals the text exactly
                // and case-sensitively, e.g. the same street typed in another case; the field is
                // then cleared.
                if (rueTemp == null) {
                    txtRueReleve.setError("Une erreur est survenue, veuillez saisir la rue à nouveau");

                    txtRueReleve.setText("");

                    txtRueReleve.requestFocus();
                    return;
                }

                //Creer une adresse
                AdresseReleve adresseReleve = new AdresseReleve(numero, rueTemp, ville, bisTer, complement);

                //Creer un relevé
                Releve releve = new Releve(dateReleve, motif, commentaire, natinf, adresseReleve);

                //On passe à la saisie du contrevenant
                Intent saisieContrevenant = new Intent(activity, SaisieContrevenantActivity.class);
                // The Releve goes to SaisieContrevenantActivity under the key "releve"; putExtra
                // accepts an object only as Serializable or Parcelable.
                saisieContrevenant.putExtra("releve", releve);
                activity.startActivity(saisieContrevenant);
            }
        });

        return view;
    }

    @Override
    public void changementDisponibilite(boolean estDisponible) {
        if (estDisponible) {
            Drawable bckDrawable = btnGps.getBackground();
            if (bckDrawable instanceof StateListDrawable) {
                StateListDrawable stateDrawable = (StateListDrawable) bckDrawable;
                DrawableContainer.DrawableContainerState dcs = (DrawableContainer.DrawableContainerState) stateDrawable.getConstantState();
                Drawable[] drawableItems = dcs.getChildren();

                // Same cast as in the button handler: the first state child must be a
                // GradientDrawable.
                GradientDrawable borderDrawable = (GradientDrawable) drawableItems[0];
                borderDrawable.setStroke(MobileToolkit.dpToPx(activity, 2), ContextCompat.getColor(activity, R.color.colorPrimaryDark));
                borderDrawable.setColor(ContextCompat.getColor(activity, R.color.colorPrimary));
            }
        } else {
            MobileToolkit.boutonNoirEtBlanc(activity, btnGps);
        }
    }
}
