/*
 * Stand-in for the web server of a plug in setup mode (SetupPlugStandIn), at 192.168.20.3:10000 on
 * the plug's own Wi-Fi, where device/ota/OtaManager uploads firmware: GET / (its status page) and
 * POST /cgi-bin/fmupload.cgi (multipart/form-data, the image in part "fileToUpload"), both behind
 * HTTP digest authentication (user admin, the plug's password). No run may connect to that address:
 * the server listens on 127.0.0.1 and start() sets the JVM's default ProxySelector (the setting the
 * app's OkHttp clients follow) so that every address in 192.168.0.0/16 goes to it as an HTTP proxy.
 * It answers only for 192.168.20.3:10000 while the phone is on a setup plug's Wi-Fi
 * (ShadowPhoneWifi), as that plug; any other target is refused (502).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SetupPlugWebServer {

    private static final String REALM = "EdiPlug";
    private static final Pattern PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");
    private static final Set<String> nonces = new HashSet<>();
    private static final SecureRandom random = new SecureRandom();
    private static HttpServer server;

    private SetupPlugWebServer() {
    }

    /** Starts the server once per class loader and routes the 192.168.x.x addresses to it. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", SetupPlugWebServer::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "setup-plug-web");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        Proxy proxy = new Proxy(Proxy.Type.HTTP, http.getAddress());
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return local(uri) ? List.of(proxy) : system.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                if (!local(uri)) system.connectFailed(uri, address, e);
            }
        });
        server = http;
    }

    private static boolean local(URI uri) {
        return uri.getHost() != null && uri.getHost().startsWith("192.168.");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        URI target = exchange.getRequestURI();
        SetupPlugStandIn plug = SetupPlugStandIn.ADDRESS.equals(target.getHost()) && target.getPort() == SetupPlugStandIn.WEB_PORT
                ? plugOfPhoneWifi() : null;
        if (plug == null) {
            send(exchange, 502, "no route to " + target.getHost());
        } else if (!authorized(exchange, plug.device())) {
            String nonce = Long.toHexString(random.nextLong());
            synchronized (nonces) {
                nonces.add(nonce);
            }
            exchange.getResponseHeaders().add("WWW-Authenticate",
                    "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + nonce + "\", algorithm=MD5");
            send(exchange, 401, "Unauthorized");
        } else if (exchange.getRequestMethod().equals("GET") && target.getPath().equals("/")) {
            send(exchange, 200, "<html><body>" + plug.device().model + " firmware " + plug.firmware() + "</body></html>");
        } else if (exchange.getRequestMethod().equals("POST") && target.getPath().equals("/cgi-bin/fmupload.cgi")) {
            byte[] image = filePart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            if (image == null || image.length == 0) {
                send(exchange, 400, "no fileToUpload");
            } else {
                plug.flash(image);
                send(exchange, 200, "Upload OK, " + image.length + " bytes");
            }
        } else {
            send(exchange, 404, "Not Found");
        }
    }

    /** The setup plug whose Wi-Fi the phone is on: the one at 192.168.20.3 there. */
    private static SetupPlugStandIn plugOfPhoneWifi() {
        for (DeviceRegistry.Device device : DeviceRegistry.all()) {
            DeviceStandIn standIn = DeviceStandIns.of(device);
            if (standIn instanceof SetupPlugStandIn && ((SetupPlugStandIn) standIn).inSetupMode()
                    && ((SetupPlugStandIn) standIn).ssid().equals(ShadowPhoneWifi.setupNetwork())) {
                return (SetupPlugStandIn) standIn;
            }
        }
        return null;
    }

    /** RFC 2617 digest (qop auth or none) with a nonce this server gave out. */
    private static boolean authorized(HttpExchange exchange, DeviceRegistry.Device device) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Digest ")) return false;
        Map<String, String> p = new HashMap<>();
        Matcher m = PARAM.matcher(header.substring(7));
        while (m.find()) p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        synchronized (nonces) {
            if (!nonces.contains(p.get("nonce"))) return false;
        }
        String ha1 = md5("admin:" + REALM + ":" + device.password);
        String ha2 = md5(exchange.getRequestMethod() + ":" + p.get("uri"));
        String expected = "auth".equals(p.get("qop"))
                ? md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2)
                : md5(ha1 + ":" + p.get("nonce") + ":" + ha2);
        return "admin".equals(p.get("username")) && expected.equals(p.get("response"));
    }

    /** The content of the form part named fileToUpload. */
    private static byte[] filePart(String contentType, byte[] body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) return null;
        String delimiter = "--" + contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (int part = text.indexOf(delimiter); part >= 0; ) {
            int next = text.indexOf("\r\n" + delimiter, part + delimiter.length());
            int content = text.indexOf("\r\n\r\n", part);
            if (next < 0 || content < 0) return null;
            if (content < next && text.substring(part, content).contains("name=\"fileToUpload\"")) {
                return Arrays.copyOfRange(body, content + 4, next);
            }
            part = next + 2;
        }
        return null;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }
}
