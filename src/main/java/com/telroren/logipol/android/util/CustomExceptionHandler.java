/*
 * Saves the stack traces of uncaught exceptions to new files under Constants.DIR_LOGS. It then
 * passes each exception on to the handler that was the default when this object was built, so
 * normal crash handling still follows.
 */
package com.telroren.logipol.android.util;

import android.util.Log;

import com.telroren.logipol.android.mobile.Constants;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/**
 *  Enregistre les erreurs dans un fichier
 */

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultUEH;

    public CustomExceptionHandler() {
        // Read at construction, so this object must be built before it is installed as the default
        // handler.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    public void uncaughtException(Thread t, Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();

        writeToFile(stacktrace);


        defaultUEH.uncaughtException(t, e);
    }

    private void writeToFile(String text) {
        try {
            // Stack traces for a DecorView not attached to the window manager are not saved, but
            // they still reach the default handler.
            if(!(text.startsWith("java.lang.IllegalArgumentException: View=DecorView") && text.contains("not attached to window manager"))){

                File logsFolder     = new File(Constants.DIR_LOGS);
                if (!logsFolder.exists()) logsFolder.mkdirs();

                File file           = new File(logsFolder, "logs_v5_" + System.currentTimeMillis() + ".log");
                FileWriter writer   = new FileWriter(file);

                writer.append(text);
                writer.flush();
                writer.close();
            }
        } catch (Exception e) {
            // Write failures are only logged, so the default handler still runs afterwards.
            Log.e("ExceptionHandler", e.getMessage());
        }
    }
}
