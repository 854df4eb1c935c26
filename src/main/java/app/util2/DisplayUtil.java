/*
 * Converts between dp and pixels using the density from the context's resources, and reads full
 * display metrics from a WindowManager.
 */
package app.util2;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayUtil {

    public static DisplayMetrics getDisplayMetrics(WindowManager windowManager){
        DisplayMetrics displaymetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics;
    }

    public static int pxToDp(float px,Context context) {
        return (int) (px / getDensity(context) + 0.5f);
    }

    public static int dpToPx(float dp,Context context) {
        // Adding 0.5 before truncating rounds to the nearest pixel for positive values: 10 dp at
        // density 2.625 is 26.25 + 0.5, giving 26 px.
        return (int) (dp * getDensity(context) + 0.5f);
    }

    public static float getDensity(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density;
    }
}
