/*
 * Drives the QR scanning flow from end to end on Robolectric. scanne logs in, opens the scanner
 * from the drawer, hands it a decoded ZXing result, passes the scanner's finish result back to the
 * main screen and returns that screen's text, which each test checks with contient. The CRIT'Air
 * tests feed a text code whose fields are split by group separators. The pass tests build an HC1
 * payload themselves: a COSE Sign1 message, compressed with zlib and encoded by the local base45
 * helper. The truncated-pass test first decodes on a thread of its own, with a time limit, before
 * going through the screens.
 */
package com.telroren.logipol.android.activites;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.iot.cbor.CborMap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.telroren.logipol.android.AvecServeur;
import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.util.objets.PassSanitaire;
import com.telroren.logipol.android.util.scanQRCode.QrCodeScanner;
import com.telroren.logipol.mobile.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.Deflater;

import COSE.AlgorithmID;
import COSE.Attribute;
import COSE.HeaderKeys;
import COSE.OneKey;
import COSE.Sign1Message;

/** Job 9: a code read by the scanner comes back to the main screen, which shows what it recognised. */
public class ScanQRTest extends AvecServeur {

    /** Drawer "Scan QR", the scanner reads the code, and the main screen gets its result. */
    private static String scanne(String code) {
        // connecte logs in through AvecServeur; the next line drains every activity it started, so
        // the queue then holds only what the drawer item starts.
        MainActivity main = connecte();
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        main.onNavigationItemSelected(BlockData.navigationView.getMenu().findItem(R.id.activity_main_drawer_scan_qr));
        // The drawer item starts the scanner for a result; this intent builds the scanner and is
        // also the request the result answers below.
        ShadowActivity.IntentForResult versScanner = Shadows.shadowOf(main).getNextStartedActivityForResult();
        QrCodeScanner scanner = Robolectric.buildActivity(QrCodeScanner.class, versScanner.intent).setup().get();
        // Only the text and the format are given; the raw bytes and result points stay null, so
        // the app must work from the text alone.
        scanner.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        // handleResult must finish the scanner, or no result is handed back.
        assertTrue(scanner.isFinishing());
        ShadowActivity retour = Shadows.shadowOf(scanner);
        // Gives the scanner's result code and intent to the main screen as Android would on
        // return.
        Shadows.shadowOf(main).receiveResult(versScanner.intent, retour.getResultCode(), retour.getResultIntent());
        attend("dialogue du code", () -> true);
        String ecran = ecran(main);
        System.out.println("Code scanné :\n" + ecran);
        return ecran;
    }

    /**
     * Fails on the first missing text and shows the whole screen in the message.
     */
    private static void contient(String ecran, String... attendus) {
        for (String a : attendus) {
            assertTrue(a + " absent de :\n" + ecran, ecran.contains(a));
        }
    }

    @Test
    public void vignetteCritAir() {
        // ASCII group separator placed between the code's variable fields.
        String gs = "\u001D";
        // The fields after each separator are the vehicle's details; the screen is expected to
        // show the plate, make, model and class.
        String ecran = scanne("DC02" + "0BA2" + "FR04" + "4682" + "2F52" + "A0" + "00" + "--" + "FR" + "--" + "AB123CD"
                + gs + "A2RENAULT" + gs + "A3CLIO" + gs + "A4VF1ABC000A5M1A6GOA7A0A902");
        contient(ecran, "Vignette CRIT'Air", "Immatriculation : AB123CD", "Marque : RENAULT", "Modèle : CLIO", "CRIT'Air : 2");
    }

    @Test
    public void vignetteCritAirSansClasse() {
        String gs = "\u001D";
        // The same code cut after the model, so no class is present and the screen must show N/A
        // for it.
        String ecran = scanne("DC02" + "0BA2" + "FR04" + "4682" + "2F52" + "A0" + "00" + "--" + "FR" + "--" + "AB123CD"
                + gs + "A2RENAULT" + gs + "A3CLIO");
        contient(ecran, "Vignette CRIT'Air", "Marque : RENAULT", "CRIT'Air : N/A");
    }

    @Test
    public void codeIllisibleMontreSonTexte() {
        // A code the app cannot read is still shown, with its raw text.
        contient(scanne("DC02FR04"), "QRCode scanné", "DC02FR04");
    }

