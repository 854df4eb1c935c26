/*
 * Runs LifeFirebaseMessagingService's onMessageReceived on messages built with
 * RemoteMessage.Builder and checks the notification it posts, the local broadcast it sends and the
 * data it keeps. deliver() creates the service through Robolectric, hands it the message, asserts
 * the channel of the first posted notification and returns that notification's text. A message
 * with no sound goes to the plain channel. One with a sound and a hub MAC gets its own channel and
 * takes its text from the sensor stored under that hub in DatabaseManager.
 */
package com.garmetra.edismart.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edismart.common.db.DatabaseManager;
import com.garmetra.edismart.common.db.DeviceData;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A push message as Firebase's messaging delivers it to the app's service. */
@RunWith(RobolectricTestRunner.class)
public class LifeFirebaseMessagingServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Destroyed after each test so the database opened by the sensor test does not carry into
        // another.
        DatabaseManager.destroy();
    }

    private static String deliver(RemoteMessage message, String channel) {
        Robolectric.buildService(LifeFirebaseMessagingService.class).create().get().onMessageReceived(message);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification. get(0) throws if the service posted none.
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(channel, posted.getChannelId());
        return posted.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void messageWithoutSoundIsNotifiedAndBroadcast() {
        List<Intent> received = new ArrayList<>();
        // Registered before delivery, on the action the broadcast is expected with, collecting
        // every intent it receives.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.garmetra.edilife.gcm.recv.pn"));

        String text = deliver(new RemoteMessage.Builder("x").addData("message", "Plug Lamp turned on")
                .addData("badge", "3").addData("devid", "74DA38A00001").build(), "edismart.channel");
        // LocalBroadcastManager delivers on the main looper, so the list fills only after idling.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Plug Lamp turned on", text);
        assertEquals("74DA38A00001", received.get(0).getBundleExtra("GCM").getString("devid"));
        // The badge value "3" must be kept as the int 3 under count in the event_badge
        // preferences.
        assertEquals(3, context.getSharedPreferences("event_badge", Context.MODE_PRIVATE).getInt("count", 0));
    }

    @Test
    public void sensorEventIsNamedFromTheDatabase() {
        DeviceData sensor = new DeviceData();
        sensor.setMac("74DA38A0001013");
        sensor.setHubName("Front door");
        DeviceData hub = new DeviceData();
        hub.setMac("74DA38A00010");
        hub.setModel("WS2000PK");
        hub.setDeviceType(4);
        hub.setCloudSensors(Collections.singletonList(sensor));
        DatabaseManager.init(context);
        // The hub and its sensor list are stored before delivery, since the message gives only the
        // hub's MAC and an index.
        DatabaseManager.getInstance().addDevice(hub);

        String text = deliver(new RemoteMessage.Builder("x").addData("message", "Door sensor opened")
                .addData("mac", "74DA38A00010").addData("sensor-index", "3").addData("sound", "door")
                .addData("time", "2024/01/02 03:04:05").build(), "edismart.channel.door");

        // The text is built from the stored sensor's hub name, Front door, rather than the
        // message's own text.
        assertEquals("Front door has been triggered ", text);
        assertEquals("door", context.getSystemService(NotificationManager.class).getNotificationChannel("edismart.channel.door").getSound().getLastPathSegment());
    }
}
