/*
 * Collects part 1 of the impound vehicle description form, with the layout and fields chosen by
 * the form's version, 1 or 2. All data lives in the shared static
 * BlockData.ficheDescriptiveFourriere. onCreate refills the widgets from it when a replay is in
 * progress. The VALIDE button checks the numeric fields, writes them back through setPart1V1 or
 * setPart1V2, and opens FicheDescriptiveEtatVehiculeActivity. Pressing back can discard the whole
 * form, which resets the shared object to null. When the version is neither 1 nor 2, no layout is
 * set and no listener is attached.
 */
package com.telroren.logipol.android.activites;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.objets.FicheDescriptiveFourriere;
import com.telroren.logipol.android.traitement.BaseActivityV5;
import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.android.util.ReconnaissanceVoixUtils;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.android.util.objets.Item;
import com.telroren.logipol.mobile.R;

/**
 * Activité permettant la gestion de la partie 1 de la fiche descriptive fourrière.
 * Gère deux versions de la fiche (1 et 2).
 */
public class FicheDescriptiveFourriereActivity extends BaseActivityV5 {

    /**
     * Kept as a field because setSupportActionBar needs it after lookup; set in either version
     * branch.
     */
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen cannot run without a form in progress, since its version picks the layout, so
        // it closes at once. The return stops the rest of onCreate from dereferencing null.
        if(BlockData.ficheDescriptiveFourriere == null) {
            finish();
            return;
        }

