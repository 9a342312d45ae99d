/*
 * Displays a patrol's houses in a RecyclerView: position 0 is a header with a map button and each
 * later position binds one Habitation card. From a card the user records a passage or an event.
 * Online, the JSON goes to Constants.WS_LOGIPOL with an inner callback that updates the card when
 * the answer arrives. Offline, the JSON is written to a file in Constants.DIR_OFFLINE and the card
 * and stored patrol list are updated at once. Both paths copy the passage time into the matching
 * house of ListesV5.listeFichePatrouille. The shared progressDialog field is opened before a
 * web-service call and dismissed by the callback, and the step handed to setCallback is matched
 * against methode in onResultWS.
 */
package com.telroren.logipol.android.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.telroren.logipol.android.activites.FicheHabitationActivity;
import com.telroren.logipol.android.activites.LoginActivity;
import com.telroren.logipol.android.activites.MapActivity;
import com.telroren.logipol.android.activites.PrendrePhotoActivity;
import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.Autorisations;
import com.telroren.logipol.android.objets.FichePatrouille;
import com.telroren.logipol.android.objets.Habitation;
import com.telroren.logipol.android.traitement.OperationsListes;
import com.telroren.logipol.android.util.AppelGps;
import com.telroren.logipol.android.util.Connectivity;
import com.telroren.logipol.android.util.FileUtil;
import com.telroren.logipol.android.util.GenereGeoJSON;
import com.telroren.logipol.android.util.ListesV5;
import com.telroren.logipol.android.util.ReconnaissanceVoixUtils;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.android.util.WSCallback;
import com.telroren.logipol.android.util.objets.Item;
import com.telroren.logipol.mobile.R;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Item positions are shifted by one because of the header: getItemCount adds one and
 * onBindViewHolder reads listeHabitations at position minus one. The filter only hides cards; the
 * list and the count stay unchanged, so hidden houses still take a position.
 */
