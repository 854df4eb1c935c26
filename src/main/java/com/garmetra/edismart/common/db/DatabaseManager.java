package com.garmetra.edismart.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {

    private volatile static DatabaseManager instance = null;

    // Database helper for operating the database
    private DbHelper dbHelper = null;

    // Database
    private SQLiteDatabase database = null;

    /**
     * AesCrypter for manaing the data encryption/decryption
     */
    private AesCrypter deviceCrypter = null;

    /**
     * The AesCrypter for encrypting QRCode info
     */
    private AesCrypter qrCrypter = null;

    static {
        try {
            System.loadLibrary("KeyJNI");
        } catch (UnsatisfiedLinkError ule) {
            Log.e("DatabaseManager", ule.getLocalizedMessage());
        }
    }

    public DatabaseManager(Context context) {

        // Get the iv and key from the c++ library
        byte[] bpIV = new byte[16];
        byte[] bpKey = new byte[32];
        getDBKeys(bpIV, bpKey);

        // Create the encrypter
        deviceCrypter = new AesCrypter(new String(bpIV), new String(bpKey));

        // Get iv and key from c++ library
        getQRCodeKey(bpIV, bpKey);

        // Create the encrypter for encrypting the qrcode info
        qrCrypter = new AesCrypter(new String(bpIV), new String(bpKey));

        dbHelper = new DbHelper(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Get the get Device Keys from the JNI_Lib
     */
    private native void getDBKeys(byte[] bpIV, byte[] bpKey);

    /**
     * GetQRCodeKey
     */
    public native void getQRCodeKey(byte[] bpIV, byte[] bpKey);

    public static void init(Context context) {
        if (instance == null)
            instance = new DatabaseManager(context);
    }

    public static DatabaseManager getInstance() {
        return instance;
    }

    public static void destroy() {
        if (instance != null) {
            if (instance.database != null) {
                // Remove all devices
                instance.deleteAllDevices();
                // Close the db
                instance.database.close();
                instance.database = null;
            }

            if (instance.dbHelper != null) {
                instance.dbHelper.close();
                instance.dbHelper = null;
            }

            instance.deviceCrypter = null;
            instance = null;
        }
    }

    /**
     * getAllDevices With encrpyted
     */
    public synchronized List<DeviceData> getAllDevices() {
        List<DeviceData> lstDevs = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query("ELDBTableDevice", null, null, null, null, null, null);
            if (cursor.moveToFirst() || cursor.getCount() > 0) {
                // Process all recods
                do {
                    try {
                        DeviceData dev = deviceCrypter.decodeDevice(cursor);
                        lstDevs.add(dev);
                    } catch (Exception e) {
                        // Skip the row that cannot be decoded and read the others
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Return the devices read so far
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return lstDevs;
    }

    public DeviceData findDevice(String macOrDuid) {
        DeviceData result = null;
        List<DeviceData> devices = getAllDevices();

        for (DeviceData device : devices) {
            if (device.getMac().equals(macOrDuid) || device.getDuid().equals(macOrDuid)) {
                result = device;
                break;
            }
        }

        return result;
    }

    /**
     * Add New Device With encrypt
     */
    public synchronized List<DeviceData> addDevice(DeviceData dev) {

        insertDevice(dev, true);

        return getAllDevices();
    }

    /**
     * Insert Device With Encrypt
     */
    private synchronized void insertDevice(DeviceData dev, boolean needReplace) {

        // Check if the mac && model is null
        if ((dev.getMac() == null || dev.getMac().length() == 0)
                || (dev.getModel() == null || dev.getModel().length() == 0)
                || dev.getDeviceType() == 0)
            return;

        if (needReplace) {
            // Check if the duplicated device removal
            List<DeviceData> lstDevs = getAllDevices();
            for (int ix = 0; ix < lstDevs.size(); ix++) {

                DeviceData tmpDevice = lstDevs.get(ix);
                if (tmpDevice.equals(dev)) {

                    // Remove the duplicated one
                    removeDevice(tmpDevice);
                    break;
                }
            }
        }

        // Generate duid if (duid is null or empty)
        if (dev.getDuid() == null || dev.getDuid().isEmpty()) {
            // Use Mac Address + Random build the duid
            int rand = (int) (Math.random() * 1000000 + 1);
            dev.setDuid(dev.getMac() + rand);
        }

        // Insert into database
        byte[] bpData = deviceCrypter.encryptDevice(dev);
        ContentValues values = new ContentValues();
        values.put("data", bpData);
        database.insert("ELDBTableDevice", null, values);
    }

    public synchronized List<DeviceData> replaceAllDevices(List<DeviceData> aLstDevs) {

        // Clear all devices
        deleteAllDevices();

        for (int ix = 0; ix < aLstDevs.size(); ix++) {
            // Add new one into database
            insertDevice(aLstDevs.get(ix), false);
        }

        return getAllDevices();
    }

    /**
     * Update Device With encrypt
     */
    public synchronized void updateDevice(DeviceData aDevice) {

        byte[] bpData = deviceCrypter.encryptDevice(aDevice);
        ContentValues values = new ContentValues();
        values.put("data", bpData);

        database.update("ELDBTableDevice", values, "indexkey=" + aDevice.getIndexKey(), null);
    }

    /**
     * Remove Device
     */
    public synchronized List<DeviceData> removeDevice(DeviceData aDevice) {

        database.delete("ELDBTableDevice", "indexkey = " + aDevice.getIndexKey(), null);

        return getAllDevices();
    }

    public synchronized int deleteAllDevices() {

        return database.delete("ELDBTableDevice", null, null);
    }

    public String encryptQrString(String qrData) {
        return qrCrypter.encryptEcb(qrData);
    }

    public String decryptQrString(String strData) {
        byte[] outPut = qrCrypter.decryptEcb(strData);
        return outPut != null ? new String(outPut) : "";
    }

    private class DbHelper extends SQLiteOpenHelper {

        private static final String DB_NAME = "ELDBData.db"; // database name
        private static final int DB_VERSION = 5; // database version

        DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String strSQL = "create table ELDBTableDevice (indexkey INTEGER PRIMARY KEY,data BLOB);";
            db.execSQL(strSQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            if (oldVersion > 3)
                return;

            onCreate(db);
        }
    }
}
