/*
 * Records the valve positions of the four wheels of an impounded vehicle. The user turns each
 * valve image by dragging around it and switches it on or off with a short tap near its centre,
 * then types an optional mileage and observations. On validation the negated rotations and enabled
 * flags go into a ReleveValves, which genereJsonValves turns into JSON. After confirmation that
 * JSON is sent through the shared web-service client, whose answer arrives in CallBackInterne, or
 * written to the offline directory when there is no connection. The four RotateListener instances
 * share the activity's touch fields, which each ACTION_DOWN resets.
 */
package com.telroren.logipol.android.activites;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.FicheFourriere;
import com.telroren.logipol.android.objets.ItemValve;
import com.telroren.logipol.android.objets.ReleveValves;
import com.telroren.logipol.android.traitement.BaseActivityV5;
import com.telroren.logipol.android.util.Connectivity;
import com.telroren.logipol.android.util.FileUtil;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.android.util.WSCallback;
import com.telroren.logipol.mobile.R;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReleveValveActivity extends BaseActivityV5 {

	private static final String TAG = "V5_RELEVE_VALVES";
	/**
	 * Time in milliseconds under which a press-and-release counts as a tap rather than a drag.
	 */
	private static final int MAX_CLICK_DURATION = 200;

	private Toolbar toolbar;

	private LinearLayout layoutAVG;
	private ImageView ivValveAVG;

	private LinearLayout layoutARG;
	private ImageView ivValveARG;

	private LinearLayout layoutAVD;
	private ImageView ivValveAVD;

	private LinearLayout layoutARD;
	private ImageView ivValveARD;

	private EditText etKilometrage;
	private EditText etObservations;

	private Button btnValider;

	/**
	 * Position of the last ACTION_DOWN in the touched layout's coordinates, read again on
	 * ACTION_UP and ACTION_MOVE to tell taps and centre presses from rotations.
	 */
	private float pressedX;
	private float pressedY;

	private long startClickTime;

	FicheFourriere ficheFourriere;

	ProgressDialog progressDialog; // ProgressDialog utilisé pendant l'appel au WS

	/**
	 * Image rotation and finger angle captured on ACTION_DOWN; each move applies the finger's
	 * change since then to the captured image rotation.
	 */
	float viewRotation;
	double fingerRotation;
	double newFingerRotation;

	int i = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_releve_valve);

		toolbar = findViewById(com.telroren.logipol.android.R.id.toolbar);

		layoutAVG = findViewById(R.id.layout_avg);
		ivValveAVG = findViewById(R.id.valve_avg);

		layoutARG = findViewById(R.id.layout_arg);
		ivValveARG = findViewById(R.id.valve_arg);

		layoutAVD = findViewById(R.id.layout_avd);
		ivValveAVD = findViewById(R.id.valve_avd);

		layoutARD = findViewById(R.id.layout_ard);
		ivValveARD = findViewById(R.id.valve_ard);

		etKilometrage = findViewById(R.id.et_kilometrage);
		etObservations = findViewById(R.id.et_observations_valves);
		btnValider = findViewById(R.id.btn_ajoute_valves);

		// On attache la toolbar à l'activité
		setSupportActionBar(toolbar);
		// Ajout du bouton retour
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		Intent intent = getIntent();
		if(intent == null || !intent.hasExtra("vehicule")){
			finish();
		}
		ficheFourriere = (FicheFourriere) intent.getSerializableExtra("vehicule");

		// Touches are caught on the whole layout, while the rotation and the enabled state are
		// applied to the image inside it.
		layoutAVG.setOnTouchListener(new RotateListener(ivValveAVG));
		layoutAVD.setOnTouchListener(new RotateListener(ivValveAVD));
		layoutARG.setOnTouchListener(new RotateListener(ivValveARG));
		layoutARD.setOnTouchListener(new RotateListener(ivValveARD));

		btnValider.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String sKm = etKilometrage.getText().toString().trim();
				if(!sKm.equals("") && !V5Toolkit.isStringNumeric(sKm)){
					etKilometrage.setError("Veuillez renseigner un nombre");
					etKilometrage.requestFocus();
					return;
				}
				// An empty field is allowed; -1 marks it as "no mileage" so genereJsonValves
				// leaves "kms" out.
				long kms = -1;
				if(!sKm.equals(""))
					kms = Long.parseLong(sKm);

				// Each ItemValve gets the negated view rotation and the enabled flag, so an image
				// turned 90 degrees is stored as -90.
				ReleveValves releveValves = new ReleveValves(new Date(), kms, etObservations.getText().toString().trim(),
						new ItemValve(corrigeRotation(ivValveAVG.getRotation()), ivValveAVG.isEnabled()),
						new ItemValve(corrigeRotation(ivValveAVD.getRotation()), ivValveAVD.isEnabled()),
						new ItemValve(corrigeRotation(ivValveARG.getRotation()), ivValveARG.isEnabled()),
						new ItemValve(corrigeRotation(ivValveARD.getRotation()), ivValveARD.isEnabled()));

				// Built once before the dialog and captured as final, so both the online and
				// offline branches save the same content, dated at the click.
				final JSONObject jReleveValves = genereJsonValves(releveValves);

				if(Constants.EN_DEV){
					try { Log.d(TAG, "onClick: "+jReleveValves.toString(3) ); }
					catch (JSONException e) { e.printStackTrace(); }
				}

				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ReleveValveActivity.this);
				alertBuilder.setTitle("Confirmation")
						.setMessage("Enregistrer le relevé de valves ?")
						.setCancelable(true)
						.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// The callback is registered before putValves so the answer
								// reaches CallBackInterne under STEP_RELEVE_VALVES.
								if (Connectivity.isConnected(ReleveValveActivity.this)) {
									CallBackInterne callback = new CallBackInterne();
									progressDialog = V5Toolkit.afficheProgressDialog(ReleveValveActivity.this, "Enregistrement du relevé de valves ...");
									Constants.WS_LOGIPOL.setCallback(callback, callback.STEP_RELEVE_VALVES);
									Constants.WS_LOGIPOL.putValves(jReleveValves);

								} else {
									try {
										// Offline records are named from the current time in
										// milliseconds with the .rv extension inside
										// Constants.DIR_OFFLINE.
										String fileName = "rv" + new Date().getTime();
										File fileRelevesValves = new File(Constants.DIR_OFFLINE + "/"+ fileName +".rv");
										FileUtil.serializeJSON(fileRelevesValves, jReleveValves);
										Toast.makeText(ReleveValveActivity.this, "Relevé de valves enregistré", Toast.LENGTH_SHORT).show();
										finish();
									} catch (IOException e) {
										e.printStackTrace();
										V5Toolkit.afficheAlertDialog("Impossible d'enregistrer le relevé de valves, veuillez réessayer",
												ReleveValveActivity.this, R.drawable.error);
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
				// The confirmation is only shown while the activity is not finishing.
				if (!isFinishing())
					alertBuilder.create().show();

			}
		});

	}

	private JSONObject genereJsonValves(ReleveValves releveValves) {

		JSONObject jRelevesValves = new JSONObject();
		JSONObject jReleve, jDonnees;
		JSONObject jValve;
		try {
			// Resulting shape: fiche and agent ids, then releve holding date, optional kms,
			// observations and donnees with one object per wheel (AvG, AvD, ArG, ArD).
			jRelevesValves.put("fiche", ficheFourriere.getId());
			jRelevesValves.put("agent", BlockData.utilisateur.getIdAgent());

			jReleve = new JSONObject();
			jRelevesValves.put("releve", jReleve);
			jReleve.put("date", Constants.DATE_TIME_FORMAT_JSON.format(releveValves.getDate()));
			if(releveValves.getKms() != -1)
				jReleve.put("kms", releveValves.getKms());
			jReleve.put("observations", releveValves.getObservations());
			jDonnees = new JSONObject();
			jReleve.put("donnees", jDonnees);

			jValve = new JSONObject();
			jDonnees.put("AvG", jValve);
			// "a" carries the stored angle as a double and "e" whether the valve was left enabled.
			jValve.put("a", ((double)releveValves.getAvG().getAngle()));
			jValve.put("e", releveValves.getAvG().isActif());

			jValve = new JSONObject();
			jDonnees.put("AvD", jValve);
			jValve.put("a", ((double)releveValves.getAvD().getAngle()));
			jValve.put("e", releveValves.getAvD().isActif());

			jValve = new JSONObject();
			jDonnees.put("ArG", jValve);
			jValve.put("a", ((double)releveValves.getArG().getAngle()));
			jValve.put("e", releveValves.getArG().isActif());

			jValve = new JSONObject();
			jDonnees.put("ArD", jValve);
			jValve.put("a", ((double)releveValves.getArD().getAngle()));
			jValve.put("e", releveValves.getArD().isActif());
		} catch (JSONException e) { e.printStackTrace(); }

		// If a JSONException occurs, the object is returned with only the keys put before the
		// failure.
		return jRelevesValves;
	}

	private class CallBackInterne implements WSCallback {

		/**
		 * Step id passed with setCallback and matched in onResultWS to know which request
		 * answered.
		 */
		private final int STEP_RELEVE_VALVES = 1;

		@Override
		public void onResultWS(int step, JSONObject result) {
			try { Log.d(TAG, "onResultWS " + step + ": " + result.toString(3)); }
			catch (JSONException e) { e.printStackTrace();}
			switch (step){
				case STEP_RELEVE_VALVES:
					// The progress dialog opened before putValves is closed whatever the outcome.
					if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
					// Le WS retourne en cas d'erreur {"errors": [{"codeRetour":403}]} en cas de fin de session
					if (result.has("errors") || result.has("error")) {
						if(result.has("errors")) {
							JSONArray errors = result.optJSONArray("errors");
							// Each entry whose codeRetour is 403 sends the user to the login
							// screen in reconnection mode.
							for(int index = 0;index<errors.length();index++) {
								JSONObject error = errors.optJSONObject(index);
								if (error != null && error.has("codeRetour") && error.optString("codeRetour").equals("403")) {
									Intent loginIntent = new Intent(ReleveValveActivity.this, LoginActivity.class);
									loginIntent.putExtra("reconnexion", true);
									startActivity(loginIntent);
								}
							}
						} else if(result.has("error")) {
							// A single "error" value of 100 is also handled as a session end.
							if(result.optString("error").equals("100")) {
								Intent loginIntent = new Intent(ReleveValveActivity.this, LoginActivity.class);
								loginIntent.putExtra("reconnexion", true);
								startActivity(loginIntent);
							}
						}
						// The error dialog appears for every error answer, including those that
						// also opened the login screen; the activity stays open so the user can
						// retry.
						V5Toolkit.afficheAlertDialog("Impossible d'enregistrer le relevé de valves, veuillez réessayer",
								ReleveValveActivity.this, R.drawable.error);
					} else {
						Toast.makeText(ReleveValveActivity.this, "Relevé de valves enregistré", Toast.LENGTH_SHORT).show();
						// Only a successful answer closes the activity.
						finish();
					}
					break;
			}
		}

	}

	private class RotateListener implements View.OnTouchListener {

		ImageView rotateView;

		private RotateListener(ImageView rotateView) {
			this.rotateView = rotateView;
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			final float x = event.getX();
			final float y = event.getY();
			// Rotation centre taken from the image size, tap centre from the touched layout size.
			final float rotateCenterX = rotateView.getWidth() / 2;
			final float rotateCenterY = rotateView.getHeight() / 2;

			final float viewCenterX = view.getWidth() / 2;
			final float viewCenterY = view.getHeight() / 2;

			switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN:
					// Prevents a parent such as a scroll container from taking over the gesture.
					rotateView.getParent().requestDisallowInterceptTouchEvent(true);
					viewRotation = rotateView.getRotation();
					// atan2(dx, -dy) gives the angle clockwise from straight up: a finger right of
					// the centre at the same height gives atan2(positive, 0) = 90 degrees.
					fingerRotation = Math.toDegrees(Math.atan2(x - rotateCenterX, rotateCenterY - y));

					startClickTime = Calendar.getInstance().getTimeInMillis();
					pressedX = event.getX();
					pressedY = event.getY();
					break;

				case MotionEvent.ACTION_UP:
					// Finger angles are cleared so the next gesture starts from its own
					// ACTION_DOWN values.
					newFingerRotation = 0.0;
					fingerRotation = 0.0;

					// Un appui court au centre active ou désactive la valve
					long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
					// A tap needs both a duration under MAX_CLICK_DURATION and a press near the
					// layout centre; drags or presses elsewhere do not toggle.
					if(clickDuration < MAX_CLICK_DURATION && isCenter(pressedX, pressedY, viewCenterX, viewCenterY)){
						if(rotateView.isEnabled()){
							// Disabled look is greyscale at half opacity; the view's enabled flag
							// is what ItemValve records.
							rotateView.setColorFilter(getBlackAndWhite());
							rotateView.setAlpha((float) 0.5);
							rotateView.setEnabled(false);
						} else {
							rotateView.setColorFilter(null);
							rotateView.setAlpha((float) 1.0);
							rotateView.setEnabled(true);
						}
					}

					break;

				case MotionEvent.ACTION_MOVE:
					// Gestures that began near the centre never rotate, leaving them to the tap
					// logic.
					if(isCenter(pressedX, pressedY, viewCenterX, viewCenterY))
						break;
					if(!rotateView.isEnabled()) // La valve est désactivée, pas de rotation
						break;

					rotateView.getParent().requestDisallowInterceptTouchEvent(true);
					newFingerRotation = Math.toDegrees(Math.atan2(x - rotateCenterX, rotateCenterY - y));
					// New rotation = start rotation + finger change: an image at 10 degrees with
					// the finger going from 90 to 120 ends at 40.
					rotateView.setRotation((float)(viewRotation + newFingerRotation - fingerRotation));
					break;

			}
			return true;
		}
	}

	private ColorMatrixColorFilter getBlackAndWhite(){
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 removes all colour, leaving greyscale.
		matrix.setSaturation(0);

		return new ColorMatrixColorFilter(matrix);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar home arrow closes the activity; the item is still passed on to the
		// superclass.
		if (item.getItemId() == android.R.id.home) {
			// Bouton retour de la toolbar
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Turns the view's rotation into the opposite sign: 30 gives -30, -45 gives 45, 0 stays 0.
	 */
	private float corrigeRotation(float alpha){
		if(alpha == 0)
			return alpha;
		if(alpha < 0)
			return -alpha;
		return 0 - alpha;
	}

	// Vrai si le point (pX, pY) est à moins de 50 px du centre (cX, cY) sur chaque axe
	private boolean isCenter(float pX, float pY, float cX, float cY){
		// Each axis accepts an offset up to 50 px inclusive, a square 101 px wide: with cX 200, a
		// press at 250 passes and one at 251 fails.
		boolean xOK = pX == cX || (pX > cX && cX + 50 >= pX) || (pX < cX && cX - 50 <= pX);
		boolean yOK = pY == cY || (pY > cY && cY + 50 >= pY) || (pY < cY && cY - 50 <= pY);
		return xOK && yOK;
	}

}