    /** Base45 (RFC 9285); the library's encoder overflows on bytes from 0x80, its decoder is what the app uses. */
    private static String base45(byte[] octets) {
        // Each pair of bytes becomes three digits, least significant first. Bytes 0x41 0x42 give n
        // = 65*256+66 = 16706, then 16706 % 45 = 11 ('B'), 371 % 45 = 11 ('B') and 8 ('8'), so
        // "BB8". A lone last byte gives two digits.
        String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < octets.length; i += 2) {
            // Masking with 0xff reads each signed byte as 0 to 255, so the pair value stays
            // between 0 and 65535.
            int n = i + 1 < octets.length ? (octets[i] & 0xff) * 256 + (octets[i + 1] & 0xff) : octets[i] & 0xff;
            for (int k = i + 1 < octets.length ? 3 : 2; k > 0; k--, n /= 45) sb.append(alphabet.charAt(n % 45));
        }
        return sb.toString();
    }

    @Test
    public void passEuropeenVaccinal() throws Exception {
        // The certificate holds a birth date, a family and a given name, and one vaccination with
        // dose 2 of 2.
        JSONObject certificat = new JSONObject().put("dob", "1985-07-14")
                .put("nam", new JSONObject().put("fn", "BERNARD").put("gn", "Claire"))
                .put("v", new JSONArray().put(new JSONObject().put("dn", 2).put("sd", 2).put("dt", "2021-09-01")));
        // Nested under key "-260", then "1", where the app is expected to find the certificate.
        CborMap contenu = CborMap.createFromJSONObject(new JSONObject().put("-260", new JSONObject().put("1", certificat)));
        Sign1Message cose = new Sign1Message();
        cose.addAttribute(HeaderKeys.Algorithm, AlgorithmID.ECDSA_256.AsCBOR(), Attribute.PROTECTED);
        cose.SetContent(contenu.toCborByteArray());
        // Signed with a key made on the spot, so no known key stands behind it; the test only
        // expects the content to be shown.
        cose.sign(OneKey.generateKey(AlgorithmID.ECDSA_256));
        // A zlib stream of the encoded COSE message; the loop below writes each deflate chunk
        // until the stream is finished.
        Deflater zlib = new Deflater();
        zlib.setInput(cose.EncodeToBytes());
        zlib.finish();
        ByteArrayOutputStream compresse = new ByteArrayOutputStream();
        byte[] tampon = new byte[1024];
        while (!zlib.finished()) compresse.write(tampon, 0, zlib.deflate(tampon));

        // The HC1: prefix marks the payload; the dates must come out as dd/MM/yyyy.
        String ecran = scanne("HC1:" + base45(compresse.toByteArray()));
        contient(ecran, "Pass Sanitaire", "Nom : BERNARD", "Prénom : Claire", "Naissance : 14/07/1985", "Type : Vaccin", "Date : 01/09/2021", "Doses : 2/2");
    }

    @Test
    public void passTronqueNeBloquePas() throws Exception {
        Deflater zlib = new Deflater();
        // Plain JSON rather than COSE, compressed in a single deflate call because the short input
        // fits the 256-byte buffer.
        zlib.setInput("{\"nam\":{\"fn\":\"BERNARD\",\"gn\":\"Claire\"},\"dob\":\"1985-07-14\"}".getBytes("UTF-8"));
        zlib.finish();
        byte[] compresse = new byte[256];
        int taille = zlib.deflate(compresse);
        // Keeping half the compressed bytes cuts the stream midway, so decompression runs out of
        // input.
        String code = "HC1:" + base45(Arrays.copyOf(compresse, taille / 2));
        // Decoded first on a thread of its own, so that a decoding that never ends fails the test instead of hanging it.
        Thread decodage = new Thread(() -> new PassSanitaire(code));
        // A daemon thread, so a decode still stuck after the wait cannot keep the test JVM alive.
        decodage.setDaemon(true);
        decodage.start();
        // Waits at most 10 seconds for the constructor to return.
        decodage.join(10000);
        assertFalse("décodage bloqué", decodage.isAlive());

        // The same code through the screens: a pass screen still appears, with N/A for the missing
        // name.
        contient(scanne(code), "Pass Sanitaire", "Nom : N/A");
    }
}
