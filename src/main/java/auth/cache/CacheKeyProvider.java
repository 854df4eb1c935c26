/*
 * Derives the string key under which authenticators are cached and looked up for a request.
 */
package auth.cache;

import j4.e0_2;

public interface CacheKeyProvider {
    String getCacheKey(e0_2 request);
}
