/*
 * Reads text from the back camera with a Google Play services vision TextRecognizer, turns each
 * batch of detected text into a plate number, and lists each distinct valid plate in a horizontal
 * RecyclerView. onCreate restores the list and scroll state written by onSaveInstanceState and
 * then calls startCameraSource. The camera starts from the surface callback once camera permission
 * is held, or from onRequestPermissionsResult after a grant. Detection results are posted to the
 * RecyclerView, so listeDetections and the adapter are only touched on the UI thread. The camera
 * is stopped when the surface is destroyed and released in onDestroy.
 */
package com.telroren.logipol.android.activites;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telroren.logipol.android.adapters.ScanAdapter;
import com.telroren.logipol.android.traitement.BaseActivityV5;
import com.telroren.logipol.android.util.PlaqueUtil;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.mobile.R;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class ScanActivity extends BaseActivityV5 {

    private SurfaceView mCameraView;
    private RecyclerView rv;
    private CameraSource mCameraSource;

    /**
     * Plates shown in the list, in the order first detected and without duplicates; it is replaced
     * by the saved list when the activity is recreated.
     */
    private List<String> listeDetections = new ArrayList<>();

    // Permission
    private int requestPermissionID = 0;

    // Gestion des changements d'orientation
    private static String FROM_ORIENTATION = "FROM_ORIENTATION";
    private static String KEY_L_DETECTIONS = "KEY_L_DETECTIONS";

    private static final String POS_RECYCLER_LAYOUT = "positionRV";
    /**
     * Index of the first fully visible item, captured just before the adapter is replaced and
     * reset to 0 once it has been scrolled to.
     */
    private int iPositionRV = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        mCameraView = this.findViewById(R.id.surfaceView);
        rv = this.findViewById(R.id.rv);

        // Empêcher l'affichage du clavier
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Construction du recycler view
        LinearLayoutManager llm = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        rv.setLayoutManager(llm);

        // Gestion du changement d'orientation
        if (savedInstanceState != null && savedInstanceState.getBoolean(FROM_ORIENTATION, false)) {
            listeDetections = savedInstanceState.getStringArrayList(KEY_L_DETECTIONS);
            savedInstanceState.remove(FROM_ORIENTATION);

            // Récupération de la position du recycler view à passer en paramètre de la méthode "onRestoreInstanceState"
            Parcelable savedRecyclerLayoutState = savedInstanceState.getParcelable(POS_RECYCLER_LAYOUT);
            // Restores the saved scroll state on the layout manager before onResume sets an
            // adapter.
            rv.getLayoutManager().onRestoreInstanceState(savedRecyclerLayoutState);
        }

        startCameraSource();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // No adapter is set while the list is empty, so the RecyclerView stays blank until a plate
        // is found.
        if (listeDetections.size() > 0) {
            ScanAdapter adapter = new ScanAdapter(ScanActivity.this, listeDetections);
            rv.setAdapter(adapter);

            if (rv != null && rv.getLayoutManager() != null && rv.getAdapter() != null) {
                // Position 0 needs no scroll, and the index must exist: with 3 items, position 2
                // is scrolled to but position 3 is not.
                if (iPositionRV > 0 && rv.getAdapter().getItemCount() > iPositionRV) {
                    rv.getLayoutManager().scrollToPosition(iPositionRV);
                    iPositionRV = 0;
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Gestion des changements d'orientations
        outState.putStringArrayList(KEY_L_DETECTIONS, (ArrayList<String>) listeDetections);
        outState.putBoolean(FROM_ORIENTATION, true);

        if (rv != null && rv.getLayoutManager() != null) {
            outState.putParcelable(POS_RECYCLER_LAYOUT, rv.getLayoutManager().onSaveInstanceState());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts the camera after a grant only if the source was built and the surface already
        // exists; otherwise it starts the next time the surface is created.
        if (requestCode == requestPermissionID && mCameraSource != null
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && mCameraView.getHolder().getSurface().isValid()) {
            try {
                mCameraSource.start(mCameraView.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCameraSource != null) {
            mCameraSource.release();
        }
    }

    private void startCameraSource() {
        final TextRecognizer textRecognizer = new TextRecognizer.Builder(getApplicationContext()).build();
        // When the recognizer is not operational it is released and mCameraSource stays null, so
        // no camera or surface callback is set up.
        if (!textRecognizer.isOperational()) {
            Toast.makeText(getApplicationContext(), "Le détecteur n'est pas encore prêt", Toast.LENGTH_LONG).show();
            textRecognizer.release();
        } else {
            mCameraSource = new CameraSource.Builder(getApplicationContext(), textRecognizer)
                    .setFacing(CameraSource.CAMERA_FACING_BACK)
                    .setRequestedPreviewSize(200, 100)
                    .setAutoFocusEnabled(true)
                    .setRequestedFps(30.0f) // Fréquence
                    .build();

            mCameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {
                    try {
                        // Permission is checked on each surface creation; when it is missing, the
                        // start is left to onRequestPermissionsResult.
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
                public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                    // Stop keeps the source usable for a later start when the surface is created
                    // again; release happens only in onDestroy.
                    mCameraSource.stop();
                }
            });

            textRecognizer.setProcessor(new Detector.Processor<TextBlock>() {
                @Override
                public void release() {
                }

                @Override
                public void receiveDetections(Detector.Detections<TextBlock> detections) {
                    final SparseArray<TextBlock> items = detections.getDetectedItems();
                    // Empty batches are dropped here without posting any work to the UI thread.
                    if (items.size() != 0) {

                        rv.post(new Runnable() {
                            @Override
                            public void run() {
                                StringBuilder stringBuilder = new StringBuilder();

                                // Every block is joined with a newline, in the SparseArray's key
                                // order.
                                for (int i = 0; i < items.size(); ++i) {
                                    TextBlock item = items.valueAt(i);
                                    stringBuilder.append(item.getValue());
                                    stringBuilder.append("\n");
                                }

                                // Only the ends are trimmed, so newlines between blocks remain;
                                // for example "ab-123 co" becomes "AB123CQ", since every letter O
                                // is turned into Q.
                                String sPlaque = stringBuilder.toString()
                                        .trim()
                                        .toUpperCase()
                                        .replace(" ", "")
                                        .replace("-", "")
                                        .replace("O", "Q");

                                // A null result means no valid plate was found in the text, and
                                // the batch is ignored.
                                String sPlaqueTrouvee = PlaqueUtil.checkPlaqueScan(PlaqueUtil.TAB_PLAQUES_FPS, sPlaque);

                                // On ne rajoute la plaque que si elle est valide
                                if (sPlaqueTrouvee != null) {
                                    sPlaqueTrouvee = PlaqueUtil.normalysePlaque(sPlaqueTrouvee, "FRA");

                                    // A plate already in the list is not added again, but the
                                    // adapter is still rebuilt below.
                                    if (!V5Toolkit.strListHas(listeDetections, sPlaqueTrouvee)) {
                                        listeDetections.add(sPlaqueTrouvee);
                                    }

                                    if (rv != null && rv.getLayoutManager() != null) {
                                        // The first fully visible position is read before
                                        // setAdapter, because a new adapter resets the scroll; it
                                        // is reapplied just after, then cleared so onResume does
                                        // not apply it again.
                                        iPositionRV = ((LinearLayoutManager) rv.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                                    }

                                    ScanAdapter adapter = new ScanAdapter(ScanActivity.this, listeDetections);
                                    rv.setAdapter(adapter);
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
