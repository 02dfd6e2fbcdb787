/*
 * Stand-in for Google Play services' exception: Google Play services needs an update or repair.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
