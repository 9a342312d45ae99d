/*
 * Lets the agent draw damage marks on the front and rear pictures of the impound form, one side at
 * a time, and writes each side back into BlockData.ficheDescriptiveFourriere. The field bAvant
 * records which side is on screen, and sauvegardeImage relies on it to pick the setter. Because
 * afficheImage overwrites bAvant, every save has to happen before the next afficheImage call.
 * Leaving by Suivant, switching sides, or the system saving state all store the current drawing.
 * Effacer reloads the unmarked original picture.
 */
package com.telroren.logipol.android.activites;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.traitement.BaseActivityV5;
import com.telroren.logipol.android.util.DrawView;
import com.telroren.logipol.mobile.R;

/**
 * Etat du véhicule de la fiche descriptive fourrière : l'agent entoure les dommages sur les images
 * avant et arrière du véhicule, enregistrées dans BlockData.ficheDescriptiveFourriere, avant la
 * partie 2 (observations).
 */
public class FicheDescriptiveEtatVehiculeActivity extends BaseActivityV5 {

    private Toolbar toolbar;
    private DrawView drawView;
    private RadioButton btnAvant;
    private Button btnAnnuler;
    private Button btnEffacer;
    private Button btnSuivant;

    /**
     * true quand l'image affichée est celle de l'avant
     */
    private boolean bAvant = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fiche_descriptive_etat_vehicule);

        // Layout elements
        toolbar = findViewById(com.telroren.logipol.android.R.id.toolbar);
        drawView = findViewById(R.id.draw_view);
        btnAvant = findViewById(R.id.btn_avant);
        btnAnnuler = findViewById(R.id.btn_annuler);
        btnEffacer = findViewById(R.id.btn_effacer);
        btnSuivant = findViewById(R.id.btn_suivant);

        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The screen opens on the front side, which matches the initial value of bAvant, using
        // whatever front image the form already holds, earlier marks included.
        afficheImage(true, BlockData.ficheDescriptiveFourriere.getVoitureAvant());

        // Avant / Arrière : l'image quittée est enregistrée dans la fiche avant d'afficher l'autre
        btnAvant.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The save runs first while bAvant still names the side being left. For example,
                // moving from front to rear: bAvant is true, so the drawn front bitmap goes to
                // setVoitureAvant, and only then does afficheImage set bAvant to false.
                sauvegardeImage();
                afficheImage(isChecked, isChecked ? BlockData.ficheDescriptiveFourriere.getVoitureAvant()
                        : BlockData.ficheDescriptiveFourriere.getVoitureArriere());
            }
        });

        btnAnnuler.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the DrawView is affected; the form keeps its previous image until the next
                // save.
                drawView.resetLastPath();
            }
        });

        // Effacer repart de l'image reçue du serveur, sans aucun trait
        btnEffacer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FicheDescriptiveEtatVehiculeActivity.this);
                builder.setMessage("Effacer tous les traits de l'image ?");
                builder.setIcon(ContextCompat.getDrawable(getApplicationContext(), android.R.drawable.ic_dialog_info));
                builder.setCancelable(true);
                builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The form is not changed at this point. The unmarked original becomes the
                        // form's image only at the next sauvegardeImage.
                        afficheImage(bAvant, bAvant ? BlockData.ficheDescriptiveFourriere.getVoitureAvantOriginale()
                                : BlockData.ficheDescriptiveFourriere.getVoitureArriereOriginale());
                        dialog.cancel();
                    }
                });
                builder.setNegativeButton("Non", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
        });

        btnSuivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the side on screen is saved here; the other side was already stored when
                // the agent last switched away from it.
                sauvegardeImage();

                // Redirection
                Intent intent = new Intent(FicheDescriptiveEtatVehiculeActivity.this, FicheDescriptiveObservationsActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * This is the single place that changes bAvant. The same bitmap is given to DrawView both as
     * its working bitmap and as the displayed image.
     */
    private void afficheImage(boolean avant, Bitmap bitmap) {
        bAvant = avant;
        // Paths are cleared so strokes drawn on one side do not carry over onto the other picture.
        drawView.resetPaths();
        drawView.setBitmap(bitmap);
        drawView.setImageBitmap(bitmap);
    }

    /**
     * L'image affichée, traits compris, remplace celle de la fiche
     */
    private void sauvegardeImage() {
        // The side is chosen from bAvant, so this must run before afficheImage changes it.
        if (bAvant) {
            BlockData.ficheDescriptiveFourriere.setVoitureAvant(drawView.getBitmap());
        } else {
            BlockData.ficheDescriptiveFourriere.setVoitureArriere(drawView.getBitmap());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The drawing is stored in the shared form whenever the system saves state, so it outlives
        // the destruction of the activity.
        sauvegardeImage();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen; the item is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
