/*
 * Robolectric tests of Crit'Air sticker decoding. Each payload has a fixed-length header, then
 * fields separated by GS and marked by two-character tags, whose meanings the asserts give (A2
 * brand, A3 model, A4 VIN, A5 category, A6 fuel, A7 CO2, A9 sticker number). The tests check
 * decoding, fields whose value holds a tag, and rejection by isCritAir.
 */
package com.telroren.logipol.android.util.objets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Crit'Air sticker read by the QR scan of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class VignetteCritAirTest {

    /**
     * ASCII group separator, which ends the variable-length brand and model fields.
     */
    private static final String GS = "\u001D";

    @Test
    public void decodeEnTeteEtChampsDuVehicule() {
        String data = "DC02" + "0BA2" + "FR04" + "4682" + "2F52" + "A0" + "00" + "--" + "FR" + "--" + "AB123CD"
                + GS + "A2RENAULT" + GS + "A3CLIO" + GS + "A4VF1ABC000A5M1A6GOA7A0A902";
        assertTrue(VignetteCritAir.isCritAir(data));

        VignetteCritAir v = new VignetteCritAir(data);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        // Both dates are hex day counts from 2000-01-01, and the expected value is computed the
        // same way: 0x4682 days after that date.
        assertEquals(LocalDate.of(2000, 1, 1).plusDays(0x4682).toString(), df.format(v.getDateEmission()));
        assertEquals(LocalDate.of(2000, 1, 1).plusDays(0x2F52).toString(), df.format(v.getDateSignature()));
        assertEquals("FR", v.getPays());
        assertEquals("AB123CD", v.getImmatriculation());
        assertEquals("RENAULT", v.getMarque());
        assertEquals("CLIO", v.getModele());
        assertEquals("VF1ABC000", v.getVin());
        assertEquals("M1", v.getCategorie());
        assertEquals("GO", v.getCarburant());
        // Tag A7 carries "A0", which is 160 in hexadecimal.
        assertEquals("160", v.getEmissionCo2());
        // Tag A9 carries "02", returned without its leading zero.
        assertEquals("2", v.getNumCritAir());
    }

    @Test
    public void unVinOuUnCo2QuiContientUneBaliseNeDecaleRien() {
        // a 17-character VIN holding "A5", and 169 g/km of CO2 (A9 in hexadecimal)
        VignetteCritAir v = new VignetteCritAir("DC02" + "0BA2" + "FR04" + "4682" + "2F52" + "A0" + "00" + "--" + "FR" + "--" + "AB123CD"
                + GS + "A4VF3A5HFZ8AS123456A5M1A6GOA7A9A902");
        // The whole VIN comes back, so the "A5" inside it is not taken as the category tag.
        assertEquals("VF3A5HFZ8AS123456", v.getVin());
        assertEquals("M1", v.getCategorie());
        assertEquals("GO", v.getCarburant());
        // "A7A9" must give 169, so the A9 value is not read as the sticker-number tag.
        assertEquals("169", v.getEmissionCo2());
        assertEquals("2", v.getNumCritAir());
    }

    @Test
    public void refuseUnAutreCode() {
        // A string this short is not accepted.
        assertFalse(VignetteCritAir.isCritAir("DC02FR04"));
        // Same layout but starting with "DD" instead of "DC", and it is rejected.
        assertFalse(VignetteCritAir.isCritAir("DD02FR0446822F52A000--FR--AB123CD"));
    }
}
