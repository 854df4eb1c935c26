/*
 * Keeps values in the app's default SharedPreferences under three schemes. Strings are
 * DES-encrypted and Base64-encoded under the given key. Ints from the encrypted-int methods stay
 * plain under the MD5 hex of the key, and plain ints use the key as given. encrypt and decrypt
 * share a static cipher and key that initCipher builds on first use. Each value must be read back
 * with the scheme that wrote it.
 */
package app.secureprefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class SecurePrefs {
    /**
     * Created together on first use and kept for the process; if setup throws they stay null and
     * the next call retries.
     */
    private static Cipher cipher;
    private static SecretKey secretKey;

    @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
    public static String getDecryptedString(Context context, String key, String defaultValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key yields defaultValue, which also goes through decrypt; because decrypt
        // returns its input on any failure, a default or an unencrypted entry comes back
        // unchanged.
        return decrypt(prefs.getString(key, defaultValue));
    }

    @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
    public static void putEncryptedString(Context context, String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // If encryption throws, encrypt returns the plain value, so it is stored as given.
        String encodedtxt = encrypt(value);
        prefs.edit().putString(key, encodedtxt).apply();
    }

  public static int getEncryptedInt(Context context, String key) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // Only the key is hashed; the int is stored as is, and 0 is returned when no entry exists.
    String encodedstring=md5Hex(key);
    return (prefs.getInt(encodedstring,0));
  }
  @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
  public static void putEncryptedInt(Context context, String key, int value) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String encodedstring=md5Hex(key);
    prefs.edit().putInt(encodedstring,value).apply();
  }
  @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
  public static void removeKeys(final Context context,final String... key){
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    for(String k:key){
      prefs.edit().remove(k).apply();
    }
  }
  @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
  public static void removeEncryptedKeys(final Context context,final String... id){
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    for(String k:id){
      // Hashing each id matches the names putEncryptedInt writes; entries from putEncryptedString
      // use raw keys and are not removed here.
      prefs.edit().remove(md5Hex(k)).apply();
    }
  }
  public static int getInt(Context context, String key, int defaultValue) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return (prefs.getInt(key,defaultValue));
  }
  @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
  public static void putInt(Context context, String key, int value) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    prefs.edit().putInt(key,value).apply();
  }

  @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
  public static void clearAll(Context context) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    prefs.edit().clear().apply();
  }

  /*********************** Encription and Decription using secret key *********************************/

    private static void initCipher(String secretkey) {
        if (cipher == null || secretKey == null) {
            try {
                // DESKeySpec uses the first 8 bytes of the key and throws if there are fewer.
                DESKeySpec dks = new DESKeySpec(secretkey.getBytes());
                SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
                secretKey = skf.generateSecret(dks);
                cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @RequiresApi(api = Build.VERSION_CODES.FROYO)
    private static String encrypt(String jsonString) {
        initCipher("SECRET_KEY_PLACEHOLDER");
        try {
            byte[] text = jsonString.getBytes("UTF-8");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] textEncrypted = cipher.doFinal(text);
            // PKCS5 padding rounds up to whole 8-byte blocks, so a 5-byte input gives 8 cipher
            // bytes and 12 Base64 characters, plus the line break Base64.DEFAULT appends.
            return new String(Base64.encode(textEncrypted, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return jsonString;
        }
    }
    private static String md5Hex(String jsonString) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(jsonString.getBytes());
            byte[] messageDigest = md.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
        {
          // The mask turns the signed byte into 0..255 before hex formatting, e.g. byte -1 becomes
          // ff instead of ffffffff.
          hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
        }
        return hexString.toString();
      }
      catch (Exception e){
          e.printStackTrace();
      }
      return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.FROYO)
    private static String decrypt(String param) {
        initCipher("SECRET_KEY_PLACEHOLDER");
        try {
            byte[] decodedBytes = Base64.decode(param, Base64.DEFAULT);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] textDecrypted = cipher.doFinal(decodedBytes);
            return new String(textDecrypted, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after any failure, e.g. text that is not valid Base64 or not a whole number of
        // cipher blocks, so the stored text is returned unchanged.
        return param;
    }
  /**
   * *********************** Encription and Decription using secret key ********************************
   */

}
