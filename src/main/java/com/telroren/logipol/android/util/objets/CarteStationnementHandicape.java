/*
 * Reads a fixed-position character string describing a disability parking card.
 * isCarteStationnementHandicape is the cheap check to run first, and the constructor then slices
 * the issuer code, a hex day count, the number, the type and an end date out of set offsets. The
 * issuer and type getters turn the stored codes into labels through two small lookup lists, whose
 * first entry is the fallback.
 */
package com.telroren.logipol.android.util.objets;

import com.telroren.logipol.android.util.DateUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class CarteStationnementHandicape {

    private SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
    private SimpleDateFormat df2 = new SimpleDateFormat("ddMMyyyy");

    /**
     * Index 0 must stay the "Inconnu" entry, because both label getters fall back to listeX.get(0)
     * when no code matches.
     */
    private ArrayList<Item> listeEmetteur = new ArrayList<>(Arrays.asList(new Item("INCONNU", "Inconnu"),
            new Item("FR04", "Imprimerie Nationale")));

    private ArrayList<Item> listeType = new ArrayList<>(Arrays.asList(new Item("INCONNU", "Inconnu"),
            new Item("A2", "Carte Mobilité Inclusion")));

    private String data;

    private String autoriteCertification; // 4 chiffres ou lettres
    private Date dateEmission; // jour depuis le 01/01/2000 sur 2 octets, en hexadecimal
    private String numero; // 15 chiffres
    private String identification; // 2 caractères
    private Date dateFinValidite; // JJMMAAAA


    /**
     * Assumes at least 52 characters, which isCarteStationnementHandicape checks; shorter input
     * makes substring throw, and non-hex text at offsets 12–15 makes parseInt throw
     * NumberFormatException.
     */
    public CarteStationnementHandicape(String _sData) {
        data = _sData;
        // Emetteur de la carte
        autoriteCertification = _sData.substring(4, 8);

        // Date d'émission
        Date dateDebut =null;
        try {
            // Fixed start of the day count; the ParseException branch only exists to satisfy the
            // checked exception.
            dateDebut = df.parse("01/01/2000");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Four hex digits are read as a day count from 01/01/2000 and passed to
        // DateUtil.ajouteJours with that start; for example "0010" parses to 16 days.
        dateEmission = DateUtil.ajouteJours(dateDebut, Integer.parseInt(_sData.substring(12, 16), 16));

        // Numéro
        numero = _sData.substring(26, 41);
        // Type
        identification = _sData.substring(20, 22);

        // Date de fin de validité
        try {
            // Characters 44–51 hold the end date as ddMMyyyy; if parsing fails, the stack trace is
            // printed and dateFinValidite stays null.
            dateFinValidite = df2.parse(_sData.substring(44, 52));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts only input of at least 52 characters with "DC" at 0–1, "03" at 2–3 and "A2" at
     * 20–21; nothing else in the content is validated.
     */
    public static boolean isCarteStationnementHandicape(String _sData) {
        // S'il n'y a pas 52 caractères, non
        if (_sData.length() < 52) {
            return false;
        }

        if (!_sData.substring(0, 2).equals("DC")) {
            return false;
        }
        if (!_sData.substring(2, 4).equals("03")) {
            return false;
        }
        if (!_sData.substring(20, 22).equals("A2")) {
            return false;
        }
        return true;
    }

    public String getData() {
        return data;
    }

    /**
     * Matches the stored code against listeEmetteur ignoring case, e.g. "fr04" gives "Imprimerie
     * Nationale", while an unknown "AB12" gives "Inconnu (AB12)" so the raw code is still shown.
     */
    public String getAutoriteCertification() {
        String sRetour = null;
        for (Item item : listeEmetteur) {
            if (item.getId().equalsIgnoreCase(autoriteCertification)) {
                sRetour = item.getLibelle();
                break;
            }
        }

        if (sRetour == null) {
            sRetour = listeEmetteur.get(0).getLibelle()
                    + " (" + autoriteCertification + ")";
        }

        return sRetour;
    }

    public Date getDateEmission() {
        return dateEmission;
    }

    public String getNumero() {
        return numero;
    }

    /**
     * Same lookup on listeType, but an unknown code returns the plain fallback label without the
     * raw code.
     */
    public String getIdentification() {
        Item itemSelect = null;
        for (Item aType : listeType) {
            if (aType.getId().equalsIgnoreCase(identification)) {
                itemSelect = aType;
                break;
            }
        }

        if (itemSelect == null) {
            itemSelect = listeType.get(0);
        }

        return itemSelect.getLibelle();
    }

    public Date getDateFinValidite() {
        return dateFinValidite;
    }
}
