/*
 * Formats an EditText as "DD/MM/YYYY HH:MM" while the user types only digits. Each change strips
 * non-digits, pads the missing positions with placeholder letters, rewrites the field and places
 * the cursor after the last digit. Once twelve digits exist, out-of-range parts are replaced from
 * the current time, the field is flagged, and a warning appears for dates between two months and
 * ten days ago.
 */
package com.telroren.logipol.android.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.telroren.logipol.android.mobile.Constants;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Ajoute un masque (jj/mm/aaaa hh:mm) sur le champ de saisie date et time
 * (saisir que les chiffres)
 */
public class DateTimeWatcherConstatation implements TextWatcher {

    /**
     * Holds the last text this watcher wrote. A change equal to it is ignored, which stops the
     * setText below from re-entering this method endlessly.
     */
    private String current = "";
    /**
     * Placeholder letters: the digits "0312" take the rest from index 4, giving "0312AAAAHHMM" and
     * the field "03/12/AAAA HH:MM".
     */
    private String ddmmyyyyhhmm      = "JJMMAAAAHHMM";
    private Calendar cal = Calendar.getInstance();
    private EditText et;
    private Activity activity;

    public DateTimeWatcherConstatation(EditText et, Activity activity) {
        this.et = et;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!s.toString().equals(current)) {
            String clean = s.toString().replaceAll("[^\\d.]|\\.", "");
            String cleanC = current.replaceAll("[^\\d.]|\\.", "");

            int cl = clean.length();
            int sel = cl;
            // Adds one for each slash already passed: 1 digit gives 1, 3 give 4 and 5 give 7,
            // matching the position after that digit in the mask.
            for (int i = 2; i <= cl && i < 6; i += 2) {
                sel++;
            }
            //Fix length
            if (sel > 10) {
                // From 9 digits onward the space after the year is passed as well: 9 digits give
                // 11 and then 12, the index after the first hour digit.
                sel += 1;
            }
            if (sel > 13) {
                sel += 1;
            }

            //Fix for pressing delete before separator
            if (clean.equals(cleanC)) {
                // Unchanged digits mean a separator was deleted, so the cursor steps back over it.
                sel--;
            }

            //Veification date

            if (clean.length() < 12) {
                clean = clean + ddmmyyyyhhmm.substring(clean.length());
            } else {

                boolean isValid = true;
                //Date system (pour verification)
                Calendar cal2 = Calendar.getInstance();
                Date sysDate = new Date();
                cal2.setTime(DateUtil.ajouteMinutes(sysDate, -1));

                //Get date in field (not valid)
                int day  = Integer.parseInt(clean.substring(0,2));
                int mon  = Integer.parseInt(clean.substring(2,4));
                int year = Integer.parseInt(clean.substring(4,8));
                int h    = Integer.parseInt(clean.substring(8,10));
                int i    = Integer.parseInt(clean.substring(10,12));

                //Veification heure
                if (h == 24 || h > 24){
                    // Only digits reach this point, so no value is negative; hours of 24 or more
                    // and minutes above 59 are replaced.
                    h = cal2.get(Calendar.HOUR_OF_DAY);
                    isValid = false;
                }

                //Veification minute
                if (i > 59){
                    i = cal2.get(Calendar.MINUTE);
                    isValid = false;
                }

                //Veification month
                if ( mon < 1 || mon > 12 ){
                    mon = cal2.get(Calendar.MONTH) + 1;
                    isValid = false;
                }
                // The day is set to 1 before the month so that a day left from an earlier call,
                // such as 31, cannot roll a 30-day month into the next one.
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.MONTH, mon-1);

                //Veification year
                if ( year < 1900 || year > 2100){
                    year = cal2.get(Calendar.YEAR);
                    isValid = false;
                }
                // The year is corrected before it is set, so the month length below uses the final
                // year; day 29 in month 2 of a non-leap year exceeds 28 and is replaced.
                cal.set(Calendar.YEAR, year);

                //Verifiaction day
                if(day > cal.getActualMaximum(Calendar.DAY_OF_MONTH) || day == 0) {
                    day = cal2.get(Calendar.DAY_OF_MONTH);
                    isValid = false;
                }

                if (!isValid){
                    // One message covers every part replaced in this edit, and parts that were in
                    // range are kept.
                    et.setError("Votre date a été modifiée automatiquement car incorrecte");
                }

                // Day, month, hour and minute are padded to two digits and the year keeps its
                // four, so clean is again twelve digits; for example 5, 3, 7, 0 become 05, 03, 07,
                // 00.
                clean = String.format("%02d%02d%02d%02d%02d",
									day, mon, year, h, i);

                String mydatetime = String.format("%s/%s/%s %s:%s",
                        clean.substring(0,2), clean.substring(2,4),
                        clean.substring(4,8), clean.substring(8,10), clean.substring(10,12));

                try {
                    Date d = Constants.DATE_TIME_FORMAT.parse(mydatetime);
                    // ---------------------------------
                    // Avertissement si la date est entre deux mois et dix jours avant aujourd'hui
                    // ---------------------------------
                    if(d != null){
                        // Flags dates from exactly two months ago up to, but not including, ten
                        // days ago; older dates and dates in the last ten days pass silently.
                        if (d.equals(DateUtil.ajouteMois(new Date(), -2)) ||
                                (d.after(DateUtil.ajouteMois(new Date(), -2)) && d.before(DateUtil.ajouteJours(new Date(), -10)))){
                            et.setError("La date de constatation semble invalide, veuillez la modifier si nécessaire");
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            String fulldate = String.format("%s/%s/%s %s:%s",
                                            clean.substring(0,2), clean.substring(2,4),clean.substring(4,8),
                                            clean.substring(8,10),clean.substring(10,12));

            sel = sel < 0 ? 0 : sel;
            current = fulldate;
            et.setText(current);
            et.setSelection(sel < current.length() ? sel : current.length());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {}


    /**
     * Shows a non-cancelable alert whose only OK button closes it. The button is fetched after
     * show, because AlertDialog creates its buttons then, and is stretched to full width.
     */
    private void afficheWarning(String titre, String message){

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titre);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        LinearLayout.LayoutParams neutralButtonParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        neutralButtonParams.weight = 1;
        neutralButtonParams.gravity = Gravity.CENTER;
        alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setLayoutParams(neutralButtonParams);
    }
}
