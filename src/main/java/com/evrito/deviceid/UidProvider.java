/*
 * Derives a UID from the device's ANDROID_ID as an MD5 hex string. It falls back to a random UUID
 * when the ID equals the known shared value or MD5 is unavailable, and such a fallback differs on
 * every call.
 */
package com.evrito.deviceid;

import android.content.Context;
import android.provider.Settings;

import com.evrito.deviceid.logging.MessageType;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * UID - one of the customer ids.
 */
class UidProvider {

    // ANDROID_ID value shared by many devices, so it can't identify one
    final String magicAndroidId = "9774d56d682e549c";

    private Context context;

    UidProvider(Context context) {
        this.context = context;
    }

    /**
     * Returns the MD5 hex of ANDROID_ID, or a random GUID when ANDROID_ID is the shared magic value.
     */
    synchronized String getDeviceUid() {
        String uuidString;

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (magicAndroidId.equals(androidId)) {
            uuidString = randomGUID();
        } else {

            try {
                byte[] data;

                // MD5
                MessageDigest hashing = MessageDigest.getInstance("MD5");
                // The byte count passed is the string length, which equals the byte length because
                // ANDROID_ID is an ASCII hex string.
                hashing.update(androidId.getBytes(Charset.forName("US-ASCII")), 0, androidId.length());
                data = hashing.digest();
                // Signum 1 reads the digest as a positive number, so bytes at or above 0x80 do not
                // produce a minus sign.
                BigInteger number = new BigInteger(1, data);
                // MD5 gives 16 bytes, so the format is %032x; the zero padding keeps leading
                // zeros, so a digest starting with byte 0x0a gives 32 characters starting "0a".
                uuidString = String.format("%0" + (data.length << 1) + "x", number);
            } catch (NoSuchAlgorithmException ex) {
                // unreal situation
                uuidString = randomGUID();
                Logger.logMessage(ex.toString(), MessageType.E);
            }
        }

        return uuidString;
    }

    private String randomGUID() {
        String randomUUID = UUID.randomUUID().toString();
        Logger.logMessage("Random GUID was generated: " + randomUUID, MessageType.I);
        return randomUUID;
    }
}
