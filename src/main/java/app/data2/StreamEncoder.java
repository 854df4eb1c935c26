/*
 * Copies an InputStream into a file through a 64 KiB buffer borrowed from an ArrayPool. It returns
 * true only when the whole stream was written and the file closed without an IOException.
 */
package app.data2;

import android.util.Log;

import androidx.annotation.NonNull;

import load.Encoder;
import load.TranscodeOptions;
import pool.ArrayPool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamEncoder implements Encoder<InputStream> {

    private final ArrayPool byteArrayPool;

    public StreamEncoder(ArrayPool byteArrayPool) {
        this.byteArrayPool = byteArrayPool;
    }

    @Override
    public boolean encode(@NonNull InputStream data, @NonNull File file,
                          @NonNull TranscodeOptions options) {
        // The buffer goes back to the pool in the finally block, so it is returned on success and
        // on failure alike.
        byte[] buffer = byteArrayPool.get(65536, byte[].class);
        boolean success = false;
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            int read;
            while ((read = data.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            // Closing inside the try means a failed flush or close counts as a failure, because
            // success is set only after it.
            os.close();
            success = true;
        } catch (IOException e) {
            // The error is logged only when DEBUG logging is enabled for this tag. The input
            // stream is never closed here.
            if (Log.isLoggable("StreamEncoder", Log.DEBUG)) {
                Log.d("StreamEncoder", "Failed to encode data onto the OutputStream", e);
            }
        } finally {
            // This close covers the paths where opening succeeded but a read or write threw before
            // the close in the try.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    // Do nothing.
                }
            }
            byteArrayPool.put(buffer);
        }
        return success;
    }
}
