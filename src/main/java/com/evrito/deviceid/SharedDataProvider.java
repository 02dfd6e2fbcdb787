/*
 * Starts one IdSetExchangeTread on a single-thread executor. On API 28 and later it first checks
 * that this app was granted FOREGROUND_SERVICE; without it, the handler gets onFailed at once on
 * the calling thread.
 */
package com.evrito.deviceid;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *  Provides data, that was exchanged with other apps.
 */
class SharedDataProvider {

    static void getSharedData(final Context context, final IAsyncTaskHandler<SharedData> sharedDataHandler) {

        IdSetExchangeTread exchangeTread = new IdSetExchangeTread(context, sharedDataHandler);

        // FOREGROUND_SERVICE permission is required since API 28
        boolean isAPI28 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;

        if (isAPI28) {

            PackageManager pm = context.getPackageManager();

            // FOREGROUND_SERVICE is a normal permission, so declaring it in the manifest is enough
            // for it to be granted.
            boolean hasForegroundServicePermission = (pm.checkPermission(Manifest.permission.FOREGROUND_SERVICE, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);

            if (!hasForegroundServicePermission) {
                sharedDataHandler.onFailed("[SharedDataProvider]: There is no android.permission.FOREGROUND_SERVICE in manifest");
                return;
            }
        }

        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.execute(exchangeTread);
        // shutdown lets the submitted task finish and then ends the executor thread, so no pool
        // thread outlives the exchange.
        executor.shutdown();
    }
}
