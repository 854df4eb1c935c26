/*
 * ViewPager page transformer that, for each page and position, first resets every transform
 * property, then lets a subclass apply its effect, then runs an optional hook. Subclasses tune the
 * reset by overriding usesFade and isTranslationFixed.
 */
package view.transform;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public abstract class BasePageTransformer implements ViewPager.PageTransformer {

    protected static float normalScale = 1.0f;

    @Override
    public void transformPage(View page, float position) {
        resetPage(page, position);
        transformContent(page, position);
        afterTransform(page, position);
    }

    private void resetPage(View page, float position) {
        final float width = page.getWidth();

        page.setRotation(0);
        page.setRotationX(0);
        page.setRotationY(0);
        page.setScaleX(normalScale);
        page.setScaleY(normalScale);
        page.setPivotX(0);
        page.setPivotY(0);
        // Offsetting by -width*position cancels the pager's own scrolling, so the page stays put
        // for subclasses to move. For example, width 400 at position 0.5 gives -200.
        page.setTranslationX(isTranslationFixed() ? 0 : -width * position);
        page.setTranslationY(0);
        if (usesFade()) {
            // Pages a full width or more off-centre are made invisible.
            page.setAlpha((position <= -1.0f || position >= 1.0f) ? 0.0f : 1.0f);
            page.setEnabled(false);
        } else {
            page.setAlpha(1.0f);
            page.setEnabled(true);
        }
    }

    protected abstract void transformContent(View page, float position);


    protected void afterTransform(View page, float position) {
    }

    protected boolean usesFade() {
        return true;
    }

    protected boolean isTranslationFixed() {
        return false;
    }

    /**
     * Raises val to at least min; for example, clampMin(0.3f, 0.5f) gives 0.5f.
     */
    protected static float clampMin(float val, float min) {
        return val < min ? min : val;
    }


}
