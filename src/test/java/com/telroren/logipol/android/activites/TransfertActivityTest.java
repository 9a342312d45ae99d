/*
 * Tests the upload of records saved offline. Files are written into Constants.DIR_OFFLINE, and the
 * network's return is simulated by calling the registered NetworkChangeReceiver directly. The
 * TransfertActivity it starts then runs until it finishes. dernier searches the server's stored
 * data to check what arrived, including that each photo carries its parent's server id instead of
 * the local file stem it was written with. Other tests cover an unreadable file, nothing waiting
 * to be sent, and an unreachable server followed by a retry. The retry test changes the shared
 * static Constants.WS_LOGIPOL.URL and then sets it back.
 */
package com.telroren.logipol.android.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telroren.logipol.android.AvecServeur;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.util.FileUtil;
import com.telroren.logipol.android.util.NetworkChangeReceiver;
import com.telroren.logipol.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Job 37: the records kept offline are sent when the network comes back, each photo with its parent's new id. */
public class TransfertActivityTest extends AvecServeur {

    /**
     * Photo content as a data URI, the form the photo files store.
     */
    private static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

    /** Logged in, with the main screen's own requests (location permission) left behind. */
    private static MainActivity connecteSeul() {
        MainActivity main = connecte();
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        return main;
    }

    /**
     * Every offline record goes through here, and the file name's extension (.ri, .mc, .photo)
     * decides how the transfer treats it.
     */
    private static File ecrit(String nom, JSONObject json) throws Exception {
        File f = new File(Constants.DIR_OFFLINE, nom);
        FileUtil.serializeJSON(f, json);
        return f;
    }

    private static File mc(String nom) throws Exception {
        // id "new" marks a record not yet on the server; the name goes into exposeFaits so this
        // run's record can be told apart on the server.
        return ecrit(nom + ".mc", new JSONObject().put("id", "new").put("registre", "1").put("origine", "2").put("natureFaits", "103")
                .put("dateFaits", "2025/06/21 14:00:00").put("exposeFaits", "Tag sur l'abribus " + nom));
    }

    private static File photo(String parent, String typeObjet) throws Exception {
        // idObjet holds the parent's local file stem; the transfer must replace it with the id the
        // server gave the parent.
        return ecrit(parent + "_0.photo", new JSONObject().put("nom", "photo_" + parent + ".png").put("commentaires", "Photo de " + parent)
                .put("contenu", PNG).put("typeObjet", typeObjet).put("idObjet", parent));
    }

    private static JSONArray tableau(String nom) throws Exception {
        // Returns the named array of the first client in the server's data.
        return serveur.getDonnees().getJSONArray("clients").getJSONObject(0).getJSONArray(nom);
    }

    private static JSONObject dernier(String tableau, String cle, String valeur) throws Exception {
        JSONArray t = tableau(tableau);
        // Searches from the end so the newest matching entry wins over entries earlier runs left;
        // returns null when nothing matches.
        for (int i = t.length() - 1; i >= 0; i--) {
            if (t.getJSONObject(i).optString(cle).equals(valeur)) return t.getJSONObject(i);
        }
        return null;
    }

    /**
     * The network comes back: the receiver the main screen registered gets the broadcast with the
     * screen as its context, as Android delivers it (Robolectric would hand it the base context).
     */
    private static void reseauRevient(MainActivity main) {
        // Only receivers of this class that are registered for the connectivity action are called.
        for (ShadowApplication.Wrapper w : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof NetworkChangeReceiver && w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                w.broadcastReceiver.onReceive(main, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
        attend("diffusion", () -> true);
    }

    @Test
    public void auRetourDuReseauLesReleveEtMainCouranteHorsLignePartentAvantLeursPhotos() throws Exception {
        MainActivity main = connecteSeul();
        // Stems taken from the clock, with +1 so the two never collide, keep this run's files and
        // server entries apart from earlier runs.
        String ri = "ri" + System.currentTimeMillis(), mc = "mc" + (System.currentTimeMillis() + 1);
        File fRi = ecrit(ri + ".ri", new JSONObject().put("nom", "MOREAU").put("prenom", "Luc").put("dateNaissance", "1990/04/02 00:00:00"));
        File fMc = mc(mc);
        File photoRi = photo(ri, "RELEVE_IDENTITE"), photoMc = photo(mc, "MC");

        reseauRevient(main);
        // Because files are waiting, the receiver is expected to start the transfer screen.
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TransfertActivity.class.getName(), intent.getComponent().getClassName());
        // Only created at first, so the step label and the bar can be read and watched before
        // start and resume run the transfer.
        ActivityController<TransfertActivity> ctrl = Robolectric.buildActivity(TransfertActivity.class, intent).create();
        TransfertActivity transfert = ctrl.get();
        TextView etape = transfert.findViewById(R.id.txt_progression_transfert);
        ProgressBar barre = transfert.findViewById(R.id.progressbar_transfert);
        // The first entry pairs the label at creation with the bar's max at that moment, expected
        // to be 1 for the single record of identity.
        List<String> etapes = new ArrayList<>(Collections.singletonList(etape.getText() + " " + barre.getMax()));
        etape.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            // Duplicates are skipped, so each distinct label is recorded once, in the order it
            // first appears.
            public void afterTextChanged(Editable e) { if (!etapes.contains(e.toString())) etapes.add(e.toString()); }
        });
        ctrl.start().resume().visible();
        attend("transfert", transfert::isFinishing);
        assertEquals(Arrays.asList("Transfert des recueils d'identités 1", "Transfert des mains courantes", "Transfert des photos"), etapes);
        // By the end the bar's max has risen to 2.
        assertEquals(2, barre.getMax());

