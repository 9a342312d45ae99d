/*
 * Application object holding the activity currently in the foreground, set and read through the
 * accessors (see BaseActivityV5).
 */
package com.telroren.logipol.android.traitement;

import android.app.Activity;
import android.app.Application;

/**
 * Application : garde l'activité au premier plan (voir BaseActivityV5)
 */
public class V5Manager extends Application
{
    /**
     * Stays null until setCurrentActivity is first called.
     */
    private Activity currentActivity = null;

    public Activity getCurrentActivity()
    {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity)
    {
        this.currentActivity = currentActivity;
    }
}
