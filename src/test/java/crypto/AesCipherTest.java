/*
 * Checks that a JSON login encrypted by AesCipher with a 32-byte ASCII key (so AES-256), then
 * Base64-encoded with flag 2, decodes and decrypts back to the same bytes.
 */
package crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import util.base64.Base64Util;

/** The shared-account QR text: AES/ECB with a 32-byte key, Base64 without wrap, read back at QR login. */
@RunWith(RobolectricTestRunner.class)
public class AesCipherTest {

    private static AesCipher cipher() {
        return new AesCipher.AesCipherBuilder().algorithm("AES").mode("ECB").padding("PKCS5Padding").build();
    }

    @Test
    public void qrTextRoundTrip() {
        byte[] key = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        byte[] json = "{\"username\":\"u@mail.example\",\"password\":\"pw\"}".getBytes(StandardCharsets.UTF_8);
        String qr = Base64Util.encodeToString(cipher().encrypt(json, key), 2);
        // PKCS5 padding fills out whole 16-byte blocks: the 45-byte JSON here becomes 48 bytes,
        // three blocks.
        assertEquals(0, Base64Util.decode(qr.getBytes(), 2).length % 16);
        assertArrayEquals(json, cipher().decrypt(Base64Util.decode(qr.getBytes(), 2), key));
    }
}
