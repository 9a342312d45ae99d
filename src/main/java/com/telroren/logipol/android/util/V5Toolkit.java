/*
 * Static helpers for the Android client. They cover input checks (numbers, mail, phone,
 * coordinates), string, file and distance conversions, list lookups, and UI pieces such as alert
 * dialogs, top snackbars, notifications, progress dialogs and a height animation. Many dialogs are
 * built with AlertDialog.Builder and shown only while the activity is not finishing. Their retry
 * buttons either recreate the activity or relaunch the whole package through
 * redemarreEntierementAppli. The offline start offered by erreurReseau depends on
 * peutDemarrerHorsLigne and getBlockData, which read the ListesV5 lists, SharedPreferencesUtil and
 * the first .ser file in Constants.DIR_OFFLINE. The IMEI and client-code dialogs write into static
 * Constants fields, save them with Constants.savePreferences and relaunch. A last group sends
 * named actions to TraceurGPSService, using startForegroundService on Android O and later.
 */
package com.telroren.logipol.android.util;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.telroren.logipol.android.activites.MainActivity;
import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.objets.Geolocalisation;
import com.telroren.logipol.android.objets.Habitation;
import com.telroren.logipol.android.objets.MarqueVehicule;
import com.telroren.logipol.android.traceurGps.TraceurGPSService;
import com.telroren.logipol.android.traitement.SharedPreferencesUtil;
import com.telroren.logipol.android.util.activities.Splash;
import com.telroren.logipol.android.util.objets.Item;
import com.telroren.logipol.android.util.topsnackbar.TSnackbar;
import com.telroren.logipol.mobile.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Holds only static methods and one constant, so no instance is ever needed; shared state lives in
 * Constants, BlockData and ListesV5.
 */
public class V5Toolkit {

    /**
     * Log tag used by the diagnostic line in peutDemarrerHorsLigne.
     */
    private static final String TAG = "LOGIPOL_V5_TOOLKIT";