        /*
         * Versionning
         */
        if(BlockData.ficheDescriptiveFourriere.getVersionFiche() == 1){

            // Version 1 layout: general state, mileage, wheel count, GPS, car radio, other items
            // and six checkboxes.
            setContentView(R.layout.activity_fiche_descriptive_fourriere_v1);

            // Layout elements
            toolbar = findViewById(com.telroren.logipol.android.R.id.toolbar);
            final Spinner spEtatGeneral = findViewById(R.id.sp_etat);
            final EditText etKilometrage = findViewById(R.id.et_kilometrage);
            final EditText etGps = findViewById(R.id.et_systeme_gps);
            final EditText etAutoradio = findViewById(R.id.et_autoradio);
            final EditText etAutres = findViewById(R.id.et_autres);
            final EditText etRoues = findViewById(R.id.et_nb_roues);
            final CheckBox checkGalerie = findViewById(R.id.check_galerie);
            final CheckBox checkBatterie = findViewById(R.id.check_batterie);
            final CheckBox checkCles = findViewById(R.id.check_clés_contact);
            final CheckBox checkAssurance = findViewById(R.id.check_assurance);
            final CheckBox checkPortes = findViewById(R.id.check_portes);
            final CheckBox checkCoffre = findViewById(R.id.check_coffre);
            final Button btnValider = findViewById(R.id.btn_valide);

            // Toolbar & cie
            setSupportActionBar(toolbar);
            // getSupportActionBar() returns the toolbar just installed, so the up arrow shown here
            // is handled by onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            // Adaptateur liste déroulante
            final ArrayAdapter adapterEtatGeneral = new ArrayAdapter<Item>(this,
                    android.R.layout.simple_spinner_item,
                    ListesV5.listeEtatsVehiculeV1);
            // The adapter is shared by the spinner and the restore step below, which looks
            // positions up in it.
            adapterEtatGeneral.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            spEtatGeneral.setAdapter(adapterEtatGeneral);

            /*
             * Reprise des données si replay en cours
             */
            if(BlockData.ficheDescriptiveFourriere != null) {

                // ArrayAdapter.getPosition searches the list with equals, so the saved Item must
                // equal an entry of listeEtatsVehiculeV1 to be reselected.
                spEtatGeneral.setSelection(adapterEtatGeneral.getPosition(
                        BlockData.ficheDescriptiveFourriere.getEtat()));
                // Mileage and wheel count are numbers in the form and are shown as text. A stored
                // 0 shows as "0", not as an empty field.
                etKilometrage.setText(String.valueOf(BlockData.ficheDescriptiveFourriere.getKilometrage()));
                etGps.setText(BlockData.ficheDescriptiveFourriere.getSystemeGPS());
                etAutoradio.setText(BlockData.ficheDescriptiveFourriere.getAutoradio());
                etAutres.setText(BlockData.ficheDescriptiveFourriere.getAutres());
                etRoues.setText(String.valueOf(BlockData.ficheDescriptiveFourriere.getNbRoues()));
                checkGalerie.setChecked(BlockData.ficheDescriptiveFourriere.isbGalerie());
                checkBatterie.setChecked(BlockData.ficheDescriptiveFourriere.isbBatterie());
                checkCles.setChecked(BlockData.ficheDescriptiveFourriere.isbClesContact());
                checkAssurance.setChecked(BlockData.ficheDescriptiveFourriere.isbAssurance());
                checkPortes.setChecked(BlockData.ficheDescriptiveFourriere.isbPortes());
                checkCoffre.setChecked(BlockData.ficheDescriptiveFourriere.isbCoffre());
            }

            /*
             * Listener bouton VALIDE
             */
            btnValider.setOnClickListener(new View.OnClickListener(){
                // Reads and checks every field before the shared form is touched, so an invalid
                // field leaves the stored data unchanged.
                @Override
                public void onClick(View view) {

                    // Etat général
                    Item etatGeneral = (Item) spEtatGeneral.getSelectedItem();
                    // getSelectedItem() is null when the spinner has no selection. The shown row
                    // is turned red with a prompt text instead, and nothing is saved.
                    if(etatGeneral == null){
                        TextView errorText = (TextView)spEtatGeneral.getSelectedView();
                        errorText.setError("");
                        errorText.setTextColor(Color.RED);//just to highlight that this is an error
                        errorText.setText("> Sélectionner <");//changes the selected item text to this
                        return;
                    }

                    // Kilométrage
                    String strKilometrage = etKilometrage.getText().toString().trim();
                    // An empty mileage is stored as 0, so Long.parseLong below always gets digits.
                    // For example, "" becomes 0L. Text refused by V5Toolkit.isStringNumeric, such
                    // as "12a", puts an error on the field and stops the save.
                    if(strKilometrage.equals("")){
                        strKilometrage = "0";
                    }else{
                        if(!V5Toolkit.isStringNumeric(strKilometrage)){
                            etKilometrage.setError("Le champ doit contenir un nombre");
                            etKilometrage.requestFocus();
                            return;
                        }
                    }

                    // Nombre de roues
                    String strNbRoues = etRoues.getText().toString().trim();
                    // Same rule as mileage, but the value is parsed as an int. An empty field
                    // becomes "0", so Integer.parseInt never receives an empty string.
                    if(!strNbRoues.equals("")){
                        if(!V5Toolkit.isStringNumeric(strNbRoues)){
                            etRoues.setError("Le champ doit contenir un nombre");
                            etRoues.requestFocus();
                            return;
                        }
                    }else{
                        // Valeur numérique nécessaire
                        strNbRoues = "0";
                    }

                    // Système GPS
                    String strGPS = etGps.getText().toString().trim();
                    // Autoradio
                    String strAutoradio = etAutoradio.getText().toString().trim();
                    // Autres
                    String strAutres = etAutres.getText().toString().trim();
                    // Galerie
                    boolean checkValueGalerie = checkGalerie.isChecked();
                    // Batterie
                    boolean checkValueBatterie = checkBatterie.isChecked();
                    // Clés sur contact
                    boolean checkValueCles = checkCles.isChecked();
                    // Assurance
                    boolean checkValueAssurance = checkAssurance.isChecked();
                    // Portes
                    boolean checkValuePortes = checkPortes.isChecked();
                    // Coffre
                    boolean checkValueCoffre = checkCoffre.isChecked();

                    // Alimentation de la classe
                    if(BlockData.ficheDescriptiveFourriere == null) BlockData.ficheDescriptiveFourriere = new FicheDescriptiveFourriere();
                    // The arguments are positional: state, mileage, GPS, car radio, others, the
                    // six checkbox values, then wheel count last. Keep this order in step with
                    // setPart1V1's parameters.
                    BlockData.ficheDescriptiveFourriere.setPart1V1(etatGeneral, Long.parseLong(strKilometrage), strGPS, strAutoradio,
                            strAutres, checkValueGalerie, checkValueBatterie, checkValueCles, checkValueAssurance, checkValuePortes,
                            checkValueCoffre, Integer.parseInt(strNbRoues));

                    // Redirection
                    Intent intent = new Intent(FicheDescriptiveFourriereActivity.this,
                            FicheDescriptiveEtatVehiculeActivity.class);
                    // This activity is not finished, so back from the next screen returns here
                    // with the widgets still filled.
                    startActivity(intent);
                }
            });

            /*
             * VERSION 2
             */
        }else if(BlockData.ficheDescriptiveFourriere.getVersionFiche() == 2){

            // Version 2 layout: a general state spinner controlling two detail panels, damage
            // checkboxes, visible objects with voice input, removed equipment and an antenna
            // count.
            setContentView(R.layout.activity_fiche_descriptive_fourriere_v2);

            // Layout elements
            toolbar = findViewById(com.telroren.logipol.android.R.id.toolbar);
            final Spinner spEtatGeneral = findViewById(R.id.sp_etat);
            // Shown only for state id "1" (degraded). layoutEtatDommagesGraves below is shown only
            // for id "2" (serious damage).
            final LinearLayout layoutEtatDegrade = findViewById(R.id.layout_etat_degrade);
            final CheckBox checkDefautCt = findViewById(R.id.check_defaut_ct);
            final CheckBox checkReparations = findViewById(R.id.check_reparations);
            final LinearLayout layoutEtatDommagesGraves = findViewById(R.id.layout_etat_dommages_graves);
            final CheckBox checkPneumatiques = findViewById(R.id.check_pneumatiques);
            final CheckBox checkOrganesCommandes = findViewById(R.id.check_organes_commande);
            final CheckBox checkChassis = findViewById(R.id.check_chassis);
            final CheckBox checkBrule = findViewById(R.id.check_brule);
            final CheckBox checkImmerge = findViewById(R.id.check_immerge);
            final CheckBox checkDefautTechniques = findViewById(R.id.check_defaut_techniques);
            final CheckBox checkMoteur = findViewById(R.id.check_moteur);
            final CheckBox checkNonIdentifiable = findViewById(R.id.check_non_identifiable);
            final EditText etObjetsVisibles = findViewById(R.id.et_objets_visibles);
            // The toggle button and progress bar are handed to ReconnaissanceVoixUtils together
            // with etObjetsVisibles further down.
            final ImageButton toggleButton = findViewById(R.id.toggleButton1);//Activation reconnaissance vocale
            final ProgressBar progressBar = findViewById(R.id.progressBar1);//Activation reconnaissance vocale
            final CheckBox checkAutoradio = findViewById(R.id.check_autoradio);
            final CheckBox checkTel = findViewById(R.id.check_tel);
            final CheckBox checkCb = findViewById(R.id.check_cb);
            final CheckBox checkPortes = findViewById(R.id.check_portes);
            final CheckBox checkCoffre = findViewById(R.id.check_coffre);
            final EditText etAntennes = findViewById(R.id.et_nb_antennes);
            final Button btnValider = findViewById(R.id.btn_valide);

            // Toolbar & cie
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            // Adaptateur liste déroulante
            final ArrayAdapter adapterEtatGeneral = new ArrayAdapter<Item>(this,
                    android.R.layout.simple_spinner_item,
                    ListesV5.listeEtatsVehiculeV2);
            // Same adapter setup as version 1, but over listeEtatsVehiculeV2. The restore step
            // below selects by index, so ids "0", "1" and "2" must sit at positions 0, 1 and 2 of
            // that list.
            adapterEtatGeneral.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item);
            spEtatGeneral.setAdapter(adapterEtatGeneral);

