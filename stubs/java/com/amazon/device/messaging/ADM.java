// Stand-in for the device-messaging client library of this package, which cannot run here: only the
// members the app calls. startRegister makes a registration id on the device and keeps it in the
// app's SharedPreferences; getRegistrationId answers it, or null before registering.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {
    private final SharedPreferences prefs;

    public ADM(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
    }

    public String getRegistrationId() {
        return prefs.getString("registrationId", null);
    }

    /**
     * Stores a random id at once, with no server call and no handler callback, unlike ADM, which
     * registers asynchronously.
     */
    public void startRegister() {
        if (getRegistrationId() == null) {
            prefs.edit().putString("registrationId", UUID.randomUUID().toString().replace("-", "")).apply();
        }
    }
}
