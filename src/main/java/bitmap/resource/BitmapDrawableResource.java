package bitmap.resource;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import engine.Initializable;
import engine.Resource;

import util.Preconditions;

/**
 * An {@link Resource} for wrapping {@link android.graphics.drawable.BitmapDrawable}s.
 */
public final class BitmapDrawableResource
    implements Resource<BitmapDrawable>, Initializable {
  private final Resources resources;
  private final Resource<Bitmap> bitmapResource;

  /**
   * Constructs a new {@link BitmapDrawableResource} wrapping the given {@link Bitmap} resource in a
   * {@link BitmapDrawable} using the given resources if the resource is non-null and null if the
   * given resource is null.
   *
   * @param resources       Resources to create the new {@link BitmapDrawable} with.
   * @param bitmapResource A Resource, that wraps a {@link Bitmap}.
   */
  @Nullable
  public static Resource<BitmapDrawable> create(@NonNull Resources resources,
      @Nullable Resource<Bitmap> bitmapResource) {
    if (bitmapResource == null) {
      return null;
    } else {
      return new BitmapDrawableResource(resources, bitmapResource);
    }
  }

  /**
   * The constructor is private, so callers go through create, which turns a null bitmap resource
   * into null.
   */
  private BitmapDrawableResource(@NonNull Resources resources,
      @NonNull Resource<Bitmap> bitmapResource) {
    this.resources = Preconditions.checkNotNull(resources);
    this.bitmapResource = Preconditions.checkNotNull(bitmapResource);
  }

  @NonNull
  @Override
  public Class<BitmapDrawable> getResourceClass() {
    return BitmapDrawable.class;
  }

  @NonNull
  @Override
  public BitmapDrawable get() {
    // Each call builds a new BitmapDrawable over the same bitmap. Drawables from separate calls
    // share pixels but not drawable state.
    return new BitmapDrawable(resources, bitmapResource.get());
  }

  @Override
  public int getSize() {
    // The size is the wrapped resource's size; the drawable wrapper adds nothing to it.
    return bitmapResource.getSize();
  }

  @Override
  public void recycle() {
    // Recycling goes through the wrapped resource, while drawables already handed out still
    // reference the same bitmap.
    bitmapResource.recycle();
  }

  @Override
  public void prepare() {
    // Only a wrapped resource that implements Initializable is prepared; any other kind is
    // skipped.
    if (bitmapResource instanceof Initializable) {
      ((Initializable) bitmapResource).prepare();
    }
  }
}
