/*
 * Gathers static helpers called from screens and services: device identity with a Luhn-checked
 * fallback, case-insensitive list lookups, ranking of scan results, dp conversion, button greying,
 * image picking and path lookup, MD5 checks, view enabling, main-thread toasts, log upload, home
 * shortcuts and text stamping on bitmaps. The methods share no state except the log tag, and each
 * works from its arguments, platform services and files on storage. verifieIMEI builds on
 * isStringNumeric and sumDig, and getImagesPaths builds on getGalleryImagePath.
 */
package com.telroren.logipol.android.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.telroren.logipol.android.util.objets.Item;
import com.telroren.logipol.android.util.scanPlaque.ScanItem;
import com.google.android.gms.vision.text.TextRecognizer;
import com.nguyenhoanglam.imagepicker.model.Image;
import com.nguyenhoanglam.imagepicker.model.ImagePickerConfig;
import com.nguyenhoanglam.imagepicker.model.RootDirectory;
import com.nguyenhoanglam.imagepicker.ui.imagepicker.ImagePickerLauncher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and holds only static members, so it is used through the class and cannot be
 * instantiated.
 */
public abstract class MobileToolkit {
    /**
     * Log tag used by envoiLogs.
     */
    private static String TAG = "LOGIPOL_TOOL";

    public static String getTelephoneModele() {
        return Build.MODEL;
    }

