/*
 * Turns Firebase push payloads into app notifications, badge updates and in-app local broadcasts.
 * Each received message's data map goes through three steps in order: the badge count is applied,
 * a notification is built, and the whole map is rebroadcast under a local action so open screens
 * can react. Sensor events that carry a MAC get a sensor name, looked up first in the local
 * database and otherwise through an asynchronous cloud device-list request whose callback finishes
 * the notification later. Notifications use a channel per sound and a rotating pool of 48 IDs kept
 * in shared preferences.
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
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edismart.CloudApi;
import com.garmetra.edismart.MainActivity;
import com.garmetra.edismart.R;
import com.garmetra.edismart.common.db.DatabaseManager;
import com.garmetra.edismart.common.db.DeviceData;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.reflect.TypeToken;

import api.model.DeviceListRequest;
import api.model.DeviceListResponse;
import api.model.HubDeviceInfo;

import callback.ResultCallback;

import utils.DateFormatUtil;

import badge.EventBadge;

import app.data.AppLog;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.util2.JsonUtil;

public class LifeFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize the database so device names can be looked up.
        DatabaseManager.init(this);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        // The refreshed token reaches the app only through a local broadcast with the token in the
        // "TOKEN" extra; nothing here stores or uploads it, and LocalBroadcastManager delivers
        // only to receivers registered at that moment.
        if (token != null) {
            Intent intentSend = new Intent();
            intentSend.setAction("com.garmetra.edilife.gcm.refresh.complete");
            intentSend.putExtra("TOKEN", token);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intentSend);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        AppLog.log("From: " + remoteMessage.getFrom());
        Map<String, String> data = remoteMessage.getData();
        if (data != null) {
            StringBuilder builder = new StringBuilder();
            // Each entry is logged as {key:value}, so badge=3 and mac=AABBCC give
            // "{badge:3}{mac:AABBCC}" in the map's iteration order.
            for (String item : data.keySet()) {
                builder.append("{");
                builder.append(item);
                builder.append(":");
                builder.append(data.get(item));
                builder.append("}");
            }
            AppLog.log("Message Notification data: " + builder);
        }

        // Update badge in push notification event triggered.
        updateBadge(data);

        // Check if message contains a data payload (Custom handling).
        handleMessageData (data);

        // Broadcast message data.
        broadcastPushData(data);
    }

    // Update badge in push notification event triggered.
    private void updateBadge(Map<String, String> data) {
        // The badge key is optional: a missing value leaves the badge untouched, and a non-numeric
        // one such as "n/a" is dropped by the empty catch below.
        final String strBadge = data.get("badge");
        if (strBadge == null) {
            return;
        }
        try {
            EventBadge.update(getApplicationContext(), Integer.parseInt(strBadge));
        } catch (NumberFormatException e) {
        }
    }

    private void handleMessageData (Map<String, String> data) {
        String strMessage   = data.get("message");
        String strSound     = data.get("sound");
        String strDUID      = data.get("mac");
        String strPushTime  = data.get("time");
        String strSensor_Ix = data.get("sensor-index");

        // Sensor handling needs a non-empty MAC and a message without "Plug" (case-sensitive);
        // anything else, including a null message, is shown as the raw payload text. A missing or
        // non-numeric sensor-index makes parseInt throw. That exception, or anything thrown while
        // building the sensor notification, only prints a trace, so no notification appears for
        // that push.
        if (strDUID != null && !strDUID.isEmpty() && strMessage != null && !strMessage.contains("Plug")) {
            try {
                final int sensorIndex = Integer.parseInt(strSensor_Ix);
                handleSensorEvent(data, strMessage, strSound, strDUID, strPushTime, sensorIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            sendNotification(data, strSound, strMessage);
        }
    }

    /**
     * The lookup is asynchronous: callNack runs from the request's callback, not before this
     * method returns, so all follow-up work must happen inside it.
     */
    private void queryDeviceByMac(String macAddr, int ix, final ResultCallback callNack) {
        // Request device list by api directly because MAC might be modified.
        new CloudApi().requestDeviceList(new DeviceListRequest(CloudApi.getToken()), ((result, e) -> onDeviceListResult(ix, macAddr, callNack, result, e)));
    }

    private void onDeviceListResult(int ix, String macAddr, final ResultCallback callNack, String result, Exception e) {
        // The response body is a JSON array; only its first element is read, and the sensors are
        // taken from that element's device list.
        Type collectionType = new TypeToken<List<DeviceListResponse>>(){}.getType();
        List<DeviceListResponse> beans = null;
        if (result != null && e == null) {
            AppLog.log("queryDeviceList json="+result);
            beans = JsonUtil.fromJsonWithStringAdapter(result, collectionType);
            if (beans != null && beans.size() >= 1) {
                DeviceListResponse gatewayBeans = beans.get(0);
                final List<HubDeviceInfo> gateways = gatewayBeans.getDevices();
                if (gateways != null) {
                    for (HubDeviceInfo deviceBean : gateways) {
                        // A sensor MAC is the hub MAC followed by the slot number, possibly
                        // zero-padded. With hub "AABBCC", ix 13 matches "AABBCC13" or "AABBCC013",
                        // while ix 5 matches only "AABBCC05", because the unpadded form is tried
                        // only from 10 up. Case is ignored and the first match wins.
                        if ((ix >= 10 && deviceBean.getMac().equalsIgnoreCase(macAddr + ix))
                                || deviceBean.getMac().equalsIgnoreCase(macAddr + 0 + ix)) {
                            // Device found in the cloud device list.
                            callNack.onResult(deviceBean.getHubName());
                            // Returning here skips the null callback and the release call below.
                            return;                        }
                    }
                }
            }
        }

        // Device name not found in device list.
        callNack.onResult(null);
        CloudApi.release();
    }
    private void handleSensorEvent(Map<String, String> data, String strMessage, String strSound, String strDUID, String strPushTime, int sensorIndex) {
        // A missing DatabaseManager instance is treated like an unknown device, which sends the
        // lookup to the cloud.
        DeviceData dbData = DatabaseManager.getInstance() == null ? null : DatabaseManager.getInstance().findDevice(strDUID);
        final String[] messages = strMessage.split(" ");
        // The first word of the message picks the sensor type, and ix becomes the slot suffix used
        // for MAC matching. "Door" with sensor-index 3 gives 13, "PIR" with 2 gives 22, and "HT"
        // with 4 stays 4. Any other first word leaves ix at -1, which matches only MACs ending in
        // "-1" or "0-1" in the database, and "0-1" in the cloud.
        String sensorType = messages[0];
        int ix = -1;
        switch (sensorType) {
            case "Door":
                ix = 10 + sensorIndex;
                break;
            case "PIR":
                ix = 20 + sensorIndex;
                break;
            case "HT":
                ix = sensorIndex + 0;
                break;
        }
        // The battery test is case-sensitive, so a message that has only "Battery" is reported as
        // triggered.
        boolean isBattery = strMessage.contains("battery");

        // The cloud branch finishes on the request's callback, so its notification can appear
        // after this method returns; the database branch posts before returning.
        if (dbData==null) {
            queryDeviceByMac(strDUID, ix, name -> onDeviceNameResolved(data, messages,strSound, strPushTime, sensorIndex, isBattery, name));
        } else {
            // Device name exists in database.
            String sensorName = findSensorName(messages[0], ix, dbData, strDUID);
            showSensorNotification(data, messages, strSound, strPushTime, sensorName, sensorIndex, isBattery);
        }
    }

    /**
     * name is null when the request failed, the list was empty or no sensor MAC matched, and
     * showSensorNotification then falls back to a generic label.
     */
    private void onDeviceNameResolved(Map data, String[] messages, String strSound, String strPushTime, int sensorIndex, boolean isBattery, String name) {
        AppLog.log("RequestDeviceList name =" + name);
        showSensorNotification(data, messages, strSound, strPushTime, name, sensorIndex, isBattery);
    }

    private void showSensorNotification(Map<String, String> data, String[] messages, String strSound, String strPushTime, String sensorName, int sensorIndex, boolean isBattery) {
        String strMessage = null;
        String prefix = sensorName;

        // Without a usable name, the label is built from the type and the raw sensor-index, not
        // the slot ix. "PIR" with index 2 reads "PIR Sensor 2 has been triggered ". For an
        // unrecognised type, prefix keeps the sensorName it was given.
        if (sensorName == null || sensorName.equals("")) {
            String sensorType = messages[0];
            int nType = -1;
            switch (sensorType) {
                case "Door":
                    nType = 0;
                    break;
                case "PIR":
                    nType = 1;
                    break;
                case "HT":
                    nType = 2;
                    break;
            }
            switch (nType) {
                case 0:
                    prefix = "Door/Window Sensor " + sensorIndex;
                    break;
                case 1:
                    prefix = "PIR Sensor " + sensorIndex;
                    break;
                case 2:
                    prefix = "Temp&Humidity Sensor " + sensorIndex;
                    break;
                default:
                    break;
            }
        }
        // The composed text replaces the payload's own message in the notification, while the full
        // payload still travels in the tap intent.
        if (!isBattery) {
            strMessage = prefix + " has been triggered ";
        } else {
            strMessage = prefix + " has low battery ";
        }
        if (strMessage != null) {
            DateFormatUtil.parseDate(strPushTime, new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US));
            sendNotification(data, strSound, strMessage);
        }
    }

    private String findSensorName(String sensorType, int ix, DeviceData dbData, String strDUID) {
        // Child sensors come from the stored device's cloud sensor list. Unlike the cloud lookup,
        // both the plain and the zero-padded suffix are tried for every ix, so ix 5 with hub
        // "AABBCC" matches "AABBCC5" or "AABBCC05".
        final List<DeviceData> datas = dbData.getCloudSensors();
        if (datas == null) {
            return null;
        }
        AppLog.log("sendNotification sensorList size="+datas.size());
        // Exceptions such as a child with a null MAC are logged and end the search with null.
        try {
            for (DeviceData childData : datas) {
                if (childData.getMac().equalsIgnoreCase(strDUID + ix) || childData.getMac().equalsIgnoreCase(strDUID + 0 + ix)) {
                    AppLog.log("sendNotification updateFormCloudList name="+childData.getHubName());
                    return childData.getHubName();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(Map<String, String> originData, String sound,String message) {
        Intent intent = new Intent(this, MainActivity.class);
        Bundle bundle = new Bundle();
        // Every payload entry is copied as a string extra, so MainActivity receives the same keys
        // the push carried, inside the "GCM" bundle.
        for (String key : originData.keySet()) {
            String value = originData.get(key);
            bundle.putString(key, value);
        }
        intent.putExtra("GCM", bundle);

        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity forward and hands it
        // the intent instead of stacking a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // reuse activity

        // With request code 0 and intents that differ only in extras, every notification shares
        // one PendingIntent, and FLAG_UPDATE_CURRENT puts the newest payload into it, so the
        // extras seen on tap are those of the most recent post.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0/* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The system default sound is the fallback. The payload "sound" value is compared without
        // case, so "DOOR" selects raw/door.
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String packname = getPackageName();
        // No "sound" key, or a value outside this list, keeps the system default notification sound.
        if (sound == null) {
        } else if (sound.equalsIgnoreCase("1")) {
            soundUri = Uri.parse("android.resource://" + packname + "/raw/sound1");
        } else if (sound.equalsIgnoreCase("2")) {
            soundUri = Uri.parse("android.resource://" + packname + "/raw/sound2");
        } else if (sound.equalsIgnoreCase("3")) {
            soundUri = Uri.parse("android.resource://" + packname + "/raw/sound3");
        } else if (sound.equalsIgnoreCase("4")) {
            soundUri = Uri.parse("android.resource://" + packname + "/raw/sound4");
        } else if (sound.equalsIgnoreCase("5")) {
            soundUri = Uri.parse("android.resource://" + packname + "/raw/sound5");
        } else if (sound.equalsIgnoreCase("6")) {
            soundUri = Uri.parse("android.resource://" + packname + "/raw/sound6");
        } else if (sound.equalsIgnoreCase("door")) {
            soundUri = Uri.parse("android.resource://" + packname + "/raw/door");
        } else if (sound.equalsIgnoreCase("baby")) {
            soundUri = Uri.parse("android.resource://" + packname + "/raw/baby");
        }

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        int nAPILevel = Build.VERSION.SDK_INT;
        // From API 26 the channel, not the builder, decides the sound, and a channel's sound
        // cannot change after creation. So each distinct sound gets its own channel ID, and an
        // existing channel is reused as is; changes to these settings reach only channels not yet
        // created on the device.
        if (nAPILevel >= 26) {
            String channelId = channelIdFor(soundUri);
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
            if (channel == null) {
                channel = new NotificationChannel(channelId,"Notifications", NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("Description");
                channel.enableLights(true);
                channel.setLightColor(Color.RED);
                channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                channel.enableVibration(true);
                // The default channel keeps the system notification sound, which a new channel has
                // unless setSound is called.
                if (!"edismart.channel".equals(channelId)) {
                    channel.setSound(soundUri, new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
                }
                notificationManager.createNotificationChannel(channel);
            }
        }

        int nIconID = -1;
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon_96);

        // Below API 21 the full-colour icon is used; from API 21 on, both branches use the m_push
        // icon.
        if(nAPILevel < 21) {
            nIconID = R.drawable.app_icon_48;
        } else if(nAPILevel < 26) {
            nIconID = R.drawable.m_push;
        } else {
            nIconID = R.drawable.m_push;
        }
        // This must yield the same ID as the channel created above, so the notification lands on a
        // channel whose sound matches soundUri; the builder's own sound and vibration apply only
        // before API 26.
        String channelId = channelIdFor(soundUri);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(nIconID)
                .setLargeIcon(bmp)
                .setContentTitle(this.getResources().getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                .setSound(soundUri)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setColor(Color.DKGRAY)
                .setWhen(0)
                .setContentIntent(pendingIntent);

        postNotification(notificationManager, notificationBuilder);
    }

    private String channelIdFor(Uri soundUri) {
        if (soundUri == null || soundUri.equals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))) {
            return "edismart.channel";
        }
        return "edismart.channel." + soundUri.getLastPathSegment();
    }

    /**
     * The method lock and the class-wide lock on SharedPreferences.class keep the read, increment
     * and save of the ID from interleaving, so two concurrent pushes cannot claim the same slot.
     */
    private synchronized void postNotification(NotificationManager  notificationManager, NotificationCompat.Builder notificationBuilder) {
        // Post push data into Android notification.
        // Limit the number of notification in case, it take a lot of notification and maybe
        // to make some issue.
        // Get previous push ID.
        synchronized (SharedPreferences.class) {
            SharedPreferences pushData = this.getSharedPreferences("pushID", Context.MODE_PRIVATE);
            // IDs rotate through 1..48. The stored value is advanced before use, so the very first
            // post gets 2, and a stored 48 becomes 49 and wraps to 1. Whatever notification
            // already holds the chosen tag and ID is cancelled and replaced, which caps this
            // service at 48 slots.
            int id = pushData.getInt("pushID", 1);
            final int MAX_MSG_PUSH = 48;
            if (++id > MAX_MSG_PUSH) {
                id = 1;
            }
            notificationManager.cancel(String.valueOf(id), id);
            AppLog.log("check StatusBarNotification pushID=" + id + ",count=");
            // Save current id.
            pushData.edit().putInt("pushID", id).apply();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int counts = 0;
                long time = Long.MAX_VALUE;
                StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
                StatusBarNotification cancelNO = null;
                // When 48 or more notifications are active, the one from this package with the
                // smallest when is cancelled. Because this service posts with when 0, ties keep
                // the first one found. Only IDs below 50 are cancelled, which covers the 1..48
                // pool.
                if (statusBarNotifications.length >= MAX_MSG_PUSH) {
                    for (StatusBarNotification no : statusBarNotifications) {
                        if (no.getPackageName().equalsIgnoreCase("com.garmetra.edismart")) {
                            counts++;
                            if (no.getNotification().when < time) {
                                cancelNO = no;
                                time = no.getNotification().when ;
                            }
                        }
                    }
                    AppLog.log("check StatusBarNotification length=" + statusBarNotifications.length + ",current package counts=" + counts);
                    if (cancelNO != null && counts >= MAX_MSG_PUSH) {
                        AppLog.log("Cancel StatusBarNotification id=" + cancelNO.getId() + ",time=" + new Date(time));
                        if (cancelNO.getId() < 50) {
                            notificationManager.cancel(cancelNO.getTag(), cancelNO.getId());
                        }
                    }
                }
            }
            // The tag is the ID as text, matching the cancel call above, so tag and ID together
            // identify the slot.
            notificationManager.notify(String.valueOf(id), id, notificationBuilder.build());
        }
    }

    private void broadcastPushData(Map<String, String> data) {
        // Every payload key is forwarded as a string in the "GCM" bundle; devid and subid are read
        // here only for logging.
        if (data == null) {
            return;
        }

        final String strDUID  = data.get("devid");
        final String strSubID = data.get("subid");
        AppLog.log("LifeGCMService strDUID="+strDUID+",strSubID="+strSubID);

        Intent intentSend = new Intent();
        intentSend.setAction("com.garmetra.edilife.gcm.recv.pn");
        Bundle bundle = new Bundle();
        for(String key : data.keySet()) {
            String value = data.get(key);
            bundle.putString(key, value);
        }
        intentSend.putExtra("GCM", bundle);
        LocalBroadcastManager.getInstance(LifeFirebaseMessagingService.this).sendBroadcast(intentSend);
    }
}
