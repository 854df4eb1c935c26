/*
 * Callback interface: one method delivers a string-tagged bitmap, the other signals completion.
 */
package app.callback;

import android.graphics.Bitmap;

public interface ImageCallback {
    void onDone();

    void onImageReady(String str, Bitmap bitmap);
}
