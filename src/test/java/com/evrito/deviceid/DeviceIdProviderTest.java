/*
 * Runs DeviceIdProvider end to end under Robolectric against a DeviceIdServer on a free loopback
 * port, with a fixed ANDROID_ID. Each request goes through a callback that turns failures into
 * text with the failed: prefix, so tests tell success from failure by string. await idles the main
 * looper between sleeps, so callbacks posted to the main thread actually run. The cases are a
 * server-assigned id and its cache, a bad URL, no server and no network, and a UID shared by
 * another app's exchange service.
 */
package com.evrito.deviceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.evrito.deviceid.logging.ILogHandler;
import com.evrito.deviceid.logging.MessageType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import deviceidserver.DeviceIdServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdProviderTest {

    private static final String FAILED = "failed: ";
    /**
     * Drops every log line; these tests check only the answers.
     */
    private static final ILogHandler LOG = new ILogHandler() {
        @Override
        public void onLog(String tag, String message, MessageType messageType) {
        }
    };

    private Application app;
    private DeviceIdServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every test gets the same ANDROID_ID before any provider or UidProvider is built.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e3a1c0d2b4f6a78");
        // Port 0 makes the server take any free port; url() reports the one chosen.
        server = new DeviceIdServer(0);
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that already stopped the server themselves.
        server.stop();
    }

    @Test
    public void answersServerDeviceIdAndCachesIt() throws Exception {
        // This UID is seeded as a token mapped to server-device-1. When the provider later posts
        // the same token with its own desired_uid, the server finds the token first and answers
        // server-device-1, not the desired value.
        String uid = new UidProvider(app).getDeviceUid();
        // An earlier install registered this device's UID under the server's own device id.
        post(server.url() + "/event",
                "{\"type\":\"in.device_identification\",\"tokens\":[\"" + uid + "\"],\"desired_uid\":\"server-device-1\"}");

        // The URL has a trailing slash here and none below; both must reach /event. The answer
        // must also be written to IdSetCacheProvider.
        assertEquals("server-device-1", getDeviceId(new DeviceIdProvider(server.url() + "/", app, LOG)));
        assertEquals("server-device-1", new IdSetCacheProvider(app).customerDeviceId());

        // With the server gone, a new provider still answers server-device-1, so that value can
        // only come from the cache written above.
        server.stop();
        assertEquals("server-device-1", getDeviceId(new DeviceIdProvider(server.url(), app, LOG)));
    }

    @Test
    public void invalidServerUrlFailsOnEveryCall() throws Exception {
        // If no answer came, await would return null and startsWith would throw. So each of the
        // two calls must actually be answered, with a failure.
        DeviceIdProvider provider = new DeviceIdProvider("not a url", app, LOG);

        assertTrue(getDeviceId(provider).startsWith(FAILED));
        // The same provider asked again still answers.
        assertTrue(getDeviceId(provider).startsWith(FAILED));
    }

    @Test
    public void unreachableServerWithoutNetworkAnswersUid() throws Exception {
        server.stop();
        // A null active network makes NetworkUtils.isConnected return false. The server is stopped
        // as well, and the answer must then be the local UID, also written to the cache.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String uid = new UidProvider(app).getDeviceUid();

        assertEquals(uid, getDeviceId(new DeviceIdProvider(server.url(), app, LOG)));
        assertEquals(uid, new IdSetCacheProvider(app).customerDeviceId());
    }

    @Test
    public void answersUidSharedByAnotherApp() throws Exception {
        // A service in another package that answers the ID_SET_EXCHANGE action, so the provider
        // has a peer app to ask.
        ComponentName otherService = new ComponentName("com.other.game", IdSetExchangeService.class.getName());
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addServiceIfNotPresent(otherService);
        packageManager.addIntentFilterForService(otherService, new IntentFilter(ExchangeServiceConsts.ID_SET_EXCHANGE));

        AtomicReference<String> answer = new AtomicReference<>();
        // Not awaited yet: the broadcasts below must be sent only after the provider has started
        // the other app's service.
        new DeviceIdProvider(server.url(), app, LOG).getDeviceId(handler(answer));

        Intent request = null;
        // Polls every 5 ms for up to 500 tries (about 2.5 s), because the start request may come
        // after getDeviceId returns.
        for (int i = 0; i < 500 && request == null; i++) {
            Thread.sleep(5);
            request = shadowOf(app).getNextStartedService();
        }
        assertNotNull(request);
        assertEquals(otherService, request.getComponent());
        assertEquals(ExchangeServiceConsts.GET_ID_SET_SHARED, request.getStringExtra(ExchangeServiceConsts.REQUEST));

        // An app without the exchange permission answers first; its ids are not taken.
        SharedData spoofed = new SharedData();
        spoofed.UID_shared = "uid-of-unrelated-app";
        spoofed.AFDI_shared = "afdi-of-unrelated-app";
        // This broadcast comes from the unrelated package's context, and idle() delivers it before
        // the real answer is sent. The final assertion shows it is not the answer taken.
        IdSetExchangeServiceTest.otherAppContext(app).sendBroadcast(
                new Intent(ExchangeServiceConsts.BROADCAST_ACTION).putExtra(ExchangeServiceConsts.SER_KEY, spoofed));
        shadowOf(Looper.getMainLooper()).idle();
        // The other app's service answers.
        SharedData shared = new SharedData();
        shared.UID_shared = "uid-of-other-app";
        shared.AFDI_shared = "afdi-of-other-app";
        // Sent from the app itself, which holds the exchange permission, so a receiver that
        // requires it accepts this one.
        app.sendBroadcast(new Intent(ExchangeServiceConsts.BROADCAST_ACTION).putExtra(ExchangeServiceConsts.SER_KEY, shared));

        // The answer is the shared UID, not the AFDI.
        assertEquals("uid-of-other-app", await(answer));
    }

    /**
     * Starts one request and blocks for its answer. Each call uses a fresh AtomicReference, so an
     * earlier answer never carries over.
     */
    private static String getDeviceId(DeviceIdProvider provider) throws InterruptedException {
        AtomicReference<String> answer = new AtomicReference<>();
        provider.getDeviceId(handler(answer));
        return await(answer);
    }

    /**
     * Maps both callbacks onto one string, prefixing failures with FAILED.
     */
    private static IAsyncTaskHandler<String> handler(final AtomicReference<String> answer) {
        return new IAsyncTaskHandler<String>() {
            @Override
            public void onSuccess(String result) {
                answer.set(result);
            }

            @Override
            public void onFailed(String errorMessage) {
                answer.set(FAILED + errorMessage);
            }
        };
    }

    /**
     * Up to 500 rounds of idle() then a 20 ms sleep, about 10 s in all. idle() runs callbacks
     * queued on the main looper. Returns null if no answer came in time.
     */
    private static String await(AtomicReference<String> answer) throws InterruptedException {
        for (int i = 0; i < 500 && answer.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return answer.get();
    }

    /**
     * Seeds the server directly, as an earlier install would have. The server answers 200 even
     * when rc reports an error, so this checks only that the request got through.
     */
    private static void post(String url, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }
}
