package com.telroren.logipol.android.util.objets;

import com.telroren.logipol.android.util.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * This holds the fields decoded from a Crit'Air sticker payload, parsed once in the constructor.
 */
public class VignetteCritAir {

    private SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
    private SimpleDateFormat df2 = new SimpleDateFormat("ddMMyyyy");

    /** définition des listes de liste disponible signature type vignette */
    private ArrayList<Item> listeEmetteur = new ArrayList<>(Arrays.asList(
            new Item("INCONNU", "Inconnu"),
            new Item("FR04", "Imprimerie Nationale")
    ));
    private ArrayList<Item> listeType = new ArrayList<>(Arrays.asList(
            new Item("INCONNU", "Inconnu"),
            new Item("A2", "Vignette Crit'Air")
    ));


    private String data;

    //"DD01A000A2FR01A397D15DAC6E31A5DC"
//            marqueur d'identité de données   DD
//            version                          01
//            autorité de certification        A000
//            Identifiant du certificat        A2FR
//            date de l'émission               01A3
//            date de signature                97D1
//            Identifiant du type d'émetteur   5D
//            N° de série du certificat émetteur AC
//            Zone du champ de type Autocollant dépendant du type d'émetteur 6E31A5DC

    //DD010BA2FR0446822F5200000000169AA0FROFF00FROFF00

//  marqueur d'identité de données  DD
//  version                         01
//  autorité de certification       0BA2
//  Identifiant du certificat       FR04
//  date de l'émission              4682 -> 18050 jours
//  date de signature               2F52  -> 12114
//  Identifiant du type d'émetteur  00
//  Flag de périmètre de validité   00
//  N° de série du certificat émetteur  0000169A
//  Zone du champ de type Autocollant dépendant du type d'émetteur A0FR0FF00FR0FF00

    private String marqueurId;
    private String version;
    private String autoriteCertification;
    private String idCertificat;

    private Date dateEmission;
    private Date dateSignature;

    private String idType;
    private String idPerimetre;
    private String paysEmetteur;

    private String pays;

    private String immatriculation;

    private String marque;
    private String modele;
    private String vin;
    private String categorie;
    private String carburant;
    private String emissionCo2;
    private String numCritAir;

