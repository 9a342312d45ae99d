/*
 * Shows the detail sheet of one patrol house, received as a serialized Habitation in the launching
 * intent, and lets the user record a passage or an event, take a photo, open a map and browse the
 * house's photos. Online, passages and events go to the web service through the shared
 * Constants.WS_LOGIPOL client, and the single FicheHabitationCallback handles each reply by the
 * step number set just before the request. Offline, they are written as JSON files in
 * Constants.DIR_OFFLINE and the cached patrol list is patched directly. A successful save marks
 * the house as visited in the Habitation, in ListesV5.listeFichePatrouille and on screen; a failed
 * save clears the passage date again. Photos load on the first opening of their section: first the
 * list of references, then one document at a time, skipping any the cache already holds.
 */
package com.telroren.logipol.android.activites;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telroren.logipol.android.adapters.PhotoAdapter;
import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.Autorisations;
import com.telroren.logipol.android.objets.Cache;
import com.telroren.logipol.android.objets.FichePatrouille;
import com.telroren.logipol.android.objets.Geolocalisation;
import com.telroren.logipol.android.objets.Habitation;
import com.telroren.logipol.android.objets.Personne;
import com.telroren.logipol.android.objets.Photo;
import com.telroren.logipol.android.traitement.BaseActivityV5;
import com.telroren.logipol.android.traitement.OperationsListes;
import com.telroren.logipol.android.util.AppelGps;
import com.telroren.logipol.android.util.Connectivity;
import com.telroren.logipol.android.util.FileUtil;
import com.telroren.logipol.android.util.GenereGeoJSON;
import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.android.util.MobileToolkit;
import com.telroren.logipol.android.util.ReconnaissanceVoixUtils;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.android.util.WSCallback;
import com.telroren.logipol.android.util.objets.Item;
import com.telroren.logipol.mobile.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each view is kept in a field because the click listeners and the web-service callback run after
 * onCreate returns and still read and change the same views. The habitation field is the one house
 * whose passage date those handlers set and clear.
 */
public class FicheHabitationActivity extends BaseActivityV5 {

    /**
     * Log tag for the indented JSON dumps of each request built here and each web-service reply.
     */
    private static final String TAG = "V5_FICHE_HAB";

    TextView nomHabitation, idHabitation, dateDebutHabitation, dateFinHabitation,
            adresseHabitation, dernierPassageHabitation, autorisationPenetrer, codeImmeubleHabitation,
            txtObservations, txtContenuObservations;
    TextView txtProprietaire, txtCiviliteProprietaire, txtNomProprietaire, txtPrenomProprietaire,
            txtAdresseProprietaire, txtTelProprietaire, txtMobileProprietaire, txtFaxProprietaire, txtMailProprietaire;
    TextView txtCles, txtCiviliteCles, txtNomCles, txtPrenomCles,
            txtAdresseCles, txtTelCles, txtMobileCles, txtFaxCles, txtMailCles;
    TextView txtContact, txtCiviliteContact, txtNomContact, txtPrenomContact,
            txtAdresseContact, txtTelContact, txtMobileContact, txtFaxContact, txtMailContact;
    TextView txtIntervenant, txtCiviliteIntervenant, txtNomIntervenant, txtPrenomIntervenant,
            txtAdresseIntervenant, txtTelIntervenant, txtMobileIntervenant, txtFaxIntervenant, txtMailIntervenant;
    TextView txtPhotos;
    ImageView photoHabitation;
    EditText txtDescriptionEvenement;
    TextView tvMap;
    RelativeLayout layoutExpandeHabitation, layoutProprietaire, layoutCles, layoutContact, layoutIntervenant,
            layoutPhotos, layoutBottomHabitation, layoutEvenementHabitation;
    LinearLayout lLayoutObservations, lLayoutProprietaire, lLayoutCles, lLayoutContact, lLayoutIntervenant, lLayoutPhotos, layoutChargementPhotos, layoutMap;
    ImageButton imgBtnTelProprietaire, imgBtnMobileProprietaire, imgBtnTelCles, imgBtnMobileCles,
            imgBtnTelContact, imgBtnMobileContact, imgBtnTelIntervenant, imgBtnMobileIntervenant, toggleButton;
    Button btnPassageHabitation, btnEvenementHabitation, btnPhotoHabitation, btnEnregistreEvenement;
    ProgressBar progressBar, progressBar1;
    TextView tvChargementImage, txtImg;
    Spinner spTypeEvenement;
    /**
     * True until the photo list has been requested from the web service. The photo header's click
     * handler sends that request only while this is true. The step-1 callback sets it back to true
     * after an error, so the next tap tries again instead of only toggling an empty section.
     */
    boolean premiereFoisDown;
    boolean layoutExpandeOuvert;
    /**
     * Tracks whether the event entry panel is shown. The event button flips it, and a successful
     * event save, online or offline, resets it to false while hiding the panel.
     */
    boolean layoutEvenenementOuvert;
    // Set when the event itself gave the house its passage time.
    boolean passageParEvenement;
    /**
     * Shown while a passage or event is being sent online. The callback dismisses it on steps 3
     * and 4, and only if it is still showing.
     */
    ProgressDialog progressDialog;
    /**
     * House shown on the sheet, read from the launching intent. Its passage date is set before
     * each save and cleared again when a save fails, and the handlers and the callback all read it
     * through this field.
     */
    private Habitation habitation;
    /**
     * Horizontal list of photos. It gets its adapter and layout manager only after every photo
     * reference has been either downloaded or skipped.
     */
    RecyclerView rvPhotos;
    private Toolbar toolbar;
    private TextView titreFicheHabitation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below; without it they would return
        // null.
        setContentView(R.layout.activity_fiche_habitation);

