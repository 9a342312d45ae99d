package com.telroren.logipol.android.util;

/**
 * Fichier reçu du serveur (voir WSToolkit.getFile)
 */
public class WSFile
{
    byte[] contenu;
    boolean valide = false;
}
