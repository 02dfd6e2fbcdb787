/*
 * Checks that IdSetExchangeService, started with a shared-id request, broadcasts the cached ids
 * exactly once. The request is built as another app would build it: the implicit exchange action
 * is turned into an explicit service intent. A receiver that requires the exchange permission from
 * the sender must get the broadcast. A receiver in another package without the permission must get
 * nothing.
 */
package com.evrito.deviceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IdSetExchangeServiceTest {

    @Test
    public void answersSharedIdRequestWithCachedIds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IdSetCacheProvider cache = new IdSetCacheProvider(app);
        // cdid-1 is stored as the customer device id, and the broadcast must carry it back as
        // UID_shared.
        cache.setCustomerDeviceId("cdid-1");
        cache.setAfdiShared("afdi-1");

        List<Intent> services = IdSetExchangeTread.createExplicitFromImplicitIntent(
                app, new Intent(ExchangeServiceConsts.ID_SET_EXCHANGE));
        // Exactly one match is expected: this app's own exchange service.
        assertEquals(1, services.size());
        Intent request = services.get(0).putExtra(ExchangeServiceConsts.REQUEST, ExchangeServiceConsts.GET_ID_SET_SHARED);

        // Another app listens for the answer, then this app listens as the exchange does.
        IntentFilter filter = new IntentFilter(ExchangeServiceConsts.BROADCAST_ACTION);
        List<Intent> receivedByOtherApp = new ArrayList<>();
        // Sets no permission filter of its own, so its staying empty shows that the broadcast is
        // kept from packages without the permission.
        otherAppContext(app).registerReceiver(collector(receivedByOtherApp), filter);
        List<Intent> receivedByThisApp = new ArrayList<>();
        // The third argument makes this receiver accept only senders holding PERMISSION, as the
        // exchange's own receiver does.
        app.registerReceiver(collector(receivedByThisApp), filter, ExchangeServiceConsts.PERMISSION, null);

        // startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand with the request
        // intent.
        Robolectric.buildService(IdSetExchangeService.class, request).create().startCommand(0, 1);

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The service may answer after startCommand returns, so this waits up to 100 rounds of 20
        // ms for this app's receiver.
        for (int i = 0; i < 100 && receivedByThisApp.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, broadcasts.size());
        assertEquals(ExchangeServiceConsts.BROADCAST_ACTION, broadcasts.get(0).getAction());
        SharedData shared = (SharedData) broadcasts.get(0).getSerializableExtra(ExchangeServiceConsts.SER_KEY);
        assertEquals("cdid-1", shared.UID_shared);
        assertEquals("afdi-1", shared.AFDI_shared);
        // Only an app that holds the exchange permission gets the ids.
        assertEquals(1, receivedByThisApp.size());
        assertTrue(receivedByOtherApp.isEmpty());
    }

    private static BroadcastReceiver collector(final List<Intent> received) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
    }

    /** A context of another installed app, one that lacks the exchange permission. */
    static Context otherAppContext(Application app) throws PackageManager.NameNotFoundException {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.unrelated.app";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        return app.createPackageContext(info.packageName, 0);
    }
}
