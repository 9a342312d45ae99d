package com.telroren.logipol.android.util;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.telroren.logipol.mobile.R;

/**
 * A preset choice of a PresetRadioGroup. Its value is its text. A tap checks it, and the checked
 * button is drawn in the primary colour, the others in light grey.
 */
public class PresetValueButton extends AppCompatTextView implements Checkable {

	private boolean checked = false;

	public PresetValueButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setClickable(true);
		majCouleurs();
	}

	public String getValue() {
		return getText().toString();
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	/**
	 * A button that becomes checked tells its group, which unchecks the previous one and calls
	 * its listener.
	 */
	@Override
	public void setChecked(boolean checked) {
		if (this.checked != checked) {
			this.checked = checked;
			majCouleurs();
			if (checked && getParent() instanceof PresetRadioGroup) {
				((PresetRadioGroup) getParent()).enfantCoche(this);
			}
		}
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	public boolean performClick() {
		// As with a radio button, a tap only checks; unchecking is left to the group.
		setChecked(true);
		return super.performClick();
	}

	private void majCouleurs() {
		setBackgroundColor(checked ? ContextCompat.getColor(getContext(), R.color.colorPrimary) : Color.LTGRAY);
		setTextColor(ContextCompat.getColor(getContext(), checked ? R.color.blanc : R.color.blackText));
	}

}
