/*
 * Reads text through the back camera, keeps the strings that PlaqueUtil.checkPlaqueScan accepts
 * and lets the user pick one of them. onCreate styles the views, chooses the list direction from
 * the orientation, restores earlier detections and then calls startCameraSource. That method
 * builds a CameraSource backed by a TextRecognizer, and the camera only starts once the surface
 * exists and the CAMERA permission is held. Each batch of text blocks is posted to the UI thread,
 * cleaned, checked against the FPS or PVE table and merged into listeDetectionsPertinente. That
 * list is shared by the detection callback, onResume and onSaveInstanceState, and at most its
 * first three entries are shown and saved.
 */
package com.telroren.logipol.android.util.scanPlaque;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telroren.logipol.android.R;
import com.telroren.logipol.android.util.ColorResources;
import com.telroren.logipol.android.util.MobileToolkit;
import com.telroren.logipol.android.util.PlaqueUtil;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScanActivity extends AppCompatActivity {

    private static final String TAG = "LOGIPOL_SCAN";

    /**
     * Bundle key for a flag that onSaveInstanceState always sets; onCreate restores the list and
     * scroll state only when the flag is true.
     */
    private static String FROM_ORIENTATION = "FROM_ORIENTATION";

    /**
     * Bundle key holding the saved detections, at most three of them.
     */
    private static String KEY_L_DETECTIONS = "KEY_L_DETECTIONS";

    /**
     * Bundle key for the saved scroll state of the RecyclerView's layout manager.
     */
    private static final String POS_RECYCLER_LAYOUT = "positionRV";

    private RecyclerView rv;
    private SurfaceView mCameraView;
    private Button btnRetour;
    private View barre;
    private RelativeLayout layoutScan;
    private LinearLayoutManager layoutManager;

    private CameraSource mCameraSource;

    /**
     * Detections in first-seen order. The recognizer callback changes it only inside rv.post, so
     * all access happens on the main thread. onCreate replaces it with the restored list.
     */
    private List<ScanItem> listeDetectionsPertinente = new ArrayList<>();

    /**
     * Request code used both when asking for CAMERA and when matching the answer in
     * onRequestPermissionsResult, so the two must stay equal.
     */
    private int requestPermissionID = 0;

    /**
     * Holds the first fully visible row while the adapter is swapped, and is reset to 0 after each
     * swap.
     */
    private int iPositionRV = 0;

    /**
     * Selects TAB_PLAQUES_FPS instead of TAB_PLAQUES_PVE, and storing values without
     * normalisation.
     */
    private boolean bForFPS = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        layoutScan = findViewById(R.id.layout_scan);
        barre = findViewById(R.id.barre);
        mCameraView = findViewById(R.id.surfaceView);
        rv = findViewById(R.id.rv);
        btnRetour = findViewById(R.id.btn_retour);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Only the presence of the "forFPS" extra counts, not its value.
        if(getIntent().hasExtra("forFPS")) {
            bForFPS = true;
        }

        // The scan frame gets a 4 dp border in the primary colour only when its background is a
        // GradientDrawable; other backgrounds are left as they are.
        Drawable layoutColor = layoutScan.getBackground();
        if (layoutColor instanceof GradientDrawable) {
            ((GradientDrawable) layoutColor).setStroke(MobileToolkit.dpToPx(this, 4), ColorResources.colorPrimary);
        }

        // Barre

        barre.setBackgroundColor(ColorResources.colorAccent);

        // Bouton retour

        Drawable boutonColor = btnRetour.getBackground();
        // Recolours the first state of the button's state list with a 2 dp dark stroke and a
        // primary fill. Child 0 must exist and be a GradientDrawable, otherwise the cast throws.
        if (boutonColor instanceof StateListDrawable) {
            StateListDrawable stateListDrawable = (StateListDrawable) boutonColor;
            DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) stateListDrawable.getConstantState();
            Drawable[] children = drawableContainerState.getChildren();
            GradientDrawable gradientDrawable = (GradientDrawable) children[0];
            gradientDrawable.setStroke(MobileToolkit.dpToPx(this, 2), ColorResources.colorPrimaryDark);
            gradientDrawable.setColor(ColorResources.colorPrimary);
        }

        btnRetour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Landscape stacks the results vertically; portrait lays them out in a horizontal row.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            rv.setLayoutManager(layoutManager);
        } else {
            layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            rv.setLayoutManager(layoutManager);
        }

        if (savedInstanceState != null) {
            if(savedInstanceState.getBoolean(FROM_ORIENTATION, false)) {
                listeDetectionsPertinente = savedInstanceState.getParcelableArrayList(KEY_L_DETECTIONS);
                savedInstanceState.remove(FROM_ORIENTATION);

                Parcelable savedRecyclerLayoutState = savedInstanceState.getParcelable(POS_RECYCLER_LAYOUT);
                // This must run after setLayoutManager above, because the saved state belongs to
                // the layout manager.
                rv.getLayoutManager().onRestoreInstanceState(savedRecyclerLayoutState);
            }
        }

        // Runs on every creation, including after a rotation, so a new recognizer and camera
        // source are built each time.
        startCameraSource();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Binds the whole list here, not the three-item cap used after a detection. A restored
        // list already holds three entries or fewer.
        if(listeDetectionsPertinente.size() > 0) {
            ScanAdapter scanAdapter = new ScanAdapter(ScanActivity.this, listeDetectionsPertinente);
            rv.setAdapter(scanAdapter);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts the camera only when all of these hold: this activity's request code, a grant, an
        // existing camera source and a surface that is already valid. The camera source is null
        // when the recognizer was not operational. If the surface is not ready yet, surfaceCreated
        // starts the camera later.
        if (requestCode == requestPermissionID && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && mCameraSource != null && mCameraView.getHolder().getSurface().isValid()) {
            try {
                // Checks the grant again, so start only runs while CAMERA is held.
                if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    mCameraSource.start(mCameraView.getHolder());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the camera and its detector before the activity is destroyed.
        if (mCameraSource != null) {
            mCameraSource.release();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ArrayList<ScanItem> listeToSave = new ArrayList<>();
        // Saves only what can be displayed. With five detections, indices 0, 1 and 2 are written.
        // With three or fewer, the list itself is cast and written, which requires it to be an
        // ArrayList.
        if(listeDetectionsPertinente != null && listeDetectionsPertinente.size() > 3) {
            listeToSave.add(listeDetectionsPertinente.get(0));
            listeToSave.add(listeDetectionsPertinente.get(1));
            listeToSave.add(listeDetectionsPertinente.get(2));
        } else if (listeDetectionsPertinente != null) {
            listeToSave = (ArrayList<ScanItem>) listeDetectionsPertinente;
        }

        outState.putParcelableArrayList(KEY_L_DETECTIONS, listeToSave);
        // Always true, so any later onCreate that gets this bundle restores the list.
        outState.putBoolean(FROM_ORIENTATION, true);

        if(rv != null && rv.getLayoutManager() != null) {
            outState.putParcelable(POS_RECYCLER_LAYOUT,  rv.getLayoutManager().onSaveInstanceState());
        }
    }

    private void startCameraSource() {
        final TextRecognizer textRecognizer = new TextRecognizer.Builder(getApplicationContext()).build();

        // When the recognizer is not operational, the user is told and no camera source is built.
        // mCameraSource then stays null, and the permission callback skips starting it.
        if(!textRecognizer.isOperational()) {
            Toast.makeText(getApplicationContext(), "Le détecteur n'est pas encore prêt", Toast.LENGTH_LONG).show();
        }
        else {
            mCameraSource= new CameraSource.Builder(getApplicationContext(), textRecognizer)
                    .setFacing(CameraSource.CAMERA_FACING_BACK)
                    .setAutoFocusEnabled(true)
                    .build();

            // The camera can only start on an existing surface, so start waits for surfaceCreated.
            // If the permission is missing it is requested, and onRequestPermissionsResult starts
            // the camera instead.
            mCameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {
                    try {
                        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(ScanActivity.this, new String[]{Manifest.permission.CAMERA}, requestPermissionID);
                            return;
                        }
                        mCameraSource.start(mCameraView.getHolder());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) { }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                    // Stops frames when the surface goes away; the camera is released only in
                    // onDestroy.
                    mCameraSource.stop();
                }
            });

            textRecognizer.setProcessor(new Detector.Processor<TextBlock>() {
                @Override
                public void release() {  }

                @Override
                public void receiveDetections(Detector.Detections<TextBlock> detections) {
                    // Detections arrive off the main thread. Posting to rv keeps the shared list
                    // and the RecyclerView on the UI thread. A frame with no text blocks posts
                    // nothing.
                    final SparseArray<TextBlock> items = detections.getDetectedItems();
                    if(items.size() != 0) {
                        rv.post(new Runnable() {
                            @Override
                            public void run() {
                                StringBuilder strBuilder = new StringBuilder();
                                // Joins every text block of the frame, each followed by a newline.
                                for(int i = 0; i < items.size(); ++i) {
                                    TextBlock item = items.valueAt(i);
                                    strBuilder.append(item.getValue());
                                    strBuilder.append("\n");
                                }

                                // For example, the blocks "ab-12" and "cd 34o" give "AB12\nCD34Q".
                                // Spaces and dashes are removed and each O becomes Q, but the
                                // inner newline is kept.
                                String textTransforme = strBuilder.toString().trim().toUpperCase().replace(" ", "").replace("-", "").replace("O", "Q");

                                String texteScan;
                                if(bForFPS) {
                                    // A null result means no match in the chosen table, and then
                                    // the whole frame is ignored.
                                    texteScan = PlaqueUtil.checkPlaqueScan(PlaqueUtil.TAB_PLAQUES_FPS, textTransforme);
                                } else {
                                    texteScan = PlaqueUtil.checkPlaqueScan(PlaqueUtil.TAB_PLAQUES_PVE, textTransforme);
                                }

                                if(texteScan != null) {
                                    if(!bForFPS) {
                                        // Déclare que la plaque est française
                                        String plaqueNormalisee = PlaqueUtil.normalysePlaque(texteScan, "FRA");
                                        // The duplicate check uses the normalised form, so
                                        // repeated reads of one value land on one entry. A new
                                        // value is appended at the end with pertinence 1, and an
                                        // existing one is passed to augmenteScanItem.
                                        if (!MobileToolkit.listScanItemHas(listeDetectionsPertinente, plaqueNormalisee)) {
                                            listeDetectionsPertinente.add(new ScanItem(plaqueNormalisee));
                                        } else {
                                            MobileToolkit.augmenteScanItem(listeDetectionsPertinente, plaqueNormalisee);
                                        }
                                    }
                                    else {
                                        // FPS values are compared and stored exactly as
                                        // checkPlaqueScan returned them.
                                        if (!MobileToolkit.listScanItemHas(listeDetectionsPertinente, texteScan)) {
                                            listeDetectionsPertinente.add(new ScanItem(texteScan));
                                        } else {
                                            MobileToolkit.augmenteScanItem(listeDetectionsPertinente, texteScan);
                                        }
                                    }

                                    if(rv != null && rv.getLayoutManager() != null) {
                                        // Remembers the first fully visible row, because the
                                        // setAdapter call below resets the scroll.
                                        iPositionRV = ((LinearLayoutManager)rv.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                                    }

                                    ScanAdapter scanAdapter;
                                    // Only the first three entries, in insertion order, are shown;
                                    // later ones stay in the list but hidden. The copy keeps the
                                    // adapter from seeing later additions.
                                    if(listeDetectionsPertinente.size() > 3) {
                                        List<ScanItem> listeNew = new ArrayList<>();
                                        listeNew.add(listeDetectionsPertinente.get(0));
                                        listeNew.add(listeDetectionsPertinente.get(1));
                                        listeNew.add(listeDetectionsPertinente.get(2));
                                        scanAdapter = new ScanAdapter(ScanActivity.this, listeNew);
                                    } else {
                                        scanAdapter = new ScanAdapter(ScanActivity.this, listeDetectionsPertinente);
                                    }
                                    rv.setAdapter(scanAdapter);
                                    // Scrolls back to the row remembered before the adapter was
                                    // replaced.
                                    rv.getLayoutManager().scrollToPosition(iPositionRV);

                                    iPositionRV = 0;
                                }
                            }
                        });
                    }
                }
            });
        }
    }
}
