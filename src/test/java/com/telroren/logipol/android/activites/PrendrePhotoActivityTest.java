/*
 * Attaches photos to records through PrendrePhotoActivity and checks the .photo JSON files it
 * writes and where they end up. The gallery path is played by the Galerie provider, which answers
 * any query with the path held in chemin. The camera path writes a generated PNG to the Uri the
 * activity passes in EXTRA_OUTPUT. Dialog choices are pressed with clic. Online photos land in
 * DIR_PHOTOS and are uploaded once the screen closes; offline ones, named after the mcOffline id,
 * stay in DIR_OFFLINE and are deleted by the test.
 */
package com.telroren.logipol.android.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.telroren.logipol.android.AvecServeur;
import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.Animal;
import com.telroren.logipol.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Jobs 35 and 36: a photo attached to a record, kept online in data/v5/photos (then sent by
 * TransfertTask) or offline in data/v5/offline.
 */
public class PrendrePhotoActivityTest extends AvecServeur {

    /** The gallery's media provider: a picked image Uri resolves to its file path. */
    public static class Galerie extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; the test sets the path
         * before the provider is queried.
         */
        static String chemin;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Returns one row with the DATA column for any Uri, which is how a picked image
            // resolves to chemin.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{chemin});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static void image(OutputStream out) throws Exception {
        // Builds a 64 × 48 bitmap filled with one colour and compresses it to PNG at quality 100.
        // The stream is then closed so the reader sees the whole file.
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, png);
        out.write(png.toByteArray());
        out.close();
    }

    static AlertDialog dialogue() {
        // The latest alert dialog is taken as the framework AlertDialog, not the androidx one.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the dialog on screen; its listener runs from the main looper. */
    static void clic(int bouton) {
        dialogue().getButton(bouton).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Robolectric's native graphics read images through FileDescriptor, closed to tests on Java 17 without --add-opens. */
    public static void mesure(View v) {
        // Exact 1080 × 1920 specs and a matching layout give the view a fixed size.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    /** Logged in, with the main screen's own requests (location permission) left behind. */
    static void connecteSeul() {
        // After connecte(), the loop drains every activity the application has started, so later
        // getNextStartedActivity calls see only this test's intents.
        connecte();
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
    }

    @Test
    public void photoDeLaGalerieSurUneFicheChienEnregistreePuisEnvoyeeParTransfertTask() throws Exception {
        connecteSeul();
        // The startup TransfertTask must have finished first, so the transfer started later is the
        // one that sends this photo.
        attend("transfert de démarrage", () -> BlockData.transfertTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        JSONObject rex = serveur.getDonnees().getJSONArray("clients").getJSONObject(0).getJSONObject("listes")
                .getJSONObject("animaux").getJSONArray("chiensDangereux").getJSONObject(0);
        // The first dangerous dog in the server's lists opens its record screen.
        Intent versFiche = new Intent(RuntimeEnvironment.getApplication(), FicheAnimalActivity.class)
                .putExtra("animal", new Animal(rex, "chiensDangereux"));
        FicheAnimalActivity fiche = Robolectric.buildActivity(FicheAnimalActivity.class, versFiche).setup().get();

        fiche.findViewById(R.id.btn_add_photo).performClick();
        // The positive button of the add-photo dialog starts PrendrePhotoActivity with the dog's
        // id under "chienDangereux".
        clic(AlertDialog.BUTTON_POSITIVE);
        Intent versPhoto = Shadows.shadowOf(fiche).getNextStartedActivity();
        assertEquals("701", versPhoto.getStringExtra("chienDangereux"));
        ActivityController<PrendrePhotoActivity> ctrl = Robolectric.buildActivity(PrendrePhotoActivity.class, versPhoto).setup();
        PrendrePhotoActivity photo = ctrl.get();
        // The negative button chooses the gallery, which is started for a result.
        clic(AlertDialog.BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult galerie = Shadows.shadowOf(photo).getNextStartedActivityForResult();

        File choisie = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_0001.png");
        image(new FileOutputStream(choisie));
        Galerie.chemin = choisie.getAbsolutePath();
        Robolectric.buildContentProvider(Galerie.class).create("media");
        Shadows.shadowOf(photo).receiveResult(galerie.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // Online photos are named id_index.photo in DIR_PHOTOS; this one is the first, index 0.
        File enregistree = new File(Constants.DIR_PHOTOS, "701_0.photo");
        // The wait also requires the next dialog on screen, which the neutral press below closes.
        attend("photo enregistrée", () -> enregistree.exists() && dialogue().isShowing());
        JSONObject json = lu(enregistree);
        assertEquals("CHIEN_DANGEREUX", json.getString("typeObjet"));
        assertEquals("701", json.getString("idObjet"));
        // The photo is stored inline as a PNG data URI, and its comment records the gallery
        // import.
        assertTrue(json.getString("contenu").startsWith("data:image/png;base64,"));
        assertTrue(json.getString("commentaires"), json.getString("commentaires").contains("importée depuis la galerie"));

        // Closing the screen starts TransfertTask: the server keeps the document and the file goes.
        clic(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(photo.isFinishing());
        ctrl.pause().stop().destroy();
        // The file is deleted once it has been sent. The server's last document must carry the
        // same id and content.
        attend("envoi de la photo", () -> !enregistree.exists());
        JSONArray docs = serveur.getDonnees().getJSONArray("clients").getJSONObject(0).getJSONArray("documents");
        JSONObject doc = docs.getJSONObject(docs.length() - 1);
        assertEquals("701", doc.getString("idObjet"));
        assertEquals(json.getString("contenu"), doc.getString("contenu"));

    }

    @Test
    public void photoHorsLigneAvecObservationGardeeDansOffline() throws Exception {
        connecteSeul();
        // Declaring a camera makes the positive button start the camera for a result.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrendrePhotoActivity.class).putExtra("mcOffline", "mc1717171717171");
        PrendrePhotoActivity photo = Robolectric.buildActivity(PrendrePhotoActivity.class, intent).setup().get();
        clic(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult camera = Shadows.shadowOf(photo).getNextStartedActivityForResult();
        // The activity supplies an output Uri. Writing the PNG there plays the part of the camera,
        // which is why the result intent can be null.
        Uri sortie = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        image(photo.getContentResolver().openOutputStream(sortie));
        Shadows.shadowOf(photo).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The wait holds until the dialog's message view exists and shows the observation prompt.
        attend("demande d'observation", () -> dialogue().isShowing() && dialogue().findViewById(android.R.id.message) != null
                && ecran(photo).contains("Informations complémentaires"));

        // The observation field is the dialog's custom view.
        EditText obs = (EditText) Shadows.shadowOf(dialogue()).getView();
        obs.setText("Rayure sur la portière avant");
        clic(AlertDialog.BUTTON_POSITIVE);
        File enregistree = new File(Constants.DIR_OFFLINE, "mc1717171717171_0.photo");
        assertTrue(enregistree.exists());
        // With mcOffline set, the file goes to DIR_OFFLINE only, and DIR_PHOTOS gets no copy.
        assertFalse(new File(Constants.DIR_PHOTOS, "mc1717171717171_0.photo").exists());
        JSONObject json = lu(enregistree);
        assertEquals("MC", json.getString("typeObjet"));
        assertEquals("mc1717171717171", json.getString("idObjet"));
        assertEquals("Rayure sur la portière avant", json.getString("commentaires"));
        // The stored name is "photo_", then any text, then ".png".
        assertTrue(json.getString("nom").matches("photo_.*\\.png"));
        // Deleted so the file does not stay in DIR_OFFLINE for later tests.
        enregistree.delete();
    }

    @Test
    public void deuxOuverturesPourLeMemeDocumentGardentLesDeuxPhotos() throws Exception {
        connecteSeul();
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // Two rounds on the same id, each with a new activity; the second must get index 1 rather
        // than overwrite index 0.
        for (String observation : new String[]{"Première", "Seconde"}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrendrePhotoActivity.class).putExtra("mcOffline", "mc1818181818181");
            PrendrePhotoActivity photo = Robolectric.buildActivity(PrendrePhotoActivity.class, intent).setup().get();
            clic(AlertDialog.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult camera = Shadows.shadowOf(photo).getNextStartedActivityForResult();
            image(photo.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
            Shadows.shadowOf(photo).receiveResult(camera.intent, Activity.RESULT_OK, null);
            attend("demande d'observation", () -> dialogue().isShowing() && dialogue().findViewById(android.R.id.message) != null
                    && ecran(photo).contains("Informations complémentaires"));
            ((EditText) Shadows.shadowOf(dialogue()).getView()).setText(observation);
            clic(AlertDialog.BUTTON_POSITIVE);
        }
        File premiere = new File(Constants.DIR_OFFLINE, "mc1818181818181_0.photo");
        File seconde = new File(Constants.DIR_OFFLINE, "mc1818181818181_1.photo");
        // Both files are deleted in finally, even when an assertion fails.
        try {
            assertEquals("Première", lu(premiere).getString("commentaires"));
            assertEquals("Seconde", lu(seconde).getString("commentaires"));
        } finally {
            premiere.delete();
            seconde.delete();
        }
    }
}
