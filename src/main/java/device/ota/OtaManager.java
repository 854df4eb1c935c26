/*
 * Talks to a device's web server over plain HTTP: fetchStatus sends a GET to the base URL, and
 * uploadFirmware posts a firmware image as a multipart form. Instances come only from the nested
 * Builder, which hands the collected username, password, ip and port to the private constructor.
 * Each call builds its own OkHttp client with digest and basic authentication over a fresh auth
 * cache. Each call completes asynchronously through the caller's Callback.
 */
package device.ota;

import app.data.AppLog;
import com.burgstaller.okhttp.AuthenticationCacheInterceptor;
import com.burgstaller.okhttp.CachingAuthenticatorDecorator;
import com.burgstaller.okhttp.DispatchingAuthenticator;
import com.burgstaller.okhttp.basic.BasicAuthenticator;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class OtaManager {

    private String username;
    private String password;
    private String baseUrl;

    private OtaManager(String username, String password, String ip, String port) {
        this.username = username;
        this.password = password;
        // The ip and port are joined as given, with no checks or encoding, and a null part becomes
        // the text null.
        baseUrl = "http://"+ip+":"+port;
    }

    public void fetchStatus(Callback callback) {
        // Create a message digest authenticator.
        final Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
        final Credentials credentials = new Credentials(username, password);
        final BasicAuthenticator basicAuthenticator = new BasicAuthenticator(credentials);
        final DigestAuthenticator digestAuthenticator = new DigestAuthenticator(credentials);
        // The dispatcher picks whichever authenticator matches the scheme named in the server's
        // challenge.
        final DispatchingAuthenticator compositeAuthenticator = new DispatchingAuthenticator.Builder()
                .with("digest", digestAuthenticator)
                .with("basic", basicAuthenticator)
                .build();
        final OkHttpClient client = new OkHttpClient.Builder()
                .authenticator(new CachingAuthenticatorDecorator(compositeAuthenticator, authCache))
                .addInterceptor(new AuthenticationCacheInterceptor(authCache))
                .connectTimeout(10, TimeUnit.SECONDS)
                .build();
        final Request request = new Request.Builder()
                .url(baseUrl)
                .build();
        // Returns at once; the Callback runs on an OkHttp thread, and enqueueing through the
        // Firebase wrapper also records the request for performance monitoring.
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), callback);
    }

    public void uploadFirmware(byte[] firmware, Callback callback) {
        AppLog.log("OTA Manager uploadFirmware");
        // Create a message digest authenticator.
        final Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
        final Credentials credentials = new Credentials(username, password);
        final BasicAuthenticator basicAuthenticator = new BasicAuthenticator(credentials);
        final DigestAuthenticator digestAuthenticator = new DigestAuthenticator(credentials);
        final DispatchingAuthenticator compositeAuthenticator = new DispatchingAuthenticator.Builder()
                .with("digest", digestAuthenticator)
                .with("basic", basicAuthenticator)
                .build();
        // Sends the whole array from offset 0 as the form field fileToUpload with file name
        // v2.bin; a null array fails here with a NullPointerException.
        RequestBody otaFirmware = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("fileToUpload", "v2.bin",
                        RequestBody.create(MediaType.parse("application/octet-stream"), firmware, 0, firmware.length))
                .build();

        final Request request = new Request.Builder()
                .url(baseUrl+"/cgi-bin/fmupload.cgi")
                .post(otaFirmware)
                .build();

        // Unlike fetchStatus, read and write timeouts are set to 90 seconds, while the connect
        // timeout stays at 10.
        final OkHttpClient client = new OkHttpClient.Builder()
                .authenticator(new CachingAuthenticatorDecorator(compositeAuthenticator, authCache))
                .addInterceptor(new AuthenticationCacheInterceptor(authCache))
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS)
                .build();

        AppLog.log("OTA Manager uploadFirmware start");
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), callback);
    }

    /**
     * Collects connection settings through chained setters; build does no validation, so any unset
     * field reaches the constructor as null.
     */
    public static final class Builder {
        private String username;
        private String password;
        private String ip;
        private String port;

        public Builder() {}

        public Builder setUsername(String userName) {
            this.username = userName;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setIp(String ip) {
            this.ip = ip;
            return this;
        }

        public Builder setPort(String port) {
            this.port = port;
            return this;
        }

        public OtaManager build() {
            return new OtaManager(username, password, ip, port);
        }
    }
}
