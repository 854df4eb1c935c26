/*
 * Persists a start-mode integer, a language string and a JSON-encoded list of locations in the
 * app's private shared preferences. Every accessor is static and synchronized on the class, and
 * each setter writes with commit, so the value is on disk before the call returns. The first read
 * of locations seeds and stores a default entry through saveLocation.
 */
package app.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;

import app.net.json.JsonCodec;
import app.net.json.LocationList;

import com.garmetra.edismart.R;

/**
 * Pref Helper to save/reload start mode, language and location values.
 *
 */
public class AppPrefs {
    public AppPrefs() {
    }

    /**
     * The preferences file is named after the package and opened in private mode (0), so all keys
     * here share one file.
     */
    private static synchronized SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(context.getPackageName(), 0);
    }


    public static synchronized int getStartMode(Context context) {
        // Returns 0 when no start mode has been stored yet.
        return getPrefs(context).getInt("STARTMODE", 0);
    }

    public static synchronized void setStartMode(Context context, int nMode) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        if (editor != null) {
            editor.putInt("STARTMODE", nMode);
            editor.commit();
        }
    }

    public static synchronized String getLanguage(Context context) {
        SharedPreferences pref = getPrefs(context);
        // Null means no language has been stored yet.
        return pref.getString("LANGUAGE", null);
    }

    public static synchronized void setLanguage(Context context, String str) {
        SharedPreferences pref = getPrefs(context);
        SharedPreferences.Editor editor = pref.edit();
        if (editor != null) {
            editor.putString("LANGUAGE", str);
            editor.commit();
        }
    }

    public static synchronized LocationList getLocation(Context context) {
        String strLocation = getPrefs(context).getString("LOCATION", null);
        LocationList locationModeData;
        // First read: build a list holding one default location with the localized living-room
        // name, centered gravity and background value 3, and persist it so later reads take the
        // JSON branch.
        if (strLocation == null)
        {
            locationModeData = new LocationList();
            LocationList.Location data = new LocationList.Location();
            data.setLocationName(context.getResources().getString(R.string.m_living_room));
            data.setGravity(Gravity.CENTER);
            data.setBackgroundColor(3);
            AppPrefs.saveLocation(context, locationModeData, data);

        } else {
            // Otherwise the stored JSON is decoded back into a LocationList.
            locationModeData = (LocationList)
                    JsonCodec.parseObject(strLocation, LocationList.class);
        }
        return locationModeData;
    }

    public static synchronized void saveLocation(Context context, LocationList locationModeData, LocationList.Location loaction) {
        // A location without an ID gets the current time in milliseconds as a decimal string
        // before it is added.
        if (loaction.getLocationId() == null || loaction.getLocationId().isEmpty()) {
            loaction.setLocationId(Long.toString(System.currentTimeMillis()));
        }
        // Update the room mode data in the persisted storage.
        locationModeData.addLocation(loaction);
        // The whole list, not just the new entry, is serialized and written under LOCATION,
        // replacing the previous JSON.
        String strLocation = JsonCodec.toJson(locationModeData);
        SharedPreferences.Editor editor = AppPrefs.getPrefs(context).edit();
        if (editor != null) {
            editor.putString("LOCATION", strLocation).commit();
        }
    }
}
