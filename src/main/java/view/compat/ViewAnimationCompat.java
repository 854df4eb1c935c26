/*
 * Sets a view's alpha and X translation, choosing on each call between the animator proxy, when
 * its needsProxy flag is set, and the View's own setters otherwise.
 */
package view.compat;

import android.view.View;

public final class ViewAnimationCompat {
    public static void setAlpha(View view, float alpha) {
        // Older platforms go through the animator proxy instead of the View property
        if (animation.ViewAnimatorProxy.needsProxy) {
            animation.ViewAnimatorProxy.wrap(view).setAlpha(alpha);
        } else {
            PlatformAnimator.applyAlpha(view, alpha);
        }
    }

    /**
     * Uses the same branch as setAlpha, applied to horizontal translation.
     */
    public static void setTranslationX(View view, float translationX) {
        if (animation.ViewAnimatorProxy.needsProxy) {
            animation.ViewAnimatorProxy.wrap(view).setTranslationX(translationX);
        } else {
            PlatformAnimator.applyTranslationX(view, translationX);
        }
    }

    /**
     * Direct View setters, reached only when needsProxy is false.
     */
    private static final class PlatformAnimator {
        static void applyAlpha(View view, float alpha) {
            view.setAlpha(alpha);
        }

        static void applyTranslationX(View view, float translationX) {
            view.setTranslationX(translationX);
        }
    }
}
