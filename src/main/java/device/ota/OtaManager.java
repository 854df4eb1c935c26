package device.ota;

import app.data.AppLog;
import auth.cache.e_2;
import com.burgstaller.okhttp.digest.CachingAuthenticator;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import e0.c_2;

import j4.a0_2;
import j4.b0_2;
import j4.c0_2;
import j4.e0_2;
import j4.f0_2;
import j4.g_2;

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
        baseUrl = "http://"+ip+":"+port;
    }

    public void fetchStatus(g_2 callback) {
        // Create a message digest authenticator.
        final Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
        final e0.b_2 credentials = new e0.b_2(username, password);
        final d0.a_2 basicAuthenticator = new d0.a_2(credentials);
        final c_2 digestAuthenticator = new c_2(credentials);
        final e_2 compositeAuthenticator = new e_2.b_2()
                .b("digest", digestAuthenticator)
                .b("basic", basicAuthenticator)
                .a();
        final c0_2 client = new c0_2.a_2()
                .b(new c0.c_2(compositeAuthenticator, authCache))
                .a(new c0.a_2(authCache))
                .d(10, TimeUnit.SECONDS)
                .c();
        final e0_2 request = new e0_2.a_2()
                .j(baseUrl)
                .b();
        FirebasePerfOkHttpClient.enqueue(client.a(request), callback);
    }

    public void uploadFirmware(byte[] firmware, g_2 callback) {
        AppLog.log("OTA Manager uploadFirmware");
        // Create a message digest authenticator.
        final Map<String, CachingAuthenticator> authCache = new ConcurrentHashMap<>();
        final e0.b_2 credentials = new e0.b_2(username, password);
        final d0.a_2 basicAuthenticator = new d0.a_2(credentials);
        final c_2 digestAuthenticator = new c_2(credentials);
        final e_2 compositeAuthenticator = new e_2.b_2()
                .b("digest", digestAuthenticator)
                .b("basic", basicAuthenticator)
                .a();
        f0_2 otaFirmware = new b0_2.a_2().e(b0_2.h)
                .a("fileToUpload", "v2.bin",
                        f0_2.e(a0_2.g("application/octet-stream"), firmware, 0, firmware.length))
                .d();

        final e0_2 request = new e0_2.a_2()
                .j(baseUrl+"/cgi-bin/fmupload.cgi")
                .f(otaFirmware)
                .b();

        final c0_2 client = new c0_2.a_2()
                .b(new c0.c_2(compositeAuthenticator, authCache))
                .a(new c0.a_2(authCache))
                .d(10, TimeUnit.SECONDS)
                .K(90, TimeUnit.SECONDS)
                .J(90, TimeUnit.SECONDS)
                .c();

        AppLog.log("OTA Manager uploadFirmware start");
        FirebasePerfOkHttpClient.enqueue(client.a(request), callback);
    }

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
