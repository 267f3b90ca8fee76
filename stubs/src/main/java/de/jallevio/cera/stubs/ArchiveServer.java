/*
 * Stand-in for the archive's servers, which can't be had here: the login servlet, the main
 * servlet, the data server and the feedback servlet that the jblob clients talk to, on 127.0.0.1
 * only. It serves the datasets of one folder (those in its subfolder tape/ are staged first) to
 * the users of a users file, one "user password" a line. The login part is a plain sign-in
 * stand-in: sessions live in memory until the server stops.
 */
package de.jallevio.cera.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;

public class ArchiveServer {

    static final String HOST = "127.0.0.1";
    static final String BASE = "/JblobServer";
    static final String DATA_PATH = "/JblobData";
    /** The key that the clients' SimpleEncrypter shares with the servers. */
    static final byte[] KEY = "jblob-cera".getBytes(StandardCharsets.UTF_8);
    static final int SESSION_HOURS = 24;
    static final long STAGING_MILLIS = 2000;
    static final String DATASET_NAME = "[\\w.-]+";
    static final DateTimeFormatter EXPIRE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // Return codes in the header x-cera-rc, as the clients read them
    static final int RC_OK = 0;
    static final int RC_FAILED = 1;
    static final int RC_BADPARM = 90;
    static final int RC_DISPLAYMSG = 99;
    static final int RC_ASYNC_SUBMITTED = 100;
    static final int RC_ASYNC_FAILED = 101;
    static final int RC_ASYNC_WAIT = 102;

    // Severities of the events logged during a transfer
    static final int SEV_INFO = 10;
    static final int SEV_WARNING = 25;
    static final int SEV_ERROR = 50;

    record Answer(int rc, String message, String body) {}
    record Session(String user, LocalDateTime expires) {}
    record Event(int severity, String text) {}

    interface Servlet {
        Answer answer(HttpExchange exchange, Map<String, String> form) throws IOException;
    }

    /** A dataset being staged from tape; its state is read by the client's polls. */
    static final class Job {
        final String dataset;
        final String query;
        volatile String message = "staging";
        volatile int rc = RC_ASYNC_WAIT;

        Job(String dataset, String query) {
            this.dataset = dataset;
            this.query = query;
        }
    }

    final Path datasets;
    final Path usersFile;
    final HttpServer http;
    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final Map<String, List<String>> staged = new ConcurrentHashMap<>();
    final Map<Integer, Job> jobs = new ConcurrentHashMap<>();
    final Map<Integer, List<Event>> transfers = new ConcurrentHashMap<>();
    final AtomicInteger jobIds = new AtomicInteger();
    final AtomicInteger transferNumbers = new AtomicInteger();

