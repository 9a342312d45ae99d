/*
 * Tests OTV patrol sheets against the test server. ouvreFiches opens the drawer entry and waits
 * for the list of sheets, ouvreFiche opens the first sheet, and carte finds a dwelling's card in
 * it by owner name. Passages and events sent online are checked by reading the server's entries
 * for the dwelling's idPassage. Offline, each must be written instead as a single .hp or .he file
 * in the offline directory. The list filters and card recycling are checked on laid-out rows, and
 * a dwelling's own sheet is checked for its contacts and for opening the photo screen.
 */
package com.telroren.logipol.android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telroren.logipol.android.AvecServeur;
import com.telroren.logipol.android.activites.FicheHabitationActivity;
import com.telroren.logipol.android.activites.FichePatrouilleActivity;
import com.telroren.logipol.android.activites.MainActivity;
import com.telroren.logipol.android.activites.PrendrePhotoActivity;
import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.Habitation;
import com.telroren.logipol.android.util.FileUtil;
import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** OTV patrols: the sheets, their dwellings, passages and events, and a dwelling's sheet. */
public class FichePatrouilleTest extends AvecServeur {

    /**
     * Set to null before each test so the sheets and event types are loaded from the server again.
     */
    @Before
    public void listesVides() {
        ListesV5.listeFichePatrouille = null;
        ListesV5.listeTypesEvenement = null;
    }

    @Test
    public void leMenuOtvListeLesFichesDuServeurAvecLeursPassages() throws Exception {
        MainActivity main = ouvreFiches();
        String ecran = ecran(main);
        assertTrue(ecran, ecran.contains("OTV-ETE-CENTRE") && ecran.contains("Tournée OTV secteur centre"));
        // Passages done (dwellings the server holds a passage for) out of the dwellings planned.
        JSONArray otv = client().getJSONObject("listes").getJSONArray("patrouilles").getJSONObject(0).getJSONArray("otv");
        int faits = 0;
        for (int i = 0; i < otv.length(); i++) {
            if (passages(otv.getJSONObject(i).getString("idPassage")).length() > 0) faits++;
        }
        // Row 0 of the list of sheets is the first sheet.
        View carte = ligne(main.findViewById(R.id.rv), 0);
        assertEquals(String.valueOf(faits), texte(carte, R.id.passages_faits_fp));
        assertEquals(String.valueOf(otv.length()), texte(carte, R.id.passages_fp));
    }

    @Test
    public void unPassageEstEnregistreParLeServeurAvecLaPosition() throws Exception {
        FichePatrouilleActivity fiche = ouvreFiche(ouvreFiches());
        // The location given here is the one the recorded passage must carry.
        positionGps(47.9025, 1.9101, 0);
        // BERNARD's dwelling is checked below under idPassage 9001.
        View carte = carte(fiche, "BERNARD");
        // Entries come oldest first, so the new entry is the one at this index.
        int avant = passages("9001").length();
        carte.findViewById(R.id.btn_ajoute_passage).performClick();
        oui();
        attend("passage enregistré", () -> passages("9001").length() > avant);
        JSONObject p = passages("9001").getJSONObject(avant);
        // A passage has no type, unlike an event.
        assertFalse(p.has("type"));
        assertEquals(47.9025, p.getJSONObject("location").getDouble("latitude"), 1e-9);
        assertEquals(1.9101, p.getJSONObject("location").getDouble("longitude"), 1e-9);
        // The card then shows the passage's time, and its passage button is disabled.
        attend("carte mise à jour", () -> texte(carte, R.id.date_dernier_passage_habitation).startsWith("Passage à "));
        assertFalse(carte.findViewById(R.id.btn_ajoute_passage).isEnabled());
    }

    @Test
    public void unEvenementEstEnregistreParLeServeur() throws Exception {
        FichePatrouilleActivity fiche = ouvreFiche(ouvreFiches());
        View carte = carte(fiche, "PETIT");
        carte.findViewById(R.id.btn_ajoute_evenement).performClick();
        ((Spinner) carte.findViewById(R.id.spinner_evenement)).setSelection(1);
        EditText description = carte.findViewById(R.id.txt_description_evenement);
        carte.findViewById(R.id.btn_enregistre_evenement).performClick();
        // An empty description is refused at once with an error, before any confirmation.
        assertEquals("Veuillez décrire l'événement", String.valueOf(description.getError()));

        description.setText("Volet arraché côté jardin");
        int avant = passages("9002").length();
        carte.findViewById(R.id.btn_enregistre_evenement).performClick();
        oui();
        attend("événement enregistré", () -> passages("9002").length() > avant);
        JSONObject e = passages("9002").getJSONObject(avant);
        assertEquals("2", e.getString("type"));
        assertEquals("Volet arraché côté jardin", e.getString("observations"));
    }