        JSONObject releve = dernier("releves", "nom", "MOREAU");
        JSONObject mainCourante = dernier("mainsCourantes", "exposeFaits", "Tag sur l'abribus " + mc);
        // The ids are handed out in order: the record of identity went first.
        assertTrue(Long.parseLong(releve.getString("id")) < Long.parseLong(mainCourante.getString("id")));
        // Each photo must be stored under its parent's server id, and keep its own type and
        // comment.
        assertEquals("RELEVE_IDENTITE", dernier("documents", "idObjet", releve.getString("id")).getString("typeObjet"));
        assertEquals("Photo de " + mc, dernier("documents", "idObjet", mainCourante.getString("id")).getString("commentaires"));
        // Every sent file, records and photos alike, must be deleted afterwards.
        for (File f : new File[]{fRi, fMc, photoRi, photoMc}) {
            assertFalse(f.getName(), f.exists());
        }
    }

    @Test
    public void unFichierIllisiblePasseEtLaSuiteEstEnvoyee() throws Exception {
        connecteSeul();
        // Cut-off JSON that cannot be parsed.
        File fRi = new File(Constants.DIR_OFFLINE, "ri" + System.currentTimeMillis() + ".ri");
        FileUtil.setFile(fRi, "{\"nom\":\"DUP");
        String mc = "mc" + (System.currentTimeMillis() + 1);
        File fMc = mc(mc);
        // Started directly, not through the network's return.
        TransfertActivity transfert = Robolectric.buildActivity(TransfertActivity.class).setup().get();
        attend("transfert", transfert::isFinishing);
        // The unreadable file is removed as well, and it does not stop the main courante after it
        // from being sent.
        assertFalse(fRi.exists());
        assertFalse(fMc.exists());
        assertNotNull(dernier("mainsCourantes", "exposeFaits", "Tag sur l'abribus " + mc));
    }

    @Test
    public void sansEnvoiEnAttenteLeRetourDuReseauNOuvreRien() {
        MainActivity main = connecteSeul();
        reseauRevient(main);
        // With no file waiting, the receiver starts no activity.
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void serveurInjoignableLeTransfertSArretePuisReessayerLeReprend() throws Exception {
        connecteSeul();
        String mc = "mc" + System.currentTimeMillis();
        File fMc = mc(mc);
        String url = Constants.WS_LOGIPOL.URL;
        // Port 9 on the local machine, where no server is expected to answer, so every send fails.
        Constants.WS_LOGIPOL.URL = "http://127.0.0.1:9";
        TransfertActivity transfert = Robolectric.buildActivity(TransfertActivity.class).setup().get();
        // The failure shows up as a started activity.
        attend("échec de l'envoi", () -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent reconnexion = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A failed send asks for a new login, flagged by the reconnexion extra, while the file is
        // kept and the transfer screen stays open.
        assertEquals(LoginActivity.class.getName(), reconnexion.getComponent().getClassName());
        assertTrue(reconnexion.getBooleanExtra("reconnexion", false));
        assertTrue(fMc.exists());
        assertFalse(transfert.isFinishing());

        // Set back before the retry so that the retry reaches the test server.
        Constants.WS_LOGIPOL.URL = url;
        transfert.findViewById(R.id.btn_reessayer).performClick();
        // The file's deletion marks the record as sent.
        attend("nouvel envoi", () -> !fMc.exists());
        // The server stores the record's natureFaits under idNatureFait.
        assertEquals("103", dernier("mainsCourantes", "exposeFaits", "Tag sur l'abribus " + mc).getString("idNatureFait"));
    }
}
