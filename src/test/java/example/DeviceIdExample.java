/*
 * A runnable walkthrough under Robolectric: a local DeviceIdServer, a fixed ANDROID_ID, and a
 * Logger that prints whatever reaches the Unity callback. The provider's log lines are forwarded
 * into that Logger, so they appear as Unity log output. It asks the same provider for the device
 * id twice and prints both answers. It asserts nothing, so it fails only when something throws.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.evrito.deviceid.DeviceIdProvider;
import com.evrito.deviceid.IAsyncTaskHandler;
import com.evrito.deviceid.logging.ILogHandler;
import com.evrito.deviceid.logging.MessageType;
import com.evrito.deviceidunitywrapper.logging.Logger;
import com.evrito.deviceidunitywrapper.unitybridge.ICallbackJsonHandler;
import com.evrito.deviceidunitywrapper.unitybridge.UnityBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import deviceidserver.DeviceIdServer;

/**
 * Plays the game's app and its Unity side: asks for the device id twice and prints the answers
 * and the log lines that reach Unity. Run it with: mvn -q test -Dtest=DeviceIdExample
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device's part: Robolectric has no ANDROID_ID of its own.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f9c2a7e81d04b65");
        // Port 0: the server takes any free loopback port.
        DeviceIdServer server = new DeviceIdServer(0);

        // The Unity side, on the Unity (main) thread.
        UnityBridge.initUnityMainThreadHandler();
        final Logger unityLogger = new Logger(new ICallbackJsonHandler() {
            @Override
            public void OnHandleResult(JSONObject result) {
                System.out.println("Unity log: " + result);
            }
        });

        // Passes the URL without a trailing slash; DeviceIdProviderTest shows that both forms
        // work.
        DeviceIdProvider provider = new DeviceIdProvider(server.url(), app, new ILogHandler() {
            @Override
            public void onLog(String tag, String message, MessageType messageType) {
                // Forwards the tag and level unchanged, so each provider line prints as [tag]:
                // message in the Unity log output.
                unityLogger.logMessage(tag, message, messageType);
            }
        });
        System.out.println("Customer device id: " + getDeviceId(provider));
        System.out.println("Customer device id again (from the cache): " + getDeviceId(provider));
        server.stop();
    }

    private static String getDeviceId(DeviceIdProvider provider) throws InterruptedException {
        final AtomicReference<String> answer = new AtomicReference<>();
        provider.getDeviceId(new IAsyncTaskHandler<String>() {
            @Override
            public void onSuccess(String customerDeviceId) {
                answer.set(customerDeviceId);
            }

            @Override
            public void onFailed(String errorMessage) {
                answer.set("failed: " + errorMessage);
            }
        });
        // Up to 500 rounds of idle and a 20 ms sleep, about 10 s. On timeout the answer stays null
        // and prints as null.
        for (int i = 0; i < 500 && answer.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle runs main-looper tasks still queued, such as Unity log deliveries, before
        // the answer is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return answer.get();
    }
}
