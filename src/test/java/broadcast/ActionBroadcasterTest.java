/*
 * Checks ActionBroadcaster's register, create, putExtra, send and unregister chain: a receiver
 * registered for one action gets that action's extras, misses other actions and hears nothing once
 * it is unregistered.
 */
package broadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The page switches of the login pager and the waiting overlays ride on these local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ActionBroadcasterTest {

    @Test
    public void extraReachesRegisteredReceiverUntilUnregistered() {
        Context context = RuntimeEnvironment.getApplication();
        List<Integer> pageIds = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                pageIds.add(intent.getIntExtra("page.id", -1));
            }
        };
        // Only next.page is in the filter, so the previous.page send is not delivered.
        ActionBroadcaster.register(context, receiver, new IntentFilter("next.page"));
        ActionBroadcaster.create("next.page").putExtra("page.id", 2).send(context);
        ActionBroadcaster.create("previous.page").send(context);
        // Delivery runs through the main looper, so it is idled before unregistering and again
        // after the last send, to show that send was dropped.
        shadowOf(Looper.getMainLooper()).idle();
        ActionBroadcaster.unregister(context, receiver);
        ActionBroadcaster.create("next.page").putExtra("page.id", 1).send(context);
        shadowOf(Looper.getMainLooper()).idle();
        // Only page id 2 arrived; a -1 would mean the extra was missing, and a 1 would mean the
        // receiver still heard after unregistering.
        assertEquals(List.of(2), pageIds);
    }
}
