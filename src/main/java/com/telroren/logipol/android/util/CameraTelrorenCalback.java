package com.telroren.logipol.android.util;

/**
 * Interface d'ecouteur de la prise/sauvegarde de photo
 */
public interface CameraTelrorenCalback {
    /**
     * Called when a photo has been taken or saved.
     */
    public void onPhoto();
}
