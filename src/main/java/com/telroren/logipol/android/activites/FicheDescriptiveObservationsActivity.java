/*
 * Second part of the impound description form: night, rain and snow conditions plus free
 * observations, which can be entered by voice through ReconnaissanceVoixUtils. onCreate refills
 * the widgets from the shared BlockData.ficheDescriptiveFourriere. VALIDE writes them back with
 * setPart2 and opens FicheDescriptiveSignatureFourriereActivity.
 */
package com.telroren.logipol.android.activites;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.traitement.BaseActivityV5;
import com.telroren.logipol.android.util.ReconnaissanceVoixUtils;
import com.telroren.logipol.mobile.R;

public class FicheDescriptiveObservationsActivity extends BaseActivityV5 {

    private static final String TAG = "V5_FICHE_DESC_OBS";

    private Toolbar toolbar;

    /**
     * The widgets are fields because the click listener reads them after onCreate returns.
     */
    private CheckBox checkNuit;
    private CheckBox checkPluie;
    private CheckBox checkNeige;
    private EditText etObs;
    private ProgressBar progressBar;
    private ImageButton toggleButton;
    private Button btnValider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes BlockData.ficheDescriptiveFourriere is not null. It is dereferenced below with
        // no check and no early finish.
        setContentView(R.layout.activity_fiche_descriptive_obs);

        // Layout elements
        toolbar = findViewById(com.telroren.logipol.android.R.id.toolbar);
        checkNuit = findViewById(R.id.check_nuit);
        checkPluie = findViewById(R.id.check_pluie);
        checkNeige = findViewById(R.id.check_neige);
        etObs = findViewById(R.id.et_observations_fiche_descriptive);
        progressBar = findViewById(R.id.progressBar1);//Activation reconnaissance vocale
        toggleButton = findViewById(R.id.toggleButton1);//Activation reconnaissance vocale
        btnValider = findViewById(R.id.btn_valide);

        // Toolbar & cie
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        /************************************************************
         * Reprise des données si replay en cours
         ************************************************************/
        checkNuit.setChecked(BlockData.ficheDescriptiveFourriere.isbNuit());
        checkPluie.setChecked(BlockData.ficheDescriptiveFourriere.isbPluie());
        checkNeige.setChecked(BlockData.ficheDescriptiveFourriere.isbNeige());
        etObs.setText(BlockData.ficheDescriptiveFourriere.getObservations());

        /************************
         * Zone de saisie
         ***********************/
        // Listener touch sur le EditText
        etObs.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Keeps the parent from intercepting touches on the observations field until
                // ACTION_UP, so the multi-line text can scroll. Returning false leaves normal
                // EditText handling in place.
                if (view.getId() == R.id.et_observations_fiche_descriptive) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (motionEvent.getAction() & MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_UP:
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                return false;
            }
        });
        // Utilitaire reconnaissance
        new ReconnaissanceVoixUtils(FicheDescriptiveObservationsActivity.this,
                etObs, toggleButton, progressBar);

        /*
         * Listener VALIDE
         */
        btnValider.setOnClickListener(new View.OnClickListener(){

            // No field is validated here. The checkboxes are read as they are, and the
            // observations text is trimmed, so spaces alone become an empty string.
            @Override
            public void onClick(View view) {

                // Nuit
                boolean boolNuit = checkNuit.isChecked();

                // Pluie
                boolean boolPluie = checkPluie.isChecked();

                // Neige
                boolean boolNeige = checkNeige.isChecked();

                // Observations
                String strObsFichePlastron = etObs.getText().toString().trim();

                // Alimentation de la classe.
                BlockData.ficheDescriptiveFourriere.setPart2(boolNuit, boolPluie, boolNeige, strObsFichePlastron);

                // Redirection
                Intent i = new Intent(FicheDescriptiveObservationsActivity.this, FicheDescriptiveSignatureFourriereActivity.class);
                // This screen is not finished, so back from the signature screen returns here.
                startActivity(i);
            }

        });

    }


    /**
     * The up arrow simply finishes this screen, keeping the shared form. Other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
