/*
 * Stand-in for the phone's own ViewAnimator/ViewFlipper: Robolectric's built-in shadow of
 * android.widget.ViewAnimator switches children without their in and out animations, so an
 * animation's listener (the page hosts that drop a page when its slide ends) never runs. This
 * shadow implements nothing, so the framework's real ViewAnimator runs, and its children's
 * animations are stepped by Robolectric's ShadowView. Named in robolectric.properties' shadows=.
 */
package standin;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(ViewAnimator.class)
public class ShadowViewAnimator extends ShadowViewGroup {
}
