/*
 * Loads a stored device snapshot bitmap from app-private storage, returning null when the file is
 * absent.
 */
package app.wifi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class SnapshotStore {
    public SnapshotStore() {
    }

    public static synchronized Bitmap loadSnapshot(Context context, String strMacAddr, int nDevType) {

        // The path joins the files directory, a fixed subfolder, the MAC address and a fixed
        // suffix with no separator, e.g. MAC AA:BB gives .../SnPShT/AA:BBSNPSHT.
        String strFullName = context.getFilesDir() + "/SnPShT/" + strMacAddr + "" + "" + "" + "SNPSHT";

        return decodeSnapshotFile(strFullName);
    }

    private static synchronized Bitmap decodeSnapshotFile(String strFullName) {
        File file = new File(strFullName);
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(strFullName);
    }
}
