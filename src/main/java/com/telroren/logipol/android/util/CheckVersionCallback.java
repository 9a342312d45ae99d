/*
 * Receives a version check's outcome, including install start and downloaded-package presence,
 * plus a camera callback setter.
 */
package com.telroren.logipol.android.util;

public interface CheckVersionCallback {
    public void onUpdateVersion(boolean installDebute, long versionApk, String nomApk, int version, int versionInstallee, boolean nouvelApk);
    public void setCalback(CameraTelrorenCalback calback);
}
