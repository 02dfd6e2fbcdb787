/*
 * File and key names for the id cache; renaming one leaves values stored under the old name
 * unread.
 */
package com.evrito.deviceid;

class PreferencesConsts {

    final static String PREFS_FILE = "device_id.xml";

    final static String UID_PREVIOUS_KEY = "uid_previous";
    final static String UID_SHARED_KEY = "uid_shared";
    final static String AFDI_PREVIOUS_KEY = "afdi_previous";
    final static String AFDI_SHARED_KEY = "afdi_shared";
    final static String CUSTOMER_DEVICE_ID = "customer_device_id";

}
