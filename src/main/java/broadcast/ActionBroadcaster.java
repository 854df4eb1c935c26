package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Local broadcasts of the app: every receiver registers with LocalBroadcastManager, so actions
 * are sent, registered and unregistered there. create, action, of and forAction all start an
 * intent for the given action; putExtra and extra add an int extra; send delivers it.
 */
public class ActionBroadcaster {

    private final Intent intent;

    private ActionBroadcaster(String action) {
        intent = new Intent(action);
    }

    public static ActionBroadcaster create(String action) {
        return new ActionBroadcaster(action);
    }

    public static ActionBroadcaster action(String action) {
        return create(action);
    }

    public static ActionBroadcaster of(String action) {
        return create(action);
    }

    public static ActionBroadcaster forAction(String action) {
        return create(action);
    }

    public ActionBroadcaster putExtra(String key, int value) {
        intent.putExtra(key, value);
        return this;
    }

    public ActionBroadcaster extra(String key, int value) {
        return putExtra(key, value);
    }

    public void send(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        register(context, receiver, filter);
    }

    public static void unregister(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        unregister(context, receiver);
    }
}
