// Small working replacement for the TSnackbar "top snackbar" library, not served by any registry here: only the members the app calls.
package com.telroren.logipol.android.util.topsnackbar;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

/**
 * A Material Snackbar shown at the top of the screen instead of the bottom. Its view keeps
 * Material's ids (R.id.snackbar_text) and margin layout params.
 */
public class TSnackbar {

    private final Snackbar snackbar;

    private TSnackbar(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    /**
     * duration takes the Snackbar values (LENGTH_INDEFINITE, LENGTH_SHORT, LENGTH_LONG or ms).
     */
    public static TSnackbar make(View view, CharSequence text, int duration) {
        Snackbar snackbar = Snackbar.make(view, text, duration);
        View snackbarView = snackbar.getView();
        ViewGroup.LayoutParams params = snackbarView.getLayoutParams();
        if (params instanceof CoordinatorLayout.LayoutParams) {
            ((CoordinatorLayout.LayoutParams) params).gravity = Gravity.TOP;
        } else {
            ((FrameLayout.LayoutParams) params).gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }
        snackbarView.setLayoutParams(params);
        return new TSnackbar(snackbar);
    }

    public View getView() {
        return snackbar.getView();
    }

    public void show() {
        snackbar.show();
    }
}
