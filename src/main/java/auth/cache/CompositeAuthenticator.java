/*
 * Dispatches authentication by scheme name to authenticators registered through its Builder, keyed
 * in lower case and kept in registration order. Challenges go to the first authenticator whose
 * scheme is registered; cached, pre-emptive authentication tries each registered Authenticator2 in
 * turn.
 */
package auth.cache;

import j4.c_2;
import j4.e0_2;
import j4.g0_2;
import j4.i0_2;
import j4.i_2;

import auth.Authenticator2;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CompositeAuthenticator implements Authenticator2 {

    public static final class Builder {
        Map<String, c_2> authenticators = new LinkedHashMap<>();

        public Builder addAuthenticator(String scheme, c_2 authenticator) {
            // Lowercased with the default locale here and again on lookup, so "Basic" and "BASIC"
            // match; registering a scheme twice keeps the last authenticator.
            authenticators.put(scheme.toLowerCase(Locale.getDefault()), authenticator);
            return this;
        }

        public CompositeAuthenticator build() {
            return new CompositeAuthenticator(authenticators);
        }
    }

    private final Map<String, Authenticator2> cachingAuthenticators;
    private final Map<String, c_2> authenticators;

    /**
     * cachingAuthenticators is filled once here, in the builder's order, from the entries that are
     * also Authenticator2.
     */
    private CompositeAuthenticator(Map<String, c_2> authenticators) {
        this.authenticators = authenticators;
        this.cachingAuthenticators = new LinkedHashMap<>();
        for (Map.Entry<String, c_2> entry : authenticators.entrySet()) {
            if (entry.getValue() instanceof Authenticator2) {
                cachingAuthenticators.put(entry.getKey(), (Authenticator2) entry.getValue());
            }
        }
    }

    /**
     * For challenges [Bearer, Basic] with only "basic" registered, Bearer is skipped and the basic
     * authenticator answers; a challenge with a null scheme is skipped, and no match returns null.
     */
    @Override
    public e0_2 a(i0_2 route, g0_2 response) throws IOException {
        // use the first challenge whose scheme has a registered authenticator
        List<i_2> challenges = response.C();
        if (challenges.isEmpty()) {
            return null;
        }

        for (i_2 challenge : challenges) {

            c_2 authenticator = null;
            String scheme = challenge.c();
            if (scheme != null) {
                authenticator = authenticators.get(scheme.toLowerCase(Locale.getDefault()));
            }

            if (authenticator != null) {
                return authenticator.a(route, response);
            }
        }
        return null;
    }


    /**
     * Returns the first non-null result in registration order, so an earlier authenticator with
     * usable cached state wins over later ones.
     */
    @Override
    public e0_2 authenticateWithCache(i0_2 route, e0_2 request) throws IOException {
        // try to do pre-emptive request using state from an authenticated request
        for (Map.Entry<String, Authenticator2> entry : cachingAuthenticators.entrySet()) {
            e0_2 authRequest = entry.getValue().authenticateWithCache(route, request);
            if (authRequest != null) {
                return authRequest;
            }
        }
        return null;
    }
}
