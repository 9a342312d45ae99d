package com.telroren.logipol.android.util;

/**
 * Interface permettant d'affecter un ecouteur {@link CameraTelrorenCalback}
 */
public interface CameraTelrorenInterface {
    /**
     * Registers the listener that receives onPhoto.
     */
    public void setCalback(CameraTelrorenCalback calback);
}
