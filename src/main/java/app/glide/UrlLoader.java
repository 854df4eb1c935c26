/*
 * Adapts java.net.URL models to the GlideUrl loader: each URL is wrapped in a new GlideUrl and
 * passed to the delegate with width, height and options unchanged. Factory gets the delegate from
 * the MultiModelLoaderFactory for the GlideUrl-to-InputStream pair, so whichever loader is
 * registered there does the fetch.
 */
package app.glide;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import app.data2.ModelLoaderFactory;
import app.options.TranscodeOptions;

import java.io.InputStream;
import java.net.URL;

public class UrlLoader implements ModelLoader<URL, InputStream> {
    private final ModelLoader<GlideUrl, InputStream> glideUrlLoader;

    public UrlLoader(final ModelLoader<GlideUrl, InputStream> glideUrlLoader) {

        this.glideUrlLoader = glideUrlLoader;
    }

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull final URL url, final int width, final int height, @NonNull final TranscodeOptions options) {

        return glideUrlLoader.buildLoadData(new GlideUrl(url), width, height, options);
    }

    /**
     * Returns true for every URL, so this loader declines no URL model.
     */
    @Override
    public boolean handles(@NonNull final URL model) {

        return true;
    }

    public static class Factory implements ModelLoaderFactory<URL, InputStream> {

        @NonNull
        @Override
        public ModelLoader<URL, InputStream> build(final MultiModelLoaderFactory multiFactory) {

            return new UrlLoader(multiFactory.build(GlideUrl.class, InputStream.class));
        }
    }
}
