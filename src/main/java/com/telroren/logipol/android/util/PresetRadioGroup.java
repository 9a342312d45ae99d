package com.telroren.logipol.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Row of PresetValueButton children of which one at most is checked.
 */
public class PresetRadioGroup extends LinearLayout {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(View group, View checkedView, boolean checked, int id);
	}

	private int checkedId = View.NO_ID;
	private OnCheckedChangeListener listener;

	public PresetRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Checks the child button with this id.
	 */
	public void check(int id) {
		((PresetValueButton) findViewById(id)).setChecked(true);
	}

	/**
	 * Called by a child once it is checked: the previously checked child is unchecked, then the
	 * listener is told.
	 */
	void enfantCoche(PresetValueButton bouton) {
		if (checkedId != View.NO_ID && checkedId != bouton.getId()) {
			((PresetValueButton) findViewById(checkedId)).setChecked(false);
		}
		checkedId = bouton.getId();
		if (listener != null) {
			listener.onCheckedChanged(this, bouton, true, checkedId);
		}
	}

}
