/*
 * Encrypts and decrypts stored data with AES under one IV and one key, both held as strings.
 * encryptDevice turns a DeviceData into JSON with Gson, keeping only @Expose fields, then encrypts
 * it in CBC mode with PKCS5 padding and Base64-encodes the result. decodeDevice reads the indexkey
 * and data columns of a cursor row and reverses those steps. encryptEcb and decryptEcb work on
 * strings in ECB mode, which uses only the key. DatabaseManager creates one instance for device
 * rows and one for QR code strings.
 */
package com.garmetra.edismart.common.db;

import android.database.Cursor;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class AesCrypter {

    private String iv = null;
    private String key = null;



    /**
     * The byte lengths from getBytes must suit AES: 16 for the IV and 16, 24 or 32 for the key.
     * Otherwise cipher init fails and the methods return null.
     */
    AesCrypter(String iv, String key) {
        this.iv = iv;
        this.key = key;
    }

    /**
     * encrypt the device
     */
    byte[] encryptDevice(DeviceData device) {
        byte[] bpData = null;

        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        String strJSON = gson.toJson(device);

        // Returns null if encryption fails. Example: 20 bytes of JSON pad to 32 bytes of
        // ciphertext, which Base64 writes as 44 characters before any line breaks.
        bpData = encryptAes(this.iv.getBytes(), this.key.getBytes(), strJSON.getBytes());
        return bpData;
    }

    /**
     * Decoded the device data
     */
    DeviceData decodeDevice(Cursor cursor) {
        DeviceData aData = null;
        byte[] bpData = null;
        byte[] bpJSON = null;
        int nKey = 0;// indexkey
        int nIndex = 0;// columm index

        // Get indexkey
        nIndex = cursor.getColumnIndex("indexkey");
        // The cursor must include both the indexkey and data columns, as the full-table query in
        // DatabaseManager.getAllDevices does.
        nKey = cursor.getInt(nIndex);

        // Get JSON Data
        nIndex = cursor.getColumnIndex("data");
        bpData = cursor.getBlob(nIndex);
        // Decoed the data with key and iv
        bpJSON = decryptAes(this.iv.getBytes(), this.key.getBytes(), bpData);
        // A failed decryption gives null, which makes new String throw here. getAllDevices catches
        // that exception and skips the row.
        String strJSON = new String(bpJSON);
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        aData = gson.fromJson(strJSON, DeviceData.class);
        // indexKey has no @Expose, so it never travels in the JSON and is taken from the row's
        // primary key instead.
        aData.setIndexKey(nKey);

        return aData;
    }

    private byte[] encryptAes(byte[] iv, byte[] key, byte[] aData) {

        byte[] bpEncryptData = null;

        // Any exception inside, checked or unchecked, yields null instead of propagating.
        try {

            /**
             * IvParameterSpec
             */
            AlgorithmParameterSpec mAlgorithmParameterSpec = new IvParameterSpec(iv);

            /**
             * SecretKeySpec
             */
            SecretKeySpec mSecretKeySpec = new SecretKeySpec(key, "AES");

            /**
             * Cipher.getInstance Cipher.ENCRYPT_MODE
             */
            Cipher mCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            mCipher.init(Cipher.ENCRYPT_MODE, mSecretKeySpec, mAlgorithmParameterSpec);
            bpEncryptData = mCipher.doFinal(aData);
            // The stored value is Base64 text, so decryptAes must decode it before decrypting.
            bpEncryptData = Base64.encode(bpEncryptData, Base64.DEFAULT);

        } catch (NoSuchAlgorithmException e) {
            bpEncryptData = null;
        } catch (NoSuchPaddingException e) {
            bpEncryptData = null;
        } catch (InvalidAlgorithmParameterException e) {
            bpEncryptData = null;
        } catch (InvalidKeyException e) {
            bpEncryptData = null;
        } catch (BadPaddingException e) {
            bpEncryptData = null;
        } catch (IllegalBlockSizeException e) {
            bpEncryptData = null;
        } catch (Exception e) {
            bpEncryptData = null;
        }

        return bpEncryptData;
    }

    private byte[] decryptAes(byte[] iv, byte[] key, byte[] aEncryptData) {

        byte[] bpDecryptData = null;

        try {

            // The input is the Base64 bytes written by encryptAes. Decode errors fall to the
            // catch-all and give null.
            aEncryptData = Base64.decode(aEncryptData, Base64.DEFAULT);

            /**
             * IvParameterSpec
             */
            AlgorithmParameterSpec mAlgorithmParameterSpec = new IvParameterSpec(iv);

            /**
             * SecretKeySpec
             */
            SecretKeySpec mSecretKeySpec = new SecretKeySpec(key, "AES");

            /**
             * Cipher.getInstance Cipher.DECRYPT_MODE AES/CBC/PKCS5Padding
             */
            Cipher mCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            mCipher.init(Cipher.DECRYPT_MODE, mSecretKeySpec, mAlgorithmParameterSpec);
            // A wrong key or IV, or damaged data, usually shows up here as BadPaddingException and
            // gives null.
            bpDecryptData = mCipher.doFinal(aEncryptData);

        } catch (NoSuchAlgorithmException e) {
            bpDecryptData = null;
        } catch (NoSuchPaddingException e) {
            bpDecryptData = null;
        } catch (InvalidAlgorithmParameterException e) {
            bpDecryptData = null;
        } catch (InvalidKeyException e) {
            bpDecryptData = null;
        } catch (BadPaddingException e) {
            bpDecryptData = null;
        } catch (IllegalBlockSizeException e) {
            bpDecryptData = null;
        } catch (Exception e) {
            bpDecryptData = null;
        }

        return bpDecryptData;
    }

    String encryptEcb(String data) {
        // Starts empty, but each path overwrites it: with the Base64 text on success, or with null
        // on any exception.
        String strEncryData = "";
        try {
            Cipher mCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec mSecretKeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
            mCipher.init(Cipher.ENCRYPT_MODE, mSecretKeySpec);
            byte[] input = data.getBytes("UTF-8");
            byte[] encryptData = mCipher.doFinal(input);
            // NO_WRAP gives a single line with no breaks. For example, 5 bytes pad to one 16-byte
            // block, which encodes to 24 characters.
            strEncryData = Base64.encodeToString(encryptData, Base64.NO_WRAP);
        } catch (Exception e) {
            strEncryData = null;
        }

        return strEncryData;
    }

    byte[] decryptEcb(String data) {
        byte[] decryData = null;
        // Only the listed checked exceptions are caught, and they give null. Unchecked ones, such
        // as those from null data or malformed Base64, reach the caller.
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec mSecretKeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
            cipher.init(Cipher.DECRYPT_MODE, mSecretKeySpec);
            byte[] input1 = data.getBytes("UTF-8");
            // Base64 is decoded first because encryptEcb returns Base64 text.
            byte[] ans = Base64.decode(input1, Base64.DEFAULT);
            decryData = cipher.doFinal(ans);
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }


        return decryData;
    }
}
