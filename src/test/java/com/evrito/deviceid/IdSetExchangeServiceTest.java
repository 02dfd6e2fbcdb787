package com.evrito.deviceid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IdSetExchangeServiceTest {

    @Test
    public void answersSharedIdRequestWithCachedIds() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        IdSetCacheProvider cache = new IdSetCacheProvider(app);
        cache.setCustomerDeviceId("cdid-1");
        cache.setAfdiShared("afdi-1");

        List<Intent> services = IdSetExchangeTread.createExplicitFromImplicitIntent(
                app, new Intent(ExchangeServiceConsts.ID_SET_EXCHANGE));
        assertEquals(1, services.size());
        Intent request = services.get(0).putExtra(ExchangeServiceConsts.REQUEST, ExchangeServiceConsts.GET_ID_SET_SHARED);

        Robolectric.buildService(IdSetExchangeService.class, request).create().startCommand(0, 1);

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (int i = 0; i < 100 && broadcasts.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, broadcasts.size());
        assertEquals(ExchangeServiceConsts.BROADCAST_ACTION, broadcasts.get(0).getAction());
        SharedData shared = (SharedData) broadcasts.get(0).getSerializableExtra(ExchangeServiceConsts.SER_KEY);
        assertEquals("cdid-1", shared.UID_shared);
        assertEquals("afdi-1", shared.AFDI_shared);
    }
}