public class HabitationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final String TAG = "V5_HABITATION_ADAPTER";

	/**
	 * Stored as the caller's own list; this adapter reads it and updates dates on its houses but
	 * never adds or removes entries.
	 */
	List<Habitation> listeHabitations;
	Activity activity;
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;
	/**
	 * Shared by all cards: the latest web-service call stores its dialog here, and onResultWS
	 * dismisses whichever dialog the field holds when the answer arrives.
	 */
	ProgressDialog progressDialog;
	/**
	 * Filter chosen by the caller; when null, every card is shown, as with _TOUT_ and _GEO_.
	 */
	Item filtre;

	/**
	 * One instance is built per bind, tied to the card and house it was made for; it receives the
	 * web-service answer for a passage or an event and updates that card and the shared patrol
	 * list.
	 */
	private class HabitationAdapterCallBackInterne implements WSCallback {
		HabitationViewHolder habitationVH;
		Habitation habitation;
		/**
		 * Passed to setCallback alongside this callback and compared with methode in onResultWS to
		 * tell a passage answer from an event answer.
		 */
		private final int STEP_PASSAGE = 3;
		private final int STEP_EVENEMENT = 4;
		// Set when the event itself gave the house its passage time.
		boolean passageParEvenement;

		HabitationAdapterCallBackInterne(HabitationViewHolder v, Habitation habitationParam) {
			habitationVH = v;
			habitation = habitationParam;
		}

		@Override
		public void onResultWS(int methode, JSONObject retour) {
			// The answer is logged with an indent of three spaces; a formatting failure is only
			// printed and processing goes on.
			try {
				Log.d(TAG, "onResultWS " + methode + ": " + retour.toString(3));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Passage answer: success is the absence of both the "errors" and "error" keys. The
			// date was already set on the house before the call, so on success the card only has
			// to display it.
			if (methode == STEP_PASSAGE) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				if (!retour.has("errors") && !retour.has("error")) {
					V5Toolkit.afficheTopSnackbar(activity, "Passage enregistré", -1, R.color.colorPrimaryDark);

					String heurePassage = habitation.getDatePassage() != null ? Constants.TIME_FORMAT.format(habitation.getDatePassage()) : "";

					habitationVH.dernierPassageHabitation.setText("Passage à " + heurePassage);
					habitationVH.dernierPassageHabitation.setVisibility(View.VISIBLE);
					habitationVH.photoHabitation.setImageResource(R.drawable.house_vert);
					habitationVH.btnPassageHabitation.setEnabled(false);

					// On sauvegarde l'heure de passage dans la liste des habitations
					for (FichePatrouille fiche : ListesV5.listeFichePatrouille) {
						// The fiche is found by the house's idFichePatrouille, then the house by
						// its id; each break stops at the first match, and nothing changes when no
						// fiche or house matches.
						if (habitation.getIdFichePatrouille().equals(fiche.getId())) {
							for (Habitation h : fiche.getListeHabitations()) {
								if (h.getId().equals(habitation.getId())) {
									h.setDatePassage(habitation.getDatePassage());
									break;
								}
							}

							break;
						}
					}

				}
				else {
					// "errors" is an array; each entry whose codeRetour is "403" opens
					// LoginActivity with the reconnexion extra, and entries without that key are
					// skipped.
					if (retour.has("errors")) {
						JSONArray erreurs = retour.optJSONArray("errors");
						for (int i = 0; i < erreurs.length(); i++) {
							JSONObject o = erreurs.optJSONObject(i);
							if (o != null && o.has("codeRetour")) {
								if (o.optString("codeRetour").equals("403")) {
									Intent intent = new Intent(activity, LoginActivity.class);
									intent.putExtra("reconnexion", true);
									activity.startActivity(intent);
								}
							}
						}
						// On supprime l'heure du passage
						habitation.setDatePassage(null);
						V5Toolkit.afficheAlertDialog("Impossible d'enregistrer le passage, veuillez réessayer", activity, R.drawable.error);
					}
					else if (retour.has("error")) {
						// A single "error" value of "100" also sends the user to LoginActivity for
						// reconnection before the failure dialog is shown.
						if (retour.optString("error").equals("100")) {
							Intent intent = new Intent(activity, LoginActivity.class);
							intent.putExtra("reconnexion", true);
							activity.startActivity(intent);
						}
						// On supprime l'heure du passage
						habitation.setDatePassage(null);
						V5Toolkit.afficheAlertDialog("Impossible d'enregistrer le passage, veuillez réessayer", activity, R.drawable.error);
					}
					else {
						// On supprime l'heure du passage
						habitation.setDatePassage(null);
						V5Toolkit.afficheAlertDialog("Impossible d'enregistrer le passage", activity, R.drawable.error);
					}
				}
			}

			// Event answer: same success test and login handling as the passage, but on success
			// the event area is also closed and its form reset. On failure the date is cleared
			// only when passageParEvenement shows that the event itself set it.
			if (methode == STEP_EVENEMENT) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				if (!retour.has("errors") && !retour.has("error")) {
					V5Toolkit.afficheTopSnackbar(activity, "Événement enregistré", -1, R.color.colorPrimaryDark);

					String heurePassage = habitation.getDatePassage() != null ? Constants.TIME_FORMAT.format(habitation.getDatePassage()) : "";

					// The label is replaced only while it still holds the bare prefix that
					// onBindViewHolder sets when no passage is recorded, so an earlier passage
					// time already shown on the card is kept.
					if (habitationVH.dernierPassageHabitation.getText().toString().equals("Passage à ")) {
						habitationVH.dernierPassageHabitation.setText("Passage à " + heurePassage);
					}
					habitationVH.dernierPassageHabitation.setVisibility(View.VISIBLE);

					habitationVH.photoHabitation.setImageResource(R.drawable.house_vert);
					habitationVH.btnPassageHabitation.setEnabled(false);

					// Et il faut fermer la zone d'ajout d'évènement et désélectionner les items
					habitationVH.layoutBottomHabitation.setVisibility(View.GONE);
					habitationVH.layoutEvenementHabitation.setVisibility(View.GONE);
					// Clearing the flag keeps the event button's toggle in step, so the next tap
					// opens the area again instead of closing it.
					habitationVH.layoutEvenenementOuvert = false;
					// Selection 0 returns the spinner to the first type of
					// ListesV5.listeTypesEvenement.
					habitationVH.spTypeEvenement.setSelection(0);
					habitationVH.txtDescriptionEvenement.setText("");
					V5Toolkit.hideKeyboardFrom(activity, habitationVH.itemView);

					// On sauvegarde l'heure de passage dans la liste des habitations
					for (FichePatrouille fiche : ListesV5.listeFichePatrouille) {
						if (habitation.getIdFichePatrouille().equals(fiche.getId())) {
							for (Habitation h : fiche.getListeHabitations()) {
								if (h.getId().equals(habitation.getId())) {
									h.setDatePassage(habitation.getDatePassage());
									break;
								}
							}
							break;
						}
					}
				}
				else {
					if (retour.has("errors")) {
						JSONArray erreurs = retour.optJSONArray("errors");
						for (int i = 0; i < erreurs.length(); i++) {
							JSONObject o = erreurs.optJSONObject(i);
							if (o != null && o.has("codeRetour")) {
								if (o.optString("codeRetour").equals("403")) {
									Intent intent = new Intent(activity, LoginActivity.class);
									intent.putExtra("reconnexion", true);
									activity.startActivity(intent);
								}
							}
						}
						V5Toolkit.afficheAlertDialog("Impossible d'enregistrer l'événement, veuillez réessayer", activity, R.drawable.error);
						// On supprime l'heure du passage
						if (passageParEvenement) habitation.setDatePassage(null);
					}

					else if (retour.has("error")) {
						if (retour.optString("error").equals("100")) {
							Intent intent = new Intent(activity, LoginActivity.class);
							intent.putExtra("reconnexion", true);
							activity.startActivity(intent);
						}
						V5Toolkit.afficheAlertDialog("Impossible d'enregistrer l'événement, veuillez réessayer", activity, R.drawable.error);
						// On supprime l'heure du passage
						if (passageParEvenement) habitation.setDatePassage(null);
					}
					else {
						V5Toolkit.afficheAlertDialog("Impossible d'enregistrer l'événement", activity, R.drawable.error);
						// On supprime l'heure du passage
						if (passageParEvenement) habitation.setDatePassage(null);
					}
				}
			}
		}
	}

	/**
	 * Holds the header row inflated from rv_header, which always sits at position 0.
	 */
	private class HeaderViewHolder extends RecyclerView.ViewHolder {
		Button btnExplore;

		public HeaderViewHolder(View itemView) {
			super (itemView);
			btnExplore = (Button) itemView.findViewById(R.id.btn_explore);
		}
	}

	/**
	 * Nothing is filtered out here; filtre is only consulted when each card is bound.
	 */
	public HabitationAdapter(Activity activity, List<Habitation> listeHabitations, Item filtre) {
		this.activity = activity;
		this.listeHabitations = listeHabitations;
		this.filtre = filtre;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// viewType comes from getItemViewType, which yields only TYPE_HEADER or TYPE_ITEM, so the
		// last branch is not reached through this adapter.
		if (viewType == TYPE_ITEM) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_habitation, parent, false);

			return new HabitationViewHolder(v);
		}
		else if (viewType == TYPE_HEADER) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_header, parent, false);

			return new HeaderViewHolder(v);
		}
		else {
			return null;
		}
	}

	/**
	 * Looks up every view of a cardview_habitation card once; layoutEvenenementOuvert records
	 * whether the event area is open so the event button can toggle it.
	 */
	public class HabitationViewHolder extends RecyclerView.ViewHolder {
		CardView cv;
		TextView nomHabitation;
		TextView idHabitation;
		TextView dateDebutHabitation;
		TextView dateFinHabitation;
		TextView adresseHabitation;
		TextView dernierPassageHabitation;
		TextView observationsHabitation;
		CharSequence prefixeObservations;
		Button btnPassageHabitation;
		Button btnEvenementHabitation;
		Button btnPhotoHabitation;
		ImageView photoHabitation;
		RelativeLayout layoutBottomHabitation;
		RelativeLayout layoutEvenementHabitation;
		boolean layoutEvenenementOuvert;

		Spinner spTypeEvenement;
		ProgressBar progressBar;
		EditText txtDescriptionEvenement;
		ImageButton toggleButton;
		Button btnEnregistreEvenement;

		HabitationViewHolder(View itemView) {
			super(itemView);
			cv = (CardView)itemView.findViewById(R.id.cv);
			nomHabitation = (TextView)itemView.findViewById(R.id.nom_habitation);
			idHabitation = (TextView)itemView.findViewById(R.id.id_habitation);
			dateDebutHabitation = (TextView)itemView.findViewById(R.id.date_debut_habitation);
			dateFinHabitation = (TextView)itemView.findViewById(R.id.date_fin_habitation);
			adresseHabitation = (TextView)itemView.findViewById(R.id.adresse_habitation);
			dernierPassageHabitation = (TextView)itemView.findViewById(R.id.date_dernier_passage_habitation);
			observationsHabitation = (TextView)itemView.findViewById(R.id.observations_habitation);
			// Captured before any bind writes to the view; each bind rebuilds the text from this
			// value, so a reused card never stacks the observations of several houses.
			prefixeObservations = observationsHabitation.getText();
			btnPassageHabitation = (Button)itemView.findViewById(R.id.btn_ajoute_passage);
			btnEvenementHabitation = (Button)itemView.findViewById(R.id.btn_ajoute_evenement);
			btnPhotoHabitation = (Button)itemView.findViewById(R.id.btn_ajoute_photo);
			photoHabitation = (ImageView)itemView.findViewById(R.id.photo_habitation);
			layoutBottomHabitation = (RelativeLayout) itemView.findViewById(R.id.layout_bottom_habitation);
			layoutEvenementHabitation = (RelativeLayout) itemView.findViewById(R.id.layout_evenement_habitation);
			layoutEvenenementOuvert = false;

			spTypeEvenement = (Spinner)itemView.findViewById(R.id.spinner_evenement);
			progressBar = (ProgressBar)itemView.findViewById(R.id.progressBar1);
			txtDescriptionEvenement = (EditText)itemView.findViewById(R.id.txt_description_evenement);
			toggleButton = (ImageButton)itemView.findViewById(R.id.toggleButton1);
			btnEnregistreEvenement = (Button)itemView.findViewById(R.id.btn_enregistre_evenement);
		}
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
	}

	/**
	 * Binds either the header or one house card. Every listener is set again on each bind so that
	 * it captures the house now shown. Card state left by a previous house is reset before the
	 * permission check at the end, which can still disable buttons.
	 */
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof HeaderViewHolder) {
			HeaderViewHolder headerVH = (HeaderViewHolder) holder;
			headerVH.btnExplore.setVisibility(View.VISIBLE);
			// The map receives every house in listeHabitations as GeoJSON, including those the
			// filter hides.
			headerVH.btnExplore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Conversion en geoJSON
					GenereGeoJSON genereGeoJSON = new GenereGeoJSON();
					genereGeoJSON.setListeHabitations(listeHabitations);
					JSONObject geoJSONHabitations = genereGeoJSON.getGeoJSONHabitations();

					// A null result from getGeoJSONHabitations means no map can be built; a
					// snackbar reports it and no activity is started.
					if (geoJSONHabitations == null) {
						V5Toolkit.afficheTopSnackbar(activity, "Impossible d'afficher la carte", -1, R.color.rouge);
					}
					else {
						Intent intent = new Intent(activity, MapActivity.class);
						intent.putExtra("geoJSON", geoJSONHabitations.toString());
						activity.startActivity(intent);
					}
				}
			});
		}
		else if (holder instanceof HabitationViewHolder) {
			final HabitationViewHolder habitationVH = (HabitationViewHolder) holder;
			// Card positions start at 1 because of the header: with three houses, positions 1 to 3
			// read indices 0 to 2.
			final Habitation habitation = listeHabitations.get(position - 1);

			// Selon le filtre, on affiche ou pas la carte

			if (filtre != null && !filtre.getId().equals("_TOUT_") && !filtre.getId().equals("_GEO_")) {
				// _NO_VISIT_ and _GEO_NO_VISIT_ keep only houses without a passage time; _VISIT_
				// and _GEO_VISIT_ keep only those with one.
				if (filtre.getId().equals("_NO_VISIT_") || filtre.getId().equals("_GEO_NO_VISIT_")) {
					if (habitation.getDatePassage() != null) {
						habitationVH.cv.setVisibility(View.GONE);
						return;
					}
					else {
						habitationVH.cv.setVisibility(View.VISIBLE);
					}
				}
				else if (filtre.getId().equals("_VISIT_") || filtre.getId().equals("_GEO_VISIT_")) {
					if (habitation.getDatePassage() != null) {
						habitationVH.cv.setVisibility(View.VISIBLE);
					}
					else {
						habitationVH.cv.setVisibility(View.GONE);
						return;
					}
				}
			}
			else {
				habitationVH.cv.setVisibility(View.VISIBLE);
			}

			// ==========================
			// REMPLISSAGE DES CHAMPS
			// ==========================
			String nomHabitation = habitation.getNom();
			String idHabitation = habitation.getId();
			String identifiant = habitation.getIdentifiant();
			// A missing start or end date shows as empty text instead of being passed to the
			// formatter.
			String dateDebut = habitation.getDateDebut() != null ? Constants.DATE_FORMAT.format(habitation.getDateDebut()) : "";
			String dateFin = habitation.getDateFin() != null ? Constants.DATE_FORMAT.format(habitation.getDateFin()) : "";
			String adresse = habitation.getAdresse();
			String datePassage = (habitation.getDatePassage() != null) ? Constants.TIME_FORMAT.format(habitation.getDatePassage()) : "";

			habitationVH.nomHabitation.setText(nomHabitation);
			habitationVH.idHabitation.setText("(" + identifiant + ")");
			habitationVH.dateDebutHabitation.setText(dateDebut);
			habitationVH.dateFinHabitation.setText(dateFin);
			// The address label is the adresse string resource followed by the address, with
			// transformeEnGras applied from index 10 to the end.
			String strAdresse = activity.getString(R.string.adresse) + adresse;
			habitationVH.adresseHabitation.setText(V5Toolkit.transformeEnGras(strAdresse, 10, strAdresse.length()));

			// On met à jour la distance par rapport à notre position actuelle, si le GPS est disponible

			double dist;
			// The distance is computed only when the GPS reports itself available; otherwise dist
			// is -1, which the next test treats as "no distance", as it does NaN.
			if (Constants.gps.estDisponible()) {
				JSONObject positionActuelle = AppelGps.callGPS();
				dist = V5Toolkit.getDistance(positionActuelle, habitation.getGeolocalisation());
			}
			else dist = -1;

			if (dist != -1 && !Double.isNaN(dist)) {
				String strDistance;
				// Values of 1 or more are shown in kilometres rounded to two decimals: 2.3456
				// becomes 234.56, rounds to 235 and displays as 2.35. Smaller values become whole
				// metres: 0.4567 gives 457 mètres.
				if (dist >= 1) {
					double ordreGrandeur = 100.0;
					dist = dist * ordreGrandeur;
					dist = (Math.round(dist) / ordreGrandeur);
					strDistance = dist + " kilomètres";
				}
				else {
					strDistance = Math.round(dist * 1000) + " mètres";
				}
				// The distance line is appended to the text just set, and the same bold range call
				// is applied again to the whole string.
				String str = habitationVH.adresseHabitation.getText() + "\n(" + strDistance + ")";
				habitationVH.adresseHabitation.setText(V5Toolkit.transformeEnGras(str, 10, str.length()));

			}

			// Resetting the label to the bare prefix matters, because the event flows compare it
			// with exactly "Passage à " to decide whether to write a time.
			if (habitation.getDatePassage()==null) {
				habitationVH.dernierPassageHabitation.setVisibility(View.GONE);
				habitationVH.dernierPassageHabitation.setText("Passage à ");
				habitationVH.photoHabitation.setImageResource(R.drawable.house);
				habitationVH.btnPassageHabitation.setEnabled(true);
			}
			else {
				// The text is rewritten only when it does not already end with the formatted time.
				// When the time is null, the label is hidden and reset to the prefix.
				habitationVH.dernierPassageHabitation.setVisibility(View.VISIBLE);
				if (!habitationVH.dernierPassageHabitation.getText().toString().endsWith(datePassage))
					habitationVH.dernierPassageHabitation.setText("Passage à " + datePassage);
				habitationVH.photoHabitation.setImageResource(R.drawable.house_vert);
				habitationVH.btnPassageHabitation.setEnabled(false);
			}

			// Null, empty or whitespace-only observations hide the label.
			if (habitation.getObservations()!= null && !habitation.getObservations().trim().equals("")) {
				habitationVH.observationsHabitation.setVisibility(View.VISIBLE);
				// The observations are appended after the text the view held when the card was created.
				habitationVH.observationsHabitation.setText(habitationVH.prefixeObservations + habitation.getObservations());
				// Each bind installs a new listener whose expanded flag starts false; taps
				// alternate between one line and no line limit.
				habitationVH.observationsHabitation.setOnClickListener(new View.OnClickListener() {
					boolean expanded = false;
					@Override
					public void onClick(View v) {
						if (expanded) {
							habitationVH.observationsHabitation.setMaxLines(1);
							expanded = false;
						}
						else {
							habitationVH.observationsHabitation.setMaxLines(Integer.MAX_VALUE);
							expanded = true;
						}					}
				});
			}
			else {
				habitationVH.observationsHabitation.setVisibility(View.GONE);
			}

			// A fresh callback per bind ties web-service answers to this card and house. Both
			// click handlers below share it, so the passageParEvenement value set by an event is
			// read when that event's answer arrives.
			final HabitationAdapterCallBackInterne habitationCallBackInterne = new HabitationAdapterCallBackInterne(habitationVH, habitation);

			// With no event types, the event button is disabled and an alert is shown; this runs
			// on every card bind, so each bound card can raise it.
			if (ListesV5.listeTypesEvenement != null && ListesV5.listeTypesEvenement.size() > 0) {
				habitationVH.btnEvenementHabitation.setEnabled(true);

				ArrayAdapter<Item> adapterTypeEvenement =
						new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, ListesV5.listeTypesEvenement);

				adapterTypeEvenement.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				habitationVH.spTypeEvenement.setAdapter(adapterTypeEvenement);
			}
			else {
				habitationVH.btnEvenementHabitation.setEnabled(false);
				V5Toolkit.afficheAlertDialog("La liste des types d'événements est vide, veuillez redémarrer l'application pour la récupérer à nouveau", activity, android.R.drawable.ic_dialog_alert);
			}

			// ACTION sur les boutons
			habitationVH.btnPassageHabitation.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					// Only "Oui" records the passage; "Annuler" just closes the dialog.
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle("Confirmation")
								 .setMessage("Enregistrer le passage devant la maison ?")
								 .setCancelable(true)
								 .setPositiveButton("Oui",
										 new DialogInterface.OnClickListener() {
											 public void onClick(DialogInterface dialog,
																					 int id) {
												 // ON ENREGISTRE LE PASSAGE et ON SAUVEGARDE L'HEURE
												 Date maintenant = new Date();
												 // Set before sending so both the callback and the
												 // offline branch can format it; the failed-send and
												 // failed-write paths below reset it to null.
												 habitation.setDatePassage(maintenant);

												 // The payload holds the house's idPassage, this
												 // moment and the current GPS answer.
												 JSONObject object = genereJsonPassage(habitation.getIdPassage(), maintenant, AppelGps.callGPS());
												 try {
													 Log.d(TAG, "onClick: " + object.toString(3));
												 } catch (JSONException e) {
													 e.printStackTrace();
												 }
												 // Et s'il n'y a pas de réseau, on doit créer un fichier sur le device pour plus tard
												 if (Connectivity.isConnected(activity)) {
													 // On affiche la barre de progression
													 progressDialog = V5Toolkit.afficheProgressDialog(activity, "Enregistrement du passage ...");
													 // The callback and its step are registered before
													 // putPassage is called. The progress dialog is
													 // stored in the shared field so that onResultWS can
													 // dismiss it.
													 Constants.WS_LOGIPOL.setCallback(habitationCallBackInterne, habitationCallBackInterne.STEP_PASSAGE);
													 Constants.WS_LOGIPOL.putPassage(object);
												 }
												 else {
													 // On enregistre l'answer dans un fichier
													 try {
														 // Offline passage: the file name is hp followed by
														 // the current millisecond count, with the extension
														 // .hp, inside DIR_OFFLINE.
														 String nomFichier = "hp" + new Date().getTime();
														 // If writing fails, the IOException handler clears
														 // the date and shows an alert; the card and both
														 // lists are updated only after the write succeeded.
														 FileUtil.serializeJSON(new File(Constants.DIR_OFFLINE + "/" + nomFichier + ".hp"), object);
														 V5Toolkit.afficheTopSnackbar(activity, "Passage enregistré", -1, R.color.colorPrimaryDark);

														 String heurePassage = habitation.getDatePassage() != null ? Constants.TIME_FORMAT.format(habitation.getDatePassage()) : "";
														 habitationVH.dernierPassageHabitation.setText("Passage à " + heurePassage);
														 habitationVH.dernierPassageHabitation.setVisibility(View.VISIBLE);
														 habitationVH.photoHabitation.setImageResource(R.drawable.house_vert);
														 habitationVH.btnPassageHabitation.setEnabled(false);

														 // On sauvegarde l'heure de passage dans la liste des habitations
														 for (FichePatrouille fiche : ListesV5.listeFichePatrouille) {
															 if (habitation.getIdFichePatrouille().equals(fiche.getId())) {
																 for (Habitation h : fiche.getListeHabitations()) {
																	 if (h.getId().equals(habitation.getId())) {
																		 h.setDatePassage(habitation.getDatePassage());
																		 break;
																	 }
																 }

																 break;
															 }
														 }

														 // Ici on sauvegarde dans la liste des patrouilles
														 JSONArray tabPatrouilles = OperationsListes.getListe("listePatrouillesV5").optJSONArray("liste");

														 // Also stamps the stored JSON copy of the patrol
														 // list. In the entry whose id is the house's
														 // idFichePatrouille, the otv whose id is the house
														 // id gets heurePassage in DATE_TIME_FORMAT_JSON, and
														 // the whole array is saved back under
														 // listePatrouillesV5.
														 if (tabPatrouilles != null && tabPatrouilles.length() > 0) {
															 for (int i = 0; i < tabPatrouilles.length(); i++) {
																 JSONObject fichePatrouille = tabPatrouilles.optJSONObject(i);
																 if (fichePatrouille != null && fichePatrouille.optString("id", "").equals(habitation.getIdFichePatrouille())) {
																	 // On a trouvé la fiche patrouille
																	 JSONArray tabOtvs = fichePatrouille.optJSONArray("otv");
																	 if (tabOtvs != null && tabOtvs.length() > 0) {
																		 for (int j = 0; j < tabOtvs.length(); j++) {
																			 JSONObject otv = tabOtvs.optJSONObject(j);
																			 if (otv != null && otv.optString("id", "").equals(habitation.getId())) {
																				 // On a trouvé l'otv
																				 try {
																					 // The otv is reached again through tabPatrouilles;
																					 // org.json returns the stored objects, so the change
																					 // lands in the array that saveListe writes.
																					 tabPatrouilles.optJSONObject(i).optJSONArray("otv").optJSONObject(j).put("heurePassage", Constants.DATE_TIME_FORMAT_JSON.format(maintenant));
																					 OperationsListes.saveListe(tabPatrouilles, 0L, "listePatrouillesV5");
																				 } catch (JSONException jsonException) {
																					 jsonException.printStackTrace();
																				 }

																				 break;
																			 }
																		 }

																		 // Stops after the first matching patrol entry that
																		 // has a non-empty otv array, whether or not the
																		 // house was found in it.
																		 break;
																	 }
																 }
															 }
														 }

													 } catch (IOException e) {
														 e.printStackTrace();
														 habitation.setDatePassage(null);
														 V5Toolkit.afficheAlertDialog("Impossible d'enregistrer le passage, veuillez réessayer", activity, R.drawable.error);
													 }
												 }
											 }
										 }).setNegativeButton("Annuler",
										 new DialogInterface.OnClickListener() {
											 @Override
											 public void onClick(
													 DialogInterface dialog,
													 int id) {
												 dialog.dismiss();
											 }
										 }).setIcon(R.drawable.ok_small);

					// The dialog is shown only while the activity is present and not finishing.
					if (activity != null && !activity.isFinishing()) {
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				}
			});

			// A recycled card closes the event area opened for the house it showed before
			habitationVH.layoutBottomHabitation.setVisibility(View.GONE);
			habitationVH.layoutEvenementHabitation.setVisibility(View.GONE);
			habitationVH.layoutEvenenementOuvert = false;
			habitationVH.txtDescriptionEvenement.setText("");

			// Opens or closes the event area and keeps layoutEvenenementOuvert matching what is
			// visible.
			habitationVH.btnEvenementHabitation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!habitationVH.layoutEvenenementOuvert) {
						habitationVH.layoutBottomHabitation.setVisibility(View.VISIBLE);
						habitationVH.layoutEvenementHabitation.setVisibility(View.VISIBLE);
						habitationVH.layoutEvenenementOuvert = true;
					}
					else {
						habitationVH.layoutBottomHabitation.setVisibility(View.GONE);
						habitationVH.layoutEvenementHabitation.setVisibility(View.GONE);
						habitationVH.layoutEvenenementOuvert = false;
					}
				}
			});

			// Created on every bind with this card's description field, toggle button and progress
			// bar.
			ReconnaissanceVoixUtils ev = new ReconnaissanceVoixUtils(activity, habitationVH.txtDescriptionEvenement, habitationVH.toggleButton, habitationVH.progressBar);

			habitationVH.btnEnregistreEvenement.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty or blank description is refused with an error on the field, and no
					// dialog is shown.
					String description = habitationVH.txtDescriptionEvenement.getText().toString().trim();
					if (description.equals("")) {
						habitationVH.txtDescriptionEvenement.setError("Veuillez décrire l'événement");
						habitationVH.txtDescriptionEvenement.requestFocus();
						return;
					}
					else {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setTitle("Confirmation")
								 .setMessage("Enregistrer l'événement ?")
								 .setCancelable(true)
								 .setPositiveButton("Oui",
										 new DialogInterface.OnClickListener() {
											 public void onClick(DialogInterface dialog,
																					 int id) {

												 // ON ENREGISTRE L'EVENEMENT
												 Date maintenant = new Date();
												 // Records whether this event gives the house its
												 // passage time, so a failed send or write undoes
												 // only a date the event set; an existing passage
												 // time is left as it was.
												 habitationCallBackInterne.passageParEvenement = habitation.getDatePassage() == null;
												 if (habitation.getDatePassage() == null) habitation.setDatePassage(maintenant);
												 // The event type is the id of the Item selected in
												 // the spinner; the description is trimmed as in the
												 // empty check.
												 JSONObject json = genereJsonEvenement(habitation.getIdPassage(), maintenant, ((Item)habitationVH.spTypeEvenement.getSelectedItem()).getId(), habitationVH.txtDescriptionEvenement.getText().toString().trim(), AppelGps.callGPS());

												 try {
													 Log.d(TAG, "onClick: " + json.toString(3));
												 } catch (JSONException e) {
													 e.printStackTrace();
												 }
												 // On ajoute l'evenement
												 // Et s'il n'y a pas de réseau, on doit créer un fichier sur le device pour plus tard
												 if (Connectivity.isConnected(activity)) {
													 // On affiche la barre de progression
													 progressDialog = V5Toolkit.afficheProgressDialog(activity, "Enregistrement de l'événement ...");
													 // The event is sent through putPassage like a
													 // passage, and STEP_EVENEMENT routes the answer to
													 // the event branch of onResultWS; the return ends
													 // the click here.
													 Constants.WS_LOGIPOL.setCallback(habitationCallBackInterne, habitationCallBackInterne.STEP_EVENEMENT);
													 Constants.WS_LOGIPOL.putPassage(json);
													 return;
												 }
												 else {
													 // On enregistre l'answer dans un fichier
													 try {
														 // Offline event: the file name is he followed by the
														 // millisecond count, with the extension .he, in the
														 // same directory as passages.
														 String nomFichier = "he" + new Date().getTime();
														 FileUtil.serializeJSON(new File(Constants.DIR_OFFLINE + "/" + nomFichier + ".he"), json);
														 V5Toolkit.afficheTopSnackbar(activity, "Événement enregistré", -1, R.color.colorPrimaryDark);

														 String heurePassage = habitation.getDatePassage() != null ? Constants.TIME_FORMAT.format(habitation.getDatePassage()) : "";

														 // Same rule as in onResultWS: only a label holding
														 // the bare prefix receives the time.
														 if (habitationVH.dernierPassageHabitation.getText().toString().equals("Passage à ")) {
															 habitationVH.dernierPassageHabitation.setText("Passage à " + heurePassage);
														 }
														 habitationVH.dernierPassageHabitation.setVisibility(View.VISIBLE);

														 habitationVH.photoHabitation.setImageResource(R.drawable.house_vert);
														 habitationVH.btnPassageHabitation.setEnabled(false);

														 // Et il faut fermer la zone d'ajout d'évènement et désélectionner les items
														 habitationVH.layoutBottomHabitation.setVisibility(View.GONE);
														 habitationVH.layoutEvenementHabitation.setVisibility(View.GONE);
														 habitationVH.layoutEvenenementOuvert = false;
														 habitationVH.spTypeEvenement.setSelection(0);
														 habitationVH.txtDescriptionEvenement.setText("");
														 V5Toolkit.hideKeyboardFrom(activity, habitationVH.itemView);

														 // On sauvegarde l'heure de passage dans la liste des habitations
														 for (FichePatrouille fiche : ListesV5.listeFichePatrouille) {
															 if (habitation.getIdFichePatrouille().equals(fiche.getId())) {
																 for (Habitation h : fiche.getListeHabitations()) {
																	 if (h.getId().equals(habitation.getId())) {
																		 h.setDatePassage(habitation.getDatePassage());
																		 break;
																	 }
																 }
																 break;
															 }
														 }
													 } catch (IOException e) {
														 e.printStackTrace();
														 // The return skips the stored-list update, so a
														 // failed write leaves that list untouched.
														 if (habitationCallBackInterne.passageParEvenement) habitation.setDatePassage(null);
														 V5Toolkit.afficheAlertDialog("Impossible d'enregistrer l'événement, veuillez réessayer", activity, R.drawable.error);
														 return;
													 }
												 }

												 // As in the passage flow, this update of the stored
												 // list runs only once the offline file is written.
												 // It stamps the otv with the moment of the event.
												 JSONArray tabPatrouilles = OperationsListes.getListe("listePatrouillesV5").optJSONArray("liste");

												 // The patrol entry is matched by idFichePatrouille
												 // and the otv by house id, as in the passage flow,
												 // and the whole array is saved back.
												 if (tabPatrouilles != null && tabPatrouilles.length() > 0) {
													 for (int i = 0; i < tabPatrouilles.length(); i++) {
														 JSONObject fichePatrouille = tabPatrouilles.optJSONObject(i);
														 if (fichePatrouille != null && fichePatrouille.optString("id", "").equals(habitation.getIdFichePatrouille())) {
															 // On a trouvé la fiche patrouille
															 JSONArray tabOtvs = fichePatrouille.optJSONArray("otv");
															 if (tabOtvs != null && tabOtvs.length() > 0) {
																 for (int j = 0; j < tabOtvs.length(); j++) {
																	 JSONObject otv = tabOtvs.optJSONObject(j);
																	 if (otv != null && otv.optString("id", "").equals(habitation.getId())) {
																		 // On a trouvé l'otv
																		 try {
																			 tabPatrouilles.optJSONObject(i).optJSONArray("otv").optJSONObject(j).put("heurePassage", Constants.DATE_TIME_FORMAT_JSON.format(maintenant));
																			 OperationsListes.saveListe(tabPatrouilles, 0L, "listePatrouillesV5");
																		 } catch (JSONException jsonException) {
																			 jsonException.printStackTrace();
																		 }
																		 break;
																	 }
																 }
																 break;
															 }
														 }
													 }
												 }
											 }
										 }).setNegativeButton("Annuler",
										 new DialogInterface.OnClickListener() {
											 @Override
											 public void onClick(
													 DialogInterface dialog,
													 int id) {
												 dialog.dismiss();
											 }
										 }).setIcon(R.drawable.ok_small);

						// As for the passage, the dialog is shown only while the activity is not
						// finishing.
						if (activity != null && !activity.isFinishing()) {

							AlertDialog dialog = builder.create();
							dialog.show();
						}
					}
				}
			});

			habitationVH.btnPhotoHabitation.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The house is passed whole as the "habitation" extra.
					Intent intent = new Intent(activity, PrendrePhotoActivity.class);
					intent.putExtra("habitation",  habitation);
					activity.startActivity(intent);
				}
			});

			// Sur l'ensemble, on ouvre les détails

			habitationVH.cv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, FicheHabitationActivity.class);
					// With FLAG_ACTIVITY_CLEAR_TOP, activities above an existing
					// FicheHabitationActivity in the task are closed before the details open for
					// this house.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("habitation", habitation);
					activity.startActivity(intent);
				}
			});

			// Et enfin on vérifie s'il y a une autorisation à faire les opérations

			if (BlockData.autorisations.getAutorisationOtvPatrouille() <= Autorisations.LECTURE) {
				habitationVH.btnPassageHabitation.setEnabled(false);
				habitationVH.btnEvenementHabitation.setEnabled(false);
				habitationVH.btnPhotoHabitation.setEnabled(false);
				habitationVH.btnPassageHabitation.setTextColor(Color.parseColor("#9f9f9f"));
				habitationVH.btnEvenementHabitation.setTextColor(Color.parseColor("#9f9f9f"));
				habitationVH.btnPhotoHabitation.setTextColor(Color.parseColor("#9f9f9f"));
			}
		}
	}

	@Override
	public int getItemCount() {
		// One extra position for the header, so an empty list still yields 1.
		return listeHabitations.size() + 1;
	}

	/**
	 * Builds the passage payload, putting the Date object itself under datePassage; a
	 * JSONException would leave the object with only the keys added before it.
	 */
	private JSONObject genereJsonPassage (String id, Date datePassage, JSONObject loc) {
		JSONObject json = new JSONObject();

		try {
			json.put("idPassage", id);
			json.put("datePassage", datePassage);
			json.put("location", loc);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * Event payload: the passage fields plus the event type id under "type" and the trimmed
	 * description under "observations".
	 */
	private JSONObject genereJsonEvenement (String id, Date datePassage, String type, String observations, JSONObject loc) {
		JSONObject json = new JSONObject();

		try {
			json.put("idPassage", id);
			json.put("datePassage", datePassage);
			json.put("type", type);
			json.put("observations", observations);
			json.put("location", loc);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	@Override
	public int getItemViewType(int position) {
		if (position == 0) {
			return TYPE_HEADER;
		}
		return TYPE_ITEM;
	}
}
