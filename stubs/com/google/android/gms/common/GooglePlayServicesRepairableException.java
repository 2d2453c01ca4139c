/*
 * Stand-in for Play services' error: Play services need an update or repair.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    /**
     * Play services' constructor also takes a status code and an intent.
     */
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
