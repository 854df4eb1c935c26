package app.auth;

import app.authcore.Credentials;
import app.authcore.Authenticator2;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import okhttp3.internal.platform.Platform;

/**
 * An {@link Authenticator2} which adds basic authentication credentials.
 */
public class BasicAuthenticator implements Authenticator2 {

    /** Credentials to encode. */
    private final Credentials credentials;

    /** The charset to use when encoding the credentials. */
    private final Charset charset;

    /**
     * Instantiates a new Basic Authenticator using credentials encoded
     * using the {@link StandardCharsets#ISO_8859_1} charset.
     *
     * @param credentials to encode.
     */
    public BasicAuthenticator(Credentials credentials) {
        this(credentials, StandardCharsets.ISO_8859_1);
    }

    /**
     * Instantiates a new Basic Authenticator using the specified {@code charset}
     * to encode the credentials.
     *
     * @param credentials to encode
     * @param charset     to use to encode the credentials.
     */
    public BasicAuthenticator(Credentials credentials, Charset charset) {
        this.credentials = credentials;
        // A null charset falls back to ISO-8859-1, the same as the one-argument constructor.
        this.charset = charset != null ? charset : StandardCharsets.ISO_8859_1;
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        Request request = response.request();
        // A 407 is a proxy challenge, so the credentials go in Proxy-Authorization. The flag lives
        // in a field and preemptiveAuthenticate reuses the last value, which is false before any
        // challenge.
        isProxy = response.code() == 407;
        return addAuthHeader(request);
    }

    private boolean isProxy;

    private Request addAuthHeader(Request request) {
        final String headerName = isProxy ? "Proxy-Authorization" : "Authorization";
        final String prevAuthHeader = request.header(headerName);
        // Basic credentials already on this request were rejected. Returning null stops OkHttp
        // from retrying the same credentials forever.
        if (prevAuthHeader != null && prevAuthHeader.startsWith("Basic")) {
            Platform.get().log("Previous basic authentication failed, returning null", Platform.WARN, null);
            return null;
        }
        String auth = okhttp3.Credentials.basic(credentials.getUserName(), credentials.getPassword(), charset);
        return request.newBuilder().header(headerName, auth).build();
    }

    @Override
    public Request preemptiveAuthenticate(Route route, Request request) throws IOException {
        // Picks the header name from the most recent challenge seen by this instance.
        return addAuthHeader(request);
    }
}
