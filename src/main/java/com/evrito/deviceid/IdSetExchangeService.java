/*
 * Answers id requests from other apps, handling each start intent on the IntentService worker
 * thread. A GET_ID_SET_SHARED request reads this app's customer device id and shared AFDI from the
 * preference cache and broadcasts them back as a SharedData extra. On API 26 and later the service
 * puts itself in the foreground when created, because the requesting side starts it with
 * startForegroundService.
 */
package com.evrito.deviceid;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.evrito.deviceid.logging.MessageType;

/**
 * Responds on ShareIdSet requests.
 * <p>
 * This is implementation of request/respond service.
 */
public class IdSetExchangeService extends IntentService {

    private Intent intent;

    public IdSetExchangeService() {
        super("IdSetExchangeService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SelfLog("IdSetExchangeService was created");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must happen soon after creation on API 26+, since the system stops a service started
            // with startForegroundService that never calls startForeground; 1 is the notification
            // id.
            startForeground(1, getNotification());
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        SelfLog("IdSetExchangeService onStartCommand intentPackage='" + intent.getPackage() + "' " +
                "intentAction='" + intent.getAction() + "' flags='" + flags + "' startId='" + startId + "'");

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SelfLog("IdSetExchangeService onDestroy");
    }

    private void SelfLog(String message) {
        Logger.logMessage(message, MessageType.I, this);
    }

    Notification getNotification() {
        // Stays empty below API 26, where NotificationCompat ignores the channel id.
        String channelID = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) channelID = createChannel();

        SelfLog("IdSetExchangeService getNotification " + "channel='" + channelID + "'");
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelID);
        return notificationBuilder
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Exchange service")
                .setPriority(NotificationCompat.PRIORITY_LOW) // used below API 26, the channel importance applies above
                .setCategory(Notification.CATEGORY_SERVICE).build();
    }

    @TargetApi(Build.VERSION_CODES.O)
    @NonNull
    private synchronized String createChannel() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // LOW importance shows the notification without sound.
        int importance = NotificationManager.IMPORTANCE_LOW;  // the User-visible importance level
        // The same string serves as both channel id and visible channel name; creating a channel
        // whose id already exists does not add a duplicate.
        String path = "android.intent.evrito.IdSetExchange";
        String name = "android.intent.evrito.IdSetExchange";

        NotificationChannel notificationChannel = new NotificationChannel(path, name, importance);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.BLUE);
        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(notificationChannel);
        } else {
            // Without a NotificationManager the channel cannot be made, so the service stops
            // itself; the id is still returned and used for the notification.
            stopSelf();
        }

        SelfLog("IdSetExchangeService createChannel name='" + name + "'");
        return path;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        // discover request type
        String request = intent.getStringExtra(ExchangeServiceConsts.REQUEST);

        SelfLog("IdSetExchangeService onHandleIntent request='" + request + "'");

        // Any other request value is logged and ignored.
        if (request.equals(ExchangeServiceConsts.GET_ID_SET_SHARED))
            onIdSetRequest();
        // add other requests if you need

    }

    private void onIdSetRequest() {

        IdSetCacheProvider idSetCacheProvider = new IdSetCacheProvider(getApplicationContext());
        SharedData sharedData = new SharedData();

        // get saved ids
        sharedData.UID_shared = idSetCacheProvider.customerDeviceId();
        sharedData.AFDI_shared = idSetCacheProvider.afdiShared();

        Intent responseIntent = new Intent();
        responseIntent.putExtra(ExchangeServiceConsts.SER_KEY, sharedData);

        SelfLog("shared idSet for broadcast " + "sharedData.UID_shared: " + sharedData.UID_shared
                + ", sharedData.AFDI_shared: " + sharedData.AFDI_shared);

        sendBroadcastResponse(responseIntent);
    }

    private void sendBroadcastResponse(Intent responseIntent) {

        responseIntent.setAction(ExchangeServiceConsts.BROADCAST_ACTION);
        // Only receivers holding ExchangeServiceConsts.PERMISSION get the broadcast.
        sendBroadcast(responseIntent, ExchangeServiceConsts.PERMISSION);
    }
}
