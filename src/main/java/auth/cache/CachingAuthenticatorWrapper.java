/*
 * Decorator that delegates challenges to an inner authenticator. When the inner one returns a
 * request with an "Authorization" value and is itself an Authenticator2, it is stored under that
 * request's key. AuthCachingInterceptor then reads the shared map to authenticate later requests
 * up front.
 */
package auth.cache;

import j4.c_2;
import j4.e0_2;
import j4.g0_2;
import j4.i0_2;

import auth.Authenticator2;

import java.io.IOException;
import java.util.Map;

public class CachingAuthenticatorWrapper implements c_2 {

    private final Map<String, Authenticator2> authCache;
    private final c_2 innerAuthenticator;
    private final CacheKeyProvider cacheKeyProvider;

    public CachingAuthenticatorWrapper(c_2 innerAuthenticator, Map<String, Authenticator2> authCache, CacheKeyProvider cacheKeyProvider) {
        this.innerAuthenticator = innerAuthenticator;
        this.authCache = authCache;
        this.cacheKeyProvider = cacheKeyProvider;
    }

    public CachingAuthenticatorWrapper(c_2 innerAuthenticator, Map<String, Authenticator2> authCache) {
        this(innerAuthenticator, authCache, new UrlCacheKeyProvider());
    }

    @Override
    public e0_2 a(i0_2 route, g0_2 response) throws IOException {
        e0_2 request = innerAuthenticator.a(route, response);
        if (request != null) {
            // A null result or a request lacking an "Authorization" value is passed back
            // untouched, so only answered challenges populate the cache; a later put for the same
            // key overwrites the earlier one.
            if (request.d("Authorization") != null) {
                if (innerAuthenticator instanceof Authenticator2) {
                    String key = cacheKeyProvider.getCacheKey(request);
                    authCache.put(key, (Authenticator2) innerAuthenticator);
                }
            }
        }
        return request;
    }
}
