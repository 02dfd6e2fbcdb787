/*
 * Logger hands each log line through this callback as JSON with message and messageType keys.
 */
package com.evrito.deviceidunitywrapper.unitybridge;

import org.json.JSONObject;

/**
 * Implemented on the Unity side; receives each result as JSON on the Unity thread.
 */
public interface ICallbackJsonHandler {

    void OnHandleResult(JSONObject result);
}
