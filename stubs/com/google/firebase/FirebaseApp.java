/*
 * Stand-in for Firebase, which is not served here: initialisation is only logged.
 */
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {

    public static FirebaseApp initializeApp(Context context) {
        Log.i("FirebaseStandIn", "initializeApp " + context.getPackageName());
        // This stub always returns an app, while Firebase gives null when no options are
        // configured.
        return new FirebaseApp();
    }
}
