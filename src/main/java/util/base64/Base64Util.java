/*
 * Thin wrappers over Android's Base64 that pass the flag through unchanged.
 */
package util.base64;

import android.util.Base64;

import androidx.annotation.NonNull;

public class Base64Util {
    public static byte[] encode(@NonNull byte[] data, int flag) {
        return Base64.encode(data, flag);
    }

    public static String encodeToString(@NonNull byte[] data, int flag) {
        // The encoded bytes become text through the platform default charset.
        return new String(encode(data, flag));
    }

    public static byte[] decode(@NonNull byte[] data, int flag){
        return Base64.decode(data, flag);
    }
}
