/*
 * Log levels. LoggerTest expects W to reach Unity as 1 and E as 2.
 */
package com.evrito.deviceid.logging;

public enum MessageType {
    I,
    W,
    E
}
