package bitmap.resource;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import engine.Initializable;
import engine.Resource;

import pool.BitmapPool;

import util.Preconditions;
import util.Util;

/**
 * An {@link Resource} wrapping an {@link Bitmap}.
 */
public class BitmapResource implements Resource<Bitmap>, Initializable {
  private final Bitmap bitmap;
  private final BitmapPool bitmapPool;

  /**
   * Returns a new {@link BitmapResource} wrapping the given {@link Bitmap} if the Bitmap is
   * non-null or null if the given Bitmap is null.
   *
   * @param bitmap     A Bitmap.
   * @param bitmapPool A non-null {@link BitmapPool}.
   */
  @Nullable
  public static BitmapResource create(@Nullable Bitmap bitmap,
      @NonNull BitmapPool bitmapPool) {
    // A null bitmap gives null instead of an exception, because the constructor rejects null.
    if (bitmap == null) {
      return null;
    } else {
      return new BitmapResource(bitmap, bitmapPool);
    }
  }

  /**
   * Constructor for a BitmapResource.
   *
   * @param bitmap     A Bitmap.
   * @param bitmapPool A non-null {@link BitmapPool}.
   */
  public BitmapResource(@NonNull Bitmap bitmap, @NonNull BitmapPool bitmapPool) {
    this.bitmap = Preconditions.checkNotNull(bitmap, "Bitmap must not be null");
    this.bitmapPool = Preconditions.checkNotNull(bitmapPool, "BitmapPool must not be null");
  }

  @NonNull
  @Override
  public Class<Bitmap> getResourceClass() {
    return Bitmap.class;
  }

  @NonNull
  @Override
  public Bitmap get() {
    return bitmap;
  }

  @Override
  public int getSize() {
    return Util.getBitmapByteSize(bitmap);
  }

  @Override
  public void recycle() {
    // Hands the bitmap back to the pool instead of freeing it. Nothing should draw it after
    // recycle.
    bitmapPool.put(bitmap);
  }

  @Override
  public void prepare() {
    // Lets the bitmap build its drawing caches before it is first drawn.
    bitmap.prepareToDraw();
  }
}
