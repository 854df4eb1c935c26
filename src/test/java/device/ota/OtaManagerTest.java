/*
 * Drives OtaManager.uploadFirmware against a local HttpServer on a port the system picks. The
 * handler answers a request without an Authorization header with a 401 digest challenge, and
 * records the header and body of the request that does carry one. The OkHttp callback completes a
 * future, so the test thread waits up to 20 seconds for the status code. It then checks the
 * header, the form part's field name and file name, and the image bytes that follow the part
 * headers.
 */
package device.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The firmware upload to a device in AP mode: digest login, then the image as a form part. */
@RunWith(RobolectricTestRunner.class)
public class OtaManagerTest {

    private HttpServer device;
    /**
     * Written on the server's handler thread and read by the test only after the future has
     * completed.
     */
    private String authorization;
    private byte[] body;

    @After
    public void tearDown() {
        // The server is null when create threw; stop(0) closes it at once instead of waiting for
        // open exchanges.
        if (device != null) device.stop(0);
    }

    @Test
    public void firmwareGoesUpAfterTheDigestChallenge() throws Exception {
        // a loopback device that asks for digest auth, as the AP-mode firmware does
        device = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        device.createContext("/cgi-bin/fmupload.cgi", this::upload);
        device.start();
        // getPort returns the port the system chose for the port 0 given at create; the builder
        // takes it as a string.
        OtaManager ota = new OtaManager.Builder().setUsername("admin").setPassword("1234")
                .setIp("127.0.0.1").setPort(String.valueOf(device.getAddress().getPort())).build();

        byte[] firmware = {1, 2, 3, 4, 5};
        CompletableFuture<Integer> done = new CompletableFuture<>();
        ota.uploadFirmware(firmware, new Callback() {
            @Override public void onFailure(Call call, IOException e) { done.completeExceptionally(e); }
            @Override public void onResponse(Call call, Response response) { done.complete(response.code()); }
        });

        // An onFailure call makes get throw, so a transport error fails the test here rather than
        // at the asserts.
        assertEquals(200, (int) done.get(20, TimeUnit.SECONDS));
        assertTrue(authorization, authorization.startsWith("Digest ") && authorization.contains("username=\"admin\""));
        // ISO-8859-1 maps each byte to exactly one char, so an index found in part is the same
        // index in body.
        String part = new String(body, StandardCharsets.ISO_8859_1);
        assertTrue(part, part.contains("name=\"fileToUpload\"; filename=\"v2.bin\""));
        // The file content starts after the blank line (CRLF CRLF) that ends the part's headers,
        // hence the extra 4.
        int start = part.indexOf("\r\n\r\n") + 4;
        assertArrayEquals(firmware, Arrays.copyOfRange(body, start, start + firmware.length));
    }

    private void upload(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(read);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // The first request has no Authorization and gets only the challenge, so the fields keep
        // the retry's header and body.
        if (auth == null) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"device\", nonce=\"7a3c\", qop=\"auth\"");
            // A length of -1 tells HttpServer the response has no body.
            exchange.sendResponseHeaders(401, -1);
        } else {
            authorization = auth;
            body = read.toByteArray();
            exchange.sendResponseHeaders(200, -1);
        }
        exchange.close();
    }
}
