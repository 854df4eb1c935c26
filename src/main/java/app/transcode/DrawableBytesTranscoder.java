/*
 * Turns a Drawable resource into bytes by dispatching on its runtime type. BitmapDrawable is
 * unwrapped into a pool-backed BitmapResource and handed to the bitmap transcoder. GifDrawable is
 * handed to the GIF transcoder. Any other drawable yields null.
 */
package app.transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bitmap.resource.BitmapResource;
import engine.Resource;
import gif.GifDrawable;
import options.TranscodeOptions;
import pool.BitmapPool;

public final class DrawableBytesTranscoder implements ResourceTranscoder<Drawable, byte[]> {
    private final BitmapPool bitmapPool;
    private final ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder;
    private final ResourceTranscoder<GifDrawable, byte[]> gifTranscoder;

    public DrawableBytesTranscoder(@NonNull BitmapPool bitmapPool,
                                   @NonNull ResourceTranscoder<Bitmap, byte[]> bitmapBytesTranscoder,
                                   @NonNull ResourceTranscoder<GifDrawable, byte[]> gifDrawableBytesTranscoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapBytesTranscoder;
        this.gifTranscoder = gifDrawableBytesTranscoder;
    }

    @Nullable
    @Override
    public Resource<byte[]> transcode(@NonNull Resource<Drawable> toTranscode,
                                      @NonNull TranscodeOptions options) {
        Drawable drawable = toTranscode.get();
        if (drawable instanceof BitmapDrawable) {
            // The wrapper ties the extracted bitmap to the pool. When the bitmap transcoder is
            // BitmapBytesTranscoder, it recycles this wrapper after compressing.
            return bitmapTranscoder.transcode(
                    BitmapResource.create(
                            ((BitmapDrawable) drawable).getBitmap(), bitmapPool), options);
        } else if (drawable instanceof GifDrawable) {
            return gifTranscoder.transcode(asGifResource(toTranscode), options);
        } else {
            return null;
        }
    }

    @NonNull
    @SuppressWarnings("unchecked")
    private static Resource<GifDrawable> asGifResource(@NonNull Resource<Drawable> resource) {
        // Going through Resource<?> is needed because the compiler rejects a direct cast between
        // the two parameterizations. The cast holds only because the caller already checked
        // instanceof GifDrawable.
        return (Resource<GifDrawable>) (Resource<?>) resource;
    }
}