            /*
             * Reprise des données si replay en cours
             */
            if(BlockData.ficheDescriptiveFourriere != null) {

                // A null state or id "0" counts as good: both panels are hidden and position 0 is
                // selected. Id "1" selects position 1 and shows the degraded panel. Id "2" selects
                // position 2 and shows the serious damage panel. Any other id leaves the selection
                // and panels as the layout defines them.
                if(BlockData.ficheDescriptiveFourriere.getEtat() != null &&
                        !BlockData.ficheDescriptiveFourriere.getEtat().getId().equals("0")) {//Bon
                    if(BlockData.ficheDescriptiveFourriere.getEtat().getId().equals("1")){//Dégradé
                        layoutEtatDegrade.setVisibility(View.VISIBLE);
                        layoutEtatDommagesGraves.setVisibility(View.GONE);
                        spEtatGeneral.setSelection(1);
                    }else if(BlockData.ficheDescriptiveFourriere.getEtat().getId().equals("2")){//Dommages graves
                        layoutEtatDegrade.setVisibility(View.GONE);
                        layoutEtatDommagesGraves.setVisibility(View.VISIBLE);
                        spEtatGeneral.setSelection(2);
                    }
                }else{//ID = 0
                    layoutEtatDegrade.setVisibility(View.GONE);
                    layoutEtatDommagesGraves.setVisibility(View.GONE);
                    spEtatGeneral.setSelection(0);
                }
                // Défaut CT
                checkDefautCt.setChecked(BlockData.ficheDescriptiveFourriere.isbDefautCt());
                // Réparations
                checkReparations.setChecked(BlockData.ficheDescriptiveFourriere.isbReparations());
                // Pneumatiques
                checkPneumatiques.setChecked(BlockData.ficheDescriptiveFourriere.isbPneumatiques());
                // Organes de commandes
                checkOrganesCommandes.setChecked(BlockData.ficheDescriptiveFourriere.isbOrganesCommandes());
                // Chassis
                checkChassis.setChecked(BlockData.ficheDescriptiveFourriere.isbChassis());
                // Brulé
                checkBrule.setChecked(BlockData.ficheDescriptiveFourriere.isbBrule());
                // Immergé
                checkImmerge.setChecked(BlockData.ficheDescriptiveFourriere.isbImmerge());
                // Défauts techniques
                checkDefautTechniques.setChecked(BlockData.ficheDescriptiveFourriere.isbDefautsTechniques());
                // Moteur
                checkMoteur.setChecked(BlockData.ficheDescriptiveFourriere.isbMoteur());
                // Non indentifiable
                checkNonIdentifiable.setChecked(BlockData.ficheDescriptiveFourriere.isbNonIndentifiable());
                // Objets visibles
                etObjetsVisibles.setText(BlockData.ficheDescriptiveFourriere.getObjetsVisibles());
                // Autoradio retiré
                checkAutoradio.setChecked(BlockData.ficheDescriptiveFourriere.isbAutoradio());
                // Téléphone retiré
                checkTel.setChecked(BlockData.ficheDescriptiveFourriere.isbTelephone());
                // CB Retiré
                checkCb.setChecked(BlockData.ficheDescriptiveFourriere.isbCb());
                // Portes non fermées
                checkPortes.setChecked(BlockData.ficheDescriptiveFourriere.isbPortes());
                // Coffre non fermé
                checkCoffre.setChecked(BlockData.ficheDescriptiveFourriere.isbCoffre());
                // Nb antennes retirées
                etAntennes.setText(String.valueOf(BlockData.ficheDescriptiveFourriere.getNbAntennes()));
            }

