/*
 * Two stateless codec objects, created once and shared through getEncoder and getDecoder, pass
 * every call to Base64Util with the NO_WRAP flag; encodeToString simply forwards to encode.
 */
package app.util2;

import android.util.Base64;

import util.base64.Base64Util;

/**
 * Base64 without line breaks, the form in which the plug takes user names and passwords.
 */
public class CryptoHelper {

    private static final Encoder ENCODER = new Encoder();
    private static final Decoder DECODER = new Decoder();

    public static Encoder getEncoder() {
        return ENCODER;
    }

    public static Decoder getDecoder() {
        return DECODER;
    }

    public static final class Encoder {
        public String encode(byte[] data) {
            return Base64Util.encodeToString(data, Base64.NO_WRAP);
        }

        public String encodeToString(byte[] data) {
            return encode(data);
        }
    }

    public static final class Decoder {
        public byte[] decode(String data) {
            // The text becomes bytes in the platform's default charset before decoding; a null
            // string throws NullPointerException here.
            return Base64Util.decode(data.getBytes(), Base64.NO_WRAP);
        }
    }
}
