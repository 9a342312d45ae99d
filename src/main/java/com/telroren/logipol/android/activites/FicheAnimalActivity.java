/*
 * Shows the record of one animal passed in the launching Intent, loads its photos from the web
 * service when asked, and lets the user start a photo capture. onCreate fills the header, keeper,
 * address, permit and certificate sections once, and hides each section that ends up empty. The
 * first tap on the photo header registers one CallBackInterne with Constants.WS_LOGIPOL and
 * requests the photo list. That callback then fetches each photo's content one request at a time,
 * keeping the parsed list and a running index between replies. After the list request has been
 * sent, later taps only update the arrow icon and call V5Toolkit.expand on the panel.
 */
package com.telroren.logipol.android.activites;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telroren.logipol.android.adapters.CertificatsChiensDangereuxAdapter;
import com.telroren.logipol.android.adapters.PhotoAdapter;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.AdresseHabitation;
import com.telroren.logipol.android.objets.Animal;
import com.telroren.logipol.android.objets.Cache;
import com.telroren.logipol.android.objets.CertificatChien;
import com.telroren.logipol.android.objets.PermisDetentionChien;
import com.telroren.logipol.android.objets.Personne;
import com.telroren.logipol.android.objets.Photo;
import com.telroren.logipol.android.traitement.BaseActivityV5;
import com.telroren.logipol.android.util.Connectivity;
import com.telroren.logipol.android.util.MobileToolkit;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.android.util.WSCallback;
import com.telroren.logipol.mobile.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FicheAnimalActivity extends BaseActivityV5 {

    /**
     * Log tag for the web-service replies dumped in CallBackInterne.onResultWS.
     */
    private final static String TAG = "V5_FICHE_ANIMAL";

    /**
     * Request code passed to startActivityForResult when ajoutePhotos opens PrendrePhotoActivity.
     */
    private final static int PRISE_PHOTO = 2;

    private ScrollView svFicheAnimal;

    private Toolbar toolbar;
    private TextView tvTitre;
    private TextView tvDossierComplet;
    private TextView tvDossierClos;
    private TextView tvDateFiche;
    private TextView tvNomChienFiche;
    private TextView tvTypeAnimal;
    private TextView tvRaceChienFiche;
    private TextView tvCategorie;

    private LinearLayout layoutDetenteur;
    private TextView tvDetenteur;
    private TextView tvPermis;
    private TextView tvAdresse;

    private LinearLayout layoutTelDetenteur;
    private ImageButton imgBtnTelDetenteur;
    private TextView tvTelDetenteur;

    private LinearLayout layoutMobileDetenteur;
    private ImageButton imgBtnMobileDetenteur;
    private TextView tvMobileDetenteur;

    private LinearLayout layoutAdresse;

    private LinearLayout layoutPermis;
    private RecyclerView rvCertificats;
    private LinearLayout layoutCertificats;

    private TextView tvMap;
    private LinearLayout layoutMap;

    private TextView txtPhotos;
    private RelativeLayout layoutPhotos;
    private LinearLayout lLayoutPhotos;
    private LinearLayout layoutChargementPhotos;
    private ProgressBar progressBar;
    private TextView tvChargementImage;
    /**
     * True until the photo list request has been sent. It is set back to true only when that
     * request returns an error, so the next tap on the photo header asks again.
     */
    private boolean premiereFoisDown;
    private TextView txtImg;
    private ImageButton btnAddPhoto;

    private ProgressDialog progressDialog;

    /**
     * Record read from the "animal" Intent extra. The title, every section and the web-service
     * calls depend on it, and onCreate stops before using it if it is missing.
     */
    private Animal animal;
    private RecyclerView rvPhotos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fiche_animal);
        svFicheAnimal = findViewById(R.id.sv_fiche_animal);
        toolbar = findViewById(com.telroren.logipol.android.R.id.toolbar);
        tvTitre = findViewById(R.id.tv_titre_animal);

        tvDateFiche = findViewById(R.id.tv_date);
        tvNomChienFiche = findViewById(R.id.tv_nom_chien);
        tvTypeAnimal = findViewById(R.id.tv_type_animal);
        tvRaceChienFiche = findViewById(R.id.tv_race);
        tvCategorie = findViewById(R.id.tv_categorie);
        tvDossierComplet = findViewById(R.id.tv_dossier_complet);
        tvDossierClos = findViewById(R.id.tv_dossier_clos);

        layoutDetenteur = findViewById(R.id.layout_detenteur);

        layoutTelDetenteur = findViewById(R.id.layout_tel_detenteur);
        imgBtnTelDetenteur = findViewById(R.id.img_btn_tel_detenteur);
        tvDetenteur = findViewById(R.id.tv_detenteur);
        tvTelDetenteur = findViewById(R.id.tv_tel_detenteur);

        layoutMobileDetenteur = findViewById(R.id.layout_mobile_detenteur);
        imgBtnMobileDetenteur = findViewById(R.id.img_btn_mobile_detenteur);
        tvMobileDetenteur = findViewById(R.id.tv_mobile_detenteur);

        layoutAdresse = findViewById(R.id.layout_adresse_detenteur);
        tvAdresse = findViewById(R.id.tv_adresse);

        layoutPermis = findViewById(R.id.layout_permis_detenteur);
        tvPermis = findViewById(R.id.tv_permis);

        layoutCertificats = findViewById(R.id.layout_certificats);
        rvCertificats = findViewById(R.id.rv_certificats);

        txtPhotos = findViewById(R.id.txt_photos);
        layoutPhotos = findViewById(R.id.layout_photos);
        lLayoutPhotos = findViewById(R.id.linear_layout_photos);
        premiereFoisDown = true;
        layoutChargementPhotos = findViewById(R.id.layout_chargement_photos);
        progressBar = findViewById(R.id.progressbar_img_animal);
        tvChargementImage = findViewById(R.id.txt_chargement_photos);
        txtImg = findViewById(R.id.txt_img_animal);
        btnAddPhoto = findViewById(R.id.btn_add_photo);
        rvPhotos = findViewById(R.id.rv_photos);

        tvMap = findViewById(R.id.tv_map);
        layoutMap = findViewById(R.id.linear_layout_map);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The screen cannot work without the record, so a missing Intent, a missing extra or a
        // null extra closes it at once. The return stops the rest of onCreate from reading a null
        // animal.
        Intent intent = getIntent();
        if (intent == null || !intent.hasExtra("animal") || intent.getSerializableExtra("animal") == null) {
            finish();
            return;
        }
        animal = (Animal) intent.getSerializableExtra("animal");

        // getTypeAnimal must not be null, since equals is called on it. "chiensDangereux",
        // "chiensMordeurs" and "perdus" each get their own label. Any other type gets "Fiche ",
        // and because another space is added before the identifier, the title then has two spaces,
        // as in "Fiche  42".
        String titre = animal.getTypeAnimal().equals("chiensDangereux") ? "Fiche chien dangereux" :
                animal.getTypeAnimal().equals("chiensMordeurs") ? "Fiche mordeur" : animal.getTypeAnimal().equals("perdus") ? "Fiche animal perdu" : "Fiche ";
        tvTitre.setText(titre + " " + animal.getIdentifiant());

        tvDateFiche.setText(Constants.DATE_FORMAT.format(animal.getDateFiche()));
        tvNomChienFiche.setText("Nom : " + animal.getNomAnimal());

        // Type and category have no else branch, so when they are empty or not positive their
        // visibility stays as the layout defines it. The dossier lines below are forced to GONE
        // instead.
        if (!MobileToolkit.isEmpty(animal.getType())) {
            tvTypeAnimal.setText("Animal : " + animal.getType());
            tvTypeAnimal.setVisibility(View.VISIBLE);
        }

        tvRaceChienFiche.setText("Race : " + animal.getRace());

        // A category of 0 or below is treated as absent and not shown.
        if (animal.getCategorie() > 0) {
            tvCategorie.setText("Catégorie : " + animal.getCategorie());
            tvCategorie.setVisibility(View.VISIBLE);
        }

        if (!MobileToolkit.isEmpty(animal.getDossierComplet())) {
            tvDossierComplet.setText("Dossier complet : " + animal.getDossierComplet());
            tvDossierComplet.setVisibility(View.VISIBLE);
        }
        else tvDossierComplet.setVisibility(View.GONE);

        if (!MobileToolkit.isEmpty(animal.getDossierClos())) {
            tvDossierClos.setText("Dossier clos : " + animal.getDossierClos());
            tvDossierClos.setVisibility(View.VISIBLE);
        }
        else tvDossierClos.setVisibility(View.GONE);

        // Détenteur de la fiche chien
        Personne proprietaire = animal.getProprietaire();
        if (proprietaire != null) {

            // Each non-empty part is followed by one space, so the name always ends with a
            // trailing space that the substring below removes. For example, civility "M" and
            // surname "X" with no first name give "M X " and then "M X".
            String detenteur = (!MobileToolkit.isEmpty(proprietaire.getCivilite()) ? proprietaire.getCivilite() + " " : "")
                    + (!MobileToolkit.isEmpty(proprietaire.getNom()) ? proprietaire.getNom() + " " : "")
                    + (!MobileToolkit.isEmpty(proprietaire.getPrenom()) ? proprietaire.getPrenom() + " " : "");

            // Each phone row is shown only when its number is non-empty. Both rows use the same
            // V5Toolkit helper, each with its own TextView and call button.
            if (!MobileToolkit.isEmpty(proprietaire.getMobile())) {
                layoutMobileDetenteur.setVisibility(View.VISIBLE);
                V5Toolkit.setAutoLinkForPhoneWorkaround(FicheAnimalActivity.this, tvMobileDetenteur, imgBtnMobileDetenteur, proprietaire.getMobile());
            }

            if (!MobileToolkit.isEmpty(proprietaire.getTel())) {
                layoutTelDetenteur.setVisibility(View.VISIBLE);
                V5Toolkit.setAutoLinkForPhoneWorkaround(FicheAnimalActivity.this, tvTelDetenteur, imgBtnTelDetenteur, proprietaire.getTel());
            }

            // The length guard keeps substring from failing when all three name parts are empty.
            if (detenteur.length() > 0) detenteur = detenteur.substring(0, detenteur.length() - 1);

            tvDetenteur.setText(detenteur);

            // The keeper block is shown when the name or either phone TextView has text. The test
            // reads the phone views as they stand after the V5Toolkit calls above, so those calls
            // must stay before it.
            if (!detenteur.trim().equals("") || !tvTelDetenteur.getText().toString().trim().equals("") || !tvMobileDetenteur.getText().toString().trim().equals(""))
                layoutDetenteur.setVisibility(View.VISIBLE);
        }
        else layoutDetenteur.setVisibility(View.GONE);

        // Adresse de la fiche chien
        AdresseHabitation adresse = animal.getAdresse();
        if (adresse != null) {
            // Number and postcode end with a space, street and town with a newline, and the
            // complement with a space. For example, number "3", street "rue A", postcode "10000"
            // and town "B" give "3 rue A\n10000 B\n". Cutting the last character then leaves two
            // lines.
            String adr = (!MobileToolkit.isEmpty(adresse.getNumero()) ? adresse.getNumero() + " " : "")
                    + (!MobileToolkit.isEmpty(adresse.getVoie()) ? adresse.getVoie() + "\n" : "")
                    + (!MobileToolkit.isEmpty(adresse.getCodePostal()) ? adresse.getCodePostal() + " " : "")
                    + (!MobileToolkit.isEmpty(adresse.getCommune()) ? adresse.getCommune() + "\n" : "")
                    + (!MobileToolkit.isEmpty(adresse.getComplement()) ? adresse.getComplement() + " " : "");
            if (adr.length() > 0) adr = adr.substring(0, adr.length() - 1);
            tvAdresse.setText(adr);

            if (!adr.trim().equals("")) layoutAdresse.setVisibility(View.VISIBLE);
        }
        else layoutAdresse.setVisibility(View.GONE);

        // Permis de détention de la fiche chien
        PermisDetentionChien permis = animal.getPermis();
        if (permis != null) {

            // Each permit part that is present ends with a newline, so the text shows one part per
            // line and the final newline is dropped just below. A null date is left out rather
            // than formatted.
            String txtPermis = (!MobileToolkit.isEmpty(permis.getArrete()) ? permis.getArrete() + "\n" : "")
                    + (permis.getDate() != null ? Constants.DATE_FORMAT.format(permis.getDate()) + "\n" : "")
                    + (!MobileToolkit.isEmpty(permis.getType()) ? permis.getType() + "\n" : "")
                    + (!MobileToolkit.isEmpty(permis.getSuspendu()) ? "Suspendu : " + permis.getSuspendu() + "\n" : "");

            if (txtPermis.length() > 0) txtPermis = txtPermis.substring(0, txtPermis.length() - 1);

            tvPermis.setText(txtPermis);

            if (!txtPermis.trim().equals("")) layoutPermis.setVisibility(View.VISIBLE);
        }
        else layoutPermis.setVisibility(View.GONE);

        // Certificats du chien
        List<CertificatChien> listeCertificats = new ArrayList<>(animal.getListeCertificats());
        if (listeCertificats.size() > 0) {
            // Newest date comes first, dated certificates come before undated ones, and undated
            // ones compare equal. For example, dates D1 earlier than D2 plus one certificate
            // without a date sort to D2, D1, then the undated one.
            Collections.sort(listeCertificats, new Comparator<CertificatChien>() {
                @Override
                public int compare(CertificatChien o1, CertificatChien o2) {
                    if (o1.getDate() != null && o2.getDate() != null)
                        return o2.getDate().compareTo(o1.getDate());
                    else if (o1.getDate() != null) return -1;
                    else if (o2.getDate() != null) return 1;
                    else return 0;
                }
            });

            CertificatsChiensDangereuxAdapter certificatsChiensDangereuxAdapter = new CertificatsChiensDangereuxAdapter(FicheAnimalActivity.this, listeCertificats);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(FicheAnimalActivity.this);
            mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            rvCertificats.setLayoutManager(mLayoutManager);
            rvCertificats.setAdapter(certificatsChiensDangereuxAdapter);

            layoutCertificats.setVisibility(View.VISIBLE);
        }

        // One callback instance is created here and captured by the click listener, so listePhotos
        // and progressionPhoto persist across web-service replies.
        CallBackInterne callbackInterne = new CallBackInterne();
        // The photo header starts with the scroll_down arrow.
        txtPhotos.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.photo_landscape, 0, R.drawable.scroll_down, 0);
        lLayoutPhotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is requested only on the first tap, and only when the shared
                // web-service client exists and the device is connected. Otherwise, and on later
                // taps, the tap only updates the arrow and calls V5Toolkit.expand.
                if (premiereFoisDown && Constants.WS_LOGIPOL != null && Connectivity.isConnected(FicheAnimalActivity.this)) {
                    layoutChargementPhotos.setVisibility(View.VISIBLE);
                    txtImg.setVisibility(View.VISIBLE);
                    // Chargement des photos
                    Constants.WS_LOGIPOL.setCallback(callbackInterne, 1);
                    // Service type by animal type: "chiensMordeurs" gives "ANIMAUX_MORDEUR",
                    // "perdus" gives "ANIMAUX_PERDU", and any other type falls back to
                    // "CHIEN_DANGEREUX".
                    String type = animal.getTypeAnimal().equals("chiensMordeurs") ? "ANIMAUX_MORDEUR" : animal.getTypeAnimal().equals("perdus") ? "ANIMAUX_PERDU" : "CHIEN_DANGEREUX";
                    Constants.WS_LOGIPOL.getPhotos(type, animal.getId());
                    // Cleared right after sending, so taps made before the reply arrives do not
                    // send a second request.
                    premiereFoisDown = false;
                } else {
                    // The arrow is chosen from the panel's visibility before V5Toolkit.expand
                    // runs: a visible panel gets scroll_down, a hidden one gets scroll_up.
                    int imageRessource = layoutPhotos.getVisibility() == View.VISIBLE ? R.drawable.scroll_down : R.drawable.scroll_up;
                    txtPhotos.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.photo_landscape, 0, imageRessource, 0);
                    V5Toolkit.expand(layoutPhotos, 200);
                }
            }
        });

        // Photos scroll horizontally. Their adapter is set only once CallBackInterne has handled
        // every photo.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(FicheAnimalActivity.this, LinearLayoutManager.HORIZONTAL, false);
        rvPhotos.setLayoutManager(mLayoutManager);
        btnAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ajoutePhotos();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Asks for confirmation, then opens PrendrePhotoActivity with the animal id under a key chosen
     * from the animal type and the connection state.
     */
    private void ajoutePhotos() {

        AlertDialog.Builder mon_alerte;

        mon_alerte = new AlertDialog.Builder(this);
        mon_alerte.setTitle("Ajouter une photo ?")
                .setIcon(ContextCompat.getDrawable(this, R.drawable.ok_small))
                .setCancelable(false)
                .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intentionAjoutPhoto = new Intent(
                                FicheAnimalActivity.this,
                                PrendrePhotoActivity.class);

                        // "chiensMordeurs" gives "mordeur", "perdus" gives "animalPerdu", and
                        // anything else gives "chienDangereux". When the device is offline,
                        // "Offline" is appended, so a lost animal offline uses
                        // "animalPerduOffline".
                        String clefType = animal.getTypeAnimal().equals("chiensMordeurs") ? "mordeur" : animal.getTypeAnimal().equals("perdus") ? "animalPerdu" : "chienDangereux";

                        if (Connectivity.isConnected(getApplicationContext()))
                            intentionAjoutPhoto.putExtra(clefType, animal.getId());
                        else intentionAjoutPhoto.putExtra(clefType + "Offline", animal.getId());

                        startActivityForResult(intentionAjoutPhoto, PRISE_PHOTO);
                        dialog.dismiss();
                    }
                })
                .setNeutralButton("Annuler", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // The dialog is not shown once the activity is finishing, because showing a window for a
        // finishing activity can fail.
        if (!isFinishing()) mon_alerte.create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow closes the screen, and the item is still passed to the
        // superclass.
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Receives web-service replies for two steps: step 1 returns the photo list, and step 2
     * returns the content of one photo. Between replies it keeps the parsed list and the index of
     * the photo in progress, and advances the index by one photo per reply until it reaches the
     * list size.
     */
    private class CallBackInterne implements WSCallback{

        /**
         * Step numbers passed to setCallback. The value 1 is also written directly in onCreate
         * when the list is requested.
         */
        private final int STEP_RECUP_INFOS_PHOTOS = 1;
        private final int STEP_RECUP_PHOTOS = 2;
        /**
         * Parsed photos in service order. A null entry stands for one that could not be parsed; it
         * is skipped during fetching and removed before display.
         */
        List<Photo> listePhotos;
        /**
         * Index of the photo being handled. It equals listePhotos.size() once every entry has been
         * processed, and it is not reset anywhere in this class.
         */
        int progressionPhoto = 0;

        @Override
        public void onResultWS(int step, JSONObject resultat) {
            // Logs the reply indented by three spaces. A JSONException raised here is only
            // printed.
            try { Log.d(TAG, "onResultWS " + step + ": " + resultat.toString(3)); } catch (JSONException e) { e.printStackTrace(); }

            if (step == STEP_RECUP_INFOS_PHOTOS) {

                // A reply counts as a success only when it has neither "errors" nor "error".
                if (!resultat.has("errors") && !resultat.has("error")) { // pas d'erreur

                    JSONArray jsonPhotos = resultat.optJSONArray("photos");
                    if (jsonPhotos != null && jsonPhotos.length() > 0) {

                        listePhotos = new ArrayList<Photo>();
                        Photo photoCourante;
                        JSONObject jsonPhotoCourante;
                        // An entry that cannot be read as a JSON object adds a null instead of
                        // being dropped, so indices stay aligned with the service list.
                        for (int i = 0; i < jsonPhotos.length(); i++) {
                            try {
                                if (jsonPhotos.get(i) == null) continue;
                                jsonPhotoCourante = jsonPhotos.getJSONObject(i);
                                listePhotos.add(new Photo(jsonPhotoCourante));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                listePhotos.add(null);
                            }
                        }

                        // Starts the sequential fetch at the current index. On the first load
                        // progressionPhoto is 0, so the text reads "0/n".
                        if (listePhotos != null && progressionPhoto < listePhotos.size()) {
                            tvChargementImage.setText("Chargement en cours ... " + progressionPhoto + "/" + listePhotos.size());
                            recuperePhoto();
                        }
                        else {
                            progressBar.setVisibility(View.VISIBLE);
                            txtImg.setVisibility(View.GONE);
                        }
                    }
                    else {
                        // An empty or missing "photos" array hides the loading panel, shows
                        // "Aucune photo", and updates the arrow and panel the same way a later tap
                        // does.
                        layoutChargementPhotos.setVisibility(View.GONE);
                        txtImg.setText("Aucune photo");
                        int imageRessource = layoutPhotos.getVisibility() == View.VISIBLE ? R.drawable.scroll_down : R.drawable.scroll_up;
                        txtPhotos.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.photo_landscape, 0, imageRessource , 0);
                        V5Toolkit.expand(layoutPhotos, 200);
                    }

                }
                else {
                    // Each entry in "errors" with codeRetour "403" opens LoginActivity with
                    // "reconnexion" set to true. This happens once per matching entry.
                    if (resultat.has("errors")) { // erreur
                        JSONArray errors = resultat.optJSONArray("errors");
                        JSONObject error;
                        for (int i = 0; i < errors.length(); i++) {
                            error = errors.optJSONObject(i);
                            if (error != null && error.has("codeRetour") && error.optString("codeRetour").equals("403")) {
                                Intent intent = new Intent(FicheAnimalActivity.this, LoginActivity.class);
                                intent.putExtra("reconnexion", true);
                                startActivity(intent);
                            }
                        }
                    }
                    else if (resultat.has("error")) {
                        // A single "error" equal to "100" opens the same login screen.
                        String erreur = resultat.optString("error");
                        if (erreur.equals("100")) {
                            Intent intent = new Intent(FicheAnimalActivity.this, LoginActivity.class);
                            intent.putExtra("reconnexion", true);
                            startActivity(intent);
                        }
                    }
                    else layoutChargementPhotos.setVisibility(View.VISIBLE);
                    // After any error the loading panel is hidden and the next tap requests again.
                    layoutChargementPhotos.setVisibility(View.GONE);
                    premiereFoisDown = true;
                }
            }

            if (step == STEP_RECUP_PHOTOS) {

                // Success here also needs a "document" object. Any other reply goes to the error
                // branch.
                if (!resultat.has("errors") && !resultat.has("error") && resultat.has("document")) { // pas d'erreur
                    JSONObject document = resultat.optJSONObject("document");

                    // Content is stored only if the returned id matches the photo that was
                    // requested. On a mismatch the index still moves on, and that photo keeps no
                    // content.
                    if (listePhotos.get(progressionPhoto).getId().equals(document.optString("id"))) {

                        listePhotos.get(progressionPhoto).setContenu(document.optString("contenu"));
                    }

                    progressionPhoto++;
                    recuperePhoto();

                }
                else {
                    // Set when a login screen is opened, so that the fetch loop stops here instead
                    // of asking for the next photo.
                    boolean reconnexion = false;
                    if (resultat.has("errors")) { // erreur
                        JSONArray errors = resultat.optJSONArray("errors");
                        JSONObject error;
                        for (int i = 0; i < errors.length(); i++) {
                            error = errors.optJSONObject(i);
                            if (error != null && error.has("codeRetour") && error.optString("codeRetour").equals("403")) {
                                Intent intent = new Intent(FicheAnimalActivity.this, LoginActivity.class);
                                intent.putExtra("reconnexion", true);
                                startActivity(intent);
                                reconnexion = true;
                            }
                        }
                    }
                    else if (resultat.has("error")) {
                        String erreur = resultat.optString("error");
                        if (erreur.equals("100")) {
                            Intent intent = new Intent(FicheAnimalActivity.this, LoginActivity.class);
                            intent.putExtra("reconnexion", true);
                            startActivity(intent);
                            reconnexion = true;
                        }
                    }
                    // Any other error, or a reply with no "document", skips this photo so the
                    // remaining ones are still fetched.
                    if (!reconnexion) {
                        progressionPhoto++;
                        recuperePhoto();
                    }
                }

                if (listePhotos != null && listePhotos.size() > 0 && progressionPhoto == listePhotos.size()) {

                    listePhotos.removeAll(Collections.singleton(null));

                    PhotoAdapter photoAdapter = new PhotoAdapter(FicheAnimalActivity.this, listePhotos);
                    rvPhotos.setAdapter(photoAdapter);
                }
            }
        }

        /**
         * Walks listePhotos from progressionPhoto. A null entry, or one whose id Cache already
         * reports as a file, is skipped by a recursive call, which adds one stack frame per
         * skipped photo. The first other entry gets a getDocument request, and the method returns
         * to wait for the step 2 reply. For example, with three photos where the first is cached,
         * the second is null and the third is not cached, indices 0 and 1 are skipped, 2 is
         * requested, and the reply moves the index to 3 and ends the walk.
         */
        private void recuperePhoto() {

            Cache cachePhotos = new Cache();

            if (listePhotos != null && progressionPhoto < listePhotos.size() && listePhotos.get(progressionPhoto) == null) {
                progressionPhoto++;
                tvChargementImage.setText("Chargement en cours ... " + progressionPhoto + "/" + listePhotos.size());
                if (listePhotos != null && progressionPhoto < listePhotos.size()) {
                    recuperePhoto();
                    return;
                }
            }
            else {
                if (listePhotos != null && progressionPhoto < listePhotos.size() && !cachePhotos.isFileExist(listePhotos.get(progressionPhoto).getId())) {
                    tvChargementImage.setText("Chargement en cours ... " + progressionPhoto + "/" + listePhotos.size());
                    // Step 2 is registered before each document request. onResultWS handles that
                    // step by storing the content and moving to the next index.
                    Constants.WS_LOGIPOL.setCallback(this, STEP_RECUP_PHOTOS);
                    Constants.WS_LOGIPOL.getDocument(animal.getId(), listePhotos.get(progressionPhoto).getId());
                }
                else {
                    progressionPhoto++;
                    tvChargementImage.setText("Chargement en cours ... " + progressionPhoto + "/" + listePhotos.size());
                    if (listePhotos != null && progressionPhoto < listePhotos.size()) {
                        recuperePhoto();
                        return;
                    }
                }
            }

            // Runs once the index has passed the last photo. Null placeholders are removed so the
            // adapter gets only parsed photos. The loading panel is then hidden and the arrow and
            // panel are updated with the same rule as a tap.
            if (listePhotos != null && listePhotos.size() > 0 && progressionPhoto >= listePhotos.size()) {

                listePhotos.removeAll(Collections.singleton(null));

                PhotoAdapter photoAdapter = new PhotoAdapter(FicheAnimalActivity.this, listePhotos);
                rvPhotos.setAdapter(photoAdapter);

                txtImg.setVisibility(View.GONE);
                layoutChargementPhotos.setVisibility(View.GONE);
                int imageRessource = layoutPhotos.getVisibility() == View.VISIBLE ? R.drawable.scroll_down : R.drawable.scroll_up;
                txtPhotos.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.photo_landscape, 0, imageRessource , 0);
                V5Toolkit.expand(layoutPhotos, 200);
            }
        }
    }
}
