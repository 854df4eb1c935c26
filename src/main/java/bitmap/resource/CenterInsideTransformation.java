/*
 * Applies center-inside scaling through Glide's TransformationUtils.centerInside at the size
 * resolved by BitmapTransformation. It uses one fixed string as its identity for equality, hashing
 * and disk cache keys.
 */
package bitmap.resource;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

import load.Constants;

import pool.BitmapPool;

/** A {@link load.Transformation} that applies a center-inside scaling to a bitmap. */
public class CenterInsideTransformation extends BitmapTransformation {
  /**
   * Built once and written into the disk cache digest, so entries from this transformation are
   * keyed apart from other transformations.
   */
  private static final byte[] ID_BYTES =
      "com.bumptech.glide.load.resource.bitmap.CenterInside".getBytes(Constants.CHARSET);

  @Override
  protected Bitmap transformBitmap(@NonNull BitmapPool pool,
      @NonNull Bitmap toTransform, int outWidth, int outHeight) {
    return TransformationUtils.centerInside(pool, toTransform, outWidth, outHeight);
  }

  @Override
  public boolean equals(Object o) {
    // Equality depends on type alone, consistent with the fixed hash below.
    return o instanceof CenterInsideTransformation;
  }

  @Override
  public int hashCode() {
    return "com.bumptech.glide.load.resource.bitmap.CenterInside".hashCode();
  }

  @Override
  public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    messageDigest.update(ID_BYTES);
  }
}
