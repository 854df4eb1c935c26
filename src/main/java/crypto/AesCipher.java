/*
 * Wraps javax.crypto for encrypt and decrypt calls. The builder fixes the algorithm and its
 * algorithm/mode/padding transformation. Each call makes a new Cipher with the key it is given, so
 * no cipher state carries over between calls.
 */
package crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A block cipher set up by its builder, e.g. AES/ECB/PKCS5Padding; the key is given per call and
 * no IV is used. A failure (wrong key, bad padding) is thrown as IllegalStateException.
 */
public class AesCipher {

    private final String algorithm;
    private final String transformation;

    private AesCipher(String algorithm, String transformation) {
        this.algorithm = algorithm;
        this.transformation = transformation;
    }

    public byte[] encrypt(byte[] data, byte[] key) {
        return doFinal(Cipher.ENCRYPT_MODE, data, key);
    }

    public byte[] decrypt(byte[] data, byte[] key) {
        return doFinal(Cipher.DECRYPT_MODE, data, key);
    }

    private byte[] doFinal(int opmode, byte[] data, byte[] key) {
        try {
            // A new Cipher per call means one AesCipher can serve many keys without
            // re-initialising a shared object.
            Cipher cipher = Cipher.getInstance(transformation);
            // The key must have a length the algorithm accepts, e.g. 16, 24 or 32 bytes for AES.
            // Any other length raises InvalidKeyException.
            cipher.init(opmode, new SecretKeySpec(key, algorithm));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            // Wrong keys, bad padding and unknown transformations all reach the caller as an
            // unchecked IllegalStateException carrying the cause.
            throw new IllegalStateException(e);
        }
    }

    public static final class AesCipherBuilder {
        private String algorithm;
        private String mode;
        private String padding;

        public AesCipherBuilder algorithm(String algorithm) {
            this.algorithm = algorithm;
            return this;
        }

        public AesCipherBuilder mode(String mode) {
            this.mode = mode;
            return this;
        }

        public AesCipherBuilder padding(String padding) {
            this.padding = padding;
            return this;
        }

        public AesCipher build() {
            // Setting algorithm "AES", mode "ECB" and padding "PKCS5Padding" gives
            // "AES/ECB/PKCS5Padding". A part never set appears as "null", and that fails only at
            // the first encrypt or decrypt, not here.
            return new AesCipher(algorithm, algorithm + "/" + mode + "/" + padding);
        }
    }
}
