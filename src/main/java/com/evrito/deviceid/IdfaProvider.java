/*
 * Fetches the Google advertising ID and reports it through the handler. A missing ads identifier
 * class is reported synchronously on the caller's thread; the lookup itself runs on a new thread
 * that reports either success or the Play services error.
 */
package com.evrito.deviceid;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * Provides AAID.
 */
class IdfaProvider {

    void getGoogleAID(final Context context, final IAsyncTaskHandler<String> getter) {

        if (getter == null) {
            getter.onFailed("getGoogleAID handler is null");
        }

        // check AdvertisingIdClient for availability
        try {
            // Checked by name first so a missing Play services ads library ends in onFailed
            // instead of an error when AdvertisingIdClient is first used below.
            Class clazz = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            if (clazz == null) {
                getter.onFailed("Class.forName: com.google.android.gms.ads.identifier.AdvertisingIdClient is null");
                return;
            }
        } catch (ClassNotFoundException e) {
            getter.onFailed(e.toString());
            return;
        }

        // Google Advertising ID API should be called from a background thread
        new Thread(new Runnable() {

            @Override
            public void run() {
                String idfa = null;
                try {
                    // Initialize Google Play Services Advertising ID
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    idfa = idInfo.getId();
                } catch (IOException ex) {
                    // Unrecoverable error connecting to Google Play services (e.g., the old version of the service doesn't support getting ad ID).
                    getter.onFailed(ex.toString());
                    return;
                } catch (GooglePlayServicesNotAvailableException ex) {
                    // Google Play services is not available and gave exception
                    getter.onFailed(ex.toString());
                    return;
                } catch (GooglePlayServicesRepairableException ex) {
                    // Google Play Services has a recoverable error.
                    getter.onFailed(ex.toString());
                    return;
                }

                // A null id is reported as a failure, so onSuccess always gets a non-null string.
                if (idfa == null) {
                    getter.onFailed("idfa is null");
                    return;
                }
                // Callbacks arrive on this new thread, so handlers must not assume the main
                // thread.
                getter.onSuccess(idfa);
            }
        }).start();
    }
}
