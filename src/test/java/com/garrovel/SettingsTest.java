/*
 * Opens the settings screen from the profile screen and toggles its switches by clicking their
 * list rows. Each step checks the switch state and the stored preference and, for notifications,
 * the device's push registration at the server. Both switches start checked.
 */
package com.garrovel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.ListView;

import org.junit.Test;

public class SettingsTest extends AppTestCase {

    static void tap(ListView list, int position) {
        // Clicking the row toggles the preference the way a tap would; the position doubles as the
        // row id.
        list.performItemClick(row(list, position), position, position);
    }

    @Test
    public void notificationSwitchUnregistersAndRegistersTheDevice() throws Exception {
        signInApp("alice");
        // The returned token is the one whose push channels the test polls below.
        final String token = registerDevice();
        MeActivity me = openMe();
        me.findViewById(R.id.me_settings_button).performClick();
        SettingsActivity settings = next(me, SettingsActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreference notifications = (SwitchPreference) fragment.findPreference("settings_notifications_key");
        SwitchPreference sound = (SwitchPreference) fragment.findPreference("settings_sound_key");
        assertTrue(notifications.isChecked());
        assertTrue(sound.isChecked());
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());

        tap(list, 0);
        assertFalse(notifications.isChecked());
        assertFalse(prefs.getBoolean("settings_notifications_key", true));
        // Turning notifications off removes alice's channel from the device's registration, and
        // turning them back on adds it again.
        waitFor("device unregistered", () -> !pushChannels(token).contains("\"alice\""));

        tap(list, 0);
        assertTrue(prefs.getBoolean("settings_notifications_key", false));
        waitFor("device registered again", () -> pushChannels(token).contains("\"alice\""));

        // Row 1 is the sound switch.
        tap(list, 1);
        assertFalse(sound.isChecked());
        assertFalse(prefs.getBoolean("settings_sound_key", true));
    }
}
