/*
 * Keeps one Handler bound to the thread that first initialises it and posts runnables to that
 * thread's Looper, so work from other threads runs there.
 */
package com.evrito.deviceidunitywrapper.unitybridge;

import android.os.Handler;

public final class UnityBridge {
    private static JavaMessageHandler javaMessageHandler;

    private static Handler unityMainThreadHandler;

    /**
     * IMPORTANT! Must call this method from Unity thread.
     */
    public static void initUnityMainThreadHandler() {
        if (unityMainThreadHandler == null)
            unityMainThreadHandler = new Handler();
    }

    public static void runOnUnityThread(Runnable runnable)
    {
        if(runnable != null) {
            // initUnityMainThreadHandler must have run before this, since posting goes through the
            // handler it creates; a null runnable is ignored.
            unityMainThreadHandler.post(runnable);
        }
    }
}
