// Stand-in for the app's back end server (the host behind BimConstants.SERVER_URL) and the customer
// survey service: one JDK HTTP server on localhost answering Konverter.ashx (travel: Network,
// tickets: Tickets), Agreement.aspx, timetable PDFs, the payment page and the survey JSON.
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackEnd {
    static final char RS = 30;
    static final Set<String> TRAVEL = Set.of("tps1", "tpap", "tps2", "tps3", "tpti", "tplc", "tpgj", "tpjp");

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Network network;
    private final Tickets tickets;
    private final boolean survey;
    private volatile boolean down, unreachable;

    private BackEnd(int port) throws IOException {
        Path file = dataFile();
        List<String> rows = new ArrayList<>();
        for (String l : Files.readAllLines(file, StandardCharsets.UTF_8)) if (!l.isBlank() && !l.trim().startsWith("#")) rows.add(l.trim());
        String version = LocalDateTime.ofInstant(Files.getLastModifiedTime(file).toInstant(), ZoneId.systemDefault()).format(Network.STAMP);
        network = new Network(rows, version);
        tickets = new Tickets(rows);
        survey = rows.contains("survey on");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    /** Starts a back end on localhost; port 0 picks a free port. */
    public static BackEnd start(int port) throws IOException { return new BackEnd(port); }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public int port() { return server.getAddress().getPort(); }

    /** The base URL for BimConstants.SERVER_URL, ending in "/". */
    public String baseUrl() { return "http://localhost:" + port() + "/"; }

    /** Marks a transaction paid and issues its tickets; false for an unknown transaction id. */
    public boolean markPaid(String transactionId) { return tickets.markPaid(transactionId); }

    /** For tests: issues a ticket of type typeId to phone as a paid purchase would; the ticket id. */
    public String issue(String phone, int typeId) { return tickets.issue(phone, typeId); }

    /** For tests: the operator changes the price of ticket type typeId (a decimal string, as in the data file). */
    public void setPrice(int typeId, String price) { tickets.setPrice(typeId, price); }

    /** For tests: the operator publishes agreement version id (kind "user" or "purchase"). */
    public void publishAgreement(int id, String kind, String title, String text) { tickets.publishAgreement(id, kind, title, text); }

    /** For tests: takes agreement version id back, as before it was published. */
    public void withdrawAgreement(int id) { tickets.withdrawAgreement(id); }

    /** For tests: while down, the server answers every Konverter.ashx request with HTTP 503. */
    public void down(boolean down) { this.down = down; }

    /** For tests: while unreachable, every connection is closed with no answer, as with no network. */
    public void unreachable(boolean unreachable) { this.unreachable = unreachable; }

    /** The last activation code sent (by SMS, in the real service) to this phone number, or null. */
    public String activationCode(String phone) { return tickets.activationCode(phone); }

    /** For tests: the push token last sent (m=rp01) for this phone number, or null. */
    public String pushToken(String phone) { return tickets.pushToken(phone); }

    public static void main(String[] args) throws IOException {
        System.out.println("Back end at " + start(Integer.getInteger("backend.port", 8765)).baseUrl());
    }

    private void handle(HttpExchange x) throws IOException {
        if (unreachable) {
            x.close();
            return;
        }
        try {
            String path = x.getRequestURI().getPath(), base = baseUrl();
            Form q = Form.parse(x.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            Matcher pdf = Pattern.compile(".*/timetables/(\\d+)\\.pdf").matcher(path);
            if (x.getRequestMethod().equals("POST")) {
                if (down) {
                    send(x, 503, "text/plain; charset=utf-8", "Service Unavailable".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                if (!path.endsWith("/Konverter.ashx")) {
                    send(x, 404, "text/html; charset=utf-8", page("Not found", "").getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Matcher cs = Pattern.compile("charset=([^;\\s]+)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Content-Type")));
                Form f = Form.parse(new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1),
                        cs.find() ? Charset.forName(cs.group(1)) : null);
                String reply;
                if (f.get("m") != null) {
                    reply = tickets.answer(f, base);
                } else {
                    String method = f.get("p0") == null ? "tps1" : "(none)";
                    for (String v : f.all("")) if (TRAVEL.contains(v)) method = v;
                    reply = network.answer(method, f, base);
                }
                send(x, 200, "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/Agreement.aspx")) {
                html(x, tickets.agreementPage(Network.parseInt(q.get("id"), -1)));
            } else if (path.endsWith("/Payment.aspx") || path.endsWith("/PaymentProcessed.aspx")) {
                html(x, tickets.paymentPage(q.get("t"), path.endsWith("Processed.aspx"), base));
            } else if (pdf.matches()) {
                List<String> text = network.timetableText(Integer.parseInt(pdf.group(1)));
                if (text == null) html(x, null);
                else send(x, 200, "application/pdf", pdf(text));
            } else if (path.endsWith("/survey-page")) {
                html(x, page("Customer survey", "<p>How do you like the buses? Thank you for answering.</p>"));
            } else {
                String json = "{\"Active\": " + survey + ", \"URL\": \"" + base + "survey-page\"}";
                send(x, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(x, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void html(HttpExchange x, String page) throws IOException {
        send(x, page == null ? 404 : 200, "text/html; charset=utf-8",
                (page == null ? page("Not found", "") : page).getBytes(StandardCharsets.UTF_8));
    }

    /** The JDK server adds the Date header itself. */
    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(body);
        }
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head><body><h1>"
                + html(title) + "</h1>" + body + "</body></html>";
    }

    static String html(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    /** A one-page PDF showing the lines in Helvetica. */
    static byte[] pdf(List<String> lines) {
        StringBuilder c = new StringBuilder("BT /F1 11 Tf 50 810 Td 15 TL\n");
        for (String l : lines) c.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
        String content = c.append("ET").toString();
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + content.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "\nendstream"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        out.writeBytes("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            out.writeBytes(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        int start = out.size();
        out.writeBytes((xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    /** backend-data.txt: -Dbackend.data, else stubs/server/ above the working or class directory. */
    private static Path dataFile() {
        if (System.getProperty("backend.data") != null) return Paths.get(System.getProperty("backend.data"));
        List<Path> starts = new ArrayList<>(List.of(Paths.get(System.getProperty("user.dir")).toAbsolutePath()));
        try {
            starts.add(Paths.get(BackEnd.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception e) {
            // no class directory to search from
        }
        for (Path s : starts)
            for (Path d = s; d != null; d = d.getParent()) {
                if (Files.exists(d.resolve("stubs/server/backend-data.txt"))) return d.resolve("stubs/server/backend-data.txt");
                if (Files.exists(d.resolve("backend-data.txt"))) return d.resolve("backend-data.txt");
            }
        throw new IllegalStateException("backend-data.txt not found; set -Dbackend.data");
    }

    /** The records of a reply, each ended by RS. */
    static class Rec {
        private final StringBuilder b = new StringBuilder();
        Rec add(Object v) {
            b.append(v).append(RS);
            return this;
        }
        @Override public String toString() { return b.toString(); }
    }

    /** A form or query as ordered pairs; keys may repeat. */
    static class Form {
        final List<String[]> pairs = new ArrayList<>();

        String get(String key) {
            for (String[] p : pairs) if (p[0].equals(key)) return p[1];
            return null;
        }

        List<String> all(String key) {
            List<String> list = new ArrayList<>();
            for (String[] p : pairs) if (p[0].equals(key)) list.add(p[1]);
            return list;
        }

        static Form parse(String raw, Charset cs) {
            Form f = new Form();
            if (raw != null && !raw.isEmpty())
                for (String kv : raw.split("&")) {
                    int eq = kv.indexOf('=');
                    f.pairs.add(new String[] {decode(eq < 0 ? kv : kv.substring(0, eq), cs), eq < 0 ? "" : decode(kv.substring(eq + 1), cs)});
                }
            return f;
        }

        /** Percent-decodes; without a declared charset, UTF-8 if the bytes are valid UTF-8, else ISO-8859-1. */
        private static String decode(String s, Charset cs) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                if (ch == '%' && i + 2 < s.length()) {
                    b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                } else {
                    b.write(ch == '+' ? ' ' : ch);
                }
            }
            if (cs != null) return new String(b.toByteArray(), cs);
            try {
                return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b.toByteArray())).toString();
            } catch (CharacterCodingException e) {
                return new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
            }
        }
    }
}
