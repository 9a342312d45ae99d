/*
 * Reacts to connectivity broadcasts. Once the device is connected, it sends pending traces and
 * opens the transfer screen when the offline folder holds more than one entry.
 */
package com.telroren.logipol.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.telroren.logipol.android.activites.TransfertActivity;
import com.telroren.logipol.android.mobile.Constants;

import java.io.File;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Connectivity is read before the action is checked, and both must hold for anything to
        // run.
        final boolean isOnline = Connectivity.isConnected(context);

        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && isOnline)
        {
            // A failure while sending traces is caught, so the offline-transfer check still runs.
            try {
                V5Toolkit.envoiTraces(context);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            //S'il y a des transferts en attente, ouvrir l'ecran de transfert
            String[] fichiersOffline = new File(Constants.DIR_OFFLINE).list();
            // A missing folder gives a null listing and a single entry is not enough. The screen
            // opens only for two or more entries.
            if (fichiersOffline != null && fichiersOffline.length > 1) {
                Intent activiteTransfert = new Intent(context, TransfertActivity.class);
                context.startActivity(activiteTransfert);
            }
        }
    }
}
