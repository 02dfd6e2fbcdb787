/*
 * Serializable so it can be carried as an intent extra between apps.
 */
package com.evrito.deviceid;

import java.io.Serializable;

/**
 * Contains shared data.
 */
class SharedData implements Serializable {
    String UID_shared;
    String AFDI_shared;
}
