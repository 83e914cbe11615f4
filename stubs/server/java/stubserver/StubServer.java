/*
 * Stub server (JDK only): stands for the outside servers the app talks to, which can't be reached
 * here: the config address, each site's MacCMS-style api, the category list with filters, the
 * update/notice, the hot-search/suggestion services, play pages and media. Every answer is
 * computed from the request and data/catalog.json (read at start); files come from media/.
 * Run: java stubs/server/java/stubserver/StubServer.java [port] [serverDir]
 *      (defaults 8765 and stubs/server under the working dir or beside this source file)
 * Tests: StubServer.start(port, serverDir) (serverDir holds data/ and media/; port 0 = any).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    private static final Pattern SITE = Pattern.compile("/site/([^/]+)/api\\.php/provide/vod/?");
    /** Fields of the short list form (no ac, or ac=list); videolist/detail give every field. */
    private static final List<String> SHORT = Arrays.asList("vod_id", "vod_name", "type_id", "vod_remarks", "vod_play_from");
    private final Map<String, Object> data;
    private final List<Map<String, Object>> vods = new ArrayList<>();
    private final File media;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File dir = args.length > 1 ? new File(args[1]) : defaultDir();
        start(port, dir);
        System.out.println("StubServer: http://127.0.0.1:" + port + " data " + dir.getAbsolutePath());
    }

    /** stubs/server under the working dir, else the one holding this source (java/stubserver/). */
    private static File defaultDir() {
        File f = new File("stubs/server");
        if (new File(f, "data").isDirectory()) return f;
        for (String a : ProcessHandle.current().info().arguments().orElse(new String[0]))
            if (a.endsWith("StubServer.java")) return new File(a).getAbsoluteFile().getParentFile().getParentFile().getParentFile();
        return f;
    }

    public static HttpServer start(int port, File serverDir) throws IOException {
        StubServer s = new StubServer(serverDir);
        HttpServer h = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        h.createContext("/", s::handle);
        h.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        h.start();
        return h;
    }

    /**
     * catalog.json: sites (config entries; api is added), types (cat = TypeFragment's tab, empty =
     * none), filters [param, field], orders {option: field, highest first}, update, notice,
     * pages {id: [kind, src]}, pagesize, and vods: rows of "fields" (sites = keys of the sites
     * that hold the title). Addresses starting with "/" are on this server (Host added).
     */
    private StubServer(File dir) throws IOException {
        data = m(parse(new String(Files.readAllBytes(new File(dir, "data/catalog.json").toPath()), StandardCharsets.UTF_8)));
        media = new File(dir, "media").getCanonicalFile();
        List<Object> fields = l(data.get("fields"));
        for (Object row : l(data.get("vods"))) {
            Map<String, Object> v = new LinkedHashMap<>();
            for (int i = 0; i < fields.size(); i++) v.put(str(fields.get(i)), l(row).get(i));
            vods.add(v);
        }
    }

    private void handle(HttpExchange x) throws IOException {
        String p = x.getRequestURI().getPath();
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        String host = x.getRequestHeaders().getFirst("Host");
        String b = "http://" + (host != null ? host : "127.0.0.1:" + x.getLocalAddress().getPort());
        Matcher site = SITE.matcher(p);
        Map<String, Object> pages = m(data.get("pages"));
        Object out = null; // JSON value, or the text (String) / file (byte[]) of type
        String type = "application/json; charset=utf-8";
        int code = 200;
        try {
            if (p.equals("/config")) out = config(b);
            else if (site.matches()) out = site(site.group(1), q, b);
            else if (p.equals("/typelist")) out = typeList(q, b);
            else if (p.equals("/app/update")) {
                Map<String, Object> u = new LinkedHashMap<>(m(data.get("update")));
                u.put("url", abs(str(u.get("url")), b));
                out = u;
            } else if (p.equals("/app/notice")) out = data.get("notice");
            else if (p.equals("/app/download")) {
                out = "版本 " + m(data.get("update")).get("versionName") + "：本机服务器没有安装包";
                type = "text/plain; charset=utf-8";
            } else if (p.equals("/x/api/hot_search")) out = hot();
            else if (p.equals("/wisemess/sugrec")) out = sug(q.getOrDefault("wd", ""));
            else if (p.startsWith("/play/") && pages.containsKey(p.substring(6))) {
                out = page(l(pages.get(p.substring(6))), b);
                type = "text/html; charset=utf-8";
            } else if (p.startsWith("/media/")) {
                // Files are always sent whole with status 200 and the Range header is never read.
                // Unlike a usual media server there are no 206 partial answers, so a player cannot
                // fetch byte ranges of a file.
                File f = new File(media, p.substring(7)).getCanonicalFile();
                if (f.isFile() && f.getPath().startsWith(media.getPath() + File.separator)) {
                    out = Files.readAllBytes(f.toPath());
                    type = mime(f.getName());
                }
            }
        } catch (RuntimeException e) {
            code = 500;
            out = map("code", 0, "msg", String.valueOf(e));
        }
        if (out == null) {
            code = 404;
            out = map("code", 0, "msg", "not found: " + p);
        }
        if (out instanceof Map || out instanceof List) type = "application/json; charset=utf-8";
        byte[] body = out instanceof byte[] ? (byte[]) out : (out instanceof String ? (String) out : json(out)).getBytes(StandardCharsets.UTF_8);
        System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " -> " + code);
        x.getResponseHeaders().set("Content-Type", type);
        boolean none = body.length == 0 || x.getRequestMethod().equals("HEAD");
        if (none) x.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        x.sendResponseHeaders(code, none ? -1 : body.length);
        if (!none) x.getResponseBody().write(body);
        x.close();
    }

    /** Every site of the data, its api on this server as the client addressed it (Host). */
    private Object config(String b) {
        List<Object> sites = new ArrayList<>();
        for (Object o : l(data.get("sites"))) {
            Map<String, Object> s = new LinkedHashMap<>(m(o));
            s.put("api", b + "/site/" + s.get("key") + "/api.php/provide/vod/");
            sites.add(s);
        }
        return map("sites", map("default", m(sites.get(0)).get("id"), "data", sites));
    }

    /** MacCMS api of site key: filters t (type), wd (name contains), ids (a,b,..), then pages by pg. */
    private Object site(String key, Map<String, String> q, String b) {
        // Unlike MacCMS, the h parameter (recent hours) and any other query keys are ignored; only
        // ac, t, wd, ids, pg and pagesize change the answer.
        if (!l(data.get("sites")).stream().anyMatch(s -> key.equals(m(s).get("key")))) return null;
        String ac = q.getOrDefault("ac", "list"), t = q.get("t"), wd = q.get("wd"), ids = q.get("ids");
        boolean full = ac.equals("videolist") || ac.equals("detail");
        List<String> idList = empty(ids) ? null : Arrays.asList(ids.split(","));
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> v : vods)
            if (on(v, key) && (empty(t) || t.equals(str(v.get("type_id")))) && (empty(wd) || str(v.get("vod_name")).contains(wd))
                    && (idList == null || idList.contains(str(v.get("vod_id"))))) hits.add(v);
        int size = num(q.get("pagesize"), num(str(data.get("pagesize")), 20));
        int pg = Math.max(1, num(q.get("pg"), 1));
        List<Object> list = new ArrayList<>();
        for (long i = (long) (pg - 1) * size; i < Math.min(hits.size(), (long) pg * size); i++) list.add(vod(hits.get((int) i), full, b));
        Map<String, Object> r = map("code", 1, "msg", "数据列表", "page", pg, "pagecount", (hits.size() + size - 1) / size,
                "limit", String.valueOf(size), "total", hits.size(), "list", list);
        if (full) return r;
        List<Object> classes = new ArrayList<>();
        for (Object o : l(data.get("types")))
            for (Map<String, Object> v : vods)
                if (on(v, key) && str(v.get("type_id")).equals(str(m(o).get("type_id")))) {
                    classes.add(map("type_id", m(o).get("type_id"), "type_name", m(o).get("type_name")));
                    break;
                }
        r.put("class", classes);
        return r;
    }

    private Map<String, Object> vod(Map<String, Object> v, boolean full, String b) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : v.entrySet()) {
            String k = e.getKey();
            if (k.equals("sites") || !full && !SHORT.contains(k)) continue;
            o.put(k, k.equals("vod_pic") || k.equals("vod_play_url") ? abs(str(e.getValue()), b) : e.getValue());
            if (k.equals("type_id")) o.put("type_name", type(v).get("type_name"));
        }
        return o;
    }

    /**
     * The titles of category cat (types' cat), filtered by each filter's parameter (empty = none),
     * sorted by order, paged by start/len. filter_list (option lists from the category's values)
     * only on start=0: a page past the end then holds no "name", which the app takes as the end.
     */
    private Object typeList(Map<String, String> q, String b) {
        String cat = q.getOrDefault("cat", "");
        if (cat.isEmpty() || !l(data.get("types")).stream().anyMatch(t -> cat.equals(m(t).get("cat")))) return null;
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> v : vods) if (cat.equals(type(v).get("cat"))) all.add(v);
        List<Map<String, Object>> hits = new ArrayList<>(all);
        List<Object> filters = new ArrayList<>();
        for (Object o : l(data.get("filters"))) {
            String name = str(l(o).get(0)), field = str(l(o).get(1)), want = q.get(name);
            TreeSet<String> options = new TreeSet<>(Collections.reverseOrder());
            for (Map<String, Object> v : all) options.addAll(Arrays.asList(str(v.get(field)).split(",")));
            filters.add(map("option_name", name, "option_list", new ArrayList<>(options)));
            if (!empty(want)) hits.removeIf(v -> !Arrays.asList(str(v.get(field)).split(",")).contains(want));
        }
        Map<String, Object> orders = m(data.get("orders"));
        filters.add(map("option_name", "order", "option_list", new ArrayList<>(orders.keySet())));
        String field = str(orders.get(q.getOrDefault("order", "")));
        if (!field.isEmpty()) hits.sort((v, w) -> compare(w.get(field), v.get(field)));
        int start = Math.max(0, num(q.get("start"), 0)), len = Math.max(1, num(q.get("len"), 25));
        List<Object> results = new ArrayList<>();
        for (int i = start; i < hits.size() && i - start < len; i++)
            results.add(map("name", hits.get(i).get("vod_name"), "year", hits.get(i).get("vod_year"), "picurl", abs(str(hits.get(i).get("vod_pic")), b)));
        return map("listData", map("list", start == 0 ? map("filter_list", filters) : map(), "results", results, "total", hits.size()));
    }

    /** Hot list: the titles of the listed categories (types with a cat), most hits first, ten at most. */
    private Object hot() {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> v : vods) if (!str(type(v).get("cat")).isEmpty()) l.add(v);
        l.sort((v, w) -> compare(w.get("vod_hits"), v.get("vod_hits")));
        List<Object> info = new ArrayList<>();
        for (int i = 0; i < Math.min(10, l.size()); i++) info.add(map("title", l.get(i).get("vod_name")));
        return map("ret", 0, "data", map("mapResult", map("0", map("listInfo", info))));
    }

    /** Suggestions: names (of the listed categories) containing wd; none means no "type" in the reply. */
    private Object sug(String wd) {
        List<Object> g = new ArrayList<>();
        for (Map<String, Object> v : vods)
            if (!wd.isEmpty() && str(v.get("vod_name")).contains(wd) && !str(type(v).get("cat")).isEmpty() && g.size() < 10)
                g.add(map("type", "video", "q", v.get("vod_name")));
        return map("q", wd, "g", g);
    }

    /**
     * A play page of kind main (var main = root-relative address: the app puts the page's scheme
     * and host in front), dplayer (absolute url inside new DPlayer) or none (neither).
     */
    private static String page(List<Object> pg, String b) {
        // Unlike a real play page, no player script is loaded: the page holds only the one address
        // line for its kind, or none.
        String kind = str(pg.get(0)), src = str(pg.get(1)), script = "";
        if (kind.equals("main")) script = "var main = \"" + src + "\";";
        else if (kind.equals("dplayer"))
            script = "const dp = new DPlayer({ container: document.getElementById('dp'), video: { url: '" + abs(src, b) + "', type: 'auto' } });";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>play</title></head><body><div id=\"dp\">"
                + (script.isEmpty() ? "该视频已下架" : "") + "</div><script>" + script + "</script></body></html>";
    }

    private static String mime(String name) {
        String n = name.substring(name.lastIndexOf('.') + 1);
        return n.equals("m3u8") ? "application/vnd.apple.mpegurl" : n.equals("ts") ? "video/mp2t" : n.equals("mp4") ? "video/mp4"
                : n.equals("png") ? "image/png" : "application/octet-stream";
    }

    private Map<String, Object> type(Map<String, Object> v) {
        for (Object t : l(data.get("types"))) if (str(m(t).get("type_id")).equals(str(v.get("type_id")))) return m(t);
        return map();
    }

    private static boolean on(Map<String, Object> v, String key) {
        return Arrays.asList(str(v.get("sites")).split(",")).contains(key);
    }

    /** Puts this server's base before each root-relative address (at the start, after '$' or '#'). */
    private static String abs(String s, String b) {
        return s.replaceAll("(^|[$#])/", "$1" + Matcher.quoteReplacement(b) + "/");
    }

    private static int compare(Object a, Object c) {
        try {
            return Double.compare(Double.parseDouble(str(a)), Double.parseDouble(str(c)));
        } catch (NumberFormatException e) {
            return str(a).compareTo(str(c));
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) q.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
        return q;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static int num(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> m(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> l(Object o) {
        return (List<Object>) o;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    // --- tiny JSON: objects -> LinkedHashMap, arrays -> ArrayList, numbers -> Long/Double ---

    static Object parse(String s) {
        return read(s, new int[]{0});
    }

    private static Object read(String s, int[] p) {
        skip(s, p);
        char c = s.charAt(p[0]);
        if (c == '{' || c == '[') {
            boolean obj = c == '{';
            char end = obj ? '}' : ']';
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            p[0]++;
            skip(s, p);
            if (s.charAt(p[0]) == end) {
                p[0]++;
                return obj ? m : l;
            }
            while (true) {
                if (obj) {
                    String k = (String) read(s, p);
                    skip(s, p);
                    if (s.charAt(p[0]++) != ':') throw new IllegalArgumentException("JSON: ':' expected at " + p[0]);
                    m.put(k, read(s, p));
                } else l.add(read(s, p));
                skip(s, p);
                char e = s.charAt(p[0]++);
                if (e == end) return obj ? m : l;
                if (e != ',') throw new IllegalArgumentException("JSON: ',' expected at " + p[0]);
            }
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            p[0]++;
            for (char d; (d = s.charAt(p[0]++)) != '"'; ) {
                if (d == '\\') {
                    d = s.charAt(p[0]++);
                    if (d == 'u') {
                        d = (char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16);
                        p[0] += 4;
                    } else d = d == 'n' ? '\n' : d == 't' ? '\t' : d == 'r' ? '\r' : d == 'b' ? '\b' : d == 'f' ? '\f' : d;
                }
                b.append(d);
            }
            return b.toString();
        }
        int st = p[0];
        while (p[0] < s.length() && ",:]} \t\r\n".indexOf(s.charAt(p[0])) < 0) p[0]++;
        String w = s.substring(st, p[0]);
        if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
        if (w.equals("null")) return null;
        return w.matches("-?\\d+") ? (Object) Long.valueOf(w) : Double.valueOf(w);
    }

    private static void skip(String s, int[] p) {
        while (Character.isWhitespace(s.charAt(p[0]))) p[0]++;
    }

    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        write(o, b);
        return b.toString();
    }

    private static void write(Object o, StringBuilder b) {
        if (o instanceof Map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(sep);
                sep = ",";
                write(String.valueOf(e.getKey()), b);
                b.append(':');
                write(e.getValue(), b);
            }
            b.append(sep.equals("{") ? "{}" : "}");
        } else if (o instanceof List) {
            String sep = "[";
            for (Object e : (List<?>) o) {
                b.append(sep);
                sep = ",";
                write(e, b);
            }
            b.append(sep.equals("[") ? "[]" : "]");
        } else if (o instanceof String) {
            b.append('"');
            for (char c : ((String) o).toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        } else b.append(o);
    }
}
