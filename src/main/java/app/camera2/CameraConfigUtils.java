/*
 * Picks the camera preview size closest to a screen size. Sizes under 480×320 pixels are skipped.
 * Each remaining size is scored by the summed gap between its width and the screen's y and between
 * its height and the screen's x. The lowest score wins, and a score of zero ends the search at
 * once.
 */
package app.camera2;

import android.graphics.Point;
import android.hardware.Camera;
import android.util.Log;

import java.util.List;
import java.util.regex.Pattern;

public final class CameraConfigUtils {
    private static final String TAG = "CameraConfiguration";
    private static final Pattern SEMICOLON_PATTERN = Pattern.compile(";");

    public static Point findBestPreviewSize(Camera.Parameters parameters, Point screenResolution) {

        List<Camera.Size> rawSupportedSizes = parameters.getSupportedPreviewSizes();
        // No supported-size list means no answer, so null is returned instead of a point.
        if (rawSupportedSizes == null) {
            return null;
        }

        // The size list is built and logged only when INFO logging is enabled for this tag.
        if (Log.isLoggable(TAG, Log.INFO)) {
            StringBuilder previewSizesString = new StringBuilder();
            for (Camera.Size size : rawSupportedSizes) {
                previewSizesString.append(size.width).append('x').append(size.height).append(' ');
            }
            Log.i(TAG, "Supported preview sizes: " + previewSizesString);
        }

        // Stays (0,0) when the list is empty or every size is below the minimum.
        Point bestSize = new Point(0, 0);

        // 寻求最佳匹配相机大小与指定预览宽高的大小
        // 必须>=480*320
        int diff = Integer.MAX_VALUE;
        int minSize = 480 * 320;
        for (Camera.Size supportedPreviewSize : rawSupportedSizes) {
            int pixels = supportedPreviewSize.width * supportedPreviewSize.height;
            if (pixels < minSize) {
                continue;
            }

            // Preview sizes are landscape, so width is compared with the screen's y and height with its x
            int newDiff = Math.abs(supportedPreviewSize.width - screenResolution.y) +
                    Math.abs(supportedPreviewSize.height - screenResolution.x);
            // For example, with screen x=1080 and y=1920, size 1920x1080 scores 0 and is taken
            // immediately, while 1280x720 scores 640+360=1000.
            if (newDiff == 0) {
                bestSize.set(supportedPreviewSize.width, supportedPreviewSize.height);
                break;
            }
            // The strict comparison means that, on a tie, the earlier size in the list is kept.
            if (newDiff < diff) {
                bestSize.set(supportedPreviewSize.width, supportedPreviewSize.height);
                diff = newDiff;
            }
        }

        return bestSize;
    }
}
