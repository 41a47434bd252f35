// A stand-in for a CAS 2.0 server (3DPassport), for running the library's profiles "cas" and "remote" locally.
// It is not a real sign-in service: no passwords are checked, any user name typed in is accepted.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class CasServer {

    private static final String NS = "<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>";

    private record Ticket(String service, String user) {
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final String prefix;
    /**
     * A service ticket leaves this map only when validated, and an entry never leaves pgts;
     * nothing expires, whereas CAS 2.0 advises that unused service tickets lapse after a short
     * time.
     */
    private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    private final Map<String, String> pgts = new ConcurrentHashMap<>();
    private final AtomicLong counter = new AtomicLong();
    private final SecureRandom random = new SecureRandom();
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    private CasServer(int port, String prefix) throws IOException {
        String p = prefix == null || prefix.isBlank() ? "/cas" : prefix.trim();
        p = p.startsWith("/") ? p : "/" + p;
        this.prefix = p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cas-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static CasServer start(int port, String prefix) throws IOException {
        CasServer cas = new CasServer(port, prefix);
        cas.server.start();
        return cas;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        CasServer cas = start(port, args.length > 1 ? args[1] : "/cas");
        System.out.println("CAS stand-in listening on http://localhost:" + cas.getPort() + cas.prefix);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            if (path.equals(prefix + "/login")) {
                login(ex, q);
            } else if (path.equals(prefix + "/proxyValidate") || path.equals(prefix + "/serviceValidate")) {
                // Both paths are handled alike here, so /serviceValidate also accepts proxy
                // tickets, which CAS 2.0 leaves to /proxyValidate, and no cas:proxies list is ever
                // returned.
                send(ex, 200, "text/xml;charset=UTF-8", validate(q));
            } else if (path.equals(prefix + "/proxy")) {
                send(ex, 200, "text/xml;charset=UTF-8", proxy(q));
            } else {
                send(ex, 404, "text/plain", "Not found");
            }
        }
    }

    private void login(HttpExchange ex, Map<String, String> q) throws IOException {
        String service = q.get("service");
        String user = q.get("username");
        if (service == null || service.isEmpty()) {
            send(ex, 400, "text/plain", "Missing service");
        } else if (user == null || user.isBlank()) {
            send(ex, 200, "text/html;charset=UTF-8", "<!DOCTYPE html><html><body><h1>CAS stand-in sign-in</h1>"
                    + "<form method='GET' action='" + esc(prefix + "/login") + "'>"
                    + "<input type='hidden' name='service' value='" + esc(service) + "'>"
                    + "<label>User name <input type='text' name='username' autofocus></label> "
                    + "<button type='submit'>Sign in</button></form></body></html>");
        } else {
            String st = newId("ST");
            tickets.put(st, new Ticket(service, user.trim()));
            ex.getResponseHeaders().set("Location", service + (service.contains("?") ? "&" : "?") + "ticket=" + enc(st));
            ex.sendResponseHeaders(302, -1);
        }
    }

    private String validate(Map<String, String> q) {
        String service = q.get("service");
        String ticket = q.get("ticket");
        if (service == null || ticket == null || service.isEmpty() || ticket.isEmpty()) {
            return failure("authenticationFailure", "INVALID_REQUEST", "Parameters 'service' and 'ticket' are required");
        }
        Ticket t = tickets.remove(ticket);
        // A known ticket given for another service fails with INVALID_TICKET here; CAS 2.0 answers
        // INVALID_SERVICE in that case.
        if (t == null || !t.service().equals(service)) {
            return failure("authenticationFailure", "INVALID_TICKET", "Ticket " + ticket + " not recognized");
        }
        StringBuilder xml = new StringBuilder(NS).append("\n    <cas:authenticationSuccess>\n        <cas:user>")
                .append(esc(t.user())).append("</cas:user>\n");
        String pgtUrl = q.get("pgtUrl");
        if (pgtUrl != null && !pgtUrl.isEmpty()) {
            String pgt = newId("PGT");
            String iou = newId("PGTIOU");
            // Any pgtUrl is called, plain HTTP included, and only a 200 status is checked; CAS 2.0
            // requires an HTTPS callback with a certificate it can verify.
            if (callback(pgtUrl, iou, pgt)) {
                pgts.put(pgt, t.user());
                xml.append("        <cas:proxyGrantingTicket>").append(esc(iou)).append("</cas:proxyGrantingTicket>\n");
            }
        }
        return xml.append("    </cas:authenticationSuccess>\n</cas:serviceResponse>\n").toString();
    }

    private String proxy(Map<String, String> q) {
        String pgt = q.get("pgt");
        String target = q.get("targetService");
        if (pgt == null || target == null || pgt.isEmpty() || target.isEmpty()) {
            return failure("proxyFailure", "INVALID_REQUEST", "Parameters 'pgt' and 'targetService' are required");
        }
        String user = pgts.get(pgt);
        if (user == null) {
            return failure("proxyFailure", "INVALID_TICKET", "Ticket " + pgt + " not recognized");
        }
        String pt = newId("PT");
        tickets.put(pt, new Ticket(target, user));
        return NS + "<cas:proxySuccess><cas:proxyTicket>" + esc(pt) + "</cas:proxyTicket></cas:proxySuccess></cas:serviceResponse>";
    }

    private boolean callback(String pgtUrl, String iou, String pgt) {
        try {
            URI uri = URI.create(pgtUrl + (pgtUrl.contains("?") ? "&" : "?") + "pgtIou=" + enc(iou) + "&pgtId=" + enc(pgt));
            HttpRequest req = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(10)).GET().build();
            return client.send(req, HttpResponse.BodyHandlers.discarding()).statusCode() == 200;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private String failure(String element, String code, String message) {
        return NS + "<cas:" + element + " code='" + code + "'>" + esc(message) + "</cas:" + element + "></cas:serviceResponse>";
    }

    private String newId(String kind) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(kind).append('-').append(counter.incrementAndGet()).append('-');
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            map.putIfAbsent(key, value);
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
