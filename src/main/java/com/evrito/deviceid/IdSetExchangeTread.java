/*
 * Runs one shared-id exchange on a worker thread. It finds every installed service answering the
 * ID_SET_EXCHANGE action and registers an IdSetBroadcastReceiver for the replies. It then starts
 * each service from another package with a GET_ID_SET_SHARED request and arms a timeout. The
 * outcome goes to sharedDataHandler, and the receiver is unregistered on each path that reports a
 * result. With fewer than two matching services no request is sent and null is reported at once.
 */
package com.evrito.deviceid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.core.content.ContextCompat;

import com.evrito.deviceid.logging.MessageType;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Initialize services and request/respond for it.
 */
class IdSetExchangeTread implements Runnable {

    private Context context;
    private IAsyncTaskHandler<SharedData> sharedDataHandler;
    /**
     * Held in a field so the callbacks and the timer task reach the same receiver registered in
     * initSharedIdSetRequest.
     */
    private IdSetBroadcastReceiver idSetBroadcastReceiver;

    IdSetExchangeTread(Context context, IAsyncTaskHandler<SharedData> sharedDataHandler) {
        this.context = context;
        this.sharedDataHandler = sharedDataHandler;
    }

    @Override
    public void run() {
        initSharedIdSetRequest();
    }

    private void initSharedIdSetRequest() {

        // Create the implicit intent to use in startService call:

        Intent searchIntent = new Intent(ExchangeServiceConsts.ID_SET_EXCHANGE);

        // Retrieve all services that can match the given intent:

        List<Intent> services =
                createExplicitFromImplicitIntent(context, searchIntent);

        int numberOfActiveServices = services.size();
        Logger.logMessage("Number of found services; " + numberOfActiveServices, MessageType.I);

        // Do we have at least two services?

        if (numberOfActiveServices < 2) {
            // call handler to resume outer chain
            sharedDataHandler.onSuccess(null);
            return;
        }

        // With three matching services the receiver is created with 2.
        idSetBroadcastReceiver = new IdSetBroadcastReceiver(numberOfActiveServices - 1, new IAsyncTaskHandler<SharedData>() {
            @Override
            public void onSuccess(SharedData result) {
                onServicesRespond(result);
            }

            @Override
            public void onFailed(String reason) {
                Logger.logMessage(reason, MessageType.E);
                context.unregisterReceiver(idSetBroadcastReceiver);
                sharedDataHandler.onSuccess(null); // resume chain
            }
        }); // -1 because only other apps' services respond, the own one is in the list too
        IntentFilter filter = new IntentFilter();
        filter.addAction(ExchangeServiceConsts.BROADCAST_ACTION);
        // Registered before any service is started so a reply cannot arrive while nothing is
        // listening; the permission argument accepts only broadcasts from senders holding
        // ExchangeServiceConsts.PERMISSION.
        context.registerReceiver(idSetBroadcastReceiver, filter, ExchangeServiceConsts.PERMISSION, null);

        try {

            startRequestServices(services);

            // If a valid reply has already arrived no timeout is armed; otherwise a check follows
            // after 2000 ms.
            if (!idSetBroadcastReceiver.isReceivedValidData()) {
                Logger.logMessage("IdSetExchangeTread "
                        + "StartTimeoutRequestServices", MessageType.I, context);
                StartTimeoutRequestServices(2000);
            }
        } catch (SecurityException ex) {
            context.unregisterReceiver(idSetBroadcastReceiver);
            sharedDataHandler.onFailed(ex.toString());
        }
    }

    private void StartTimeoutRequestServices(long delayMiliSec) {
        final Timer timer = new Timer();
        timer.schedule(new DeferredCallback(new Runnable() {
            @Override
            public void run() {

                // Runs on the Timer's own thread 2000 ms later; when there is still no valid data,
                // the receiver is told to stop receiving.
                boolean validData = idSetBroadcastReceiver.isReceivedValidData();
                Logger.logMessage("IdSetExchangeTread "
                        + "StartTimeoutRequestServices time out, validData='" + validData + "'", MessageType.I, context);
                if (!validData) {
                    idSetBroadcastReceiver.stopReceiveData();
                }
                // Cancelling ends the Timer's thread, which otherwise keeps running after this
                // one-shot task.
                timer.cancel();
            }

        }), delayMiliSec);
    }

    // ======================================================================

    private class DeferredCallback extends TimerTask {

        private Runnable _runner;

        /**
         * Wraps a plain Runnable as a TimerTask so Timer.schedule can run it.
         */
        public DeferredCallback(Runnable runner) {
            _runner = runner;
        }

        public void run() {
            _runner.run();
        }
    }

    // ======================================================================

    private void startRequestServices(List<Intent> services) {
        for (Intent si : services) {
            String servicePackageName = si.getComponent().getPackageName();
            String appPackageName = context.getPackageName();
            Logger.logMessage("IdSetExchangeTread candidate "
                    + "startRequestServices servicePackageName='" + servicePackageName
                    + "' appPackageName='" + appPackageName + "'", MessageType.I, context);

            // Start only scannable services, not own
            if (!appPackageName.equals(servicePackageName)) {
                Logger.logMessage("IdSetExchangeTread "
                        + "startRequestServices servicePackageName='" + servicePackageName, MessageType.I, context);

                // Only intents for other packages get the request extra and are started, as
                // foreground starts so the target may run from the background on API 26+.
                si.putExtra(ExchangeServiceConsts.REQUEST, ExchangeServiceConsts.GET_ID_SET_SHARED);
                ContextCompat.startForegroundService(context, si);
            }
        }
    }

    private void onServicesRespond(SharedData sharedData) {
        // Unregistered before forwarding so no further broadcast is handled after the result is
        // passed on.
        context.unregisterReceiver(idSetBroadcastReceiver);
        sharedDataHandler.onSuccess(sharedData);
    }

    static List<Intent> createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        // Retrieve all services that can match the given intent
        PackageManager pm = context.getPackageManager();
        // Flags 0 applies no extra filtering; the result can include services from this app and
        // from other installed apps.
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);

        // Create an explicit intent for each found service
        List<Intent> explicitIntents = new ArrayList<Intent>();
        for (int i = 0; i < resolveInfo.size(); i++) {
            ResolveInfo serviceInfo = resolveInfo.get(i);
            Logger.logMessage("IdSetExchangeTread createExplicitFromImplicitIntent" +
                    " servicePackageName='" + serviceInfo.serviceInfo.packageName +
                    "' serviceInfoName='" + serviceInfo.serviceInfo.name + "'", MessageType.I, context);
            // Each copy keeps the action of the implicit intent and gets an explicit component,
            // because implicit intents cannot start services on API 21 and later.
            explicitIntents.add(new Intent(implicitIntent)
                    .setComponent(new ComponentName(serviceInfo.serviceInfo.packageName, serviceInfo.serviceInfo.name)));
        }

        return explicitIntents;
    }

}
