/*
 * On its worker thread, fetches a messaging token for the sender ID held in string resources. It
 * then broadcasts the token within the app under the refresh-complete action, carried in the
 * "TOKEN" extra. Any exception while fetching is swallowed and leaves the token null.
 */
package com.garmetra.edismart.service;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edismart.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

public class LifeGCMRegistrationService extends IntentService {

    public LifeGCMRegistrationService() {
        super(null);
    }

    @Override
    protected void onHandleIntent(Intent paramIntent) {
        String strToken = null;
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            strToken = instanceID.getToken(
                    getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        } catch (Exception localException) {
        }
        // Listeners hear only about a successful fetch, since a failed or null fetch sends
        // nothing.
        if (strToken != null) {
            Intent localIntent = new Intent();
            localIntent.setAction("com.garmetra.edilife.gcm.refresh.complete");
            localIntent.putExtra("TOKEN", strToken);
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    localIntent);
        }
    }
}
