/*
 * Base type whose registry hook does nothing, so subclasses override only the parts they need.
 */
package image.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

public abstract class BaseGlideModule {



    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // Default empty impl.
    }


}
