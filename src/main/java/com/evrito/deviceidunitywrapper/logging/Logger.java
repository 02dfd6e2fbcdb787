package com.evrito.deviceidunitywrapper.logging;

import android.util.Log;

import com.evrito.deviceid.logging.MessageType;
import com.evrito.deviceidunitywrapper.unitybridge.ICallbackJsonHandler;
import com.evrito.deviceidunitywrapper.unitybridge.UnityBridge;

import org.json.JSONObject;

public final class Logger
{
    private final static String TAG = "EvritoDeviceIdWrapper";
    private static ICallbackJsonHandler logCallback;

    /**
     * The callback is static, so each new Logger replaces it for every instance.
     */
    public Logger(ICallbackJsonHandler logCallback) {
        Logger.logCallback = logCallback;
    }

    /**
     * Writes the message to the Android log using the static tag.
     *
     * @param message Message for display in console using static tag.
     */
    public static void logStaticMessage(String message, MessageType messageType) {
        // Any other type, including null, is logged at debug level.
        if (messageType == MessageType.E)
            Log.e(TAG, message);
        else if (messageType == MessageType.W)
            Log.w(TAG, message);
        else
            Log.d(TAG, message);
    }

    public void logMessage(String message, MessageType messageType) {
        logMessage(TAG, message, messageType);
    }

    /**
     * Message format in Unity console:
     * [TAG]: message
     *
     * @param tag     Additional first tag.
     * @param message Message for display in console.
     */
    public void logMessage(final String tag, final String message, final MessageType messageType) {
        // Without a callback the message is dropped and nothing reaches the Android log.
        if (logCallback == null)
            return;

        UnityBridge.runOnUnityThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject obj = new JSONObject();

                    obj.put("message", "[" + tag + "]: " + message);
                    // The receiver gets the enum ordinal, so reordering MessageType constants
                    // changes the level it sees.
                    obj.put("messageType", messageType.ordinal());

                    logCallback.OnHandleResult(obj);

                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                }
            }
        });
    }
}