    public ArchiveServer(int port, Path datasets, Path usersFile) throws IOException {
        this.datasets = datasets;
        this.usersFile = usersFile;
        http = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        serve(BASE + "/jblobLogin", this::login);
        serve(BASE + "/jblobServer", this::server);
        serve(BASE + "/jblobFeedback", this::feedback);
        serve(DATA_PATH, this::data);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("USAGE: ArchiveServer <port> <datasets folder> <users file>");
            System.exit(2);
        }
        ArchiveServer server = new ArchiveServer(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]));
        System.out.println("Archive stand-in listening, client option: --server " + server.baseUrl());
    }

    public String baseUrl() {
        return origin() + BASE;
    }

    String origin() {
        return "http://" + HOST + ":" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Login servlet: form p1, p2 (encrypted user and password), p3 (account type). */
    Answer login(HttpExchange exchange, Map<String, String> form) throws IOException {
        String user = credentialsUser(form);
        if (user == null) {
            return new Answer(RC_FAILED, "Login failed: invalid username or password", null);
        }
        String sessionKey = UUID.randomUUID().toString();
        LocalDateTime expires = LocalDateTime.now().plusHours(SESSION_HOURS).truncatedTo(ChronoUnit.SECONDS);
        sessions.put(sessionKey, new Session(user, expires));
        JSONObject config = new JSONObject()
            .put("user", user)
            .put("authType", form.getOrDefault("p3", "WDCC"))
            .put("sessionKey", sessionKey)
            .put("expireDate", expires.format(EXPIRE_FORMAT));
        return new Answer(RC_OK, null, config.toString());
    }

    /** Main servlet: checks the user, the dataset and the records, and hands out the data URL. */
    Answer server(HttpExchange exchange, Map<String, String> form) throws IOException {
        String session = form.get("session");
        String user = session != null ? sessionUser(session) : credentialsUser(form);
        if (user == null) {
            return new Answer(RC_FAILED, session != null
                ? "Your session is unknown or has expired, please run 'jblob --login'"
                : "Invalid username or password", null);
        }
        if (form.containsKey("jobid")) {
            Job job = jobs.get(Integer.valueOf(form.get("jobid")));
            return job == null
                ? new Answer(RC_BADPARM, "Unknown job #" + form.get("jobid"), null)
                : new Answer(job.rc, job.message, null);
        }
        String dataset = form.get("dataset");
        if (dataset == null) {
            return new Answer(RC_BADPARM, "No dataset given, use --dataset <acronym>", null);
        }
        String range = recordRange(form);
        if (range == null) {
            return new Answer(RC_BADPARM, "Invalid record range: rmin and rmax are record numbers from 1 on, rmin <= rmax", null);
        }
        String query = "dataset=" + URLEncoder.encode(dataset, StandardCharsets.UTF_8) + range;
        if (available(dataset)) {
            return new Answer(RC_OK, dataUrl(query), null);
        }
        if (!dataset.matches(DATASET_NAME) || !Files.isRegularFile(datasets.resolve("tape").resolve(dataset))) {
            return new Answer(RC_BADPARM, "Unknown dataset '" + dataset + "'", null);
        }
        Job job = new Job(dataset, query);
        if (!asyncClient(form.get("p0"))) {
            // Clients before 4.2 don't poll: they get the dataset staged before the answer.
            stage(job);
            return new Answer(job.rc, job.message, null);
        }
        int jobId = jobIds.incrementAndGet();
        jobs.put(jobId, job);
        CompletableFuture.runAsync(() -> stage(job));
        return new Answer(RC_ASYNC_SUBMITTED, new JSONObject().put("jobId", jobId).toString(), null);
    }

    /** Data server: sends records rmin to rmax of the dataset, one line a record, and logs the transfer. */
    Answer data(HttpExchange exchange, Map<String, String> form) throws IOException {
        String dataset = form.get("dataset");
        List<String> records = records(dataset);
        if (records == null) {
            return new Answer(RC_BADPARM, "Dataset '" + dataset + "' is not available", null);
        }
        int rmin = Integer.parseInt(form.getOrDefault("rmin", "1"));
        int rmax = form.containsKey("rmax") ? Integer.parseInt(form.get("rmax")) : records.size();
        int last = Math.min(rmax, records.size());
        List<Event> events = new ArrayList<>();
        if (rmax > records.size()) {
            events.add(new Event(SEV_WARNING, "rmax " + rmax + " lies past the last record " + records.size()
                + " of " + dataset + ", records up to " + records.size() + " sent"));
        }
        if (rmin > last) {
            events.add(new Event(SEV_ERROR, "rmin " + rmin + " lies past the last record " + records.size()
                + " of " + dataset + ", no records sent"));
        }
        List<String> sent = rmin > last ? List.of() : records.subList(rmin - 1, last);
        events.add(new Event(SEV_INFO, sent.size() + " records of " + dataset + " sent"));
        int trseq = transferNumbers.incrementAndGet();
        transfers.put(trseq, events);
        exchange.getResponseHeaders().set("content-disposition", "attachment; filename=" + dataset);
        exchange.getResponseHeaders().set("x-cera-trseq", String.valueOf(trseq));
        StringBuilder body = new StringBuilder();
        sent.forEach(record -> body.append(record).append('\n'));
        return new Answer(RC_OK, null, body.toString());
    }

    /** Feedback servlet: the events of a transfer at or above the severity asked for. */
    Answer feedback(HttpExchange exchange, Map<String, String> form) {
        List<Event> events = transfers.get(Integer.valueOf(form.get("trseq")));
        if (events == null) {
            return new Answer(RC_FAILED, "error: unknown transfer number " + form.get("trseq"), null);
        }
        int severity = Integer.parseInt(form.getOrDefault("severity", String.valueOf(SEV_ERROR)));
        Map<String, Integer> counts = new LinkedHashMap<>();
        StringBuilder body = new StringBuilder();
        for (Event event : events) {
            if (event.severity() >= severity) {
                String kind = event.severity() >= SEV_ERROR ? "error" : event.severity() >= SEV_WARNING ? "warning" : "notice";
                counts.merge(kind, 1, Integer::sum);
                body.append(kind.toUpperCase()).append(": ").append(event.text()).append('\n');
            }
        }
        if (counts.isEmpty()) {
            return new Answer(RC_OK, null, null);
        }
        List<String> parts = new ArrayList<>();
        counts.forEach((kind, count) -> parts.add(count + " " + kind + (count > 1 ? "s" : "")));
        return new Answer(RC_DISPLAYMSG, String.join(", ", parts), body.toString());
    }

    /** Staging from tape: reads the dataset from tape/ into the cache. */
    void stage(Job job) {
        try {
            Thread.sleep(STAGING_MILLIS);
            staged.put(job.dataset, Files.readAllLines(datasets.resolve("tape").resolve(job.dataset)));
            job.message = dataUrl(job.query);
            job.rc = RC_OK;
        } catch (Exception e) {
            job.message = "Retrieval of " + job.dataset + " from tape failed: " + e;
            job.rc = RC_ASYNC_FAILED;
        }
    }

    /** Whether a dataset is on disk or staged from tape. */
    boolean available(String dataset) {
        return dataset != null && dataset.matches(DATASET_NAME)
            && (Files.isRegularFile(datasets.resolve(dataset)) || staged.containsKey(dataset));
    }

    /** The records of a dataset on disk or staged from tape, null if it is neither. */
    List<String> records(String dataset) throws IOException {
        if (!available(dataset)) {
            return null;
        }
        Path file = datasets.resolve(dataset);
        return Files.isRegularFile(file) ? Files.readAllLines(file) : staged.get(dataset);
    }

    /** The query part for rmin and rmax, null if they are no valid range. */
    static String recordRange(Map<String, String> form) {
        try {
            int rmin = Integer.parseInt(form.getOrDefault("rmin", "1"));
            Integer rmax = form.containsKey("rmax") ? Integer.valueOf(form.get("rmax")) : null;
            if (rmin < 1 || rmax != null && rmax < rmin) {
                return null;
            }
            return "&rmin=" + rmin + (rmax != null ? "&rmax=" + rmax : "");
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Clients from version 4.2 on poll for datasets staged from tape. */
    static boolean asyncClient(String version) {
        String[] parts = String.valueOf(version).split("\\.");
        try {
            int major = Integer.parseInt(parts[0]);
            return major > 4 || major == 4 && parts.length > 1 && Integer.parseInt(parts[1]) >= 2;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    String dataUrl(String query) {
        return origin() + DATA_PATH + "?" + query;
    }

    String sessionUser(String sessionKey) {
        Session session = sessions.get(sessionKey);
        return session != null && session.expires().isAfter(LocalDateTime.now()) ? session.user() : null;
    }

    /** The user named by p1 and p2, if the users file holds that user with that password. */
    String credentialsUser(Map<String, String> form) throws IOException {
        String user = decrypt(form.get("p1"));
        String password = decrypt(form.get("p2"));
        if (user == null || password == null) {
            return null;
        }
        for (String line : Files.readAllLines(usersFile)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 2 && fields[0].equals(user) && fields[1].equals(password)) {
                return user;
            }
        }
        return null;
    }

    /** Reverses SimpleEncrypter.encrypt: hex digits, XOR with the shared key. */
    static String decrypt(String hex) {
        try {
            byte[] data = HexFormat.of().parseHex(hex);
            for (int i = 0; i < data.length; i++) {
                data[i] ^= KEY[i % KEY.length];
            }
            return new String(data, StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Every answer is HTTP 200; the outcome travels in the headers x-cera-rc and x-cera-message. */
    void serve(String path, Servlet servlet) {
        http.createContext(path, exchange -> {
            Answer answer;
            try {
                answer = servlet.answer(exchange, form(exchange));
            } catch (Exception e) {
                answer = new Answer(RC_FAILED, "Bad request: " + e, null);
            }
            exchange.getResponseHeaders().set("x-cera-rc", String.valueOf(answer.rc()));
            if (answer.message() != null) {
                exchange.getResponseHeaders().set("x-cera-message", answer.message().replaceAll("\\s+", " "));
            }
            byte[] body = answer.body() == null ? new byte[0] : answer.body().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