        // The toolbar id comes from the com.telroren.logipol.android R class, while every other
        // view id here comes from the imported mobile R class.
        toolbar = findViewById(com.telroren.logipol.android.R.id.toolbar);
        titreFicheHabitation = findViewById(R.id.txt_titre_fiche_habitation);
        nomHabitation = findViewById(R.id.nom_habitation);
        idHabitation = findViewById(R.id.id_habitation);
        dateDebutHabitation = findViewById(R.id.date_debut_habitation);
        dateFinHabitation = findViewById(R.id.date_fin_habitation);
        adresseHabitation = findViewById(R.id.adresse_habitation);
        dernierPassageHabitation = findViewById(R.id.date_dernier_passage_habitation);
        codeImmeubleHabitation = findViewById(R.id.code_immeuble);
        autorisationPenetrer = findViewById(R.id.autorise_penetrer);
        layoutExpandeHabitation = findViewById(R.id.layout_expande_habitation);
        layoutExpandeOuvert = false;
        txtObservations = findViewById(R.id.txt_observations);
        lLayoutObservations = findViewById(R.id.linear_layout_observations);
        txtContenuObservations = findViewById(R.id.included_layout_observations);
        txtProprietaire = findViewById(R.id.txt_proprietaire);
        layoutProprietaire = findViewById(R.id.included_layout_proprietaire);
        lLayoutProprietaire = findViewById(R.id.linear_layout_proprietaire);
        txtCiviliteProprietaire = findViewById(R.id.civilite_proprietaire);
        txtNomProprietaire = findViewById(R.id.nom_proprietaire);
        txtPrenomProprietaire = findViewById(R.id.prenom_proprietaire);
        txtAdresseProprietaire = findViewById(R.id.adresse_proprietaire);
        imgBtnTelProprietaire = findViewById(R.id.img_btn_tel_proprietaire);
        txtTelProprietaire = findViewById(R.id.tel_proprietaire);
        imgBtnMobileProprietaire = findViewById(R.id.img_btn_mobile_proprietaire);
        txtMobileProprietaire = findViewById(R.id.mobile_proprietaire);
        txtFaxProprietaire = findViewById(R.id.fax_proprietaire);
        txtMailProprietaire = findViewById(R.id.mail_proprietaire);
        txtCles = findViewById(R.id.txt_cles);
        layoutCles = findViewById(R.id.included_layout_cles);
        lLayoutCles = findViewById(R.id.linear_layout_cles);
        txtCiviliteCles = findViewById(R.id.civilite_cles);
        txtNomCles = findViewById(R.id.nom_cles);
        txtPrenomCles = findViewById(R.id.prenom_cles);
        txtAdresseCles = findViewById(R.id.adresse_cles);
        imgBtnTelCles = findViewById(R.id.img_btn_tel_cles);
        txtTelCles = findViewById(R.id.tel_cles);
        imgBtnMobileCles = findViewById(R.id.img_btn_mobile_cles);
        txtMobileCles = findViewById(R.id.mobile_cles);
        txtFaxCles = findViewById(R.id.fax_cles);
        txtMailCles = findViewById(R.id.mail_cles);
        txtContact = findViewById(R.id.txt_contact);
        layoutContact = findViewById(R.id.included_layout_contact);
        lLayoutContact = findViewById(R.id.linear_layout_contact);
        txtCiviliteContact = findViewById(R.id.civilite_contact);
        txtNomContact = findViewById(R.id.nom_contact);
        txtPrenomContact = findViewById(R.id.prenom_contact);
        txtAdresseContact = findViewById(R.id.adresse_contact);
        imgBtnTelContact = findViewById(R.id.img_btn_tel_contact);
        txtTelContact = findViewById(R.id.tel_contact);
        imgBtnMobileContact = findViewById(R.id.img_btn_mobile_contact);
        txtMobileContact = findViewById(R.id.mobile_contact);
        txtFaxContact = findViewById(R.id.fax_contact);
        txtMailContact = findViewById(R.id.mail_contact);
        txtIntervenant = findViewById(R.id.txt_intervenant);
        layoutIntervenant = findViewById(R.id.included_layout_intervenant);
        lLayoutIntervenant = findViewById(R.id.linear_layout_intervenant);
        txtCiviliteIntervenant = findViewById(R.id.civilite_intervenant);
        txtNomIntervenant = findViewById(R.id.nom_intervenant);
        txtPrenomIntervenant = findViewById(R.id.prenom_intervenant);
        txtAdresseIntervenant = findViewById(R.id.adresse_intervenant);
        imgBtnTelIntervenant = findViewById(R.id.img_btn_tel_intervenant);
        txtTelIntervenant = findViewById(R.id.tel_intervenant);
        imgBtnMobileIntervenant = findViewById(R.id.img_btn_mobile_intervenant);
        txtMobileIntervenant = findViewById(R.id.mobile_intervenant);
        txtFaxIntervenant = findViewById(R.id.fax_intervenant);
        txtMailIntervenant = findViewById(R.id.mail_intervenant);
        txtPhotos = findViewById(R.id.txt_photos);
        layoutPhotos = findViewById(R.id.layout_photos);
        lLayoutPhotos = findViewById(R.id.linear_layout_photos);
        // Starts true, so the first tap on the photo header fetches the photo list instead of only
        // toggling the section.
        premiereFoisDown = true;
        layoutChargementPhotos = findViewById(R.id.layout_chargement_photos);
        progressBar = findViewById(R.id.progressbar_img_habitation);
        tvChargementImage = findViewById(R.id.txt_chargement_photos);
        txtImg = findViewById(R.id.txt_img_habitation);
        rvPhotos = findViewById(R.id.rv_photos);
        tvMap = findViewById(R.id.tv_map);
        layoutMap = findViewById(R.id.linear_layout_map);
        btnPassageHabitation = findViewById(R.id.btn_ajoute_passage);
        btnEvenementHabitation = findViewById(R.id.btn_ajoute_evenement);
        btnPhotoHabitation = findViewById(R.id.btn_ajoute_photo);
        photoHabitation = findViewById(R.id.photo_habitation);
        layoutBottomHabitation = findViewById(R.id.layout_bottom_habitation);
        layoutEvenementHabitation = findViewById(R.id.layout_evenement_habitation);
        layoutEvenenementOuvert = false;
        spTypeEvenement = findViewById(R.id.spinner_evenement);
        progressBar1 = findViewById(R.id.progressBar1);
        txtDescriptionEvenement = findViewById(R.id.txt_description_evenement);
        toggleButton = findViewById(R.id.toggleButton1);
        btnEnregistreEvenement = findViewById(R.id.btn_enregistre_evenement);

        // barre d'action
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only because setSupportActionBar ran just
        // before. Taps on the up button arrive in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Autoriser le bouton back
        getSupportActionBar().setDisplayShowHomeEnabled(true); // Afficher le logo

        // The house arrives as a Serializable extra under the key "habitation", and the photo
        // button passes it on under the same key. The save handlers copy passage dates into
        // ListesV5.listeFichePatrouille by matching ids; they do not rely on changes to this
        // object reaching that list.
        habitation = (Habitation) getIntent().getSerializableExtra("habitation");


