// Part of a small stand-in that replaces the ActiveAndroid library, which no registry here serves.
package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;

/**
 * Application class that opens the database when the process starts.
 */
public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }
}
