/*
 * Encodes a BitmapDrawable by taking its Bitmap and handing it, with the same file and options, to
 * a wrapped Bitmap encoder. The encode strategy also comes from that encoder, so both answers
 * match.
 */
package bitmap.resource;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.EncodeStrategy;

import engine.Resource;

import java.io.File;

import load.Encoder;
import load.TranscodeOptions;

import pool.BitmapPool;

public class BitmapDrawableEncoder implements Encoder<BitmapDrawable> {

  private final BitmapPool bitmapPool;
  private final Encoder<Bitmap> encoder;

  public BitmapDrawableEncoder(BitmapPool bitmapPool, Encoder<Bitmap> encoder) {
    this.bitmapPool = bitmapPool;
    this.encoder = encoder;
  }

  @Override
  public boolean encode(@NonNull Resource<BitmapDrawable> data, @NonNull File file,
      @NonNull TranscodeOptions options) {
    // The temporary BitmapResource shares the drawable's Bitmap and the given pool. It is only
    // passed to the encoder, and this method does not recycle it.
    return encoder.encode(new BitmapResource(data.get().getBitmap(), bitmapPool), file, options);
  }

  @NonNull
  @Override
  public EncodeStrategy getEncodeStrategy(@NonNull TranscodeOptions options) {
    return encoder.getEncodeStrategy(options);
  }
}