    @Test
    public void unEvenementRefuseGardeLePassageDejaEnregistre() {
        FichePatrouilleActivity fiche = ouvreFiche(ouvreFiches());
        View carte = carte(fiche, "BERNARD");
        int avant = passages("9001").length();
        carte.findViewById(R.id.btn_ajoute_passage).performClick();
        oui();
        attend("passage enregistré", () -> passages("9001").length() > avant);
        String token = Constants.WS_LOGIPOL.getToken();
        try {
            // A rejected token makes the server refuse the event; the real token is put back in
            // finally so later steps and tests stay logged in.
            Constants.WS_LOGIPOL.setToken("perime");  // the server refuses the event: session expired
            carte.findViewById(R.id.btn_ajoute_evenement).performClick();
            ((EditText) carte.findViewById(R.id.txt_description_evenement)).setText("Volet ouvert");
            carte.findViewById(R.id.btn_enregistre_evenement).performClick();
            oui();
            // Waits until the app stops waiting on the refused send.
            attend("refus", () -> !enAttente());
        } finally {
            Constants.WS_LOGIPOL.setToken(token);
        }
        ((Spinner) fiche.findViewById(R.id.sp_filtre_fp)).setSelection(2);  // Visitées
        ShadowLooper.idleMainLooper();
        // The refused event must not undo the passage, so BERNARD still shows as visited.
        assertTrue(visibles(fiche), visibles(fiche).contains("BERNARD"));
    }

    @Test
    public void uneCarteRecycleeNeGardePasLEvenementDeLHabitationPrecedente() {
        FichePatrouilleActivity fiche = ouvreFiche(ouvreFiches());
        RecyclerView rv = fiche.findViewById(R.id.rv);
        View carte = carte(fiche, "PETIT");
        carte.findViewById(R.id.btn_ajoute_evenement).performClick();
        ((EditText) carte.findViewById(R.id.txt_description_evenement)).setText("Volet arraché côté jardin");
        // the list scrolls and the card is bound to another dwelling
        RecyclerView.ViewHolder vh = rv.getChildViewHolder(carte);
        // Binds the same card to another dwelling, position 2 if it showed 1 and position 1
        // otherwise, so the header at 0 is never used.
        rv.getAdapter().bindViewHolder(vh, vh.getAdapterPosition() == 1 ? 2 : 1);
        // The event panel opened for PETIT must be closed and its text emptied for the new
        // dwelling.
        assertEquals(View.GONE, carte.findViewById(R.id.layout_evenement_habitation).getVisibility());
        assertEquals("", texte(carte, R.id.txt_description_evenement));
    }

    @Test
    public void horsLigneLePassageVaDansUnFichierEtLaFicheFiltreLesVisitees() throws Exception {
        FichePatrouilleActivity fiche = ouvreFiche(ouvreFiches());
        // From here on the app finds itself offline.
        horsLigne();
        View carte = carte(fiche, "LEROY");
        // The passage button stays enabled offline.
        assertTrue(carte.findViewById(R.id.btn_ajoute_passage).isEnabled());
        carte.findViewById(R.id.btn_ajoute_passage).performClick();
        oui();
        // The passage is saved in the single .hp file of the offline directory, with LEROY's
        // idPassage.
        assertEquals("9003", FileUtil.deserializeJSON(fichier(".hp")).getString("idPassage"));
        assertFalse(carte.findViewById(R.id.btn_ajoute_passage).isEnabled());

        Spinner filtre = fiche.findViewById(R.id.sp_filtre_fp);
        filtre.setSelection(2);  // Visitées
        ShadowLooper.idleMainLooper();
        // The visited filter counts the passage saved offline.
        assertTrue(visibles(fiche), visibles(fiche).contains("LEROY"));
        filtre.setSelection(1);  // Non visitées
        ShadowLooper.idleMainLooper();
        // The not-visited filter hides the dwelling.
        assertFalse(visibles(fiche), visibles(fiche).contains("LEROY"));
    }

    @Test
    public void horsLigneLEvenementVaDansUnFichier() throws Exception {
        FichePatrouilleActivity fiche = ouvreFiche(ouvreFiches());
        horsLigne();
        View carte = carte(fiche, "PETIT");
        carte.findViewById(R.id.btn_ajoute_evenement).performClick();
        ((EditText) carte.findViewById(R.id.txt_description_evenement)).setText("Courrier qui déborde");
        carte.findViewById(R.id.btn_enregistre_evenement).performClick();
        oui();
        // The event goes into a .he file with its idPassage, the spinner's default type "1" and
        // the description.
        JSONObject he = FileUtil.deserializeJSON(fichier(".he"));
        assertEquals("9002", he.getString("idPassage"));
        assertEquals("1", he.getString("type"));
        assertEquals("Courrier qui déborde", he.getString("observations"));
    }

