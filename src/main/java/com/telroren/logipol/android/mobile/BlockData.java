package com.telroren.logipol.android.mobile;

import com.telroren.logipol.android.objets.Autorisations;
import com.telroren.logipol.android.objets.FicheDescriptiveFourriere;
import com.telroren.logipol.android.objets.FicheFourriere;
import com.telroren.logipol.android.objets.Geolocalisation;
import com.telroren.logipol.android.objets.PM;
import com.telroren.logipol.android.objets.Photo;
import com.telroren.logipol.android.objets.Utilisateur;
import com.telroren.logipol.android.traitement.TransfertTask;
import com.google.android.material.navigation.NavigationView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * Conteneur des info partagées entre pages/controlleurs
 */
public class BlockData implements Serializable {
    // Le menu pour pouvoir le rendre disponible partout
    public static NavigationView navigationView = null;

    // Les coord du trajet
    public static List<Geolocalisation> listeCoordonneesTrace = null;
    public static List<String> listeLogs = null;

    // Les info sur l'agent
    public static Utilisateur utilisateur = null;
    public static PM pm = null;
    public static Autorisations autorisations = null;

    // Les photos
    public static List<Photo> listePhotos = null;

    // La fiche fourrière en cours
    public static FicheFourriere ficheFourriereEnCours = null;
    public static FicheDescriptiveFourriere ficheDescriptiveFourriere = null;


    // Les paramètres de transfert
    public static TransfertTask transfertTask = null;
    public static Geolocalisation geolocalisation = null;

    /**
     * Fonction de décodage car certains sont pas sérialisable
     * @param ois
     */
    private void readObject(ObjectInputStream ois)
            throws ClassNotFoundException, IOException {

        utilisateur = (Utilisateur) ois.readObject();
        pm = (PM) ois.readObject();
        autorisations = (Autorisations) ois.readObject();
    }

    /**
     * Fonction d'encodage
     * @param oos
     */
    private void writeObject(ObjectOutputStream oos)
            throws IOException {
        oos.writeObject(utilisateur);
        oos.writeObject(pm);
        oos.writeObject(autorisations);
    }
}
