package app.util2;

public class EncodingHelper {

    /**
     * Makes the cloud schedule service's token, the Base64 of "duid:name:mac" (or
     * "duid:admin:password").
     */
    public static final class Base64Encoder {
        public static String encode(String text) {
            return CryptoHelper.getEncoder().encode(text.getBytes());
        }
    }
}
