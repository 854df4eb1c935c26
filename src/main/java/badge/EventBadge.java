package badge;

import android.content.Context;

/**
 * The count of unseen push events for the launcher badge. Plain Android has no call that sets a
 * launcher badge number (launchers badge from the app's notifications), so the count is kept in
 * the app's preferences ("event_badge", key "count"); 0 clears it.
 */
public class EventBadge {

    public static void update(Context context, int count) {
        context.getSharedPreferences("event_badge", Context.MODE_PRIVATE).edit().putInt("count", count).apply();
    }
}
