/*
 * Interceptor that, before a request goes out, looks up an authenticator cached under the
 * request's key and lets it add credentials from cached state. If the reply code is 401 or 407,
 * the cached entry is dropped and the plain request is sent once more. CachingAuthenticatorWrapper
 * fills the same map when it produces an authorized request.
 */
package auth.cache;

import j4.e0_2;
import j4.g0_2;
import j4.i0_2;
import j4.k_2;
import j4.z_2;

import auth.Authenticator2;

import java.io.IOException;
import java.util.Map;

import okhttp3.internal.platform.Platform;

public class AuthCachingInterceptor implements z_2 {
    private final Map<String, Authenticator2> authCache;
    private final CacheKeyProvider cacheKeyProvider;

    public AuthCachingInterceptor(Map<String, Authenticator2> authCache, CacheKeyProvider cacheKeyProvider) {
        this.authCache = authCache;
        this.cacheKeyProvider = cacheKeyProvider;
    }

    /**
     * Keys by UrlCacheKeyProvider when no provider is given.
     */
    public AuthCachingInterceptor(Map<String, Authenticator2> authCache) {
        this(authCache, new UrlCacheKeyProvider());
    }

    @Override
    public g0_2 a(z_2.a_2 chain) throws IOException {
        e0_2 request = chain.d();
        String key = cacheKeyProvider.getCacheKey(request);
        Authenticator2 authenticator = authCache.get(key);
        e0_2 authRequest = null;
        // connection may be null, in which case route stays null and the authenticator receives a
        // null route.
        k_2 connection = chain.a();
        i0_2 route = null;
        if (connection != null) {
            route = connection.b();
        }
        if (authenticator != null) {
            authRequest = authenticator.authenticateWithCache(route, request);
        }
        // With no cached authenticator, or one that returned null, the request goes out unchanged.
        if (authRequest == null) {
            authRequest = request;
        }
        g0_2 response = chain.b(authRequest);
        // A null response leaves code at 0, which never triggers the retry.
        int code = 0;
        if (response != null) {
            code = response.D();
        }
        if (authenticator != null && (code == 401 || code == 407)) {
            // Retries only if this call actually removed the entry; the retry uses the original
            // request without cached credentials, and its result is returned as is.
            if (authCache.remove(key) != null) {
                // server says our Authorization is bad, and we invalidated it.
                // send the original request again
                response.c().close();
                Platform.get().log("Cached authentication expired. Sending a new request.", 4, null);
                response = chain.b(request);
            }
        }
        return response;
    }
}
