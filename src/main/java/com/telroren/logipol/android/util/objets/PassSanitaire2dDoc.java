/*
 * Parses a 2D-Doc health pass string whose segments are separated by the ASCII group separator
 * (\35). The first segment holds a fixed-position header; its type code selects test (B2) or
 * vaccine (L1) parsing. The tail of the header is taken as a name, and the remaining segments are
 * scanned for two-character tags. Within a segment several tagged values are packed together, so
 * each value is cut out between the index of its tag and the index of the next one.
 * isPassSanitaire2dDoc is the matching precheck.
 */
package com.telroren.logipol.android.util.objets;

import com.telroren.logipol.android.util.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PassSanitaire2dDoc {

    /**
     * df only parses the fixed 01/01/2000 origin; df2 reads ddMMyyyy dates, and df3 reads test
     * timestamps as ddMMyyyyHHmm.
     */
    private SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
    private SimpleDateFormat df2 = new SimpleDateFormat("ddMMyyyy");
    private SimpleDateFormat df3 = new SimpleDateFormat("ddMMyyyyHHmm");

    private String data;
    private String marqueurId; // 2 caractères
    private String version; // 2 caractères
    private String autoriteCertification; // 4 chiffres ou lettres
    private String idCertificat; // 4 chiffres ou lettres
    private Date dateEmission; // jour depuis le 01/01/2000 sur 2 octets, en hexadecimal
    private Date dateSignature; // jour depuis le 01/01/2000 sur 2 octets, en hexadecimal
    private String idType; // L1 : vaccin, B2 : test
    private String idPerimetre;
    private String paysEmetteur;

    /**
     * Same strings as PassSanitaire.VACCIN and PassSanitaire.TEST.
     */
    private String typePass; // _VACCIN_, _TEST_

    // Prénom, Nom, Date Naissance dans tous les cas
    private String nom;
    private String prenom;
    private Date dateNaissance;

    // Maladie
    private String maladie;

    // Test Positif/Négatif
    private String f3; // F3
    private String resultatTest; // F5
    private Date dateTest; // F6

    private String l4; // L4
    private String vaccin1; // L5
    private String vaccin2; // L6
    private String dose; // L7
    private String dosesTotales; // L8
    private Date dateVaccin; // L9


    private String statutVaccin; // Statut du vaccin (LA)


    /**
     * An empty string yields an empty header and leaves everything but data null. Otherwise the
     * header needs at least 26 characters for the fixed fields and 28 for the name slice, or
     * substring throws.
     */
    public PassSanitaire2dDoc(String _sData) {
        String[] aData = _sData.split("\35");
        String sEntete = aData[0];

        data = _sData;
        if (sEntete != null && sEntete.length() > 0) {

            // Header layout: 0–1 marker, 2–3 version, 4–7 authority, 8–11 certificate id, 12–15
            // and 16–19 hex day counts, 20–21 type, 22–23 perimeter, 24–25 country.
            marqueurId = sEntete.substring(0, 2);
            version = sEntete.substring(2, 4);
            autoriteCertification = sEntete.substring(4, 8);
            idCertificat = sEntete.substring(8, 12);
            // Both dates are four hex digits of days counted from 01/01/2000 through
            // DateUtil.ajouteJours; e.g. "00FF" is 255 days.
            Date dateDebut =null;
            try {
                dateDebut = df.parse("01/01/2000");
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Date d'émission
            dateEmission = DateUtil.ajouteJours(dateDebut, Integer.parseInt(sEntete.substring(12, 16), 16));
            // Date de signature
            dateSignature = DateUtil.ajouteJours(dateDebut, Integer.parseInt(sEntete.substring(16, 20), 16));

            idType = sEntete.substring(20, 22);
            idPerimetre = sEntete.substring(22, 24);
            paysEmetteur = sEntete.substring(24, 26);

            // Test
            if (idType.equals("B2")) {
                typePass = "_TEST_";
                // 6*4+4 is 28, so everything after the 26 header characters and two more is taken
                // as the first name for a test.
                prenom = sEntete.substring(6 * 4 + 4);

                // The header segment is scanned too, but it starts with the marker, so it matches
                // no tag.
                for (String d : aData) {
                    if (d != null && d.length() > 0) {
                        // F1 : Nom
                        if (d.startsWith("F1")) {
                            nom = d.substring(2);
                        }
                        // F2 : Date de naissance
                        else if (d.startsWith("F2")) {
                            // DDMMAAAA
                            try {
                                // The F2 segment packs F2 birth date, F3 and F4 disease; e.g.
                                // "F201011980F3MF4945006" gives 01/01/1980, f3 "M" and "COVID-19".
                                // A missing F3 or F4 makes indexOf return -1, and substring then
                                // throws.
                                dateNaissance = df2.parse(d.substring(2, d.indexOf("F3")));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            f3 = d.substring(d.indexOf("F3") + 2, d.indexOf("F4"));
                            // Only code "945006" is named; any other disease code becomes "?".
                            maladie = d.substring(d.indexOf("F4") + 2).equals("945006") ? "COVID-19" : "?";
                        } else if (d.startsWith("F5")) {
                            String sResultat = d.substring(d.indexOf("F5") + 2, d.indexOf("F6"));
                            // "N" and "P" are translated; any other result code is kept as is.
                            resultatTest = sResultat.equals("N") ? "Négatif" : sResultat.equals("P") ? "Positif" : sResultat;
                            // DDMMAAAAHHmm
                            String sDateTest = d.substring(d.indexOf("F6") + 2);
                            // Everything from the \37 unit separator onward is dropped so that
                            // only the timestamp reaches df3.
                            if (sDateTest.contains("\37")) {
                                sDateTest = sDateTest.substring(0, sDateTest.indexOf("\37"));
                            }
                            try {
                                dateTest = df3.parse(sDateTest);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else if (idType.equals("L1")) {
                typePass = "_VACCIN_";
                // Nom attribué
                nom = sEntete.substring(6 * 4 + 4);

                for (String d : aData) {
                    if (d != null && d.length() > 0) {
                        // L1 : Premier prénom attribué
                        if (d.startsWith("L1")) {
                            prenom = d.substring(2);
                        }

                        // L2 : Date de naissance
                        else if (d.startsWith("L2")) {
                            // DDMMAAAA
                            try {
                                // The L2 segment packs the birth date before L3 and the disease
                                // after it; unlike tests, the disease code is kept raw.
                                dateNaissance = df2.parse(d.substring(2, d.indexOf("L3")));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            maladie = d.substring(d.indexOf("L3") + 2);
                        }

                        // L4
                        else if (d.startsWith("L4")) {
                            l4 = d.substring(2);
                        }

                        // L5
                        else if (d.startsWith("L5")) {
                            vaccin1 = d.substring(2);
                        }

                        // L6
                        else if (d.startsWith("L6")) {
                            vaccin2 = d.substring(2);
                        }

                        // L7 : Information associé au vaccin
                        else if (d.startsWith("L7")) {
                            // Dose exigée
                            dose = d.substring(2, d.indexOf("L8"));
                            // Dose total
                            dosesTotales = d.substring(d.indexOf("L8") + 2, d.indexOf("L9"));

                            // Date du vaccin
                            // DDMMAAAA
                            try {
                                // The L7 segment packs L7 dose, L8 total, L9 date and LA status,
                                // each cut at the first occurrence of the next tag; e.g.
                                // "L71L82L901062021LATE" gives dose "1", total "2", date
                                // 01/06/2021 and status "TE".
                                dateVaccin = df2.parse(d.substring(d.indexOf("L9") + 2, d.indexOf("LA")));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // Status du vaccin
                            statutVaccin = d.substring(d.indexOf("LA") + 2);
                            // As for test timestamps, text from \37 onward is removed from the
                            // status.
                            if (statutVaccin.contains("\37")) {
                                statutVaccin = statutVaccin.substring(0, statutVaccin.indexOf("\37"));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts input of at least 24 characters that starts with "DC04" and has type L1 or B2 at
     * 20–21; the constructor may still need a longer header than this checks.
     */
    public static boolean isPassSanitaire2dDoc(String _sData) {

        // S'il n'y a pas 24 caractères, non
        if (_sData.length() < 24) {
            return false;
        }

        // S'il ne commence pas par DC04, non
        if (!_sData.substring(0, 4).equals("DC04")) {
            return false;
        }

        // Pas de vaccin ou de test
        if (!_sData.substring(20, 22).equals("L1") && !_sData.substring(20, 22).equals("B2")) {
            return false;
        }

        return true;
    }

    public String getData() {
        return data;
    }

    public String getMarqueurId() {
        return marqueurId;
    }

    public String getVersion() {
        return version;
    }

    public String getAutoriteCertification() {
        return autoriteCertification;
    }

    public String getIdCertificat() {
        return idCertificat;
    }

    public Date getDateEmission() {
        return dateEmission;
    }

    public Date getDateSignature() {
        return dateSignature;
    }

    public String getIdType() {
        return idType;
    }

    public String getIdPerimetre() {
        return idPerimetre;
    }

    public String getPaysEmetteur() {
        return paysEmetteur;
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

    public String getMaladie() {
        return maladie;
    }

    public String getF3() {
        return f3;
    }

    public String getResultatTest() {
        return resultatTest;
    }

    public Date getDateTest() {
        return dateTest;
    }

    public String getL4() {
        return l4;
    }

    public String getVaccin1() {
        return vaccin1;
    }

    public String getVaccin2() {
        return vaccin2;
    }

    public String getDose() {
        return dose;
    }

    public String getDosesTotales() {
        return dosesTotales;
    }

    public Date getDateVaccin() {
        return dateVaccin;
    }

    public String getStatutVaccin() {
        return statutVaccin;
    }

    public String getTypePass() {
        return typePass;
    }

    @Override
    public String toString() {
        // Lists every parsed field except the raw data; Date fields print in Date.toString form.
        return "PassSanitaire2dDoc{" +
                "marqueurId='" + marqueurId + '\'' +
                ", version='" + version + '\'' +
                ", autoriteCertification='" + autoriteCertification + '\'' +
                ", idCertificat='" + idCertificat + '\'' +
                ", dateEmission=" + dateEmission +
                ", dateSignature=" + dateSignature +
                ", idType='" + idType + '\'' +
                ", idPerimetre='" + idPerimetre + '\'' +
                ", paysEmetteur='" + paysEmetteur + '\'' +
                ", typeCertificat='" + typePass + '\'' +
                ", nom='" + nom + '\'' +
                ", prenom='" + prenom + '\'' +
                ", dateNaissance=" + dateNaissance +
                ", maladie='" + maladie + '\'' +
                ", f3='" + f3 + '\'' +
                ", testPositif=" + resultatTest +
                ", dateTest=" + dateTest +
                ", l4='" + l4 + '\'' +
                ", vaccin1='" + vaccin1 + '\'' +
                ", vaccin2='" + vaccin2 + '\'' +
                ", dose=" + dose +
                ", dosesTotales=" + dosesTotales +
                ", dateVaccin=" + dateVaccin +
                ", statutVaccin='" + statutVaccin + '\'' +
                '}';
    }
}
