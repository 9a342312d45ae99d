/*
 * Attaches photos to one document of seven kinds, chosen from the launching intent's extras, by
 * letting the user take a camera photo or pick gallery images. Each image is converted into a
 * shared temporary PNG and an encoded text file, then saved as a JSON record in the photos
 * directory, or in the offline directory when an "...Offline" extra was used. A camera photo goes
 * onCreate, then onActivityResult, then TaskTraitementPhoto, then demandeInfos, then
 * demandeNouvellePhoto. Gallery images go through TaskTraitementMultiplePhotos, which calls
 * convertiPhoto for each one. The fields type, idDoc, isOffline, photo, photoCode, nbPhoto, nomDoc
 * and obsDoc are shared by every step. When the activity is destroyed, it starts a transfer task
 * if none is running.
 */
package com.telroren.logipol.android.activites;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.Habitation;
import com.telroren.logipol.android.traitement.BaseActivityV5;
import com.telroren.logipol.android.traitement.GenericFileProvider;
import com.telroren.logipol.android.traitement.TransfertTask;
import com.telroren.logipol.android.util.AppareilPhoto;
import com.telroren.logipol.android.util.AppelGps;
import com.telroren.logipol.android.util.ConvertirPhoto;
import com.telroren.logipol.android.util.FileUtil;
import com.telroren.logipol.android.util.MobileToolkit;
import com.telroren.logipol.android.util.V5Toolkit;
import com.telroren.logipol.mobile.R;
import com.google.android.material.snackbar.BaseTransientBottomBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activité permettant d'ajouter des photos à différents documents (OTV, Relevé, fiche fourrière, chien dangereux, animal perdu, animal mordeur, MC)
 */
public class PrendrePhotoActivity extends BaseActivityV5 {
	private static final String TAG = "V5_PRENDRE_PHOTO";

	/**
	 * These values are written as "typeObjet" in every saved record and tell which kind of
	 * document the photo belongs to; the online and offline variants of a kind share one value.
	 */
	private static final String TYPE_OTV = "OTV";
	private static final String TYPE_RELEVE = "RELEVE_IDENTITE";
	private static final String TYPE_CHIEN_DGRX = "CHIEN_DANGEREUX";
	private static final String TYPE_ANIMAL_PERDU = "ANIMAUX_PERDU";
	private static final String TYPE_MORDEUR = "ANIMAUX_MORDEUR";
	private static final String TYPE_FOURRIERE = "FOURRIERE_FICHE";
	private static final String TYPE_MC = "MC";

