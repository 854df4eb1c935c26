/*
 * Zoom page effect that shrinks pages about their centre as they move off-centre, with scale
 * floored at half size, and adds a horizontal shift of a quarter width times the offset.
 */
package view.transform;

import android.view.View;

public class ZoomTransformer extends BasePageTransformer {


    @Override
    protected void transformContent(View page, float position) {
        float pageHeight = page.getHeight();
        float pageWidth = page.getWidth();

        // Both branches equal 1 - |position| for position between -1 and 1, so 0.3 gives 0.7; the
        // result is clamped to 0.5 below.
        float scale =
                position < 0 ?
                        position + 1.0f :
                        Math.abs(1.0f - position);
        float scaleFactor = clampMin(scale, 0.5f);
        page.setScaleX(scaleFactor);
        page.setScaleY(scaleFactor);

        page.setPivotX(pageWidth * 0.5f);
        page.setPivotY(pageHeight * 0.5f);
        // This replaces the base's counter-offset, so pages scroll with the pager. Both branches
        // give -|position|*width*0.25, so position -0.4 with width 400 yields -40.
        page.setTranslationX(
                (position < 0 ?
                        pageWidth * position :
                        -pageWidth * position) * 0.25f);
    }

}
