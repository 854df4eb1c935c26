/*
 * Stand-in for the native library edxotp behind com.garmetra.edxotp.edxOTPlib (used through
 * common/OtpHelper), as a Robolectric shadow: the one-time code is an HMAC-SHA256 of the 30-second
 * time slot the app passes, keyed with a key this stand-in derives from the MAC bytes. It is its
 * own design; the real library's code is unknown.
 */
package standin;

import com.garmetra.edxotp.edxOTPlib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@Implements(edxOTPlib.class)
public class ShadowEdxOtpLib {

    @Implementation
    protected byte[] getEDXOTPKey(byte[] mac, long slotSeconds) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update("standin-otp".getBytes(StandardCharsets.US_ASCII));
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(digest.digest(mac), "HmacSHA256"));
            // 16 bytes: the app shows them as 32 hex digits
            return Arrays.copyOf(hmac.doFinal(ByteBuffer.allocate(8).putLong(slotSeconds).array()), 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