	/**
	 * Request codes compared in onActivityResult: 1 sends a camera result to single-photo
	 * processing, and 210, passed to the image picker, sends a gallery result to the batch path.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 1;
	private static final int RC_IMG_PKR = 210;

	/**
	 * type and idDoc stay null unless an extra matched in onCreate; in that case the activity
	 * shows an error and closes.
	 */
	private String type = null;
	private String idDoc = null;
	/**
	 * Fixed temporary files shared by both tasks and both saving methods; each new image
	 * overwrites them, so one image must be saved before the next is converted.
	 */
	private File photo;
	private File photoCode;
	private String nomDoc;
	private String obsDoc;
	/**
	 * Suffix of the record file name; it is raised after each save and moved forward by
	 * fichierPhotoLibre past files that already exist.
	 */
	private int nbPhoto = 0;
	/**
	 * Set only by the "...Offline" extras; it selects DIR_OFFLINE instead of DIR_PHOTOS and lets
	 * idObjet be left out of the record when blank.
	 */
	private boolean isOffline;
	/**
	 * Assigned only on Android 10 and later when the camera is launched; TaskTraitementPhoto takes
	 * its content-URI path whenever this is non-null.
	 */
	private Uri photoUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		V5Toolkit.hideKeyboard(this);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Intent i = getIntent();
		// The extras are tested in this order and the first match wins; an extra that is present
		// but empty falls through to the next test. Example: releve="" and mc="42" give type MC
		// and idDoc "42". For the habitation case, idDoc is the id of the serialized Habitation.
		if (i != null && i.hasExtra("habitation") && !V5Toolkit.checkHabitationEmpty((Habitation) i.getSerializableExtra("habitation"))) {
			idDoc = ((Habitation) i.getSerializableExtra("habitation")).getId();
			type = TYPE_OTV;
		} else if (i != null && i.hasExtra("releve") && !V5Toolkit.checkStringEmpty(i.getStringExtra("releve"))) {
			idDoc = i.getStringExtra("releve");
			type = TYPE_RELEVE;
		} else if (i != null && i.hasExtra("releveOffline") && !V5Toolkit.checkStringEmpty(i.getStringExtra("releveOffline"))) {
			idDoc = i.getStringExtra("releveOffline");
			type = TYPE_RELEVE;
			isOffline = true;
		} else if (i != null && i.hasExtra("ficheFourriere") && !V5Toolkit.checkStringEmpty(i.getStringExtra("ficheFourriere"))) {
			idDoc = i.getStringExtra("ficheFourriere");
			type = TYPE_FOURRIERE;
		} else if (i != null && i.hasExtra("ficheFourriereOffline") && !V5Toolkit.checkStringEmpty(i.getStringExtra("ficheFourriereOffline"))) {
			idDoc = i.getStringExtra("ficheFourriereOffline");
			type = TYPE_FOURRIERE;
			isOffline = true;
		} else if (i != null && i.hasExtra("chienDangereux") && !V5Toolkit.checkStringEmpty(i.getStringExtra("chienDangereux"))) {
			idDoc = i.getStringExtra("chienDangereux");
			type = TYPE_CHIEN_DGRX;
		} else if (i != null && i.hasExtra("chienDangereuxOffline") && !V5Toolkit.checkStringEmpty(i.getStringExtra("chienDangereuxOffline"))) {
			idDoc = i.getStringExtra("chienDangereuxOffline");
			type = TYPE_CHIEN_DGRX;
			isOffline = true;
		} else if (i != null && i.hasExtra("mordeur") && !V5Toolkit.checkStringEmpty(i.getStringExtra("mordeur"))) {
			idDoc = i.getStringExtra("mordeur");
			type = TYPE_MORDEUR;
		} else if (i != null && i.hasExtra("mordeurOffline") && !V5Toolkit.checkStringEmpty(i.getStringExtra("mordeurOffline"))) {
			idDoc = i.getStringExtra("mordeurOffline");
			type = TYPE_MORDEUR;
			isOffline = true;
		} else if (i != null && i.hasExtra("animalPerdu") && !V5Toolkit.checkStringEmpty(i.getStringExtra("animalPerdu"))) {
			idDoc = i.getStringExtra("animalPerdu");
			type = TYPE_ANIMAL_PERDU;
		} else if (i != null && i.hasExtra("animalPerduOffline") && !V5Toolkit.checkStringEmpty(i.getStringExtra("animalPerduOffline"))) {
			idDoc = i.getStringExtra("animalPerduOffline");
			type = TYPE_ANIMAL_PERDU;
			isOffline = true;
		} else if (i != null && i.hasExtra("mc") && !V5Toolkit.checkStringEmpty(i.getStringExtra("mc"))) {
			idDoc = i.getStringExtra("mc");
			type = TYPE_MC;
		} else if (i != null && i.hasExtra("mcOffline") && !V5Toolkit.checkStringEmpty(i.getStringExtra("mcOffline"))) {
			idDoc = i.getStringExtra("mcOffline");
			type = TYPE_MC;
			isOffline = true;
		}
		// The choice dialog cannot be cancelled, so the user must pick camera, gallery or cancel;
		// cancel closes the activity.
		if (type != null && idDoc != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(PrendrePhotoActivity.this);
			builder.setTitle("Prise de photos").setMessage("Veuillez faire un choix :").setCancelable(false).setPositiveButton("Nouvelle photo", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppareilPhoto apn = Constants.apn;
					File tmpFile = new File(Constants.DIR_TEMP+"/photo_v5.png");
					// From Android 10 on, the camera writes through a content URI for the temp
					// file obtained from the file provider; older versions get the plain path. If
					// estDisponible is false, the dialog just closes and nothing is launched.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
						photoUri = GenericFileProvider.getUriForFile(PrendrePhotoActivity.this, "com.telroren.logipol.mobile.provider", tmpFile);
						if (apn.estDisponible()) {
							apn.prendrePhoto(photoUri, PrendrePhotoActivity.this);
						}
					}else{
						if (apn.estDisponible()) {
							apn.prendrePhoto(Constants.DIR_TEMP + "/photo_v5.png", PrendrePhotoActivity.this);
						}
					}
					dialog.dismiss();
				}
			}).setNegativeButton("Choisir depuis la galerie", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
                    // The public pictures "camera" folder is created before the picker opens;
                    // mkdirs does nothing if it already exists.
                    File dossier = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/camera/");
                    dossier.mkdirs();
                    MobileToolkit.afficheImagePicker(PrendrePhotoActivity.this, RC_IMG_PKR);
				}
			}).setNeutralButton("Annuler", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setIcon(R.drawable.ok_small);
			// Showing a dialog on an activity that is finishing is skipped.
			if (!isFinishing()) builder.create().show();
		} else {
			Toast.makeText(this, "Une erreur s'est produite", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK starts the conversion; a cancelled or failed capture closes the activity.
		if (requestCode == REQUEST_IMAGE_CAPTURE) {
			if (resultCode == RESULT_OK) {
				new TaskTraitementPhoto().execute();
			} else {
				finish();
			}
		}else if (requestCode == RC_IMG_PKR) {
            if (resultCode == RESULT_OK) {
                if(data != null){
                    List<String> imagesPaths = new ArrayList<>();
                    // A multi-selection arrives as ClipData and a single pick as getData; items
                    // whose URI or path is null are skipped.
                    if(data.getClipData() != null) {
                        for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                            Uri imagePath = data.getClipData().getItemAt(i).getUri();
                            if(imagePath != null && imagePath.getPath() != null) {
                                imagesPaths.add(MobileToolkit.getGalleryImagePath(this, imagePath));
                            }
                        }
                    }else {
                        Uri imagePath = data.getData();
                        if(imagePath != null && imagePath.getPath() != null) {
                            String theImagePath = MobileToolkit.getGalleryImagePath(this, imagePath);
                            imagesPaths.add(theImagePath);
                        }
                    }
                    // When no usable path was collected, no task is started.
                    if(imagesPaths.size() > 0) {
                        new TaskTraitementMultiplePhotos(imagesPaths).execute();
                    }
                }
            } else {
                finish();
            }
		}
	}

	@SuppressWarnings("AlibabaAvoidManuallyCreateThread")
	private void demandeInfos(String typeDoc) {
		AlertDialog.Builder builder = new AlertDialog.Builder(PrendrePhotoActivity.this);
		// The empty listener only makes the positive button exist. The real handler is attached
		// after show(), because getButton returns the button only once the dialog is shown, and
		// that handler dismisses the dialog itself.
		builder.setMessage("Informations complémentaires :").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Laissé vide Cf set ci-dessous
			}
		}).setIcon(android.R.drawable.ic_dialog_info);
		final EditText inputObs = new EditText(PrendrePhotoActivity.this);
		inputObs.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		inputObs.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		inputObs.setMaxLines(4);
		inputObs.setMinLines(4);
		inputObs.setLines(4);
		inputObs.setSingleLine(false);
		inputObs.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
		inputObs.setGravity(Gravity.TOP | Gravity.START);
		inputObs.setVerticalScrollBarEnabled(true);
		inputObs.setScrollContainer(true);
		inputObs.setHint("Description de la photo");
		// Descriptions are cut at 200 characters and shown on four lines.
		inputObs.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
		builder.setView(inputObs);
		if (!isFinishing() && !isDestroyed()) {
			final AlertDialog dialog = builder.create();
			dialog.show();
			Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// The record name uses a timestamp with seconds, so two saves in the same
					// second share a name; the record file name is still unique, because of
					// fichierPhotoLibre.
					nomDoc = "photo_" + Constants.DATE_TIME_FORMAT_SECS.format(new Date()) + ".png";
					obsDoc = inputObs.getText().toString().trim();
					// An empty description is replaced. Coordinates are appended only when the GPS
					// response lacks a "disponible" key, giving for example "Photo prise le <date>
					// aux coordonnées : <lat>, <lon>".
					if (obsDoc.equals("")) {
						// Description par défaut : date et coordonnées GPS si disponibles
						String director = "";
						JSONObject jsonResponse = AppelGps.callGPS();
						if (!jsonResponse.has("disponible")) {
							director = " aux coordonnées : " + jsonResponse.optString("latitude") + ", " + jsonResponse.optString("longitude");
						}
						obsDoc = "Photo prise le " + Constants.DATE_TIME_FORMAT.format(new Date()) + director;
					}
					// In online mode the record holds nom, commentaires, contenu (the encoded text
					// read from photoCode), idObjet and typeObjet, and is serialized to the next
					// free file in DIR_PHOTOS. The user is then offered another photo. A JSON or
					// IO error shows a toast and closes the activity.
					if (!isOffline) {
						try {
							if (idDoc != null) {
								JSONObject jObject = new JSONObject();
								jObject.put("nom", nomDoc);
								jObject.put("commentaires", obsDoc);
								jObject.put("contenu", FileUtil.getStringFromFile(photoCode));
								jObject.put("idObjet", idDoc);
								jObject.put("typeObjet", typeDoc);
								FileUtil.serializeJSON(fichierPhotoLibre(Constants.DIR_PHOTOS), jObject);
								nbPhoto++;
								demandeNouvellePhoto();
							} else {
								Toast.makeText(PrendrePhotoActivity.this, "Une erreur s'est produite", Toast.LENGTH_SHORT).show();
								finish();
							}
						} catch (JSONException | IOException e) {
							e.printStackTrace();
							Toast.makeText(PrendrePhotoActivity.this, "Une erreur s'est produite", Toast.LENGTH_SHORT).show();
							finish();
						}
						dialog.dismiss();
					} else {
						// In offline mode idObjet is written only when idDoc is not blank; the
						// rest of the record matches the online one.
						JSONObject jObject = new JSONObject();
						try {
							jObject.put("nom", nomDoc);
							jObject.put("commentaires", obsDoc);
							jObject.put("contenu", FileUtil.getStringFromFile(photoCode));
							jObject.put("typeObjet", typeDoc);
							if (idDoc != null && !idDoc.trim().equals("")) {
								jObject.put("idObjet", idDoc);
							}
							FileUtil.serializeJSON(fichierPhotoLibre(Constants.DIR_OFFLINE), jObject);
							nbPhoto++;
							demandeNouvellePhoto();
						} catch (JSONException | IOException e) {
							e.printStackTrace();
							Toast.makeText(PrendrePhotoActivity.this, "Une erreur s'est produite", Toast.LENGTH_SHORT).show();
							finish();
						}
					}
				}
			});
		}
	}

	/**
	 * Saves one gallery image without asking for a description. dateFichier is the source file's
	 * modification time in milliseconds. It runs from TaskTraitementMultiplePhotos.doInBackground,
	 * off the UI thread, so errors are shown through afficheErreur.
	 */
	private void convertiPhoto(final long dateFichier) {
		nomDoc = "photo_" + Constants.DATE_TIME_FORMAT_SECS.format(new Date()) + ".png";
		// obsDoc is cleared so that each image gets its own default description.
		obsDoc = null;
		if (obsDoc == null || obsDoc.equals("")) {
			// Description par défaut : date de la photo, date d'import et coordonnées GPS si disponibles
			String disclaimer = "";
			JSONObject jsonResponse = AppelGps.callGPS();
			if (!jsonResponse.has("disponible")) {
				disclaimer = " aux coordonnées : " + jsonResponse.optString("latitude") + ", " + jsonResponse.optString("longitude");
			}
			obsDoc = "Photo prise le " + Constants.DATE_TIME_FORMAT.format(dateFichier) + " importée depuis la galerie le " + Constants.DATE_TIME_FORMAT.format(new Date()) + disclaimer;
		}
		// Uses the type field directly; otherwise the same record layout and directory choice as
		// demandeInfos, without calling demandeNouvellePhoto, which the task calls once after all
		// images.
		if (!isOffline) {
			try {
				if (idDoc != null) {
					JSONObject jObject = new JSONObject();
					jObject.put("nom", nomDoc);
					jObject.put("commentaires", obsDoc);
					jObject.put("contenu", FileUtil.getStringFromFile(photoCode));
					jObject.put("idObjet", idDoc);
					jObject.put("typeObjet", type);
					FileUtil.serializeJSON(fichierPhotoLibre(Constants.DIR_PHOTOS), jObject);
					nbPhoto++;
				} else {
					afficheErreur();
					finish();
				}
			} catch (JSONException | IOException e) {
				e.printStackTrace();
				afficheErreur();
				finish();
			}
		} else {
			JSONObject jObject = new JSONObject();
			try {
				jObject.put("nom", nomDoc);
				jObject.put("commentaires", obsDoc);
				jObject.put("contenu", FileUtil.getStringFromFile(photoCode));
				if (idDoc != null && !idDoc.trim().equals("")) {
					jObject.put("idObjet", idDoc);
				}
				jObject.put("typeObjet", type);
				FileUtil.serializeJSON(fichierPhotoLibre(Constants.DIR_OFFLINE), jObject);
				nbPhoto++;
			} catch (JSONException | IOException e) {
				e.printStackTrace();
				afficheErreur();
				finish();
			}
		}
	}

	/**
	 * Shows the generic error message on the UI thread.
	 */
	private void afficheErreur() {
		// Posted to the UI thread because the caller, convertiPhoto, runs inside a background
		// task.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(PrendrePhotoActivity.this, "Une erreur s'est produite", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Moves nbPhoto past any photo file already present for this document in the given directory.
	 */
	private File fichierPhotoLibre(String dossier) {
		// Example: idDoc "42", nbPhoto 0, and files 42_0.photo and 42_1.photo already exist; the
		// loop leaves nbPhoto at 2 and returns 42_2.photo, and the caller then raises nbPhoto to
		// 3.
		File fichier = new File(dossier + "/" + idDoc + "_" + nbPhoto + ".photo");
		while (fichier.exists()) {
			nbPhoto++;
			fichier = new File(dossier + "/" + idDoc + "_" + nbPhoto + ".photo");
		}
		return fichier;
	}

	@SuppressWarnings("AlibabaAvoidManuallyCreateThread")
	private void demandeNouvellePhoto() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(PrendrePhotoActivity.this);
		builder.setTitle("Photo enregistrée").setCancelable(false).setPositiveButton("Nouvelle photo", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clears the previous description and name before the next capture, then launches
				// the camera exactly as the first dialog does.
				obsDoc = null;
				nomDoc = null;
				AppareilPhoto apn = Constants.apn;
				File tmpFile = new File(Constants.DIR_TEMP+"/photo_v5.png");
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
					photoUri = GenericFileProvider.getUriForFile(PrendrePhotoActivity.this, "com.telroren.logipol.mobile.provider", tmpFile);
					if (apn.estDisponible()) {
						apn.prendrePhoto(photoUri, PrendrePhotoActivity.this);
					}
				}else{
					if (apn.estDisponible()) {
						apn.prendrePhoto(Constants.DIR_TEMP + "/photo_v5.png", PrendrePhotoActivity.this);
					}
				}
				dialog.dismiss();
			}
		}).setNegativeButton("Choisir depuis la galerie", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    File dossier = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/camera/");
			    dossier.mkdirs();
                MobileToolkit.afficheImagePicker(PrendrePhotoActivity.this, RC_IMG_PKR);
				dialog.dismiss();
			}
		}).setNeutralButton("Fermer", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setIcon(R.drawable.ok_small);
		// The dialog is shown through runOnUiThread, which runs the code at once when called on
		// the UI thread, as both callers here are.
		if (!isFinishing() && !isDestroyed()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					builder.create().show();
				}
			});
		}
	}

	// ! TASKS !
	// !--------------------------------------------------------------------------------------------!
	@SuppressLint("StaticFieldLeak")
	private class TaskTraitementPhoto extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog dialog = new ProgressDialog(PrendrePhotoActivity.this);

		public TaskTraitementPhoto() {
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Enregistrement de la photo en cours ...");
			dialog.setCancelable(false);
			if (dialog != null && !dialog.isShowing()) {
				dialog.show();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			// Both temp files are reassigned here so that demandeInfos reads the encoded text of
			// this photo.
			photo = new File(Constants.DIR_TEMP + "/photo_v5.png");
			photoCode = new File(Constants.DIR_TEMP + "/photo_v5_code.txt");
			// A non-null photoUri means the capture went through the content URI, so conversion
			// reads from that URI into the temp PNG.
			if(photoUri != null){
			    // On prend une photo directement avec l'appareil
                ConvertirPhoto convertPhoto = new ConvertirPhoto();
                convertPhoto.convertPhoto(PrendrePhotoActivity.this, photoUri, photo);
                // The result depends only on the PNG existing; an IOException while writing the
                // encoded file is printed and leaves the result true.
                if (photo.exists()) {
                    result = true;
                    try {
                        FileOutputStream fos = new FileOutputStream(photoCode);
                        fos.write(convertPhoto.encodePhoto(photo).getBytes());
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Photo enregistrée directement dans le dossier temporaire
                if (photo.exists()) {
                    ConvertirPhoto convertPhoto = new ConvertirPhoto();
                    // On the path-based capture, the temp PNG is converted in place, being both
                    // source and target.
                    convertPhoto.convertPhoto(new File(Constants.DIR_TEMP+"/photo_v5.png"), new File(Constants.DIR_TEMP+"/photo_v5.png"));
                    // Si la photo a été correctement transformée
                    if (photo.exists()) {
                        result = true;
                        // On enregistre la photo encodée
                        try {
                            FileOutputStream fos = new FileOutputStream(photoCode);
                            fos.write(convertPhoto.encodePhoto(photo).getBytes());
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
			return result;
		}

		@Override
		protected void onPostExecute(Boolean resultat) {
			if (!isDestroyed()) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			// Success leads to the description dialog; failure shows a red snackbar and opens no
			// further dialog.
			if (resultat) {
				V5Toolkit.afficheTopSnackbar(PrendrePhotoActivity.this, "La photo a été correctement enregistrée", BaseTransientBottomBar.LENGTH_SHORT, R.color.colorPrimaryDark);
				demandeInfos(type);
			} else {
				V5Toolkit.afficheTopSnackbar(PrendrePhotoActivity.this, "Impossible d'enregistrer la photo, veuillez réessayer", BaseTransientBottomBar.LENGTH_SHORT, R.color.rouge);
			}
		}
	}

    @SuppressLint("StaticFieldLeak")
    private class TaskTraitementMultiplePhotos extends AsyncTask<Void, Void, Void> {
	    private ProgressDialog dialog = new ProgressDialog(PrendrePhotoActivity.this);
	    private List<String> imagesPaths;

        public TaskTraitementMultiplePhotos(List<String> imagesPaths) {
            this.imagesPaths = imagesPaths;
        }

        @Override
        protected void onPreExecute() {
            String dialogMessage = "Enregistrement de la photo en cours ...";
            // The progress and result messages switch to the plural when more than one image was
            // picked.
            if(imagesPaths.size() > 1) dialogMessage = "Enregistrement des photos en cours ...";
            dialog.setMessage(dialogMessage);
            dialog.setCancelable(false);
            if (dialog != null && !dialog.isShowing()) {
                dialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each image is converted into the same temp PNG and encoded into the same text file,
            // then saved by convertiPhoto before the next iteration overwrites both files.
            for(String path: imagesPaths) {
                ConvertirPhoto convertPhoto = new ConvertirPhoto();
                convertPhoto.convertPhoto(new File(path), new File(Constants.DIR_TEMP + "/photo_v5.png"));
                photo = new File(Constants.DIR_TEMP + "/photo_v5.png");
                photoCode = new File(Constants.DIR_TEMP + "/photo_v5_code.txt");
                try {
                    FileOutputStream fos = new FileOutputStream(photoCode);
                    fos.write(convertPhoto.encodePhoto(photo).getBytes());
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // File.lastModified returns 0 when the time is unknown or the file is absent, and
                // then the current time is used as the photo date.
                long lastModifiedDate = new Date().getTime();
                if(new File(path).lastModified() != 0) lastModifiedDate = new File(path).lastModified();
                convertiPhoto(lastModifiedDate);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void res) {
            if (!isDestroyed()) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
            if (!isDestroyed() && dialog.isShowing()) {
                dialog.dismiss();
            }
            String message = "La photo a été correctement enregistrée";
            if(imagesPaths.size() > 1) message = "Les photos ont été correctement enregistrées";
            V5Toolkit.afficheTopSnackbar(PrendrePhotoActivity.this, message, BaseTransientBottomBar.LENGTH_SHORT, R.color.colorPrimaryDark);
            // Runs once after the whole batch, not once per image.
            demandeNouvellePhoto();
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (BlockData.transfertTask == null || BlockData.transfertTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
			BlockData.transfertTask = new TransfertTask(PrendrePhotoActivity.this);
			BlockData.transfertTask.execute();
		}
	}
}
