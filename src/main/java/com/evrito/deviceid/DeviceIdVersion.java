/*
 * Library version string that DeviceIdProvider's constructor writes to the log.
 */
package com.evrito.deviceid;

class DeviceIdVersion {
    final static String VERSION = "3.4.0";
}
