/*
 * When the instance ID token is refreshed, starts the registration service so that a new token is
 * fetched and broadcast.
 */
package com.garmetra.edismart.service;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class LifeGCMInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        Intent intent = new Intent(this, LifeGCMRegistrationService.class);
        startService(intent);
    }
}
