/*
 * Runs on the IntentService worker thread to fetch a GCM registration token for the configured
 * sender id and save it under GCM_TOKEN_KEY. If the notifications setting is on (true when unset),
 * it then calls PubnubHandler.registerDeviceToken, after the token is stored.
 */
package com.garrovel;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GCMRegistrationIntentService extends IntentService {

    public static final String GCM_TOKEN_KEY = "gcm_token_key";

    public GCMRegistrationIntentService() {
        super("com.garrovel.RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        InstanceID instanceID = InstanceID.getInstance(this);
        try {
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            prefs.edit().putString(GCM_TOKEN_KEY, token).apply();

            boolean sendNotifications =
                    prefs.getBoolean("settings_notifications_key", true);

            if (sendNotifications) {
                PubnubHandler.registerDeviceToken(getApplicationContext());
            }
        } catch (IOException e) {
            // An IOException from getToken skips both storing the token and registration; it is
            // only printed.
            e.printStackTrace();
        }
    }
}
