/*
 * Adds manifest and option hooks to the base module; by default manifest parsing stays on and the
 * builder is left unchanged.
 */
package image.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.GlideBuilder;

public abstract class ConfigurableGlideModule extends BaseGlideModule {


    public boolean isManifestParsingEnabled() {
        return true;
    }

    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        // Do nothing.
    }
}
