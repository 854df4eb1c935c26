/*
 * Center-crops a bitmap by delegating to Glide's TransformationUtils.centerCrop with the target
 * size that BitmapTransformation has already resolved. It identifies itself for caching by one
 * fixed string, so all instances are interchangeable.
 */
package bitmap.resource;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.security.MessageDigest;

import load.Constants;

import pool.BitmapPool;

/**
 * A {@link load.Transformation} that center-crops a bitmap.
 *
 * @see TransformationUtils#centerCrop(BitmapPool, Bitmap, int, int)
 */
public class CenterCropTransformation extends BitmapTransformation {
  /**
   * Encoded once with the shared charset and fed to the disk cache digest, so results cached under
   * this transformation get their own key.
   */
  private static final byte[] ID_BYTES =
      "com.bumptech.glide.load.resource.bitmap.CenterCrop".getBytes(Constants.CHARSET);

  @Override
  protected Bitmap transformBitmap(@NonNull BitmapPool pool, @NonNull Bitmap toTransform,
      int outWidth, int outHeight) {
    return TransformationUtils.centerCrop(pool, toTransform, outWidth, outHeight);
  }

  @Override
  public boolean equals(Object o) {
    // Every instance equals every other, which matches the constant hash and digest bytes.
    return o instanceof CenterCropTransformation;
  }

  @Override
  public int hashCode() {
    return "com.bumptech.glide.load.resource.bitmap.CenterCrop".hashCode();
  }

  @Override
  public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
    messageDigest.update(ID_BYTES);
  }
}
