package com.evrito.deviceid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.evrito.deviceid.logging.ILogHandler;
import com.evrito.deviceid.logging.MessageType;

final class Logger {

    private static boolean isInitialised;
    private static ILogHandler logHandlerInstance;
    private static final String TAG = "EvritoDeviceId";
    private static PackageManager packageManager;

    private Logger() {
    }

    static void init(ILogHandler logHandler) {
        logHandlerInstance = logHandler;
        isInitialised = true;
    }

    static void logMessage(String message, MessageType messageType) {
        logMessage(message, messageType, null);
    }

    static void logMessage(String message, MessageType messageType, Context context) {

        // Without a context this is always false, so the two-argument overload never takes the
        // not-initialised branch.
        boolean isDebuggable = isDebuggable(context);
        // Before init, a debuggable app also logs a notice that the logger is not initialised; a
        // non-debuggable app falls through and, with no handler set, still logs to Logcat.
        if (!isInitialised && isDebuggable) {
            Log.e(TAG, "Logger is not initialized");
            if (messageType == MessageType.I)
                Log.i(TAG, message);
            else if (messageType == MessageType.E)
                Log.e(TAG, message);
            else Log.w(TAG, message);
            return;
        }

        if (logHandlerInstance == null) {
            if (messageType == MessageType.I)
                Log.i(TAG, message);
            else if (messageType == MessageType.E)
                Log.e(TAG, message);
            else Log.w(TAG, message);
            return;
        }
        logHandlerInstance.onLog(TAG, message, messageType);
    }

    private static boolean isDebuggable(Context context) {
        if (context == null) {
            return false;
        }

        packageManager = context.getPackageManager();
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            // FLAG_DEBUGGABLE is set when the app is built as debuggable, as in debug builds.
            return (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
        } catch (PackageManager.NameNotFoundException e) {
            /* treated as not debuggable */
            return false;
        }
    }
}
