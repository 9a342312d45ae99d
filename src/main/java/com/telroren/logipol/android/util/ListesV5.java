package com.telroren.logipol.android.util;

import com.telroren.logipol.android.objets.Arrete;
import com.telroren.logipol.android.objets.FicheFourriere;
import com.telroren.logipol.android.objets.FichePatrouille;
import com.telroren.logipol.android.objets.MainCourante;
import com.telroren.logipol.android.objets.MarqueVehicule;
import com.telroren.logipol.android.objets.Registre;
import com.telroren.logipol.android.objets.Ville;
import com.telroren.logipol.android.traitement.OperationsListes;
import com.telroren.logipol.android.util.objets.Item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

/**
 * Listes V5 partagées par les écrans. Les listes du serveur sont aussi enregistrées dans
 * Constants.DIR_COMMUN (OperationsListes.saveListe) ; les autres sont fixes.
 */
public class ListesV5 {

    // Horodatages de configuration des listes (réponse de configuration du terminal).
    public static long tsConfigRues;
    public static long tsConfigPays;
    public static long tsConfigMarques;
    public static long tsConfigModeles;
    public static long tsConfigArretes;

    public static List<Ville> listeVilles;
    // Rues par id de ville.
    public static Hashtable<String, List<Item>> hRues;
    public static List<Item> listePays;
    public static List<MarqueVehicule> listeMarques;
    public static List<Arrete> listeArretes;

    public static List<Registre> listeRegistresMCs;
    // Non nulle : SaisieMCActivity en fait l'adaptateur avant tout chargement.
    public static List<Item> listeOriginesMC = new ArrayList<>();
    // Natures de faits par id de registre.
    public static Hashtable<String, List<Item>> hFaitsMC;
    public static List<MainCourante> listeIdMcSaisies = new ArrayList<>();

    public static List<Registre> listeRegistresActivites;
    // Types d'activité par id de registre.
    public static Hashtable<String, List<Item>> hTypesActivites;

    public static List<Item> listeTypesEvenement;
    public static List<FichePatrouille> listeFichePatrouille;

    public static List<FicheFourriere> listeFichesFourriere;
    public static List<FicheFourriere> listeFichesFourriereEnleves;
    public static List<Item> listeFourrieres;
    public static List<Item> listeTypesVehicule;
    public static List<Item> listeCouleursVehicule;

    // La première entrée signifie "aucun" ; les autres sont les suffixes rendus par le GPS.
    public static List<String> listeBisTer = Arrays.asList("---------------", "bis", "ter", "qua");

    public static List<String> listeCategoriePermis = Arrays.asList("AM", "A1", "A2", "A", "B1", "B", "BE",
            "C1", "C1E", "C", "CE", "D1", "D1E", "D", "DE");

    // Le permis doit rester en position 0 : cette position affiche la catégorie de permis.
    public static List<Item> listePieces = Arrays.asList(new Item("_PCO_", "Permis de conduire"),
            new Item("_CNI_", "Carte nationale d'identité"));

    public static List<Item> listeIntitulesFiliation = Arrays.asList(new Item("_RIEN_", "---------------"),
            new Item("_PERE_", "Père"), new Item("_MERE_", "Mère"));

    // Vide tant que les types du registre choisi ne sont pas chargés.
    public static List<Item> listeActivites = new ArrayList<>();

    public static List<Item> listeEtatsVehiculeV1 = Arrays.asList(new Item("0", "Bon"), new Item("1", "Moyen"),
            new Item("2", "Mauvais"), new Item("3", "Épave"));

    // La position est égale à l'id.
    public static List<Item> listeEtatsVehiculeV2 = Arrays.asList(new Item("0", "Bon"), new Item("1", "Dégradé"),
            new Item("2", "Dommages graves"));

    /**
     * Recharge les listes enregistrées dans Constants.DIR_COMMUN (démarrage hors ligne).
     */
    public static void initListes() {
        JSONObject jsonVilles = OperationsListes.getListe("listeVillesV5");
        if (jsonVilles.has("liste")) {
            hRues = OperationsListes.getListeRues(jsonVilles);
            listeVilles = OperationsListes.getListeVilles(jsonVilles);
        }
        listePays = OperationsListes.getListe(OperationsListes.getListe("listePaysV5"), "libelle", "pays");
        listeMarques = OperationsListes.getListeMarques(OperationsListes.getListe("listeMarques"));
        OperationsListes.rempliListeModeles(OperationsListes.getListe("listeModeles").optJSONArray("liste"));
        listeArretes = OperationsListes.getListeArretes(OperationsListes.getListe("listeArretes"));

        listeRegistresMCs = OperationsListes.getListeRegistres(OperationsListes.getListe("registresMCV5"));
        List<Item> origines = OperationsListes.getListe(OperationsListes.getListe("originesMCV5"), "libelle", "originesMC");
        if (origines != null)
            listeOriginesMC = origines;
        hFaitsMC = OperationsListes.getListeNaturesFaitsMC(OperationsListes.getListe("naturesFaitsMCV5"));
        listeRegistresActivites = OperationsListes.getListeRegistres(OperationsListes.getListe("registresActivitesV5"));
        hTypesActivites = OperationsListes.getListeTypesActivites(OperationsListes.getListe("typesActivitesV5"));

        listeTypesEvenement = OperationsListes.getListe(OperationsListes.getListe("typesEvenementV5"), "libelle", "typesEvenement");
        listeFichePatrouille = OperationsListes.getListeFichePatrouille(OperationsListes.getListe("listePatrouillesV5"));

        listeFichesFourriere = OperationsListes.getListeFichesFourrieres(OperationsListes.getListe("listeFichesFourriereV5"));
        listeFichesFourriereEnleves = OperationsListes.getListeFichesFourrieres(OperationsListes.getListe("listeFichesFourriereEnlevesV5"));
        listeFourrieres = OperationsListes.getListe(OperationsListes.getListe("fourrieresV5"), "libelle", "fourrieres");
        listeTypesVehicule = OperationsListes.getListe(OperationsListes.getListe("typesVehiculesV5"), "libelle", "typesVehicule");
        listeCouleursVehicule = OperationsListes.getListe(OperationsListes.getListe("couleursVehiculesV5"), "libelle", "couleursVehicule");
    }
}
