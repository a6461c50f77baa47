package com.garrovel;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ResourcesTest extends AppTestCase {

    /** ChatActivityFragment loads its send tone by the number alone. */
    @Test
    public void sendToneNumberIsARawSoundOfTheApp() throws Exception {
        Resources resources = app().getResources();
        assertEquals("raw", resources.getResourceTypeName(2131099650));
        assertEquals("com.garrovel", resources.getResourcePackageName(2131099650));
        try (InputStream tone = resources.openRawResource(2131099650)) {
            byte[] header = new byte[12];
            assertEquals(12, tone.read(header));
            assertEquals("RIFF", new String(header, 0, 4, StandardCharsets.US_ASCII));
            assertEquals("WAVE", new String(header, 8, 4, StandardCharsets.US_ASCII));
        }
    }
}
