package ru.pribevel.inbox;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

// Сервер CRM для тестов: отдаёт файлы по пути с 127.0.0.1, а https://crm.example
// (BuildConfig.CRM_ORIGIN) ведёт сюда обработчик URL, один на JVM.
final class CrmServer {

    private CrmServer() {
    }

    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static HttpServer server;

    static synchronized void start() throws IOException {
        // Clearing before the early return gives each test an empty file table even though the
        // server itself is reused.
        FILES.clear();
        if (server != null) {
            return;
        }
        // Port 0 lets the system choose a free port; the real one is read back after start.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = FILES.get(exchange.getRequestURI().getPath());
            // A response length of -1 means no body, so a file registered as empty is sent as 200
            // with nothing in it, as the empty-APK case in UpdateTest needs.
            exchange.sendResponseHeaders(body == null ? 404 : 200,
                    body == null || body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        int port = server.getAddress().getPort();
        // URL.setURLStreamHandlerFactory may be called only once per JVM and throws on a second
        // call, which is why start returns early once a server exists. Returning null for other
        // protocols keeps their default handlers.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null
                : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                    }
                });
    }

    static void serve(String path, byte[] body) {
        FILES.put(path, body);
    }

    /**
     * Encodes the JSON as UTF-8 and stores it at ReleaseSource.RELEASE_PATH.
     */
    static void release(String json) {
        serve(ReleaseSource.RELEASE_PATH, json.getBytes(StandardCharsets.UTF_8));
    }

    // Выполняет клики в UI, ждёт, пока поток AppUpdater доделает начатое, и выполняет то,
    // что он отправил в UI.
    static void awaitUpdater(MainActivity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the private updater field and its io executor by reflection. Waiting at most 20
        // seconds on an empty task makes a stuck updater fail the test with a TimeoutException
        // instead of hanging it.
        Object updater = ReflectionHelpers.getField(activity, "updater");
        ((ExecutorService) ReflectionHelpers.getField(updater, "io"))
                .submit(() -> { }).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
