/*
 * Stand-in for the app's backends, which cannot be reached here: the main API (brand search and
 * view, reminders, diaries, feedback, ratings, audits, share preview and e-mail sends, PDF
 * fill-in, files), the device sync used by com.dalroto.push.DeviceService, the clinical
 * questionnaire services (portal/ and diary/), the photo portal and photo API, and the Walgreens
 * landing. It listens on 127.0.0.1 (port: system property stubserver.port, default 8765), answers
 * from the brands and services described in its data directory (system property stubserver.data,
 * default stubs/stubserver/data), keeps what is posted in memory, and shows recorded posts at
 * GET /_recorded/<kind>. Absolute URLs it hands out are http://127.0.0.1:<port>/... ({BASE}
 * in the data). Start it with: java -cp target/classes stubserver.StubServer
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    private static HttpServer server;
    private static String base;
    private static final Object STATE = new Object();
    /**
     * Cut to whole seconds, as HTTP dates carry none; every served file and page reports this one
     * Last-Modified, so none ever looks changed while the server runs.
     */
    private static final long STARTED = System.currentTimeMillis() / 1000 * 1000;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s,;]+@[^@\\s,;]+\\.[^@\\s,;]+");

    private static final Map<Long, Map<String, Object>> brands = new TreeMap<>();
    private static final Map<Long, Object[]> contents = new HashMap<>(); // id -> {brand, lang, content}
    private static Map<String, Object> services;
    private static final Map<String, String> pages = new HashMap<>();
    private static final Set<String> fileNames = new HashSet<>();
    private static final Map<String, byte[]> fileCache = new HashMap<>();
    private static final Map<String, List<Object>> recorded = new HashMap<>();
    private static final Map<String, Map<String, Object>> devices = new HashMap<>();
    private static final Map<String, Map<String, Object>> patients = new HashMap<>();
    private static final List<Map<String, Object>> photoUsers = new ArrayList<>();
    private static final List<Map<String, Object>> photos = new ArrayList<>();
    private static final Map<String, Map<String, Object>> photoTokens = new HashMap<>();
    private static final Set<String> walgreensTokens = new HashSet<>();
    private static long counter = 1000;

    public static void main(String[] args) throws IOException, InterruptedException {
        start();
        System.out.println("StubServer listening on " + base);
        Thread.currentThread().join(); // the server's threads are daemons
    }

    /** Starts the server in this process unless it runs already; a port held by another instance is left to it. */
    public static synchronized void startIfNotRunning() {
        if (server != null) return;
        try {
            start();
        } catch (BindException e) {
            // another instance serves the port
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static synchronized void start() throws IOException {
        int port = Integer.getInteger("stubserver.port", 8765);
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + s.getAddress().getPort() + "/";
        try {
            load(new File(System.getProperty("stubserver.data", "stubs/stubserver/data")));
        } catch (IOException | RuntimeException e) {
            s.stop(0);
            throw e;
        }
        s.createContext("/", StubServer::handle);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        }));
        Thread starter = new Thread(s::start); // started from a daemon thread, its dispatcher thread is a daemon too
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = s;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("{BASE}", base);
    }

    private static void load(File dir) throws IOException {
        Pattern files = Pattern.compile(Pattern.quote(base + "files/") + "([A-Za-z0-9._-]+)");
        StringBuilder all = new StringBuilder();
        File[] list = new File(dir, "brands").listFiles((d, n) -> n.endsWith(".json"));
        if (list == null) throw new IOException("no brand data in " + dir.getAbsolutePath());
        for (File f : list) {
            String text = read(f);
            all.append(text);
            Map<String, Object> b = Json.obj(Json.parse(text));
            long id = num(b.get("id"));
            brands.put(id, b);
            int li = 0;
            for (Map.Entry<String, Object> l : langs(b).entrySet()) {
                List<Object> cs = Json.list(Json.obj(l.getValue()).get("contents"));
                for (int k = 0; k < cs.size(); k++) contents.put(contentId(id, li, k), new Object[]{b, l.getKey(), cs.get(k)});
                li++;
            }
        }
        String text = read(new File(dir, "services.json"));
        all.append(text);
        services = Json.obj(Json.parse(text));
        File[] pageFiles = new File(dir, "pages").listFiles();
        for (File f : pageFiles == null ? new File[0] : pageFiles) {
            pages.put(f.getName(), read(f));
            all.append(pages.get(f.getName()));
        }
        Matcher m = files.matcher(all);
        while (m.find()) fileNames.add(m.group(1));
        for (Object o : Json.list(services.get("photo_users"))) photoUsers.add(newPhotoUser(Json.obj(o)));
        for (Object o : Json.list(services.get("photos"))) {
            Map<String, Object> p = new LinkedHashMap<>(Json.obj(o));
            // Photo ids are 1-based list positions, and every seeded photo gets the same generated
            // two-colour PNG in place of a real picture.
            p.put("id", (long) photos.size() + 1);
            p.put("image", Media.png(120, 90, 0xd9c2a7, 0x8a6f55));
            photos.add(p);
        }
    }

    // ---------------------------------------------------------------- plumbing

    private static final class Req {
        final HttpExchange ex;
        final String method, path;
        final String[] seg;
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
            String[] raw = path.split("/", -1);
            seg = new String[raw.length];
            for (int k = 0; k < raw.length; k++) seg[k] = decode(raw[k], false);
            body = ex.getRequestBody().readAllBytes();
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** k=v&k=v; plus decides whether '+' means a space (browser and Volley forms) or stays (the app's bodies, Uri-encoded). */
        Map<String, String> form(boolean plus) {
            Map<String, String> f = new LinkedHashMap<>();
            for (String pair : text().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) f.put(decode(pair.substring(0, eq), plus), decode(pair.substring(eq + 1), plus));
            }
            return f;
        }

        String seg(int k) {
            return k < seg.length ? seg[k] : "";
        }
    }

    /** file: a served file, sent with Last-Modified. */
    private record Res(int code, String type, byte[] body, boolean file) {
    }

    private static Res json(int code, Object v) {
        return new Res(code, "application/json; charset=utf-8", Json.write(v).getBytes(StandardCharsets.UTF_8), false);
    }

    private static Res text(int code, String s) {
        return new Res(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), false);
    }

    private static Res html(int code, String s) {
        return new Res(code, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), false);
    }

    private static Res notFound() {
        return text(404, "not found");
    }

    private static void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req r = new Req(ex);
            // One lock serializes every request, so the shared maps and counter need no other
            // guard, and a slow request holds up all the others.
            synchronized (STATE) {
                res = route(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            res = text(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", res.type());
        if (res.file()) {
            ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(STARTED).atZone(ZoneOffset.UTC)));
        }
        // With HttpExchange a length of -1 means no body, while 0 would mean a chunked body of any
        // length.
        ex.sendResponseHeaders(res.code(), res.body().length == 0 ? -1 : res.body().length);
        ex.getResponseBody().write(res.body());
        ex.close();
    }

    private static Res route(Req r) throws Exception {
        String p = r.path, s0 = r.seg(0), s1 = r.seg(1);
        if (s0.equals("_recorded")) return json(200, recorded.getOrDefault(s1, new ArrayList<>()));
        if (s0.equals("i") && s1.equals("s")) return search(p.substring(4));
        if (s0.equals("i") && s1.equals("v")) return viewBrand(r);
        if (s0.equals("i") && Arrays.asList("reminders", "user_reminders", "diaries", "photo_diaries").contains(s1)) return brandPart(s1, brands.get(num(r.seg(2))));
        if (s0.equals("c") && (s1.equals("f") || s1.equals("r"))) return respond(r, s1.equals("f") ? "feedback" : "rating");
        // A content_audit without a fifth path segment is recorded with the fixed action Open.
        if (s0.equals("t") && s1.equals("c")) return record("content_audit", r, mapOf("content_id", r.seg(2), "version", r.seg(3), "action", r.seg.length > 4 ? r.seg(4) : "Open"));
        if (p.startsWith("i/appaudit") || p.startsWith("i/appfeatureaudit") || p.startsWith("c/website_audit")) return record(s1, r, r.form(false));
        if (s0.equals("i") && s1.equals("e")) return preview(r, brands.get(num(r.seg(2))));
        if (p.startsWith("i/send_email") || p.startsWith("i/email_")) return sendEmail(r);
        if (s0.equals("c") && s1.equals("email_pdf")) return emailPdf(r);
        if (s0.equals("i") && s1.equals("fillForm")) return fillForm(r);
        if (s0.equals("assets") || s0.equals("files")) return file(r);
        if (s0.equals("pages") && pages.containsKey(s1)) {
            // Only {USER} is filled in, from the posted username, escaped, or guest when none is
            // posted.
            String user = r.form(true).getOrDefault("username", "guest");
            return new Res(200, "text/html; charset=utf-8", pages.get(s1).replace("{USER}", escape(user)).getBytes(StandardCharsets.UTF_8), true);
        }
        if (s0.equals("d")) return device(r);
        if (s0.equals("portal") || s0.equals("diary")) return clinical(r, s0);
        if (p.equals("photo-portal/i/whitelist")) return json(200, services.get("whitelist"));
        if (p.startsWith("photo-api/api/v1/")) return photoApi(r, p.substring("photo-api/api/v1/".length()));
        if (p.equals("walgreens/api")) return walgreensApi(r);
        if (p.equals("walgreens/landing")) return walgreensLanding(r);
        return notFound();
    }

    private static Res record(String kind, Req r, Map<String, ?> fields) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("path", r.path);
        m.put("method", r.method);
        m.put("uuid", r.header("MHL-UUID"));
        m.put("request_type", r.header("MHL-Request-Type"));
        m.put("time", System.currentTimeMillis() / 1000);
        m.putAll(fields);
        recorded.computeIfAbsent(kind, k -> new ArrayList<>()).add(m);
        // Every recorded kind gets the same plain ok reply, whatever was posted.
        return text(200, "ok");
    }

    // ---------------------------------------------------------------- brands

    private static Map<String, Object> langs(Map<String, Object> b) {
        return Json.obj(b.get("langs"));
    }

    private static long contentId(long brandId, int langIndex, int k) {
        // Ids hold brand, language and position: brand 7, second language, third content gives 700
        // + 50 + 2 + 1 = 753; they stay distinct for at most two languages of up to 50 contents
        // each.
        return brandId * 100 + langIndex * 50 + k + 1;
    }

    private static Map<String, Object> item(Map<String, Object> b) {
        return b.get("item") == null ? new HashMap<>() : Json.obj(b.get("item"));
    }

    private static Map<String, Object> brandByIdOrKeyword(String key) {
        if (key.matches("\\d+")) return brands.get(Long.parseLong(key));
        for (Map<String, Object> b : brands.values()) if (key.equalsIgnoreCase(str(item(b).get("keywords")))) return b;
        return null;
    }

    private static String pickLang(Map<String, Object> b, String lang) {
        // An unknown language falls back to the brand's first one, in the order the data file
        // lists them, since Json reads objects into LinkedHashMap.
        return langs(b).containsKey(lang) ? lang : langs(b).keySet().iterator().next();
    }

    private static String authType(Map<String, Object> b) {
        return b.get("restricted") == null ? "" : str(Json.obj(b.get("restricted")).get("auth"));
    }

    /** Single: a known token; double: a known username and token pair. */
    private static boolean credentialsOk(Map<String, Object> b, Map<String, String> f) {
        if (b.get("restricted") == null) return true;
        for (Object o : Json.list(Json.obj(b.get("restricted")).get("credentials"))) {
            Map<String, Object> c = Json.obj(o);
            // single needs only a matching token; double needs token and username from the same
            // credentials entry.
            if (c.get("token").equals(f.get("token")) && (authType(b).equals("single") || c.get("username").equals(f.get("username")))) return true;
        }
        return false;
    }

    private static final List<String> JSON_BOOLEANS = Arrays.asList("save_login", "pre_content_persist", "time_released_pinned");

    /** Copies b's entries over the defaults, flags given as JSON booleans becoming the strings the app parses. */
    private static Map<String, Object> overlay(Map<String, Object> defaults, Map<String, Object> data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object v = e.getValue();
            defaults.put(e.getKey(), v instanceof Boolean && !JSON_BOOLEANS.contains(e.getKey()) ? v.toString() : v);
        }
        return defaults;
    }

    private static Map<String, Object> summary(Map<String, Object> b) {
        Map<String, Object> it = item(b), en = Json.obj(langs(b).get(pickLang(b, "en")));
        return mapOf("authentication_type", authType(b), "id", b.get("id"), "name_en", en.get("name"), "title_en", en.get("title"),
                "type", it.getOrDefault("type", "patients"), "restricted", String.valueOf(b.get("restricted") != null),
                "listed", String.valueOf(it.getOrDefault("listed", true)), "offline_access", String.valueOf(it.getOrDefault("offline_access", true)),
                "share_email", String.valueOf(it.getOrDefault("share_email", true)), "share_text", String.valueOf(it.getOrDefault("share_text", true)),
                "share_twitter", String.valueOf(it.getOrDefault("share_twitter", true)), "keywords", it.getOrDefault("keywords", ""),
                "search_terms", it.getOrDefault("search_terms", ""), "created", b.get("created"), "modified", b.get("modified"));
    }

    private static Map<String, Object> brandJson(Map<String, Object> b, String lang) { // only sent after the credentials were checked
        long id = num(b.get("id"));
        Map<String, Object> it = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : langs(b).entrySet()) {
            Map<String, Object> l = Json.obj(e.getValue());
            for (String k : new String[]{"name", "title", "load_alert_text", "notes", "timed_release_image_url"}) it.put(k + "_" + e.getKey(), l.get(k));
        }
        overlay(it, mapOf("country", "us", "type", "patients", "restricted", b.get("restricted") != null ? "1" : "0",
                "listed", "true", "offline_access", "true", "share_email", "true", "share_blind_email", "true", "share_text", "true",
                "share_twitter", "true", "timed_release", "false", "show_load_alert_every_load", "false", "reminders_tied_to_timed_release", "false",
                "diary_notifications_enabled", "true", "keywords", "", "search_terms", "", "save_login", false, "created", b.get("created"),
                "modified", b.get("modified"), "diary_intro_text", "", "isi_en", "", "pre_content_url", null, "pre_content_type", null,
                "pre_content_persist", false));
        overlay(it, item(b));
        if (b.get("schedule") != null) {
            it.put("is_clinical_flag", "true");
            it.put("clinical_text_input", base + "portal/schedule/" + id);
        }
        List<Object> cs = new ArrayList<>();
        int li = new ArrayList<>(langs(b).keySet()).indexOf(lang);
        List<Object> data = Json.list(Json.obj(langs(b).get(lang)).get("contents"));
        for (int k = 0; k < data.size(); k++) {
            Map<String, Object> c = Json.obj(data.get(k));
            Map<String, Object> out = mapOf("id", contentId(id, li, k), "label", "", "description", "", "content", "", "language_code", lang,
                    "content_type", "text", "item_id", id, "sort_number", (long) k + 1, "icon", "info", "notes", "", "action_label", "",
                    "action_url", "", "additional_url", "", "version", 1L, "created", b.get("created"), "modified", b.get("modified"),
                    "pdf_email_addresses", null, "search_placeholder_text", "", "pdf_page", null, "time_shown_after", null);
            for (String f : new String[]{"feedback", "ratings", "action", "lock_box", "is_default", "archived", "more_information", "save_to_images",
                    "first_load_highlight", "is_copay", "is_discount", "is_form", "share_blind_email", "share_twitter", "share_email", "share_text", "pass_credentials"}) {
                out.put(f, "false");
            }
            overlay(out, c);
            if (c.containsKey("locations")) out.put("content", Json.write(out.remove("locations")));
            cs.add(out);
        }
        return mapOf("id", id, "status", "active", "language_code", lang, "supported_languages", String.join(",", langs(b).keySet()),
                "authentication_type", authType(b), "item", it, "contents", cs);
    }

    private static Res viewBrand(Req r) {
        Map<String, Object> b = brandByIdOrKeyword(r.seg(2));
        if (b == null) return notFound();
        String lang = pickLang(b, r.seg(3));
        Map<String, String> f = r.form(false);
        if (!credentialsOk(b, f)) {
            return json(200, mapOf("id", b.get("id"), "status", "restricted", "language_code", lang,
                    "supported_languages", String.join(",", langs(b).keySet()), "authentication_type", authType(b)));
        }
        String uuid = r.header("MHL-UUID");
        // Marks when this device last received the brand; the device item listing compares that
        // time with the brand's modified date.
        if (uuid != null) Json.obj(deviceOf(uuid).get("synced")).put(String.valueOf(b.get("id")), System.currentTimeMillis());
        return json(200, brandJson(b, lang));
    }

    /** Brands reached from b through mhl://i/v/ links, b excluded. */
    private static Set<Long> linked(Map<String, Object> b, Set<Long> seen) {
        for (Object l : langs(b).values()) {
            for (Object c : Json.list(Json.obj(l).get("contents"))) {
                Matcher m = Pattern.compile("^mhl://i/v/(\\d+)").matcher(str(Json.obj(c).get("content")));
                if (m.find() && brands.containsKey(Long.parseLong(m.group(1))) && seen.add(Long.parseLong(m.group(1)))) {
                    linked(brands.get(Long.parseLong(m.group(1))), seen);
                }
            }
        }
        return seen;
    }

    /** Every word of the term must occur in a name, title, keyword or search term; "term:contentId" searches the brands linked from that content's brand. */
    private static Res search(String raw) {
        String term = decode(raw, false);
        Set<Long> scope = null;
        Matcher m = Pattern.compile("^(.*):(\\d+)$").matcher(term);
        if (m.matches()) {
            term = m.group(1);
            Object[] c = contents.get(Long.parseLong(m.group(2)));
            if (c != null) scope = linked(Json.obj(c[0]), new HashSet<>());
        }
        List<Object> out = new ArrayList<>();
        String[] words = term.toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (Map<String, Object> b : brands.values()) {
            // Unscoped searches skip brands whose item says listed false; a scoped search keeps
            // every linked brand, listed or not.
            if (scope == null ? "false".equals(String.valueOf(item(b).get("listed"))) : !scope.contains(num(b.get("id")))) continue;
            StringBuilder hay = new StringBuilder(str(item(b).get("keywords")) + " " + str(item(b).get("search_terms")));
            for (Object l : langs(b).values()) hay.append(' ').append(Json.obj(l).get("name")).append(' ').append(Json.obj(l).get("title"));
            // A blank term leaves words[0] empty, so it matches no brand.
            boolean all = !words[0].isEmpty();
            for (String w : words) all &= hay.toString().toLowerCase(Locale.ROOT).contains(w);
            if (all) out.add(summary(b));
        }
        return json(200, out);
    }

    private static Res brandPart(String part, Map<String, Object> b) {
        if (b == null || b.get(part) == null) return notFound();
        Object v = b.get(part);
        if (part.equals("user_reminders")) {
            Map<String, Object> doses = new LinkedHashMap<>();
            for (Map.Entry<Long, Object[]> e : contents.entrySet()) {
                if (e.getValue()[0] == b && "user_reminder".equals(Json.obj(e.getValue()[2]).get("content_type"))) doses.put(e.getKey().toString(), Json.obj(v).get("doses"));
            }
            return json(200, mapOf("drugTypes", Json.obj(v).get("drugTypes"), "doses", doses));
        }
        return json(200, part.equals("diaries") ? mapOf("diaries", v) : part.equals("photo_diaries") ? mapOf("photoDiaries", v) : v);
    }

    private static Res respond(Req r, String kind) {
        if (!contents.containsKey(num(r.seg(2)))) return notFound();
        Map<String, Object> f = new LinkedHashMap<>(r.form(false));
        f.put("content_id", num(r.seg(2)));
        f.put("version", num(r.seg(3)));
        if (f.containsKey("rating")) {
            try {
                // A comma is taken as the decimal point: 4,5 is recorded as 4.5.
                f.put("rating_value", Double.valueOf(f.get("rating").toString().replace(',', '.')));
            } catch (NumberFormatException e) {
                return text(400, "rating is not a number");
            }
        }
        return record(kind, r, f);
    }

    private static Res preview(Req r, Map<String, Object> b) {
        if (b == null) return notFound();
        if (!credentialsOk(b, r.form(false))) return html(403, "<p>This item is restricted.</p>");
        String al = r.header("Accept-Language");
        // Only the first two characters of Accept-Language count: fr-CA,fr gives fr.
        Map<String, Object> br = brandJson(b, pickLang(b, al == null ? "" : al.substring(0, Math.min(2, al.length()))));
        Map<String, Object> it = Json.obj(br.get("item"));
        String lang = str(br.get("language_code"));
        StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>" + escape(str(it.get("name_" + lang))) + "</title></head><body>");
        h.append("<img src=\"").append(base).append("assets/").append(b.get("id")).append(lang.equals("en") ? "/bbanner.png" : "/bbanner_" + lang + ".png").append("\" width=\"100%\">");
        h.append("<h1>").append(escape(str(it.get("name_" + lang)))).append("</h1><h2>").append(escape(str(it.get("title_" + lang)))).append("</h2><ul>");
        for (Object o : Json.list(br.get("contents"))) {
            Map<String, Object> c = Json.obj(o);
            h.append("<li><b>").append(escape(str(c.get("label")))).append("</b> ").append(escape(str(c.get("description")))).append("</li>");
        }
        h.append("</ul>").append(it.get("isi_en")).append("<p>Open it in the app with the code <b>").append(escape(str(it.get("keywords")))).append("</b>.</p></body></html>");
        return html(200, h.toString());
    }

    // ---------------------------------------------------------------- e-mail, PDF

    private static int base64Size(String v) {
        try {
            return v == null ? 0 : Base64.getMimeDecoder().decode(v).length;
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    private static String checkAddresses(String list) {
        if (list == null || list.trim().isEmpty()) return "error: the recipient address is missing";
        for (String a : list.split("[,;]")) if (!EMAIL.matcher(a.trim()).matches()) return "error: '" + a.trim() + "' is not an e-mail address";
        return null;
    }

    private static Res sendEmail(Req r) {
        Map<String, String> f = r.form(false);
        String brandId = r.seg(1).equals("send_email") ? f.get("brand_id") : r.seg(2);
        String error = checkAddresses(f.get("to"));
        if (error == null && (f.get("subject") == null || f.get("subject").trim().isEmpty())) error = "error: the subject is missing";
        if (error == null && (brandId == null || !brands.containsKey(num(brandId)))) error = "error: unknown brand";
        if (error == null && !credentialsOk(brands.get(num(brandId)), f)) error = "error: this item is restricted";
        if (error != null) return text(200, error);
        Map<String, Object> m = new LinkedHashMap<>(f);
        m.remove("image");
        m.remove("pdf");
        m.put("image_bytes", base64Size(f.get("image")));
        m.put("pdf_bytes", base64Size(f.get("pdf")));
        // Nothing is mailed: the message is only recorded, with the image and pdf fields reduced
        // to their decoded sizes, although the reply says done.
        record("email", r, m);
        return text(200, "done");
    }

    private static Res emailPdf(Req r) {
        Object[] c = contents.get(num(r.seg(2)));
        if (c == null) return notFound();
        Map<String, String> f = r.form(false);
        if (base64Size(f.get("pdf")) == 0) return text(200, "No PDF was received.");
        List<String> to = new ArrayList<>();
        for (Object a : new Object[]{Json.obj(c[2]).get("pdf_email_addresses"), f.get("cc_email_addresses")}) {
            if (a != null && !a.toString().trim().isEmpty()) to.add(a.toString().trim());
        }
        // Recipients are the content's pdf_email_addresses plus the posted cc_email_addresses;
        // every address among them must match EMAIL.
        if (to.isEmpty() || checkAddresses(String.join(",", to)) != null) return text(200, "No valid recipient address for this PDF.");
        Map<String, Object> m = mapOf("content_id", num(r.seg(2)), "to", String.join(",", to), "username", f.get("username"), "pdf_bytes", base64Size(f.get("pdf")));
        // Recorded only; no mail leaves this server, although the reply says the PDF was sent.
        record("email_pdf", r, m);
        return text(200, "The PDF was sent to " + String.join(", ", to) + ".");
    }

    private static Res fillForm(Req r) {
        Map<String, Object> b = brands.get(num(r.seg(2)));
        if (b == null) return notFound();
        if (r.method.equals("GET")) { // the form page the PDF reader shows; it hands the answers to window.PDFFormSubmitter
            // The same three fields are offered for every brand and content, and the language
            // segment is not used on GET.
            return html(200, "<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body><form onsubmit=\"PDFFormSubmitter.submitForm(JSON.stringify({name:this.name.value,"
                    + "date_of_birth:this.dob.value,signature:this.sig.value}),'" + escape(r.seg(2)) + "','" + escape(r.seg(4)) + "');return false\"><p><label>Name<br><input name=\"name\"></label></p>"
                    + "<p><label>Date of birth<br><input name=\"dob\"></label></p><p><label>Signature<br><input name=\"sig\"></label></p><p><button type=\"submit\">Submit</button></p></form></body></html>");
        }
        String json = r.form(true).get("formJSON");
        if (json == null) return text(400, "formJSON is missing");
        Object form = Json.parse(json);
        List<String> lines = new ArrayList<>();
        if (form instanceof Map) for (Map.Entry<String, Object> e : Json.obj(form).entrySet()) lines.add(e.getKey() + ": " + Json.write(e.getValue()).replaceAll("^\"|\"$", ""));
        else if (form instanceof List) for (Object o : Json.list(form)) lines.add(Json.write(o));
        else lines.add(String.valueOf(form));
        Object[] c = contents.get(num(r.seg(4)));
        String name = str(Json.obj(langs(b).get(pickLang(b, r.seg(3)))).get("name"));
        record("fill_form", r, mapOf("brand_id", num(r.seg(2)), "language", r.seg(3), "content_id", num(r.seg(4)), "form", form));
        // The reply is a newly drawn PDF listing the answers under the brand name and content
        // label; no stored form is filled in.
        return new Res(200, "application/pdf", Media.pdf(name + (c == null ? "" : " - " + Json.obj(c[2]).get("label")), lines), false);
    }

    // ---------------------------------------------------------------- files

    private static Res file(Req r) {
        String key = r.path;
        byte[] bytes = fileCache.get(key);
        if (bytes == null) {
            String name = r.seg(r.seg.length - 1);
            Map<String, Object> b = brands.get(num(r.seg(1)));
            Matcher m = Pattern.compile("bbanner(?:_([a-z]+))?\\.png").matcher(name);
            if (r.seg(0).equals("assets") && r.seg.length == 3 && b != null && m.matches() && langs(b).containsKey(m.group(1) == null ? "en" : m.group(1))) {
                int color = Integer.parseInt(str(b.get("color")).substring(1), 16);
                // Banners are generated: the brand colour over white for English, over a second
                // fixed colour for other languages.
                bytes = Media.png(640, 160, color, m.group(1) == null ? 0xffffff : 0xf2e6c9);
            } else if (r.seg(0).equals("files") && r.seg.length == 2 && fileNames.contains(name)) {
                // Files are generated rather than stored: a PDF of the document's lines or its
                // name, 40 silent frames for audio and video, and a square PNG whose colour comes
                // from the name.
                Object doc = Json.obj(services.get("documents")).get(name);
                if (name.endsWith(".pdf")) bytes = Media.pdf(name, doc == null ? Arrays.asList("Document " + name) : strings(doc));
                else if (name.endsWith(".mp3")) bytes = Media.mp3(40);
                else if (name.endsWith(".mp4")) bytes = Media.mp4(40);
                else if (name.endsWith(".png")) bytes = Media.png(160, 160, name.hashCode() & 0x7f7f7f, 0xffffff);
            }
            if (bytes == null) return notFound();
            // Cached by path, so repeated requests get identical bytes for the whole run.
            fileCache.put(key, bytes);
        }
        String type = key.endsWith(".pdf") ? "application/pdf" : key.endsWith(".mp3") ? "audio/mpeg" : key.endsWith(".mp4") ? "video/mp4" : "image/png";
        return new Res(200, type, bytes, true);
    }

    // ---------------------------------------------------------------- device sync

    private static Map<String, Object> deviceOf(String uuid) {
        return devices.computeIfAbsent(uuid, u -> mapOf("recents", new ArrayList<>(), "bookmarks", new ArrayList<>(), "reminders", new ArrayList<>(),
                "lockbox", new LinkedHashMap<String, Object>(), "synced", new HashMap<String, Object>(), "next", 1L));
    }

    private static Res device(Req r) throws ParseException {
        String uuid = r.header("MHL-UUID");
        if (uuid == null) return text(400, "MHL-UUID header is missing");
        Map<String, Object> d = deviceOf(uuid);
        Map<String, Object> lockbox = Json.obj(d.get("lockbox")), synced = Json.obj(d.get("synced"));
        if (r.path.equals("d/items") && r.method.equals("POST")) {
            String t = r.text().trim(); // a JSON body, or the form field items=<JSON> that DeviceService sends
            Map<String, Object> in = Json.obj(Json.parse(t.startsWith("{") ? t : r.form(false).getOrDefault("items", "{}")));
            for (String k : new String[]{"recents", "bookmarks", "reminders"}) if (in.get(k) != null) d.put(k, in.get(k));
            for (String k : new String[]{"recents", "bookmarks"}) {
                // putIfAbsent keeps an earlier fetch time, so posting the lists again does not
                // reset it; ids not yet fetched are stamped with now.
                for (Object id : Json.list(d.get(k))) synced.putIfAbsent(String.valueOf(id), System.currentTimeMillis());
            }
            List<Object> answer = new ArrayList<>();
            Map<String, Object> kept = new LinkedHashMap<>();
            for (Object o : in.get("lockbox") == null ? new ArrayList<>() : Json.list(in.get("lockbox"))) {
                Map<String, Object> item = Json.obj(o);
                String key = item.get("type") + "/" + item.get("id");
                Object serverId = lockbox.get(key);
                if (serverId == null) {
                    // Server ids come from a per-device counter starting at 1; an item already
                    // known keeps its id.
                    serverId = d.get("next");
                    d.put("next", num(serverId) + 1);
                }
                kept.put(key, serverId);
                answer.add(mapOf("id", item.get("id"), "server_id", serverId));
            }
            // A posted lockbox list replaces the stored one, so items left out of it lose their
            // server ids.
            if (in.get("lockbox") != null) d.put("lockbox", kept);
            return json(200, mapOf("lockbox", answer));
        }
        if (r.path.equals("d/items")) {
            List<Object> updated = new ArrayList<>();
            Set<Object> ids = new HashSet<>(Json.list(d.get("recents")));
            ids.addAll(Json.list(d.get("bookmarks")));
            for (Object id : ids) {
                Map<String, Object> b = brands.get(num(id));
                Object last = synced.get(String.valueOf(id));
                // A brand counts as updated when its modified date is later than the device's last
                // fetch or first sighting of it.
                if (b != null && last != null && parseDate(str(b.get("modified"))) > num(last)) updated.add(id);
            }
            return json(200, mapOf("recents", d.get("recents"), "bookmarks", d.get("bookmarks"), "updated", updated));
        }
        if (r.path.equals("d/lockbox/delete")) {
            String id = r.form(false).get("server_id");
            // Ids are compared as text, since stored server ids are longs and the form gives a
            // string.
            if (id != null && lockbox.values().removeIf(v -> v.toString().equals(id))) {
                record("lockbox_delete", r, mapOf("server_id", num(id)));
                return json(200, mapOf("deleted", num(id)));
            }
        }
        return notFound();
    }

    // ---------------------------------------------------------------- clinical services

    /** One record per patient (siteId and patientUserName), shared by the portal/ and diary/ services. */
    private static Map<String, Object> patient(Object site, Object user) {
        return patients.computeIfAbsent(site + "|" + user, k -> mapOf("startDate", 0L, "answered", new ArrayList<>(), "relapses", new ArrayList<>()));
    }

    /** The form with this form_id in any brand's schedule, or null. */
    private static Map<String, Object> form(String formId) {
        for (Map<String, Object> b : brands.values()) {
            if (b.get("schedule") == null) continue;
            for (Object o : Json.list(Json.obj(b.get("schedule")).get("form_descriptions"))) if (formId.equals(Json.obj(o).get("form_id"))) return Json.obj(o);
        }
        return null;
    }

    private static long answer(Map<String, Object> p, String formId, Object answers) {
        Map<String, Object> f = form(formId);
        // counter also numbers MSDIARY users and prescriber ids, so an id_instance never repeats
        // any of them within a run.
        long now = System.currentTimeMillis() / 1000, instance = ++counter;
        SimpleDateFormat day = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        // A form with fields counts as a diary, any other as web.
        Json.list(p.get("answered")).add(mapOf("id", num(formId), "id_instance", instance, "name", f == null ? "Form " + formId : f.get("form_name"),
                "created", now, "type", f != null && f.get("fields") != null ? "diary" : "web", "startDate", day.format(new Date(num(p.get("startDate")) * 1000)),
                "endDate", day.format(new Date(now * 1000)), "answers", answers));
        return instance;
    }

    private static Res clinical(Req r, String service) {
        long now = System.currentTimeMillis() / 1000;
        if (r.seg(1).equals("timeStamp")) return text(200, String.valueOf(now));
        if (r.seg(1).equals("schedule")) {
            Map<String, Object> b = brands.get(num(r.seg(2)));
            return b == null || b.get("schedule") == null ? notFound() : json(200, b.get("schedule"));
        }
        if (r.seg(1).equals("form")) return webForm(r);
        if (!r.path.equals(service + "/mhl/questionnaire")) return notFound();
        Map<String, Object> in = Json.obj(Json.parse(r.text()));
        String action = str(in.get("action"));
        if (action.equals("createMSDIARYPatient")) {
            // The user name is made up from counter and the patient is enabled at once.
            String user = "MSD" + (++counter);
            patient("MSDIARY", user).put("enabled", true);
            return json(200, mapOf("response", user));
        }
        Map<String, Object> p = patient(in.get("siteId"), in.get("patientUserName"));
        List<Object> answered = Json.list(p.get("answered"));
        switch (action) {
            case "getAnsweredQuestionnaires": {
                List<Object> list = new ArrayList<>();
                for (Object o : answered) {
                    Map<String, Object> a = new LinkedHashMap<>(Json.obj(o));
                    a.remove("answers");
                    list.add(a);
                }
                return json(200, mapOf("answeredQuestionnaires", list, "time_stamp", now));
            }
            case "studyStartDate":
                // A startDate of -1 or none keeps the stored date, except that the first such
                // call, while it is still 0, sets it to now.
                if (in.get("startDate") != null && num(in.get("startDate")) != -1) p.put("startDate", num(in.get("startDate")));
                else if (num(p.get("startDate")) == 0) p.put("startDate", now);
                return json(200, mapOf("startDate", p.get("startDate")));
            case "postRelapse":
                Json.list(p.get("relapses")).add(now);
                // A relapse restarts the study at the current time.
                p.put("startDate", now);
                return json(200, mapOf("response", "relapse recorded", "startDate", now));
            case "postAnswers":
                if (in.get("formId") == null) return json(400, mapOf("error", "formId is missing"));
                return json(200, mapOf("response", "saved", "id_instance", answer(p, String.valueOf(in.get("formId")), in.get("answers"))));
            case "enableMSDIARYPatient":
                p.put("enabled", true);
                return json(200, mapOf("response", "enabled"));
            case "getAnsweredQuestionnaire":
                for (Object o : answered) if (String.valueOf(Json.obj(o).get("id_instance")).equals(String.valueOf(in.get("id")))) return json(200, mapOf("answeredQuestionnaire", o, "answers", Json.obj(o).get("answers")));
                return json(404, mapOf("error", "no such questionnaire"));
            case "getMSISData": {
                List<Object> list = new ArrayList<>();
                for (Object o : answered) {
                    Object ans = Json.obj(o).get("answers");
                    if (ans instanceof Map && Json.obj(ans).get("pis") != null && Json.obj(ans).get("pyis") != null) {
                        // created is kept in seconds and sent in milliseconds here.
                        list.add(mapOf("created", num(Json.obj(o).get("created")) * 1000, "pis", num(Json.obj(ans).get("pis")), "pyis", num(Json.obj(ans).get("pyis"))));
                    }
                }
                return json(200, mapOf("msis_data", list));
            }
            case "deleteMSDiary":
                if (answered.removeIf(o -> String.valueOf(Json.obj(o).get("id_instance")).equals(String.valueOf(in.get("id"))))) return json(200, mapOf("response", "deleted", "id", in.get("id")));
                return json(404, mapOf("error", "no such diary"));
            case "deleteAllMSDiaries": {
                int n = answered.size();
                answered.clear();
                return json(200, mapOf("response", "deleted", "count", (long) n));
            }
            default:
                return json(400, mapOf("error", "unknown action " + action));
        }
    }

    /** A web form page (questions from the schedule's "questions"); the app passes the patient in through MHL.passInPatientIDAndSiteID. */
    private static Res webForm(Req r) {
        Map<String, Object> f = form(r.seg(2));
        if (f == null) return notFound();
        if (r.method.equals("POST")) {
            Map<String, Object> ans = new LinkedHashMap<>(r.form(true));
            Object pid = ans.remove("pid"), sid = ans.remove("sid");
            ans.remove("device");
            if (pid == null || pid.toString().isEmpty()) return html(400, "<p>The patient is not known; open this form from the app.</p>");
            // Answers made only of digits, with an optional minus, are stored as numbers, the rest
            // as text.
            for (Map.Entry<String, Object> e : ans.entrySet()) if (e.getValue().toString().matches("-?\\d+")) e.setValue(num(e.getValue()));
            answer(patient(sid, pid), r.seg(2), ans);
            return html(200, "<html><body><h2>Thank you</h2><p>Your answers to " + escape(str(f.get("form_name"))) + " were saved.</p></body></html>");
        }
        StringBuilder h = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"><script>var MHL={passInPatientIDAndSiteID:function(p,s,d){"
                + "document.getElementById('pid').value=p;document.getElementById('sid').value=s;document.getElementById('device').value=d;}};</script></head><body><h2>")
                .append(escape(str(f.get("form_name")))).append("</h2><form method=\"post\"><input type=\"hidden\" id=\"pid\" name=\"pid\"><input type=\"hidden\" id=\"sid\" name=\"sid\"><input type=\"hidden\" id=\"device\" name=\"device\">");
        for (Object o : f.get("questions") == null ? new ArrayList<>() : Json.list(f.get("questions"))) {
            Map<String, Object> q = Json.obj(o);
            h.append("<p><label>").append(escape(str(q.get("label")))).append("<br><input name=\"").append(q.get("name")).append("\" type=\"").append(q.getOrDefault("type", "text")).append("\"></label></p>");
        }
        return html(200, h.append("<p><button type=\"submit\">Submit</button></p></form></body></html>").toString());
    }

    // ---------------------------------------------------------------- photo portal

    private static Map<String, Object> newPhotoUser(Map<String, Object> f) {
        Map<String, Object> u = new LinkedHashMap<>(f);
        u.put("id", (long) photoUsers.size() + 1);
        if ("prescriber".equals(u.get("role")) && u.get("prescriber_id") == null) u.put("prescriber_id", "PR-" + (++counter));
        return u;
    }

    private static String api(String rest) {
        return base + "photo-api/api/v1/" + rest;
    }

    private static Map<String, Object> userJson(Map<String, Object> u) {
        Map<String, Object> links = mapOf("self", api("users/" + u.get("id") + "/"), "photos", api("users/" + u.get("id") + "/photos/"));
        for (Map<String, Object> p : photoUsers) {
            if ("prescriber".equals(p.get("role")) && p.get("prescriber_id").equals(u.get("prescriber_id"))) links.put("prescriber", api("users/" + p.get("id") + "/"));
        }
        // A user with no matching prescriber gets their own link as prescriber.
        links.putIfAbsent("prescriber", links.get("self"));
        Map<String, Object> j = mapOf("_links", links, "first_name", u.get("first_name"), "last_name", u.get("last_name"), "role", u.get("role"), "email", u.get("email"));
        if (u.get("prescriber_id") != null) j.put("prescriber_id", u.get("prescriber_id"));
        return j;
    }

    private static Map<String, Object> photoJson(Map<String, Object> p) {
        String self = api("photos/" + p.get("id") + "/");
        return mapOf("_links", mapOf("self", self, "image", self + "image", "label", api("labels/" + p.get("label") + "/")),
                "accelerometer_x", p.get("accelerometer_x"), "accelerometer_y", p.get("accelerometer_y"), "created", p.get("created"), "mark", p.get("mark"));
    }

    private static Map<String, Object> userBy(String key, Object value) {
        for (Map<String, Object> u : photoUsers) if (String.valueOf(value).equalsIgnoreCase(String.valueOf(u.get(key)))) return u;
        return null;
    }

    /** May me see (and mark) the photos of patient? */
    private static boolean mayAccess(Map<String, Object> me, Map<String, Object> patient) {
        // && binds tighter than ||: a user may see themselves, and a prescriber may see any user
        // sharing their prescriber_id.
        return me == patient || "prescriber".equals(me.get("role")) && String.valueOf(me.get("prescriber_id")).equals(String.valueOf(patient.get("prescriber_id")));
    }

    private static Res photoApi(Req r, String rest) {
        String auth = r.header("Authorization");
        Map<String, Object> me = auth != null && auth.startsWith("Token ") ? photoTokens.get(auth.substring(6)) : null;
        // A token that is not known is refused even on the public endpoints; without the header
        // the caller is anonymous.
        if (auth != null && me == null) return json(401, mapOf("detail", "Invalid token."));
        Map<String, String> f = r.form(true);
        String[] s = rest.split("/");
        if (rest.equals("home/")) {
            Map<String, Object> embedded = new LinkedHashMap<>();
            List<Object> labels = new ArrayList<>();
            List<Object> data = Json.list(services.get("photo_labels"));
            for (int k = 0; k < data.size(); k++) {
                labels.add(overlay(mapOf("_links", mapOf("self", api("labels/" + (k + 1) + "/"))), Json.obj(data.get(k))));
            }
            embedded.put("labels", labels);
            if (me != null) {
                embedded.put("me", userJson(me));
                List<Object> pts = new ArrayList<>();
                for (Map<String, Object> u : photoUsers) if (u != me && "patient".equals(u.get("role")) && mayAccess(me, u)) pts.add(userJson(u));
                if ("prescriber".equals(me.get("role"))) embedded.put("patients", pts);
            }
            return json(200, mapOf("_links", mapOf("authenticate", api("auth/login/"), "register", api("auth/register/"),
                    "reset_password", api("auth/password/reset/"), "invalidate", api("auth/logout/")), "_embedded", embedded));
        }
        if (rest.equals("auth/login/")) {
            Map<String, Object> u = userBy("email", f.get("email"));
            // Passwords are compared as plain text against the data file; tokens last until logout
            // or the end of the run.
            if (u == null || !u.get("password").equals(f.get("password"))) return json(400, mapOf("detail", "Unable to log in with the given e-mail and password."));
            String token = UUID.randomUUID().toString().replace("-", "");
            photoTokens.put(token, u);
            return json(200, mapOf("token", token));
        }
        if (rest.equals("auth/register/")) {
            for (String k : new String[]{"first_name", "last_name", "role", "email", "password"}) {
                if (f.get(k) == null || f.get(k).isEmpty()) return json(400, mapOf(k, Arrays.asList("This field is required.")));
            }
            if (!EMAIL.matcher(f.get("email")).matches()) return json(400, mapOf("email", Arrays.asList("Enter a valid e-mail address.")));
            if (userBy("email", f.get("email")) != null) return json(400, mapOf("email", Arrays.asList("A user with this e-mail already exists.")));
            // A patient must name a prescriber_id that some user already has, matched ignoring
            // case.
            if (f.get("role").equals("patient") && userBy("prescriber_id", f.get("prescriber_id")) == null) {
                return json(400, mapOf("prescriber_id", Arrays.asList("No prescriber has this id.")));
            }
            Map<String, Object> u = newPhotoUser(new LinkedHashMap<>(f));
            photoUsers.add(u);
            Map<String, Object> j = userJson(u);
            j.remove("_links");
            return json(200, j);
        }
        if (rest.equals("auth/password/reset/")) {
            if (userBy("email", f.get("email")) == null) return json(400, mapOf("email", Arrays.asList("No user has this e-mail address.")));
            // No e-mail is sent here, although the reply says one was.
            return json(200, mapOf("detail", "A password reset e-mail has been sent."));
        }
        if (me == null) return json(401, mapOf("detail", "Authentication credentials were not provided."));
        if (rest.equals("auth/logout/")) {
            photoTokens.remove(auth.substring(6));
            return json(200, mapOf("detail", "Signed out."));
        }
        if (s[0].equals("users") && s.length >= 2) {
            Map<String, Object> u = userBy("id", s[1]);
            if (u == null) return json(404, mapOf("detail", "Not found."));
            // Checked both ways, so a patient may also read the prescriber they belong to.
            if (!mayAccess(me, u) && !mayAccess(u, me)) return json(403, mapOf("detail", "You do not have permission to perform this action."));
            if (s.length == 2) return json(200, userJson(u));
            if (r.method.equals("POST")) {
                if (me != u) return json(403, mapOf("detail", "Only the patient may add photos."));
                byte[] image = f.get("image") == null ? new byte[0] : Base64.getMimeDecoder().decode(f.get("image"));
                // The label arrives as a link in the field _links.label; its number is taken from
                // labels/<n>/.
                Matcher m = Pattern.compile("labels/(\\d+)/").matcher(String.valueOf(f.get("_links.label")));
                if (image.length == 0 || !m.find()) return json(400, mapOf("detail", "An image and a label are required."));
                Map<String, Object> p = mapOf("id", (long) photos.size() + 1, "email", u.get("email"), "label", num(m.group(1)),
                        "accelerometer_x", num(f.getOrDefault("accelerometer_x", "0")), "accelerometer_y", num(f.getOrDefault("accelerometer_y", "0")),
                        "created", f.get("created"), "mark", null, "image", image);
                photos.add(p);
                return json(200, photoJson(p));
            }
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> p : photos) if (u.get("email").equals(p.get("email"))) list.add(photoJson(p));
            return json(200, list);
        }
        if (s[0].equals("photos") && s.length >= 2 && s[1].matches("\\d+") && num(s[1]) >= 1 && num(s[1]) <= photos.size()) {
            Map<String, Object> p = photos.get((int) num(s[1]) - 1);
            if (!mayAccess(me, userBy("email", p.get("email")))) return json(403, mapOf("detail", "You do not have permission to perform this action."));
            if (s.length == 3 && s[2].equals("image")) {
                byte[] img = (byte[]) p.get("image");
                // The type is guessed from the second byte, P for a PNG signature; anything else
                // is sent as JPEG.
                return new Res(200, img.length > 1 && img[1] == 'P' ? "image/png" : "image/jpeg", img, false);
            }
            if (r.method.equals("PATCH")) {
                if (f.get("mark") == null || !f.get("mark").matches("-?\\d+")) return json(400, mapOf("mark", Arrays.asList("A whole number is required.")));
                p.put("mark", num(f.get("mark")));
            }
            return json(200, photoJson(p));
        }
        if (s[0].equals("labels") && s.length >= 2 && s[1].matches("\\d+") && num(s[1]) >= 1 && num(s[1]) <= Json.list(services.get("photo_labels")).size()) {
            return json(200, Json.list(services.get("photo_labels")).get((int) num(s[1]) - 1));
        }
        return json(404, mapOf("detail", "Not found."));
    }

    // ---------------------------------------------------------------- Walgreens

    private static Res walgreensApi(Req r) {
        Map<String, Object> in = r.text().trim().startsWith("{") ? Json.obj(Json.parse(r.text())) : new HashMap<>();
        // Any non-empty apiKey and affId are accepted.
        if (str(in.get("apiKey")).isEmpty() || str(in.get("affId")).isEmpty()) return json(400, mapOf("error", "apiKey and affId are required"));
        String token = "wg" + UUID.randomUUID().toString().replace("-", "");
        walgreensTokens.add(token);
        return json(200, mapOf("landingUrl", base + "walgreens/landing", "token", token));
    }

    /** The page the WebView posts the scan to (JSON text, or a form); its buttons hand control back through the app's callback scheme. */
    private static Res walgreensLanding(Req r) {
        String t = r.text().trim();
        Map<String, Object> in = t.startsWith("{") ? Json.obj(Json.parse(t)) : new LinkedHashMap<>(r.form(true));
        String scheme = in.get("appCallBackScheme") == null ? "mhlwalgreens://handleControlFromScanRefill" : str(in.get("appCallBackScheme"));
        String link = scheme + "?" + (in.get("appCallBackAction") == null ? "callBackAction" : str(in.get("appCallBackAction"))) + "=";
        StringBuilder h = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"></head><body><h2>Pharmacy</h2>");
        String[][] buttons;
        // Only tokens issued since this server started are known; they never expire, so the
        // expired page appears just for unknown tokens.
        if (!walgreensTokens.contains(str(in.get("token")))) {
            h.append("<p>Your session has expired.</p>");
            buttons = new String[][]{{"refillTryAgain", "Try again"}, {"close", "Close"}};
        } else if (in.get("rxImg") != null) {
            // The image is only measured; nothing is transferred.
            h.append("<p>We received your prescription image (").append(base64Size(str(in.get("rxImg")))).append(" bytes) for transfer.</p>");
            buttons = new String[][]{{"txDone", "Done"}, {"txAnother", "Transfer another"}, {"txHome", "Home"}, {"txCancel", "Cancel"}};
        } else if (!str(in.get("rxNo")).isEmpty()) {
            // No refill is placed anywhere; the number is only shown back.
            h.append("<p>Refill requested for prescription number <b>").append(escape(str(in.get("rxNo")))).append("</b>.</p>");
            buttons = new String[][]{{"close", "Done"}, {"fillAnother", "Refill another"}, {"cancel", "Cancel"}};
        } else {
            h.append("<p>No prescription number was received.</p>");
            buttons = new String[][]{{"refillTryAgain", "Try again"}, {"back", "Back"}};
        }
        for (String[] b : buttons) h.append("<p><a href=\"").append(link).append(b[0]).append("\">").append(b[1]).append("</a></p>");
        return html(200, h.append("</body></html>").toString());
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> mapOf(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    private static List<String> strings(Object list) {
        List<String> out = new ArrayList<>();
        for (Object o : Json.list(list)) out.add(String.valueOf(o));
        return out;
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    private static long num(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        try {
            return Long.parseLong(str(o).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static long parseDate(String s) throws ParseException {
        return new SimpleDateFormat("y-M-d H:m:s", Locale.US).parse(s).getTime();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Percent-decoding that leaves malformed escapes as they are. */
    private static String decode(String s, boolean plus) {
        StringBuilder sb = new StringBuilder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            // A % takes effect only with two hex digits after it; bytes are gathered so a
            // multi-byte sequence such as %C3%A9 decodes to é as one character.
            if (c == '%' && k + 2 < s.length() && Character.digit(s.charAt(k + 1), 16) >= 0 && Character.digit(s.charAt(k + 2), 16) >= 0) {
                bytes.write(Integer.parseInt(s.substring(k + 1, k + 3), 16));
                k += 2;
                continue;
            }
            sb.append(bytes.toString(StandardCharsets.UTF_8));
            bytes.reset();
            sb.append(c == '+' && plus ? ' ' : c);
        }
        return sb.append(bytes.toString(StandardCharsets.UTF_8)).toString();
    }
}
