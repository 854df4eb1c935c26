/*
 * Static helpers that build a scale pulse animation for a view and speak an announcement only on
 * Jelly Bean or newer with non-null arguments.
 */
package ui.accessibility;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

public class AccessibilityAnimations {

  // Scales the view down, then up, then back to its normal size.
  public static ObjectAnimator createPulseAnimator(View labelToAnimate, float shrinkScale,
      float growScale) {
    // Keyframes put the shrink at 27.5% and the grow at 69% of the 544 ms run (about 150 ms and
    // 375 ms), and both ends at 1 return the view to normal size.
    Keyframe k0 = Keyframe.ofFloat(0f, 1f);
    Keyframe k1 = Keyframe.ofFloat(0.275f, shrinkScale);
    Keyframe k2 = Keyframe.ofFloat(0.69f, growScale);
    Keyframe k3 = Keyframe.ofFloat(1f, 1f);
    PropertyValuesHolder scaleX = PropertyValuesHolder.ofKeyframe("scaleX", k0, k1, k2, k3);
    PropertyValuesHolder scaleY = PropertyValuesHolder.ofKeyframe("scaleY", k0, k1, k2, k3);
    ObjectAnimator pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(labelToAnimate, scaleX, scaleY);
    pulseAnimator.setDuration(544L);
    return pulseAnimator;
  }

  public static boolean isJellyBeanOrNewer() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
  }

  /**
   * The newer-API call below runs only behind the version check.
   */
  @SuppressLint("NewApi")
  public static void announceForAccessibility(View view, CharSequence text) {
    if (isJellyBeanOrNewer() && view != null && text != null) {
      view.announceForAccessibility(text);
    }
  }
}
