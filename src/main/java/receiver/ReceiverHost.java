package receiver;

import android.content.BroadcastReceiver;
import android.content.Intent;

/**
 * A screen that registers its own broadcast receiver and is handed each intent the receiver gets.
 */
public interface ReceiverHost<R extends BroadcastReceiver> {

    void registerReceiver(R receiver);

    void unregisterReceiver();

    void handleIntent(Intent intent);
}