    @Test
    public void laFicheDUneHabitationMontreSesContactsEtOuvreLaPhoto() {
        FichePatrouilleActivity fiche = ouvreFiche(ouvreFiches());
        // Clicking a card opens the dwelling's own sheet.
        carte(fiche, "PETIT").findViewById(R.id.cv).performClick();
        Intent intent = Shadows.shadowOf(fiche).getNextStartedActivity();
        assertEquals(FicheHabitationActivity.class.getName(), intent.getComponent().getClassName());
        FicheHabitationActivity habitation = Robolectric.buildActivity(FicheHabitationActivity.class, intent).setup().get();
        View ecran = habitation.getWindow().getDecorView();
        // The owner's and keyholder's contacts for PETIT's dwelling.
        assertEquals("PETIT", texte(ecran, R.id.nom_proprietaire));
        assertEquals("0600000006", texte(ecran, R.id.mobile_proprietaire));
        assertEquals("ROUX", texte(ecran, R.id.nom_cles));
        assertEquals("0238000002", texte(ecran, R.id.tel_cles));

        habitation.findViewById(R.id.btn_ajoute_photo).performClick();
        Intent photo = Shadows.shadowOf(habitation).getNextStartedActivity();
        assertEquals(PrendrePhotoActivity.class.getName(), photo.getComponent().getClassName());
        // The photo screen receives the dwelling itself as a serializable extra, whose id must be
        // that of PETIT's dwelling.
        assertEquals("502", ((Habitation) photo.getSerializableExtra("habitation")).getId());
        PrendrePhotoActivity prise = Robolectric.buildActivity(PrendrePhotoActivity.class, photo).setup().get();
        // The photo screen opens and stays open.
        assertFalse(prise.isFinishing());
        assertTrue(ecran(prise), ecran(prise).contains("Prise de photos"));
    }

    /* ---------- aides ---------- */

    private static MainActivity ouvreFiches() {
        MainActivity main = connecte();
        // performIdentifierAction goes through the menu, as a tap would.
        BlockData.navigationView.getMenu().performIdentifierAction(R.id.activity_main_drawer_fiche_patrouille, 0);
        // Waits for the loaded list, the screen's RecyclerView and its adapter.
        attend("fiches patrouille", () -> ListesV5.listeFichePatrouille != null && main.findViewById(R.id.rv) != null
                && ((RecyclerView) main.findViewById(R.id.rv)).getAdapter() != null);
        return main;
    }

    private static FichePatrouilleActivity ouvreFiche(MainActivity main) {
        // Clicking the first sheet's card starts the sheet screen, which is built from that
        // intent.
        ligne(main.findViewById(R.id.rv), 0).findViewById(R.id.cv).performClick();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(FichePatrouilleActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FichePatrouilleActivity.class, intent).setup().get();
    }

    /** The laid-out row of a list (the dwellings' list has a header row first). */
    private static View ligne(RecyclerView rv, int position) {
        // The 20000-pixel height leaves room for the rows, so findViewHolderForAdapterPosition
        // finds a holder for the position asked.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View carte(FichePatrouilleActivity fiche, String nom) {
        RecyclerView rv = fiche.findViewById(R.id.rv);
        // Starts at 1 to skip the header row, and fails the test when no card matches.
        for (int i = 1; i < rv.getAdapter().getItemCount(); i++) {
            View v = ligne(rv, i);
            if (nom.equals(texte(v, R.id.nom_habitation))) return v;
        }
        throw new AssertionError("Habitation absente : " + nom);
    }

    /** The dwellings whose card is shown. */
    private static String visibles(FichePatrouilleActivity fiche) {
        RecyclerView rv = fiche.findViewById(R.id.rv);
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < rv.getAdapter().getItemCount(); i++) {
            View v = ligne(rv, i);
            // Collects the names of the shown cards, each followed by a space; the result is empty
            // when none is shown.
            if (v.findViewById(R.id.cv).getVisibility() == View.VISIBLE) sb.append(texte(v, R.id.nom_habitation)).append(' ');
        }
        return sb.toString();
    }

    private static String texte(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void oui() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Confirms the latest dialog, then runs the main looper so the work the button posted is
        // done.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static File fichier(String extension) {
        // Only names ending with the extension count, and exactly one must match, so a file left
        // over would fail the check.
        File[] f = new File(Constants.DIR_OFFLINE).listFiles((d, n) -> n.endsWith(extension));
        assertEquals(1, f.length);
        return f[0];
    }

    private static JSONObject client() throws Exception {
        return serveur.getDonnees().getJSONArray("clients").getJSONObject(0);
    }

    /** The passages and events the server holds for this dwelling, oldest first. */
    private static JSONArray passages(String idPassage) {
        try {
            // Collects the server's rows for this idPassage, or returns an empty array when there
            // are none; checked exceptions become AssertionError so the method can run inside
            // attend's conditions.
            JSONArray a = client().optJSONArray("passages"), r = new JSONArray();
            for (int i = 0; a != null && i < a.length(); i++) {
                if (a.getJSONObject(i).optString("idPassage").equals(idPassage)) r.put(a.getJSONObject(i));
            }
            return r;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
