/*
 * Robolectric shadow that makes GoogleApiAvailability.isGooglePlayServicesAvailable return the
 * static result, whatever context or minimum version is passed.
 */
package com.obsator.incaseof;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's Play services, as the host answers them: present unless a test says otherwise. */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    /**
     * Static and package-visible, so tests in this package can change it; nothing here sets it
     * back.
     */
    static int result = ConnectionResult.SUCCESS;

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minVersion) {
        return result;
    }
}
