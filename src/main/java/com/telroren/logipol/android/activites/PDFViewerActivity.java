/*
 * Renders a local PDF, named by the "filename" extra, one page at a time into a zoomable image
 * with previous and next buttons. onStart opens the file descriptor and PdfRenderer and shows page
 * pageIndex, which stays 0, and onStop closes the open page, the renderer and the descriptor, so
 * each return to the foreground reopens the document on its first page. showPage swaps the single
 * open page and calls updateUi, which shows or hides the navigation buttons from the page index.
 * The share button asks Constants.WS_LOGIPOL to send the descriptive sheet for idFicheFourriere,
 * and CallBackInterne handles that reply by closing the progress dialog and showing a success
 * dialog or a retry dialog.
 */
package com.telroren.logipol.android.activites;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.traitement.BaseActivityV5;
import com.telroren.logipol.android.util.Connectivity;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.android.util.WSCallback;
import com.telroren.logipol.android.util.ZoomableImageView;
import com.telroren.logipol.mobile.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PDFViewerActivity extends BaseActivityV5 {

    /**
     * Log tag for the web service replies logged by the callback.
     */
    private static final String TAG = "V5_PDF_VIEWER";

    private Toolbar toolbar;
    private ZoomableImageView imgPdf;
    private FloatingActionButton btnPre;
    private FloatingActionButton btnShare;
    private FloatingActionButton btnNext;

    /**
     * Open read-only in openRenderer and closed in closeRenderer, after the page and the renderer
     * that read from it.
     */
    private ParcelFileDescriptor parcelFileDescriptor;
    private PdfRenderer pdfRenderer;
    /**
     * At most one page is open at a time; showPage closes it before opening the next one.
     */
    private PdfRenderer.Page currentPage;

    /**
     * Kept as a field so the callback can dismiss the dialog shown when a send starts.
     */
    private ProgressDialog progressDialog;

    private String fileName;
    private String idFicheFourriere;

    /**
     * Only ever set to 0, so onStart always shows the first page.
     */
    private int pageIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fiche_vehicule_pdf);

        toolbar = findViewById(com.telroren.logipol.android.R.id.toolbar);
        imgPdf = findViewById(R.id.img_pdf);
        btnPre = findViewById(R.id.btn_pre);
        btnShare = findViewById(R.id.btn_share);
        btnNext = findViewById(R.id.btn_next);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        pageIndex = 0;
        fileName = getIntent().getStringExtra("filename");
        // Null when the extra is absent, which makes the share button show "not available" instead
        // of sending.
        idFicheFourriere = (getIntent().hasExtra("idFicheFourriere") ? getIntent().getStringExtra("idFicheFourriere") : null);

        btnPre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PDFViewerActivity.this.onPreviousDocClick();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PDFViewerActivity.this.onNextDocClick();
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The network is checked first; only then is the sheet id needed to send.
                if (Connectivity.isConnected(PDFViewerActivity.this)) {
                    CallBackInterne cb = new CallBackInterne();
                    if (idFicheFourriere != null) {
                        // The callback is registered under task id 1 before the call, matching
                        // STEP_ENVOI_FICHE_FOURRIERE, so the reply is routed to the branch that
                        // handles it.
                        Constants.WS_LOGIPOL.setCallback(cb, 1);
                        Constants.WS_LOGIPOL.envoiFicheDescriptivePDF(idFicheFourriere);
                        progressDialog = V5Toolkit.afficheProgressDialog(PDFViewerActivity.this, "Envoi en cours ...");
                    } else {
                        V5Toolkit.afficheTopSnackbar(PDFViewerActivity.this, "L'envoi n'est pas disponible pour cette fiche", Snackbar.LENGTH_SHORT, R.color.rouge);
                    }
                } else {
                    V5Toolkit.afficheTopSnackbar(PDFViewerActivity.this, "Réseau indisponible", Snackbar.LENGTH_SHORT, R.color.rouge);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If openRenderer throws, showPage is skipped, both navigation buttons are hidden and an
        // error snackbar is shown.
        try {
            openRenderer();
            showPage(pageIndex);
        } catch (IOException e) {
            e.printStackTrace();
            btnPre.setVisibility(View.GONE);
            btnNext.setVisibility(View.GONE);
            V5Toolkit.afficheTopSnackbar(PDFViewerActivity.this, "Impossible d'ouvrir le document", Snackbar.LENGTH_SHORT, R.color.rouge);
        }
    }

    @Override
    public void onStop() {
        try {
            // Closing here frees the file while the screen is hidden; onStart opens it again.
            closeRenderer();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    public void onPreviousDocClick() {
        // Relies on updateUi hiding and disabling btnPre on page 0, since showPage only checks the
        // upper bound.
        showPage(currentPage.getIndex() - 1);
    }

    public void onNextDocClick() {
        // On the last page showPage returns early, so the current page stays shown.
        showPage(currentPage.getIndex() + 1);
    }

    private void openRenderer() throws IOException {
        File file = new File(fileName);
        // A missing file throws FileNotFoundException, an IOException, which onStart catches.
        parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        if (parcelFileDescriptor != null) {
            pdfRenderer = new PdfRenderer(parcelFileDescriptor);
        }
    }

    private void closeRenderer() throws IOException {
        try {
            // Page first, then renderer, then descriptor; an IllegalStateException from an already
            // closed object is logged and ends the closing there.
            if (null != currentPage) {
                currentPage.close();
            }
            if (null != pdfRenderer) {
                pdfRenderer.close();
            }
            if (null != parcelFileDescriptor) {
                parcelFileDescriptor.close();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void showPage(int index) {
        // With 3 pages, an index of 3 or more returns here and leaves the open page and the
        // buttons unchanged.
        if (pdfRenderer.getPageCount() <= index) {
            return;
        }
        try {
            // PdfRenderer allows only one open page, so the previous one must be closed before
            // openPage.
            if (null != currentPage) {
                currentPage.close();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        currentPage = pdfRenderer.openPage(index);
        // The bitmap takes the page's size in points, and null clip and transform render the whole
        // page onto it.
        Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
        currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        imgPdf.setImageBitmap(bitmap);
        updateUi();
    }

    private void updateUi() {
        int index = currentPage.getIndex();
        int pageCount = pdfRenderer.getPageCount();

        // For 3 pages: on index 0 only next is shown, on index 1 both are shown, on index 2 only
        // previous; a single page hides both.
        if (0 != index) {
            btnPre.setEnabled(true);
            btnPre.setBackgroundTintList(ContextCompat.getColorStateList(PDFViewerActivity.this, R.color.colorPrimaryDark));
            btnPre.setVisibility(View.VISIBLE);
        } else {
            btnPre.setEnabled(false);
            btnPre.setBackgroundTintList(ContextCompat.getColorStateList(PDFViewerActivity.this, R.color.dark_gray));
            btnPre.setVisibility(View.GONE);
        }

        if (index + 1 < pageCount) {
            btnNext.setEnabled(true);
            btnNext.setBackgroundTintList(ContextCompat.getColorStateList(PDFViewerActivity.this, R.color.colorPrimaryDark));
            btnNext.setVisibility(View.VISIBLE);
        } else {
            btnNext.setEnabled(false);
            btnNext.setBackgroundTintList(ContextCompat.getColorStateList(PDFViewerActivity.this, R.color.dark_gray));
            btnNext.setVisibility(View.GONE);
        }
    }

    public int getPageCount() {
        return pdfRenderer.getPageCount();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inner class so it can reach the progress dialog, the sheet id and isFinishing of the
     * activity.
     */
    private class CallBackInterne implements WSCallback {

        private final int STEP_ENVOI_FICHE_FOURRIERE = 1;

        @Override
        public void onResultWS(int idTask, JSONObject result) {
            try {
                // toString(3) indents the JSON by three spaces and can throw JSONException, which
                // is only logged.
                Log.d(TAG, "onResultWS " + idTask + ": " + result.toString(3));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Only the send task is handled; replies with other ids are only logged.
            if (idTask == STEP_ENVOI_FICHE_FOURRIERE) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A reply counts as success when it has neither an "errors" nor an "error" key.
                if (!result.has("errors") && !result.has("error")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PDFViewerActivity.this);
                    builder.setTitle("Fiche descriptive envoyée par mail")
                            .setIcon(ContextCompat.getDrawable(PDFViewerActivity.this, R.drawable.ok_small))
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                    // Showing a dialog on a finishing activity can fail, so it is skipped then.
                    if (!isFinishing()) builder.create().show();
                } else {
                    String msgErreur = "";
                    AlertDialog.Builder builder = new AlertDialog.Builder(PDFViewerActivity.this);
                    // A message is taken only from the first element of "errors" and only when its
                    // codeRetour is "1000"; an "error" key or any other code gives a dialog with a
                    // title and no message.
                    if (result.has("errors")) {
                        JSONArray tmpErrors = result.optJSONArray("errors");
                        JSONObject objError = tmpErrors.optJSONObject(0);
                        if (objError != null && objError.has("codeRetour") && objError.optString("codeRetour").equals("1000")) {
                            msgErreur = objError.optString("message");
                        }
                    }
                    builder.setTitle("Impossible d'envoyer la fiche descriptive")
                            .setIcon(ContextCompat.getDrawable(PDFViewerActivity.this, R.drawable.error))
                            .setCancelable(false)
                            .setPositiveButton("Réessayer", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    if (idFicheFourriere != null) {
                                        // Retry registers this same callback under the same task
                                        // id and sends again, so its reply comes back through this
                                        // method.
                                        Constants.WS_LOGIPOL.setCallback(CallBackInterne.this, STEP_ENVOI_FICHE_FOURRIERE);
                                        Constants.WS_LOGIPOL.envoiFicheDescriptivePDF(idFicheFourriere);
                                        progressDialog = V5Toolkit.afficheProgressDialog(PDFViewerActivity.this, "Envoi en cours ...");
                                    }
                                }
                            }).setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    if (!msgErreur.equals("")) builder.setMessage(msgErreur);
                    if (!isFinishing()) builder.create().show();
                }
            }
        }
    }
}
