/*
 * Gives short vibrations while honouring the system haptic feedback setting. register fetches the
 * vibrator, reads the setting and watches it for changes; unregister drops the vibrator and stops
 * watching, so vibrate does nothing until register runs again.
 */
package com.garmetra.edismart.smartplug.picker;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;

public class HapticFeedbackController {
  private static boolean isHapticEnabled(Context context) {
    // A missing setting reads as 0 and counts as off.
    return Settings.System.getInt(context.getContentResolver(),
            Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) == 1;
  }

  private final Context context;
  private final ContentObserver settingsObserver;
  private Vibrator vibrator;
  private boolean enabled;
  // Previous timestamp of when the device was vibrated
  private long lastVibrateTime;

  public HapticFeedbackController(Context context) {
    this.context = context;

    settingsObserver = new ContentObserver(null) {
      @Override
      public void onChange(boolean selfChange) {
        // Only rereads the flag; the vibrator reference is left alone.
        enabled = isHapticEnabled(HapticFeedbackController.this.context);
      }
    };
  }

  public void register() {
    vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    enabled = isHapticEnabled(context);
    Uri uri = Settings.System.getUriFor(Settings.System.HAPTIC_FEEDBACK_ENABLED);
    context.getContentResolver().registerContentObserver(uri, false, settingsObserver);
  }

  public void unregister() {
    vibrator = null;
    context.getContentResolver().unregisterContentObserver(settingsObserver);
  }

  public void vibrate() {
    // Because lastVibrateTime starts at 0, the first call always passes; calls at 1000, 1100 and
    // 1130 ms vibrate at 1000 and 1130 only.
    if (vibrator != null && enabled) {
      long now = SystemClock.uptimeMillis();
      // Vibrate at most once every 125 ms.
      if (now - lastVibrateTime >= 125) {
        // Each pulse lasts 5 ms.
        vibrator.vibrate(5);
        lastVibrateTime = now;
      }
    }
  }
}
