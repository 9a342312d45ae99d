/*
 * Collects an offender's identity for the report passed in through the launching Intent, checks
 * the form field by field, turns the result into a JSON record and either posts it through the
 * shared web-service client or, with no network, writes it to the offline folder. onCreate wires
 * the views, lists and listeners; the submit button's listener runs the checks top to bottom and
 * stops at the first failure by setting an error on that field and focusing it. A document scan
 * returned through onActivityResult prefills the form and may set a flag. When that flag is set
 * and the server returns an id, TaskTraitementPhoto encodes the picture whose path was given to
 * the scan screen and stores it under that id. CallbackInterne receives the server reply, closes
 * the progress dialog and offers a return to MainActivity or a photo capture.
 */
package com.telroren.logipol.android.activites;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.AdresseReleve;
import com.telroren.logipol.android.objets.Contrevenant;
import com.telroren.logipol.android.objets.Parent;
import com.telroren.logipol.android.objets.PieceIdentite;
import com.telroren.logipol.android.objets.Releve;
import com.telroren.logipol.android.traitement.BaseActivityV5;
import com.telroren.logipol.android.util.AlerteText;
import com.telroren.logipol.android.util.AppelGps;
import com.telroren.logipol.android.util.Connectivity;
import com.telroren.logipol.android.util.ConvertirPhoto;
import com.telroren.logipol.android.util.DateUtil;
import com.telroren.logipol.android.util.DateWatcher;
import com.telroren.logipol.android.util.FileUtil;
import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.android.util.MobileToolkit;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.android.util.WSCallback;
import com.telroren.logipol.android.util.adapters.AutoCompleteItemAdapter;
import com.telroren.logipol.android.util.adapters.AutoCompleteStringAdapter;
import com.telroren.logipol.android.util.objets.Item;
import com.telroren.logipol.android.util.scanPieceIdentite.ocr.CaptureActivity;
import com.telroren.logipol.mobile.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaisieContrevenantActivity extends BaseActivityV5 {


    /**
     * Log tag shared by the development dump of the outgoing JSON, the activity-result trace and
     * the web-service reply trace.
     */
    private static final String TAG = "V5_RELEVE_IDENTITE";

    private Toolbar toolbar;

    private LinearLayout layoutPermis, layoutScanPiece;
    private ScrollView scrollViewIdPersonne;
    private RadioGroup radioGroupIdPersonne, radioGroupIdParent1, radioGroupIdParent2;
    private EditText txtNom, txtPrenom, txtDateNaissance, txtLieuNaissance,
                     txtCPNaissance, txtCodePostal, txtVille, txtRue,
                     txtTel, txtNomParent1, txtPrenomParent1, txtNomParent2,
                     txtPrenomParent2, txtNbRue, txtNbPiece, txtDatePiece, txtLieuPiece;
    private Button btnValideSaisie, btnScanPI;
    private AutoCompleteTextView autoCompleteTextViewPays, autoTextPaysNaissance, autoTextCategoriePermis,
                                 autoTextPays;
    private Spinner spNaturePiece, spBisTer, spIntituleParent1, spIntituleParent2;
    private CheckBox checkBoxFiliation, checkPiece, checkParent2;

    private RadioButton btnMr, btnMme, btnMrParent1, btnMrParent2, btnMmeParent1, btnMmeParent2;
    /**
     * Filled only by the submit listener after parsing. dateNaissance goes into the Contrevenant
     * and is read back from it to check that the document date is not earlier.
     */
    private Date dateNaissance, datePiece;
    /**
     * Index last chosen in the document-nature spinner, written only by the spinner listener.
     * Position 0 shows the licence-category block and makes the submit listener build a
     * PieceIdentite with a category; any other index uses the constructor without one.
     */
    private int positionSpNature;
    private LinearLayout layoutPiece, layoutFiliation, layoutParent2;
    /**
     * Report received from the launching Intent under the key releve. genereJsonReleve reads its
     * date, motive, natinf, description and control address, so it must be set before the form is
     * submitted.
     */
    private Releve releve;
    /**
     * Shown just before the online post and closed by CallbackInterne when the STEP_RELEVE reply
     * arrives. It is a field because the reply comes through another object.
     */
    private ProgressDialog progressDialog;
    private Item pieceScannee;

    /**
     * Request codes for startActivityForResult. onActivityResult tells the scan result (5) from
     * the photo screen (1) by these values, so they must stay distinct.
     */
    private final int RESULTAT_SCAN_PI = 5;
    private int PRISE_PHOTO = 1;
    /**
     * Set by onActivityResult when the scan returns a photo extra. It is read only when the server
     * confirms the post, where it starts TaskTraitementPhoto with the returned id.
     */
    private boolean doitTraiterPhoto = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated before the findViewById calls below, or each lookup finds
        // nothing.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saisie_contrevenant);

        scrollViewIdPersonne = findViewById(R.id.scrollview_id_personne);
        toolbar = findViewById(com.telroren.logipol.android.R.id.toolbar);
        layoutScanPiece = findViewById(R.id.layout_scan_piece);
        btnScanPI = findViewById(R.id.btn_scan_pi);
        radioGroupIdPersonne = findViewById(R.id.radiogroup_id_personne);
        txtNom = findViewById(R.id.txt_nom);
        txtPrenom = findViewById(R.id.txt_prenom);
        txtDateNaissance = findViewById(R.id.date_naissance);
        txtLieuNaissance = findViewById(R.id.txt_lieu_naissance);
        txtCPNaissance = findViewById(R.id.txt_code_postal_naissance);
        autoTextPaysNaissance = findViewById(R.id.autoCompleteTextViewPaysNaissance);
        checkBoxFiliation = findViewById(R.id.checkbox_filiation);
        btnMr = findViewById(R.id.btn_mr);
        btnMme = findViewById(R.id.btn_mme);
        txtCodePostal = findViewById(R.id.txt_code_postal);
        txtVille = findViewById(R.id.txt_ville_contrevenant);
        txtRue = findViewById(R.id.txt_rue_contrevenant);
        txtNbRue = findViewById(R.id.txt_nb_rue_contrevenant);
        spBisTer = findViewById(R.id.sp_bis_ter);
        autoCompleteTextViewPays = findViewById(R.id.autoCompleteTextViewPays);
        txtTel = findViewById(R.id.txt_tel_contrevenant);
        layoutFiliation = findViewById(R.id.layout_filiation);
        spIntituleParent1 = findViewById(R.id.sp_intitule_parent1);
        txtNomParent1 = findViewById(R.id.txt_nom_parent1);
        txtPrenomParent1 = findViewById(R.id.txt_prenom_parent1);
        radioGroupIdParent1 = findViewById(R.id.radiogroup_id_parent1);
        btnMrParent1 = findViewById(R.id.btn_mr_parent1);
        btnMmeParent1 = findViewById(R.id.btn_mme_parent1);
        spIntituleParent2 = findViewById(R.id.sp_intitule_parent2);
        txtNomParent2 = findViewById(R.id.txt_nom_parent2);
        txtPrenomParent2 = findViewById(R.id.txt_prenom_parent2);
        radioGroupIdParent2 = findViewById(R.id.radiogroup_id_parent2);
        btnMrParent2 = findViewById(R.id.btn_mr_parent2);
        btnMmeParent2 = findViewById(R.id.btn_mme_parent2);
        checkParent2 = findViewById(R.id.checkbox_parent2);
        layoutParent2 = findViewById(R.id.layout_parent2);
        checkPiece = findViewById(R.id.checkbox_piece_identite);
        txtNbPiece = findViewById(R.id.txt_numero_piece);
        txtDatePiece = findViewById(R.id.txt_date_piece_identite);
        txtLieuPiece = findViewById(R.id.txt_lieu_piece);
        autoTextPays = findViewById(R.id.autoCompleteTextViewPaysPiece);
        layoutPiece = findViewById(R.id.layout_piece_identite);
        spNaturePiece = findViewById(R.id.sp_nature_piece);
        layoutPermis = findViewById(R.id.layout_permis);
        autoTextCategoriePermis = findViewById(R.id.autoCompleteTextViewPermis);
        btnValideSaisie = findViewById(R.id.btn_termine_releve);

        // Deserialized report supplied by the caller. It is used only at submission, inside
        // genereJsonReleve.
        releve = (Releve)getIntent().getSerializableExtra("releve");

        // The toolbar becomes the action bar, so the up arrow enabled here reaches
        // onOptionsItemSelected as android.R.id.home.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Each of the nine mandatory identity and address fields gets an AlerteText watcher built
        // with the warning drawable. The optional birth postcode, street number and phone get
        // none.
        txtNom.addTextChangedListener(new AlerteText(SaisieContrevenantActivity.this, txtNom, R.drawable.warning));
        txtPrenom.addTextChangedListener(new AlerteText(SaisieContrevenantActivity.this, txtPrenom, R.drawable.warning));
        txtDateNaissance.addTextChangedListener(new AlerteText(SaisieContrevenantActivity.this, txtDateNaissance, R.drawable.warning));
        txtLieuNaissance.addTextChangedListener(new AlerteText(SaisieContrevenantActivity.this, txtLieuNaissance, R.drawable.warning));
        autoTextPaysNaissance.addTextChangedListener(new AlerteText(SaisieContrevenantActivity.this, autoTextPaysNaissance, R.drawable.warning));
        txtCodePostal.addTextChangedListener(new AlerteText(SaisieContrevenantActivity.this, txtCodePostal, R.drawable.warning));
        txtVille.addTextChangedListener(new AlerteText(SaisieContrevenantActivity.this, txtVille, R.drawable.warning));
        txtRue.addTextChangedListener(new AlerteText(SaisieContrevenantActivity.this, txtRue, R.drawable.warning));
        autoCompleteTextViewPays.addTextChangedListener(new AlerteText(SaisieContrevenantActivity.this, autoCompleteTextViewPays, R.drawable.warning));

        // The birth date field carries two watchers, AlerteText above and DateWatcher here, and
        // both receive every text change.
        txtDateNaissance.addTextChangedListener(new DateWatcher(txtDateNaissance));
        // Each country field gets its own adapter over a new ArrayList copied from
        // ListesV5.listePays, so filtering in one field does not change the shared list or the
        // other fields. Suggestions start after two typed characters. The France preset matches
        // the value the postcode rule at submit tests for.
        AutoCompleteItemAdapter adapter = new AutoCompleteItemAdapter(SaisieContrevenantActivity.this, new ArrayList<Item>(ListesV5.listePays));
        autoCompleteTextViewPays.setAdapter(adapter);
        autoCompleteTextViewPays.setThreshold(2);
        autoCompleteTextViewPays.setText("France");

        AutoCompleteItemAdapter adapterPaysNaissance = new AutoCompleteItemAdapter(SaisieContrevenantActivity.this, new ArrayList<Item>(ListesV5.listePays));
        autoTextPaysNaissance.setAdapter(adapterPaysNaissance);
        autoTextPaysNaissance.setThreshold(2);
        autoTextPaysNaissance.setText("France");

        // Street-number suffix choices. The submit listener turns the entry made of dashes into an
        // empty suffix.
        ArrayAdapter adapterTer = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, ListesV5.listeBisTer);
        adapterTer.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spBisTer.setAdapter(adapterTer);

        txtNomParent1.addTextChangedListener(new AlerteText(SaisieContrevenantActivity.this, txtNomParent1, R.drawable.warning));
        txtPrenomParent1.addTextChangedListener(new AlerteText(SaisieContrevenantActivity.this, txtPrenomParent1, R.drawable.warning));
        txtNomParent2.addTextChangedListener(new AlerteText(SaisieContrevenantActivity.this, txtNomParent2, R.drawable.warning));
        txtPrenomParent2.addTextChangedListener(new AlerteText(SaisieContrevenantActivity.this, txtPrenomParent2, R.drawable.warning));

        // Checked at start so that the second-parent block is on by default. The listener is
        // attached only further down, so this call does not change layoutParent2's visibility.
        checkParent2.setChecked(true);

        txtNbPiece.addTextChangedListener(new AlerteText(SaisieContrevenantActivity.this, txtNbPiece, R.drawable.warning));
        txtDatePiece.addTextChangedListener(new AlerteText(SaisieContrevenantActivity.this, txtDatePiece, R.drawable.warning));
        txtLieuPiece.addTextChangedListener(new AlerteText(SaisieContrevenantActivity.this, txtLieuPiece, R.drawable.warning));
        autoTextPays.addTextChangedListener(new AlerteText(SaisieContrevenantActivity.this, autoTextPays, R.drawable.warning));
        txtDatePiece.addTextChangedListener(new DateWatcher(txtDatePiece));

        layoutScanPiece.setVisibility(View.VISIBLE);

        // The scan screen is given DIR_TEMP/photo_v5.png as its photo name, and
        // TaskTraitementPhoto later reads that exact path, so both places must change together. If
        // the vision detector is not operational, only a red top snackbar is shown.
        btnScanPI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MobileToolkit.isScanVisionOperational(getApplicationContext())) {
                    Intent intent = new Intent(SaisieContrevenantActivity.this, CaptureActivity.class);
                    intent.putExtra("photoName", Constants.DIR_TEMP + "/photo_v5.png");
                    startActivityForResult(intent, RESULTAT_SCAN_PI);
                }
                else {
                    V5Toolkit.afficheTopSnackbar(SaisieContrevenantActivity.this,
                            "Le détecteur n'est pas encore prêt.", -1, R.color.rouge);
                }
            }
        });

        AutoCompleteItemAdapter adapterPays = new AutoCompleteItemAdapter(SaisieContrevenantActivity.this,
                new ArrayList<Item>(ListesV5.listePays));
        autoTextPays.setAdapter(adapterPays);
        autoTextPays.setThreshold(2);
        autoTextPays.setText("France");

        // Licence categories are offered after one typed character. Membership in
        // ListesV5.listeCategoriePermis is enforced at submit only for a licence whose country
        // text is France.
        AutoCompleteStringAdapter adapterPermis = new AutoCompleteStringAdapter(SaisieContrevenantActivity.this,
                new ArrayList<String>(ListesV5.listeCategoriePermis));
        autoTextCategoriePermis.setAdapter(adapterPermis);
        autoTextCategoriePermis.setThreshold(1);

        // The nature spinner holds Item objects. onActivityResult uses their ids, _CNI_ and _PCO_,
        // to pick the matching row after a scan.
        ArrayAdapter<Item> adapterNature = new ArrayAdapter<Item>(SaisieContrevenantActivity.this,
                android.R.layout.simple_spinner_item, ListesV5.listePieces);
        adapterNature.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spNaturePiece.setAdapter(adapterNature);

        // Checking filiation only reveals the parents block. Whether parents are validated and
        // sent is decided at submit from checkBoxFiliation.isChecked().
        checkBoxFiliation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    layoutFiliation.setVisibility(View.VISIBLE);
                }
                else {
                    layoutFiliation.setVisibility(View.GONE);
                }
            }
        });

        // Both parent spinners share one adapter over ListesV5.listeIntitulesFiliation. An item
        // whose id is _RIEN_ is refused at submit.
        ArrayAdapter<Item> adapterIntitules = new ArrayAdapter<>(SaisieContrevenantActivity.this,
                android.R.layout.simple_spinner_item, ListesV5.listeIntitulesFiliation);
        adapterIntitules.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spIntituleParent1.setAdapter(adapterIntitules);
        spIntituleParent2.setAdapter(adapterIntitules);

        checkParent2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    layoutParent2.setVisibility(View.VISIBLE);
                }
                else {
                    layoutParent2.setVisibility(View.GONE);
                }
            }
        });

        // Stores the chosen position in positionSpNature, shows the licence-category block only
        // for position 0, then moves focus to the document number.
        spNaturePiece.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                positionSpNature = position;
                if (position == 0) {
                    layoutPermis.setVisibility(View.VISIBLE);
                } else {
                    layoutPermis.setVisibility(View.GONE);
                }
                txtNbPiece.requestFocus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Focus starts on the surname, which is also the first field the empty-field branch
        // reports.
        txtNom.requestFocus();

        // Showing the block affects layout only; the document is validated and built at submit
        // only while checkPiece is checked. After a scan the box is forced on and disabled, so the
        // document block cannot be turned off.
        checkPiece.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (checkPiece.isChecked()) {
                    layoutPiece.setVisibility(View.VISIBLE);
                    txtNbPiece.requestFocus();
                }
                else {
                    layoutPiece.setVisibility(View.GONE);
                }
            }
        });

        // Runs every check in a fixed order and returns at the first failure, so nothing is sent
        // until all checks pass. The order is civility, birth date, the nine mandatory fields (if
        // one is blank, the final else names it), digits in names and towns, both countries,
        // postcode, phone, then the optional filiation and document blocks, and last the network
        // post or the offline save.
        btnValideSaisie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String prenom, nom, lieuNaissance, rue, codePostal, ville, nomParent1, nomParent2,
                        prenomParent1, prenomParent2, nbPiece, datePieceSaisie, lieuPiece, pays, categoriePermis, paysNaissance;

                // getCheckedRadioButtonId returns -1 when no button is checked. That blocks
                // submission, and fullScroll(FOCUS_UP) brings the top of the form, where the
                // civility buttons are, into view.
                int radioIdPersonne = radioGroupIdPersonne.getCheckedRadioButtonId();

                if (radioIdPersonne ==  -1) {
                    btnMme.setError("Veuillez sélectionner une civilité");
                    radioGroupIdPersonne.requestFocus();
                    scrollViewIdPersonne.fullScroll(ScrollView.FOCUS_UP);
                    return;
                }

                // The letters J, M and A are removed before the length test. For example,
                // 12/MM/AAAA becomes 12// and counts 4 characters, so it is refused as incomplete,
                // while a ten-character value such as 12/03/1985 passes this test.
                String dateNaissanceSansChaineDEntree = txtDateNaissance.getText().toString().trim()
                        .replace("J", "")
                        .replace("M", "")
                        .replace("A", "");

                if (dateNaissanceSansChaineDEntree.length() < 10) {
                    txtDateNaissance.setError("Veuillez renseigner une date complète");
                    txtDateNaissance.requestFocus();
                    return;
                }

                try {
                    // The raw field text is parsed here, not the stripped copy, so the text must
                    // already match Constants.DATE_FORMAT.
                    dateNaissance = Constants.DATE_FORMAT.parse(txtDateNaissance.getText().toString());
                } catch (ParseException pe) {
                    pe.printStackTrace();
                    txtDateNaissance.setError("Impossible de convertir la date");
                    txtDateNaissance.requestFocus();
                    return;
                }

                // The parsed birth date is compared with the device clock at the moment of the
                // click.
                if (dateNaissance.after(new Date())) {
                    txtDateNaissance.setError("La date ne peut être dans le futur");
                    txtDateNaissance.requestFocus();
                    return;
                }

                if (dateNaissance.after(new Date())) {
                    txtDateNaissance.setError("La date ne peut être dans le futur");
                    txtDateNaissance.requestFocus();
                    return;
                }

                // The main path needs all nine mandatory fields to be non-blank after trimming;
                // otherwise the else branch at the end reports the first blank one. The birth
                // postcode, street number, phone and the optional blocks are not part of this
                // test.
                if (!txtPrenom.getText().toString().trim().equals("")
                        && !txtNom.getText().toString().trim().equals("")
                        && !txtLieuNaissance.getText().toString().trim().equals("")
                        && !autoTextPaysNaissance.getText().toString().trim().equals("")
                        && !txtDateNaissance.getText().toString().trim().equals("")
                        && !txtCodePostal.getText().toString().trim().equals("")
                        && !txtVille.getText().toString().trim().equals("")
                        && !txtRue.getText().toString().trim().equals("")
                        && !autoCompleteTextViewPays.getText().toString().trim().equals("")) {

                    // SAISIE DU RELEVE D'IDENTITE

                    if (V5Toolkit.isStringContainsNumber(txtNom.getText().toString().trim())) {
                        // A digit found by V5Toolkit.isStringContainsNumber refuses the value. The
                        // fields are tested in the order surname, first name, birth place and town
                        // of residence, and each test returns at once.
                        txtNom.setError("Le nom ne peut contenir de chiffres");
                        txtNom.requestFocus();
                        return;
                    }

                    if (V5Toolkit.isStringContainsNumber(txtPrenom.getText().toString().trim())) {
                        txtPrenom.setError("Le prénom ne peut contenir de chiffres");
                        txtPrenom.requestFocus();
                        return;
                    }

                    if (V5Toolkit.isStringContainsNumber(txtLieuNaissance.getText().toString().trim())) {
                        txtLieuNaissance.setError("Le nom de la ville ne peut contenir de chiffres");
                        txtLieuNaissance.requestFocus();
                        return;
                    }

                    if (V5Toolkit.isStringContainsNumber(txtVille.getText().toString().trim())) {
                        txtVille.setError("Le nom de la ville ne peut contenir de chiffres");
                        txtVille.requestFocus();
                        return;
                    }

                    // SI PAYS EST BIEN DANS LA LISTE

                    if (!V5Toolkit.listHas(ListesV5.listePays, autoTextPaysNaissance.getText().toString().trim())) {
                        autoTextPaysNaissance.setError("Ce pays n'appartient pas à la liste");
                        autoTextPaysNaissance.requestFocus();
                        return;
                    }
                    // The country is resolved to its list Item so that genereJsonReleve can send
                    // the Item's id rather than the typed text. The membership test above uses the
                    // same trimmed text.
                    Item paysNais = V5Toolkit.getListeItem(ListesV5.listePays, autoTextPaysNaissance.getText().toString().trim());

                    // SI PAYS EST BIEN DANS LA LISTE

                    if (!V5Toolkit.listHas(ListesV5.listePays, autoCompleteTextViewPays.getText().toString().trim())) {
                        autoCompleteTextViewPays.setError("Ce pays n'appartient pas à la liste");
                        autoCompleteTextViewPays.requestFocus();
                        return;
                    }
                    Item paysContrevenant = V5Toolkit.getListeItem(ListesV5.listePays, autoCompleteTextViewPays.getText().toString().trim());

                    // VERIFICATION DU CODE POSTAL

                    if (autoCompleteTextViewPays.getText().toString().trim().equalsIgnoreCase("France")
                            && txtCodePostal.getText().toString().trim().length() != 5) {
                        // For France, compared case-insensitively, the postcode must be exactly
                        // five characters and, by the next test, numeric. So 75001 passes while
                        // 7500 or 75O01 fail. For any other country the postcode is free text.
                        txtCodePostal.setError("Veuillez renseigner un code postal valide");
                        txtCodePostal.requestFocus();
                        return;
                    }

                    if (autoCompleteTextViewPays.getText().toString().trim().equalsIgnoreCase("France")
                            && !V5Toolkit.isStringNumeric(txtCodePostal.getText().toString().trim())) {
                        txtCodePostal.setError("Veuillez renseigner un code postal valide");
                        txtCodePostal.requestFocus();
                        return;
                    }

                    // VERIFICATION DE LA LONGUEUR ET DU FORMAT DU TELEPHONE

                    if ((!txtTel.getText().toString().trim().equals("") && !V5Toolkit.checkTel(txtTel.getText().toString().trim()))
                            || !txtTel.getText().toString().trim().equals("") && txtTel.getText().toString().trim().replace("+", "").length() >= 15) {
                        // The phone is optional, and empty text skips both tests. Otherwise it
                        // must pass V5Toolkit.checkTel and have fewer than 15 characters once the
                        // plus signs are removed. For example, +33612345678 becomes 33612345678,
                        // which is 11 characters and accepted.
                        txtTel.setError("Veuillez renseigner un numéro de téléphone valide");
                        txtTel.requestFocus();
                        return;
                    }

                    // SI TOUS LES CHAMPS OBLIGATOIRES SONT OK ET CONFORMES, ON CREE LE CONTREVENANT

                    String civilite = radioIdPersonne == R.id.btn_mr ? "_MR_" : radioIdPersonne == R.id.btn_mme ? "_MME_" : "";

                    // The line above maps the checked button id to the codes _MR_ or _MME_. The
                    // dashed suffix entry stands for no suffix and is stored as an empty string.
                    String bisTer = !spBisTer.getSelectedItem().toString().equals("---------------") ? spBisTer.getSelectedItem().toString() : "";

                    // The offender is built from the trimmed texts, the parsed birth date and the
                    // two resolved country Items. The birth postcode may be empty, and
                    // genereJsonReleve then leaves out cpNaissance.
                    Contrevenant contrevenant = new Contrevenant(civilite, txtPrenom.getText().toString().trim(),
                            txtNom.getText().toString().trim(), dateNaissance, txtLieuNaissance.getText().toString().trim(),
                            txtCPNaissance.getText().toString().trim(), paysNais, txtRue.getText().toString().trim(),
                            txtCodePostal.getText().toString().trim(), txtVille.getText().toString().trim(),
                            txtNbRue.getText().toString().trim(), bisTer, paysContrevenant, txtTel.getText().toString().trim());

                    // FILIATION

                    List<Parent> listeParent = null;

                    // listeParent stays null when filiation is unchecked, and no filiation object
                    // is written. When it is checked, parent 1 is validated and added first, and
                    // parent 2 is added only if its box is checked, so list indexes 0 and 1 become
                    // parent1 and parent2 in the JSON.
                    if (checkBoxFiliation.isChecked()) {
                        int radioIdParent1 = radioGroupIdParent1.getCheckedRadioButtonId();

                        // A missing parent civility puts the error on the Mme button without
                        // moving focus or scrolling.
                        if (radioIdParent1 == -1) {
                            btnMmeParent1.setError("Veuillez sélectionner une civilité");
                            return;
                        }

                        // An intitule whose id is _RIEN_ is refused. The spinner's displayed row
                        // is relabelled and recoloured to flag it; only that TextView changes, not
                        // the adapter item.
                        if(((Item) spIntituleParent1.getSelectedItem()).getId().equals("_RIEN_")) {
                            TextView errorText = (TextView)spIntituleParent1.getSelectedView();
                            errorText.setError("");
                            errorText.setTextColor(-65536);//just to highlight that this is an error
                            errorText.setText("> Sélectionner <");
                            return;
                        }

                        // Entered when either parent name is blank. The first name is reported
                        // before the surname, and each case returns.
                        if ((txtPrenomParent1.getText().toString().trim().equals("")
                                || txtNomParent1.getText().toString().trim().equals(""))) {
                            prenomParent1 = txtPrenomParent1.getText().toString().trim();
                            nomParent1 = txtNomParent1.getText().toString().trim();
                            if (TextUtils.isEmpty(prenomParent1)) {
                                txtPrenomParent1.setError("Veuillez renseigner le prénom");
                                txtPrenomParent1.requestFocus();
                                return;
                            } else if (TextUtils.isEmpty(nomParent1)) {
                                txtNomParent1.setError("Veuillez renseigner le nom");
                                txtNomParent1.requestFocus();
                                return;
                            }
                        }

                        if (V5Toolkit.isStringContainsNumber(txtPrenomParent1.getText().toString().trim())) {
                            txtPrenomParent1.setError("Le prénom ne peut contenir de chiffres");
                            txtPrenomParent1.requestFocus();
                            return;
                        }

                        if (V5Toolkit.isStringContainsNumber(txtNomParent1.getText().toString().trim())) {
                            txtNomParent1.setError("Le nom ne peut contenir de chiffres");
                            txtNomParent1.requestFocus();
                            return;
                        }

                        // Parent 1 civility uses the same _MR_ and _MME_ codes as the offender.
                        String civiliteParent1 = radioIdParent1 == R.id.btn_mr_parent1 ? "_MR_" : radioIdParent1 == R.id.btn_mme_parent1 ? "_MME_" : "";
                        listeParent = new ArrayList<>();
                        listeParent.add(new Parent(civiliteParent1, ((Item) spIntituleParent1.getSelectedItem()).getId(), txtPrenomParent1.getText().toString().trim(),
                                txtNomParent1.getText().toString().trim()));

                        // The second parent repeats the parent 1 checks on its own widgets. It is
                        // skipped entirely when checkParent2 is cleared, even if its fields hold
                        // text.
                        if (checkParent2.isChecked() == true) {
                            int radioIdParent2 = radioGroupIdParent2.getCheckedRadioButtonId();

                            if (radioIdParent2 == -1) {
                                btnMmeParent2.setError("Veuillez sélectionner une civilité");
                                return;
                            }

                            if(((Item) spIntituleParent2.getSelectedItem()).getId().equals("_RIEN_")) {
                                TextView errorText = (TextView)spIntituleParent2.getSelectedView();
                                errorText.setError("");
                                errorText.setTextColor(-65536);//just to highlight that this is an error
                                errorText.setText("> Sélectionner <");
                                return;
                            }

                            if ((txtPrenomParent2.getText().toString().trim().equals("")
                                    || txtNomParent2.getText().toString().trim().equals(""))) {
                                prenomParent2 = txtPrenomParent2.getText().toString().trim();
                                if (TextUtils.isEmpty(prenomParent2)) {
                                    txtPrenomParent2.setError("Veuillez renseigner le prénom");
                                    txtPrenomParent2.requestFocus();
                                    return;
                                }
                                nomParent2 = txtNomParent2.getText().toString().trim();
                                if (TextUtils.isEmpty(nomParent2)) {
                                    txtNomParent2.setError("Veuillez renseigner le nom");
                                    txtNomParent2.requestFocus();
                                    return;
                                }
                            }

                            if (V5Toolkit.isStringContainsNumber(txtPrenomParent2.getText().toString().trim())) {
                                txtPrenomParent2.setError("Le prénom ne peut contenir de chiffres");
                                txtPrenomParent2.requestFocus();
                                return;
                            }

                            if (V5Toolkit.isStringContainsNumber(txtNomParent2.getText().toString().trim())) {
                                txtNomParent2.setError("Le nom ne peut contenir de chiffres");
                                txtNomParent2.requestFocus();
                                return;
                            }

                            // Parent 2 civility falls back to parent 1's code when neither of its
                            // own button ids matches.
                            String civiliteParent2 = radioIdParent2 == R.id.btn_mr_parent2 ? "_MR_" : radioIdParent2 == R.id.btn_mme_parent2 ? "_MME_" : civiliteParent1;
                            listeParent.add(new Parent(civiliteParent2, ((Item) spIntituleParent2.getSelectedItem()).getId(), txtPrenomParent2.getText().toString().trim(),
                                    txtNomParent2.getText().toString().trim()));
                        }
                    }

                    // PIECES

                    PieceIdentite pieceIdentite = null;

                    // When checkPiece is unchecked, pieceIdentite stays null and no pieceIdentite
                    // object is written.
                    if (checkPiece.isChecked()) {
                        if (txtNbPiece.getText().toString().trim().equals("")
                                || txtDatePiece.getText().toString().trim().equals("")
                                || txtLieuPiece.getText().toString().trim().equals("")
                                || autoTextPays.getText().toString().trim().equals("")) {

                            // Entered when any of the four document fields is blank after
                            // trimming. The first empty one is named in the order number, date,
                            // place, country, and the branch always ends by returning.
                            nbPiece = txtNbPiece.getText().toString();
                            datePieceSaisie = txtDatePiece.getText().toString();
                            lieuPiece = txtLieuPiece.getText().toString();
                            pays = autoTextPays.getText().toString();

                            if (TextUtils.isEmpty(nbPiece)) {
                                txtNbPiece.setError("Veuillez renseigner le numéro de la pièce");
                                txtNbPiece.requestFocus();
                                return;
                            } else if (TextUtils.isEmpty(datePieceSaisie)) {
                                txtDatePiece.setError("Veuillez renseigner la date d'obtention de la pièce");
                                txtDatePiece.requestFocus();
                                return;
                            } else if (TextUtils.isEmpty(lieuPiece)) {
                                txtLieuPiece.setError("Veuillez renseigner le lieu d'obtention de la pièce");
                                txtLieuPiece.requestFocus();
                                return;
                            } else if (TextUtils.isEmpty(pays)) {
                                autoTextPays.setError("Veuillez renseigner le pays de la pièce");
                                autoTextPays.requestFocus();
                            }
                            return;
                        }   else {

                            // The issuing place follows the same no-digit rule as the other town
                            // names.
                            if (V5Toolkit.isStringContainsNumber(txtLieuPiece.getText().toString().trim())) {
                                txtLieuPiece.setError("Le nom de la ville ne peut contenir de chiffres");
                                txtLieuPiece.requestFocus();
                                return;
                            }

                            // Same completeness rule as the birth date: J, M and A are removed,
                            // and fewer than ten remaining characters is refused.
                            String dateSansChaineDEntree = txtDatePiece.getText().toString().trim()
                                    .replace("J", "")
                                    .replace("M", "")
                                    .replace("A", "");

                            if (dateSansChaineDEntree.length() < 10) {
                                txtDatePiece.setError("Veuillez renseigner une date complète");
                                txtDatePiece.requestFocus();
                                return;
                            }

                            // SI PAYS EST BIEN DANS LA LISTE

                            if (!V5Toolkit.listHas(ListesV5.listePays, autoTextPays.getText().toString().trim().toLowerCase())) {
                                autoTextPays.setError("Ce pays n'appartient pas à la liste");
                                autoTextPays.requestFocus();
                                return;
                            }
                            // The document country is resolved to its list Item so that its id can
                            // be sent as paysDelivrance.
                            Item paysPiece = V5Toolkit.getListeItem(ListesV5.listePays, autoTextPays.getText().toString().trim());

                            // LA DATE DE DELIVRANCE NE PEUT ETRE ANTERIEURE AU DATE DE NAISSANCE ET NE PEUT ETRE DANS LE FUTUR

                            try {
                                // As for the birth date, a parse failure here stops submission
                                // with an error on the field.
                                datePiece = Constants.DATE_FORMAT.parse(txtDatePiece.getText().toString());
                            } catch (ParseException pe) {
                                pe.printStackTrace();
                                txtDatePiece.setError("Impossible de convertir la date");
                                txtDatePiece.requestFocus();
                                return;
                            }

                            // The issue date must lie between the offender's birth date and now.
                            // An issue date equal to the birth date passes, because before() is
                            // strict.
                            if (datePiece.before(contrevenant.getDateNaissance())) {
                                txtDatePiece.setError("La date est antérieure à la date de naissance du contrevenant");
                                txtDatePiece.requestFocus();
                                return;
                            }

                            if (datePiece.after(new Date())) {
                                txtDatePiece.setError("La date ne peut être dans le futur");
                                txtDatePiece.requestFocus();
                                return;
                            }

                            // The selected nature Item, later sent by its id as nature.
                            Item nature = (Item) spNaturePiece.getSelectedItem();

                            // For position 0, a non-empty category must be an exact entry of
                            // ListesV5.listeCategoriePermis, checked only when the document
                            // country text is exactly France (case-sensitive). An empty category
                            // is allowed and stored as null.
                            if (positionSpNature == 0) {

                                if ((autoTextPays.getText().toString().trim().equals("France")) && !autoTextCategoriePermis.getText().toString().trim().equals("")
                                        && !ListesV5.listeCategoriePermis.contains(autoTextCategoriePermis.getText().toString())) {
                                    autoTextCategoriePermis.setError("La catégorie de permis renseignée n'appartient pas à la liste");
                                    autoTextCategoriePermis.requestFocus();
                                    return;
                                }

                                categoriePermis = !autoTextCategoriePermis.getText().toString().trim().equals("") ? autoTextCategoriePermis.getText().toString().trim() : null;
                                pieceIdentite = new PieceIdentite(nature, categoriePermis, txtNbPiece.getText().toString().trim(), datePiece,
                                        txtLieuPiece.getText().toString().trim(), paysPiece);

                            } else {
                                // Any other nature uses the constructor without a licence
                                // category.
                                pieceIdentite = new PieceIdentite(nature, txtNbPiece.getText().toString().trim(), datePiece,
                                        txtLieuPiece.getText().toString().trim(), paysPiece);
                            }
                        }
                    }

                    // The JSON is built once and then used either for the network post or for the
                    // offline file.
                    JSONObject releveJson = genereJsonReleve(contrevenant, listeParent, pieceIdentite);

                    // Development builds log the record with a three-space indent. toString(3)
                    // declares JSONException, hence the local catch.
                    if (Constants.EN_DEV) {
                        try {
                            Log.d(TAG, "onClick: " + releveJson.toString(3));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // setCallback must come before putReleve so that the reply reaches this
                    // CallbackInterne with STEP_RELEVE. The progress dialog stays up until that
                    // callback closes it.
                    if (Connectivity.isConnected(SaisieContrevenantActivity.this)) {
                        progressDialog = V5Toolkit.afficheProgressDialog(SaisieContrevenantActivity.this, "Envoi du recueil ...");
                        CallbackInterne callbackInterne = new CallbackInterne();
                        Constants.WS_LOGIPOL.setCallback(callbackInterne, callbackInterne.STEP_RELEVE);
                        Constants.WS_LOGIPOL.putReleve(releveJson);
                    }
                    else {
                        try {
                            // The offline id is ri followed by the current millisecond count, and
                            // the file is that id plus .ri in DIR_OFFLINE.
                            final String idReleve = "ri" + new Date().getTime();
                            FileUtil.serializeJSON(new File(Constants.DIR_OFFLINE + "/" + idReleve + ".ri"), releveJson);

                            // The dialog cannot be cancelled. OK returns to MainActivity and
                            // closes this screen. The photo button opens PrendrePhotoActivity with
                            // the offline id under releveOffline, and its return is handled as
                            // PRISE_PHOTO in onActivityResult.
                            AlertDialog.Builder builder = new AlertDialog.Builder(SaisieContrevenantActivity.this);
                            builder.setTitle("Recueil sauvegardé")
                                    .setIcon(ContextCompat.getDrawable(SaisieContrevenantActivity.this, R.drawable.ok_small))
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(SaisieContrevenantActivity.this, MainActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    })
                                    .setNeutralButton("Ajouter une photo", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(SaisieContrevenantActivity.this, PrendrePhotoActivity.class);
                                            intent.putExtra("releveOffline", idReleve);
                                            startActivityForResult(intent, PRISE_PHOTO);
                                        }
                                    });
                            // Si l'activite est toujours active, on affiche la boite de dialogue
                            if (!isFinishing()) {
                                builder.create().show();
                            }
                        }   catch (IOException ioexception) {
                            // On a write failure the form stays filled, so the user can submit
                            // again.
                            ioexception.printStackTrace();
                            V5Toolkit.afficheAlertDialog("Impossible d'enregistrer le recueil, veuillez réessayer", SaisieContrevenantActivity.this, R.drawable.error);
                        }
                    }
                }

                else {
                    // un champ obligatoire est vide : on signale le premier

                    prenom = txtPrenom.getText().toString().trim();
                    // Reached only when a mandatory field is blank. The fields are tested in the
                    // order surname, first name, birth date, birth place, birth country, street,
                    // postcode, town, country, and only the first blank one gets an error.
                    nom = txtNom.getText().toString().trim();
                    dateNaissanceSansChaineDEntree = txtDateNaissance.getText().toString().trim();
                    lieuNaissance = txtLieuNaissance.getText().toString().trim();
                    paysNaissance = autoTextPaysNaissance.getText().toString().trim();
                    codePostal = txtCodePostal.getText().toString().trim();
                    ville = txtVille.getText().toString().trim();
                    rue = txtRue.getText().toString().trim();
                    pays = autoCompleteTextViewPays.getText().toString().trim();

                    if (TextUtils.isEmpty(nom)) {
                        txtNom.setError("Veuillez renseigner le nom");
                        txtNom.requestFocus();
                        return;
                    } else if (TextUtils.isEmpty(prenom)) {
                        txtPrenom.setError("Veuillez renseigner le prénom");
                        txtPrenom.requestFocus();
                        return;
                    }  else if (TextUtils.isEmpty(dateNaissanceSansChaineDEntree)) {
                        txtDateNaissance.setError("Veuillez renseigner la date de naissance");
                        txtDateNaissance.requestFocus();
                        return;
                    }  else if (TextUtils.isEmpty(lieuNaissance)) {
                        txtLieuNaissance.setError("Veuillez renseigner le lieu de naissance");
                        txtLieuNaissance.requestFocus();
                        return;
                    } else if (TextUtils.isEmpty(paysNaissance)) {
                        autoTextPaysNaissance.setError("Veuillez renseigner le pays de naissance");
                        autoTextPaysNaissance.requestFocus();
                        return;
                    } else if (TextUtils.isEmpty(rue)) {
                        txtRue.setError("Veuillez renseigner le libellé de la voie de résidence");
                        txtRue.requestFocus();
                        return;
                    } else if(TextUtils.isEmpty(codePostal)) {
                        txtCodePostal.setError("Veuillez renseigner le code postal de la ville de résidence");
                        txtCodePostal.requestFocus();
                        return;
                    } else if (TextUtils.isEmpty(ville)) {
                        txtVille.setError("Veuillez renseigner la ville de résidence");
                        txtVille.requestFocus();
                        return;
                    } else if (TextUtils.isEmpty(pays)) {
                        autoCompleteTextViewPays.setError("Veuillez renseigner le pays");
                        autoCompleteTextViewPays.requestFocus();
                    }
                }
            }

        });
    }


    /**
     * The up arrow arrives as android.R.id.home and closes the screen without saving. The
     * superclass is still called for every item, this one included.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Handles two request codes. After the photo screen, the app always goes to MainActivity.
     * After a successful scan, the JSON in the json extra prefills the form according to its type
     * field.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The photo screen ends the flow for both online and offline records, so its result code
        // is not checked.
        if (requestCode == PRISE_PHOTO) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
        // The trace prints ? when the Intent is null or has no json extra.
        Log.d(TAG, "onActivityResult: " + requestCode + " / " + resultCode +
                " / " + (data != null && data.hasExtra("json") ? data.getStringExtra("json") : "?"));

        if (requestCode == RESULTAT_SCAN_PI) {
            if (resultCode == RESULT_OK) {

                JSONObject jsonObject = null;
                try {
                    // A malformed json string leaves jsonObject null. The prefill is then skipped,
                    // but the form still scrolls to the top and the photo extra is still checked.
                    jsonObject = new JSONObject(data.getStringExtra("json"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (jsonObject != null) {
                    // For a CNI scan, genre M checks Mr and any other value checks Mme. The birth
                    // date is read with the pattern yyMMdd and rewritten in Constants.DATE_FORMAT.
                    // The issue date is cleared, and the document block is forced on and locked.
                    if (jsonObject.optString("type").equals("CNI")) {
                        if (jsonObject.optString("genre").equals("M")) {
                            radioGroupIdPersonne.check(R.id.btn_mr);
                        }
                        else {
                            radioGroupIdPersonne.check(R.id.btn_mme);
                        }
                        txtNom.setText(jsonObject.optString("nom"));
                        txtPrenom.setText(jsonObject.optString("prenom"));
                        txtDateNaissance.setText(Constants.DATE_FORMAT.format(DateUtil.getDateAvecFormat(jsonObject.optString("dateNaissance"), "yyMMdd")));
                        txtDatePiece.setText("");
                        txtNbPiece.setText(jsonObject.optString("idCarte"));
                        checkPiece.setChecked(true);
                        checkPiece.setEnabled(false);
                        // ListesV5.listePieces also backs the nature spinner, so the index of the
                        // _CNI_ entry is its spinner position. If no entry has that id, the
                        // selection is left as it was.
                        for (int i = 0 ; i<ListesV5.listePieces.size() ; i++) {
                            if (ListesV5.listePieces.get(i).getId().equals("_CNI_")) {
                                spNaturePiece.setSelection(i);
                                break;
                            }
                        }
                        // Focus goes to the birth place, the first identity field the scan leaves
                        // empty.
                        txtLieuNaissance.requestFocus();
                    }
                    else if (jsonObject.optString("type").equals("PCO")) {
                        // For a PCO scan, only the surname, document number and issue date
                        // (emissionCarte, pattern yyMMdd) are filled. Civility, first name and
                        // birth date are cleared for manual entry, and focus goes to the first
                        // name.
                        radioGroupIdPersonne.clearCheck();
                        txtNom.setText(jsonObject.optString("nom"));
                        txtPrenom.setText("");
                        txtDateNaissance.setText("");
                        txtDatePiece.setText(Constants.DATE_FORMAT.format(DateUtil.getDateAvecFormat(jsonObject.optString("emissionCarte"), "yyMMdd")));
                        txtNbPiece.setText(jsonObject.optString("idCarte"));
                        checkPiece.setChecked(true);
                        checkPiece.setEnabled(false);
                        for (int i = 0 ; i<ListesV5.listePieces.size() ; i++) {
                            if (ListesV5.listePieces.get(i).getId().equals("_PCO_")) {
                                spNaturePiece.setSelection(i);
                                break;
                            }
                        }
                        txtPrenom.requestFocus();
                    }
                }

                // Both scan types end with the form scrolled back to the top.
                scrollViewIdPersonne.scrollTo(0, 0);

                // une photo a été récupérée : elle sera traitée après l'envoi du recueil
                if (data.hasExtra("photo")) {
                    // Only the flag is stored here; TaskTraitementPhoto later reads the picture
                    // from DIR_TEMP.
                    doitTraiterPhoto = true;
                }
            }
        }
    }


    /**
     * Builds the record from the Releve, the signed-in agent in BlockData, the stored geolocation
     * and the validated form objects. Child objects are attached to their parent before being
     * filled, which works because org.json keeps the reference. Optional parts appear only when
     * present: natinf unless -1, localisation when a geolocation exists, cpNaissance when
     * non-empty, filiation when the list has entries, and pieceIdentite when given and not marked
     * absent.
     */
    private JSONObject genereJsonReleve(Contrevenant in_contrevenant, List<Parent> in_listeParent, PieceIdentite in_pieceIdentite) {
        AdresseReleve adresseReleve = releve.getAdresseReleve();

        JSONObject jsonObjectReleve = new JSONObject();
        try {
            // Every date, including the day-only birth and issue dates, is written with
            // Constants.DATE_TIME_FORMAT_JSON.
            jsonObjectReleve.put("dateSaisie", Constants.DATE_TIME_FORMAT_JSON.format(releve.getDateReleve()));
            jsonObjectReleve.put("agent", BlockData.utilisateur.getIdAgent());
            jsonObjectReleve.put("motif", releve.getMotif());
            // A natinf of -1 leaves the key out of the record.
            if (releve.getNatinf() != -1){
                jsonObjectReleve.put("natinf", releve.getNatinf());
            }
            jsonObjectReleve.put("description", releve.getDescription());

            JSONObject lieuControleJson = new JSONObject();
            jsonObjectReleve.put("lieuControle", lieuControleJson);
            // The control place comes from the Releve's AdresseReleve. Its street and commune
            // objects supply both the ids and the labels.
            lieuControleJson.put("idRue", adresseReleve.getVoie().getId());
            lieuControleJson.put("numero", adresseReleve.getnVoie());
            lieuControleJson.put("voie", adresseReleve.getVoie().getLibelle());
            lieuControleJson.put("bisTer", adresseReleve.getBisTer());
            lieuControleJson.put("complement", adresseReleve.getComplement());
            lieuControleJson.put("codePostal", adresseReleve.getCommune().getCodePostal());
            lieuControleJson.put("commune", adresseReleve.getCommune().getLibelle());
            lieuControleJson.put("idCommune", adresseReleve.getCommune().getId());

            // Coordinates are written only when BlockData.geolocalisation is set at the moment the
            // record is built.
            if (BlockData.geolocalisation != null) {
                JSONObject localisationJson = new JSONObject();
                jsonObjectReleve.put("localisation", localisationJson);
                localisationJson.put("longitude", BlockData.geolocalisation.getLongitudeGps());
                localisationJson.put("latitude", BlockData.geolocalisation.getLatitudeGps());
            }

            JSONObject personneJson = new JSONObject();
            jsonObjectReleve.put("personne", personneJson);
            personneJson.put("civilite", in_contrevenant.getCivilite());
            personneJson.put("nom", in_contrevenant.getNom());
            personneJson.put("prenom", in_contrevenant.getPrenom());
            personneJson.put("dateNaissance", Constants.DATE_TIME_FORMAT_JSON.format(in_contrevenant.getDateNaissance()));
            personneJson.put("lieuNaissance", in_contrevenant.getLieuNaissance());
            if (!in_contrevenant.getCpNaissance().equals("")) {
                personneJson.put("cpNaissance", in_contrevenant.getCpNaissance());
            }
            personneJson.put("paysNaissance", in_contrevenant.getPaysNaissance().getId());
            personneJson.put("telephone", in_contrevenant.getTel());

            JSONObject adresseJson = new JSONObject();
            personneJson.put("adresse", adresseJson);
            adresseJson.put("numero", in_contrevenant.getnVoie());
            adresseJson.put("voie", in_contrevenant.getVoie());
            adresseJson.put("bisTer", in_contrevenant.getBisTer());
            adresseJson.put("codePostal", in_contrevenant.getCodePostal());
            adresseJson.put("commune", in_contrevenant.getCommune());
            adresseJson.put("pays", in_contrevenant.getPays().getId());

            // Parents are written by list position: index 0 as parent1 and index 1, when present,
            // as parent2. Any further entries are not written.
            if (in_listeParent != null && in_listeParent.size() > 0) {
                JSONObject filiationJson = new JSONObject();
                personneJson.put("filiation", filiationJson);

                JSONObject parent1 = new JSONObject();
                filiationJson.put("parent1", parent1);
                parent1.put("qualite", in_listeParent.get(0).getIntitule());
                parent1.put("civilite", in_listeParent.get(0).getCivilite());
                parent1.put("nom", in_listeParent.get(0).getNom());
                parent1.put("prenom", in_listeParent.get(0).getPrenom());

                if (in_listeParent.size() > 1) {
                    JSONObject parent2 = new JSONObject();
                    filiationJson.put("parent2", parent2);
                    parent2.put("qualite", in_listeParent.get(1).getIntitule());
                    parent2.put("civilite", in_listeParent.get(1).getCivilite());
                    parent2.put("nom", in_listeParent.get(1).getNom());
                    parent2.put("prenom", in_listeParent.get(1).getPrenom());
                }
            }

            if (in_pieceIdentite != null && !in_pieceIdentite.isAbsencePieceIdentite()) {
                JSONObject pieceIdentiteJson = new JSONObject();
                personneJson.put("pieceIdentite", pieceIdentiteJson);
                pieceIdentiteJson.put("nature", in_pieceIdentite.getNature().getId());
                // A null categoriePermis leaves the key out, because JSONObject.put with a null
                // value removes the mapping.
                pieceIdentiteJson.put("categoriePermis", in_pieceIdentite.getCategoriePermis());
                pieceIdentiteJson.put("numero", in_pieceIdentite.getNumero());
                pieceIdentiteJson.put("dateDelivrance", Constants.DATE_TIME_FORMAT_JSON.format(in_pieceIdentite.getDateDelivrance()));
                pieceIdentiteJson.put("lieuDelivrance", in_pieceIdentite.getLieuDelivrance());
                pieceIdentiteJson.put("paysDelivrance", in_pieceIdentite.getPaysDelivrance().getId());
            }

        } catch (JSONException jsone) {
            // A JSONException is only printed, and the partly filled object is still returned,
            // then sent or saved.
            jsone.printStackTrace();
        }

        return jsonObjectReleve;
    }


    /**
     * WebServices
     */
    private class CallbackInterne implements WSCallback {

        /**
         * Step id passed to setCallback with this instance. onResultWS acts only on this value and
         * ignores any other step.
         */
        private final int STEP_RELEVE = 1;

        /**
         * Runs after Constants.WS_LOGIPOL.putReleve. A reply with neither an errors key nor an
         * error key is a success and carries the new record id under id. An errors array or an
         * error value leads to a failure alert, after any login redirect.
         */
        @Override
        public void onResultWS(int step, JSONObject result) {
            try {
                // The reply is pretty-printed with a three-space indent for the log before it is
                // examined.
                Log.d(TAG, "onResultWS " + step + ": " + result.toString(3));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            switch (step) {
                case STEP_RELEVE:
                    // The progress dialog opened by the submit listener is closed first, before
                    // any outcome is handled.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    if (!result.has("errors") && !result.has("error")) {
                        // Récup du JSON retourné
                        final String idReleve = result.optString("id");
                        // The scanned picture is processed only on this success path, keyed by the
                        // server id. The offline save path never starts TaskTraitementPhoto.
                        if (doitTraiterPhoto) {
                            new TaskTraitementPhoto(idReleve).execute();
                        }

                        // Same dialog as the offline save, except that the photo screen receives
                        // the server id under releve instead of releveOffline.
                        AlertDialog.Builder builder = new AlertDialog.Builder(SaisieContrevenantActivity.this);
                        builder.setTitle("Recueil envoyé")
                                .setIcon(ContextCompat.getDrawable(SaisieContrevenantActivity.this, R.drawable.ok_small))
                                .setCancelable(false)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(SaisieContrevenantActivity.this, MainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }
                                })
                                .setNeutralButton("Ajouter une photo", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(SaisieContrevenantActivity.this, PrendrePhotoActivity.class);
                                        intent.putExtra("releve", idReleve);
                                        startActivityForResult(intent, PRISE_PHOTO);
                                    }
                                });
                        // Si l'activite est toujours active, on affiche la boite de dialogue
                        if (!isFinishing()) {
                            builder.create().show();
                        }
                    } else if (result.has("errors")) {
                        // Every entry whose codeRetour is 403 opens LoginActivity in reconnexion
                        // mode. Entries that are not objects, or that lack codeRetour, are
                        // skipped, and the failure alert is shown afterwards whatever the codes
                        // were.
                        JSONArray errors = result.optJSONArray("errors");
                        for (int i=0 ; i<errors.length() ; i++) {
                            JSONObject oneError = errors.optJSONObject(i);
                            if (oneError == null || !oneError.has("codeRetour")) {
                                continue;
                            }
                            // code 403 : reconnexion de l'agent
                            if (oneError.optString("codeRetour").equals("403")) {
                                Intent intent = new Intent(SaisieContrevenantActivity.this, LoginActivity.class);
                                intent.putExtra("reconnexion", true);
                                startActivity(intent);
                            }
                        }
                        V5Toolkit.afficheAlertDialog("Impossible d'envoyer le recueil, veuillez réessayer", SaisieContrevenantActivity.this, R.drawable.error);
                    } else if (result.has("error"))  {
                        // A single error value of 100 also sends the agent back to login in
                        // reconnexion mode before the alert.
                        if (result.optString("error").equals("100")) {
                            Intent intent = new Intent(SaisieContrevenantActivity.this, LoginActivity.class);
                            intent.putExtra("reconnexion", true);
                            startActivity(intent);
                        }
                        V5Toolkit.afficheAlertDialog("Impossible d'envoyer le recueil, veuillez réessayer", SaisieContrevenantActivity.this, R.drawable.error);
                    }
                    else {
                        V5Toolkit.afficheAlertDialog("Impossible d'enregistrer le recueil", SaisieContrevenantActivity.this, R.drawable.error);
                    }
                    break;
            }
        }
    }


    /**
     * Tâche de traitement de la photo
     */
    private class TaskTraitementPhoto extends AsyncTask<Void, Void, Void> {

        /**
         * Record id returned by the server. It names the saved file and is stored as idObjet to
         * tie the photo to its record.
         */
        private String idDoc;

        private TaskTraitementPhoto(String in_idDoc) {
            this.idDoc = in_idDoc;
        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * Runs on a worker thread. It converts DIR_TEMP/photo_v5.png into photo_v5_pi.png, encodes
         * that file as text into photo_v5_pi_code.txt, then wraps the text with a name, comment,
         * record id and type in a JSON document saved as DIR_PHOTOS/<id>_pi.photo. Each step reads
         * the file the previous step wrote, so the order matters.
         */
        @Override
        protected Void doInBackground(Void... contexte) {

            // conversion et encodage de la photo
            final ConvertirPhoto convertirPhoto = new ConvertirPhoto();
            // The converted output path is opened again on the next line so it can be encoded.
            convertirPhoto.convertPhoto(new File(Constants.DIR_TEMP + "/photo_v5.png"), new File(Constants.DIR_TEMP + "/photo_v5_pi.png"));
            File photoPi = new File(Constants.DIR_TEMP + "/photo_v5_pi.png");
            File photoPiParPro = new File(Constants.DIR_TEMP + "/photo_v5_pi_code.txt");
            try {
                // The encoded string is written as raw bytes and read back below with
                // FileUtil.getStringFromFile as the document content. An I/O error here is only
                // printed, and the JSON step still runs.
                FileOutputStream fileOutputStream = new FileOutputStream(photoPiParPro);
                String photo = convertirPhoto.encodePhoto(photoPi);
                fileOutputStream.write(photo.getBytes());
                fileOutputStream.close();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }

            try {
                if (idDoc != null) {
                    // Creation objet document
                    final JSONObject docJSON = new JSONObject();
                    // The photo name is the current time in DATE_TIME_FORMAT_SECS, with a photo_
                    // prefix and a .png suffix.
                    final String nomPhoto = "photo_" + Constants.DATE_TIME_FORMAT_SECS.format(new Date()) + ".png";

                    // When the GPS result has no disponible key, its latitude and longitude are
                    // appended to the comment as aux coordonnées : <latitude>, <longitude>.
                    // Otherwise the comment holds only the capture time.
                    final JSONObject gps = AppelGps.callGPS();
                    // commentaire de la photo : date et adresse de la prise de vue
                    String commentaires = "Photo prise le " + Constants.DATE_TIME_FORMAT.format(new Date());
                    // on ajoute la réception du GPS au commentaire
                    if (!gps.has("disponible")) {
                        commentaires += " aux coordonnées : " + gps.optString("latitude") + ", " + gps.optString("longitude");
                    }

                    docJSON.put("nom", nomPhoto);
                    docJSON.put("commentaires", commentaires);
                    docJSON.put("contenu", FileUtil.getStringFromFile(photoPiParPro));
                    docJSON.put("idObjet", idDoc);
                    // typeObjet RELEVE_IDENTITE, together with idObjet, ties the stored document
                    // to the identity record.
                    docJSON.put("typeObjet", "RELEVE_IDENTITE");

                    // Sauvegarde de la photo dans la mémoire du smartphone
                    FileUtil.serializeJSON(new File(Constants.DIR_PHOTOS + "/" + idDoc + "_pi.photo"), docJSON);
                } else {
                    // Worker thread: the toast needs the main looper
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SaisieContrevenantActivity.this, "Impossible de sauvegarder la photo de la pièce d'identité", Toast.LENGTH_SHORT).show();
                        }
                    });
                    finish();
                }
            } catch (JSONException | IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SaisieContrevenantActivity.this, "Impossible de sauvegarder la photo de la pièce d'identité", Toast.LENGTH_SHORT).show();
                    }
                });
                finish();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void resultat) {

        }
    }
}