        //vérification habitation
        if (habitation == null) {
            Toast.makeText(this, "Une erreur s'est produite", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // The title reads as the house name followed by its identifier in parentheses.
            titreFicheHabitation.setText(habitation.getNom() + " (" + habitation.getIdentifiant() + ")");

            String nom = habitation.getNom();
            final String strIdHabitation = habitation.getId();
            String identifiant = habitation.getIdentifiant();
            // Start and end dates are formatted without a null check, so every house opened here
            // must carry both dates.
            String dateDebut = Constants.DATE_FORMAT.format(habitation.getDateDebut());
            String dateFin = Constants.DATE_FORMAT.format(habitation.getDateFin());
            String adresse = habitation.getAdresse();
            // Stays empty when the house has no passage date. TIME_FORMAT is used, unlike the
            // DATE_FORMAT used for the start and end dates above.
            String dernierPassage = "";

            if (habitation.getDatePassage() != null) {
                dernierPassage = Constants.TIME_FORMAT.format(habitation.getDatePassage());
            }

            String observations = habitation.getObservations();
            String codeImmeuble = habitation.getCodeImmeuble();

            nomHabitation.setText(nom);
            idHabitation.setText("(" + identifiant + ")");
            dateDebutHabitation.setText(dateDebut);
            dateFinHabitation.setText(dateFin);

            String txtLabel = getString(R.string.adresse) + adresse;
            // The address is appended to the address string resource, and the combined text goes
            // to V5Toolkit.transformeEnGras with a range from a fixed start index to the end of
            // the text. The building-code and entry labels below follow the same pattern, each
            // with its own start index.
            adresseHabitation.setText(V5Toolkit.transformeEnGras(txtLabel, 10, txtLabel.length()));

            // A missing passage date means the house has not been visited on this patrol yet, so
            // the last-passage label stays hidden and the passage button stays enabled.
            if (habitation.getDatePassage() == null) {
                dernierPassageHabitation.setVisibility(View.GONE);

                // afficher l'image de la maison rouge
                photoHabitation.setImageResource(R.drawable.house);
            } else {
                // Appends the formatted time to the prefix text the label already has from the
                // layout. The passage button is then disabled, so a house already visited cannot
                // get a second passage from this sheet.
                dernierPassageHabitation.setText(dernierPassageHabitation.getText() + dernierPassage);

                // afficher l'image de la maison verte
                photoHabitation.setImageResource(R.drawable.house_vert);

                // désactiver le bouton passage
                btnPassageHabitation.setEnabled(false);
            }

            // The observations header gets its arrow and click handler only when the text is
            // non-blank. For null or whitespace-only observations the header keeps its layout
            // defaults and does nothing on tap.
            if (observations != null && !observations.trim().equals("")) {
                txtContenuObservations.setText(observations);
                txtContenuObservations.setMovementMethod(new ScrollingMovementMethod());
                // The observations text scrolls inside a scrolling screen. While a finger is on
                // it, the parent is asked not to intercept touches, so vertical drags scroll the
                // text rather than the page. The request is released on ACTION_UP.
                txtContenuObservations.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (v.getId() == R.id.included_layout_observations) {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                                case MotionEvent.ACTION_UP:
                                    v.getParent().requestDisallowInterceptTouchEvent(false);
                                    break;
                            }
                        }
                        // Returning false leaves the event unconsumed, so the TextView's
                        // ScrollingMovementMethod still receives it and does the actual scrolling.
                        return false;
                    }
                });

                // The section starts collapsed, so its header shows the down arrow.
                txtObservations.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.about, 0, R.drawable.scroll_down, 0);
                lLayoutObservations.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The arrow is chosen from the visibility before V5Toolkit.expand runs: a
                        // visible section gets the down arrow, a hidden one the up arrow. The
                        // person and photo sections below use the same rule.
                        int imageRessource = R.drawable.scroll_down;
                        if (txtContenuObservations.getVisibility() == View.VISIBLE) {
                            imageRessource = R.drawable.scroll_down;
                        } else {
                            imageRessource = R.drawable.scroll_up;
                        }
                        txtObservations.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.about, 0, imageRessource, 0);
                        // expendre / réduir le layout
                        V5Toolkit.expand(txtContenuObservations, 200);
                    }
                });
            }

            // affiche le code immeuble
            txtLabel = codeImmeubleHabitation.getText() + codeImmeuble;
            // The code is appended to the label's layout text by string concatenation, so a null
            // building code shows as the text "null".
            codeImmeubleHabitation.setText(V5Toolkit.transformeEnGras(txtLabel, 21, txtLabel.length()));

            // affiche si l'habitation autorise la pénètration
            txtLabel = autorisationPenetrer.getText() + (habitation.isAutorisePenetrer() ? "Oui" : "Non");
            // The entry permission is shown as "Oui" or "Non" after the label's layout text.
            autorisationPenetrer.setText(V5Toolkit.transformeEnGras(txtLabel, 27, txtLabel.length()));

            // One callback instance serves all four kinds of request, so its photo list and
            // progress index last for the life of the activity. Each request first calls
            // setCallback with the step number that onResultWS branches on.
            final FicheHabitationCallback callback = new FicheHabitationCallback();
            // affiche la liste des types d'événement
            if (ListesV5.listeTypesEvenement != null && ListesV5.listeTypesEvenement.size() > 0) {
                // The spinner lists the globally loaded event types. The event save handler reads
                // its selected Item's id, so the spinner needs this adapter before an event can be
                // sent.
                ArrayAdapter<Item> adapter = new ArrayAdapter<>(this,
                        android.R.layout.simple_spinner_item, ListesV5.listeTypesEvenement);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spTypeEvenement.setAdapter(adapter);
            } else {
                // With no event types loaded, the event button is disabled, so the save handler
                // that casts the spinner selection cannot be reached through it.
                btnEvenementHabitation.setEnabled(false);
                V5Toolkit.afficheAlertDialog("La liste des types d'événements est vide, veuillez redémarrer l'application pour la récupérer à nouveau", this, android.R.drawable.ic_dialog_alert);
            }

            // réaction au clic sur le bouton Passage de l'habitation
            btnPassageHabitation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The passage is saved only after the user confirms. Cancelling just dismisses
                    // the dialog and leaves the house unchanged.
                    AlertDialog.Builder builder = new AlertDialog.Builder(FicheHabitationActivity.this);
                    builder.setTitle("Confirmation")
                            .setMessage("Enregistrer le passage devant la maison ?")
                            .setCancelable(true)
                            .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // récupère la date en cours
                                    final Date datePassage = new Date();
                                    // enregistre la date de passage
                                    habitation.setDatePassage(datePassage);

                                    // récupère les dernières coordonnées gps de l'appareil
                                    JSONObject gps = AppelGps.callGPS();

                                    // récupère le passage de l'habitation par la patrouille
                                    final JSONObject passage = genereJsonPassage(habitation.getIdPassage(), datePassage, gps);
                                    // Logging the request with an indent of 3. A JSONException
                                    // here is only printed and does not stop the save.
                                    try {
                                        Log.d(TAG, "onClick: " + passage.toString(3));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // vérification de la connexion internet
                                    if (Connectivity.isConnected(FicheHabitationActivity.this)) {
                                        // prise en charge de l'enregistrement du passage
                                        progressDialog = V5Toolkit.afficheProgressDialog(FicheHabitationActivity.this, "Enregistrement du passage ...");
                                        // set du callback associé
                                        Constants.WS_LOGIPOL.setCallback(callback, 3);
                                        // lance l'enregistrement du passage
                                        Constants.WS_LOGIPOL.putPassage(passage);
                                    }
                                    // mode déconnecté (enregistrement du passage en local)
                                    else {
                                        // Offline path: the passage is written to its own file,
                                        // and the sheet, the in-memory patrol list and the cached
                                        // patrol list are all updated at once. There is no server
                                        // reply to wait for.
                                        try {
                                            // créé un nom unique pour le passage
                                            Date date = new Date();
                                            // The file name is "hp" followed by the current time
                                            // in milliseconds, with the .hp extension. Events use
                                            // "he" and .he, so the two kinds of record can be told
                                            // apart in the same folder.
                                            String nomFichierHp = "hp" + date.getTime();

                                            // créé un fichier avec un nom unique
                                            File fichierHp = new File(Constants.DIR_OFFLINE + "/" + nomFichierHp + ".hp");

                                            // ecris le passage dans le fichier
                                            FileUtil.serializeJSON(fichierHp, passage);

                                            // affiche via une SnackBar que le passage a été enregistré
                                            V5Toolkit.afficheTopSnackbar(FicheHabitationActivity.this, "Passage enregistré", -1, R.color.colorPrimaryDark);

                                            // modifie la date du dernier passage sur la fiche
                                            String dernierPassage = "";
                                            // The date was set a few lines earlier in this
                                            // handler, so it is non-null here unless something
                                            // cleared it in between.
                                            if (habitation.getDatePassage() != null) {
                                                dernierPassage = Constants.TIME_FORMAT.format(habitation.getDatePassage());
                                            }
                                            // Replaces the whole label with "Passage à " plus the
                                            // time, instead of appending to the current text as
                                            // the online reply handler does.
                                            dernierPassageHabitation.setText("Passage à " + dernierPassage);
                                            dernierPassageHabitation.setVisibility(View.VISIBLE);

                                            // change l'image de la maison pour une maison verte
                                            photoHabitation.setImageResource(R.drawable.house_vert);

                                            // désactive le bouton passage
                                            btnPassageHabitation.setEnabled(false);

                                            // modifie l'habitation dans la liste des patrouilles en mémoire
                                            for (FichePatrouille patrouille : ListesV5.listeFichePatrouille) {
                                                // Two-level search: find the patrol whose id matches
                                                // the house's patrol id, then the house with the
                                                // same id inside it, copy the date, and stop both
                                                // loops at the first match. If there is no match,
                                                // the in-memory list stays as it is.
                                                if (habitation.getIdFichePatrouille().equals(patrouille.getId())) {
                                                    for (Habitation ha : patrouille.getListeHabitations()) {
                                                        if (ha.getId().equals(habitation.getId())) {
                                                            ha.setDatePassage(habitation.getDatePassage());
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                }
                                            }

                                            // récupère la liste des patrouilles offline et modifie
                                            // l'heurePassage de cette habitation
                                            JSONObject listePatrouilles = OperationsListes.getListe("listePatrouillesV5");
                                            // The cached patrol list is an object whose "liste"
                                            // array holds patrols. Each patrol has an "otv" array
                                            // of houses, and each house stores its passage time
                                            // under "heurePassage".
                                            JSONArray tabPatrouilles = listePatrouilles.optJSONArray("liste");
                                            // A missing or empty "liste" array skips the cache
                                            // patch; the passage file and the on-screen update are
                                            // already done at this point.
                                            if (tabPatrouilles != null && tabPatrouilles.length() > 0) {
                                                // parcours la liste des patrouilles récupérées depuis le cache
                                                for (int i = 0; i < tabPatrouilles.length(); i++) {
                                                    // Entries that are not JSON objects are skipped
                                                    // instead of failing the whole patch.
                                                    JSONObject jsonPatrouille = tabPatrouilles.optJSONObject(i);
                                                    if (jsonPatrouille == null) {
                                                        continue;
                                                    }

                                                    // vérifie si on trouve la patrouille concernée
                                                    String idFichePatrouille = jsonPatrouille.optString("id", "");
                                                    // optString with a default of "" means a patrol
                                                    // without an "id" just fails to match rather than
                                                    // throwing.
                                                    if (idFichePatrouille.equals(habitation.getIdFichePatrouille())) {
                                                        // récupère la liste des habitations de la patrouille concernée
                                                        JSONArray tabHabitations = jsonPatrouille.optJSONArray("otv");
                                                        // A matching patrol with no "otv" houses ends the
                                                        // search with no change, because the outer break
                                                        // below still runs.
                                                        if (tabHabitations != null && tabHabitations.length() > 0) {
                                                            // parcours la liste des habitations de la patrouille
                                                            for (int j = 0; j < tabHabitations.length(); j++) {
                                                                JSONObject jsonHabitation = tabHabitations.optJSONObject(j);
                                                                if (jsonHabitation == null) {
                                                                    continue;
                                                                }

                                                                // vérifie si on trouve l'habitation concernée
                                                                String id = jsonHabitation.optString("id", "");
                                                                if (id.equals(habitation.getId())) {
                                                                    // The house entry is changed in place inside
                                                                    // tabPatrouilles, and the whole array is saved back
                                                                    // under "listePatrouillesV5", with the time
                                                                    // formatted by DATE_TIME_FORMAT_JSON. A
                                                                    // JSONException here is only printed, so the passage
                                                                    // file written earlier remains.
                                                                    try {
                                                                        // modifie l'heurePassage avec la date d'aujourd'hui
                                                                        tabPatrouilles.optJSONObject(i).optJSONArray("otv").optJSONObject(j).put("heurePassage", Constants.DATE_TIME_FORMAT_JSON.format(datePassage));
                                                                        // enregistre l'objet modifier
                                                                        OperationsListes.saveListe(tabPatrouilles, 0L, "listePatrouillesV5");
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }

                                                                    // quitte la boucle une fois trouvée
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        // quitte la boucle une fois trouvée
                                                        break;
                                                    }
                                                }
                                            }
                                        } catch (IOException e) {
                                            // Any IOException in the block lands here, including a
                                            // failed file write. In that case the on-screen and
                                            // list updates after the write never ran.
                                            e.printStackTrace();
                                            // Clearing the date keeps the house counted as not
                                            // visited, so the user can retry with the passage
                                            // button, which the failed write left enabled.
                                            habitation.setDatePassage(null);
                                            V5Toolkit.afficheAlertDialog("Impossible d'enregistrer le passage, veuillez réessayer", FicheHabitationActivity.this, R.drawable.error);
                                        }
                                    }
                                }
                            })
                            .setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setIcon(R.drawable.ok_small);

                    // Skips showing the dialog when the activity is already closing.
                    if (!isFinishing()) {
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            });

            // réaction au clic sur le bouton Evénement de l'habitation
            btnEvenementHabitation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // permet l'expansion du layout des événements sur la fiche habitation
                    if (!layoutEvenenementOuvert) {
                        // The button toggles the event panel, and layoutEvenenementOuvert records
                        // which state it is in. layoutBottomHabitation and
                        // layoutEvenementHabitation are always shown or hidden together.
                        layoutBottomHabitation.setVisibility(View.VISIBLE);
                        layoutEvenementHabitation.setVisibility(View.VISIBLE);
                        layoutEvenenementOuvert = true;
                    } else {
                        layoutBottomHabitation.setVisibility(View.GONE);
                        layoutEvenementHabitation.setVisibility(View.GONE);
                        layoutEvenenementOuvert = false;
                    }
                }
            });

            // prise en charge de la reconnaissance vocale pour la description de l'événement
            new ReconnaissanceVoixUtils(this, txtDescriptionEvenement, toggleButton, progressBar1);

            // réaction au clic sur le bouton Enregistrer l'événement
            btnEnregistreEvenement.setOnClickListener(new View.OnClickListener() {
                // Saving an event requires a non-blank description. The event type always comes
                // from the spinner's current selection.
                @Override
                public void onClick(View v) {
                    // vérification du remplissage des champs obligatoires
                    if (txtDescriptionEvenement.getText().toString().trim().equals("")) {
                        // A blank description puts an inline error on the field and focuses it;
                        // nothing is sent and no dialog opens.
                        txtDescriptionEvenement.setError("Veuillez décrire l'événement");
                        txtDescriptionEvenement.requestFocus();
                    } else {
                        // As with passages, the event is sent only after confirmation.
                        AlertDialog.Builder builder = new AlertDialog.Builder(FicheHabitationActivity.this);
                        builder.setTitle("Confirmation")
                                .setMessage("Enregistrer l'événement ?")
                                .setCancelable(true)
                                .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // récupère la date en cours
                                        final Date datePassage = new Date();

                                        // si jamais le passage devant la maison n'a pas encore été directement
                                        // lors de l'enregistrement de l'événement
                                        passageParEvenement = habitation.getDatePassage() == null;
                                        // Only a house without a passage gets the event time as
                                        // its passage date. For example, a house visited earlier
                                        // keeps that earlier date, and only the event carries the
                                        // new time.
                                        if (habitation.getDatePassage() == null) {
                                            // enregistre la date de passage
                                            habitation.setDatePassage(datePassage);
                                        }

                                        // récupère les dernières coordonnées gps de l'appareil
                                        JSONObject gps = AppelGps.callGPS();

                                        // récupère l'événement de la patrouille sur l'habitation
                                        final JSONObject evenement = genereJsonEvenement(habitation.getIdPassage(),
                                                datePassage,
                                                ((Item) spTypeEvenement.getSelectedItem()).getId(),
                                                txtDescriptionEvenement.getText().toString().trim(),
                                                gps);
                                        // The built event is logged the same way as a passage. A
                                        // logging failure does not stop the save.
                                        try {
                                            Log.d(TAG, "onClick: " + evenement.toString(3));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // vérification de la connexion internet
                                        if (Connectivity.isConnected(FicheHabitationActivity.this)) {
                                            // prise en charge de l'enregistrement de l'événement
                                            progressDialog = V5Toolkit.afficheProgressDialog(FicheHabitationActivity.this, "Enregistrement de l'événement ...");
                                            // ajoute le callback associé
                                            Constants.WS_LOGIPOL.setCallback(callback, 4);
                                            // lance l'enregistrement de l'événement
                                            Constants.WS_LOGIPOL.putPassage(evenement);
                                        }
                                        // mode déconnecté
                                        else {
                                            // Offline event path: write the file, update the
                                            // sheet, and reset the form. Only if the write
                                            // succeeds are the in-memory and cached patrol lists
                                            // patched after the try block.
                                            try {
                                                // créé un nom unique pour l'événement
                                                Date date = new Date();
                                                // "he" plus the current millisecond count, with the
                                                // .he extension, distinguishes event files from .hp
                                                // passage files in the offline folder.
                                                String nomFichierHe = "he" + date.getTime();

                                                // créé un fichier avec un nom unique
                                                File fichierHe = new File(Constants.DIR_OFFLINE + "/" + nomFichierHe + ".he");

                                                // ecriture de l'événement dans le fichier
                                                FileUtil.serializeJSON(fichierHe, evenement);

                                                // affiche via une SnackBar que l'événement a été enregistré
                                                V5Toolkit.afficheTopSnackbar(FicheHabitationActivity.this, "Événement enregistré", -1, R.color.colorPrimaryDark);

                                                // modifie la date du dernier passage sur la fiche
                                                String dernierPassage = "";
                                                if (habitation.getDatePassage() != null) {
                                                    dernierPassage = Constants.TIME_FORMAT.format(habitation.getDatePassage());
                                                }
                                                // The time is appended only when the label text is
                                                // exactly "Passage à ", so a label already showing
                                                // an earlier passage time is left untouched.
                                                if (dernierPassageHabitation.getText().toString().equals("Passage à ")) {
                                                    dernierPassageHabitation.setText(dernierPassageHabitation.getText() + dernierPassage);
                                                }
                                                // The label is shown even when it kept its earlier
                                                // text, because an event always leaves the house
                                                // with a passage date.
                                                dernierPassageHabitation.setVisibility(View.VISIBLE);

                                                // change l'image de la maison pour une maison verte
                                                photoHabitation.setImageResource(R.drawable.house_vert);

                                                // désactive le bouton passage
                                                btnPassageHabitation.setEnabled(false);

                                                // masque le layout événement
                                                layoutBottomHabitation.setVisibility(View.GONE);
                                                // A saved event closes the panel, resets the type to
                                                // the first entry and clears the description,
                                                // leaving the form ready for the next event.
                                                layoutEvenementHabitation.setVisibility(View.GONE);
                                                layoutEvenenementOuvert = false;

                                                // remet la liste déroulante événements à la première position
                                                spTypeEvenement.setSelection(0);
                                                // efface la description de l'événement
                                                txtDescriptionEvenement.setText("");
                                                // masque le clavier virtuel si besoin
                                                V5Toolkit.hideKeyboardFrom(FicheHabitationActivity.this, txtDescriptionEvenement);

                                                // modifie l'habitation dans la liste des patrouilles en mémoire
                                                for (FichePatrouille patrouille : ListesV5.listeFichePatrouille) {
                                                    // Same two-level id search as in the passage
                                                    // handler. It copies the house's passage date, which
                                                    // is the event time only when the house had none
                                                    // before.
                                                    if (habitation.getIdFichePatrouille().equals(patrouille.getId())) {
                                                        for (Habitation ha : patrouille.getListeHabitations()) {
                                                            if (ha.getId().equals(habitation.getId())) {
                                                                ha.setDatePassage(habitation.getDatePassage());
                                                                break;
                                                            }
                                                        }
                                                        break;
                                                    }
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                // The date is cleared only if this event set it; an
                                                // earlier real passage is kept.
                                                if (passageParEvenement) habitation.setDatePassage(null);
                                                V5Toolkit.afficheAlertDialog("Impossible d'enregistrer l'événement, veuillez réessayer", FicheHabitationActivity.this, R.drawable.error);
                                                // Returning skips the cached-list patch below, so a
                                                // failed file write leaves the cache unchanged.
                                                return;
                                            }

                                        // récupère la liste des patrouilles offline et modifie
                                        // l'heurePassage de cette habitation
                                        JSONObject listePatrouilles = OperationsListes.getListe("listePatrouillesV5");
                                        // This cache patch runs only in the offline branch, after
                                        // a successful write. It writes this event's time into
                                        // "heurePassage" even when the house already had an
                                        // earlier passage.
                                        JSONArray tabPatrouilles = listePatrouilles.optJSONArray("liste");
                                        if (tabPatrouilles != null && tabPatrouilles.length() > 0) {
                                            // parcours la liste des patrouilles récupérées depuis le cache
                                            for (int i = 0; i < tabPatrouilles.length(); i++) {
                                                JSONObject jsonPatrouille = tabPatrouilles.optJSONObject(i);
                                                if (jsonPatrouille == null) {
                                                    continue;
                                                }

                                                // vérifie si on trouve la patrouille concernée
                                                String idFichePatrouille = jsonPatrouille.optString("id", "");
                                                // Unlike the passage handler, these loops do not
                                                // break on a match. Every patrol and house entry
                                                // with matching ids is patched, and the list is
                                                // saved once per match.
                                                if (idFichePatrouille.equals(habitation.getIdFichePatrouille())) {
                                                    // récupère la liste des habitations de la patrouille concernée
                                                    JSONArray tabHabitations = jsonPatrouille.optJSONArray("otv");
                                                    if (tabHabitations != null && tabHabitations.length() > 0) {
                                                        // parcours la liste des habitations de la patrouille
                                                        for (int j = 0; j < tabHabitations.length(); j++) {
                                                            JSONObject jsonHabitation = tabHabitations.optJSONObject(j);
                                                            if (jsonHabitation == null) {
                                                                continue;
                                                            }

                                                            // vérifie si on trouve l'habitation concernée
                                                            String id = jsonHabitation.optString("id", "");
                                                            if (id.equals(habitation.getId())) {
                                                                // The entry is changed through tabPatrouilles and
                                                                // the whole array is saved. A JSONException is only
                                                                // printed.
                                                                try {
                                                                    // modifie l'heurePassage avec la date d'aujourd'hui
                                                                    tabPatrouilles.optJSONObject(i).optJSONArray("otv").optJSONObject(j).put("heurePassage", Constants.DATE_TIME_FORMAT_JSON.format(datePassage));
                                                                    // enregistre l'objet modifier
                                                                    OperationsListes.saveListe(tabPatrouilles, 0L, "listePatrouillesV5");
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        }
                                    }
                                })
                                .setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setIcon(R.drawable.ok_small);

                        // Same guard as for the passage dialog: nothing is shown once the activity
                        // is finishing.
                        if (!isFinishing()) {
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }
            });

            // réaction au clic sur le bouton Photo de l'habitation
            btnPhotoHabitation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The photo screen receives the same house object. Nothing in this activity
                    // reads a result back from it.
                    Intent intent = new Intent(FicheHabitationActivity.this, PrendrePhotoActivity.class);
                    intent.putExtra("habitation", habitation);
                    startActivity(intent);
                }
            });

            // remplissage des différentes personnes rattachées à l'habitation
            Personne personne;

            // Four person roles fill four sections: "_HABITANT_" fills the owner section, "_CLES_"
            // the keys section, "_CONTACT_" the contact section and "_PREVENIR_" the intervenant
            // section. A role with no person leaves its section unfilled and without a click
            // handler.
            personne = habitation.getPersonne("_HABITANT_");
            if (personne != null) {
                txtCiviliteProprietaire.setText(personne.getCivilite());
                txtNomProprietaire.setText(personne.getNom());
                txtPrenomProprietaire.setText(personne.getPrenom());
                txtAdresseProprietaire.setText(getString(R.string.adresse) + personne.getAdresse());
                // An empty phone number hides its call button. The helper below is still called
                // with the same value.
                if (MobileToolkit.isEmpty(personne.getTel())) {
                    imgBtnTelProprietaire.setVisibility(View.GONE);
                }
                // V5Toolkit.setAutoLinkForPhoneWorkaround receives the text view, its button and
                // the number; the mobile number is wired the same way just after.
                V5Toolkit.setAutoLinkForPhoneWorkaround(FicheHabitationActivity.this, txtTelProprietaire, imgBtnTelProprietaire, personne.getTel());
                if (MobileToolkit.isEmpty(personne.getMobile())) {
                    imgBtnMobileProprietaire.setVisibility(View.GONE);
                }
                V5Toolkit.setAutoLinkForPhoneWorkaround(FicheHabitationActivity.this, txtMobileProprietaire, imgBtnMobileProprietaire, personne.getMobile());
                txtFaxProprietaire.setText(personne.getFax());
                txtMailProprietaire.setText(personne.getMail());

                // The owner section starts collapsed with the down arrow. Its header toggles it
                // with the arrow rule used for the observations.
                txtProprietaire.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.identity_small, 0, R.drawable.scroll_down, 0);
                lLayoutProprietaire.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int imageRessource = R.drawable.scroll_down;
                        if (layoutProprietaire.getVisibility() == View.VISIBLE) {
                            imageRessource = R.drawable.scroll_down;
                        } else {
                            imageRessource = R.drawable.scroll_up;
                        }
                        txtProprietaire.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.identity_small, 0, imageRessource, 0);
                        V5Toolkit.expand(layoutProprietaire, 200);
                    }
                });
            }

            // Keys person, filled and wired the same way as the owner section.
            personne = habitation.getPersonne("_CLES_");
            if (personne != null) {
                txtCiviliteCles.setText(personne.getCivilite());
                txtNomCles.setText(personne.getNom());
                txtPrenomCles.setText(personne.getPrenom());
                txtAdresseCles.setText(getString(R.string.adresse) + personne.getAdresse());
                if (MobileToolkit.isEmpty(personne.getTel())) {
                    imgBtnTelCles.setVisibility(View.GONE);
                }
                V5Toolkit.setAutoLinkForPhoneWorkaround(FicheHabitationActivity.this, txtTelCles, imgBtnTelCles, personne.getTel());
                if (MobileToolkit.isEmpty(personne.getMobile())) {
                    imgBtnMobileCles.setVisibility(View.GONE);
                }
                V5Toolkit.setAutoLinkForPhoneWorkaround(FicheHabitationActivity.this, txtMobileCles, imgBtnMobileCles, personne.getMobile());
                txtFaxCles.setText(personne.getFax());
                txtMailCles.setText(personne.getMail());

                txtCles.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.identity_small, 0, R.drawable.scroll_down, 0);
                lLayoutCles.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int imageRessource = R.drawable.scroll_down;
                        if (layoutCles.getVisibility() == View.VISIBLE) {
                            imageRessource = R.drawable.scroll_down;
                        } else {
                            imageRessource = R.drawable.scroll_up;
                        }
                        txtCles.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.identity_small, 0, imageRessource, 0);
                        V5Toolkit.expand(layoutCles, 200);
                    }
                });
            }

            // Contact person, filled and wired the same way as the owner section.
            personne = habitation.getPersonne("_CONTACT_");
            if (personne != null) {
                txtCiviliteContact.setText(personne.getCivilite());
                txtNomContact.setText(personne.getNom());
                txtPrenomContact.setText(personne.getPrenom());
                txtAdresseContact.setText(getString(R.string.adresse) + personne.getAdresse());
                if (MobileToolkit.isEmpty(personne.getTel())) {
                    imgBtnTelContact.setVisibility(View.GONE);
                }
                V5Toolkit.setAutoLinkForPhoneWorkaround(FicheHabitationActivity.this, txtTelContact, imgBtnTelContact, personne.getTel());
                if (MobileToolkit.isEmpty(personne.getMobile())) {
                    imgBtnMobileContact.setVisibility(View.GONE);
                }
                V5Toolkit.setAutoLinkForPhoneWorkaround(FicheHabitationActivity.this, txtMobileContact, imgBtnMobileContact, personne.getMobile());
                txtFaxContact.setText(personne.getFax());
                txtMailContact.setText(personne.getMail());

                txtContact.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.identity_small, 0, R.drawable.scroll_down, 0);
                lLayoutContact.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int imageRessource = R.drawable.scroll_down;
                        if (layoutContact.getVisibility() == View.VISIBLE) {
                            imageRessource = R.drawable.scroll_down;
                        } else {
                            imageRessource = R.drawable.scroll_up;
                        }
                        txtContact.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.identity_small, 0, imageRessource, 0);
                        V5Toolkit.expand(layoutContact, 200);
                    }
                });
            }

            // The "_PREVENIR_" person fills the intervenant views, wired the same way as the owner
            // section.
            personne = habitation.getPersonne("_PREVENIR_");
            if (personne != null) {
                txtCiviliteIntervenant.setText(personne.getCivilite());
                txtNomIntervenant.setText(personne.getNom());
                txtPrenomIntervenant.setText(personne.getPrenom());
                txtAdresseIntervenant.setText(getString(R.string.adresse) + personne.getAdresse());
                if (MobileToolkit.isEmpty(personne.getTel())) {
                    imgBtnTelIntervenant.setVisibility(View.GONE);
                }
                V5Toolkit.setAutoLinkForPhoneWorkaround(FicheHabitationActivity.this, txtTelIntervenant, imgBtnTelIntervenant, personne.getTel());
                if (MobileToolkit.isEmpty(personne.getMobile())) {
                    imgBtnMobileIntervenant.setVisibility(View.GONE);
                }
                V5Toolkit.setAutoLinkForPhoneWorkaround(FicheHabitationActivity.this, txtMobileIntervenant, imgBtnMobileIntervenant, personne.getMobile());
                txtFaxIntervenant.setText(personne.getFax());
                txtMailIntervenant.setText(personne.getMail());

                txtIntervenant.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.identity_small, 0, R.drawable.scroll_down, 0);
                lLayoutIntervenant.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int imageRessource = R.drawable.scroll_down;
                        if (layoutIntervenant.getVisibility() == View.VISIBLE) {
                            imageRessource = R.drawable.scroll_down;
                        } else {
                            imageRessource = R.drawable.scroll_up;
                        }
                        txtIntervenant.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.identity_small, 0, imageRessource, 0);
                        V5Toolkit.expand(layoutIntervenant, 200);
                    }
                });
            }

            // remplissage de la liste des photos
            txtPhotos.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.photo_landscape, 0, R.drawable.scroll_down, 0);
            // The first tap with a client and a connection starts the photo download. Every other
            // tap only toggles the section. An offline first tap toggles an empty section and
            // leaves the flag set, so a later tap while online still loads the photos.
            lLayoutPhotos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // envoi au WS la demande de récupérer les infos des photos
                    if (premiereFoisDown && Constants.WS_LOGIPOL != null && Connectivity.isConnected(FicheHabitationActivity.this)) {
                        // The loading area and its text stay visible until recuperePhoto finishes
                        // or an error reply hides them.
                        layoutChargementPhotos.setVisibility(View.VISIBLE);
                        txtImg.setVisibility(View.VISIBLE);
                        Constants.WS_LOGIPOL.setCallback(callback, 1);
                        // Photos are requested for the "OTV" category and this house's id, and the
                        // reply arrives as step 1.
                        Constants.WS_LOGIPOL.getPhotos("OTV", strIdHabitation);
                        // Cleared right after sending, so taps during the download toggle the
                        // section instead of sending duplicate requests.
                        premiereFoisDown = false;
                    } else {
                        // The same arrow rule as the other sections, applied to the photo section.
                        int imageRessource = R.drawable.scroll_down;
                        if (layoutPhotos.getVisibility() == View.VISIBLE) {
                            imageRessource = R.drawable.scroll_down;
                        } else {
                            imageRessource = R.drawable.scroll_up;
                        }
                        txtPhotos.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.photo_landscape, 0, imageRessource, 0);
                        V5Toolkit.expand(layoutPhotos, 200);
                    }
                }
            });

            // si l'habitation contient des coordonnées gps, on affiche le bouton de la gmap
            Geolocalisation gps = habitation.getGeolocalisation();
            // The map entry appears only when the house has a Geolocalisation with both
            // coordinates set to real numbers, not NaN.
            if (gps != null && !Double.isNaN(gps.getdLongitude()) && !Double.isNaN(gps.getdLatitude())) {
                // rend visible le bouton map
                layoutMap.setVisibility(View.VISIBLE);

                // set les drawable associés au bouton Map
                tvMap.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_explore_small, 0, R.drawable.to_right, 0);

                // set le onclick listener pour lancer la gmap
                layoutMap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A GeoJSON document is built for this single house. A null result shows
                        // an error snackbar instead of opening the map.
                        GenereGeoJSON generateur = new GenereGeoJSON();
                        generateur.setListeHabitations(habitation);
                        JSONObject geoJSONPoint = generateur.getGeoJSONHabitations();
                        if (geoJSONPoint == null) {
                            V5Toolkit.afficheTopSnackbar(FicheHabitationActivity.this, "Impossible d'afficher la carte", -1, R.color.rouge);
                        } else {
                            Intent intent = new Intent(FicheHabitationActivity.this, MapActivity.class);
                            // FLAG_ACTIVITY_CLEAR_TOP is set on the map intent, and the GeoJSON is
                            // passed as a string extra under "geoJSON".
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("geoJSON", geoJSONPoint.toString());
                            startActivity(intent);
                        }
                    }
                });
            }

                // désactive les actions si l'autorisation OTV patrouille est insuffisante
                if (BlockData.autorisations.getAutorisationOtvPatrouille() <= Autorisations.LECTURE) {
                    // This check runs last, so it overrides the enabled states set above. At
                    // LECTURE or below, the passage, event and photo buttons are disabled and
                    // greyed, while the person, photo and map sections stay usable.
                    btnPassageHabitation.setEnabled(false);
                    btnEvenementHabitation.setEnabled(false);
                    btnPhotoHabitation.setEnabled(false);
                    btnPassageHabitation.setTextColor(Color.parseColor("#9f9f9f"));
                    btnEvenementHabitation.setTextColor(Color.parseColor("#9f9f9f"));
                    btnPhotoHabitation.setTextColor(Color.parseColor("#9f9f9f"));
                }
        }


    }

    /**
     * Builds the passage request with the passage id, the Date object and the GPS object under
     * "idPassage", "datePassage" and "location".
     */
    private JSONObject genereJsonPassage(String id, Date date, JSONObject gps) {
        JSONObject jsonResult = new JSONObject();
        // A JSONException is only printed, so callers may receive a partly filled object. Both the
        // online request and the offline file use whatever was built.
        try {
            jsonResult.put("idPassage", id);
            jsonResult.put("datePassage", date);
            jsonResult.put("location", gps);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonResult;
    }

    /**
     * Same as genereJsonPassage, plus the event type id under "type" and the trimmed description
     * under "observations". Both online and offline, it is sent or saved in the same way as a
     * passage.
     */
    private JSONObject genereJsonEvenement(String id, Date date, String id_type, String description, JSONObject gps) {
        JSONObject jsonResult = new JSONObject();
        try {
            jsonResult.put("idPassage", id);
            jsonResult.put("datePassage", date);
            jsonResult.put("type", id_type);
            jsonResult.put("observations", description);
            jsonResult.put("location", gps);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonResult;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button closes the sheet. super is still called for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives every web-service reply for this sheet and branches on the step number: 1 is the
     * photo list, 2 is one photo document, 3 is a passage save and 4 is an event save. It also
     * holds the photo download state shared with recuperePhoto.
     */
    private class FicheHabitationCallback implements WSCallback {

        /**
         * These values match the numbers passed to setCallback in onCreate and recuperePhoto.
         */
        private final int STEP_RECUP_INFOS_PHOTOS = 1;
        private final int STEP_RECUP_PHOTOS = 2;
        private final int STEP_PASSAGE = 3;
        private final int STEP_EVENEMENT = 4;
        /**
         * Index of the next photo to fetch in listePhotos. It only grows, and nothing here resets
         * it when a new list is loaded.
         */
        int progressionPhoto = 0;
        /**
         * Built from the step-1 reply, filled with content by step 2, and handed to PhotoAdapter
         * once the index reaches its size.
         */
        List<Photo> listePhotos;

        /**
         * The step checks are separate ifs rather than an else chain, but each reply carries only
         * one step, so exactly one branch runs.
         */
        @Override
        public void onResultWS(int step, JSONObject result) {
            try {
                Log.d(TAG, "onResultWS " + step + ": " + result.toString(3));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // traitement du résultat des informations des photos
            if (step == STEP_RECUP_INFOS_PHOTOS) { // 1
                // s'il n'y a pas d'erreur WS dans le json de retour
                if (!result.has("errors") && !result.has("error")) {
                    // A reply with neither "errors" nor "error" is read as the photo list under
                    // "photos".
                    JSONArray tab = result.optJSONArray("photos");

                    if (tab != null && tab.length() > 0) {
                        // Entries that fail to parse are printed and left out, so the list can be
                        // shorter than the array.
                        listePhotos = new ArrayList<>();

                        // lit les informations de chaque photo un par un
                        for (int i = 0; i < tab.length(); i++) {
                            // For example, an array of three photos where the second is malformed
                            // gives a list of two.
                            try {
                                JSONObject jsonPhoto = tab.getJSONObject(i);
                                listePhotos.add(new Photo(jsonPhoto));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // remplissage de la RecyclerView
                        if (listePhotos != null && progressionPhoto < listePhotos.size()) {
                            // At least one photo remains to fetch, so recuperePhoto starts the
                            // first download. The counter text shows the current index against the
                            // list size, such as "0/2".
                            tvChargementImage.setText("Chargement en cours ... " + progressionPhoto + "/" + listePhotos.size());

                            // récupère la 1ère photo
                            recuperePhoto();
                        } else {
                            // Reached when every entry failed to parse, or when the index is
                            // already past a freshly loaded list. The progress bar is shown and
                            // the image text hidden.
                            if (progressBar != null) {
                                progressBar.setVisibility(View.VISIBLE);
                            }
                            txtImg.setVisibility(View.GONE);
                        }
                    } else { // cas où il n'y a pas de référence à une photo
                        // No photo reference: the loading area is hidden, the text reads "Aucune
                        // photo", and the section is opened with the usual arrow rule.
                        layoutChargementPhotos.setVisibility(View.GONE);
                        txtImg.setText("Aucune photo");
                        int imageRessource = R.drawable.scroll_down;
                        if (layoutPhotos.getVisibility() == View.VISIBLE) {
                            imageRessource = R.drawable.scroll_down;
                        } else {
                            imageRessource = R.drawable.scroll_up;
                        }
                        txtPhotos.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.photo_landscape, 0, imageRessource, 0);
                        V5Toolkit.expand(layoutPhotos, 200);
                    }
                } else { // il y a une erreur WS
                    // An "errors" array is scanned entry by entry. Each one with a codeRetour of
                    // "403" opens LoginActivity with the boolean extra "reconnexion" set to true.
                    if (result.has("errors")) {
                        JSONArray tab = result.optJSONArray("errors");
                        for (int i = 0; i < tab.length(); i++) {
                            JSONObject json = tab.optJSONObject(i);
                            if (json == null) {
                                continue;
                            }

                            if (json.has("codeRetour")) {
                                String strCodeRetour = json.optString("codeRetour");
                                if (strCodeRetour.equals("403")) {
                                    Intent intent = new Intent(FicheHabitationActivity.this, LoginActivity.class);
                                    intent.putExtra("reconnexion", true);
                                    startActivity(intent);
                                }
                            }
                        }
                    } else if (result.has("error")) {
                        String strCodeError = result.optString("error");
                        // A single "error" value of "100" opens LoginActivity in the same way as a
                        // "403" codeRetour.
                        if (strCodeError.equals("100")) {
                            Intent intent = new Intent(FicheHabitationActivity.this, LoginActivity.class);
                            intent.putExtra("reconnexion", true);
                            startActivity(intent);
                        }
                    } else {
                        layoutChargementPhotos.setVisibility(View.VISIBLE);
                    }
                    // After any error the loading area is hidden and premiereFoisDown is set back
                    // to true, so the next tap on the photo header requests the list again.
                    layoutChargementPhotos.setVisibility(View.GONE);
                    premiereFoisDown = true;
                }
            }

            // traitement du résultat d'une photo
            if (step == STEP_RECUP_PHOTOS) { // 2
                // s'il n'y a pas d'erreur WS dans le json retourné
                if (!result.has("errors") && result.has("document")) {

                    // récupère les données de la photo en json
                    JSONObject document = result.optJSONObject("document");

                    // vérifie que le document correspond à la photo en cours de chargement
                    if (listePhotos.get(progressionPhoto).getId().equals(document.optString("id"))) {

                        // ajoute la photo en String à l'objet Photo de la liste
                        listePhotos.get(progressionPhoto).setContenu(document.optString("contenu"));
                    }

                    // lance le chargement de la photo suivante
                    progressionPhoto++;
                    // A reply counts as a photo only with a "document" and no "errors". Its id
                    // must match the photo at progressionPhoto before its "contenu" is stored. The
                    // index advances either way, so a mismatched document leaves that photo
                    // without content.
                    recuperePhoto();
                } else { // il y a une erreur WS
                    // Set when a login screen is opened, which stops the download chain here. No
                    // further photo request is made from this load.
                    boolean reconnexion = false;
                    if (result.has("errors")) {
                        JSONArray tab = result.optJSONArray("errors");
                        for (int i = 0; i < tab.length(); i++) {
                            JSONObject json = tab.optJSONObject(i);
                            if (json == null) {
                                continue;
                            }

                            if (json.has("codeRetour")) {
                                String strCodeRetour = json.optString("codeRetour");
                                if (strCodeRetour.equals("403")) {
                                    Intent intent = new Intent(FicheHabitationActivity.this, LoginActivity.class);
                                    intent.putExtra("reconnexion", true);
                                    startActivity(intent);
                                    reconnexion = true;
                                }
                            }
                        }
                    } else if (result.has("error")) {
                        String strCodeError = result.optString("error");
                        if (strCodeError.equals("100")) {
                            Intent intent = new Intent(FicheHabitationActivity.this, LoginActivity.class);
                            intent.putExtra("reconnexion", true);
                            startActivity(intent);
                            reconnexion = true;
                        }
                    }
                    // Any other error, or a reply with no "document", skips this photo so the
                    // remaining ones are still fetched.
                    if (!reconnexion) {
                        // lance le chargement de la photo suivante
                        progressionPhoto++;
                        // Any other error, like a missing "document", moves on to the next photo.
                        recuperePhoto();
                    }
                }

                // on passe la RecyclerView si l'ArrayList est chargé et si toutes les photos ont bien été téléchargées
                if (listePhotos != null && listePhotos.size() > 0 && progressionPhoto == listePhotos.size()) {
                    // With 2 photos, the handler for the second one takes the index to 2 and calls
                    // recuperePhoto, which sets an adapter. This check then also matches and sets
                    // a second adapter over the same list.
                    PhotoAdapter adapter = new PhotoAdapter(FicheHabitationActivity.this, listePhotos);
                    rvPhotos.setAdapter(adapter);
                    // Set layout manager to position the items
                    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(FicheHabitationActivity.this, LinearLayoutManager.HORIZONTAL, false);
                    rvPhotos.setLayoutManager(linearLayoutManager);
                }
            }

            // traitement du résultat de l'enregistrement d'un passage
            if (step == STEP_PASSAGE) { // 3
                // fermer la progressDialog associé
                if (progressDialog != null && progressDialog.isShowing()) {
                    // The dialog shown when the request was sent is closed first, whatever the
                    // outcome.
                    progressDialog.dismiss();
                }

                // si le passage pose un problème
                if (result.has("errors") || result.has("error")) {

                    // The same re-login rules as the photo steps apply: codeRetour "403" in
                    // "errors", or an "error" of "100".
                    if (result.has("errors")) {
                        JSONArray tab = result.optJSONArray("errors");
                        for (int i = 0; i < tab.length(); i++) {
                            JSONObject json = tab.optJSONObject(i);
                            if (json == null) {
                                continue;
                            }

                            if (json.has("codeRetour")) {
                                String strCodeRetour = json.optString("codeRetour");
                                if (strCodeRetour.equals("403")) {
                                    Intent intent = new Intent(FicheHabitationActivity.this, LoginActivity.class);
                                    intent.putExtra("reconnexion", true);
                                    startActivity(intent);
                                }
                            }
                        }
                    } else if (result.has("error")) {
                        String strCodeError = result.optString("error");
                        if (strCodeError.equals("100")) {
                            Intent intent = new Intent(FicheHabitationActivity.this, LoginActivity.class);
                            intent.putExtra("reconnexion", true);
                            startActivity(intent);
                        }
                    }

                    // supprimer la date de passage dans l'objet habitation pour qu'une erreur
                    // d'enregistrement ne fasse pas changer la couleur de la maison
                    habitation.setDatePassage(null);

                    V5Toolkit.afficheAlertDialog("Impossible d'enregistrer le passage, veuillez réessayer", FicheHabitationActivity.this, R.drawable.error);

                } else { // l'enregistrement du passage s'est bien passé
                    // Success: the sheet and the in-memory patrol list are updated only now. The
                    // passage date itself was set before the request.
                    V5Toolkit.afficheTopSnackbar(FicheHabitationActivity.this, "Passage enregistré", -1, R.color.colorPrimaryDark);

                    // modifie la date du dernier passage sur la fiche
                    String dernierPassage = "";
                    if (habitation.getDatePassage() != null) {
                        dernierPassage = Constants.TIME_FORMAT.format(habitation.getDatePassage());
                    }
                    // The time is appended to the label's current text. For an unvisited house,
                    // that text is still the layout prefix, left hidden by onCreate.
                    dernierPassageHabitation.setText(dernierPassageHabitation.getText() + dernierPassage);
                    dernierPassageHabitation.setVisibility(View.VISIBLE);

                    // change l'image de la maison pour une maison verte
                    photoHabitation.setImageResource(R.drawable.house_vert);

                    // désactive le bouton passage
                    btnPassageHabitation.setEnabled(false);

                    // modifie la date du passage dans l'objet habitation associé avec la fiche
                    // dans la liste des patrouilles dés lors que l'enregistrement s'est bien passé
                    for (FichePatrouille patrouille : ListesV5.listeFichePatrouille) {
                        // The same two-level id search as in the offline path. The cached patrol
                        // list is not patched on the online path.
                        if (habitation.getIdFichePatrouille().equals(patrouille.getId())) {
                            for (Habitation ha : patrouille.getListeHabitations()) {
                                if (ha.getId().equals(habitation.getId())) {
                                    ha.setDatePassage(habitation.getDatePassage());
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
            }

            // traitement du résultat de l'enregistrement d'un événement
            if (step == STEP_EVENEMENT) { // 4
                // fermer la progressDialog associé
                if (progressDialog != null && progressDialog.isShowing()) {
                    // The progress dialog is closed before the outcome is handled.
                    progressDialog.dismiss();
                }

                // si l'événement pose un problème
                if (result.has("errors") || result.has("error")) {
                    // An "errors" array triggers the re-login check, then a retry message, then
                    // the date is cleared if this event set it.
                    if (result.has("errors")) {
                        JSONArray tab = result.optJSONArray("errors");
                        for (int i = 0; i < tab.length(); i++) {
                            JSONObject json = tab.optJSONObject(i);
                            if (json == null) {
                                continue;
                            }

                            if (json.has("codeRetour")) {
                                String strCodeRetour = json.optString("codeRetour");
                                if (strCodeRetour.equals("403")) {
                                    Intent intent = new Intent(FicheHabitationActivity.this, LoginActivity.class);
                                    intent.putExtra("reconnexion", true);
                                    startActivity(intent);
                                }
                            }
                        }

                        V5Toolkit.afficheAlertDialog("Impossible d'enregistrer l'événement, veuillez réessayer", FicheHabitationActivity.this, R.drawable.error);

                        // supprimer la date de passage dans l'objet habitation pour qu'une erreur
                        // d'enregistrement ne fasse pas changer la couleur de la maison
                        if (passageParEvenement) habitation.setDatePassage(null);
                    } else {
                        // A single "error" value shows a message without the retry request. This
                        // step does not check its code and does not open the login screen.
                        V5Toolkit.afficheAlertDialog("Impossible d'enregistrer l'événement", FicheHabitationActivity.this, R.drawable.error);

                        // supprimer la date de passage dans l'objet habitation pour qu'une erreur
                        // d'enregistrement ne fasse pas changer la couleur de la maison
                        if (passageParEvenement) habitation.setDatePassage(null);
                    }

                } else { // l'enregistrement de l'événement s'est bien passé
                    // Success mirrors the offline event path: label, house image, disabled passage
                    // button, form reset, and the in-memory list update.
                    V5Toolkit.afficheTopSnackbar(FicheHabitationActivity.this, "Événement enregistré", -1, R.color.colorPrimaryDark);

                    // modifie la date du dernier passage sur la fiche
                    String dernierPassage = "";
                    if (habitation.getDatePassage() != null) {
                        dernierPassage = Constants.TIME_FORMAT.format(habitation.getDatePassage());
                    }
                    // As offline, the time is appended only when the label still holds exactly
                    // "Passage à ".
                    if (dernierPassageHabitation.getText().toString().equals("Passage à ")) {
                        dernierPassageHabitation.setText(dernierPassageHabitation.getText() + dernierPassage);
                    }
                    dernierPassageHabitation.setVisibility(View.VISIBLE);

                    // change l'image de la maison pour une maison verte
                    photoHabitation.setImageResource(R.drawable.house_vert);

                    // désactive le bouton passage
                    btnPassageHabitation.setEnabled(false);

                    // masque le layout événement
                    layoutBottomHabitation.setVisibility(View.GONE);
                    layoutEvenementHabitation.setVisibility(View.GONE);
                    layoutEvenenementOuvert = false;

                    // remet la liste déroulante événements à la première position
                    spTypeEvenement.setSelection(0);
                    // efface la description de l'événement
                    txtDescriptionEvenement.setText("");
                    // masque le clavier virtuel si besoin
                    V5Toolkit.hideKeyboard(FicheHabitationActivity.this);

                    // modifie la date du passage dans l'objet habitation associé avec la fiche
                    // dans la liste des patrouilles dés lors que l'enregistrement s'est bien passé
                    for (FichePatrouille patrouille : ListesV5.listeFichePatrouille) {
                        // Copies the house's current passage date into the matching patrol entry.
                        // That date is the event time only when the house had no passage before.
                        if (habitation.getIdFichePatrouille().equals(patrouille.getId())) {
                            for (Habitation ha : patrouille.getListeHabitations()) {
                                if (ha.getId().equals(habitation.getId())) {
                                    ha.setDatePassage(habitation.getDatePassage());
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
            }

        }

        // permet de récupérer une photo via le WS
        private void recuperePhoto() {
            // Fetches the photo at progressionPhoto unless the cache already has a file for its
            // id; cached photos are skipped by advancing the index and calling itself again. Once
            // the index reaches the list size, the list is shown. For example, with photos A, B
            // and C where A and C are cached: A is skipped, B is requested, and its reply calls
            // back in at index 2, where C is skipped and the list is displayed at 3/3.
            Cache cache = new Cache();
            // A photo is requested only when one remains and the Cache reports no file for its id.
            if (listePhotos != null
                    && progressionPhoto < listePhotos.size()
                    && !cache.isFileExist(listePhotos.get(progressionPhoto).getId())) {
                // mis a jour du message
                tvChargementImage.setText("Chargement en cours ... " + progressionPhoto + "/" + listePhotos.size());

                // envoi au WS la demande de récupérer la photo
                Constants.WS_LOGIPOL.setCallback(this, STEP_RECUP_PHOTOS);
                // setCallback runs before each request so the reply comes back as step 2 to this
                // same instance.
                Constants.WS_LOGIPOL.getDocument(habitation.getId(), listePhotos.get(progressionPhoto).getId());
            } else {
                // lance le chargement de la photo suivante
                progressionPhoto++;

                // mis a jour du message
                tvChargementImage.setText("Chargement en cours ... " + progressionPhoto + "/" + listePhotos.size());

                // Each cached photo adds one nested call until a photo needs downloading or the
                // list ends. The return keeps the finishing block below from running in the outer
                // calls.
                if (listePhotos != null && progressionPhoto < listePhotos.size()) {
                    recuperePhoto();
                    return;
                }
            }

            // on passe la RecyclerView si l'ArrayList est chargé et si toutes les photos ont bien été téléchargées
            if (listePhotos != null && listePhotos.size() > 0 && progressionPhoto >= listePhotos.size()) {

                // Reached with the index at or past the end: every photo has been downloaded,
                // skipped or found in the cache.
                Log.d(TAG, "recuperePhoto: coucou");

                // An item-view cache size of zero, with no extra off-screen item views kept beyond
                // the RecyclerView defaults.
                rvPhotos.setItemViewCacheSize(0);

                // PhotoAdapter receives the list with whatever content each photo got; photos
                // skipped on error or found in the cache may have none set here.
                PhotoAdapter adapter = new PhotoAdapter(FicheHabitationActivity.this, listePhotos);

                rvPhotos.setAdapter(adapter);
                // Set layout manager to position the items
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(FicheHabitationActivity.this, LinearLayoutManager.HORIZONTAL, false);
                rvPhotos.setLayoutManager(linearLayoutManager);

                // chargement terminé
                txtImg.setVisibility(View.GONE);
                // The loading text and area are hidden only once the whole list has been
                // processed.
                layoutChargementPhotos.setVisibility(View.GONE);

                // The section is then opened with the usual arrow rule, so the photos appear as
                // soon as loading ends.
                int imageRessource = R.drawable.scroll_down;
                if (layoutPhotos.getVisibility() == View.VISIBLE) {
                    imageRessource = R.drawable.scroll_down;
                } else {
                    imageRessource = R.drawable.scroll_up;
                }
                txtPhotos.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.photo_landscape, 0, imageRessource, 0);
                V5Toolkit.expand(layoutPhotos, 200);
            }
        }
    }
}
