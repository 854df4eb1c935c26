/*
 * Stand-in for the native library KeyJNI behind DatabaseManager.getDBKeys and getQRCodeKey, as a
 * Robolectric shadow: it fills the IV and key arrays with this stand-in's own made-up keys (the
 * real ones stay unknown), so the encrypted device table and the account QR code round-trip.
 */
package standin;

import com.garmetra.edismart.common.db.DatabaseManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;

@Implements(DatabaseManager.class)
public class ShadowDatabaseManager {

    // Plain ASCII: DatabaseManager passes them through a String before AesCrypter takes the bytes.
    private static final String DB_IV = "StandIn-DB-IV-16";
    private static final String DB_KEY = "StandIn-device-table-key-32bytes";
    private static final String QR_IV = "StandIn-QR-IV-16";
    private static final String QR_KEY = "StandIn-account-QR-code-key-32by";

    @Implementation
    protected void getDBKeys(byte[] iv, byte[] key) {
        fill(iv, DB_IV);
        fill(key, DB_KEY);
    }

    @Implementation
    protected void getQRCodeKey(byte[] iv, byte[] key) {
        fill(iv, QR_IV);
        fill(key, QR_KEY);
    }

    private static void fill(byte[] target, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, target, 0, target.length);
    }
}
