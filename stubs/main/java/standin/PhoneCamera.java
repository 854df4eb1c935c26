/*
 * Stand-in for the phone's back camera, the device behind the QR capture view
 * (com.ns.greg.library.barcodecodec.capture.CaptureView): what the lens sees now. A run or a test
 * holds a picture in front of it with show(picture); the capture view takes each frame from here.
 */
package standin;

import android.graphics.Bitmap;

public final class PhoneCamera {

    private static volatile Bitmap picture;

    private PhoneCamera() {
    }

    /** Puts a picture in front of the lens; null leaves nothing to see. */
    public static void show(Bitmap newPicture) {
        picture = newPicture;
    }

    /** The current frame, or null when nothing is in front of the lens. */
    public static Bitmap frame() {
        return picture;
    }
}
