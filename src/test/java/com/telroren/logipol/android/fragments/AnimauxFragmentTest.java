/*
 * Tests the Animaux search and the animal records against the test server. recherche opens the
 * drawer entry, runs a search and lays out the result list so its rows exist. Clicking a row
 * starts FicheAnimalActivity; dernierLancement takes that intent from the started-activity queue,
 * then the screen is built and its text is checked. One test adds a record with no date to the
 * server's live state and removes it afterwards. Another first uploads a photo through the app's
 * web service client, then opens it from the record's photo list and checks that the viewer shows
 * a decoded image.
 */
package com.telroren.logipol.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.telroren.logipol.android.AvecServeur;
import com.telroren.logipol.android.activites.FicheAnimalActivity;
import com.telroren.logipol.android.activites.MainActivity;
import com.telroren.logipol.android.activites.PhotoViewerActivity;
import com.telroren.logipol.android.activites.PrendrePhotoActivityTest;
import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

/** Job 34: the Animaux drawer entry looks up the server's animal records and opens one, with its photos. */
public class AnimauxFragmentTest extends AvecServeur {

    /**
     * Base64 PNG without a data URI prefix, the form putDocument sends.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    /** Opens the Animaux screen from the drawer, types the search and presses Rechercher. */
    static RecyclerView recherche(MainActivity main, String valeur) {
        main.onNavigationItemSelected(BlockData.navigationView.getMenu().findItem(R.id.activity_main_drawer_chiens_dangereux));
        // The screen is ready once its search button exists.
        attend("écran Animaux", () -> main.findViewById(R.id.btn_rechercher) != null);
        ((EditText) main.findViewById(R.id.txt_recherche)).setText(valeur);
        main.findViewById(R.id.btn_rechercher).performClick();
        RecyclerView rv = main.findViewById(R.id.rv_animaux);
        // An adapter is set only once the search result has come back, even when the result is
        // empty.
        attend("résultat de la recherche", () -> rv.getAdapter() != null);
        // Measured and laid out at a fixed 1080x1920 so the adapter's rows are created and
        // getChildAt finds them.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    @Test
    public void chienDangereuxTrouvePuisFicheAvecDetenteurPermisEtCertificats() {
        MainActivity main = connecte();
        RecyclerView rv = recherche(main, "lambert");
        // Only one record matches "lambert"; its card shows the identifier and the name.
        assertEquals(1, rv.getAdapter().getItemCount());
        assertTrue(ecran(main), ecran(main).contains("CD-2024-003") && ecran(main).contains("Nom : Rex"));

        rv.getChildAt(0).findViewById(R.id.cv).performClick();
        FicheAnimalActivity fiche = Robolectric.buildActivity(FicheAnimalActivity.class, dernierLancement(FicheAnimalActivity.class)).setup().get();
        String ecran = ecran(fiche);
        System.out.println("Fiche animal :\n" + ecran);
        // The record's screen shows the owner, the address, the permit and the certificates.
        for (String attendu : new String[]{"Fiche chien dangereux CD-2024-003", "Catégorie : 1", "M. LAMBERT Jean", "0238000003",
                "5 Rue du Moulin\n45110 Montreval", "AM-2024-031\n20/03/2024\nDéfinitif", "Évaluation comportementale"}) {
            assertTrue(attendu + " absent de :\n" + ecran, ecran.contains(attendu));
        }
    }

    @Test
    public void rechercheSansResultatLeSignale() {
        MainActivity main = connecte();
        RecyclerView rv = recherche(main, "inconnu-xyz");
        assertEquals(0, rv.getAdapter().getItemCount());
        assertTrue(ecran(main), ecran(main).contains("Aucune fiche trouvée"));
    }

    @Test
    public void uneFicheSansDateApparaitDansLaListe() throws Exception {
        // A record without its date, added to the server's data for this test only.
        JSONObject etat = ReflectionHelpers.getField(serveur, "etat");
        // The server's live state, reached by reflection, since changes made here alter what the
        // server answers.
        JSONArray chiens = etat.getJSONArray("clients").getJSONObject(0).getJSONObject("listes").getJSONObject("animaux").getJSONArray("chiensDangereux");
        // A copy of the first dog made through its JSON text, so changing it leaves the original
        // untouched; the empty dateFiche is the case under test.
        chiens.put(new JSONObject(chiens.getJSONObject(0).toString()).put("id", "709").put("identifiant", "CD-2024-009")
                .put("nomChien", "Brutus").put("dateFiche", ""));
        try {
            MainActivity main = connecte();
            RecyclerView rv = recherche(main, "CD-2024-009");
            assertEquals(1, rv.getAdapter().getItemCount());
            assertTrue(ecran(main), ecran(main).contains("CD-2024-009") && ecran(main).contains("Nom : Brutus"));
        } finally {
            // Removed in finally so later tests see the server's data as before, even when an
            // assertion failed.
            chiens.remove(chiens.length() - 1);
        }
    }

    @Test
    public void lesPhotosDeLaFicheOuvrentLaVisionneuse() throws Exception {
        MainActivity main = connecte();
        // A photo of Rex already on the server, as another agent's terminal would have sent it.
        JSONObject[] reponse = new JSONObject[1];
        // A one-element array because the lambda can only write through an effectively final
        // variable; it receives the server's answer.
        Constants.WS_LOGIPOL.setCallback((step, json) -> reponse[0] = json, 1);
        // Attached to record 701, the dog the search below finds.
        Constants.WS_LOGIPOL.putDocument("CHIEN_DANGEREUX", "701", "rex.png", "Rex de face", PNG);
        attend("envoi de la photo", () -> reponse[0] != null);
        String idDocument = reponse[0].getString("id");

        RecyclerView liste = recherche(main, "CD-2024-003");
        liste.getChildAt(0).findViewById(R.id.cv).performClick();
        FicheAnimalActivity fiche = Robolectric.buildActivity(FicheAnimalActivity.class, dernierLancement(FicheAnimalActivity.class)).setup().get();
        fiche.findViewById(R.id.linear_layout_photos).performClick();
        RecyclerView rv = fiche.findViewById(R.id.rv_photos);
        attend("photos de la fiche", () -> rv.getAdapter() != null);
        PrendrePhotoActivityTest.mesure(rv);
        // The new photo is expected to be the last one in the list.
        int derniere = rv.getAdapter().getItemCount() - 1;
        rv.getChildAt(derniere).performClick();
        Intent versVisionneuse = dernierLancement(PhotoViewerActivity.class);
        // The viewer is started at the clicked position.
        assertEquals(derniere, versVisionneuse.getIntExtra("position", -1));
        // BlockData.listePhotos holds the photos the viewer pages through; the clicked entry must
        // be the one just sent.
        assertEquals(idDocument, BlockData.listePhotos.get(derniere).getId());
        PhotoViewerActivity visionneuse = Robolectric.buildActivity(PhotoViewerActivity.class, versVisionneuse).setup().get();
        // Laid out so that the slider binds its pages.
        PrendrePhotoActivityTest.mesure(visionneuse.getWindow().getDecorView());
        ImageView page = visionneuse.findViewById(R.id.iv_auto_image_slider);
        // A BitmapDrawable means the content was decoded into an image.
        assertTrue(page.getDrawable() instanceof BitmapDrawable);
    }

    /** The latest screen the app opened (checked to be of the given class); older requests are dropped. */
    static Intent dernierLancement(Class<?> classe) {
        // Takes one request from the queue, then drains the rest so later checks start from an
        // empty queue.
        Intent dernier = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // Fails when the screen is of another class.
        assertEquals(classe.getName(), dernier.getComponent().getClassName());
        return dernier;
    }
}
