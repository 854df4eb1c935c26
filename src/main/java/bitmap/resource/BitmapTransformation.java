package bitmap.resource;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

import engine.Resource;

import load.Transformation;

import pool.BitmapPool;

import util.Util;

/**
 * An abstract {@link Transformation} that works only with {@link Bitmap}s.
 *
 * <p>Used to create standard Bitmap transformations like {@link CenterCropTransformation} or
 * {@link FitCenterTransformation}.
 */
public abstract class BitmapTransformation implements Transformation<Bitmap> {
  /**
   * Transform the {@link Bitmap} wrapped inside the {@link Resource}.
   *
   * @param pool        A {@link BitmapPool} that can be used to obtain and return intermediate
   *                    {@link Bitmap}s used in this transformation.
   * @param toTransform The {@link Bitmap} to transform.
   * @param outWidth    The target width of the transformed {@link Bitmap}.
   * @param outHeight   The target height of the transformed {@link Bitmap}.
   */
  protected abstract Bitmap transformBitmap(
      @NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight);

  @NonNull
  @Override
  public final Resource<Bitmap> transform(@NonNull Context context,
      @NonNull Resource<Bitmap> resource, int outWidth, int outHeight) {
    // Non-positive sizes are rejected. The exception is Integer.MIN_VALUE, which the message calls
    // Target.SIZE_ORIGINAL.
    if (!Util.isValidDimensions(outWidth, outHeight)) {
      throw new IllegalArgumentException("Cannot apply transformation on width: " + outWidth
          + " or height: " + outHeight + " less than or equal to zero and not Target.SIZE_ORIGINAL");
    }
    BitmapPool bitmapPool = Glide.get(context).getBitmapPool();
    Bitmap toTransform = resource.get();

    // Integer.MIN_VALUE asks for the bitmap's own size
    int targetWidth = outWidth == Integer.MIN_VALUE ? toTransform.getWidth() : outWidth;
    int targetHeight = outHeight == Integer.MIN_VALUE ? toTransform.getHeight() : outHeight;
    // For example, a 640x480 bitmap with outWidth Integer.MIN_VALUE and outHeight 200 is
    // transformed to 640x200.
    Bitmap transformed = transformBitmap(bitmapPool, toTransform, targetWidth, targetHeight);

    final Resource<Bitmap> result;
    // If the subclass returned the input bitmap, the original resource is returned as is, so the
    // bitmap never gets a second owner that could put it into the pool. Otherwise a new resource
    // owns the result, and the input resource stays with the caller.
    if (toTransform.equals(transformed)) {
      result = resource;
    } else {
      result = BitmapResource.create(transformed, bitmapPool);
    }
    return result;
  }
}
