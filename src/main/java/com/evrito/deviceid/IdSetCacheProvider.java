/*
 * Reads and writes each cached id as a string in one private SharedPreferences file, one key per
 * id from PreferencesConsts.
 */
package com.evrito.deviceid;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Provides actions with cached ids.
 */
class IdSetCacheProvider {

    final SharedPreferences prefs;

    IdSetCacheProvider(Context context) {
        prefs = context.getSharedPreferences(PreferencesConsts.PREFS_FILE, Context.MODE_PRIVATE);
    }

    String uidPrevious() {
        // Returns null when the key has never been written, which callers treat as no cached
        // value.
        return prefs.getString(PreferencesConsts.UID_PREVIOUS_KEY, null);
    }

    void setUidPrevious(String value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following read sees the new value even before the write finishes.
        prefs.edit().putString(PreferencesConsts.UID_PREVIOUS_KEY, value).apply();
    }

    String uidShared() {
        return prefs.getString(PreferencesConsts.UID_SHARED_KEY, null);
    }

    void setUidShared(String value) {
        prefs.edit().putString(PreferencesConsts.UID_SHARED_KEY, value).apply();
    }

    String afdiPrevious() {
        return prefs.getString(PreferencesConsts.AFDI_PREVIOUS_KEY, null);
    }

    void setAfdiPrevious(String value) {
        prefs.edit().putString(PreferencesConsts.AFDI_PREVIOUS_KEY, value).apply();
    }

    String afdiShared() {
        return prefs.getString(PreferencesConsts.AFDI_SHARED_KEY, null);
    }

    void setAfdiShared(String value) {
        prefs.edit().putString(PreferencesConsts.AFDI_SHARED_KEY, value).apply();
    }

    String customerDeviceId() {
        return prefs.getString(PreferencesConsts.CUSTOMER_DEVICE_ID, null);
    }

    void setCustomerDeviceId(String value) {
        prefs.edit().putString(PreferencesConsts.CUSTOMER_DEVICE_ID, value).apply();
    }

}
