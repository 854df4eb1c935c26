/*
 * Handles each incoming push message: it passes on a numeric badge count, turns the payload into a
 * status-bar notification and relays the raw bundle to in-app listeners. A message with a
 * non-empty mac whose text lacks "Plug" is treated as a sensor event. The sensor's name comes from
 * the local device database, or from the cloud device list when no local record exists, and is
 * wrapped in a triggered or low-battery sentence. Other messages are shown as sent. Notifications
 * use a rotating ID kept in shared preferences.
 */
package com.garmetra.edismart.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edismart.DeviceApi;
import com.garmetra.edismart.MainActivity;
import com.garmetra.edismart.MainApplication;
import com.garmetra.edismart.R;
import com.garmetra.edismart.common.api.DeviceListResponse;
import com.garmetra.edismart.common.api.QueryRequest;
import com.garmetra.edismart.common.api.SensorItem;
import com.garmetra.edismart.common.db.DatabaseManager;
import com.garmetra.edismart.common.db.DeviceRecord;
import com.garmetra.edismart.ipcam.util.AppState;
import app.util2.JsonUtil;
import com.google.android.gms.gcm.GcmListenerService;

import f.c.f_2;
import h.a.a.c_2;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LifeGCMService extends GcmListenerService {

    @Override
    public void onMessageReceived(String s, Bundle bundle) {
        super.onMessageReceived(s, bundle);
        // topic messages are handled the same way as direct ones
        s.startsWith("/topics/");
        // This must run before handleGcmMessage, which calls DatabaseManager.getInstance() to find
        // the local device record.
        DatabaseManager.init(MainApplication.getAppContext());
        updateBadge(bundle);
        handleGcmMessage(bundle);
        broadcastPushReceived(bundle);
    }

    /**
     * The method lock and the class-wide lock on SharedPreferences.class both serialize the read,
     * increment and write of the stored counter. As a result, concurrent calls in this process do
     * not take the same ID.
     */
    private synchronized void postNotificationWithId(NotificationManager manager, NotificationCompat.Builder notificationBuilder) {
        synchronized (SharedPreferences.class) {
            // The stored value defaults to 1 and is incremented before use, so the first
            // notification gets 2. Values from 2 to 48 are kept, and 49 wraps to 1; for example, a
            // stored 48 becomes 49, which is reset to 1.
            int pushID = MainApplication.getAppContext().getSharedPreferences("pushID", Context.MODE_PRIVATE).getInt("pushID", 1) + 1;
            if (pushID < 49) {

            } else {
                pushID = 1;
            }
            // Clears the notification that last used this tag and ID, so each slot is replaced in
            // turn.
            manager.cancel(String.valueOf(pushID), pushID);
            AppState.log("check StatusBarNotification pushID=" + pushID + ",count=");
            MainApplication.getAppContext().getSharedPreferences("pushID", Context.MODE_PRIVATE).edit().putInt("pushID", pushID).apply();
            // active notifications can only be read from API 23; drop the oldest one when too many are shown
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StatusBarNotification[] activeNotifications = manager.getActiveNotifications();
                if (activeNotifications.length >= 48) {
                    StatusBarNotification oldStatus = null;
                    long oldTime = Long.MAX_VALUE;
                    int count = 0;
                    // Only entries from this package are counted, and the one with the smallest
                    // when value is kept as the candidate to cancel. Notifications built in
                    // showNotification set when to 0, so among those the strict comparison keeps
                    // the first one in the array.
                    for (StatusBarNotification status : activeNotifications) {
                        if (!status.getPackageName().equalsIgnoreCase("com.garmetra.edismart")) {
                            continue;
                        }
                        count++;
                        if (status.getNotification().when < oldTime) {
                            oldTime = status.getNotification().when;
                            oldStatus = status;
                        }
                    }
                    AppState.log("check StatusBarNotification length=" + activeNotifications.length + ",current package counts=" + count);

                    if (oldStatus != null && count >= 48) {
                        AppState.log("Cancel StatusBarNotification id=" + oldStatus.getId() + ",time=" + new Date(oldTime));
                        if (oldStatus.getId() < 50) {
                            manager.cancel(oldStatus.getId());
                        }
                    }
                }
            }
            manager.notify(String.valueOf(pushID), pushID, notificationBuilder.build());
        }
    }

    /**
     * Tapping the notification opens MainActivity with the push bundle under "GCM". The sound is
     * chosen from the message's sound key, and the result is posted through
     * postNotificationWithId. Nothing is posted if the notification service is unavailable.
     */
    private void showNotification(Bundle gcmData, String sound, String msg) {
        Intent intent = new Intent(MainApplication.getAppContext(), MainActivity.class);
        intent.putExtra("GCM", gcmData);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // whose extras are replaced each time. So tapping any notification delivers the bundle of
        // the most recent one.
        PendingIntent pendingIntent = PendingIntent.getActivity(MainApplication.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String strPackageName = MainApplication.getAppContext().getPackageName();

        // The keys "1" to "6", "door" and "baby", in any case, select a bundled raw sound. Any
        // other value, including the empty default, keeps the system notification sound.
        if (sound.equalsIgnoreCase("1")) {
            defaultSoundUri = Uri.parse("android.resource://" + strPackageName + "/raw/sound1");
        } else if (sound.equalsIgnoreCase("2")) {
            defaultSoundUri = Uri.parse("android.resource://" + strPackageName + "/raw/sound2");
        } else if (sound.equalsIgnoreCase("3")) {
            defaultSoundUri = Uri.parse("android.resource://" + strPackageName + "/raw/sound3");
        } else if (sound.equalsIgnoreCase("4")) {
            defaultSoundUri = Uri.parse("android.resource://" + strPackageName + "/raw/sound4");
        } else if (sound.equalsIgnoreCase("5")) {
            defaultSoundUri = Uri.parse("android.resource://" + strPackageName + "/raw/sound5");
        } else if (sound.equalsIgnoreCase("6")) {
            defaultSoundUri = Uri.parse("android.resource://" + strPackageName + "/raw/sound6");
        } else if (sound.equalsIgnoreCase("door")) {
            defaultSoundUri = Uri.parse("android.resource://" + strPackageName + "/raw/door");
        } else if (sound.equalsIgnoreCase("baby")) {
            defaultSoundUri = Uri.parse("android.resource://" + strPackageName + "/raw/baby");
        }
        NotificationManager mNotificationManager = (NotificationManager) MainApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "edismart.channel";
            NotificationChannel channel = mNotificationManager.getNotificationChannel(channelId);
            // The channel is created only on first use. The system keeps a created channel's
            // light, vibration and sound settings, so edits to this block reach only installs
            // where the channel does not exist yet.
            if (channel == null) {
                channel = new NotificationChannel(channelId, "Notifications", NotificationManager.IMPORTANCE_DEFAULT);
                // Configure the notification channel.
                channel.setDescription("Description");
                channel.enableLights(true);
                // Sets the notification light color for notifications posted to this
                // channel, if the device supports this feature.
                channel.setLightColor(Color.RED);
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                channel.enableVibration(true);
                mNotificationManager.createNotificationChannel(channel);
            }
        }
        Bitmap largeImage = BitmapFactory.decodeResource(MainApplication.getAppContext().getResources(), R.drawable.app_icon_96);
        int icon = R.drawable.app_icon_48;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            icon = R.drawable.m_push;
        // The channel ID must match the one created above. On API 26 and later, the channel's
        // settings govern how the notification alerts, not the sound and vibration set on this
        // builder.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(MainApplication.getAppContext(), "edismart.channel")
                .setSmallIcon(icon)
                .setLargeIcon(largeImage)
                .setContentTitle(MainApplication.getAppContext().getResources().getString(R.string.app_name))
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setAutoCancel(true)
                .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                .setSound(defaultSoundUri)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setColor(Color.DKGRAY)
                .setWhen(0)
                .setContentIntent(pendingIntent);
        postNotificationWithId(mNotificationManager, notificationBuilder);
    }

    /**
     * Only a numeric "badge" value is used. A missing key returns early, and a non-numeric value
     * is ignored through the caught NumberFormatException.
     */
    private void updateBadge(Bundle gcmData) {
        String strBadge = gcmData.getString("badge");
        if (strBadge == null) {
            return;
        }
        try {
            int badge = Integer.parseInt(strBadge);
            c_2.a(MainApplication.getAppContext(), badge);
        } catch (NumberFormatException localNumberFormatException) {
        }
    }

    /**
     * devid and subid are only logged. Listeners receive the whole bundle under the same "GCM"
     * extra key that the notification intent uses.
     */
    private void broadcastPushReceived(Bundle gcmData) {
        if (gcmData == null) {
            return;
        }

        String strDUID = gcmData.getString("devid");
        String strSubID = gcmData.getString("subid");
        AppState.log("LifeGCMService strDUID=" + strDUID + ",strSubID=" + strSubID);

        Intent localIntent = new Intent();
        localIntent.setAction("com.garmetra.edilife.gcm.recv.pn");
        localIntent.putExtra("GCM", gcmData);
        LocalBroadcastManager.getInstance(MainApplication.getAppContext()).sendBroadcast(localIntent);
    }

    /**
     * Returns the name of the first sensor record whose ID equals mac followed by idx, or mac
     * followed by "0" and idx, ignoring case. For mac "AABB" and idx 13, both "AABB13" and
     * "AABB013" match. Returns null when the record has no sensors, when none match, or when the
     * loop throws.
     */
    private String findSensorName(String type, int idx, DeviceRecord mDeviceRecord, String mac) {
        List<DeviceRecord> sensorList = mDeviceRecord.getSensorList();
        if (sensorList != null && sensorList.size() != 0) {
            AppState.log("sendNotification sensorList size=" + sensorList.size());
            try {
                for (DeviceRecord record : sensorList) {
                    if (record.getSensorId().equalsIgnoreCase(mac + idx) || record.getSensorId().equalsIgnoreCase(mac + "0" + idx)) {
                        AppState.log("sendNotification updateFormCloudList name=" + record.getName());
                        return record.getName();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Asks the cloud for the account's device list and searches only the first response's sensors.
     * The callback gets the matching name or null, and DeviceApi.release() follows the callback on
     * both paths.
     */
    private void queryDeviceName(final String mac, final int idx, final SensorNameCallback callback) {
        DeviceApi mApi = new DeviceApi();
        mApi.queryDeviceList(new QueryRequest(DeviceApi.getAccount()), (str, error) -> {
            Type type = new DeviceListType(this).getType();
            if (str != null && error == null) {
                AppState.log("queryDeviceList json=" + str);
                List<DeviceListResponse> resList = (List<DeviceListResponse>) JsonUtil.fromJsonWithStringAdapter(str, type);
                if (resList != null && resList.size() >= 1) {
                    List<SensorItem> sensorList = resList.get(0).getSensorList();
                    if (sensorList != null) {
                        for (SensorItem item : sensorList) {
                            // && binds tighter than ||, so mac plus idx is tried only when idx is
                            // 10 or more, while mac plus "0" plus idx is always tried. For idx 2,
                            // only "mac02" can match.
                            if (idx >= 10 && item.getSensorId().equalsIgnoreCase(mac + idx) || item.getSensorId().equalsIgnoreCase(mac + "0" + idx)) {
                                callback.onResult(item.getName());
                                DeviceApi.release();
                                return;
                            }
                        }
                    }
                }
            }
            callback.onResult(null);
            DeviceApi.release();
        });
    }

    private void buildAndShowNotification(Bundle gcmData, String[] arr, String sound, String time, String sensorName, int idx, boolean isLowBattery) {
        String strMsg = null;
        String type = arr[0];
        // A missing or empty name falls back to a type label with the raw sensor index, such as
        // "PIR Sensor 3".
        if (sensorName == null || sensorName.equals("")) {
            switch (type) {
                case "Door":
                    sensorName = "Door/Window Sensor " + idx;
                    break;
                case "PIR":
                    sensorName = "PIR Sensor " + idx;
                    break;
                case "HT":
                    sensorName = "Temp&Humidity Sensor " + idx;
                    break;
            }
        }
        if (!isLowBattery)
            strMsg = sensorName + " has been triggered ";
        else
            strMsg = sensorName + " has low battery ";

        if (strMsg != null) {
            DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
            f_2.a(time, df);
            showNotification(gcmData, sound, strMsg);
        }
    }

    /**
     * Turns the raw sensor index into the offset index used in stored sensor IDs: Door adds 10,
     * PIR adds 20 and HT adds 0, while any other first word leaves -1. With a local record the
     * name is found at once; otherwise the notification is built in the cloud lookup's callback.
     * For example, "Door" with index 3 looks up idx 13, but its fallback label is "Door/Window
     * Sensor 3".
     */
    private void handleSensorNotification(Bundle gcmData, String msg, String sound, String mac, String time, int sensor_idx) {
        DeviceRecord mDeviceRecord = null;
        int idx = -1;
        if (DatabaseManager.getInstance() != null)
            mDeviceRecord = DatabaseManager.getInstance().findDeviceByMac(mac);
        String[] arr = msg.split(" ");
        switch (arr[0]) {
            case "Door":
                idx = sensor_idx + 10;
                break;
            case "PIR":
                idx = sensor_idx + 20;
                break;
            case "HT":
                idx = sensor_idx + 0;
                break;
        }

        // This is a case-sensitive substring test anywhere in the text, so "Low battery" counts
        // but "BATTERY" does not.
        boolean isLowBattery = msg.contains("battery");

        if (mDeviceRecord == null) {
            queryDeviceName(mac, idx, name -> {
                AppState.log("RequestDeviceList name =" + name);
                buildAndShowNotification(gcmData, arr, sound, time, name, sensor_idx, isLowBattery);
            });
        } else {
            String name = findSensorName(arr[0], idx, mDeviceRecord, mac);
            buildAndShowNotification(gcmData, arr, sound, time, name, sensor_idx, isLowBattery);
        }
    }

    /**
     * Absent keys become empty strings, and the index defaults to "0". A non-numeric index makes
     * parseInt throw; the exception is caught and no notification is shown for that message.
     * Exceptions thrown synchronously inside handleSensorNotification are swallowed the same way.
     */
    private void handleGcmMessage(Bundle gcmData) {
        String msg = gcmData.getString("message", "");
        String sound = gcmData.getString("sound", "");
        String mac = gcmData.getString("mac", "");
        String time = gcmData.getString("time", "");
        String index = gcmData.getString("sensor-index", "0");
        AppState.log("sendNotification mac=" + mac + ",index=" + index + ",message=" + msg + ",time=" + time + ",sound=" + sound);

        if (mac != null && mac.isEmpty() == false && msg != null && !msg.contains("Plug")) {
            try {
                int sensor_idx = Integer.parseInt(index);
                handleSensorNotification(gcmData, msg, sound, mac, time, sensor_idx);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            showNotification(gcmData, sound, msg);
        }
    }
}
