/*
 * Receives log lines, each with a tag, its text and a MessageType level.
 */
package com.evrito.deviceid.logging;

public interface ILogHandler {

    void onLog(String tag, String message, MessageType messageType);
}
