package com.telroren.logipol.android.traitement;

import androidx.core.content.FileProvider;

/**
 * Fournisseur de fichiers par défaut.
 */
public class GenericFileProvider extends FileProvider {
}
