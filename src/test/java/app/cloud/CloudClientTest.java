/*
 * Tests the phone's push subscriptions against a local CloudServer. Each test gets a fresh phone
 * ID, registers device 74DA38A00001, waits for the 9010 answer and has the server raise an event
 * for that device. CloudClient answers arrive as CloudEvents through the listener into a shared
 * list, and next() pumps the main looper until an event with the wanted code appears, then takes
 * it out of the list.
 */
package app.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CloudServer;

/** The phone's push subscriptions at the push service (the stand-in cloud). */
@RunWith(RobolectricTestRunner.class)
public class CloudClientTest {

    private final List<CloudEvent> events = new ArrayList<>();
    private CloudClient client;

    @Before
    public void setUp() throws Exception {
        CloudServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // each test is another phone
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "phone" + System.nanoTime());
        client = new CloudClient(context);
        client.setEventListener(events::add);
        client.register("EPNS", "74DA38A00001", "admin", "1234", "1", null);
        // The device event is raised only after registration answered 200, so each test starts
        // with that device's event already raised.
        assertEquals("200", next("9010").status);
        CloudServer.deviceEvent("74DA38A00001");
    }

    @Test
    public void registeredDeviceWithAnEventIsListedUnread() {
        CloudServer.deviceEvent("74DA38A00002"); // not registered by this phone
        client.setSyncList(Arrays.asList("74DA38A00001", "74DA38A00002"));
        client.syncPush("EPNS", "74DA38A00002", "admin", "1234");
        // Syncing a device this phone did not register answers 9060 with status 5006, and the
        // following 9030 lists only the registered device although the sync list named both.
        assertEquals("5006", next("9060").status);
        assertEquals(Arrays.asList("74DA38A00001"), next("9030").deviceIds);
    }

    @Test
    public void markedReadTheUnreadCountDropsToZero() {
        client.reconnect();
        // Reconnecting reports the count in a 9070 event: 1 for the event raised in setUp, then 0
        // once subscribe was answered with 200.
        assertEquals("1", next("9070").count);
        client.subscribe("EPNS", "74DA38A00001", "admin", "1234");
        assertEquals("200", next("9040").status);
        client.reconnect();
        assertEquals("0", next("9070").count);
    }

    /**
     * Polls for up to 10 s; each round idles the main looper so posted callbacks run, then takes
     * the first queued event with the code and leaves the others for later calls.
     */
    private CloudEvent next(String code) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (CloudEvent e : events) {
                if (e.code.equals(code)) {
                    // Returning right after the remove keeps the for-each loop from going on over
                    // the changed list, which would throw ConcurrentModificationException.
                    events.remove(e);
                    return e;
                }
            }
            Thread.yield();
        }
        // fail throws, so the return below it is never reached.
        fail("no answer to " + code);
        return null;
    }
}
