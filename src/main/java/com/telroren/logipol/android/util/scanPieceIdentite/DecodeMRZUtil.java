package com.telroren.logipol.android.util.scanPieceIdentite;

import org.json.JSONException;
import org.json.JSONObject;

public class DecodeMRZUtil {

    // verification validité de la mrz
    public static boolean isValidMRZ (String s_mrz) {

        boolean isValid = true;
        String line1 = "";
        String line2 = "";
        String line3 = "";

        // retrait retour à la ligne
        s_mrz = s_mrz.replace("\n", "");

        if (s_mrz.length() == 72) { // CNI3

            line1 = s_mrz.substring(0,36);
            line2 = s_mrz.substring(36,72);

            if (!(line1.startsWith("IDFRA") && line1.length() == 36 && line2.length() == 36)) {
                return false;
            }

            // compare to originals & update
            String key1   = s_mrz.substring(48,49), key1hash   = String.valueOf(DecodeMRZUtil.buildKey(s_mrz.substring(36,49)));
            String key2   = s_mrz.substring(69,70), key2hash   = String.valueOf(DecodeMRZUtil.buildKey(s_mrz.substring(63,70)));
            String _final = s_mrz.substring(71),    finalhash  = String.valueOf(DecodeMRZUtil.buildKey(line1 + line2.substring(0,36)));

            if (!key1.equals(key1hash))     { isValid = false;   }
            if (!key2.equals(key2hash))     { isValid = false;   }
            if (!_final.equals(finalhash))  { isValid = false;   }

        } else if(s_mrz.length() == 90 && s_mrz.startsWith("IDFRA")) {  // CNI1 & CNI2

            line1 = s_mrz.substring(0,30);
            line2 = s_mrz.substring(30,60);
            line3 = s_mrz.substring(60,90);

            // For this layout only the prefix and line lengths are tested; no check digit is
            // compared.
            if (!(line1.startsWith("IDFRA") && line1.length() == 30 && line2.length() == 30 && line3.length() == 30)) {
                return false;
            }

        } else if (s_mrz.length() == 30 && s_mrz.startsWith("D1FRA")) { // PCO

            // compare to originals & update
            String key1  = s_mrz.substring(14,15),        key1hash  = String.valueOf(DecodeMRZUtil.buildKey(s_mrz.substring(0,15)));
            // Index 14 checks characters 0 to 13, and index 29 checks characters 0 to 28.
            String _final = s_mrz.substring(29,30),       finalhash = String.valueOf(DecodeMRZUtil.buildKey(s_mrz));

            if (!key1.equals(key1hash))     { isValid = false;   }
            if (!_final.equals(finalhash))  { isValid = false;   }
        } else {
            return false;
        }

        return isValid;

    }