    @SuppressLint("MissingPermission")
    public static String getImei(Context context) {
        String imei;
        try {
            TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = mTelephonyManager.getDeviceId();
            if (imei == null) {
                imei = "000000000000000";
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            imei = "000000000000000";
        }

        // Runs only when no real id came back. A number saved under the public Documents folder
        // replaces the placeholder only if it passes verifieIMEI.
        if (imei.equals("000000000000000")) {
            File dossier = android.os.Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            File fichierImeiSauve = new File(dossier + "/logipol/temp/i");
            if (fichierImeiSauve.exists()) {
                try {
                    String numeroSauve = FileUtil.getStringFromFile(fichierImeiSauve).trim();

                    if (verifieIMEI(numeroSauve)) {
                        imei = numeroSauve;
                    }

                    // The age check runs after the read, so a file older than four days still
                    // supplies its number once and is then deleted.
                    Date dateModificationFichierImei = new Date(fichierImeiSauve.lastModified());
                    Date dateMoinsQuatreJours = DateUtil.ajouteJours(new Date(), -4);
                    if (dateModificationFichierImei.before(dateMoinsQuatreJours)) {
                        fichierImeiSauve.delete();
                    }
                }
                catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return imei;
    }

    /**
     * Luhn check over exactly 15 digits. Digits are taken from the right, every second one (odd i)
     * is doubled and reduced by sumDig, and the total must end in 0. For trailing digits 18, i=0
     * adds 8 and i=1 doubles 1 to 2. A doubled 7 gives 14, which counts as 5.
     */
    public static boolean verifieIMEI(String imei) {
        if (!isStringNumeric(imei)) {
            return false;
        }

        int imeiLength = imei.length();
        if (imeiLength != 15) {
            return false;
        }
        // Fifteen digits fit in a long, so the number is parsed once and then peeled off with % 10
        // and / 10.
        long value = Long.parseLong(imei);
        int r = 0;
        for (int i = 0; i < imeiLength; i++) {
            int i0 = (int) (value % 10);
            if (i % 2 == 1) {
                i0 = i0 * 2;
            }
            r += sumDig(i0);
            value /= 10;
        }
        return (r % 10 == 0);
    }

    /**
     * Adds the decimal digits of n, and 0 or a negative gives 0. A doubled digit is at most 18, so
     * the result for one is 1 to 9 (18 gives 9).
     */
    static int sumDig(int n) {
        int a = 0;
        while (n > 0) {
            a = a + n % 10;
            n /= 10;
        }
        return a;
    }

    /**
     * Case-insensitive match on each item's libelle that stops at the first hit. A null str
     * returns false before the list is read.
     */
    public static boolean listHas(List<Item> listItem, String str) {
        boolean existe = false;
        if (str == null) {
            return false;
        }
        for (Item item : listItem) {
            if (str.equalsIgnoreCase(item.getLibelle())) {
                existe = true;
                break;
            }
        }
        return existe;
    }

    /**
     * Same lookup as listHas, matched on each ScanItem's valeur.
     */
    public static boolean listScanItemHas(List<ScanItem> listItem, String str) {
        boolean existe = false;
        if (str == null) {
            return false;
        }
        for (ScanItem item : listItem) {
            if (str.equalsIgnoreCase(item.getValeur())) {
                existe = true;
                break;
            }
        }
        return existe;
    }

    /**
     * Same lookup on plain strings.
     */
    public static boolean strListHas(List<String> listItem, String str) {
        boolean existe = false;
        if (str == null) {
            return false;
        }
        for (String s : listItem) {
            if (str.equalsIgnoreCase(s)) {
                existe = true;
                break;
            }
        }
        return existe;
    }

    /**
     * Raises the relevance of the first item whose valeur matches idPlaque, ignoring case. It then
     * sorts the list in place, highest relevance first, and returns the same list.
     * Collections.sort is stable, so relevances 1, 3, 1 become 3, 1, 1 with the two 1s in their
     * earlier order. With no match, only the sort happens.
     */
    public static List<ScanItem> augmenteScanItem(List<ScanItem> listeItem, String idPlaque) {
        for (ScanItem item : listeItem) {
            if (item.getValeur().equalsIgnoreCase(idPlaque)) {
                //on a trouvé l'element du numero de la plaque scannee
                item.augmentePertinence();
                break;
            }
        }
        Collections.sort(listeItem, new Comparator<ScanItem>() {
            @Override
            public int compare(ScanItem o1, ScanItem o2) {
                // o2 comes before o1, which gives descending order.
                return Integer.compare(o2.getPertinence(), o1.getPertinence());
            }
        });
        return listeItem;
    }

    /**
     * Anything Double.parseDouble accepts counts, so "12.5" and "-3" pass as well as plain digits.
     */
    public static boolean isStringNumeric(String str) {
        try {
            Double.parseDouble(str);
            return true;
        } catch(NumberFormatException e) {
            return false;
        }
    }

    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Multiplies by the screen density and truncates: 3 dp at density 1.5 gives 4.5, returned
        // as 4.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp, displayMetrics);
        return px;
    }

    public static boolean isScanVisionOperational(Context appContext) {
        // Builds a recognizer only to ask whether its text detection is ready on this device.
        TextRecognizer textRecognizer = new TextRecognizer.Builder(appContext).build();
        return textRecognizer.isOperational();
    }

    /**
     * Greys each button whose background is a StateListDrawable and leaves other backgrounds as
     * they are. It uses the same steps as the single-button overload.
     */
    public static void boutonNoirEtBlanc(Activity context, List<Button> listeBouton) {
        for (Button button : listeBouton) {
            Drawable background = button.getBackground();
            if (background instanceof StateListDrawable) {
                // mutate() gives this button its own drawable state, so the recolouring does not
                // spread to other views that share the background resource.
                StateListDrawable stateListDrawable = (StateListDrawable) background.mutate();
                Drawable.ConstantState constantState = stateListDrawable.getConstantState();
                DrawableContainer.DrawableContainerState drawableContainerState =
                        (DrawableContainer.DrawableContainerState) constantState;
                Drawable[] children = drawableContainerState.getChildren();
                // Only the first state's drawable is recoloured, with a 2 dp stroke. It must be a
                // GradientDrawable or the cast throws.
                GradientDrawable gradientDrawable = (GradientDrawable) children[0];
                gradientDrawable.setStroke(MobileToolkit.dpToPx(context, 2), Color.parseColor("#606060"));
                gradientDrawable.setColor(Color.parseColor("#9f9f9f"));
            }
        }
    }

    /**
     * Single-button form of the list overload above.
     */
    public static void boutonNoirEtBlanc(Activity context, Button button) {
        Drawable background = button.getBackground();
        if (background instanceof StateListDrawable) {
            StateListDrawable stateListDrawable = (StateListDrawable) background.mutate();
            Drawable.ConstantState constantState = stateListDrawable.getConstantState();
            DrawableContainer.DrawableContainerState drawableContainerState = (DrawableContainer.DrawableContainerState) constantState;
            Drawable[] children = drawableContainerState.getChildren();

            GradientDrawable gradientDrawable = (GradientDrawable) children[0];
            gradientDrawable.setStroke(MobileToolkit.dpToPx(context, 2), Color.parseColor("#606060"));
            gradientDrawable.setColor(Color.parseColor("#9f9f9f"));
        }
    }

    public static void afficheImagePicker(Activity activity, int requestCode) {
        // -1 means no count, and the other overload then shows a generic prompt instead of a
        // number.
        MobileToolkit.afficheImagePicker(activity, requestCode, -1);
    }

    /**
     * Opens the system chooser for apps that can pick several images, and the result reaches
     * onActivityResult under requestCode. The count appears only in the prompt and toast and is
     * not passed to the picker: 3 gives "Vous pouvez ajouter 3 images", and 1 drops the plural s.
     */
    public static void afficheImagePicker(Activity activity, int requestCode, int nombreImagesMax) {
        Intent intentGalerie = new Intent(Intent.ACTION_PICK);
        intentGalerie.setType("image/*");
        String[] mimeTypes = {"image/*"};
        intentGalerie.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        intentGalerie.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        String message = "Vous pouvez ajouter " + nombreImagesMax + " image" + (nombreImagesMax > 1 ? "s" : "");
        if (nombreImagesMax == -1) {
            message = "Sélectionnez vos photos depuis une application :";
        }
        activity.startActivityForResult(Intent.createChooser(intentGalerie, message), requestCode);
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the image picker library's own multi-select screen, capped at nombreMaxPhotos. The
     * result returns under requestCode and is read with getImagesPaths.
     */
    public static void afficheImagePicker(Activity activity, int requestCode, int nombreMaxPhotos, String nomDossier) {
        ImagePickerConfig config = new ImagePickerConfig();
        config.setFolderMode(false);
        config.setMultipleMode(true);
        config.setShowNumberIndicator(true);
        config.setMaxSize(nombreMaxPhotos);
        config.setLightStatusBar(true);
        config.setLimitMessage("Limite de sélection atteinte");
        config.setDoneTitle("Valider");
        config.setRootDirectory(RootDirectory.DCIM);
        config.setSubDirectory("imgPckr");

        Intent intent = ImagePickerLauncher.Companion.createIntent(activity, config);
        activity.startActivityForResult(intent, requestCode);
    }

    public static List<String> getImagesPaths(Activity activity, Intent data) {
        List<String> listePathImages = new ArrayList<>();
        // Picked images are read from the "ImagePickerImages" extra, and when that extra is absent
        // the list stays empty. Each Uri becomes a file path through getGalleryImagePath.
        List<Image> images = data.getParcelableArrayListExtra("ImagePickerImages");
        if (images != null) {
            for (Image image : images) {
                String filePath = MobileToolkit.getGalleryImagePath(activity, image.getUri());
                listePathImages.add(filePath);
            }
        }
        return listePathImages;
    }

    /**
     * Resolves a content Uri to a file path through the MediaStore DATA column of the first row.
     * The activity manages the cursor, so it is not closed here. The query is expected to return
     * at least one row.
     */
    public static String getGalleryImagePath(Activity context, Uri uri) {
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.managedQuery(uri, filePathColumn, null, null, null);
        context.startManagingCursor(cursor);
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String filePath = cursor.getString(columnIndex);
        return filePath;
    }

    /**
     * Writes the MD5 digest as lowercase hex, two characters per byte, and compares it exactly, so
     * an uppercase checksum does not match. b & 0xff turns byte -1 into 255, written "ff". Returns
     * false when MD5 is unavailable.
     */
    public static boolean checkMD5(byte[] fichier, String checksum) {
        boolean ok = false;
        try {
            byte[] thedigest = MessageDigest.getInstance("MD5").digest(fichier);
            String enregistrement = "";

            StringBuilder sb = new StringBuilder(thedigest.length * 2);
            for (byte b: thedigest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            enregistrement = sb.toString();
            ok = checksum.equals(enregistrement);
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return ok;
    }

    /**
     * Walks the view tree depth first and sets each child before its parent.
     */
    public static void enableViews(View v, boolean enabled) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                MobileToolkit.enableViews(vg.getChildAt(i), enabled);
            }
        }
        v.setEnabled(enabled);
    }

    /**
     * Toast shown on the main thread, from any thread (the sending to the support runs off it)
     */
    public static void afficheToast(final Context context, final String message, final int duree) {
        // Toasts must be shown on the main thread, so posting to the main looper lets callers on
        // any thread use this. The application context is used when the toast runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), message, duree).show();
            }
        });
    }

    /**
     * Envoie au serveur les logs systeme et ceux de l'application
     */
    public static void envoiLogs(final Context context,
                                 final boolean afficheToastEnvoi,
                                 final String application,
                                 final String termId,
                                 final String codeClient,
                                 final String dossierPlugin,
                                 final String fileName,
                                 final String dossierDo) {

        // Dumps logcat into dossierPlugin/fileName and waits for it before the folder is listed,
        // so the fresh dump is collected with the other .log files. Each file is added as {nom,
        // contenu} and deleted only after it was read. A file whose read fails stays on disk and
        // is left out. Any IOException, JSONException or InterruptedException is printed and ends
        // the method, and files already deleted are not restored.
        try {
            // Extraire le log systeme
            File fileLogCat = new File(dossierPlugin + "/" + fileName);
            Process process = Runtime.getRuntime().exec("logcat -d -v time -f "+fileLogCat.getAbsolutePath());
            process.waitFor();

            File dossierPlug = new File(dossierPlugin);
            File[] listeFichiersPlugin = dossierPlug.listFiles();
            JSONArray ficheLogs = new JSONArray();

            // Recuperer les fichiers de logs du dossier plugin
            for (File file : listeFichiersPlugin) {
                // Uniquement les fichiers .log
                if (file.getName().endsWith(".log")) {
                    try {
                        JSONObject fichier = new JSONObject();
                        fichier.put("nom", file.getName());
                        fichier.put("contenu", FileUtil.getStringFromFile(file));
                        ficheLogs.put(fichier);
                        file.delete();
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Recuperer les logs de l'application
            File repertoireDo = new File(dossierDo);
            File[] listeLogDO = repertoireDo.listFiles();
            // A missing dossierDo gives a null listing, which is treated as empty. Here a name
            // only needs to end in "log", without the dot required in the plugin folder.
            for (File file : listeLogDO != null ? listeLogDO : new File[0]) {
                if (file.getName().endsWith("log")) {
                    try {
                        JSONObject fichier = new JSONObject();
                        fichier.put("nom", file.getName());
                        fichier.put("contenu", FileUtil.getStringFromFile(file));
                        ficheLogs.put(fichier);
                        file.delete();
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The header identifies the sender, and the logs array travels next to it in one
            // payload.
            JSONObject entete = new JSONObject();
            entete.put("application", application);
            entete.put("termId", termId);
            entete.put("codeClient", codeClient);

            JSONObject monjsonEnvoie = new JSONObject();
            monjsonEnvoie.put("blabla", fileLogCat);
            monjsonEnvoie.put("entete", entete);
            monjsonEnvoie.put("logs", ficheLogs);

            Log.d(TAG, "----> Envoie des logs au serveur, taille : " + ficheLogs.length());
            WSServiceLogipol wsServiceLogs = new WSServiceLogipol(context, "sendLog");
            wsServiceLogs.uploadLog(monjsonEnvoie);
            // Response code 0 is treated as success for the toast, and the response body is only
            // logged.
            WSResponse reponseEnvoi = wsServiceLogs.execute();
            JSONObject reponse = reponseEnvoi.getObjet();

            Log.d(TAG, "envoiLogs: ---> Réponse : "+reponse);
            if (afficheToastEnvoi) {
                if (reponseEnvoi.getCode() == 0)
                    afficheToast(context, "Logs envoyé", Toast.LENGTH_LONG);
                else
                    afficheToast(context, "Erreur lors de l'envoi des logs", Toast.LENGTH_LONG);
            }
        }
        catch (IOException ioException) {
            ioException.printStackTrace();
        }
        catch (JSONException | InterruptedException jsonException) {
            jsonException.printStackTrace();
        }
    }

    /**
     * Before Android 8.0 the shortcut is added by broadcasting the launcher's install intent. From
     * 8.0 a pin request goes through ShortcutManager, and nothing happens when pinning is
     * unsupported. ShortcutInfo.Builder rejects an intent without an action, so ACTION_MAIN is set
     * first.
     */
    public static void createShortcutOnHome(Activity activity, Class<?> cls, String label, int icone) {
        Intent shortcutIntent = new Intent(activity, cls);
        shortcutIntent.setAction(Intent.ACTION_MAIN);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            // Sets the intent to start the activity when the shortcut is tapped
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            // Sets the shortcut name
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
            // Do not allow duplicates
            intent.putExtra("duplicate", false);
            // Sets the shortcut icon
            intent.putExtra(
                    Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(activity, icone)
            );
            // Actually adds the shortcut to the launcher
            activity.sendBroadcast(intent);
        } else {
            ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
            if (shortcutManager.isRequestPinShortcutSupported()) {
                // The shortcut id is fixed, so every call asks to pin under the same id.
                ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(activity, "browser-shortcut-")
                        .setIntent(shortcutIntent)
                        .setIcon(Icon.createWithResource(activity,icone))
                        .setShortLabel(label)
                        .build();

                shortcutManager.requestPinShortcut(pinShortcutInfo, null);
            }
        }
    }

    /**
     * Verifie si une chaine de caractere est nulle ou vide
     * @param texte le texte a controller
     * @return true si la chaine est nulle ou vide
     */
    public static boolean isEmpty(String texte) {
        // Only null and "" count as empty, so " " returns false.
        return texte == null || texte.equals("");
    }

    /**
     * Draws texte near the lower-right corner of a mutable copy and returns the copy, leaving src
     * unchanged. The text size is 14 times the density, which is 28 px at density 2. x leaves 25
     * px right of the text, and the baseline y sits one text height above the bottom. A 1000×800
     * copy with 200×30 text bounds places the text at (775, 770).
     */
    public static Bitmap addDateToBitmap(Context context, Bitmap src, String texte) {
        // Calcul de la densite de l'ecran
        float scale = context.getResources().getDisplayMetrics().density;

        Bitmap.Config bitmapConfig = src.getConfig();
        // getConfig can return null, and copy() needs a format, so ARGB_8888 is the fallback.
        if(bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }

        Bitmap mutableBitmap = src.copy(bitmapConfig, true);

        Canvas canvas = new Canvas(mutableBitmap);

        Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
        mText.setColor(Color.rgb(61, 61, 61));
        mText.setTextSize((int) (14 * scale)); // Taille de police
        mText.setShadowLayer(1f, 0f, 1f, Color.WHITE);

        Rect boundsText = new Rect();
        mText.getTextBounds(texte, 0, texte.length(), boundsText);

        int xPos = mutableBitmap.getWidth() - boundsText.width() - 25;
        int yPos = mutableBitmap.getHeight() - boundsText.height();

        canvas.drawText(texte, xPos,yPos, mText);

        return mutableBitmap;
    }

    /**
     * Scans gallery images newest first by DATE_TAKEN and returns the folder of the first one
     * whose path contains "/DCIM/": /x/DCIM/Camera/a.jpg gives /x/DCIM/Camera. Returns an empty
     * string when nothing matches, no cursor comes back or any exception occurs.
     */
    public static String getDCIMCamera(Context context) {
        try {
            final String[] projection = new String[]{
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATA,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.DATE_TAKEN,
                    MediaStore.Images.ImageColumns.MIME_TYPE };
            final String selection = null;
            final String[] selectionArgs = null;
            final String sortOrder = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC";

            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    String imagePath = cursor.getString(dataColumn);
                    if (imagePath != null && imagePath.contains("/DCIM/")) {
                        File imageFile = new File(imagePath);
                        String parentFolder = imageFile.getParent();
                        // The cursor is closed before the early return so it is not left open.
                        cursor.close();
                        return parentFolder;
                    }
                }

                cursor.close();
            }
        }
        catch (Exception e) {
        }
        return "";
    }

    /**
     * Streams the file through MD5 in 1024-byte chunks, so the whole file is never held in memory.
     * It returns lowercase hex in the same form checkMD5 builds.
     */
    public static String getFileChecksum(File file) throws IOException, NoSuchAlgorithmException {
        // Use MD5 algorithm
        MessageDigest md5Digest = MessageDigest.getInstance("MD5");

        // Get file input stream for reading the file content
        InputStream inputStream = new FileInputStream(file);

        // Create byte array to read data in chunks
        byte[] byteArray = new byte[1024];
        int bytesCount = 0;

        // Read file data and update in message digest
        while ((bytesCount = inputStream.read(byteArray)) != -1) {
            md5Digest.update(byteArray, 0, bytesCount);
        }
        inputStream.close();

        // Get the hash's bytes
        byte[] bytes = md5Digest.digest();

        // Convert it to hexadecimal format
        StringBuilder sb = new StringBuilder();
        for (byte aByte : bytes) {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 while
            // keeping any zero: byte 0x0a gives 266, then "10a", then "0a".
            sb.append(Integer.toString((aByte & 0xff) + 0x100, 16).substring(1));
        }

        // Return complete hash
        return sb.toString();
    }

    public static String bool2str(boolean valeur) {
        return valeur ? "oui" : "non";
    }
}
