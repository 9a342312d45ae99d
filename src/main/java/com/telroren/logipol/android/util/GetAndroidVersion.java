/*
 * Exposes the device's Android release string, SDK level, build ID and base OS, read straight from
 * android.os.Build.
 */
package com.telroren.logipol.android.util;

import android.os.Build;

public class GetAndroidVersion {

    public String getRelease()
    {
        return Build.VERSION.RELEASE;
    }

    public int getVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    public String getBuild()
    {
        return Build.ID;
    }

    public String getBaseOs()
    {
        return Build.VERSION.BASE_OS;
    }
}
