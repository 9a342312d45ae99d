/*
 * Holds one scanned value with a pertinence count that starts at 1 and grows by one on each
 * augmentePertinence call. ScanActivity keeps these in a list and puts them in its saved state as
 * Parcelables.
 */
package com.telroren.logipol.android.util.scanPlaque;

import android.os.Parcel;
import android.os.Parcelable;

public class ScanItem implements Parcelable {
    private int pertinence = 1;
    private String valeur;

    public ScanItem(String valeur) {
        this.valeur = valeur;
    }

    public void augmentePertinence() {
        pertinence++;
    }

    public int getPertinence() {
        return pertinence;
    }

    public String getValeur() {
        return valeur;
    }

    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        // A count of 3 with value AB123CD gives "3 / AB123CD".
        strBuilder.append(getPertinence()).append(" / ").append(getValeur());
        return strBuilder.toString();
    }

    /**
     * 0 means the parcelled content holds no file descriptors.
     */
    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) { }
}
