/*
 * Builds cache keys by joining three values read from the request's URL with colons.
 */
package auth.cache;

import j4.e0_2;
import j4.y_2;

public final class UrlCacheKeyProvider implements CacheKeyProvider {
    public UrlCacheKeyProvider() {
    }

    @Override
    public String getCacheKey(e0_2 request) {
        y_2 httpUrl = request.i();
        // A request without a URL gives a null key, which callers then pass to the cache map as
        // is.
        if (httpUrl == null) {
            return null;
        }
        return httpUrl.s() + ":" + httpUrl.i() + ":" + httpUrl.o();
    }
}
