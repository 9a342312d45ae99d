/*
 * Robolectric tests of CaptureActivity.lireMRZ, which takes OCR text blocks and returns the
 * identity form's JSON, or null when the MRZ fails its check. The tests feed a two-line card MRZ
 * with the card front's text, a three-line MRZ alone, and a misread MRZ.
 */
package com.telroren.logipol.android.util.scanPieceIdentite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telroren.logipol.android.util.scanPieceIdentite.ocr.CaptureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityMRZTest {

    /**
     * The card front text holds the card number that idCarte must equal.
     */
    private static final String RECTO = "RÉPUBLIQUE FRANÇAISE\nCARTE NATIONALE D'IDENTITÉ N° : 190575012345";

    @Test
    public void mrzDeCarteIdentiteDonneLeJsonDuFormulaire() throws Exception {
        // The MRZ comes after other blocks, and its first line has a space after the name, yet nom
        // still comes out as DUPONT.
        JSONObject json = CaptureActivity.lireMRZ(Arrays.asList(RECTO, "Nom : DUPONT\nPrénom(s) : JEAN, PIERRE",
                "IDFRADUPONT <<<<<<<<<<<<<<<<<<<750123\n1905750123458JEAN<PIERRE<<<8503127M2"));

        assertEquals("CNI", json.getString("type"));
        assertEquals("M", json.getString("genre"));
        assertEquals("DUPONT", json.getString("nom"));
        // Only the first given name is kept, though the MRZ has JEAN and PIERRE.
        assertEquals("JEAN", json.getString("prenom"));
        assertEquals("850312", json.getString("dateNaissance"));
        assertEquals("190575012345", json.getString("idCarte"));
    }

    @Test
    public void mrzDeCarteEn3LignesDonneNomComposeEtPrenom() throws Exception {
        JSONObject json = CaptureActivity.lireMRZ(Arrays.asList(
                "IDFRAX4RTBPFW46<<<<<<<<<<<<<<<\n9007138F3002119FRA<<<<<<<<<<<6\nMARTIN<DUPONT<<MARIE<CLAIRE<<<"));

        // Single "<" inside the surname becomes a space, "<<" ends the surname, and only the first
        // given name is kept.
        assertEquals("MARTIN DUPONT", json.getString("nom"));
        assertEquals("MARIE", json.getString("prenom"));
        assertEquals("300211", json.getString("expirationCarte"));
        assertEquals("900713", json.getString("dateNaissance"));
        // Here the data comes from the MRZ alone, with no card front text given.
        assertEquals("F", json.getString("genre"));
    }

    @Test
    public void mrzMalLueNeDonneRien() {
        // Date de naissance lue 850812 : la clé de contrôle ne correspond plus.
        assertNull(CaptureActivity.lireMRZ(Arrays.asList(RECTO,
                "IDFRADUPONT<<<<<<<<<<<<<<<<<<<750123\n1905750123458JEAN<PIERRE<<<8508127M2")));
    }
}
