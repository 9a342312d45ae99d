/*
 * Lets an agent record an activity and either send it to the Logipol web service or save it as an
 * offline file. On creation it fills the commune, street and duration controls from the shared
 * ListesV5 lists and fills the registre and type spinners from cache or through CallbackInterne.
 * Loading is a chain of web service calls: registres first, then one types request per registre in
 * turn, then rempliSpinners builds the spinners. Each request first sets its step on the shared
 * Constants.WS_LOGIPOL so onResultWS knows which answer it is handling. Saved state is applied
 * later by rempliChamps, once a registre selection has loaded its types.
 */
package com.telroren.logipol.android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telroren.logipol.android.activites.LoginActivity;
import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.Activite;
import com.telroren.logipol.android.objets.AdresseReleve;
import com.telroren.logipol.android.objets.Geolocalisation;
import com.telroren.logipol.android.objets.Registre;
import com.telroren.logipol.android.objets.Ville;
import com.telroren.logipol.android.traitement.OperationsListes;
import com.telroren.logipol.android.util.AppelGps;
import com.telroren.logipol.android.util.Connectivity;
import com.telroren.logipol.android.util.DateUtil;
import com.telroren.logipol.android.util.FileUtil;
import com.telroren.logipol.android.util.GpsListener;
import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.android.util.MobileToolkit;
import com.telroren.logipol.android.util.PresetRadioGroup;
import com.telroren.logipol.android.util.PresetValueButton;
import com.telroren.logipol.android.util.ReconnaissanceVoixUtils;
import com.telroren.logipol.android.util.TimeWatcher;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.android.util.WSCallback;
import com.telroren.logipol.android.util.WsProvisioning;
import com.telroren.logipol.android.util.adapters.AutoCompleteItemAdapter;
import com.telroren.logipol.android.util.objets.Item;
import com.telroren.logipol.mobile.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements GpsListener so that Constants.gps can call changementDisponibilite, which recolours
 * the GPS button when GPS availability changes.
 */
public class ActiviteFragment extends Fragment implements GpsListener {
	// region attributs

	private static final String TAG = "V5_ACTIVITE";

	//Composants graphiques
	private RelativeLayout layout;
	private Spinner spRegistre, spTypeActivite, spCommune;
	private CheckBox checkFinActivite, checkEmplacement;
	private LinearLayout layoutEmplacement;
	private PresetRadioGroup presetRadioGroup;
	private PresetValueButton presetBtnAuto;
	private LinearLayout layoutDuree;
	private EditText etDuree, etObservations;
	private ProgressBar progressBar;

	private ImageButton toggleButton;
	private Button btnGps, btnAjoute;

	// Variables
	private int progressionActivite = 0;
	private ArrayAdapter adapterVillesList, adapterRegistres;
	/**
	 * Collects the type lists per registre id while the STEP_GET_TYPES_ACTIVITES answers arrive;
	 * it becomes ListesV5.hTypesActivites only after every registre has answered.
	 */
	Hashtable<String, List<Item>> hTypesActivite = new Hashtable<>();
	private ProgressDialog progressDialog;
	/**
	 * Value of the checked duration preset; it stays null until a preset is checked, and the add
	 * button refuses to send while it is null.
	 */
	private String checkedValue;
	/**
	 * View id of the checked preset, stored under pDuree and passed back to presetRadioGroup.check
	 * on restore.
	 */
	private int checkedId;
	/**
	 * Restore bundle kept until rempliChamps has applied it; rempliChamps sets it to null once
	 * restoring is finished.
	 */
	private Bundle saved;
	private AutoCompleteTextView txtRueReleve;
	/**
	 * Street name found by the GPS lookup; the commune listener writes it into the street field
	 * once and then clears it.
	 */
	private String newAdresse = null;
	/**
	 * Counts the rempliChamps passes made while the saved bundle is being applied.
	 */
	private int compteurRemplissage = 0;
	/**
	 * Host activity captured in onCreateView; every listener and web service callback below uses
	 * it for dialogs, snackbars and intents.
	 */
	private Activity activity;
	private SwipeRefreshLayout refreshLayout;

	// endregion

	public ActiviteFragment() { }

	/**
	 * Takes no arguments; all state comes from the ListesV5 and Constants singletons and from the
	 * saved bundle.
	 */
	public static ActiviteFragment newInstance() {
		return new ActiviteFragment();
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = inflater.inflate( R.layout.fragment_activite, container, false );
		layout = view.findViewById( R.id.fragment_article_rootview );
		refreshLayout = layout.findViewById( R.id.refresh_layout_activite );
		spRegistre = layout.findViewById( R.id.sp_registre );
		spTypeActivite = layout.findViewById( R.id.sp_type_activite );
		checkFinActivite = layout.findViewById( R.id.check_fin_activite );
		checkEmplacement = layout.findViewById( R.id.check_emplacement_activite );
		layoutEmplacement = layout.findViewById( R.id.layout_emplacement_activite );
		spCommune = layout.findViewById( R.id.spinnerVilles );
		txtRueReleve = layout.findViewById( R.id.autoCompleteTextViewRues );
		presetRadioGroup = layout.findViewById( R.id.preset_radio_group );
		presetBtnAuto = layout.findViewById( R.id.preset_time_btn_auto );
		layoutDuree = layout.findViewById( R.id.layout_duree );
		etDuree = layout.findViewById( R.id.et_duree );
		etObservations = layout.findViewById( R.id.et_observations_activite );
		progressBar = layout.findViewById( R.id.progressBar1 );
		toggleButton = layout.findViewById( R.id.toggleButton1 );
		btnGps = layout.findViewById( R.id.btn_gps );
		btnAjoute = layout.findViewById( R.id.btn_ajoute_activite );

		// Must be set before the listeners are created, because they and CallbackInterne read this
		// field rather than calling getActivity again.
		activity = getActivity();

		// Control générique de l'affichage du clavier
		activity.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );

		// Not applied here, because the registre and type spinners are still empty; rempliChamps
		// applies it after a registre selection has loaded its types.
		this.saved = savedInstanceState;

		new Handler().postDelayed( new Runnable() {
			@Override
			public void run() {
			}
		}, 100 );

