// Stand-in for Google Play services' InstanceID (push service), which cannot be had here. The
// token is made once for this install and kept in the app's own preferences file.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final Context context;

    private InstanceID(Context context) {
        this.context = context.getApplicationContext();
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences("standin_instance_id", Context.MODE_PRIVATE);
        String token = prefs.getString(authorizedEntity + ":" + scope, null);
        if (token == null) {
            token = "token-" + UUID.randomUUID();
            prefs.edit().putString(authorizedEntity + ":" + scope, token).apply();
        }
        return token;
    }
}
