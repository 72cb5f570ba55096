// Stand-in: this server replaces the school's backend for this app. The real backend can't be had,
// so this is a small working replacement written from the app's callers (notes/endpoints.md): it
// answers the app's requests from data held in memory (seeded from stubs/server/data/*.json), and
// writes change that data so later reads see them.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The replacement server: the JDK's own HTTP server on 127.0.0.1. Each start loads a fresh
 * {@link Store} from the data files, so tests may start and stop it many times in one JVM.
 * Endpoints live in one class per feature, each added below by one register line.
 */
public final class Backend {
    public static final int DEFAULT_PORT = 18080;

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Store store;
    private final Api api = new Api();
    private final String baseUrl;

    private Backend(int port) throws IOException {
        store = new Store(Path.of(System.getProperty("backend.data", "stubs/server/data")));
        AccountApi.register(api);
        LocateApi.register(api);
        SchoolInfoApi.register(api);
        EdocApi.register(api);
        FeedbackApi.register(api); VisitorApi.register(api); EnquiryApi.register(api);
        ExamApi.register(api); NewsApi.register(api);
        ApprovalApi.register(api);
        AttendanceApi.register(api);
        ActivityApi.register(api);
        StudentApi.register(api);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", this::handle);
        server.createContext("/s3/", new S3Store());
        FeeApi.register(api, server, store);
        server.setExecutor(pool);
        server.start();
    }

    /** Binds 127.0.0.1:port (0 picks a free port) with freshly loaded data and starts serving. */
    public static Backend start(int port) throws IOException {
        return new Backend(port);
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The data this server answers from; tests read what the app stored here. */
    public Store store() {
        return store;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Serves on 18080 (or args[0]) until killed. Run from the repo root, or set -Dbackend.data. */
    public static void main(String[] args) throws Exception {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Backend stand-in on " + b.baseUrl);
        Thread.currentThread().join();
    }

    /**
     * Every answer is HTTP 200 with the JSON envelope; 404 for unknown paths, 500 for a bug, and a
     * redirect to a host that can't be found for a school code that names no school.
     */
    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject body;
        try {
            byte[] in = ex.getRequestBody().readAllBytes();
            Req req = new Req(store, baseUrl, ex.getRequestMethod(), ex.getRequestURI().getRawPath(),
                    ex.getRequestURI().getRawQuery(), new String(in, StandardCharsets.UTF_8),
                    ex.getRequestHeaders().getFirst("X-School"));
            if (req.school() == null) {
                // The real schools are hosts of their own, so an unknown school's is not found: the
                // app's client is sent to a host name that never resolves (RFC 6761 ".invalid").
                System.err.println("backend: unknown school " + ex.getRequestHeaders().getFirst("X-School"));
                ex.getResponseHeaders().set("Location", "http://unregistered-school.invalid/");
                ex.sendResponseHeaders(302, -1);
                ex.close();
                return;
            }
            body = api.dispatch(req);
            if (body == null) {
                status = 404;
                body = Api.fail("No endpoint " + ex.getRequestMethod() + " " + ex.getRequestURI());
                System.err.println("backend: " + body.optString("message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = Api.fail(String.valueOf(e));
        }
        byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
