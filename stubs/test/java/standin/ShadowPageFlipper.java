/*
 * Stands in for the phone's page animations: Robolectric's own ShadowViewAnimator skips the
 * ViewFlipper's in/out animations, whose ends load and refresh the app's pages. This shadow puts
 * the real ViewAnimator code back, so the pages slide and refresh as on a phone.
 */
package standin;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(ViewAnimator.class)
public class ShadowPageFlipper extends ShadowViewGroup {
}
