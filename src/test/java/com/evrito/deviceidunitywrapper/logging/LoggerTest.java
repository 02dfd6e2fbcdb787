/*
 * Checks how Logger reaches Unity. Each line becomes JSON: message is [tag]: text, and messageType
 * is the level number. The callback runs on the main looper's thread after
 * initUnityMainThreadHandler. A line logged without a tag uses EvritoDeviceIdWrapper. The static
 * call writes to Android's log instead of Unity.
 */
package com.evrito.deviceidunitywrapper.logging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import com.evrito.deviceid.logging.MessageType;
import com.evrito.deviceidunitywrapper.unitybridge.ICallbackJsonHandler;
import com.evrito.deviceidunitywrapper.unitybridge.UnityBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void linesReachUnityCallbackAsJson() throws Exception {
        final List<String> received = new ArrayList<>();
        UnityBridge.initUnityMainThreadHandler();
        Logger logger = new Logger(new ICallbackJsonHandler() {
            @Override
            public void OnHandleResult(JSONObject result) {
                // Appends the thread name, so the test can check which thread delivered each line.
                received.add(result.toString() + " on " + Thread.currentThread().getName());
            }
        });

        logger.logMessage("Game", "started", MessageType.W);
        logger.logMessage("failed", MessageType.E);
        // Runs the deliveries queued on the main looper. Both lines must then carry the main
        // thread's name.
        shadowOf(Looper.getMainLooper()).idle();

        String thread = " on " + Looper.getMainLooper().getThread().getName();
        assertEquals(2, received.size());
        // W gives messageType 1 and E gives 2. The tag is framed as [Game]: in front of the text.
        assertEquals(new JSONObject().put("message", "[Game]: started").put("messageType", 1) + thread, received.get(0));
        assertEquals(new JSONObject().put("message", "[EvritoDeviceIdWrapper]: failed").put("messageType", 2) + thread,
                received.get(1));

        // The static path writes at WARN level under the wrapper's tag, with the bare text and no
        // [tag]: framing.
        Logger.logStaticMessage("static", MessageType.W);
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("EvritoDeviceIdWrapper").get(0);
        assertEquals(Log.WARN, item.type);
        assertEquals("static", item.msg);
    }
}
