/*
 * Stand-in for the app's back-end servers under ixvirio.com, which can't be had here: one HTTPS
 * server on 127.0.0.1:443 with the certificate in stubs/server.p12 (runs and tests reach it by
 * the names in stubs/hosts and trust it through stubs/truststore.p12). It serves the profile feed
 * and database downloads from stubs/profiles.tsv, the provider and account requests of
 * DSServerRequest from stubs/providers.tsv, its venue data from the uploads made before (kept in
 * memory), and the calls of the engine stand-in: their answers come from what each device did
 * before (its account, logins and location reports, kept in memory) and from
 * stubs/logins.properties (login answers and messages).
 */
package com.ixvirio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendStub {
    private static BackendStub sRunning = null;

    private final String dir;
    private final List<String[]> profiles = new ArrayList<String[]>();
    private final List<String[]> providers = new ArrayList<String[]>();
    private final Properties logins = new Properties();

    /** Every request the stub was sent, as path?query. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Accounts: provId to user name. */
    public final Map<Integer, String> credentials = Collections.synchronizedMap(new LinkedHashMap<Integer, String>());
    public final Set<String> acceptedTerms = Collections.synchronizedSet(new HashSet<String>());
    /** Accounts: key to secret; each device's account and the devices added to theirs. */
    private final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
    private final Map<String, String> deviceAccount = new ConcurrentHashMap<String, String>();
    private final Set<String> addedDevices = ConcurrentHashMap.newKeySet();
    /** Per device: the network it is logged in at, its logins, easy-wifi networks on; every location report. */
    private final Map<String, String> loggedIn = new ConcurrentHashMap<String, String>();
    private final List<Map<String, Object>> loginHistory = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    private final Set<String> easyWifiDevices = ConcurrentHashMap.newKeySet();
    private final List<Map<String, Object>> locations = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    /** Each venue's uploads as they were sent, by bssid and venue id. */
    private final Map<String, List<Map<String, String>>> venueUploads = new ConcurrentHashMap<String, List<Map<String, String>>>();

    private BackendStub(String dir) throws Exception {
        this.dir = dir;
        read("profiles.tsv", profiles);
        read("providers.tsv", providers);
        try (FileInputStream in = new FileInputStream(dir + "/logins.properties")) {
            logins.load(in);
        }
    }

    private void read(String file, List<String[]> rows) throws Exception {
        for (String line : Files.readAllLines(Paths.get(dir, file), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                rows.add(line.split("\t", -1));
            }
        }
    }

    /** Starts the stub once per process, from the stubs folder. */
    public static synchronized BackendStub start() throws Exception {
        if (sRunning == null) {
            String dir = Paths.get(System.getProperty("javax.net.ssl.trustStore", "stubs/truststore.p12"))
                    .toAbsolutePath().getParent().toString();
            BackendStub stub = new BackendStub(dir);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(dir + "/server.p12")) {
                ks.load(in, "stubpass".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, "stubpass".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", stub::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            sRunning = stub;
        }
        return sRunning;
    }

    private static Map<String, String> query(HttpExchange ex) throws Exception {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    // a list comes as the same name once an item: its items are joined with commas
                    q.merge(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"), (a, b) -> a + "," + b);
                }
            }
        }
        return q;
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            requests.add(path + "?" + ex.getRequestURI().getRawQuery());
            Map<String, String> q = query(ex);
            String host = ex.getRequestHeaders().getFirst("Host");
            String body;
            if (path.equals("/profile")) {
                body = profileFeed(q);
            } else if (path.startsWith("/db/")) {
                body = database(path.endsWith("external"), q.get("id"));
            } else if (path.startsWith("/engine/")) {
                body = engine(path.substring("/engine/".length()), q);
            } else if (path.equals("/providerList")) {
                String wanted = q.getOrDefault("query", "").toLowerCase();
                List<String[]> found = new ArrayList<String[]>();
                for (String[] p : providers) {
                    if (p[2].toLowerCase().contains(wanted)) {
                        found.add(p);
                    }
                }
                body = json(found);
            } else if (path.equals("/credentialList")) {
                List<String[]> found = new ArrayList<String[]>();
                for (String[] p : providers) {
                    if (credentials.containsKey(Integer.parseInt(p[0]))) {
                        found.add(p);
                    }
                }
                body = json(found);
            } else if (path.equals("/history")) {
                List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> login : new ArrayList<Map<String, Object>>(loginHistory)) {
                    if (login.get("uuid").equals(q.get("uuid"))) {
                        mine.add(login);
                    }
                }
                body = jsonValue(mine);
            } else if (path.equals("/locationSearch")) {
                body = jsonValue(locationSearch(q));
            } else if (path.equals("/metaData")) {
                List<Map<String, String>> uploads = venueUploads.get(q.get("bssid") + "/" + q.get("venue"));
                body = uploads == null ? null : jsonValue(venue(uploads));
            } else if (path.equals("/metaDataUpload")) {
                int rating = Integer.parseInt(q.getOrDefault("rating", "0"));
                if (rating < 1 || rating > 5) {
                    reply(ex, 400, "rating outside 1..5");
                    return;
                }
                List<Map<String, String>> uploads = venueUploads.computeIfAbsent(q.get("bssid") + "/" + q.get("venue"),
                        k -> Collections.synchronizedList(new ArrayList<Map<String, String>>()));
                uploads.add(q);
                body = String.valueOf(venue(uploads).get("rating"));
            } else if (path.equals("/terms")) {
                body = "<html><body><p>Terms of the hotspot at " + host + "</p></body></html>";
            } else {
                body = null;
            }
            reply(ex, body == null ? 404 : 200, body == null ? "" : body);
        } catch (Exception e) {
            try {
                reply(ex, 500, e.toString());
            } catch (Exception ignored) {
            }
        }
    }

    private static void reply(HttpExchange ex, int status, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (status == 204 || bytes.length == 0) {
            ex.sendResponseHeaders(status == 200 ? 204 : status, -1);
        } else {
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    /** The profiles after the start id, paged by max, counted with max=0, filtered by kind. */
    private String profileFeed(Map<String, String> q) {
        int start = Integer.parseInt(q.getOrDefault("start", "0"));
        int max = Integer.parseInt(q.getOrDefault("max", "0"));
        String kind = "1".equals(q.get("personal")) ? "personal" : "1".equals(q.get("dsnet")) ? "dsnet" : null;
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < profiles.size(); i++) {
            if (i + 1 > start && (kind == null || kind.equals(profiles.get(i)[5]))) {
                ids.add(i);
            }
        }
        StringBuilder adds = new StringBuilder();
        int last = start;
        for (int n = 0; n < Math.min(max, ids.size()); n++) {
            String[] p = profiles.get(ids.get(n));
            adds.append("<add ssid=\"").append(esc(p[0])).append("\" priority=\"").append(p[1])
                    .append("\" cpid=\"").append(p[2]).append('"');
            if (!p[3].isEmpty()) {
                adds.append(" psk=\"").append(esc(p[3])).append('"');
            }
            if (!p[4].isEmpty()) {
                adds.append(" wep=\"").append(esc(p[4])).append('"');
            }
            adds.append("/>");
            last = ids.get(n) + 1;
        }
        return "<?xml version=\"1.0\"?><profile count=\"" + Math.min(max, ids.size()) + "\" total=\""
                + ids.size() + "\" id=\"" + last + "\">" + adds + "</profile>";
    }

    /**
     * A dump of the whole profile database when it is newer than the database version the app has;
     * the version is the number of profiles, and the feed goes on after the last of them.
     */
    private String database(boolean external, String id) {
        if (id != null && Integer.parseInt(id) >= profiles.size()) {
            return "";
        }
        StringBuilder dump = new StringBuilder("update-id\t" + profiles.size() + "\ndb-version\t" + profiles.size() + "\n");
        if (external) {
            dump.append("cpid\t1000\n");
        }
        for (String[] p : profiles) {
            dump.append(p[0]).append('\t').append(p[1]).append("\t").append(p[0].contains("%") ? 1 : 0)
                    .append('\t').append(p[3]).append('\t').append(p[4]).append('\t').append(p[2]).append('\n');
        }
        return dump.toString();
    }

    /** The reported locations inside the box latll..latur, lonll..lonur, page by page (the first is 0). */
    private List<Map<String, Object>> locationSearch(Map<String, String> q) {
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> l : new ArrayList<Map<String, Object>>(locations)) {
            double lat = (Double) l.get("lat");
            double lon = (Double) l.get("lon");
            if (lat >= Double.parseDouble(q.get("latll")) && lat <= Double.parseDouble(q.get("latur"))
                    && lon >= Double.parseDouble(q.get("lonll")) && lon <= Double.parseDouble(q.get("lonur"))) {
                found.add(l);
            }
        }
        int size = Integer.parseInt(q.getOrDefault("pagesize", "0"));
        int from = size > 0 ? Math.min(found.size(), size * Integer.parseInt(q.getOrDefault("page", "0"))) : 0;
        return found.subList(from, size > 0 ? Math.min(found.size(), from + size) : found.size());
    }

    /** What a venue's uploads tell: the last name and location given, the average rating, all tags and comments. */
    private static Map<String, Object> venue(List<Map<String, String>> uploads) {
        Map<String, Object> venue = new LinkedHashMap<String, Object>();
        List<String> tags = new ArrayList<String>();
        List<String> comments = new ArrayList<String>();
        int sum = 0;
        for (Map<String, String> u : new ArrayList<Map<String, String>>(uploads)) {
            for (String field : new String[] {"name", "location"}) {
                if (u.get(field) != null) {
                    venue.put(field, u.get(field));
                }
            }
            sum += Integer.parseInt(u.get("rating"));
            for (String tag : u.getOrDefault("tags", "").split(",")) {
                if (!tag.isEmpty() && !tags.contains(tag)) {
                    tags.add(tag);
                }
            }
            if (!u.getOrDefault("comment", "").isEmpty()) {
                comments.add(u.get("comment"));
            }
        }
        venue.put("rating", (double) sum / uploads.size());
        venue.put("ratings", uploads.size());
        venue.put("tags", tags);
        venue.put("comments", comments);
        return venue;
    }

    private static String jsonValue(Object value) {
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                out.append(out.length() > 1 ? "," : "").append(jsonValue(e.getKey())).append(':').append(jsonValue(e.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                out.append(out.length() > 1 ? "," : "").append(jsonValue(item));
            }
            return out.append(']').toString();
        }
        return value instanceof Number ? value.toString() : "\"" + String.valueOf(value).replace("\"", "\\\"") + "\"";
    }

    private static String json(List<String[]> rows) {
        StringBuilder out = new StringBuilder("[");
        String[] names = {"provId", "authType", "name", "description", "type", "help", "usernameLabel",
                "tncLabel", "tncUrl"};
        for (String[] p : rows) {
            out.append(out.length() > 1 ? "," : "").append('{');
            for (int i = 0; i < names.length; i++) {
                out.append(i > 0 ? "," : "").append('"').append(names[i]).append("\":");
                out.append(i < 2 ? p[i] : "\"" + p[i].replace("\"", "\\\"") + "\"");
            }
            out.append('}');
        }
        return out.append(']').toString();
    }

    /** The network's profile row: its hex SSID, or a wildcard ('%' at the end) that it starts with. */
    private String[] profileOf(String ssid) {
        for (String[] p : profiles) {
            if (p[0].equals(ssid) || (p[0].endsWith("%") && ssid.startsWith(p[0].substring(0, p[0].length() - 1)))) {
                return p;
            }
        }
        return null;
    }

    private String[] provider(String cpid) {
        for (String[] p : providers) {
            if (p[0].equals(cpid)) {
                return p;
            }
        }
        return null;
    }

    /** The terms label and address of the network's provider, null when no profile's provider has them. */
    private String terms(String ssid) {
        String[] profile = profileOf(ssid);
        String[] provider = profile == null ? null : provider(profile[2]);
        return provider == null ? null : provider[7] + "\u0001" + provider[8];
    }

    private String loginAnswer(String ssid) {
        return acceptedTerms.contains(ssid) ? "success" : logins.getProperty(ssid, "none");
    }

    private static String ok(boolean done) {
        return done ? "ok" : "error";
    }

    /** The engine stand-in's calls, answered from the request, the data files and each device's state. */
    private String engine(String op, Map<String, String> q) {
        String uuid = q.get("uuid");
        String ssid = q.getOrDefault("ssid", "");
        String account = deviceAccount.get(uuid);
        switch (op) {
            case "login": {
                String answer = loginAnswer(ssid);
                if (answer.equals("success") || answer.equals("none")) {
                    loggedIn.put(uuid, ssid);
                    Map<String, Object> login = new LinkedHashMap<String, Object>();
                    login.put("uuid", uuid);
                    login.put("ssid", ssid);
                    login.put("bssid", q.get("bssid"));
                    login.put("time", System.currentTimeMillis());
                    loginHistory.add(login);
                }
                return answer;
            }
            case "logout":
                return ok(loggedIn.remove(uuid, ssid));
            case "alive":
                // Off Wi-Fi the device is online over the mobile network; a hotspot that asks for a
                // login lets no traffic through before it.
                return ok(ssid.isEmpty() || ssid.equals(loggedIn.get(uuid)) || loginAnswer(ssid).equals("none"));
            case "tc":
                return terms(ssid);
            case "accepttc": {
                // only terms that tc gives can be accepted
                boolean known = terms(ssid) != null;
                if (known) {
                    acceptedTerms.add(ssid);
                }
                return ok(known);
            }
            case "postlogin":
                return logins.getProperty("postlogin." + ssid, "");
            case "message":
                return logins.getProperty("message");
            case "mapbroken":
                return logins.getProperty("mapbroken");
            case "register":
                return addedDevices.contains(uuid) ? "complete" : "unknown";
            case "registration":
            case "config":
                return ok(addedDevices.contains(uuid));
            case "location": {
                Map<String, Object> location = new LinkedHashMap<String, Object>();
                location.put("lat", Double.parseDouble(q.get("lat")));
                location.put("lon", Double.parseDouble(q.get("lon")));
                location.put("ssid", ssid);
                location.put("bssid", q.getOrDefault("bssid", ""));
                location.put("list", q.getOrDefault("list", ""));
                locations.add(location);
                return "ok";
            }
            case "qos":
                return ok(q.getOrDefault("report", "").split(" ").length >= 5);
            case "account/exists": {
                String secret = accounts.get(q.get("key"));
                if (secret != null && secret.equals(q.get("secret"))) {
                    deviceAccount.put(uuid, q.get("key"));
                }
                return secret == null ? "1" : secret.equals(q.get("secret")) ? "0" : "2";
            }
            case "account/create": {
                boolean created = accounts.putIfAbsent(q.get("key"), q.getOrDefault("secret", "")) == null;
                if (created) {
                    deviceAccount.put(uuid, q.get("key"));
                }
                return ok(created);
            }
            case "account/adddevice":
                if (account != null) {
                    addedDevices.add(uuid);
                }
                return ok(account != null);
            case "account/edit":
            case "community/enable":
            case "community/disable":
                return ok(account != null);
            case "easywifi/enable":
                // the cpid of the easy-wifi networks: the one the dsnet profiles have
                for (String[] p : profiles) {
                    if (p[2].equals(q.get("cpid")) && p[5].equals("dsnet")) {
                        easyWifiDevices.add(uuid);
                        return "ok";
                    }
                }
                return "error";
            case "easywifi/disable":
                return ok(easyWifiDevices.remove(uuid));
            case "credential/add":
            case "credential/edit":
                for (String[] p : providers) {
                    if (p[0].equals(q.get("cpid")) && !q.getOrDefault("key", "").isEmpty()) {
                        credentials.put(Integer.parseInt(p[0]), q.get("key"));
                        return "ok";
                    }
                }
                return "error";
            case "credential/delete":
                return credentials.remove(Integer.parseInt(q.get("cpid"))) != null ? "ok" : "error";
            default:
                return null;
        }
    }
}
