/*
 * Collects the pound's hand-drawn signature and the time it was last touched, for the descriptive
 * sheet held in BlockData.ficheDescriptiveFourriere. onCreate wires the toolbar and three buttons,
 * then posts the creation of a drawing surface inside rlSignatureFourriere, over the stored pound
 * signature. Touches on that area refresh dateSignature; reload clears the date and rebuilds the
 * surface over the original signature bitmap, and pivot turns the layout by 180 degrees. Validate
 * stores the snapshot and the date in the sheet, then opens the agent or the driver signature
 * screen depending on the sheet version. onSaveInstanceState stores only the snapshot.
 */
package com.telroren.logipol.android.activites;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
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

import java.util.Date;

public class FicheDescriptiveSignatureFourriereActivity extends BaseActivityV5 {

    private Toolbar toolbar;
    private RelativeLayout rootLSignatureFourriere;
    private RelativeLayout rlSignatureFourriere;
    private ImageButton btnReload;
    private Button btnPivoterEcran;
    private Button btnValider;
    /**
     * Surface most recently built by activeDessin; null until the runnable posted in onCreate
     * runs, so validate and onSaveInstanceState check it first.
     */
    private View drawingViewFourriere;
    /**
     * Time of the latest touch on the signature area; starts null, is reset by the reload
     * confirmation and is copied into the sheet on validation.
     */
    private Date dateSignature = null;
    /**
     * True while the root layout is turned 180 degrees; the pivot button flips it and validation
     * clears it.
     */
    boolean isRotated = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fiche_descriptive_signature_fourriere);

        toolbar = (Toolbar) findViewById(com.telroren.logipol.android.R.id.toolbar);
        rootLSignatureFourriere = (RelativeLayout) findViewById(R.id.root_layout_signature_fourriere);
        rlSignatureFourriere    = (RelativeLayout) findViewById(R.id.layout_signature_fourriere);
        btnReload               = (ImageButton) findViewById(R.id.btn_reload);
        btnPivoterEcran         = (Button) findViewById(R.id.btn_pivoter_ecran);
        btnValider              = (Button) findViewById(R.id.btn_valide);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        btnReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(FicheDescriptiveSignatureFourriereActivity.this);
                builder.setMessage("R\u00e9initialiser la signature ?");
                builder.setIcon(ContextCompat.getDrawable(getApplicationContext(), android.R.drawable.ic_dialog_info));
                builder.setCancelable(true);
                builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The date is cleared together with the rebuild, so unless the area is
                        // touched again, validation stores a null date.
                        dateSignature = null;
                        // Posted so the rebuild runs on the UI thread after the dialog click
                        // returns; the background is the original pound signature, not the last
                        // validated one.
                        rlSignatureFourriere.post(new Runnable() {
                            @Override
                            public void run() {
                                drawingViewFourriere = activeDessin(rlSignatureFourriere, BlockData.ficheDescriptiveFourriere.getSignatureFourriereOriginale());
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
                // Each press toggles between 0 and 180 degrees, and requestLayout asks for a fresh
                // layout pass after the change.
                if (isRotated) {
                    rootLSignatureFourriere.setRotation(0);
                    rootLSignatureFourriere.requestLayout();
                    isRotated = false;
                } else {
                    rootLSignatureFourriere.setRotation(180);
                    rootLSignatureFourriere.requestLayout();
                    isRotated = true;
                }
            }
        });
        btnValider.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rotation goes back to 0 before the capture, and isRotated is cleared with it.
                if (isRotated) {
                    rootLSignatureFourriere.setRotation(0);
                    isRotated = false;
                }
                if(drawingViewFourriere != null) {
                    // Snapshot at the view's current size, replacing the pound signature the sheet
                    // held.
                    Bitmap bitmap = PhotoToolkit.loadBitmapFromView(drawingViewFourriere, drawingViewFourriere.getWidth(), drawingViewFourriere.getHeight());
                    BlockData.ficheDescriptiveFourriere.setSignatureFourriere(bitmap);
                    // The date is written whenever a surface exists, even when it is null because
                    // nothing was touched since opening or resetting.
                    BlockData.ficheDescriptiveFourriere.setDateSignatureFourriere(dateSignature);
                }
                // Version 1 goes straight to the agent screen, version 2 to the driver screen
                // first; any other version leaves the user on this screen.
                if(BlockData.ficheDescriptiveFourriere.getVersionFiche() == 1) {
                    Intent i = new Intent(FicheDescriptiveSignatureFourriereActivity.this, FicheDescriptiveSignatureAgentActivity.class);
                    startActivity(i);
                } else if (BlockData.ficheDescriptiveFourriere.getVersionFiche() == 2) {
                    Intent i = new Intent(FicheDescriptiveSignatureFourriereActivity.this, FicheDescriptiveSignatureConducteurActivity.class);
                    startActivity(i);
                }
            }
        });

        // Posting defers the first build until after onCreate; a null stored signature leaves the
        // surface without a background and rlDraw at its layout height.
        rlSignatureFourriere.post(new Runnable() {
            @Override
            public void run() {
                drawingViewFourriere = activeDessin(rlSignatureFourriere, BlockData.ficheDescriptiveFourriere.getSignatureFourriere());
            }
        });
    }

    /**
     * Adds a new SketchSheetView, built with R.color.blackText and 10, filling rlDraw's width,
     * raises rlDraw above its siblings and installs the touch listener that records the signing
     * time. A non-null bitmap becomes the background and rlDraw is resized to keep that bitmap's
     * aspect ratio at full screen width.
     */
    private View activeDessin(RelativeLayout rlDraw, Bitmap bitmapFond){
        View drawView = new SketchSheetView(this, rlDraw, R.color.blackText, 10);
        rlDraw.addView(drawView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rlDraw.bringToFront();
        // setOnTouchListener replaces any listener set by an earlier call, so rebuilding after a
        // reset leaves a single listener on rlDraw.
        rlDraw.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dateSignature = new Date();
                // Returning false leaves the event unconsumed, so the layout's normal touch
                // handling still runs after the time is recorded.
                return false;
            }
        });

        if(bitmapFond != null){
            drawView.setBackground(new BitmapDrawable(getResources(), bitmapFond));
            // Double arithmetic avoids integer division; e.g. a 600x300 bitmap on a 720-pixel-wide
            // screen gives 300 / 600 * 720 = 360 pixels.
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
        // Only the bitmap is stored here; the signing date reaches the sheet only through the
        // validate button.
        if (drawingViewFourriere != null) {
            Bitmap bmpSignatureFourriere = PhotoToolkit.loadBitmapFromView(drawingViewFourriere, drawingViewFourriere.getWidth(), drawingViewFourriere.getHeight());
            BlockData.ficheDescriptiveFourriere.setSignatureFourriere(bmpSignatureFourriere);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow simply closes this screen, returning to whichever activity
        // started it.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
