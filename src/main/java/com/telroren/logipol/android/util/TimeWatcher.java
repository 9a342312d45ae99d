package com.telroren.logipol.android.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Shapes typed digits into HH:MM, padding missing positions from the placeholder "HHMM".
 */
public class TimeWatcher implements TextWatcher {

	private String current = "";
	private String hhmm = "HHMM";
	private EditText et;

	public TimeWatcher(EditText et) {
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
		// setText below fires this again; the match against current stops that recursion.
		if (!s.toString().equals(current)) {
			String clean = s.toString().replaceAll("[^\\d.]|\\.", "");
			String cleanC = current.replaceAll("[^\\d.]|\\.", "");

			// The cursor goes after the digits, plus one once the colon is passed: 3 digits give
			// position 4, as in "12:3".
			int sel = clean.length() >= 2 ? clean.length() + 1 : clean.length();
			// Unchanged digits mean the colon was deleted, so the cursor steps back one.
			if (clean.equals(cleanC)) {
				sel--;
			}

			// Digits typed past the fourth are dropped.
			if (clean.length() < 4) {
				clean = clean + hhmm.substring(clean.length());
			} else {
				clean = clean.substring(0, 4);
			}

			current = String.format("%s:%s", clean.substring(0, 2), clean.substring(2, 4));

			sel = sel < 0 ? 0 : sel;
			et.setText(current);
			et.setSelection(sel < current.length() ? sel : current.length());
		}
	}

}
