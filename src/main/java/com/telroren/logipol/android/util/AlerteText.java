package com.telroren.logipol.android.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

/**
 * Marks a mandatory field: the given drawable shows at its end while the field is empty and is
 * removed once something is typed.
 */
public class AlerteText implements TextWatcher {

	private EditText et;
	private Drawable alerte;

	public AlerteText(Context context, EditText et, int drawableResId) {
		this.et = et;
		this.alerte = ContextCompat.getDrawable(context, drawableResId);
		// The field starts marked if it is still empty when the watcher is attached.
		afterTextChanged(et.getText());
	}

	@Override
	public void afterTextChanged(Editable s) {
		et.setCompoundDrawablesWithIntrinsicBounds(null, null, s.length() == 0 ? alerte : null, null);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