            // Liste déroulant état général
            spEtatGeneral.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Keeps the panels in step with the spinner. Only one panel is visible at a time,
                // and neither is visible for "0". Hiding a panel does not clear its checkboxes, so
                // their values are still saved on validation.
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                    Item itemEtat = (Item) spEtatGeneral.getSelectedItem();
                    if(itemEtat.getId().equals("0")){//Bon
                        layoutEtatDegrade.setVisibility(View.GONE);
                        layoutEtatDommagesGraves.setVisibility(View.GONE);
                    }else if(itemEtat.getId().equals("1")){//Dégradé
                        layoutEtatDegrade.setVisibility(View.VISIBLE);
                        layoutEtatDommagesGraves.setVisibility(View.GONE);
                    }else if(itemEtat.getId().equals("2")){//Dommages graves
                        layoutEtatDegrade.setVisibility(View.GONE);
                        layoutEtatDommagesGraves.setVisibility(View.VISIBLE);
                    }
                }

                // Left empty: with no selection the panels keep their last visibility.
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            /*
             * Reconnaissance vocale
             */
            // Listener touch sur le EditText
            etObjetsVisibles.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // While a finger is down on the multi-line field, the parent is asked not to
                    // intercept the touch, so the field can scroll its own text. The request is
                    // released on ACTION_UP so the parent scrolls normally again.
                    if (view.getId() == R.id.et_objets_visibles) {
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        switch (motionEvent.getAction() & MotionEvent.ACTION_MASK){
                            case MotionEvent.ACTION_UP:
                                view.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                    }
                    // Returning false lets the EditText still handle the touch itself (focus,
                    // cursor, text scrolling).
                    return false;
                }
            });
            // Utilitaire reconnaissance
            new ReconnaissanceVoixUtils(FicheDescriptiveFourriereActivity.this,
                    etObjetsVisibles, toggleButton, progressBar);

            /*
             * Listener VALIDE
             */
            btnValider.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {

                    // Etat général
                    Item etatGeneral = (Item) spEtatGeneral.getSelectedItem();
                    // Same empty-selection handling as version 1. The spinner text is marked red
                    // and the save is abandoned.
                    if(etatGeneral == null){
                        TextView errorText = (TextView)spEtatGeneral.getSelectedView();
                        errorText.setError("");
                        errorText.setTextColor(Color.RED);//just to highlight that this is an error
                        errorText.setText("> Sélectionner <");//changes the selected item text to this
                        return;
                    }

                    // Nombre d'antennes
                    String strNbAntennes = etAntennes.getText().toString().trim();
                    // An empty antenna count becomes "0" for Integer.parseInt. Non-numeric text
                    // per V5Toolkit.isStringNumeric sets an error on the field, focuses it and
                    // stops the save.
                    if(strNbAntennes.equals("")){
                        strNbAntennes = "0";
                    }else{
                        if(!V5Toolkit.isStringNumeric(strNbAntennes)){
                            etAntennes.setError("Le champ doit contenir un chiffre");
                            etAntennes.requestFocus();
                            return;
                        }
                    }
                    // Téléphone
                    boolean checkTelephone = checkTel.isChecked();

                    // Pneumatiques
                    boolean checkPneumatiquesValue = checkPneumatiques.isChecked();

                    // Chassis
                    boolean checkChassisValue = checkChassis.isChecked();

                    // Moteur
                    boolean checkMoteurValue = checkMoteur.isChecked();

                    // Organes de commandes
                    boolean checkOrganesCommandesValue= checkOrganesCommandes.isChecked();

                    // Brulé
                    boolean checkBruleValue = checkBrule.isChecked();

                    // Immergé
                    boolean checkImmergeValue= checkImmerge.isChecked();

                    // Réparations
                    boolean checkReparationsValue= checkReparations.isChecked();

                    // DEfauts techniques
                    boolean checkDefautstechniquesValue = checkDefautTechniques.isChecked();

                    // Défaut CT
                    boolean checkDefautCtValue = checkDefautCt.isChecked();

                    // Non identifiable
                    boolean checkNonIdentifiableValue = checkNonIdentifiable.isChecked();

                    // Autoradio
                    boolean checkAutoradioValue = checkAutoradio.isChecked();

                    // Objets visibles
                    String strObsEtatVehicule = etObjetsVisibles.getText().toString().trim();

                    // Portes
                    boolean checkPortesValue = checkPortes.isChecked();

                    // Coffre
                    boolean checkCoffreValue = checkCoffre.isChecked();

                    // CB
                    boolean checkCBValue = checkCb.isChecked();

                    // Alimentation de la classe
                    if(BlockData.ficheDescriptiveFourriere == null) BlockData.ficheDescriptiveFourriere = new FicheDescriptiveFourriere();
                    // The parameter order differs from the order the values are read above. Car
                    // radio, telephone and tyres come first, and the antenna count comes after the
                    // visible-objects text. Match each argument to setPart1V2's signature when
                    // editing.
                    BlockData.ficheDescriptiveFourriere.setPart1V2(etatGeneral,  checkAutoradioValue, checkTelephone, checkPneumatiquesValue, checkChassisValue,
                            checkMoteurValue, checkOrganesCommandesValue, checkBruleValue, checkReparationsValue, checkImmergeValue,
                            checkDefautstechniquesValue, checkDefautCtValue, checkNonIdentifiableValue, strObsEtatVehicule, Integer.parseInt(strNbAntennes),
                            checkPortesValue, checkCoffreValue, checkCBValue);

                    // Redirection
                    Intent intent = new Intent(FicheDescriptiveFourriereActivity.this,
                            FicheDescriptiveEtatVehiculeActivity.class);
                    // Both versions lead to the same next screen. This activity stays on the back
                    // stack.
                    startActivity(intent);
                }
            });
        }

    }


    /**
     * Handles the toolbar up arrow enabled in onCreate. Other items go straight to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The up arrow closes the screen without the confirmation that back shows, and leaves
            // the shared form intact.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back with a form in progress asks for confirmation, because accepting discards everything
     * entered so far. With no form, back behaves normally.
     */
    @Override
    public void onBackPressed(){//supprime la saisie en cours

        if(BlockData.ficheDescriptiveFourriere!= null){

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Annuler la saisie en cours ?");
            builder.setIcon(ContextCompat.getDrawable(getApplicationContext(), android.R.drawable.ic_dialog_info));
            // Cancelable: tapping outside or pressing back dismisses the dialog without
            // discarding, the same as "Non".
            builder.setCancelable(true);
            builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Nulling the shared object drops the whole form, not just this part. finish()
                    // then closes the screen.
                    BlockData.ficheDescriptiveFourriere = null;
                    dialog.cancel();
                    finish();
                }
            });

            // "Non" only closes the dialog. The screen and form stay as they are.
            builder.setNegativeButton("Non",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        }else{
            // No form in progress, so default back handling applies.
            super.onBackPressed();
        }
    }
}