    public VignetteCritAir(String data) {
        // The payload is split on the GS separator; the first segment is the fixed-width header,
        // and the others are matched by their two-character tag.
        String[] tab = data.split("\u001D");
        String dataIdentite = tab[0];

        this.data = data;

        // The header must be at least 30 characters long (32 for type A7), or substring throws.
        if (dataIdentite != null && dataIdentite.length() > 0) {
            this.marqueurId = dataIdentite.substring(0, 2);
            this.version = dataIdentite.substring(2, 4);
            this.autoriteCertification = dataIdentite.substring(4, 8);
            this.idCertificat = dataIdentite.substring(8, 12);

            Date dmin;
            try {
                dmin = df.parse("01/01/2000");
            } catch (ParseException e) {
                dmin = null;
                e.printStackTrace();
            }
            // Both dates are hexadecimal day counts added to 01/01/2000; for example "4682" is
            // 18050 days and "2F52" is 12114 days.
            this.dateEmission = DateUtil.ajouteJours(dmin, Integer.parseInt(dataIdentite.substring(12, 16), 16));
            this.dateSignature = DateUtil.ajouteJours(dmin, Integer.parseInt(dataIdentite.substring(16, 20), 16));

            this.idType = dataIdentite.substring(20, 22);
            this.idPerimetre = dataIdentite.substring(22, 24);

            // Type "A7" inserts a two-character issuing country at 24-26, so every later offset
            // shifts right by dec2 = 2.
            int dec2 = 0;
            if (idType.equals("A7")) {
                this.paysEmetteur =dataIdentite.substring(24, 26);
                dec2 = 2;
            }

            // Without A7, characters 24-26 and 28-30 are skipped; the plate runs from 30 (or 32)
            // to the end of the header segment.
            this.pays = dataIdentite.substring(26 + dec2, 28 + dec2);
            this.immatriculation = dataIdentite.substring(30 + dec2);
        }

        for (String sst : tab) {
            if (sst != null && sst.length() > 0) {
                if (sst.startsWith("A2")) {
                    this.marque = sst.substring(2);
                } else if (sst.startsWith("A3")) {
                    this.modele = sst.substring(2);
                } else if (sst.startsWith("A4")) {
                    // The A4 segment chains sub-fields: the VIN runs up to "A5", the category up
                    // to "A6", the fuel up to "A7" or "A9", and then come the optional CO2 and the
                    // Crit'Air class. A VIN or a CO2 value may itself hold a tag's two characters,
                    // so the VIN ends at the last "A5" before the fuel's "A6", and the CO2 at the
                    // last "A9".
                    this.vin = sst.substring(2, sst.lastIndexOf("A5", sst.lastIndexOf("A6")));
                    String sv5 = sst.substring(vin.length() + 2);
                    this.categorie = sv5.substring(2, sv5.indexOf("A6"));
                    sv5 = sv5.substring(sv5.indexOf("A6"));
                    String trame ;
                    // The "A7" CO2 field is optional; when it is absent, the fuel runs directly to
                    // "A9".
                    if (sv5.contains("A7")) {
                        trame = "A7";
                    } else {
                        trame = "A9";
                    }
                    this.carburant = sv5.substring(2, sv5.indexOf(trame));
                    sv5 = sv5.substring(sv5.indexOf(trame));

                    if (trame.equals("A7")) {
                        this.emissionCo2 = sv5.substring(2, sv5.lastIndexOf("A9"));
                        if (emissionCo2.length() > 0) {
                            // CO2 is read as hexadecimal and stored in decimal, so "A0" becomes
                            // "160"; an empty value stays empty.
                            emissionCo2 = String.valueOf(Integer.parseInt(emissionCo2,16));
                        }
                        sv5 = sv5.substring(sv5.lastIndexOf("A9"));
                    }
                    // This skips "A9" plus one more character and keeps the single character at
                    // index 3.
                    this.numCritAir = sv5.substring(3, 4);
                    // A unit separator in that position leaves an empty class.
                    if (numCritAir.contains("\u001F")) {
                        numCritAir = numCritAir.substring(0,numCritAir.indexOf("\u001F"));
                    }
                }
            }
        }

    }

    /**
     * This checks for at least 24 characters, the "DC" prefix, and type "A0" or "A7" at 20-22; the
     * length check guards the substring calls.
     */
    public static boolean isCritAir(String data) {
        if (data.length() < 24) {
            return false;
        }
        String dataIdentite = data.substring(0, 2);
        if (!dataIdentite.equals("DC")) {
            return false;
        }
        return data.substring(20,22).equals("A0") || data.substring(20,22).equals("A7");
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

    public String getPays() {
        return pays;
    }

    public String getImmatriculation() {
        return immatriculation;
    }

    public String getMarque() {
        return marque;
    }

    public String getModele() {
        return modele;
    }

    public String getVin() {
        return vin;
    }

    public String getCategorie() {
        return categorie;
    }

    public String getCarburant() {
        return carburant;
    }

    public String getEmissionCo2() {
        return emissionCo2;
    }

    public String getNumCritAir() {
        return numCritAir;
    }

    @Override
    public String toString() {
        return "VignetteCritAir{" +
                "marqueurId='" + marqueurId + '\'' +
                ", version='" + version + '\'' +
                ", autoriteCertification='" + autoriteCertification + '\'' +
                ", idCertificat='" + idCertificat + '\'' +
                ", dateEmission=" + dateEmission +
                ", dateSignature=" + dateSignature +
                ", idType='" + idType + '\'' +
                ", idPerimetre='" + idPerimetre + '\'' +
                ", paysEmetteur='" + paysEmetteur + '\'' +
                ", pays='" + pays + '\'' +
                ", immatriculation='" + immatriculation + '\'' +
                ", marque='" + marque + '\'' +
                ", modele='" + modele + '\'' +
                ", vin='" + vin + '\'' +
                ", categorie='" + categorie + '\'' +
                ", carburant='" + carburant + '\'' +
                ", emissionCo2='" + emissionCo2 + '\'' +
                ", numCritAir='" + numCritAir + '\'' +
                '}';
    }
}