    /**
     * Sizes the buffer from File.length() cast to int and fills it with a single read call. An
     * IOException is only printed, so the array is returned in every case, as far as it was
     * filled.
     */
    public static byte[] getByteArrayFromFile(File file) {
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Starts the Splash activity on top of the caller, without finishing the caller and without
     * any intent flags.
     */
    public static void redemarreAppli(Activity activity) {
        Intent i = new Intent(activity, Splash.class);
        activity.startActivity(i);
    }

    /**
     * Fetches the package's own launcher intent, adds CLEAR_TOP and NEW_TASK so the launcher
     * activity comes up as a fresh start, then finishes the caller. A null activity makes the call
     * a no-op. It runs from the retry button of erreurChargement and after a new IMEI or client
     * code is saved.
     */
    public static void redemarreEntierementAppli(Activity activity) {
        if (activity != null) {
            Intent mStartActivity = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(mStartActivity);
            activity.finish();
        }
    }

    /**
     * Numeric means accepted by Double.parseDouble, so "12", "-3.5", "1e3" and " 7 " all pass
     * while "12bis" fails. A null argument throws NullPointerException, which is not caught here.
     */
    public static boolean isStringNumeric(String maChaine) {
        try {
            Double.parseDouble(maChaine);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * The pattern succeeds as soon as one digit appears anywhere, e.g. "12bis" or "rue 5".
     * extractAdresseFromGps uses this to decide whether the first word may carry a number suffix.
     */
    public static boolean isStringContainsNumber(String maChaine) {
        Pattern p = Pattern.compile(".*\\d+.*");
        Matcher m = p.matcher(maChaine);
        return m.find();
    }

    /**
     * Formats with two decimals and then forces exactly four characters before the dot. Locale.US
     * keeps the separator a dot, which the split below depends on.
     */
    public static String floatToStrMif(float floatToConvert) {
        String strOfFloat = String.format(Locale.US, "%.2f", floatToConvert);
        String[] decimal = strOfFloat.split("\\.");

        // Short integer parts get leading zeros: 12.5f formats as "12.50" and leaves as "0012.50".
        if (decimal[0].length() < 4) {
            while (decimal[0].length() < 4) {
                decimal[0] = "0" + decimal[0];
            }
        } else if (decimal[0].length() > 4) {
            // Each pass moves the last integer digit to the front of the decimal part and drops
            // the last decimal digit, so the decimals stay two characters long. For 123456.78 the
            // passes give "12345"/"67" and then "1234"/"56", so the result is "1234.56".
            while (decimal[0].length() > 4) {
                decimal[1] = decimal[0].charAt(decimal[0].length() - 1) + decimal[1].substring(0, decimal[1].length() - 1);
                decimal[0] = decimal[0].substring(0, decimal[0].length() - 1);
            }
        }

        return decimal[0] + "." + decimal[1];
    }

    /**
     * Only null or an exactly empty string is replaced by "Non renseigné"; a string of spaces is
     * returned as is, unlike checkStringEmpty.
     */
    public static String checkEmpty(String str) {
        return (str == null || str.equals("")) ? "Non renseigné" : str;
    }

    public static boolean checkMail(String s) {
        final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("([a-zA-Z0-9_.-])+@(([a-zA-Z0-9-])+\\.)+([a-zA-Z0-9]{2,4})+");
        return EMAIL_ADDRESS_PATTERN.matcher(s).find();
    }

    public static boolean checkTel(String s) {
        // Also uses find(): any run of 10 to 15 digits, with an optional leading plus, passes.
        // "0612345678" and "+33612345678" pass, while "06 12 34 56 78" fails because the spaces
        // break every run below 10 digits.
        final Pattern TELEPHONE_PATTERN = Pattern.compile("\\+?[0-9]{10,15}");
        return TELEPHONE_PATTERN.matcher(s).find();
    }

    public static boolean checkLatitude(String s) {
        // Anchored with ^ and $, so the whole string must match: an optional sign, 0 to 90, and up
        // to six decimals. 90 accepts only zero decimals. "45.123456" passes, while "90.5" and
        // "45.1234567" fail.
        final Pattern LATITUDE_PATTERN = Pattern.compile("^(\\+|-)?(?:90(?:(?:\\.0{1,6})?)|(?:[0-9]|[1-8][0-9])(?:(?:\\.[0-9]{1,6})?))$");
        return LATITUDE_PATTERN.matcher(s).find();
    }

    public static boolean checkLongitude(String s) {
        // The same shape for longitude: 0 to 9, 10 to 99 or 100 to 179 with up to six decimals,
        // and 180 only with zero decimals. "-179.999999" passes, "180.1" fails.
        final Pattern LONGITUDE_PATTERN = Pattern.compile("^(\\+|-)?(?:180(?:(?:\\.0{1,6})?)|(?:[0-9]|[1-9][0-9]|1[0-7][0-9])(?:(?:\\.[0-9]{1,6})?))$");
        return LONGITUDE_PATTERN.matcher(s).find();
    }

    /**
     * Returns null when the telephony service is absent or when reading the SIM serial throws
     * SecurityException, for example without the phone-state permission; the exception is
     * swallowed.
     */
    public static String getSimID(Context context) {
        TelephonyManager telemamanger = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String getSimSerialNumber = null;
        if (telemamanger != null) {
            try {
                getSimSerialNumber = telemamanger.getSimSerialNumber();
            } catch (SecurityException e) {
            }
        }
        return getSimSerialNumber;
    }

    /**
     * Unlike getSimID, neither a missing TelephonyManager nor a SecurityException is handled here,
     * so both reach the caller.
     */
    public static String getPhoneNumber(Context context) {
        TelephonyManager telemamanger = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telemamanger.getLine1Number();
    }

    /**
     * The first argument is a package name. getPackageInfo throws NameNotFoundException when that
     * package is not installed, which is the only failure turned into false.
     */
    public static boolean isAppInstalled(String uri, PackageManager pm) {
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, 0);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * When no view has focus, a new unattached View stands in so that there is still an object to
     * ask for a window token. The input method service is null-checked before use.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * No null checks here: the view and the input method service must both exist.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * applyDimension multiplies by the display density and the cast truncates. At density 2.625,
     * 25 dp gives 65.625, which becomes 65 px.
     */
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        return px;
    }

    /**
     * Shows a modal network-error dialog with retry and quit buttons. A third "Hors-ligne" button
     * appears only when the device holds what an offline start needs.
     */
    public static void erreurReseau(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Réseau indisponible")
                .setCancelable(false)
                .setPositiveButton("Réessayer", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // recreate() rebuilds the current activity so its creation code runs
                        // again. This is lighter than the full package relaunch used by
                        // erreurChargement.
                        activity.recreate();
                    }
                })
                .setNegativeButton("Fermer l'application", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // finishAffinity closes every activity of the task below and including
                        // this one.
                        activity.finishAffinity();
                    }
                })
                .setIconAttribute(android.R.attr.alertDialogIcon);

        String message;

        // The offline option and the prompt text go together: "Veuillez faire un choix" is shown
        // with three buttons, and the plain connect message is shown when only retry and quit
        // exist.
        if (peutDemarrerHorsLigne(activity)) {
            builder.setNeutralButton("Hors-ligne", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    boolean startOK = false;
                    // When Constants.PEUT_SE_CONNECTER is false the .ser file is not read at all,
                    // and control falls through to the error dialog below.
                    if (getBlockData() != null && Constants.PEUT_SE_CONNECTER) {
                        try (FileInputStream fileIn1 = new FileInputStream(getBlockData());
                             ObjectInputStream in1 = new ObjectInputStream(fileIn1)) {
                            // The object read back is not kept. The test that follows looks only
                            // at the static BlockData.utilisateur and BlockData.pm, which must
                            // both be present with a name for the offline start to proceed.
                            in1.readObject();
                            in1.close();
                            fileIn1.close();

                            if (BlockData.utilisateur != null && BlockData.utilisateur.getNom() != null && BlockData.pm != null &&BlockData.pm.getNom() != null) {
                                startOK = true;

                                // MODE_HORS_LIGNE is set before MainActivity starts and is not
                                // reset anywhere in this method.
                                Constants.MODE_HORS_LIGNE = true;
                                final Intent intent2 = new Intent(activity, MainActivity.class);
                                activity.startActivity(intent2);
                            }
                        } catch (IOException | ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    // On failure the feedback depends on the flag: with PEUT_SE_CONNECTER true it
                    // shows a red top snackbar asking for internet, otherwise it shows the reload
                    // dialog with the CODE_INTERDIT_CONNEXION message.
                    if (!startOK) {
                        if (Constants.PEUT_SE_CONNECTER) {
                            afficheTopSnackbar(activity, "Impossible de se connecter, veuillez connecter votre terminal à internet et réessayer", 0, R.color.rouge);
                        } else {
                            erreurChargement("Erreur de connexion", ListeCodesErreurs.getErreur(ListeCodesErreurs.CODE_INTERDIT_CONNEXION), activity);
                        }
                    }
                }
            });
            message = "Veuillez faire un choix :";
        } else {
            message = "Veuillez connecter votre terminal à internet";
        }

        builder.setMessage(message);

        // The dialog is shown only while the activity exists and is not finishing; otherwise the
        // built dialog is dropped.
        if (activity != null && !activity.isFinishing()) {
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * ListesV5.initListes runs first so the sizes checked below reflect loaded data. An offline
     * start needs the brands, countries, cities and streets lists all non-empty, and a client kept
     * in SharedPreferencesUtil.
     */
    private static boolean peutDemarrerHorsLigne(Context context) {
        ListesV5.initListes();
        boolean peutDemarrer = getTailleListe(ListesV5.listeMarques) > 0 && getTailleListe(ListesV5.listePays) > 0
                && getTailleListe(ListesV5.listeVilles) > 0 && getTailleListe(ListesV5.hRues) > 0
                && SharedPreferencesUtil.isClientKeeped(context);

        // Even with every list filled, the start is refused when no .ser file exists in the
        // offline folder.
        if (getBlockData() == null)
            peutDemarrer = false;

        // Logs each factor and the final verdict so a refused offline start can be traced in
        // logcat.
        Log.d(TAG, "peutDemarrerHorsLigne: taille marques : " + getTailleListe(ListesV5.listeMarques)
                + " / taille pays : " + getTailleListe(ListesV5.listePays) + " / taille villes : " + getTailleListe(ListesV5.listeVilles)
                + " / taille rues : " + getTailleListe(ListesV5.hRues) + " / client : " + SharedPreferencesUtil.isClientKeeped(context) + " / peut demarrer : " + peutDemarrer);

        return peutDemarrer;
    }

    /**
     * Returns the first entry whose name ends with ".ser", or null when the folder is missing,
     * empty or has no such file. File.listFiles gives no order guarantee, so with several .ser
     * files the one picked is not fixed.
     */
    private static File getBlockData() {
        File rep = new File(Constants.DIR_OFFLINE);
        File[] listeFiles = rep.listFiles();
        if (listeFiles != null && listeFiles.length > 0) {
            for (File file : listeFiles) {

                if (file.getName().endsWith(".ser"))
                    return file;
            }
        }

        return null;
    }

    /**
     * Non-cancelable error dialog. Its retry button relaunches the whole package rather than
     * recreating the activity, and its quit button closes the task.
     */
    public static void erreurChargement(String titre, String msg, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titre)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Réessayer", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        redemarreEntierementAppli(activity);
                    }
                })
                .setNegativeButton("Fermer l'application", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        activity.finishAffinity();
                    }
                })
                .setIconAttribute(android.R.attr.alertDialogIcon);
        if (activity != null && !activity.isFinishing()) {
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Compares ids without regard to case and returns the first match. The result is null for a
     * null or empty id, or for a null or empty list. Every item's getId() must be non-null.
     */
    public static Item getItemAvecId(String id, List<Item> listeItems) {
        Item item = null;
        if (id != null && !id.equals("") && listeItems != null && listeItems.size() > 0) {
            for (Item i : listeItems) {
                if (i.getId().equalsIgnoreCase(id)) {
                    item = i;
                    break;
                }
            }
        }
        return item;
    }

    /**
     * Same lookup as getItemAvecId, applied to vehicle brands.
     */
    public static MarqueVehicule getMarqueAvecId(String id, List<MarqueVehicule> listeMarques) {
        MarqueVehicule item = null;
        if (id != null && !id.equals("") && listeMarques != null && listeMarques.size() > 0) {
            for (MarqueVehicule i : listeMarques) {
                if (i.getId().equalsIgnoreCase(id)) {
                    item = i;
                    break;
                }
            }
        }
        return item;
    }

    /**
     * Spherical law of cosines with a radius in metres, divided by 1000 so the result is in
     * kilometres. For example, (0,0) to (0,1) gives acos(cos 1°) = 0.0174533 rad, times 6367445 m,
     * which is about 111133 m, so the method returns about 111.13.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        long earthRadius = 6367445; // mètres
        double dLng = Math.toRadians(lon1) - Math.toRadians(lon2);
        double distance = earthRadius * Math.acos(Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.cos(dLng));

        return distance / 1000;
    }

    /**
     * Returns -1 when no location is given. Missing or non-numeric "latitude" and "longitude" keys
     * make optDouble return NaN, which then carries into the computed distance.
     */
    public static double getDistance(JSONObject o, Geolocalisation l) {
        double distance = -1;
        double dLatitude = o.optDouble("latitude");
        double dLongitude = o.optDouble("longitude");

        if (l != null) {
            distance = distance(dLatitude, dLongitude, l.getdLatitude(), l.getdLongitude());
        }
        return distance;
    }

    /**
     * On Android O and later, a channel with minimum importance and no badge is registered under a
     * fixed id before the notification is built, since notifications there need a channel.
     */
    public static void afficheNotification(Activity activity, String titre, String contenu, int drawable) {
        String CHANNEL_ID = "V5_CHANNEL_1";
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "V5_CHANNEL", importance);
            mChannel.setDescription("Logipol Mobile");
            mChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, CHANNEL_ID);
        builder.setSmallIcon(drawable)
                .setContentTitle(titre)
                .setContentText(contenu)
                .setNumber(0)
                .setAutoCancel(true);

        // The notification id is always 0, so each call replaces the notification left by the
        // previous one.
        notificationManager.notify(0, builder.build());
    }

    /**
     * Title and message with a single OK button that only dismisses. The dialog cannot be
     * cancelled with back or an outside tap, and is shown only if the activity is usable.
     */
    public static void afficheAlertDialog(String titre, String msg, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titre)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setIconAttribute(android.R.attr.alertDialogIcon);
        if (activity != null && !activity.isFinishing()) {
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Variant with a custom icon drawable. It calls activity.isFinishing() without a null check,
     * so the activity must be non-null.
     */
    public static void afficheAlertDialog(String titre, String msg, Activity activity, int idIcone) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titre)
                .setMessage(msg)
                .setIcon(ContextCompat.getDrawable(activity, idIcone))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setIcon(idIcone);
        if (!activity.isFinishing()) {
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Message-only variant without a title; OK only dismisses the dialog.
     */
    public static void afficheAlertDialog(String msg, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setIconAttribute(android.R.attr.alertDialogIcon);
        if (activity != null && !activity.isFinishing()) {
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Uses the fixed title "Information" and the given icon; the activity must be non-null.
     */
    public static void afficheAlertDialog(String msg, Activity activity, int idIcone) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Information")
                .setMessage(msg)
                .setIcon(ContextCompat.getDrawable(activity, idIcone))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        if (!activity.isFinishing()) {
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * With finitActivite true, OK finishes the calling activity instead of only dismissing, which
     * lets the caller leave a screen once the user has read the message.
     */
    public static void afficheAlertDialog(String titre, String msg, final Activity activity, int idIcone, boolean finitActivite) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titre)
                .setMessage(msg)
                .setIcon(ContextCompat.getDrawable(activity, idIcone))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (finitActivite) {
                            activity.finish();
                        } else
                            dialog.dismiss();
                    }
                });
        if (!activity.isFinishing()) {
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Unlike erreurChargement, this dialog can be cancelled and its only button dismisses it, with
     * no restart.
     */
    public static void erreurChargementSansRedemarrer(String titre, String msg, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titre)
                .setMessage(msg)
                .setCancelable(true)
                .setPositiveButton("Fermer", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setIconAttribute(android.R.attr.alertDialogIcon);
        if (activity != null && !activity.isFinishing()) {
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Calls the hidden SystemProperties.get(key, default) by reflection with a fallback of
     * "unknown". The property lookup returns that fallback when the key is unset, and any
     * reflection failure leaves the result null. The receiver passed to invoke is ignored because
     * the method is static.
     */
    public static String getManufacturerSerialNumber() {
        String serial = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            serial = (String) get.invoke(c, "ril.serialnumber", "unknown");
        } catch (Exception ignored) {
        }

        return serial;
    }

    /**
     * Joins the elements with commas, e.g. {"a","b","c"} gives "a,b,c". An empty array gives "".
     * The array itself must be non-null.
     */
    public static String arrayToString(String[] a) {
        String separator = ",";
        StringBuilder result = new StringBuilder();
        if (a.length > 0) {
            for (String stri : a) {
                result.append(stri).append(separator);
            }
            // Removes the single trailing comma. This works because the separator is one character
            // long.
            return result.deleteCharAt(result.length() - separator.length()).toString();
        } else
            return "";
    }

    /**
     * Shows a TSnackbar on the window's root view, pushed 25 dp down from the top, with the given
     * background colour and white centred text. The snackbar view's layout params must be
     * MarginLayoutParams for the cast to succeed. The duration is passed through unchanged.
     */
    public static void afficheTopSnackbar(Activity activity, String msg, int duree, int idCouleur) {
        TSnackbar snackbar = TSnackbar.make(activity.getWindow().getDecorView().getRootView(), msg, duree);
        View snackbarView = snackbar.getView();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) snackbarView.getLayoutParams();
        params.setMargins(0, dpToPx(activity, 25), 0, 0);
        snackbarView.setLayoutParams(params);
        snackbarView.setBackgroundColor(ContextCompat.getColor(activity, idCouleur));

        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * A positive value gets the suffix appended, e.g. (3, " km", "?") gives "3 km", while 0 or a
     * negative value gives the error text.
     */
    public static String checkIntToStr(int entier, String suffixe, String erreur) {
        return entier > 0 ? entier + suffixe : erreur;
    }

    /**
     * The negated test sends zero and negatives to the error text, e.g. 2.5 gives "2.5" and 0
     * gives the error text. NaN fails "<= 0", so it is returned as "NaN".
     */
    public static String checkFloatToStr(float entier, String erreur) {
        return !(entier <= 0) ? String.valueOf(entier) : erreur;
    }

    /**
     * Toggles a view with a height animation: it grows from its current height to its measured
     * height, or shrinks to 0, depending on whether it is visible now.
     */
    public static void expand(final View v, int vitesse) {
        // Any state other than VISIBLE, whether INVISIBLE or GONE, counts as collapsed and
        // triggers an expand.
        boolean estExpand = v.getVisibility() != View.VISIBLE;

        final int debutHauteur = v.getHeight();
        int finHauteur = 0;
        if (estExpand) {
            if (v instanceof TextView)
                ((TextView) v).setMinLines(((TextView) v).getLineCount());
            // getSize(0) is 0, and 0 used as a measure spec means UNSPECIFIED mode with size 0, so
            // the view measures to its natural size with no parent constraint.
            int largeur = View.MeasureSpec.getSize(0);
            v.measure(largeur, largeur);
            finHauteur = v.getMeasuredHeight();
        }

        // On collapse the target stays 0, so the animation runs from the current height down to
        // nothing.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(debutHauteur, finHauteur);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the animated height into the layout params and asks for
                // layout, so the view needs layout params, meaning it must be attached to a
                // parent.
                v.getLayoutParams().height = (int) animation.getAnimatedValue();
                v.requestLayout();
            }
        });

        final boolean finalEstExpand = estExpand;
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The view becomes visible at the start of an expand, so the growth can be seen.
                if (finalEstExpand)
                    v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After a collapse the view is set INVISIBLE, not GONE, while its height param is
                // left at the final value of 0.
                if (!finalEstExpand)
                    v.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        // vitesse is the duration in milliseconds, and the decelerating interpolator slows the
        // motion toward the end.
        valueAnimator.setDuration(vitesse);
        valueAnimator.start();
    }

    /**
     * Displays the number underlined and makes both the text and the button open it. An
     * ACTION_VIEW intent with a tel: URI opens the dialer with the number filled in, without
     * placing the call.
     */
    public static void setAutoLinkForPhoneWorkaround(final Activity activity, TextView tv, ImageButton ib, final String telephone) {
        tv.setText(telephone);
        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        View.OnClickListener o = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + telephone));
                activity.startActivity(intent);
            }
        };
        tv.setOnClickListener(o);
        ib.setOnClickListener(o);
    }

    /**
     * Makes the characters from debut up to fin bold, so 0 <= debut <= fin <= str.length() must
     * hold. With EXCLUSIVE_INCLUSIVE, text later inserted at fin also becomes bold, while text
     * inserted at debut does not.
     */
    public static SpannableStringBuilder transformeEnGras(String str, int debut, int fin) {
        SpannableStringBuilder sb = new SpannableStringBuilder(str);
        sb.setSpan(new StyleSpan(Typeface.BOLD), debut, fin, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return sb;
    }

    /**
     * Returns null without showing anything when the activity is finishing or destroyed, so
     * callers must null-check before dismissing. The spinner cannot be cancelled by back or by an
     * outside tap.
     */
    public static ProgressDialog afficheProgressDialog(Activity activity, String texte) {
        ProgressDialog progressDialog = null;
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(texte);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
        return progressDialog;
    }

    /**
     * Treats a null list as size 0 so the offline-start checks can compare without null tests.
     */
    public static int getTailleListe(List liste) {
        return liste == null ? 0 : liste.size();
    }

    /**
     * Sums the sizes of all lists stored under the keys, e.g. {"A": 2 items, "B": 3 items} gives
     * 5. A null table gives 0, and every stored list must be non-null.
     */
    public static int getTailleListe(Hashtable<String, List<Item>> liste) {
        int taille = 0;
        if (liste != null) {

            for (String cle : liste.keySet()) {
                taille += liste.get(cle).size();
            }
        }

        return taille;
    }

    /**
     * Enregistre l'IMEI du terminal
     *
     * @param activity L'activité appelante
     */
    public static void demandeIMEI(final Activity activity) {
        // Builds a modal dialog holding a horizontal row with a paste button and a 15-digit
        // numeric field. Settings, OK and cancel buttons guide the user to copy the IMEI from the
        // device info screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Renseignez votre IMEI");
        builder.setMessage("Afin de récupérer votre IMEI : \n" +
                "- Cliquez sur le bouton \"Paramètres\"\n" +
                "- Appuyez longuement sur le code IMEI jusqu'à voir apparaitre le message \"copié\"\n" +
                "- Cliquez sur la touche physique \"Retour\" afin de revenir sur l'application LogipolVe\n" +
                "- Appuyez sur l'image \"Presse-papier\" situé à gauche du champ de l'IMEI afin de coller le texte copié précédemment puis validez");
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // The length filter caps input at 15 characters, so only exactly 15 can pass the length
        // check below.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        final ImageButton clipboardbtn = new ImageButton(activity);
        clipboardbtn.setBackground(null);
        clipboardbtn.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.clipboard_next));
        layout.addView(clipboardbtn);
        layout.addView(input);
        builder.setView(layout);
        builder.setCancelable(false);
        // Leaves an empty listener so the button is created. The real handler is attached after
        // show(), because dialog buttons exist only then, and a builder listener would dismiss the
        // dialog even when the check fails.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // Any builder button click dismisses the dialog, so demandeIMEI is called again to have a
        // fresh dialog waiting when the user returns from the device info settings.
        builder.setNeutralButton("Paramètres", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                activity.startActivity(new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS));
                demandeIMEI(activity);
            }
        });
        builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                activity.finishAffinity();
            }
        });
        final AlertDialog dialogueModifCodeClient = builder.create();
        dialogueModifCodeClient.show();
        // Any editor action, such as the keyboard's done key, runs the same validation as tapping
        // OK. Returning false leaves the default handling in place.
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                dialogueModifCodeClient.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                return false;
            }
        });
        // Checks in order: length, numeric content, then MobileToolkit.verifieIMEI. The first
        // failure puts an error on the field and keeps the dialog open.
        dialogueModifCodeClient.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean fermeDialogue = true;
                // A blank or short entry fails here. Combined with the 15-character filter, only
                // exactly 15 characters move on.
                if (input.getText().toString().trim().equals("") || input.getText().toString().trim().length() < 15) {
                    input.setError("L'IMEI est composé de 15 caractères");
                    fermeDialogue = false;
                } else if (!MobileToolkit.isStringNumeric(input.getText().toString().trim())) {
                    input.setError("L'IMEI ne doit contenir que des caractères numériques");
                    fermeDialogue = false;
                } else if (!MobileToolkit.verifieIMEI(input.getText().toString().trim())) {
                    input.setError("L'IMEI est invalide");
                    fermeDialogue = false;
                } else {
                    // On success the IMEI is stored in Constants and saved. A copy is written to
                    // Documents/logipol/temp/i, and a write failure there is only printed. The
                    // package is then relaunched and the dialog is dismissed.
                    Constants.IMEI = input.getText().toString().trim();
                    Constants.savePreferences();

                    File dossierTemp = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/" + "logipol/temp/");
                    // The mkdirs result is not checked; a failure shows up as the IOException
                    // caught below.
                    if (!dossierTemp.exists())
                        dossierTemp.mkdirs();

                    try {
                        FileUtil.setFile(new File(dossierTemp + "/i"), Constants.IMEI);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    redemarreEntierementAppli(activity);
                }

                if (fermeDialogue)
                    dialogueModifCodeClient.dismiss();
            }
        });

        // Fills the field with the clipboard's first item, as the instructions describe. The
        // length filter still applies to the pasted text.
        clipboardbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                input.setText(getClipboardText(activity));
            }
        });
    }

    /**
     * Affiche un message d'erreur si une erreur de synchronisation du code client se produit
     *
     * @param titre    le titre du message
     * @param msg      le message
     * @param activity l'activité appelante
     */
    public static void erreurCodeClient(String titre, String msg, final Activity activity) {
        // Non-cancelable dialog with three choices: retry by recreating the activity, enter
        // another client code, or close the task.
        new AlertDialog.Builder(activity).setTitle(titre)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Réessayer", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        activity.recreate();
                    }
                })
                .setNeutralButton("Modifier votre code client", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // A second dialog asks for a six-character code. Its OK handler is
                        // replaced after show(), as in demandeIMEI, so a refused code keeps the
                        // dialog open.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("Veuillez renseigner votre code client");
                        final EditText input = new EditText(activity);
                        input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                        input.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                        // Together with the length check below, this limits accepted codes to
                        // exactly six characters.
                        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
                        builder.setView(input);
                        builder.setCancelable(false);
                        builder.setPositiveButton("Valider", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                        builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        final AlertDialog dialogueModifCodeClient = builder.create();
                        dialogueModifCodeClient.show();
                        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                dialogueModifCodeClient.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                                return false;
                            }
                        });
                        dialogueModifCodeClient.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean fermeDialogue = true;
                                // A blank or short code is refused on the spot.
                                if (input.getText().toString().trim().equals("") || input.getText().toString().trim().length() < 6) {
                                    input.setError("Le code client est composé de 6 caractères");
                                    fermeDialogue = false;
                                } else {
                                    // Re-entering the current code is refused with an error. A
                                    // different code also needs a network connection before
                                    // anything is changed.
                                    if (!input.getText().toString().trim().equals(Constants.CODE_CLIENT)) {
                                        if (!Connectivity.isConnected(activity)) {
                                            // Without network only a snackbar appears.
                                            // fermeDialogue stays true, so the code dialog closes
                                            // and nothing is saved.
                                            afficheTopSnackbar(activity, "Réseau indisponible", 0, R.color.rouge);
                                        } else {
                                            // Deletes only the eight cached .dat files named below
                                            // and leaves every other file in the folder. The
                                            // folder must exist, because its listing is iterated
                                            // without a null check.
                                            File dossierBlock = new File(Constants.DIR_COMMUN);
                                            File[] listeFichiers = dossierBlock.listFiles();
                                            for (File file : listeFichiers) {
                                                switch (file.getName()) {
                                                    case "fourrieresV5.dat":
                                                        file.delete();
                                                        break;
                                                    case "listeFichesFourriereV5.dat":
                                                        file.delete();
                                                        break;
                                                    case "listePatrouillesV5.dat":
                                                        file.delete();
                                                        break;
                                                    case "listeVillesV5.dat":
                                                        file.delete();
                                                        break;
                                                    case "typesActivitesV5.dat":
                                                        file.delete();
                                                        break;
                                                    case "listeFichesFourriereEnlevesV5.dat":
                                                        file.delete();
                                                        break;
                                                    case "registresActivitesV5.dat":
                                                        file.delete();
                                                        break;
                                                    case "typesEvenementV5.dat":
                                                        file.delete();
                                                        break;
                                                }
                                            }
                                            // The new code is stored in upper case. The city and
                                            // street are cleared and DEJA_UTILISE is set, then
                                            // everything is saved before the full relaunch so the
                                            // new values are on disk when the app starts again.
                                            Constants.CODE_CLIENT = input.getText().toString().trim().toUpperCase();
                                            Constants.DEJA_UTILISE = true;
                                            Constants.VILLE = "";
                                            Constants.RUE = "";
                                            Constants.savePreferences();
                                            redemarreEntierementAppli(activity);
                                        }
                                    } else {
                                        input.setError("Le code client est le même que celui enregistré précédemment");
                                        fermeDialogue = false;
                                    }
                                }
                                if (fermeDialogue)
                                    dialogueModifCodeClient.dismiss();
                            }
                        });
                    }
                })
                .setNegativeButton("Fermer l'application", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        activity.finishAffinity();
                    }
                })
                .setIconAttribute(android.R.attr.alertDialogIcon).show();
    }

    /**
     * Récupère la String contenu dans le presse-papier
     *
     * @param c contexte de l'activité appelante
     * @return String du contenu du presse-papier
     */
    public static String getClipboardText(Context c) {
        // Returns the first clip item coerced to text, or "" when the clipboard service or the
        // primary clip is missing.
        ClipboardManager clipboardManager = (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboardManager != null && clipboardManager.getPrimaryClip() != null
                ? clipboardManager.getPrimaryClip().getItemAt(0).coerceToText(c).toString() : "";
    }

    /**
     * Case-insensitive label test. Both the list and libelle must be non-null, and items with a
     * null label simply never match.
     */
    public static boolean listHas(List<Item> liste, String libelle) {
        boolean isHas = false;
        for (Item item : liste) {
            if (libelle.equalsIgnoreCase(item.getLibelle())) {
                isHas = true;
                break;
            }
        }
        return isHas;
    }

    /**
     * Same test for a plain list of strings.
     */
    public static boolean strListHas(List<String> liste, String libelle) {
        boolean isHas = false;
        for (String item : liste) {
            if (libelle.equalsIgnoreCase(item)) {
                isHas = true;
                break;
            }
        }
        return isHas;
    }

    /**
     * Same test for vehicle brands, by label.
     */
    public static boolean listMarqueHas(List<MarqueVehicule> liste, String libelle) {
        boolean isHas = false;
        for (MarqueVehicule item : liste) {
            if (libelle.equalsIgnoreCase(item.getLibelle())) {
                isHas = true;
                break;
            }
        }
        return isHas;
    }

    /**
     * Returns the first item whose label matches without regard to case, or null when none does.
     */
    public static Item getListeItem(List<Item> liste, String libelle) {
        for (Item item : liste) {
            if (libelle.equalsIgnoreCase(item.getLibelle())) {
                return item;
            }
        }
        return null;
    }

    /**
     * The flag picks the field compared: the id when true and the label when false, both without
     * regard to case. E.g. (list, "12", true) matches the brand with id "12".
     */
    public static MarqueVehicule getMarque(List<MarqueVehicule> liste, String libelle, boolean rechercheAvecId) {
        for (MarqueVehicule item : liste) {
            if ((rechercheAvecId && item.getId().equalsIgnoreCase(libelle)) || (!rechercheAvecId && item.getLibelle().equalsIgnoreCase(libelle))) {
                return item;
            }
        }
        return null;
    }

    /**
     * Unlike checkEmpty, a string holding only spaces counts as empty here.
     */
    public static boolean checkStringEmpty(String str) {

        return str == null || str.trim().equals("");
    }

    /**
     * A dwelling counts as empty when it is null or its id is null or blank.
     */
    public static boolean checkHabitationEmpty(Habitation h) {

        return h == null || h.getId() == null || h.getId().trim().equals("");
    }

    /**
     * Keeps a short rolling log in BlockData.listeLogs, creating the list on first use.
     */
    public static void checkLogsListe(String info) {
        if (BlockData.listeLogs == null) {
            BlockData.listeLogs = new ArrayList<>();
        }
        // Old entries are dropped before the add, so the list holds at most 21 entries: at 21, one
        // is removed to reach 20, and the add brings it back to 21.
        while (BlockData.listeLogs.size() > 20)
            BlockData.listeLogs.remove(0);

        BlockData.listeLogs.add(info);
    }

    /**
     * Copies recursively: directories are recreated and walked child by child, and files are
     * copied byte for byte. An IOException is thrown when a needed directory cannot be created.
     */
    public static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists() && !targetLocation.mkdirs()) {
                throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
            }

            String[] children = sourceLocation.list();
            // A null listing, from an unreadable directory, is skipped, so that directory is
            // created empty.
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    copyDirectory(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
                }
            }
        } else {

            // make sure the parent directory of the target exists
            File directory = targetLocation.getParentFile();
            if (directory != null && !directory.exists() && !directory.mkdirs()) {
                throw new IOException("Cannot create dir " + directory.getAbsolutePath());
            }

            InputStream in = new FileInputStream(sourceLocation);
            OutputStream out = new FileOutputStream(targetLocation);

            // Copy the bits from in to out
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1 KB chunks until read reports the end of the stream with -1.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
    }

    ////////////////////////////////////////////////////////////////
    ////                    Gestion de la trace                  ///
    ////////////////////////////////////////////////////////////////

    /**
     * Active le service de traceur GPS
     *
     * @param activity       l'activité appelante
     * @param doitDemarrerOuRedemarrer true si le service doit démarrer, false pour l'arrêter
     */
    public static void activeServiceTraceur(Context activity, boolean doitDemarrerOuRedemarrer) {
        // The start action "demarreTrace" is read by TraceurGPSService. On O and later,
        // startForegroundService is required to start a service from the background, and that
        // service is expected to go foreground promptly. Passing false stops the service instead.
        Intent i = new Intent(activity, TraceurGPSService.class);
        if (doitDemarrerOuRedemarrer) {
            i.setAction("demarreTrace");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(i);
            } else {
                activity.startService(i);
            }
        } else {
            activity.stopService(i);
        }
    }

    /**
     * Vérifie si le service traceur est en route
     *
     * @param context le context de l'activité appelante
     * @return l'état de marche du service
     */
    public static boolean isServiceTraceurRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningServices is deprecated since Android O and then returns at least the caller's
        // own services, which covers this check on the app's own tracker class.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TraceurGPSService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Demande au service traceur de démarrer une nouvelle trace GPS.
     * Si le service traceur n'était pas encore lancé, il démarre en effectuant une nouvelle trace GPS
     *
     * @param context le context de l'activité appelante
     */
    public static void nouvelleTraceServiceTraceur(Context context) {
        Intent i = new Intent(context, TraceurGPSService.class);
        // The action depends on state: "demarreTrace" when the service is not yet running, and
        // "nouvelleTrace" when it is. Either way the same start call delivers the intent.
        if (!isServiceTraceurRunning(context))
            i.setAction("demarreTrace");
        else
            i.setAction("nouvelleTrace");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(i);
        } else {
            context.startService(i);
        }
    }

    /**
     * Demande au traceur GPS de renvoyer la trace enregistrée jusqu'à cet instant
     *
     * @param context le context de l'activité appelante
     */
    public static void getTrace(Context context) {
        // Does nothing when the tracker is not running, so this call never starts the service just
        // to request a trace.
        if (!isServiceTraceurRunning(context))
            return;
        Intent i = new Intent(context, TraceurGPSService.class);
        i.setAction("getTrace");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(i);
        } else {
            context.startService(i);
        }
    }

    /**
     * Envoi les traces GPS sauvegardées sur le terminal
     *
     * @param context le context de l'activité appelante
     */
    public static void envoiTraces(Context context) {
        // Always delivers "sendTraces", starting the service if needed, so saved traces can be
        // sent even when no trace is in progress.
        Intent i = new Intent(context, TraceurGPSService.class);
        i.setAction("sendTraces");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(i);
        } else {
            context.startService(i);
        }
    }

    /**
     * Width in pixels of the default display, as reported by Display.getSize.
     */
    public static int getScreenWidth(Activity a) {
        int width;
        Display display = a.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        return width;
    }

    /**
     * Sends an SMS only when SEND_SMS is already granted. Otherwise, on Android M and later, it
     * asks for the permission with request code 10, and this call sends nothing.
     */
    public static void envoiSMS(Activity activity, String telephone, String msg) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.SEND_SMS)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                // Both PendingIntents use request code 0 and flags 0. The broadcasts they fire are
                // matched by the action strings "SMS_SENT" and "SMS_DELIVERED" that the receivers
                // below filter on.
                PendingIntent sentPI = PendingIntent.getBroadcast(activity, 0,
                        new Intent("SMS_SENT"), 0);

                PendingIntent deliveredPI = PendingIntent.getBroadcast(activity, 0,
                        new Intent("SMS_DELIVERED"), 0);

                //---when the SMS has been sent---
                activity.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context arg0, Intent arg1) {
                        // The receiver unregisters itself on its first broadcast, so each send
                        // adds exactly one listener that handles one result.
                        activity.unregisterReceiver(this);
                        // Success shows a snackbar in the primary colour. Each listed SmsManager
                        // failure code shows the same red error, and any other code shows nothing.
                        switch (getResultCode()) {
                            case Activity.RESULT_OK:
                                afficheTopSnackbar(activity, "SMS envoyé avec succès", -1, R.color.colorPrimaryDark);
                                break;
                            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                                afficheTopSnackbar(activity, "Impossible d'envoyer le SMS", -1, R.color.rouge);
                                break;
                            case SmsManager.RESULT_ERROR_NO_SERVICE:
                                afficheTopSnackbar(activity, "Impossible d'envoyer le SMS", -1, R.color.rouge);
                                break;
                            case SmsManager.RESULT_ERROR_NULL_PDU:
                                afficheTopSnackbar(activity, "Impossible d'envoyer le SMS", -1, R.color.rouge);
                                break;
                            case SmsManager.RESULT_ERROR_RADIO_OFF:
                                afficheTopSnackbar(activity, "Impossible d'envoyer le SMS", -1, R.color.rouge);
                                break;
                        }
                    }
                }, new IntentFilter("SMS_SENT"));

                //---when the SMS has been delivered---
                activity.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context arg0, Intent arg1) {
                        // The delivery receiver also removes itself after one report, then shows a
                        // short toast for delivered or cancelled.
                        activity.unregisterReceiver(this);
                        switch (getResultCode()) {
                            case Activity.RESULT_OK:
                                Toast.makeText(activity, "SMS delivered", Toast.LENGTH_SHORT).show();
                                break;
                            case Activity.RESULT_CANCELED:
                                Toast.makeText(activity, "SMS not delivered", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                }, new IntentFilter("SMS_DELIVERED"));

                SmsManager sms = SmsManager.getDefault();
                sms.sendTextMessage(telephone, null, msg, sentPI, deliveredPI);
            } catch (Exception e) {
                afficheTopSnackbar(activity, "Impossible d'envoyer le SMS", -1, R.color.rouge);
                e.printStackTrace();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.requestPermissions(new String[]{Manifest.permission.SEND_SMS},
                        10);
            }
        }
    }

    /**
     * Converts a boolean to the French "Oui" or "Non" for display.
     */
    public static String boolToStr(boolean b) {
        return b ? "Oui" : "Non";
    }

    /**
     * Découpe une adresse provenant du GPS et la sépare en trois éléments (numéro, suffixe et rue)
     *
     * @param adr L'adresse envoyée par le GPS
     * @return Le tableau contenant les trois données
     */
    public static String[] extractAdresseFromGps(String adr) {
        // Splits on single spaces. For example, "12bis Rue de la Paix" turns its first word into
        // "12" and then inserts "bis", giving numero "12", suffixe "bis" and rue "Rue de la Paix".
        // "5 Avenue Émile" gives "5", "" and "Avenue Emile".
        String[] address = adr.split(" ");

        String numero = "";
        String suffixe = "";
        String rue = "";

        if (address.length > 0) {
            String[] SUFFIXES = new String[]{"bis", "ter", "qua"};
            // The suffixes are tried in the order bis, ter, qua, and the first one found ends the
            // loop, so at most one is split off.
            for (int i=0; i<3; i++) {
                // Uses a substring test on the lowercased first word when it holds a digit. The
                // suffix is cut out of it and reinserted as a separate word right after the
                // number, so the suffix check below picks it up.
                if (isStringContainsNumber(address[0]) && address[0].toLowerCase().contains(SUFFIXES[i])) {
                    address[0] = address[0].toLowerCase().replace(SUFFIXES[i], "");
                    // insertStr counts positions from 1, so index 2 places the suffix at array
                    // position 1, right after the number.
                    address = insertStr(address, SUFFIXES[i],2);
                    break;
                }
            }
            // The number is kept only when the first word is all digits or a digit range like
            // "12-14"; otherwise numero is "". Either way rue is built from the second word
            // onward.
            numero = (address[0].matches("\\d+") || address[0].matches("\\d+-\\d+")) ? address[0] : "";
            if (address.length > 1) {
                int position = 1;
                // A suffix is recognised only as the second word, in any case, and is kept as
                // written. The street then starts one word later.
                if (address[1].equalsIgnoreCase("bis") || address[1].equalsIgnoreCase("ter") || address[1].equalsIgnoreCase("qua")) {
                    suffixe = address[1];
                    position++;
                }
                for (int i = position; i < address.length; i++) {
                    rue += " " + address[i];
                }
                // Only the listed accented E and A letters, in upper and lower case, are replaced.
                // Other accents such as ç or ô remain.
                rue = rue.trim().replace("É", "E").replace("È", "E").replace("Ê", "E")
                        .replace("À", "A").replace("Â", "A").replace("é","e").replace("è","e")
                        .replace("ê","e").replace("à","a").replace("â","a");
            }
        }
        return new String[]{numero, suffixe, rue};
    }

    /**
     * Ajout d'une chaine de caractères à un index particulier
     *
     * @param arr le tableau de string
     * @param str la string à ajouter
     * @param index l'index à partir duquel ajouter
     * @return retourne le tableau modifié
     */
    public static String[] insertStr(String[] arr, String str, int index) {
        // Builds a copy one element longer with str at position index-1, counting from 1. For
        // example, (["a","b","c"], "x", 2) gives ["a","x","b","c"]. index must lie between 1 and
        // arr.length+1; index 0 would read arr[-1] on the first step.
        String[] newArray = new String[arr.length + 1];
        for (int i = 0; i < newArray.length; i++)
            newArray[i] = i < index - 1 ? arr[i] : i == index - 1 ? str : arr[i - 1];

        return newArray;
    }
}
