/*
 * Stand-in for the regions' appointment sites, which can't be had here. One https server on this
 * machine (port 443; stubs/hosts points the sites' host names here, and the build makes the
 * certificate with keytool) hands each request to the Site of its Host header. It keeps a session
 * per cookie, reads its patients from stubs/standin/patients.txt, offers free slots computed from
 * today's date, and books and cancels in memory.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteServer {

    /** A site: the pages of one region's host. */
    public interface Site {
        String host();

        /** The charset its pages are written in and its forms and queries are read in. */
        String charset();

        /** The page for this request; null for an unknown page (404). */
        String page(Request request);
    }

    /** One patient of the patients file. */
    public static class PatientRecord {
        public String region, card, nif, dob, name, doctor;
        public List<String> centres = new ArrayList<String>();
    }

    /** An appointment booked on a site. */
    public static class Booking {
        public String id, centre, doctor;
        public LocalDateTime time;
        public int order;
    }

    /** A request, with its query and form values decoded in the site's charset, and its session. */
    public static class Request {
        public String method, path;
        public Map<String, String> params = new LinkedHashMap<String, String>();
        public Map<String, Object> session;

        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }
    }

    private static final Map<String, Booking> BOOKINGS = new ConcurrentHashMap<String, Booking>();
    private static int lastOrder = 0;

    private final HttpsServer server;
    private final Map<String, Site> sites = new HashMap<String, Site>();
    /** Kept across a stop and a start, as a site keeps them while a phone can't reach it. */
    private static final Map<String, Map<String, Object>> SESSIONS = new ConcurrentHashMap<String, Map<String, Object>>();

    private SiteServer(List<Site> list) throws Exception {
        for (Site site : list) sites.put(site.host(), site);
        KeyStore keys = KeyStore.getInstance("JKS");
        char[] password = "standin".toCharArray();
        InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin.jks"));
        keys.load(in, password);
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 10);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
    }

    /** Starts the server with the given sites. */
    public static SiteServer start(Site... list) throws Exception {
        SiteServer s = new SiteServer(java.util.Arrays.asList(list));
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try {
            Site site = sites.get(exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", ""));
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getPath();
            String charset = site == null ? "UTF-8" : site.charset();
            decode(exchange.getRequestURI().getRawQuery(), charset, request.params);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            decode(body.toString("ISO-8859-1"), charset, request.params);

            String sid = null;
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookie != null && cookie.contains("SID=")) sid = cookie.replaceAll(".*SID=([^;]*).*", "$1");
            if (sid == null || !SESSIONS.containsKey(sid)) {
                sid = UUID.randomUUID().toString();
                SESSIONS.put(sid, new ConcurrentHashMap<String, Object>());
                exchange.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
            }
            request.session = SESSIONS.get(sid);

            String html = site == null ? null : site.page(request);
            byte[] out = (html == null ? "<html><body>No encontrado</body></html>" : html).getBytes(charset);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=" + charset);
            exchange.sendResponseHeaders(html == null ? 404 : 200, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    private static void decode(String text, String charset, Map<String, String> into) throws Exception {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset));
        }
    }

    /** The patients of a region, from patients.txt: region|card|nif|dob|name|doctor|centre;centre */
    public static List<PatientRecord> patients(String region) {
        List<PatientRecord> list = new ArrayList<PatientRecord>();
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("standin.patients", "stubs/standin/patients.txt")), StandardCharsets.UTF_8)) {
                String[] f = line.split("\\|", -1);
                if (line.startsWith("#") || f.length < 7 || !f[0].equals(region)) continue;
                PatientRecord p = new PatientRecord();
                p.region = f[0]; p.card = f[1]; p.nif = f[2]; p.dob = f[3]; p.name = f[4]; p.doctor = f[5];
                for (String c : f[6].split(";")) p.centres.add(c);
                list.add(p);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return list;
    }

    /** The region's patient with this card number (ignoring case), or null. */
    public static PatientRecord byCard(String region, String card) {
        for (PatientRecord p : patients(region)) if (!card.isEmpty() && p.card.equalsIgnoreCase(card)) return p;
        return null;
    }

    /** The next working days, from tomorrow, on which the doctor has a free slot. */
    public static List<LocalDate> freeDays(String doctor, int count) {
        List<LocalDate> days = new ArrayList<LocalDate>();
        for (LocalDate d = LocalDate.now().plusDays(1); days.size() < count; d = d.plusDays(1))
            if (d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY && !freeTimes(doctor, d).isEmpty())
                days.add(d);
        return days;
    }

    /** The doctor's free times of a day: every 10 minutes from 09:00 to 13:50, less the booked ones. */
    public static List<LocalDateTime> freeTimes(String doctor, LocalDate day) {
        List<LocalDateTime> times = new ArrayList<LocalDateTime>();
        if (!day.isAfter(LocalDate.now())) return times;
        for (LocalTime t = LocalTime.of(9, 0); t.isBefore(LocalTime.of(14, 0)); t = t.plusMinutes(10)) {
            LocalDateTime slot = day.atTime(t);
            boolean taken = false;
            for (Booking b : BOOKINGS.values()) taken |= b.doctor.equals(doctor) && b.time.equals(slot);
            if (!taken) times.add(slot);
        }
        return times;
    }

    /** Books the slot for the patient (key: region and card); null when it is not free. */
    public static synchronized Booking book(PatientRecord p, String centre, String doctor, LocalDateTime time) {
        if (!freeTimes(doctor, time.toLocalDate()).contains(time) || BOOKINGS.containsKey(p.region + p.card)) return null;
        Booking b = new Booking();
        b.id = "C" + (++lastOrder) + "X" + Math.abs(p.card.hashCode());
        b.order = lastOrder;
        b.centre = centre;
        b.doctor = doctor;
        b.time = time;
        BOOKINGS.put(p.region + p.card, b);
        return b;
    }

    /** The patient's booked appointment, or null. */
    public static Booking booking(PatientRecord p) {
        return BOOKINGS.get(p.region + p.card);
    }

    /** Cancels the patient's appointment; says whether there was one. */
    public static boolean cancel(PatientRecord p) {
        return BOOKINGS.remove(p.region + p.card) != null;
    }
}
