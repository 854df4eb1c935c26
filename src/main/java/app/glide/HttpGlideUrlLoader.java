/*
 * Glide model loader that turns a GlideUrl into an HttpUrlFetcher producing an InputStream. Each
 * load first passes through an optional cache, so equal URLs share one GlideUrl instance. It then
 * reads a timeout from the transcode options. The nested Factory gives every loader it builds the
 * same cache.
 */
package app.glide;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import app.data2.ModelCache;
import app.data2.ModelLoaderFactory;
import app.options.LoadOption;
import app.options.TranscodeOptions;

import java.io.InputStream;

public class HttpGlideUrlLoader implements ModelLoader<GlideUrl, InputStream> {
    /**
     * Option key that buildLoadData reads for the fetcher timeout; it is created with the value
     * 2500.
     */
    public static final LoadOption<Integer> TIMEOUT = LoadOption.create("com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout", 2500);

    @Nullable
    private final ModelCache<GlideUrl, GlideUrl> modelCache;

    public HttpGlideUrlLoader(@Nullable final ModelCache<GlideUrl, GlideUrl> modelCache) {

        this.modelCache = modelCache;
    }

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull GlideUrl model, final int width, final int height, @NonNull final TranscodeOptions options) {

        if (modelCache != null) {
            // Width and height are fixed at 0 in the cache key, so one entry serves a URL at every
            // requested size. On a miss, the model is stored as its own value, so later equal
            // models reuse this instance.
            final GlideUrl cached = modelCache.get(model, 0, 0);
            if (cached != null) {
                model = cached;
            } else {
                modelCache.put(model, 0, 0, model);
            }
        }

        final int timeout = options.get(TIMEOUT);
        return new LoadData<>(model, new HttpUrlFetcher(model, timeout));
    }

    @Override
    public boolean handles(@NonNull final GlideUrl model) {

        return true;
    }

    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {

        private final ModelCache<GlideUrl, GlideUrl> cache = new ModelCache<>(500L);

        @NonNull
        @Override
        public ModelLoader<GlideUrl, InputStream> build(final MultiModelLoaderFactory multiFactory) {

            return new HttpGlideUrlLoader(cache);
        }
    }
}
