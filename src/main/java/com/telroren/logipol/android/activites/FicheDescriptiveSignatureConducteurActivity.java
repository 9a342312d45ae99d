/*
 * Collects the driver's hand-drawn signature for the descriptive sheet held in
 * BlockData.ficheDescriptiveFourriere. onCreate wires the toolbar and three buttons, then posts
 * the creation of a drawing surface inside rlSignatureConducteur, using the stored driver
 * signature as its background. Reload rebuilds the surface over the original signature bitmap,
 * pivot turns the whole layout by 180 degrees, and validate snapshots the drawing into the sheet
 * before opening the agent signature screen. onSaveInstanceState also snapshots the drawing, so a
 * signature in progress is written back to the shared sheet.
 */
package com.telroren.logipol.android.activites;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.traitement.BaseActivityV5;
import com.telroren.logipol.android.util.PhotoToolkit;
import com.telroren.logipol.android.util.SketchSheetView;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.mobile.R;

public class FicheDescriptiveSignatureConducteurActivity extends BaseActivityV5 {

    private Toolbar toolbar;
    private RelativeLayout rootLSignatureConducteur;
    private RelativeLayout rlSignatureConducteur;
    private ImageButton btnReload;
    private Button btnPivoterEcran;
    private Button btnValider;
    /**
     * Surface most recently built by activeDessin; it stays null until the runnable posted in
     * onCreate runs, which is why validate and onSaveInstanceState check it first.
     */
    private View drawingViewConducteur;
    /**
     * True while the root layout is turned 180 degrees; the pivot button flips it and validation
     * clears it.
     */
    boolean isRotated = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fiche_descriptive_signature_conducteur);

        toolbar = (Toolbar) findViewById(com.telroren.logipol.android.R.id.toolbar);
        rootLSignatureConducteur = (RelativeLayout) findViewById(R.id.root_layout_signature_conducteur);
        rlSignatureConducteur   = (RelativeLayout) findViewById(R.id.layout_signature_conducteur);
        btnReload               = (ImageButton) findViewById(R.id.btn_reload);
        btnPivoterEcran         = (Button) findViewById(R.id.btn_pivoter_ecran);
        btnValider              = (Button) findViewById(R.id.btn_valide);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FicheDescriptiveSignatureConducteurActivity.this);
                builder.setMessage("R\u00e9initialiser la signature ?");
                builder.setIcon(ContextCompat.getDrawable(getApplicationContext(), android.R.drawable.ic_dialog_info));
                builder.setCancelable(true);
                builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The rebuild is posted so it runs on the UI thread after the dialog click
                        // returns; its background is the original signature bitmap, not the one
                        // saved by the last validation.
                        rlSignatureConducteur.post(new Runnable() {
                            @Override
                            public void run() {
                                drawingViewConducteur = activeDessin(rlSignatureConducteur, BlockData.ficheDescriptiveFourriere.getSignatureConducteurOriginale());
                            }
                        });
                        dialog.cancel();
                    }
                });
                builder.setNegativeButton("Non", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();

            }
        });

        btnPivoterEcran.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press toggles between 0 and 180 degrees, so two presses bring the layout
                // back upright; requestLayout asks for a new layout pass after the change.
                if (isRotated) {
                    rootLSignatureConducteur.setRotation(0);
                    rootLSignatureConducteur.requestLayout();
                    isRotated = false;
                } else {
                    rootLSignatureConducteur.setRotation(180);
                    rootLSignatureConducteur.requestLayout();
                    isRotated = true;
                }
            }
        });
        btnValider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rotation goes back to 0 before the capture, and isRotated is cleared with it.
                if (isRotated) {
                    rootLSignatureConducteur.setRotation(0);
                    isRotated = false;
                }
                if(drawingViewConducteur != null) {
                    // The bitmap is taken at the view's current width and height and replaces
                    // whatever driver signature the sheet held.
                    Bitmap bitmap = PhotoToolkit.loadBitmapFromView(drawingViewConducteur, drawingViewConducteur.getWidth(), drawingViewConducteur.getHeight());
                    BlockData.ficheDescriptiveFourriere.setSignatureConducteur(bitmap);
                }
                // The agent signature screen is always next from here, whatever the sheet version.
                Intent i = new Intent(FicheDescriptiveSignatureConducteurActivity.this, FicheDescriptiveSignatureAgentActivity.class);
                startActivity(i);
            }
        });

        // Posting defers the first build until after onCreate; if the stored driver signature is
        // null the surface gets no background and rlDraw keeps its layout height.
        rlSignatureConducteur.post(new Runnable() {
            @Override
            public void run() {
                drawingViewConducteur = activeDessin(rlSignatureConducteur, BlockData.ficheDescriptiveFourriere.getSignatureConducteur());
            }
        });
    }

    /**
     * Adds a new SketchSheetView, built with R.color.blackText and 10, filling rlDraw's width, and
     * raises rlDraw above its siblings. A non-null bitmap becomes the view's background, and
     * rlDraw is resized so that bitmap keeps its aspect ratio at full screen width, centred
     * vertically.
     */
    private View activeDessin(RelativeLayout rlDraw, Bitmap bitmapFond){
        View drawView = new SketchSheetView(this, rlDraw, R.color.blackText, 10);
        rlDraw.addView(drawView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rlDraw.bringToFront();
        if(bitmapFond != null){
            drawView.setBackground(new BitmapDrawable(getResources(), bitmapFond));
            // The double casts avoid integer division, which would give 0 for any bitmap wider
            // than tall; e.g. an 800x400 bitmap on a 1080-pixel-wide screen gives 400 / 800 * 1080
            // = 540 pixels.
            int imgHeight = (int) ((double)bitmapFond.getHeight() / (double)bitmapFond.getWidth() * V5Toolkit.getScreenWidth(this));
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imgHeight);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            rlDraw.setLayoutParams(layoutParams);
        }
        drawView.setPadding(4, 4, 4, 4);
        return drawView;
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the current drawing into the sheet before the activity state is saved; nothing is
        // written if the surface was never built.
        if (drawingViewConducteur != null) {
            Bitmap bmpSignatureFourriere = PhotoToolkit.loadBitmapFromView(drawingViewConducteur, drawingViewConducteur.getWidth(), drawingViewConducteur.getHeight());
            BlockData.ficheDescriptiveFourriere.setSignatureConducteur(bmpSignatureFourriere);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow closes this screen rather than navigating to a parent activity.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
