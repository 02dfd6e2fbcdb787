/*
 * Plain holder for the current, previous and shared UID and AFDI values, any of which may be null.
 */
package com.evrito.deviceid;

class IdSet {
    String UID;
    String UID_previous;
    String UID_shared;
    String AFDI;
    String AFDI_previous;
    String AFDI_shared;
}
