/*
 * Converts reference lists between JSON and app objects, and stores them as .dat files in the
 * common directory through FileUtil. Each save method wraps its data under a "liste" key, and
 * saveListe also adds a "ts" value. getListe(String) reads such a file back, and the typed getters
 * turn the result into sorted Item, MarqueVehicule or Ville lists, domain objects, or Hashtables
 * keyed by group. rempliListeModeles needs ListesV5.listeMarques to be loaded first. Most JSON and
 * I/O errors are printed and the entry is skipped, so callers get partial results instead of
 * exceptions.
 */
package com.telroren.logipol.android.traitement;

import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.Arrete;
import com.telroren.logipol.android.objets.FicheFourriere;
import com.telroren.logipol.android.objets.FichePatrouille;
import com.telroren.logipol.android.objets.Habitation;
import com.telroren.logipol.android.objets.MainCourante;
import com.telroren.logipol.android.objets.MarqueVehicule;
import com.telroren.logipol.android.objets.Registre;
import com.telroren.logipol.android.objets.Ville;
import com.telroren.logipol.android.util.DateUtil;
import com.telroren.logipol.android.util.FileUtil;
import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.android.util.objets.Item;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listes V5.
 */
public class OperationsListes {

    /**
     * Writes {"liste": liste, "ts": ts} to <nomFichier>.dat in the common directory. Errors are
     * printed, not thrown, so the caller cannot tell whether the save failed.
     */
    public static void saveListe(JSONArray liste, long ts, String nomFichier) {
        try {
            JSONObject jsonListe = new JSONObject();
            jsonListe.put("liste", liste);
            jsonListe.put("ts", ts);

            // Sérialise l'objet JSON.
            File file = new File(Constants.DIR_COMMUN, nomFichier + ".dat");
            FileUtil.serializeJSON(file, jsonListe);

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores only each entry's simplified JSON under "liste", with no timestamp.
     * getListeIdMcSaisies rebuilds the entries from that array.
     */
    public static void saveListeIdMcSaisies(List<MainCourante> liste, String nomFichier) {
        try {
            JSONObject jsonListe = new JSONObject();
            JSONArray array = new JSONArray();
            for (MainCourante mc: liste)
                array.put(mc.getJsonSimplifie());
            jsonListe.put("liste", array);

            // Sérialise l'objet JSON.
            File file = new File(Constants.DIR_COMMUN, nomFichier + ".dat");
            FileUtil.serializeJSON(file, jsonListe);

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Takes the "liste" array itself, not the object that wraps it. optJSONObject gives null for
     * an entry that is not an object, and that null goes straight to the MainCourante constructor.
     */
    public static List<MainCourante> getListeIdMcSaisies(JSONArray jsonArray) {
        List<MainCourante> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(new MainCourante(jsonArray.optJSONObject(i)));
        }
        return list;
    }

    /**
     * Encodes the table as an array of one-key objects. For example, key X with one item (id 3,
     * label Patrouille) becomes [{"X":[{"libelle":"Patrouille","id":3}]}]. The entries follow the
     * Hashtable's own key order, and getListeTypesActivites reads this layout back.
     */
    public static void saveListeTypesActivites(Hashtable<String, List<Item>> liste, String nomFichier) {
        try {
            JSONArray array = new JSONArray();
            for(String eff:liste.keySet()) {
                JSONObject objectEff = new JSONObject();
                JSONArray arrayEff = new JSONArray();
                // The array is added before it is filled. The object keeps a reference to that
                // same array, so the items added later still appear in the output.
                objectEff.put(eff, arrayEff);
                List<Item> listeItems = liste.get(eff);
                for(Item i:listeItems) {
                    JSONObject objectItem = new JSONObject();
                    objectItem.put("libelle", i.getLibelle());
                    objectItem.put("id", i.getId());
                    arrayEff.put(objectItem);
                }
                array.put(objectEff);
            }
            JSONObject jsonListe = new JSONObject();
            jsonListe.put("liste", array);

            // Sérialise l'objet JSON.
            File file = new File(Constants.DIR_COMMUN, nomFichier + ".dat");
            FileUtil.serializeJSON(file, jsonListe);

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Uses the same one-key-object layout as saveListeTypesActivites, keyed by domaine, and is
     * read back by getListeNaturesFaitsMC.
     */
    public static void saveListeNaturesFaitsMC(Hashtable<String, List<Item>> liste, String nomFichier) {
        try {
            JSONArray array = new JSONArray();
            for(String domaine:liste.keySet()) {
                JSONObject objectDomaine = new JSONObject();
                JSONArray arrayDomaine = new JSONArray();
                objectDomaine.put(domaine, arrayDomaine);
                List<Item> listeItems = liste.get(domaine);
                for(Item i:listeItems) {
                    JSONObject objectItem = new JSONObject();
                    objectItem.put("libelle", i.getLibelle());
                    objectItem.put("id", i.getId());
                    arrayDomaine.put(objectItem);
                }
                array.put(objectDomaine);
            }
            JSONObject jsonListe = new JSONObject();
            jsonListe.put("liste", array);

            // Sérialise l'objet JSON.
            File file = new File(Constants.DIR_COMMUN, nomFichier + ".dat");
            FileUtil.serializeJSON(file, jsonListe);

        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * If reading throws, the method returns an empty object. The typed getters then treat it as
     * "no list" through their length() == 0 check.
     */
    public static JSONObject getListe(String nomFichier) {
        JSONObject result = new JSONObject();
        File file = new File(Constants.DIR_COMMUN, nomFichier + ".dat");
        try {
            result = FileUtil.deserializeJSON(file);
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null, not an empty list, when the object is null or empty. A non-empty object must
     * hold a "liste" array. propName chooses which field becomes the label, and "id" always
     * becomes the id.
     */
    public static List<Item> getListe(JSONObject jsonListe, String propName, String nomFichier) {
        if (jsonListe == null || jsonListe.length() == 0)
            return null;
        List<Item> list = new Vector<>();
        JSONArray jsonArray = jsonListe.optJSONArray("liste");
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                // Labels are upper-cased only when nomFichier is "marques", which keeps brand
                // names in the same form as getListeMarques.
                list.add(i, nomFichier.equals("marques") ? new Item(jsonObject1.optString("id"), jsonObject1.optString(propName).toUpperCase()) : new Item(jsonObject1.optString("id"), jsonObject1.optString(propName)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Trie la liste par ordre alphabétique.
        if (list.size() > 0)
            Collections.sort(list, new Comparator<Item>() {
                public int compare(Item lhs, Item rhs) {
                    // String.compareTo is case-sensitive, so upper-case letters sort before
                    // lower-case ones. For example, "Zeta" comes before "alpha" because 'Z' is 90
                    // and 'a' is 97.
                    return lhs.getLibelle().compareTo(rhs.getLibelle());
                }
            });
        return list;
    }

    /**
     * Unlike getListe, this returns an empty list, not null, when the input is null, empty, or has
     * no "liste". Labels are upper-cased, so the sort effectively ignores how the source
     * capitalised them.
     */
    public static List<MarqueVehicule> getListeMarques(JSONObject jsonListe) {
        if (jsonListe == null || jsonListe.length() == 0 || !jsonListe.has("liste"))
            return new ArrayList<>();
        List<MarqueVehicule> list = new Vector<>();
        JSONArray jsonArray = jsonListe.optJSONArray("liste");
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                list.add(i, new MarqueVehicule(jsonObject1.optString("id"), jsonObject1.optString("libelle").toUpperCase()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Trie la liste par ordre alphabétique.
        if (list.size() > 0)
            Collections.sort(list, new Comparator<MarqueVehicule>() {
                public int compare(MarqueVehicule lhs, MarqueVehicule rhs) {
                    return lhs.getLibelle().compareTo(rhs.getLibelle());
                }
            });
        return list;
    }
    /**
     * Each entry holds a "marque" name and a "modeles" array. That array is attached to every
     * loaded brand whose label matches the name ignoring case, so "peugeot" matches "PEUGEOT".
     * Entries without models, or with an empty models array, change nothing. Unlike the other
     * methods, a JSON error stops the whole pass with a RuntimeException.
     */
    public static void rempliListeModeles(JSONArray jsonListe) {
        // Nothing happens until the brand list has been loaded, because the models are attached to
        // those brand objects.
        if (ListesV5.listeMarques == null)
            return;
        if (jsonListe != null && jsonListe.length() > 0) {
            try {
                for (int i = 0; i < jsonListe.length(); i++) {
                    JSONObject jsonObject = jsonListe.getJSONObject(i);
                    String marque = jsonObject.optString("marque");
                    JSONArray modeles = jsonObject.optJSONArray("modeles");
                    if (modeles != null && modeles.length() > 0) {
                        for (MarqueVehicule marqueVehicule : ListesV5.listeMarques) {
                            if (marque.equalsIgnoreCase(marqueVehicule.getLibelle()))
                                marqueVehicule.setModeles(modeles);
                        }
                    }
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Null, empty or "liste"-less input gives an empty list. Each entry's "rues" strings become
     * its street list, which is empty when the field is absent. DateUtil parses the start and end
     * dates from "debut" and "fin".
     */
    public static List<Arrete> getListeArretes(JSONObject jsonListe) {
        if (jsonListe == null || jsonListe.length() == 0 || !jsonListe.has("liste")) {
            return new ArrayList<>();
        }
        List<Arrete> list = new Vector<>();
        JSONArray jsonArray = jsonListe.optJSONArray("liste");
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                JSONArray jsonArray2 = jsonObject1.optJSONArray("rues");
                ArrayList<String> listeRues = new ArrayList<>();
                if (jsonArray2 != null && jsonArray2.length() != 0) {
                    for (int j = 0; j < jsonArray2.length(); j++) {
                        listeRues.add(jsonArray2.optString(j));
                    }
                }

                // Type 1 maps to Préfectoral and type 2 to Conseil général. Any other value maps
                // to Municipal, including a missing type, because optInt then returns 0.
                Item i1 = new Item("MUNICIPAL","Municipal");
                if (jsonObject1.optInt("type") == 1)
                    i1 = new Item("PREFECTORAL","Préfectoral");
                else if (jsonObject1.optInt("type") == 2)
                    i1 = new Item("CONSEIL_GENERAL","Conseil général");

                list.add(i, new Arrete(jsonObject1.optString("id"), jsonObject1.optString("libelle"), DateUtil.getDate(jsonObject1.optString("debut")), DateUtil.getDate(jsonObject1.optString("fin")), jsonObject1.optString("ref"), i1, listeRues));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
    /**
     * Returns null for null or empty input. Each entry must have an "otv" array, otherwise
     * getJSONArray throws and the whole entry is skipped. An empty otv array leaves the habitation
     * list null, not empty.
     */
    public static List<FichePatrouille> getListeFichePatrouille(JSONObject jsonListe) {
        if (jsonListe == null || jsonListe.length() == 0)
            return null;

        List<FichePatrouille> list = new Vector<>();
        JSONArray jsonArray = jsonListe.optJSONArray("liste");
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject o = jsonArray.getJSONObject(i);
                FichePatrouille f = new FichePatrouille(o);
                JSONArray array = o.getJSONArray("otv");
                List<Habitation> listeHabitations = null;
                if (array.length() > 0) {
                    listeHabitations = new ArrayList<>();
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject object = array.optJSONObject(j);
                        // Each habitation is tied to its patrol sheet by passing the sheet's id.
                        listeHabitations.add(new Habitation(object, f.getId()));
                    }
                }
                f.setListeHabitations(listeHabitations);
                list.add(f);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
    /**
     * Returns null for null or empty input. Entries that are not JSON objects are printed and
     * skipped, and the rest are wrapped as FicheFourriere.
     */
    public static List<FicheFourriere> getListeFichesFourrieres(JSONObject jsonListe) {
        if (jsonListe == null || jsonListe.length() == 0)
            return null;

        List<FicheFourriere> list = new Vector<>();
        JSONArray jsonArray = jsonListe.optJSONArray("liste");
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject o = jsonArray.getJSONObject(i);
                FicheFourriere f = new FicheFourriere(o);
                list.add(f);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
    /**
     * Same pattern as getListeFichesFourrieres, building Registre objects, and it returns null for
     * null or empty input.
     */
    public static List<Registre> getListeRegistres(JSONObject jsonListe) {
        if (jsonListe == null || jsonListe.length() == 0)
            return null;
        List<Registre> list = new Vector<>();
        JSONArray jsonArray = jsonListe.optJSONArray("liste");
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject o = jsonArray.getJSONObject(i);
                Registre r = new Registre(o);
                list.add(r);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
    /**
     * Reverses saveListeTypesActivites: every key of every array element becomes a table key,
     * mapped to the Items built from that key's array. If a later element repeats a key, its list
     * replaces the earlier one. A JSON error skips the rest of that element but keeps the keys
     * already added.
     */
    public static Hashtable<String, List<Item>> getListeTypesActivites(JSONObject jsonListe) {
        if (jsonListe == null || jsonListe.length() == 0)
            return null;

        Hashtable<String, List<Item>> hashtable = new Hashtable<>();
        JSONArray jsonArray = jsonListe.optJSONArray("liste");
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    List<Item> listeTypes = new ArrayList<>();
                    String effectif = keys.next();
                    JSONArray arrayTypesActivites = jsonObject.getJSONArray(effectif);
                    for (int j = 0; j < arrayTypesActivites.length(); j++) {
                        JSONObject jsonObjectItem = arrayTypesActivites.getJSONObject(j);
                        listeTypes.add(new Item(jsonObjectItem));
                    }
                    hashtable.put(effectif, listeTypes);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return hashtable;
    }
    /**
     * Decodes in the same way as getListeTypesActivites, reading the domaine-keyed layout written
     * by saveListeNaturesFaitsMC.
     */
    public static Hashtable<String, List<Item>> getListeNaturesFaitsMC(JSONObject jsonListe) {
        if (jsonListe == null || jsonListe.length() == 0)
            return null;

        Hashtable<String, List<Item>> hashtable = new Hashtable<>();
        JSONArray jsonArray = jsonListe.optJSONArray("liste");
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    List<Item> listeTypes = new ArrayList<>();
                    String domaine = keys.next();
                    JSONArray arrayNaturesFaits = jsonObject.getJSONArray(domaine);
                    for (int j = 0; j < arrayNaturesFaits.length(); j++) {
                        JSONObject jsonObjectItem = arrayNaturesFaits.getJSONObject(j);
                        listeTypes.add(new Item(jsonObjectItem));
                    }
                    hashtable.put(domaine, listeTypes);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return hashtable;
    }

    /**
     * Builds each Ville from id, nom, codePostal and codeInsee, and returns null for null or empty
     * input.
     */
    public static List<Ville> getListeVilles(JSONObject jsonListe) {
        if (jsonListe == null || jsonListe.length() == 0)
            return null;
        List<Ville> list = new Vector<>();
        JSONArray jsonArray = jsonListe.optJSONArray("liste");
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                list.add(i, new Ville(jsonObject1.optString("id"), jsonObject1.optString("nom"), jsonObject1.optString("codePostal"), jsonObject1.optString("codeInsee")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Trie la liste par ordre alphabétique.
        if (list.size() > 0)
            Collections.sort(list, new Comparator<Ville>() {
                // Sorts on Ville.getLibelle with the same case-sensitive comparison as the other
                // lists.
                public int compare(Ville lhs, Ville rhs) {
                    return lhs.getLibelle().compareTo(rhs.getLibelle());
                }
            });
        return list;
    }
    /**
     * Unlike the other getters, jsonListe must not be null here. A missing "liste" still gives an
     * empty table, because the loop checks for null. Each city id maps to its streets, sorted by
     * label.
     */
    public static Hashtable<String, List<Item>> getListeRues(JSONObject jsonListe) {
        JSONArray jsonArray = jsonListe.optJSONArray("liste");
        Hashtable<String, List<Item>> hashtable = new Hashtable<>();
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            try {
                // Pour chaque ville.
                JSONObject ville = jsonArray.getJSONObject(i);
                List<Item> list = new ArrayList<>();
                // The list is added before it is filled. A city whose "rues" array is missing or
                // malformed therefore still appears, holding the streets read before the error,
                // and that partial list is not sorted.
                hashtable.put(ville.getString("id"), list);
                // Pour chaque rue de la ville.
                JSONArray rues = ville.getJSONArray("rues");
                for (int j = 0; j < rues.length(); j++) {
                    JSONObject rue = rues.getJSONObject(j);
                    Item r2 = new Item(rue.optString("id"), rue.optString("libelle"));
                    list.add(r2);
                }
                // Trie la liste par ordre alphabétique.
                if (list.size() > 0) {
                    Collections.sort(list, new Comparator<Item>() {
                        public int compare(Item lhs, Item rhs) {
                            return lhs.getLibelle().compareTo(rhs.getLibelle());
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return hashtable;
    }
}
