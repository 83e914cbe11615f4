/*
 * Checks that encryptString16 hides the text, decryptString16 restores it with the same key,
 * yields other text for a different key, and returns "" for input that is not a whole sealed
 * string.
 */
package com.fenlalor.player.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AESTest {
    @Test
    public void roundTripAndWrongFiles() {
        String key = "YOUR_AES_KEY_16B", text = "{ sites: { data: [{\"name\":\"甲站\",\"playUrl\":\"\"}]}}";
        String sealed = AES.encryptString16(text, key);
        assertFalse(sealed.contains("playUrl"));
        assertEquals(text, AES.decryptString16(sealed, key));
        assertFalse(AES.decryptString16(sealed, "0123456789abcdef").contains("\"playUrl\""));
        // Wrong inputs: the plain text, an empty string, a short Base64-form string, and the
        // sealed text minus its last 8 characters.
        for (String wrong : new String[]{text, "", "aGVsbG8=", sealed.substring(0, sealed.length() - 8)}) {
            assertEquals("", AES.decryptString16(wrong, key));
        }
    }
}
