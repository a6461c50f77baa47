/*
 * Checks that the send tone is a raw resource of the app's own package, and that its bytes start
 * with a WAV file header.
 */
package com.garrovel;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ResourcesTest extends AppTestCase {

    /** ChatActivityFragment loads its send tone by its resource id. */
    @Test
    public void sendToneIsARawSoundOfTheApp() throws Exception {
        Resources resources = app().getResources();
        assertEquals("raw", resources.getResourceTypeName(R.raw.send));
        assertEquals("com.garrovel", resources.getResourcePackageName(R.raw.send));
        try (InputStream tone = resources.openRawResource(R.raw.send)) {
            byte[] header = new byte[12];
            assertEquals(12, tone.read(header));
            assertEquals("RIFF", new String(header, 0, 4, StandardCharsets.US_ASCII));
            // A WAV file is a RIFF container: bytes 0 to 3 read RIFF, bytes 4 to 7 hold a size,
            // and bytes 8 to 11 read WAVE.
            assertEquals("WAVE", new String(header, 8, 4, StandardCharsets.US_ASCII));
        }
    }
}
