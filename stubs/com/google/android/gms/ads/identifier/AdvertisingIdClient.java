/*
 * Stand-in for Play services' advertising id, a service of the device: the device has the id that
 * the example or a test sets, and without one it answers as a device without Play services.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingIdClient {
    /** The device's advertising id; null: no Play services. */
    public static volatile String deviceAdvertisingId;

    public static final class Info {
        private final String id;

        private Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // Unlike Play services, this stub also answers a call made on the main thread.
        String id = deviceAdvertisingId;
        Log.i("PlayServicesStandIn", "getAdvertisingIdInfo " + id);
        if (id == null) throw new GooglePlayServicesNotAvailableException(9);
        return new Info(id);
    }
}
