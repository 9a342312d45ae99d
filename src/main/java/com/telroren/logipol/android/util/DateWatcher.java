/*
 * Masks an EditText as DD/MM/YYYY while the user types. Digits are pulled out and missing ones are
 * shown as placeholder letters. Once eight digits exist, the month, year and day are clamped to
 * valid values and an error is shown on the field. current holds the last text written, so the
 * callback fired by its own setText sees equal text and does nothing.
 */
package com.telroren.logipol.android.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.Calendar;

public class DateWatcher implements TextWatcher {

	private String current = "";
	private String ddmmyyyy = "JJMMAAAA";
	private Calendar cal = Calendar.getInstance();
	private EditText et;

	public DateWatcher(EditText et) {
		this.et = et;
	}
	
	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (!s.toString().equals(current)) {
			// Keeps digits only, dropping slashes, placeholder letters and dots.
			String clean = s.toString().replaceAll("[^\\d.]|\\.", "");
			String cleanC = current.replaceAll("[^\\d.]|\\.", "");

			int cl = clean.length();
			// The cursor goes after the digits plus one per slash passed: 3 digits give 4, as in
			// "12/3|".
			int sel = cl;
			for (int i = 2; i <= cl && i < 6; i += 2) {
				sel++;
			}
			if (clean.equals(cleanC)) {
				// Unchanged digits mean a slash or placeholder was deleted, so the cursor steps
				// back one.
				sel--;
			}

			if (clean.length() < 8) {
				// "123" is padded from the placeholder's tail to "123MAAAA", shown as
				// "12/3M/AAAA".
				clean = clean + ddmmyyyy.substring(clean.length());
			} else {
				int day = Integer.parseInt(clean.substring(0, 2));
				int mon = Integer.parseInt(clean.substring(2, 4));
				int year = Integer.parseInt(clean.substring(4, 8));
				boolean dateModified = false;

				if (mon < 1 || mon > 12) {
					if(mon<1)mon=1;else if (mon>12)mon=12;
					dateModified = true;
				}
				// Day 1 is set before the month so that a current day such as 31 cannot roll the
				// calendar into the next month.
				cal.set(Calendar.DATE, 1);
				cal.set(Calendar.MONTH, mon - 1);
				if (year < 1900 || year > 2100) {
					if(year<1900)year=1900;else if (year>2100)year=2100;

					dateModified = true;
				}
				cal.set(Calendar.YEAR, (year));
				int dayMax = cal.getActualMaximum(Calendar.DATE);
				if (day > dayMax) {
					day = cal.getActualMaximum(Calendar.DATE);
					dateModified = true;
				}

				if (dateModified) {
					et.setError("Votre date a été modifiée automatiquement car incorrecte");
				}
				// Digits past the eighth are dropped here; day 31 with month 02 becomes the last
				// day of February for that year.
				clean = String.format("%02d%02d%02d", day, mon, year);
			}

			clean = String.format("%s/%s/%s", clean.substring(0, 2),
					clean.substring(2, 4), clean.substring(4, 8));

			sel = sel < 0 ? 0 : sel;
			// Stored before setText so that the re-entrant callback returns early.
			current = clean;
			et.setText(current);
			et.setSelection(sel < current.length() ? sel : current.length());
		}
	}

}
