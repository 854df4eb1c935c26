/*
 * Encodes a Bitmap resource to compressed bytes in memory. By default the format is JPEG at
 * quality 100; Bitmap.compress accepts quality from 0 to 100, and lossless formats such as PNG
 * ignore it.
 */
package app.transcode;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import engine.Resource;
import app.io.ByteArrayResource;
import options.TranscodeOptions;

import java.io.ByteArrayOutputStream;

public class BitmapBytesTranscoder implements ResourceTranscoder<Bitmap, byte[]> {
    private final Bitmap.CompressFormat format;
    private final int quality;

    public BitmapBytesTranscoder() {
        this(Bitmap.CompressFormat.JPEG, 100);
    }

    public BitmapBytesTranscoder(@NonNull Bitmap.CompressFormat format, int quality) {
        this.format = format;
        this.quality = quality;
    }

    @Nullable
    @Override
    public Resource<byte[]> transcode(@NonNull Resource<Bitmap> toTranscode, @NonNull TranscodeOptions options) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        toTranscode.get().compress(format, quality, os);
        // The input is recycled only after compress has finished reading the bitmap.
        toTranscode.recycle();
        return new ByteArrayResource(os.toByteArray());
    }
}
