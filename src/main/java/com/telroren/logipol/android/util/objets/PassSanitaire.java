/*
 * Decodes the content of an HC1 QR code. The constructor strips the prefix, Base45-decodes,
 * zlib-inflates, unwraps a COSE Encrypt0 message, turns its CBOR payload into JSON, then reads
 * claim "-260" → "1". From there it fills the person's name and birth date, plus one of three
 * groups of fields taken from the first entry of the "v", "t" or "r" array. Decode and JSON
 * failures are only printed, so the object can end up with any of its fields null. isPassSanitaire
 * is a cheap prefix check meant to run before construction.
 */
package com.telroren.logipol.android.util.objets;

import COSE.CoseException;
import COSE.Encrypt0Message;
import COSE.Message;

import com.google.iot.cbor.CborMap;
import com.google.iot.cbor.CborParseException;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import nl.minvws.encoding.Base45;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lecture d'un PassSanitaire (QR code HC1)
 */

public class PassSanitaire {

    /**
     * Values stored in typePass; PassSanitaire2dDoc writes the same strings for vaccine and test,
     * so callers can compare either class against these constants.
     */
    public static final String VACCIN = "_VACCIN_";
    public static final String TEST = "_TEST_";
    public static final String GUERISON = "_GUERISON_";

    /**
     * sdf formats birth dates for display; sdf2, sdf3 and sdf4 parse full, year-month and
     * year-only dates; sdf5 parses UTC timestamps ending in a literal Z.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM");
    private SimpleDateFormat sdf4 = new SimpleDateFormat("yyyy");
    private SimpleDateFormat sdf5 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * Chunk size for each inflate call; the output stream grows as needed, so this only limits
     * bytes per iteration.
     */
    private static final int BUFFER_SIZE = 1 * 1024;

    private String data; /* Donnée du QR */

    /**
     * Manufacturer of a test entry ("ma" in "t"), kept apart from ma, which holds the vaccine's
     * "ma".
     */
    private String tMa;

    // Données que l'on souhaite obtenir
    private Date dateNaissance;
    private String prenom;
    private String nom;
    private String typePass;
    private String tg;
    private String vp;
    private String mp;
    private String ma;
    private String dn;
    private String sd;
    private Date dt;
    private String co;
    private String is;
    private String ci;
    private String tt;
    private String tNm;
    private Date tSc;
    private String tr;
    private String tc;
    private Date fr;
    private Date df;
    private Date du;

    public PassSanitaire(String _sData) {
        data = _sData;
        CborMap cborMap = null;

        // On enleve l'identifiant
        String sDataSansID = _sData.replace("HC1:", "");

        // On décode la base 45
        byte[] base45Dec = Base45.getDecoder().decode(sDataSansID);

        // On décompresse les données
        Inflater decompresser = new Inflater();
        // The output buffer starts at the compressed size and expands while inflating.
        decompresser.setInput(base45Dec);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(base45Dec.length);
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            while (!decompresser.finished()) {
                int size = decompresser.inflate(buffer);
                // A zero-byte inflate that still needs input or a dictionary means the data is
                // truncated; throwing here prevents the loop from spinning forever without
                // reaching finished().
                if (size == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
                    throw new DataFormatException("Données compressées incomplètes");
                }
                outputStream.write(buffer, 0, size);
            }
            byte[] zlib = outputStream.toByteArray();

            // On décode le message COSE
            Message msg;
            // Only the payload is read from the COSE structure; the content is taken as CBOR
            // bytes.
            msg = Encrypt0Message.DecodeFromBytes(zlib);
            byte[] content = msg.GetContent();

            // Any CBOR, zlib or COSE failure leaves cborMap null, which skips all interpretation
            // below.
            cborMap = CborMap.createFromCborByteArray(content);
        } catch (CborParseException | DataFormatException | CoseException e) {
            e.printStackTrace();
        } finally {
            // Releases the inflater's native resources on both success and failure.
            decompresser.end();
        }