    // Récupérer toutes les données de la MRZ dans un JSONObject
    public static JSONObject decodeMRZ (String s_mrz) {

        // Lengths other than 72, 30 or 90 return this empty object; no prefix or check digit is
        // tested here.
        JSONObject jsonObject = new JSONObject();

        String line1 = "";
        String line2 = "";
        String line3 = "";

        // retrait retour à la ligne
        s_mrz = s_mrz.replace("\n", "");

        System.out.println(s_mrz);
        System.out.println(s_mrz.length());

        // CNI3
        if (s_mrz.length() == 72) {

            line1 = s_mrz.substring(0,36);
            line2 = s_mrz.substring(36,72);

            try {
                // LINE 1
                jsonObject.put("nom", corrigeNom(line1.substring(5,30)));

                // LINE 2
                String date = line2.substring(0,4);
                jsonObject.put("emissionCarte", date);
                jsonObject.put("idCarte", date + line2.substring(4,7) + line2.substring(7,12));
                String key1   = String.valueOf(DecodeMRZUtil.buildKey(line2.substring(0,13)));
                jsonObject.put("prenom", corrigePrenom(line2.substring(13,27)));
                jsonObject.put("dateNaissance", line2.substring(27,33));
                String key2   = String.valueOf(DecodeMRZUtil.buildKey(line2.substring(27,34)));
                jsonObject.put("genre", line2.substring(34,35));
                String finalsum  = String.valueOf(DecodeMRZUtil.buildKey(line1 + line2.substring(0,36)));

                jsonObject.put("type", "CNI");

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (s_mrz.length() == 30) {      //PCO

            try {
                jsonObject.put("idCarte", s_mrz.substring(5,14));

                // The date is the expiry as YYMMDD, and emission is that year minus 15 in two
                // digits: "351231" gives 2020, so "201231"; "101231" gives 1995, so "951231".
                String date = s_mrz.substring(15,21);
                // la date d'émission = la date d'expiration (+ 2000) - 15 ans
                jsonObject.put("emissionCarte", Integer.toString(Integer.parseInt(date.substring(0,2))+2000-15).substring(2) + date.substring(2));
                jsonObject.put("expirationCarte", date);
                // la queue de MRZ contient le seul nom de famille
                jsonObject.put("nom", s_mrz.substring(21,29).replace("<",""));
                jsonObject.put("type", "PCO");


            } catch (JSONException e) {
                e.printStackTrace();
            }

        // CNI1 & CNI2
        } else if (s_mrz.length() == 90) {

            line1 = s_mrz.substring(0,30);
            line2 = s_mrz.substring(30,60);
            line3 = s_mrz.substring(60,90);

            try {
                jsonObject.put("idCarte", line1.substring(5,14));

                jsonObject.put("dateNaissance", line2.substring(0,6));
                jsonObject.put("genre", line2.substring(7,8));
                jsonObject.put("expirationCarte", line2.substring(8,14));
                // line3 must contain "<<", or substring(0,-1) throws an exception the JSONException
                // handler does not catch; given names start two characters after it, past the
                // "<<".
                jsonObject.put("nom", corrigeNom(line3.substring(0,line3.indexOf("<<"))));
                jsonObject.put("prenom", corrigePrenom(line3.substring(line3.indexOf("<<") + 2)));
                // Type prédéfini ici
                jsonObject.put("type", "CNI");

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return jsonObject;
    }

    // Corriger les imperfections du scanner dans le prénom
    private static String corrigePrenom (String prenom) {

        char[] comparaison = {'N', 'M'};    // correction des 'K' qui devrait être des 'N' ou des 'M'
        String[] set1 = prenom.split("<");      // séparer prénoms

        // si le premier prénom se termine par NK ou MK = une lettre en plus
        if (set1[0].substring(set1[0].length()-1).equals("K") && String.valueOf(comparaison).contains(set1[0].substring(set1[0].length()-2, set1[0].length()-1))) {
            return set1[0].substring(0,set1[0].length()-1);

        } else {
            // si le nom est composé == 2 ou +
            if (prenom.contains("<<")) {
                // When "<<" is present, only the first given name is kept.
                return prenom.split("<")[0];
            } else {
                // return simple
                return prenom.replace("<"," ").trim();
            }
        }
    }

    // Corriger les imperfections du scanner dans le nom
    private static String corrigeNom (String nom) {

        char[] comparaison = {'N', 'M'}; // correction des "K" qui devrait être des "N" ou des "M"
        String newnom = nom.replace("<"," ").trim();

        // The trimmed name needs at least two characters or substring throws.
        if (newnom.substring(newnom.length()-1).equals("K") && String.valueOf(comparaison).contains(newnom.substring(newnom.length()-2, newnom.length()-1))) {
            return newnom.substring(0, newnom.length()-1);
        } else {
            return newnom;
        }
    }

    // return le checksum de la chaine de la MRZ (dernier caractère exclu)
    private static int buildKey(String s) {
        // A character outside digits, capitals and '<' gives -1, and "-1" never equals a
        // one-character check digit, so validation fails.
        if (s == null || !s.matches("[\\d\\p{Upper}<]*"))
            return -1;

        int[] value  = new int[]{7, 3, 1};
        int sum = 0;
        // The last character is the check digit itself and is left out. Letters count A=10 to
        // Z=35, and '<' counts 0. Example: "52071" gives 5*7+2*3+0*1+1*7=48, so 8.
        for (int i=0; i < s.length() - 1; i++) {
            char c = s.charAt(i);
            if (c == '<')
                continue;

            sum += Character.getNumericValue(c) * value[i % 3];
        }

        return (sum % 10);
    }

}
