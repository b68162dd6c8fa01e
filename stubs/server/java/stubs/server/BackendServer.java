package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend (https://panel.backend.example/api/Api/ and the socket.io
 * servers), for local runs and tests: HTTPS on bindAddress:443 answering the REST calls of the
 * app's utils/Api.kt from an in-memory store loaded from stubs/server/seed.json, plus the
 * socket.io servers of SocketServers. The app's host names reach it through the hosts file
 * stubs/server/hosts (-Djdk.net.hosts.file) and its certificate through the trust store that
 * make-certs.sh writes (-Djavax.net.ssl.trustStore).
 *
 * System properties: backend.seed (default stubs/server/seed.json), backend.certs (the folder
 * of server.p12 and truststore.jks, default target/stub-certs; made with make-certs.sh when
 * missing), backend.port (default 443).
 */
public final class BackendServer {
    public static final String API_PREFIX = "/api/Api/";
    public static final String KEYSTORE_PASSWORD = "changeit";

    private static BackendServer running;

    private final Store store;
    private final Router router = new Router();
    private final HttpsServer https;
    private final ExecutorService executor;
    private final SocketServers sockets;
    private final Gson gson = new GsonBuilder().serializeNulls().create();

    private BackendServer(String bindAddress) throws Exception {
        Path seed = Paths.get(System.getProperty("backend.seed", "stubs/server/seed.json"));
        Path certs = Paths.get(System.getProperty("backend.certs", "target/stub-certs"));
        Path p12 = certs.resolve("server.p12");
        if (!Files.exists(p12)) makeCerts(seed.toAbsolutePath().getParent().resolve("make-certs.sh"), certs);
        byte[] keyStoreBytes = Files.readAllBytes(p12);

        store = Store.load(seed);
        SignInEndpoints.register(router);
        NotificationEndpoints.register(router);
        HomeEndpoints.register(router);
        SurveyEndpoints.register(router);
        PaymentEndpoints.register(router);
        BusMapEndpoints.register(router);
        BusScreensEndpoints.register(router);
        BookingEndpoints.register(router);
        LateRouteEndpoints.register(router);
        SchoolRunEndpoints.register(router);
        NewsNotesEndpoints.register(router);
        AttendanceEndpoints.register(router);
        PerformanceEndpoints.register(router);
        HealthEndpoints.register(router);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(keyStoreBytes), KEYSTORE_PASSWORD.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        int port = Integer.getInteger("backend.port", 443);
        https = HttpsServer.create(new InetSocketAddress(bindAddress, port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        https.setExecutor(executor);
        sockets = new SocketServers(store);
        https.start();
        sockets.start(bindAddress, keyStoreBytes, KEYSTORE_PASSWORD);
    }

    /** Starts the stand-in once per JVM; a later call returns the one running. */
    public static synchronized BackendServer start(String bindAddress) {
        if (running == null) {
            try {
                running = new BackendServer(bindAddress);
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in could not start on " + bindAddress, e);
            }
        }
        return running;
    }

    public synchronized void stop() {
        https.stop(0);
        executor.shutdownNow();
        sockets.stop();
        synchronized (BackendServer.class) {
            if (running == this) running = null;
        }
    }

    /** Puts the store back to the seed files, with no sessions (the tests do it before each test class). */
    public void reset() throws java.io.IOException {
        store.replaceWith(Store.load(Paths.get(System.getProperty("backend.seed", "stubs/server/seed.json"))));
    }

    public Store store() {
        return store;
    }

    /** The REST routes, for areas that add endpoints. */
    public Router router() {
        return router;
    }

    public static void main(String[] args) throws InterruptedException {
        String bind = args.length > 0 ? args[0] : "127.0.0.1";
        start(bind);
        System.out.println("[backend] stand-in running on " + bind + ":443 and socket.io ports " + Arrays.toString(SocketServers.PORTS));
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getRawPath();
            if (!path.startsWith(API_PREFIX)) {
                reply = Reply.status(404, "not found");
            } else {
                List<String> segments = new ArrayList<>();
                for (String s : path.substring(API_PREFIX.length()).split("/")) {
                    if (!s.isEmpty()) segments.add(java.net.URLDecoder.decode(s, StandardCharsets.UTF_8));
                }
                String endpoint = segments.isEmpty() ? "" : segments.remove(0);
                byte[] body = Request.readAll(ex.getRequestBody());
                synchronized (store) {
                    Request request = new Request(ex.getRequestMethod(), endpoint, segments, uri.getRawQuery(),
                            ex.getRequestHeaders().getFirst("Content-Type"), body,
                            ex.getRequestHeaders().getFirst("token"), store);
                    reply = router.dispatch(request);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500, String.valueOf(e));
        }
        byte[] out = gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static void makeCerts(Path script, Path dir) throws IOException, InterruptedException {
        Process p = new ProcessBuilder("sh", script.toString(), dir.toString()).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException(script + " failed");
    }
}
