/*
 * Checked-state contract: read, set or flip a boolean flag.
 */
package com.telroren.logipol.android.util;

public interface Checkable {
    boolean isChecked();
    void setChecked(boolean checked);
    void toggle();
}