        if (cborMap != null) {
            // On interprete les données
            try {
                // Integer CBOR keys become string keys in the JSON form, hence lookups such as
                // "-260" and "1".
                JSONObject jsonObject = new JSONObject(cborMap.toJsonString());
                jsonObject = jsonObject.optJSONObject("-260");
                if (jsonObject != null) {
                    jsonObject = jsonObject.optJSONObject("1");
                    if (jsonObject != null) {
                        // Tries yyyy-MM-dd, then yyyy-MM, then yyyy, so partial birth dates are
                        // accepted: "1980-05" fails the first and becomes 1 May 1980, and "1980"
                        // becomes 1 January 1980; an empty value fails all three and leaves null,
                        // with a stack trace printed for each attempt.
                        String sDob = jsonObject.optString("dob", "");
                        Date dob;
                        dob = parseDate(sdf2, sDob);
                        if (dob == null) {
                            dob = parseDate(sdf3, sDob);
                        }
                        if (dob == null) {
                            dob = parseDate(sdf4, sDob);
                        }
                        dateNaissance = dob;

                        // With no "nam" object, prenom and nom stay null rather than "N/A".
                        JSONObject jsonName = jsonObject.optJSONObject("nam");
                        if (jsonName != null) {
                            prenom = jsonName.optString("gn", "N/A");
                            nom = jsonName.optString("fn", "N/A");
                        }

                        // Cas de vaccin
                        if (jsonObject.has("v")) {
                            // Branches are tested in the order v, t, r, so only one kind of pass
                            // is read even if several arrays are present.
                            typePass = VACCIN;
                            JSONArray jsonArrayV = jsonObject.optJSONArray("v");
                            JSONObject jsonVaccin = null;
                            if (jsonArrayV != null) {
                                if (jsonArrayV.length() >= 0) {
                                    // optJSONObject(0) returns null for an empty array, which
                                    // leaves every field of this kind null.
                                    jsonVaccin = jsonArrayV.optJSONObject(0);
                                }
                            }
                            if (jsonVaccin != null) {
                                tg = jsonVaccin.optString("tg", "N/A");
                                vp = jsonVaccin.optString("vp", "N/A");
                                mp = jsonVaccin.optString("mp", "N/A");
                                ma = jsonVaccin.optString("ma", "N/A");
                                dn = jsonVaccin.optString("dn", "N/A");
                                sd = jsonVaccin.optString("sd", "N/A");
                                // A missing "dt" gives "", which fails to parse and leaves dt
                                // null.
                                dt = parseDate(sdf2, jsonVaccin.optString("dt", ""));
                                co = jsonVaccin.optString("co", "N/A");
                                is = jsonVaccin.optString("is", "N/A");
                                ci = jsonVaccin.optString("ci", "N/A");
                            }
                        }
                        // Cas de test
                        else if (jsonObject.has("t")) {
                            typePass = TEST;
                            JSONArray jsonArrayV = jsonObject.optJSONArray("t");
                            JSONObject jsonTest = null;
                            if (jsonArrayV != null) {
                                if (jsonArrayV.length() >= 0) {
                                    jsonTest = jsonArrayV.optJSONObject(0);
                                }
                            }
                            if (jsonTest != null) {
                                tg = jsonTest.optString("tg", "N/A");
                                tt = jsonTest.optString("tt", "N/A");
                                tNm = jsonTest.optString("tNm", "N/A");
                                tMa = jsonTest.optString("ma", "N/A");
                                // A timestamp with "Z" is parsed as UTC; otherwise any "+" or "-"
                                // sends it to iso8601ToDate; since dates such as "2021-06-01"
                                // always contain "-", almost any non-Z timestamp takes that path,
                                // and an empty value leaves tSc null.
                                String sSc = jsonTest.optString("sc", "");
                                Date scDate = null;
                                if (sSc.contains("Z")) {
                                    // The pattern matches Z only as a literal, so the zone must be
                                    // set to UTC here or the time would be read in the device's
                                    // local zone.
                                    sdf5.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    scDate = parseDate(sdf5, sSc);
                                } else if (sSc.contains("+") || sSc.contains("-")) {
                                    scDate = iso8601ToDate(sSc);
                                }
                                tSc = scDate;

                                tr = jsonTest.optString("tr", "N/A");
                                tc = jsonTest.optString("tc", "N/A");
                                co = jsonTest.optString("co", "N/A");
                                is = jsonTest.optString("is", "N/A");
                                ci = jsonTest.optString("ci", "N/A");
                            }
                        }
                        // cas de guérison
                        else if (jsonObject.has("r")) {
                            typePass = GUERISON;
                            JSONArray jsonArrayV = jsonObject.optJSONArray("r");
                            JSONObject jsonGue = null;
                            if (jsonArrayV != null) {
                                if (jsonArrayV.length() >= 0) {
                                    jsonGue = jsonArrayV.optJSONObject(0);
                                }
                            }
                            if (jsonGue != null) {
                                tg = jsonGue.optString("tg", "N/A");
                                // The default "N/A" fails to parse just like "", so a missing "fr"
                                // also gives null.
                                fr = parseDate(sdf2, jsonGue.optString("fr", "N/A"));
                                co = jsonGue.optString("co", "N/A");
                                is = jsonGue.optString("is", "N/A");
                                df = parseDate(sdf2, jsonGue.optString("df", ""));
                                du = parseDate(sdf2, jsonGue.optString("du", ""));
                                ci = jsonGue.optString("ci", "N/A");
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only checks length ≥ 24 and the "HC1:" prefix; whether the payload decodes is known only
     * after construction.
     */
    public static boolean isPassSanitaire(String _sData) {
        // S'il n'y a pas 24 caractères, non
        if (_sData.length() < 24) {
            return false;
        }


        if (!_sData.startsWith("HC1:")) {
            return false;
        }

        return true;
    }

    /**
     * Shared helper that turns any ParseException into null after printing it; callers rely on
     * null to try the next pattern.
     */
    private Date parseDate(SimpleDateFormat simpleDateFormat, String sValeurDate) {
        Date dateRetour;
        try {
            dateRetour = simpleDateFormat.parse(sValeurDate);
        } catch (ParseException e) {
            e.printStackTrace();
            dateRetour = null;
        }

        return dateRetour;
    }

    /**
     * Expects a non-null date; getStrDateNaissance checks for null before calling it.
     */
    private String formatDate(SimpleDateFormat simpleDateFormat, Date date) {
        String sRetour;
        sRetour = simpleDateFormat.format(date);

        return sRetour;
    }

    /**
     * Rewrites the offset into the ±hhmm form that pattern Z reads: "2021-06-01T10:00:00+02" (22
     * chars) gets "00" appended, and "2021-06-01T10:00:00+02:00" (25 chars) loses the colon at
     * index 22, both ending as "+0200"; other lengths are parsed as they are and return null on
     * failure.
     */
    private Date iso8601ToDate(String sValeur) {
        Calendar cal = GregorianCalendar.getInstance();
        Date date = null;

        if(sValeur.length()==22)
            sValeur = sValeur + "00";

        if(sValeur.length()==25)
            sValeur = sValeur.substring(0,22) + sValeur.substring(23);

        try {
            date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(sValeur);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date == null) {
            return null;
        }
        cal.setTime(date);

        return cal.getTime();
    }


    public String getData() {
        return data;
    }

    public String getNom() {
        return nom;
    }

    public String getPrenom() {
        return prenom;
    }

    public Date getDateNaissance() {
        return dateNaissance;
    }

    /**
     * Returns "N/A" when no birth date could be parsed, otherwise dd/MM/yyyy.
     */
    public String getStrDateNaissance() {
        String sRetour = "N/A";

        if(dateNaissance!=null){
            sRetour = formatDate(sdf, dateNaissance);
        }

        return sRetour;
    }

    public String getTypePass() {
        return typePass;
    }

    public String getTg() {
        return tg;
    }

    public String getCo() {
        return co;
    }

    public String getIs() {
        return is;
    }

    public String getCi() {
        return ci;
    }

    public String getVp() {
        return vp;
    }

    public String getMp() {
        return mp;
    }

    public String getMa() {
        return ma;
    }

    public String getDn() {
        return dn;
    }

    public String getSd() {
        return sd;
    }

    public Date getDt() {
        return dt;
    }

    public String getTt() {
        return tt;
    }

    public String gettNm() {
        return tNm;
    }

    public String gettMa() {
        return tMa;
    }

    public Date gettSc() {
        return tSc;
    }

    public String getTr() {
        return tr;
    }

    /**
     * Only these two result codes are mapped; any other value, or a null tr from a non-test pass,
     * gives "N/A".
     */
    public String getResultatTest() {
        String sRetour = "N/A";

        if (tr != null) {
            if (tr.equals("260373001")) {
                sRetour = "Positif";
            } else if (tr.equals("260415000")) {
                sRetour = "Négatif";
            }
        }

        return sRetour;
    }

    public String getTc() {
        return tc;
    }

    public Date getFr() {
        return fr;
    }

    public Date getDf() {
        return df;
    }

    public Date getDu() {
        return du;
    }
}
