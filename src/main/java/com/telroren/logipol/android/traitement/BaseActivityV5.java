/*
 * Base activity that records itself as the current activity on the application object and installs
 * a global uncaught-exception handler. On every pause it replaces the offline .ser snapshots with
 * one new serialized BlockData. onCreate must run first, because it sets v5Manager and the other
 * callbacks dereference it. onDestroy empties the current-activity slot only when the slot still
 * points at this instance.
 */
package com.telroren.logipol.android.traitement;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.telroren.logipol.android.mobile.BlockData;
import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.util.CustomExceptionHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Date;

public class BaseActivityV5 extends AppCompatActivity {
    private static final String TAG = "BASE_ACTIVITY";

    protected V5Manager v5Manager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The cast only works if the application class is V5Manager; any other class makes it
        // throw ClassCastException.
        v5Manager = (V5Manager) getApplicationContext();
        v5Manager.setCurrentActivity(this);

        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // The current activity is set again on resume, so coming back to this activity takes the
        // slot back from one that claimed it in the meantime.
        v5Manager.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        try {
            // Every existing .ser file in the offline folder is deleted first, so the snapshot
            // written below is left as the only one.
            File dir = new File(Constants.DIR_OFFLINE);
            File [] listTraceursOffline = dir.listFiles();
            // listFiles returns null when the folder is missing or cannot be read, and that case
            // skips the deletion loop.
            if (listTraceursOffline != null && listTraceursOffline.length > 0) {
                for (File f:listTraceursOffline) {
                    if (f.getName().endsWith(".ser"))
                        //noinspection ResultOfMethodCallIgnored
                        f.delete();
                }
            }
            // The name carries the current epoch milliseconds, as in blockdata_<millis>.ser, and
            // the false flag truncates the file instead of appending to it.
            try (FileOutputStream fos = new FileOutputStream(new File(Constants.DIR_OFFLINE + "/" + "blockdata_" + new Date().getTime() + ".ser"), false);
                 ObjectOutputStream os = new ObjectOutputStream(fos)) {
                os.writeObject(new BlockData());
                os.close();
                fos.close();
            }
        } catch (IOException e) {
            // An I/O failure is only printed, and super.onPause still runs afterwards.
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        clearReferences();
        super.onDestroy();
    }

    private void clearReferences() {
        // equals is used so that the slot is cleared only when it still holds this activity. A
        // newer activity that already took the slot keeps it.
        if (this.equals(v5Manager.getCurrentActivity()))
            v5Manager.setCurrentActivity(null);
    }
}
