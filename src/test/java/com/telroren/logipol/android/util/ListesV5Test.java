/*
 * Robolectric tests of the static lists in ListesV5. The first test points DIR_COMMUN at a
 * temporary folder, saves three lists there with OperationsListes.saveListe, and checks that
 * initListes rebuilds them from those files: towns, streets per town, countries and brands. The
 * second checks the fixed v2 vehicle-state list, whose positions must equal its ids.
 */
package com.telroren.logipol.android.util;

import static org.junit.Assert.assertEquals;

import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.traitement.OperationsListes;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lists cached by MainActivity, reloaded for an offline start (V5Toolkit.peutDemarrerHorsLigne). */
@RunWith(RobolectricTestRunner.class)
public class ListesV5Test {

    @Rule
    public TemporaryFolder dossier = new TemporaryFolder();

    @Test
    public void initListesRechargeLesListesEnregistreesPourLeDemarrageHorsLigne() throws Exception {
        // Set before saving so that both the save and the reload use the temporary folder; the
        // field is static and stays set after the test.
        Constants.DIR_COMMUN = dossier.getRoot().getAbsolutePath();
        // Server answers as MainActivity saves them (villes with their streets, pays, marques).
        OperationsListes.saveListe(new JSONArray("[{\"id\":\"7\",\"nom\":\"Lyon\",\"codePostal\":\"69001\",\"codeInsee\":\"69381\","
                + "\"rues\":[{\"id\":\"70\",\"libelle\":\"Rue Mercière\"},{\"id\":\"71\",\"libelle\":\"Quai Saint-Antoine\"}]}]"), 1700L, "listeVillesV5");
        OperationsListes.saveListe(new JSONArray("[{\"id\":\"FR\",\"libelle\":\"France\"},{\"id\":\"BE\",\"libelle\":\"Belgique\"}]"), 1700L, "listePaysV5");
        OperationsListes.saveListe(new JSONArray("[{\"marque\":\"RENAULT\",\"libelle\":\"Renault\"}]"), 1700L, "listeMarques");

        ListesV5.initListes();

        assertEquals("Lyon", ListesV5.listeVilles.get(0).getLibelle());
        // Streets are grouped by town id "7"; the street saved second comes out first, so the
        // streets are ordered by label.
        assertEquals("Quai Saint-Antoine", ListesV5.hRues.get("7").get(0).getLibelle());
        // Belgique comes first although it was saved second, which again follows label order.
        assertEquals("Belgique", ListesV5.listePays.get(0).getLibelle());
        // For brands, the label comes from the "marque" field ("RENAULT"), not from "libelle".
        assertEquals("RENAULT", ListesV5.listeMarques.get(0).getLibelle());
    }

    @Test
    public void etatsVehiculeV2PositionEgaleId() {
        // FicheDescriptiveFourriereActivity restores the v2 state with setSelection(id).
        for (int i = 0; i < ListesV5.listeEtatsVehiculeV2.size(); i++)
            assertEquals(String.valueOf(i), ListesV5.listeEtatsVehiculeV2.get(i).getId());
    }
}
