// Stand-in for the desktop UI framework: the window, rendered in a browser tab over loopback HTTP.
package zalmeno.desktop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.TextInput;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Keeps every JavaScript statement sent to the page, in order; the page (zd.js) long-polls them
 * from /js, so a reloaded page replays all of them. Element models register here by id.
 */
public class View {

    private static final Map<String, String> TYPES = Map.of("html", "text/html; charset=utf-8", "css", "text/css",
            "js", "text/javascript", "png", "image/png", "svg", "image/svg+xml", "gif", "image/gif");

    /** Element id -> model; filled and emptied by dom.DOMElement. */
    final Map<String, DOMElement> elements = new ConcurrentHashMap<>();
    BaseController controller;

    private final String pageFolder;
    /** Every statement released to the page; also the lock for buffering and the long poll. */
    private final List<String> statements = new ArrayList<>();
    private final List<String> pending = new ArrayList<>();
    private int buffering;
    /** The next index the page last got, -1 before any page polled. */
    private int delivered = -1;
    private HttpServer server;
    private ExecutorService pool;

    /** pageFolder: classpath folder with index.html and its assets. */
    public View(String pageFolder) {
        this.pageFolder = pageFolder;
    }

    public void execute(String js) {
        synchronized (statements) {
            if (buffering > 0) {
                pending.add(js);
            } else {
                statements.add(js);
                statements.notifyAll();
            }
        }
    }

    /** Holds statements back until the outermost stopBuffering (a counter shared by all threads). */
    public void startBuffering() {
        synchronized (statements) {
            buffering++;
        }
    }

    /** At the outermost stop, releases the held statements as one batch. */
    public void stopBuffering() {
        synchronized (statements) {
            if (--buffering == 0) {
                if (!pending.isEmpty()) {
                    statements.add(String.join(";\n", pending));
                    pending.clear();
                }
                statements.notifyAll();
            }
        }
    }

    public void open() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("zalmeno.desktop.port", 8150)), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "zalmeno-desktop-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        // The window goes with its program: a page that is open first gets what the program drew last.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            synchronized (statements) {
                waitWhile(() -> delivered >= 0 && delivered < statements.size(), 3_000);
            }
        }));
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public void close() {
        if (server != null) {
            server.stop(0);
            pool.shutdown();
        }
    }

    /** The element model with that id, null when absent or removed. */
    public DOMElement getElementById(String id) {
        return elements.get(id);
    }

    /** Stores a value typed in the page into the model of the text input with that id. */
    public void setValue(String id, String value) {
        if (elements.get(id) instanceof TextInput input) {
            this.<AtomicReference<String>>field(TextInput.class, "text", input).set(value);
        }
    }

    /** Runs the element's Java listeners of that event: sync ones here, async ones on new threads. */
    public void fire(String id, DOMEvent event, String key) {
        // The page gets what was built under buffering only with its batch, so no event reaches it before.
        synchronized (statements) {
            waitWhile(() -> buffering > 0, 5_000);
        }
        DOMElement element = elements.get(id);
        if (element == null) {
            return;
        }
        Map<DOMEvent, List<Map.Entry<Listener<Event>, Boolean>>> listeners = field(DOMElement.class, "listeners", element);
        Event e = new Event(key);
        for (Map.Entry<Listener<Event>, Boolean> l : listeners.getOrDefault(event, List.of())) {
            if (l.getValue()) {
                new Thread(() -> l.getKey().handle(e)).start();
            } else {
                l.getKey().handle(e);
            }
        }
    }

    /** Runs the @JSFunction registered under that name. */
    public void call(String jsFunction) {
        controller.functions.get(jsFunction).run();
    }

    /** Waits on the statements' lock, held by the caller, while busy, at most that long. */
    private void waitWhile(BooleanSupplier busy, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            for (long left; busy.getAsBoolean() && (left = end - System.currentTimeMillis()) > 0; ) {
                statements.wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The element models are in another package; their state for the bridge is package-private. */
    @SuppressWarnings("unchecked")
    private <T> T field(Class<?> owner, String name, Object target) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        if (path.equals("/js")) {
            poll(x, Integer.parseInt(form(x.getRequestURI().getRawQuery()).get("from")));
        } else if (path.equals("/event") || path.equals("/call")) {
            post(x, path);
        } else {
            String name = path.equals("/zd.js") ? "zalmeno/desktop/zd.js" : pageFolder + (path.equals("/") ? "/index.html" : path);
            InputStream in = path.contains("..") ? null : View.class.getClassLoader().getResourceAsStream(name);
            if (in == null) {
                send(x, 404, null, null);
                return;
            }
            try (in) {
                send(x, 200, TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream"), in.readAllBytes());
            }
        }
    }

    /**
     * Waits up to 25 s for statements beyond `from`, then answers the next `from` on the first line,
     * followed by each statement as its length, a space and its text.
     */
    private void poll(HttpExchange x, int from) throws IOException {
        StringBuilder b = new StringBuilder();
        int next;
        synchronized (statements) {
            waitWhile(() -> statements.size() <= from, 25_000);
            next = statements.size();
            b.append(next).append('\n');
            for (String s : statements.subList(from, next)) {
                b.append(s.length()).append(' ').append(s);
            }
        }
        send(x, 200, "text/plain; charset=utf-8", b.toString().getBytes(UTF_8));
        synchronized (statements) {
            delivered = Math.max(delivered, next);
            statements.notifyAll();
        }
    }

    /** Answers at once, stores the posted input values, then dispatches the event or function call. */
    private void post(HttpExchange x, String path) throws IOException {
        Map<String, String> form = form(new String(x.getRequestBody().readAllBytes(), UTF_8));
        send(x, 204, null, null);
        form.forEach((k, v) -> {
            if (k.startsWith("v.")) {
                setValue(k.substring(2), v);
            }
        });
        try {
            if (path.equals("/call")) {
                call(form.get("fn"));
            } else {
                String key = form.get("key");
                for (DOMEvent e : DOMEvent.values()) {
                    if (e.getJsName().equals(form.get("type"))) {
                        fire(form.get("id"), e, key == null || key.isEmpty() ? null : key);
                    }
                }
            }
        } catch (RuntimeException e) {
            Logger.getLogger(View.class.getName()).log(Level.SEVERE, "Page " + path + " failed", e);
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> form = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                form.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            x.getResponseHeaders().set("Content-Type", type);
        }
        x.getResponseHeaders().set("Cache-Control", "no-store");
        x.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            x.getResponseBody().write(body);
        }
        x.close();
    }
}
