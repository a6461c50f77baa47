/*
 * Checks that opening the launcher while signed in stores the colour table, and that nick colours
 * are then looked up from it.
 */
package com.garrovel;

import static org.junit.Assert.assertEquals;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NickColourTest extends AppTestCase {

    @Test
    public void launcherStoresTheColoursOfNicks() throws Exception {
        signInApp("alice");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The list is fetched in the background, so the test polls until all six rows are stored
        // before asserting.
        waitFor("the colour list", () -> new Select().from(WondrColor.class).execute().size() == 6);

        assertEquals("#e53935", WondrColor.getColorOfNick("Red - 1"));
        assertEquals("#18B1BB", WondrColor.getColorOfNick("Mauve - 7"));
    }
}