		// Pull-to-refresh restarts the whole chain from STEP_GET_REGISTRES; when offline it stops
		// the refresh indicator at once, since no callback will arrive to stop it.
		refreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if ( Connectivity.isConnected( activity ) ) {
					progressDialog = V5Toolkit.afficheProgressDialog( activity, "Chargement des registres d'activité" );

					WSCallback callbackInterne = new CallbackInterne();
					// WS_LOGIPOL is shared, so the callback and step must be set right before each
					// call; the step number picks the branch in onResultWS.
					Constants.WS_LOGIPOL.setCallback( callbackInterne, CallbackInterne.STEP_GET_REGISTRES );
					Constants.WS_LOGIPOL.getRegistresActivites();
				} else {
					V5Toolkit.afficheTopSnackbar( activity, "Aucune connexion internet", -1,
							R.color.rouge );
					refreshLayout.setRefreshing( false );
				}
			}
		} );

		// region Types d'activité
		ArrayAdapter typeActiviteArrayAdapter = new ArrayAdapter<>( activity, android.R.layout.simple_spinner_item,
				ListesV5.listeActivites );
		typeActiviteArrayAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		this.spTypeActivite.setAdapter( typeActiviteArrayAdapter );
		// endregion

		List<Ville> newListeVille = new ArrayList<>( ListesV5.listeVilles );
		// Compares upper-cased labels so that the order ignores case, for example "abbaye" sorts
		// before "Bourg".
		Collections.sort( newListeVille, new Comparator<Ville>() {
			@Override
			public int compare( Ville v1, Ville v2 ) {
				return v1.getLibelle().toUpperCase().compareTo( v2.getLibelle().toUpperCase() );
			}
		} );

		// Placeholder with no id at index 0; the commune listener and the add button treat a null
		// id as no commune chosen.
		Ville villeBase = new Ville( "> Sélectionnez <" );
		newListeVille.add( 0, villeBase );
		adapterVillesList = new ArrayAdapter<>( activity, R.layout.spinner_item_releve, newListeVille );
		adapterVillesList.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		this.spCommune.setAdapter( adapterVillesList );

		// Final copy that the checkbox listener can capture, so every rebuilt adapter shows the
		// same sorted list with the placeholder first.
		final List<Ville> newListeVille2 = new ArrayList<>( newListeVille );

		// Turns the address block on or off and swaps the commune spinner's item layout between
		// the enabled and the disabled style; unticking also clears the typed street.
		checkEmplacement.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged( CompoundButton compoundButton, boolean b ) {
				MobileToolkit.enableViews( layoutEmplacement, b );
				if ( b ) {
					adapterVillesList = new ArrayAdapter<>( activity, R.layout.spinner_item_releve,
							newListeVille2 );
				} else {
					adapterVillesList = new ArrayAdapter<>( activity, R.layout.disabled_spinner_item,
							newListeVille2 );
					txtRueReleve.setText( "" );
				}
				adapterVillesList.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
				spCommune.setAdapter( adapterVillesList );
			}
		} );

		// performClick toggles the box from its layout default and so runs the listener above
		// once, bringing the views and the adapter in line with the new state.
		checkEmplacement.performClick();

		Ville ville = null;
		for ( int k = 0; k < ListesV5.listeVilles.size(); k++ ) {
			ville = ListesV5.listeVilles.get( k );
		}
		List<Item> voies = null;
		if ( ville != null ) {
			voies = ListesV5.hRues.get( ville.getId() );
		}
		// Threshold 2 means street suggestions appear only after two characters are typed.
		AutoCompleteItemAdapter adapterVoies = new AutoCompleteItemAdapter( activity, new ArrayList<>( voies ) );
		txtRueReleve.setAdapter( adapterVoies );
		txtRueReleve.setThreshold( 2 );

		// Each real commune selection rebuilds the street suggestions from ListesV5.hRues for that
		// commune id; selecting the placeholder returns before anything changes.
		this.spCommune.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {
				Ville selectedVille = (Ville) spCommune.getSelectedItem();
				if ( selectedVille.getId() == null ) {
					return;
				}

				txtRueReleve.setText( "" );
				List<Item> rues = ListesV5.hRues.get( selectedVille.getId() );
				AutoCompleteItemAdapter rueArrayAdapter = new AutoCompleteItemAdapter( parent.getContext(),
						new ArrayList<>( rues ) );
				txtRueReleve.setAdapter( rueArrayAdapter );
				txtRueReleve.setThreshold( 2 );
				// A pending GPS street is written after the field is cleared and then reset to
				// null, so later commune changes start with an empty street.
				if ( newAdresse != null ) {
					txtRueReleve.setText( newAdresse );
					newAdresse = null;
				}
			}

			@Override
			public void onNothingSelected( AdapterView<?> parent ) {

			}
		} );

		// Gps si disponible à la page d'accueil on enregistre les coordonnees
		Constants.gps.ajoutListener( this );
		// The same position JSON feeds both branches below, so BlockData.geolocalisation is set
		// whether or not GPS and network are available.
		JSONObject coordonnees = AppelGps.callGPS();
		if ( Constants.gps.estDisponible() && Connectivity.isConnected( activity ) ) {

			//Ajout d'une coordonnees dans le singleton
			BlockData.geolocalisation = new Geolocalisation(
					coordonnees.optString( "latitude" ),
					coordonnees.optString( "longitude" ) );

			new CallbackInterne();

		} else {
			BlockData.geolocalisation = new Geolocalisation(
					coordonnees.optString( "latitude" ),
					coordonnees.optString( "longitude" ) );
		}

		// Registers the listener again, reads a fresh position and, when GPS and network are up,
		// stores it, asks WsProvisioning to turn it into an address (answered at STEP_GPS) and
		// makes sure the address block is enabled.
		btnGps.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View view ) {
				//Vérification d'un change gps
				Constants.gps.ajoutListener( ActiviteFragment.this );
				JSONObject mNewPosition = AppelGps.callGPS();
				if ( Constants.gps.estDisponible() && Connectivity.isConnected( activity ) ) {

					Drawable mBackground = btnGps.getBackground();
					// The recolour edits the first child drawable of the StateListDrawable's
					// constant state, the same change changementDisponibilite makes when GPS
					// becomes available.
					if ( mBackground instanceof StateListDrawable ) {
						StateListDrawable stateListDrawable = (StateListDrawable) mBackground;
						// get a reference to the drawable object
						GradientDrawable gradientDrawableCurrent =
								(GradientDrawable) ( (DrawableContainer.DrawableContainerState)
										stateListDrawable.getConstantState() ).getChildren()[ 0 ];
						gradientDrawableCurrent.setStroke( MobileToolkit.dpToPx( activity, 2 ),
								ContextCompat.getColor( activity, R.color.colorPrimaryDark ) );
						gradientDrawableCurrent.setColor( ContextCompat.getColor( activity, R.color.colorPrimary ) );
					}

					//Ajout d'une coordonnees dans le singleton
					BlockData.geolocalisation = new Geolocalisation( mNewPosition.optString( "latitude" ),
							mNewPosition.optString( "longitude" ) );

					// call ws to get address
					WSCallback callbackInterne = new CallbackInterne();
					// Uses its own WsProvisioning instance rather than the shared WS_LOGIPOL, so
					// this lookup does not replace the step set for a registre or activity
					// request.
					WsProvisioning wsP = new WsProvisioning( activity, callbackInterne, CallbackInterne.STEP_GPS, Constants.CODE_CLIENT );
					wsP.getGps( mNewPosition );

					// Clicks only when unticked, because performClick toggles and would otherwise
					// disable the address fields.
					if ( !checkEmplacement.isChecked() ) {
						checkEmplacement.performClick();
					}
				} else {
					// Aucun réseau GPS disponible Affiche une Snackbar et grise le bouton
					V5Toolkit.afficheTopSnackbar( activity, "GPS ou réseau indisponible", 0,
							R.color.rouge );
					// desable button
					MobileToolkit.boutonNoirEtBlanc( activity, btnGps );
				}

			}
		} );

		etDuree.setText( "0" );

		// Records the chosen preset; "+" shows the custom duration field, focuses it with the
		// cursor at the end and opens the keyboard, and any other value hides it.
		presetRadioGroup.setOnCheckedChangeListener( new PresetRadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged( View group, View checkBox, boolean checked, int id ) {
				checkedValue = ( (PresetValueButton) checkBox ).getValue(); // get selected checkbox value
				checkedId = id;
				if ( checkedValue.equalsIgnoreCase( "+" ) ) {
					layoutDuree.setVisibility( View.VISIBLE );
					etDuree.requestFocus();
					etDuree.setSelection( etDuree.length() );
					InputMethodManager imm = (InputMethodManager) activity
							.getSystemService( Context.INPUT_METHOD_SERVICE );
					imm.showSoftInput( etDuree, InputMethodManager.SHOW_IMPLICIT );

				} else {
					layoutDuree.setVisibility( View.GONE );
				}
			}
		} );
		// Checks the Auto preset at start so the form opens with a duration chosen.
		presetBtnAuto.setChecked( true );

		etDuree.addTextChangedListener( new TimeWatcher( etDuree ) );

		// While a finger is down, the parent is told not to intercept touches so the observations
		// field can scroll its own text; the parent gets them back on ACTION_UP.
		etObservations.setOnTouchListener( new View.OnTouchListener() {

			@Override
			public boolean onTouch( View viewTouch, MotionEvent mEvent ) {
				if ( viewTouch.getId() == R.id.et_observations_activite ) {
					viewTouch.getParent()
							.requestDisallowInterceptTouchEvent( true );
					// Masking with ACTION_MASK drops the pointer index bits, so ACTION_UP is
					// matched whichever pointer the event carries.
					switch ( mEvent.getAction() & MotionEvent.ACTION_MASK ) {
						case MotionEvent.ACTION_UP:
							viewTouch.getParent()
									.requestDisallowInterceptTouchEvent( false );
							break;
					}
				}
				// Returning false leaves the event to the EditText, so typing and cursor placement
				// still work.
				return false;
			}
		} );

		//ReconnaisanceVoix

		ReconnaissanceVoixUtils rv = new ReconnaissanceVoixUtils( activity, etObservations, toggleButton, progressBar );

		//Ajout du Bouton add

		btnAjoute.setOnClickListener( new View.OnClickListener() {
			// Checks run in a fixed order (registres loaded, types loaded, a type chosen, a
			// duration chosen and complete) and each failure stops the click before anything is
			// saved or sent.
			@Override
			public void onClick( View v ) {
				// region Liste registre
				if ( spRegistre.getAdapter() == null || spRegistre.getAdapter().getCount() == 0 ) {
					// The registre adapter is null until rempliSpinners or the STEP_GET_REGISTRES
					// callback has set one.
					V5Toolkit.afficheTopSnackbar(
							activity,
							"Aucun registre, veuillez rafraichir la liste", -1,
							R.color.rouge );
					return;
				}
				// endregion

				// region Liste d'activité
				if ( spTypeActivite.getAdapter().getCount() == 0 ) {
					V5Toolkit.afficheTopSnackbar(
							activity,
							"Aucun type d'activité, veuillez rafraichir la liste", -1,
							R.color.rouge );
					return;
				}
				// With no type selected, the spinner's current view is marked in red with a prompt
				// instead of showing a snackbar.
				if ( spTypeActivite.getSelectedItem() == null ) {
					TextView errorText = (TextView) spTypeActivite.getSelectedView();
					errorText.setError( "" );
					errorText.setTextColor( Color.RED );
					errorText.setText( "> Sélectionner <" );
					return;
				}
				// endregion

				if ( checkedValue == null ) {
					V5Toolkit.afficheTopSnackbar( activity, "Sélectionnez une durée", -1,
							R.color.rouge );
					return;
				}

				// A custom duration needs text in the field; the error is shown on the field and
				// focus is moved there.
				if ( checkedValue.equalsIgnoreCase( "+" )
						&& etDuree.getText().toString().trim().equals( "" ) ) {

					etDuree.setError( "Veuillez renseigner la durée" );
					etDuree.requestFocus();
					return;
				}
				// After the H and M letters are removed, fewer than five remaining characters
				// counts as an incomplete custom duration.
				String strDureeTime = etDuree.getText().toString().trim().replace( "H", "" )
						.replace( "M", "" );

				if ( checkedValue.equalsIgnoreCase( "+" ) && strDureeTime.length() < 5 ) {
					etDuree.setError( "Veuillez renseigner une durée complète" );
					etDuree.requestFocus();
					return;

				}

				// Durée en minutes
				int duree;
				// Maps the preset value to minutes: "1h" gives 60, the numeric presets give their
				// own number, "+" is parsed by DateUtil, and "auto" or any other value gives 0.
				if ( checkedValue.equalsIgnoreCase( "auto" ) ) {
					duree = 0;
				} else if ( checkedValue.equalsIgnoreCase( "5" ) ) {
					duree = 5;
				} else if ( checkedValue.equalsIgnoreCase( "10" ) ) {
					duree = 10;
				} else if ( checkedValue.equalsIgnoreCase( "15" ) ) {
					duree = 15;
				} else if ( checkedValue.equalsIgnoreCase( "30" ) ) {
					duree = 30;
				} else if ( checkedValue.equalsIgnoreCase( "45" ) ) {
					duree = 45;
				} else if ( checkedValue.equalsIgnoreCase( "1h" ) ) {
					duree = 60;
				} else if ( checkedValue.equalsIgnoreCase( "+" ) ) {
					duree = DateUtil.getMinutesForTime( etDuree.getText().toString().trim() );
				} else {
					duree = 0;
				}

				// region Adresse

				// Adresse
				Ville selectedVille = (Ville) spCommune.getSelectedItem(); // get choosen city
				// The placeholder has a null id, so selectedVille becomes null and nothing
				// address-related is kept; a real commune id is stored in Constants.VILLE and
				// saved.
				if ( selectedVille.getId() != null ) {
					Constants.VILLE = selectedVille.getId();
				} else {
					selectedVille = null;
				}
				Constants.savePreferences();

				// Normalised for the contains check: lower case, trimmed, with apostrophes turned
				// into spaces.
				String selectedRue = txtRueReleve.getText().toString().toLowerCase().trim().replace( "'", " " );

				// region Rue
				Item selectedVoie = null;
				if ( selectedVille != null && !selectedRue.equals( "" ) ) {
					// A rough check on the whole street map's text comes first; the loop then
					// keeps only a trimmed, case-sensitive label match in the chosen commune, the
					// last equal entry winning.
					if ( ListesV5.hRues.toString().toLowerCase()
							.contains( txtRueReleve.getText().toString().trim().toLowerCase() )
							|| ListesV5.hRues.toString().replace( "'", " " ).toLowerCase().contains( selectedRue ) ) {
						List<Item> listRues = ListesV5.hRues.get( selectedVille.getId() );
						for ( Item rue : listRues ) {
							if ( rue.getLibelle().equals( txtRueReleve.getText().toString().trim() ) ) {
								selectedVoie = rue;
							}
						}
					}
				}
				// The street is remembered in preferences only when it matched a known street.
				if ( selectedVoie != null ) {
					Constants.RUE = txtRueReleve.getText().toString();
				}
				// The registre id is saved so that rempliSpinners can select the same registre
				// next time.
				Constants.REGISTRE_ACTIVITE = ( (Registre) spRegistre.getSelectedItem() ).getId();
				Constants.savePreferences();

				// endregion

				AdresseReleve adresse = null;
				// The address is attached only when the box is ticked and a real commune is
				// chosen; the street may be null, and then the JSON carries the commune alone.
				if ( checkEmplacement.isChecked() && selectedVille != null ) {
					adresse = new AdresseReleve( selectedVoie, selectedVille );
				}

				Activite activite = new Activite( (Registre) spRegistre.getSelectedItem(),
						(Item) spTypeActivite.getSelectedItem(), checkFinActivite.isChecked(),
						duree, etObservations.getText().toString().trim(),
						adresse );
				JSONObject jActivite = genereJsonActivite( activite );

				// In development builds the payload is logged with an indent of 3.
				if ( Constants.EN_DEV ) {
					try {
						Log.d( TAG, "onClick: Activité : " + jActivite.toString( 3 ) );
					} catch ( JSONException e ) {
						e.printStackTrace();
					}
				}

				// Online, the JSON goes to the shared WS_LOGIPOL and the answer arrives at
				// STEP_ACTIVITE; offline, it is written to a file in DIR_OFFLINE.
				if ( Connectivity.isConnected( activity ) ) {
					progressDialog = V5Toolkit.afficheProgressDialog( activity, "Envoi de l'activité ..." );

					WSCallback callbackInterne = new CallbackInterne();
					Constants.WS_LOGIPOL.setCallback( callbackInterne, CallbackInterne.STEP_ACTIVITE );
					Constants.WS_LOGIPOL.putActivite( jActivite );
				} else {
					// Sauvegarde Offline -----------------------------------------------------------------------
					File file;
					try {
						// The file is named "ac" followed by the current time in epoch
						// milliseconds, with the ".ac" extension.
						String fileName = "ac" + new Date().getTime();
						file = new File( Constants.DIR_OFFLINE + "/" + fileName + ".ac" );
						FileUtil.serializeJSON( file, jActivite );
						AlertDialog.Builder builder = new AlertDialog.Builder( activity );
						builder.setTitle( "Activité enregistrée" )
								.setIcon( ContextCompat.getDrawable( activity, R.drawable.ok_small ) )
								.setCancelable( false )
								.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
									public void onClick( DialogInterface dialog, int id ) {
										afficheAccueil();
									}
								} );
						AlertDialog alert = builder.create();
						// The dialog is not shown while the host activity is finishing.
						if ( !activity.isFinishing() ) {
							alert.show();
						}
					} catch ( IOException e ) {
						e.printStackTrace();
						V5Toolkit.afficheAlertDialog( "Erreur d'enregistrement",
								"Impossible d'enregistrer l'activité", activity,
								R.drawable.error );
					}

				} // endregion

			}
		} );

		// Shown before the branch below; that branch either dismisses it or leaves it to the
		// callback chain.
		this.progressDialog = V5Toolkit.afficheProgressDialog( activity, "Chargement des registres d'activité" );

		// region Chargement des spinners

		if ( V5Toolkit.getTailleListe( ListesV5.listeRegistresActivites ) == 0 ||
				V5Toolkit.getTailleListe( ListesV5.hTypesActivites ) == 0 ) {

			// A fetch happens only when the registre list or the type map is empty; offline, the
			// dialog is simply dismissed and the spinners stay empty.
			if ( Connectivity.isConnected( activity ) ) {
				WSCallback callbackInterne = new CallbackInterne();
				Constants.WS_LOGIPOL.setCallback( callbackInterne, CallbackInterne.STEP_GET_REGISTRES );
				Constants.WS_LOGIPOL.getRegistresActivites();
			} else if ( progressDialog != null && progressDialog.isShowing() ) {
				progressDialog.dismiss();
			}
		} else {
			// Both cached lists exist, so the spinners are filled at once with no network call.
			rempliSpinners();
			if ( progressDialog != null && progressDialog.isShowing() ) {
				progressDialog.dismiss();
			}
		} // endregion

		return view;
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		// The keys stored here are read back by rempliChamps; spinner entries are stored as
		// positions, not ids, so they assume the same list order when restored.
		super.onSaveInstanceState( outState );

		// Spinners
		outState.putInt( "pRegistre", this.spRegistre.getSelectedItemPosition() );
		// The type position is only meaningful under the registre stored just before it, since the
		// type adapter depends on the registre.
		outState.putInt( "pActivite", this.spTypeActivite.getSelectedItemPosition() );

		// Emplacement
		outState.putBoolean( "bEmplacement", checkEmplacement.isChecked() );
		outState.putInt( "pCommune", this.spCommune.getSelectedItemPosition() );
		outState.putString( "strRue", this.txtRueReleve.getText().toString() );

		// Fin / Durée
		outState.putBoolean( "bFin", checkFinActivite.isChecked() );
		// The preset's view id, not its value; checkedValue is set again by the group listener
		// when the id is checked on restore.
		outState.putInt( "pDuree", checkedId );
		outState.putString( "strDuree", this.etDuree.getText().toString() );

		// Exposé
		outState.putString( "strExpose", this.etObservations.getText().toString() );

	}

	// region Methods

	/**
	 * Genere le json à partir de l'activité
	 */
	private JSONObject genereJsonActivite( Activite activiteNew ) {
		// JSONException is caught and printed, so a partly filled object can still be returned and
		// sent.
		JSONObject jActiviteNew = new JSONObject();
		try {
			jActiviteNew.put( "registre", activiteNew.getRegistre().getId() );
			// The timestamp is taken when the JSON is built, so an offline save carries the time
			// it was saved.
			jActiviteNew.put( "date", Constants.DATE_TIME_FORMAT_JSON.format( new Date() ) );
			jActiviteNew.put( "type", activiteNew.getType().getId() );
			jActiviteNew.put( "agent", BlockData.utilisateur.getIdAgent() );
			jActiviteNew.put( "detail", activiteNew.getObservations() );

			// Geolocalisation
			// Recup Gps
			JSONObject gpsInfo = AppelGps.callGPS();
			// GPS is read again here, apart from BlockData.geolocalisation, so the payload has the
			// position at send time.
			jActiviteNew.put( "localisation", gpsInfo );

			// Adresse
			AdresseReleve a = activiteNew.getAdresse();
			// "ville" is written only with a commune, and "rue" only when a street also matched.
			if ( a != null && a.getCommune() != null ) {
				jActiviteNew.put( "ville", a.getCommune().getId() );
				if ( a.getVoie() != null ) {
					jActiviteNew.put( "rue", a.getVoie().getId() );
				}
			}

			// Duration in minutes, 0 for Auto.
			jActiviteNew.put( "duree", activiteNew.getDuree() );
			jActiviteNew.put( "fin", activiteNew.isFin() );

		} catch ( JSONException e ) {
			e.printStackTrace();
		}
		return jActiviteNew;
	}

	/**
	 * Retourne sur l'écran d'accueil
	 */
	private void afficheAccueil() {
		// Hides the keyboard, resets the title and makes the drawer show the home item, as if the
		// user had tapped it.
		V5Toolkit.hideKeyboard( activity );

		// The toolbar may not be in the host layout, hence the null check before setting the
		// title.
		Toolbar toolbar = (Toolbar) activity.findViewById( com.telroren.logipol.android.R.id.toolbar );
		if ( toolbar != null ) {
			toolbar.setTitle( "Logipol V5 - Mobile" );
		}

		// performIdentifierAction runs the menu item's handler; setCheckedItem only highlights it
		// in the drawer.
		BlockData.navigationView.getMenu().performIdentifierAction( R.id.activity_main_drawer_accueil, 0 );
		BlockData.navigationView.setCheckedItem( R.id.activity_main_drawer_accueil );
	}

	/**
	 * Permet de changer le look du bouton selon la disponibilité du GPS
	 */
	@Override
	public void changementDisponibilite( boolean disponible ) {
		// Available GPS gives the coloured stroke and fill; unavailable greys the button through
		// MobileToolkit.
		if ( disponible ) {
			Drawable mBackground = btnGps.getBackground();
			if ( mBackground instanceof StateListDrawable ) {
				StateListDrawable stateListDrawable = (StateListDrawable) mBackground;
				// get a reference to the drawable object
				GradientDrawable gradientDrawableCurrent =
						(GradientDrawable) ( (DrawableContainer.DrawableContainerState)
								stateListDrawable.getConstantState() ).getChildren()[ 0 ];
				gradientDrawableCurrent.setStroke( MobileToolkit.dpToPx( activity, 2 ),
						ContextCompat.getColor( activity, R.color.colorPrimaryDark ) );
				gradientDrawableCurrent.setColor( ContextCompat.getColor( activity, R.color.colorPrimary ) );
			}
		} else {
			MobileToolkit.boutonNoirEtBlanc( activity, btnGps );
		}
	}

	/**
	 * Rempli les spinners contenant la liste des registres
	 */
	private void rempliSpinners() {

		// region Liste de registre

		Collections.sort( ListesV5.listeRegistresActivites, new Comparator<Registre>() {
			// Sorts the shared ListesV5 list in place and ignores case, so the new order also
			// holds for anything else reading that list.
			@Override
			public int compare( Registre r1, Registre r2 ) {
				return r1.getLibelle().toUpperCase().compareTo( r2.getLibelle().toUpperCase() );
			}
		} );

		// The adapter is backed directly by the shared registre list, so spinner positions follow
		// its sorted order.
		adapterRegistres = new ArrayAdapter<>( activity, R.layout.spinner_item_releve, ListesV5.listeRegistresActivites );
		adapterRegistres.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		spRegistre.setAdapter( adapterRegistres );

		// endregion

		Registre registre1 = null;
		for ( int i = 0; i < adapterRegistres.getCount(); i++ ) {
			registre1 = ListesV5.listeRegistresActivites.get( i );
		}

		List<Item> listeTypes = null;

		if ( registre1 != null ) {
			listeTypes = ListesV5.hTypesActivites.get( registre1.getId() );
		}

		// The type adapter is set here only if the map has a list for that registre id; otherwise
		// the type spinner keeps its current adapter.
		if ( listeTypes != null ) {
			// region Types d'activité

			ArrayAdapter<Item> arrayAdapter = new ArrayAdapter<>( activity, R.layout.spinner_item_releve,
					listeTypes );
			spTypeActivite.setAdapter( arrayAdapter );

			// endregion
		}

		// Si on a une reférence au registre en préférence
		if ( Constants.REGISTRE_ACTIVITE != null ) {
			// Selects the first registre whose id equals the one kept in preferences; with no
			// match the selection is left as it is.
			for ( int i = 0; i < adapterRegistres.getCount(); i++ ) {
				Registre registre = (Registre) adapterRegistres.getItem( i );
				if ( registre != null ) {
					if ( Constants.REGISTRE_ACTIVITE.equals( registre.getId() ) ) {
						spRegistre.setSelection( i );
						break;
					}
				}
			}
		}

		// enregistrement du listener sur le spinner
		this.spRegistre.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			// Each registre selection reloads the types for that registre, and on success also
			// runs rempliChamps for any pending restore.
			@Override
			public void onItemSelected( AdapterView<?> parent, View view, int position, long id ) {

				// region Récupération de la liste des types
				spTypeActivite.setSelection( 0 );
				Registre selectedRegistre = (Registre) spRegistre.getSelectedItem();
				List<Item> listeTypesLocal = ListesV5.hTypesActivites.get( selectedRegistre.getId() );

				// A registre with no entry in the type map leaves the type spinner as it was and
				// does not count a restore pass.
				if ( listeTypesLocal != null ) {
					ArrayAdapter arrayAdt = new ArrayAdapter<>( activity, R.layout.spinner_item_releve,
							listeTypesLocal );
					spTypeActivite.setAdapter( arrayAdt );
					compteurRemplissage++;
					rempliChamps();
				}

				// endregion

			}

			@Override
			public void onNothingSelected( AdapterView<?> parent ) {
			}
		} );
		// fin spinner registre
	}

	/**
	 * Rempli tous les champs
	 */
	private void rempliChamps() {
		// Saved state is applied each time a registre selection finds types. The field compteurRemplissage counts
		// those passes, and the bundle is dropped after the second one, or after the first when the
		// saved registre is already selected. Restoring pRegistre fires
		// the registre listener again, which replaces the type adapter, so pActivite has to be
		// applied once more on that second pass.
		if ( saved != null ) {
			if ( saved.containsKey( "pRegistre" ) ) {

				// Spinners
				boolean memeRegistre = spRegistre.getSelectedItemPosition() == saved.getInt( "pRegistre" );
				// Final copy for the delayed runnable, since saved may be set to null before the
				// runnable runs.
				final Bundle etat = saved;
				// Selecting a different registre fires the registre listener again, which replaces
				// the type adapter and calls this method a second time.
				spRegistre.setSelection( saved.getInt( "pRegistre" ) );
				spTypeActivite.setSelection( saved.getInt( "pActivite" ) );

				// Fin
				checkFinActivite.setChecked( saved.getBoolean( "bFin" ) );

				// Emplacement
				spCommune.setSelection( saved.getInt( "pCommune" ) );
				// Only unticks; performClick toggles, so clicking an unticked box would tick it.
				if ( !saved.getBoolean( "bEmplacement" ) ) {
					if ( checkEmplacement.isChecked() ) {
						checkEmplacement.performClick();
					}
				}
				// The street is written after 500 ms so that it lands after the commune listener
				// has cleared the field for the restored commune.
				txtRueReleve.postDelayed( new Runnable() {
					@Override
					public void run() {
						if ( etat != null ) {
							if ( etat.containsKey( "strRue" ) ) {
								txtRueReleve.setText( etat.getString( "strRue", "" ) );
								txtRueReleve.setSelection( txtRueReleve.getText().length() );
							}
						}
					}
				}, 500 );
				// Durée
				presetRadioGroup.check( saved.getInt( "pDuree" ) );
				// Replaces the default "0" with the saved text; the TimeWatcher on the field sees
				// this change.
				etDuree.setText( saved.getString( "strDuree" ) );

				// Exposé
				etObservations.setText( saved.getString( "strExpose" ) );

				if ( compteurRemplissage == 2 || memeRegistre ) {
					compteurRemplissage = 0;
					saved = null;
				}
			}
		}
	}

	// endregion

	/**
	 * Callbacks internes
	 */
	private class CallbackInterne implements WSCallback {

		/**
		 * Step codes: each request sets one on the web service together with this callback, and
		 * onResultWS branches on it; STEP_GPS is used with WsProvisioning.
		 */
		final private static int STEP_GET_REGISTRES = 1;
		final private static int STEP_GET_TYPES_ACTIVITES = 2;
		final private static int STEP_ACTIVITE = 3;
		final private static int STEP_GPS = 4;

		@Override
		public void onResultWS( int step, JSONObject result ) {
			try {
				// Every answer is logged in full; result must not be null, or this line throws.
				Log.d( TAG, "onResultWS: " + result.toString( 3 ) );
			} catch ( JSONException e ) {
				e.printStackTrace();
			}

			// réponse à étape 1
			if ( step == STEP_GET_REGISTRES ) {
				// An answer counts as a success only when it has neither an "errors" nor an
				// "error" key.
				if ( !result.has( "errors" ) && !result.has( "error" ) ) {

					JSONArray archives = result.optJSONArray( "registres" );
					// A missing or empty array shows a snackbar and returns to the home screen
					// instead of starting the types chain.
					if ( archives != null && archives.length() > 0 ) {
						// The shared list is replaced, not cleared, so adapters built on the old
						// list keep their own entries.
						ListesV5.listeRegistresActivites = new ArrayList<>();
						JSONObject archive;
						for ( int i = 0; i < archives.length(); i++ ) {
							archive = archives.optJSONObject( i );
							ListesV5.listeRegistresActivites.add( new Registre( archive ) );
						}

						// Enregistrement de la liste dans un fichier
						OperationsListes.saveListe( archives, 0L, "registresActivitesV5" );

						// Starts the types phase: progressionActivite indexes the registre being
						// asked, and each STEP_GET_TYPES_ACTIVITES answer moves to the next one.
						if ( ListesV5.listeRegistresActivites.size() > 0 ) {
							ArrayAdapter arrayAdapter = new ArrayAdapter<>( activity, android.R.layout.simple_spinner_item,
									ListesV5.listeRegistresActivites );
							arrayAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
							spRegistre.setAdapter( arrayAdapter );
							progressionActivite = 0;
							Constants.WS_LOGIPOL.setCallback( this, STEP_GET_TYPES_ACTIVITES );
							Constants.WS_LOGIPOL.getTypesActivite( ListesV5.listeRegistresActivites.get( progressionActivite ).getId() );
							if ( progressDialog != null && progressDialog.isShowing() ) {
								progressDialog.dismiss();
							}
							// The registres dialog is swapped for one shown until every type
							// answer has arrived.
							progressDialog = V5Toolkit.afficheProgressDialog( activity,
									"Chargement des types d'activité" );

						}
					} else {
						V5Toolkit.afficheTopSnackbar( activity, "La liste de registres est vide", 0,
								R.color.rouge );
						if ( progressDialog != null && progressDialog.isShowing() ) {
							progressDialog.dismiss();
						}
						// retour à l'accueil
						afficheAccueil();
					}

				} else if ( result.has( "errors" ) ) {
					// A codeRetour of "403" opens LoginActivity with reconnexion set; the dialog
					// and refresh indicator are closed inside the loop, and an error dialog
					// follows.
					JSONArray errors = result.optJSONArray( "errors" );
					for ( int i = 0; i < errors.length(); i++ ) {
						JSONObject error = errors.optJSONObject( i );
						if ( error != null
								&& error.has( "codeRetour" ) ) {
							if ( error.optString( "codeRetour" ).equals( "403" ) ) {
								Intent intent = new Intent( activity, LoginActivity.class );
								intent.putExtra( "reconnexion", true );
								activity.startActivity( intent );
							}
						}
						if ( progressDialog != null && progressDialog.isShowing() ) {
							progressDialog.dismiss();
						}
						if ( refreshLayout != null && refreshLayout.isRefreshing() ) {
							refreshLayout.setRefreshing( false );
						}
					}

					V5Toolkit.afficheAlertDialog( "Erreur de connexion", "Veuillez rafraichir la liste", activity );

				} else if ( result.has( "error" ) ) {
					// Error "100" opens the login screen only while the fragment is added, because
					// Fragment.startActivity needs an attached host.
					if ( result.optString( "error" ).equals( "100" ) ) {
						Intent intent = new Intent( activity, LoginActivity.class );
						intent.putExtra( "reconnexion", true );
						if ( isAdded() ) {
							startActivity( intent );
						}
					}
					if ( progressDialog != null && progressDialog.isShowing() ) {
						progressDialog.dismiss();
					}
					if ( refreshLayout != null && refreshLayout.isRefreshing() ) {
						refreshLayout.setRefreshing( false );
					}
					V5Toolkit.afficheAlertDialog( "Erreur de connexion", "Veuillez rafraichir la liste", activity );
				} else {
					V5Toolkit.afficheTopSnackbar( activity, "Erreur de connexion", -1,
							R.color.rouge );
					if ( progressDialog != null && progressDialog.isShowing() ) {
						progressDialog.dismiss();
					}
					if ( refreshLayout != null && refreshLayout.isRefreshing() ) {
						refreshLayout.setRefreshing( false );
					}
					// retour à l'accueil
					afficheAccueil();
				}
			}

			// réponse à étape 2
			if ( step == STEP_GET_TYPES_ACTIVITES ) {
				// Counted before the success check, so a failed answer still moves the chain to
				// the next registre instead of stopping it.
				progressionActivite++;
				if ( !result.has( "errors" ) && !result.has( "error" ) ) {

					// region Liste types
					List<Item> listeTypesActiviteLocal = new ArrayList<>();
					// Keyed by the answer's "registre" field, and put in the map before it is
					// filled; a failed answer adds no entry for its registre.
					hTypesActivite.put( result.optString( "registre" ), listeTypesActiviteLocal );

					String key;
					JSONArray jTypes = result.optJSONArray( "typesActivite" );
					if ( jTypes != null ) {
						JSONObject jsonType;
						for ( int i = 0; i < jTypes.length(); i++ ) {
							jsonType = jTypes.optJSONObject( i );
							if ( jsonType != null ) {
								key = jsonType.optString( "id" );
								// Each type becomes an Item built from the "id" and "libelle"
								// fields; entries that are not objects are skipped.
								Item item = new Item( key,
										jsonType.optString( "libelle" ) );
								listeTypesActiviteLocal.add( item );
							}
						}
					} // endregion

				} else if ( result.has( "errors" ) ) {
					// TODO : afficher les messages
					JSONArray errors = result.optJSONArray( "errors" );
					for ( int i = 0; i < errors.length(); i++ ) {
						JSONObject error = errors.optJSONObject( i );
						if ( error != null ) {
							if ( error.has( "codeRetour" ) ) {
								if ( error.optString( "codeRetour" ).equals( "403" ) ) {
									Intent intent = new Intent( activity, LoginActivity.class );
									intent.putExtra( "reconnexion", true );
									activity.startActivity( intent );
								}
							}
						}
						if ( refreshLayout != null && refreshLayout.isRefreshing() ) {
							refreshLayout.setRefreshing( false );
						}
					}
				} else if ( result.has( "error" ) ) {
					if ( result.optString( "error" ).equals( "100" ) ) {
						Intent intent = new Intent( activity, LoginActivity.class );
						intent.putExtra( "reconnexion", true );
						if ( isAdded() ) {
							startActivity( intent );
						}
					}
					if ( refreshLayout != null && refreshLayout.isRefreshing() ) {
						refreshLayout.setRefreshing( false );
					}
				} else {
					if ( refreshLayout != null && refreshLayout.isRefreshing() ) {
						refreshLayout.setRefreshing( false );
					}
					V5Toolkit.afficheTopSnackbar( activity, "Erreur de connexion", -1,
							R.color.rouge );
				}

				// traitement des appels dans le foreach
				if ( progressionActivite == ListesV5.listeRegistresActivites.size() ) {
					// Reached when the count equals the number of registres: the map is published
					// to ListesV5, saved to a file and rempliSpinners fills the spinners.
					if ( progressDialog != null && progressDialog.isShowing() ) {
						progressDialog.dismiss();
					}
					if ( refreshLayout != null && refreshLayout.isRefreshing() ) {
						refreshLayout.setRefreshing( false );
					}
					// Enregistrement des types en mémoire
					ListesV5.hTypesActivites = hTypesActivite;
					// Enregistrement des types dans un fichier
					OperationsListes.saveListeTypesActivites( ListesV5.hTypesActivites, "typesActivitesV5" );
					// remplissage
					rempliSpinners();
				} else {
					// The callback is set again before each request, since WS_LOGIPOL holds a
					// single callback and step.
					Constants.WS_LOGIPOL.setCallback( this, STEP_GET_TYPES_ACTIVITES );
					Constants.WS_LOGIPOL.getTypesActivite( ListesV5.listeRegistresActivites.get( progressionActivite ).getId() );
				}
			}

			// réponse à étape 3
			if ( step == STEP_ACTIVITE ) {
				// The sending dialog is closed first, whatever the outcome.
				if ( progressDialog != null && progressDialog.isShowing() ) {
					progressDialog.dismiss();
				}

				// On success the confirmation cannot be cancelled; its OK button returns to the
				// home screen.
				if ( !result.has( "errors" ) && !result.has( "error" ) ) {
					AlertDialog.Builder builder = new AlertDialog.Builder( activity );

					builder.setTitle( "Activité envoyée" )
							.setIcon( ContextCompat.getDrawable( activity, R.drawable.ok_small ) )
							.setCancelable( false )
							.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
								public void onClick( DialogInterface dialog, int id ) {
									afficheAccueil();
								}
							} );
					AlertDialog alert = builder.create();
					if ( !activity.isFinishing() ) {
						alert.show();
					}
				} else if ( result.has( "errors" ) ) {

					JSONArray errors = result.optJSONArray( "errors" );
					for ( int i = 0; i < errors.length(); i++ ) {
						JSONObject error = errors.optJSONObject( i );
						if ( error != null ) {
							if ( error.has( "codeRetour" ) ) {
								if ( error.optString( "codeRetour" ).equals( "403" ) ) {
									Intent intent = new Intent( activity, LoginActivity.class );
									intent.putExtra( "reconnexion", true );
									// A "403" codeRetour opens LoginActivity with reconnexion set;
									// here it is started from the fragment with no isAdded check.
									startActivity( intent );
								}
							}
						}
					}
					V5Toolkit.afficheAlertDialog( "Erreur de transfert",
							"Impossible d'envoyer l'activité, veuillez réessayer", activity,
							R.drawable.error );
				} else if ( result.has( "error" ) ) {
					if ( result.optString( "error" ).equals( "100" ) ) {
						Intent intent = new Intent( activity, LoginActivity.class );
						intent.putExtra( "reconnexion", true );
						if ( isAdded() ) {
							startActivity( intent );
						}
					}
					V5Toolkit.afficheAlertDialog( "Erreur de transfert",
							"Impossible d'envoyer l'activité, veuillez réessayer", activity,
							R.drawable.error );
				} else {
					V5Toolkit.afficheAlertDialog( "Impossible d'envoyer l'activité", activity,
							R.drawable.error );
				}
			}

			// réponse à étape GPS
			if ( step == STEP_GPS ) { // recup response
				// Only a successful lookup fills the form; errors are ignored at this step.
				if ( !result.has( "errors" ) && !result.has( "error" ) ) {

					// adresse && commune  recup
					String adress = result.optString( "adresse" );
					String commune = result.optString( "commune" );

					// The address and commune returned by the lookup are kept on the current
					// geolocation when one exists.
					if ( BlockData.geolocalisation != null ) {
						BlockData.geolocalisation.setAdresseGps( adress );
						BlockData.geolocalisation.setCommuneGps( commune );
					}

					// Only index 2 of the extracted parts is used, as the street name.
					String[] strRues = V5Toolkit.extractAdresseFromGps( adress );

					String rueNom = strRues[ 2 ];
					// Kept so that the commune listener, fired by setSelection below, can write
					// the street after clearing the field.
					newAdresse = rueNom;

					if ( rueNom != null ) {

						//	Recup Commune in spinner Combox  for set Commune and rue;
						if ( commune != null ) {
							// Selects the first commune whose label equals the returned name,
							// ignoring case; with no match the current commune stays selected.
							for ( int i = 0; i < adapterVillesList.getCount(); i++ ) {
								Ville ville = (Ville) adapterVillesList.getItem( i );
								if ( ville != null ) {
									if ( commune.equalsIgnoreCase( ville.getLibelle() ) ) {
										spCommune.setSelection( i );
										break;
									}
								}
							}
						}

						Ville villeSelected = (Ville) spCommune.getSelectedItem();
						List<Item> rues = null;
						if ( villeSelected != null && villeSelected.getId() != null ) {
							if ( ListesV5.hRues != null ) {
								rues = ListesV5.hRues.get( villeSelected.getId() );
							}
						}
						// Street suggestions are rebuilt only when the selected commune has a
						// street list.
						if ( rues != null ) {
							rues = new ArrayList<>( rues );
							AutoCompleteItemAdapter rueArrayAdapter = new AutoCompleteItemAdapter( activity, rues );
							txtRueReleve.setAdapter( rueArrayAdapter );
							txtRueReleve.setThreshold( 2 );

							Ville ville = (Ville) spCommune.getSelectedItem();
							List<Item> rues2 = new ArrayList<>( ListesV5.hRues.get( ville.getId() ) );

							// The typographic apostrophe is replaced by a plain ' so the name can
							// match the street labels.
							if ( newAdresse.contains( "’" ) )
								newAdresse = newAdresse.replace( "’", "'" );

							// Sets the first label equal to the name, ignoring case; with no match
							// newAdresse is still pending for the commune listener.
							for ( Item voie : rues2 ) {
								if ( voie.getLibelle().equalsIgnoreCase( newAdresse ) ) {
									txtRueReleve.setText( voie.getLibelle() );
									break;
								}
							}

						}
					} // end if ruenom
				}
			}
		}
	}

}
