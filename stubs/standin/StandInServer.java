// Stand-in for the help-desk server: a small in-memory server that speaks the app's wire protocol
// (URL formats and JSON keys of src/main/res/values/api.xml), seeded from stubs/standin/seed.json.
// Run: java standin.StandInServer <port> [https]   (port 0 = any free port)
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    private final HttpServer server;
    private final JSONObject seed;
    private final JSONArray requests = new JSONArray();
    private final JSONArray requesters;
    private final Map<String, Session> sessions = new HashMap<>();
    private int nextId = 1000;
    private boolean adEnabled;
    private String failNext;

    private static class Session {
        JSONObject user;
        String buId;
    }

    /** Thrown by a handler to answer with status Failed and this message. */
    private static class Fail extends RuntimeException {
        Fail(String message) { super(message); }
    }

    private StandInServer(HttpServer server, JSONObject seed) throws Exception {
        this.server = server;
        this.seed = seed;
        this.requesters = seed.getJSONArray("requesters");
        this.adEnabled = seed.getJSONObject("ad").optBoolean("enabled");
        loadRequests();
        server.createContext("/", this::handle);
        server.start();
    }

    public static StandInServer start(int port, boolean https) throws Exception {
        JSONObject seed = new JSONObject(readSeed());
        InetSocketAddress addr = new InetSocketAddress("127.0.0.1", port);
        HttpServer s;
        if (https) {
            HttpsServer hs = HttpsServer.create(addr, 0);
            hs.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
            s = hs;
        } else {
            s = HttpServer.create(addr, 0);
        }
        return new StandInServer(s, seed);
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized void setAdEnabled(boolean enabled) {
        adEnabled = enabled;
    }

    /** Answers the next request whose path and query hold the text with a server error, once. */
    public synchronized void failNext(String text) {
        failNext = text;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        boolean https = args.length > 1 && args[1].equalsIgnoreCase("https");
        StandInServer s = start(port, https);
        System.out.println("Stand-in help-desk server on " + (https ? "https" : "http") + "://127.0.0.1:" + s.getPort());
    }

    // ---- setup ----

    private static String readSeed() throws Exception {
        String path = System.getProperty("standin.seed");
        File f = path != null ? new File(path) : new File("stubs/standin/seed.json");
        if (f.exists()) return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        try (InputStream in = StandInServer.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IllegalStateException("seed.json not found; set -Dstandin.seed=<path>");
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Makes a self-signed key with the JDK's keytool into a temp PKCS12 file. */
    private static SSLContext selfSignedContext() throws Exception {
        File ks = File.createTempFile("standin", ".p12");
        ks.delete();
        ks.deleteOnExit();
        char[] pw = "standin".toCharArray();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) { store.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void loadRequests() throws Exception {
        long now = System.currentTimeMillis();
        JSONObject d = seed.getJSONObject("defaults");
        for (Object o : it(seed.getJSONArray("requests"))) {
            JSONObject s = (JSONObject) o;
            JSONObject r = copy(s);
            r.put("CREATEDTIME", now - s.optLong("createdHoursAgo") * 3600000L);
            r.put("DUEBYTIME", now + s.optLong("dueInHours") * 3600000L);
            r.remove("createdHoursAgo");
            r.remove("dueInHours");
            setRequester(r, findRequester(s.getString("requesterId")));
            r.put("conversations", timed(s.optJSONArray("conversations"), "time", now));
            r.put("notes", timed(s.optJSONArray("notes"), "time", now));
            r.put("worklogs", timed(s.optJSONArray("worklogs"), "EXECUTEDTIME", now));
            JSONObject res = s.optJSONObject("resolution");
            if (res != null) {
                res = copy(res);
                res.put("time", now - res.optLong("hoursAgo") * 3600000L);
                r.put("resolution", res);
            } else {
                r.remove("resolution");
            }
            requests.put(r);
        }
        JSONObject b = seed.optJSONObject("bulkRequests");
        if (b != null) {
            for (int i = 0; i < b.getInt("count"); i++) {
                JSONObject r = newRequest(b.getString("BUSINESSUNIT"), findRequester(b.getString("requesterId")),
                        b.getString("SUBJECT") + " #" + (i + 1), "<p>Please reset my password.</p>", now - (b.getInt("count") - i) * 60000L);
                r.put("WORKORDERID", String.valueOf(b.getInt("firstId") + i));
                r.put("status", b.getString("status"));
                r.put("PRIORITY", b.getString("PRIORITY"));
                requests.put(r);
            }
        }
        for (Object o : it(requests)) nextId = Math.max(nextId, Integer.parseInt(((JSONObject) o).getString("WORKORDERID")) + 1);
        for (Object o : it(requests)) {
            JSONObject r = (JSONObject) o;
            for (String k : new String[]{"conversations", "notes", "worklogs"})
                for (Object x : it(r.getJSONArray(k))) {
                    JSONObject xj = (JSONObject) x;
                    for (String idKey : new String[]{"notifID", "noteID", "WORKLOGID"})
                        if (xj.has(idKey)) nextId = Math.max(nextId, Integer.parseInt(xj.getString(idKey)) + 1);
                }
        }
    }

    /** Copies of seed items, each with the given time field set hoursAgo hours before now. */
    private static JSONArray timed(JSONArray items, String field, long now) throws Exception {
        JSONArray out = new JSONArray();
        for (Object o : it(items)) {
            JSONObject j = copy((JSONObject) o);
            j.put(field, now - j.optLong("hoursAgo") * 3600000L);
            j.remove("hoursAgo");
            out.put(j);
        }
        return out;
    }

    private JSONObject newRequest(String buId, JSONObject requester, String subject, String description, long created) throws Exception {
        JSONObject d = seed.getJSONObject("defaults");
        JSONObject r = new JSONObject();
        r.put("WORKORDERID", String.valueOf(nextId++));
        r.put("BUSINESSUNIT", buId);
        r.put("SUBJECT", subject);
        r.put("DESCRIPTION", description);
        for (String k : new String[]{"status", "PRIORITY", "LEVEL", "MODE"}) r.put(k, d.getString(k));
        for (String k : new String[]{"CATEGORY", "SUBCATEGORY", "ITEM", "GROUP", "SUPPORTREP"}) r.put(k, "");
        r.put("CREATEDTIME", created);
        r.put("DUEBYTIME", created + d.getLong("dueInHours") * 3600000L);
        setRequester(r, requester);
        for (String k : new String[]{"conversations", "notes", "worklogs"}) r.put(k, new JSONArray());
        return r;
    }

    private void setRequester(JSONObject r, JSONObject q) throws Exception {
        r.put("requesterId", q.getString("CONTACTID"));
        r.put("CONTACT", q.getString("NAME"));
        r.put("CONTACTID", q.getString("CONTACTID"));
        r.put("EMAIL", q.optString("EMAIL"));
        r.put("PHONE", q.optString("PHONE"));
        r.put("MOBILE", q.optString("MOBILE"));
        r.put("ACCOUNT", q.optString("ACCOUNT"));
        r.put("SITE", q.optString("SITE"));
        JSONObject acc = findAccount("ACCOUNTNAME", q.optString("ACCOUNT"));
        r.put("SUPPORTPLAN_TYPE", acc == null ? "" : acc.optString("SUPPORTPLAN_TYPE"));
        r.put("CONTRACTID", acc == null ? "" : acc.optString("CONTRACTID"));
    }

    private static List<Object> it(JSONArray a) throws Exception {
        List<Object> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) l.add(a.get(i));
        return l;
    }

    private static JSONObject copy(JSONObject o) throws Exception {
        return new JSONObject(o.toString());
    }

    // ---- HTTP plumbing ----

    private synchronized void handle(HttpExchange ex) {
        try {
            Map<String, List<String>> p = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.startsWith("multipart/form-data")) {
                parseMultipart(body, ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].trim(), p);
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8), p);
            }
            String path = ex.getRequestURI().getPath();
            if (!"true".equals(ex.getRequestHeaders().getFirst("X-SCP-App"))) {
                send(ex, 403, "text/plain", "Only the app may call this server.");
                return;
            }
            if (failNext != null && (path + "?" + ex.getRequestURI().getRawQuery()).contains(failNext)) {
                failNext = null;
                send(ex, 500, "text/plain", "Busy, try again.");
                return;
            }
            Object out;
            try {
                out = dispatch(ex.getRequestMethod(), path.replaceFirst("^/api/v1", ""), p,
                        ex.getRequestHeaders().getFirst("X-SCP-Role"));
            } catch (Fail f) {
                out = envelope(failed(f.getMessage()));
            }
            if (out == null) {
                send(ex, 404, "text/plain", "Not found: " + path);
            } else {
                send(ex, 200, "application/json; charset=UTF-8", out.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            try { send(ex, 500, "text/plain", String.valueOf(e)); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws Exception {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    private static void parseForm(String s, Map<String, List<String>> p) throws Exception {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
            p.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, List<String>> p) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8);
        for (String part : text.split("--" + Pattern.quote(boundary.replace("\"", "")))) {
            Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            int start = part.indexOf("\r\n\r\n");
            if (!m.find() || start < 0) continue;
            String v = part.substring(start + 4);
            if (v.endsWith("\r\n")) v = v.substring(0, v.length() - 2);
            p.computeIfAbsent(m.group(1), x -> new ArrayList<>()).add(v);
        }
    }

    private static String q(Map<String, List<String>> p, String k) throws Exception {
        List<String> v = p.get(k);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    // ---- JSON shapes ----

    private static JSONObject envelope(JSONObject result) throws Exception {
        return new JSONObject().put("operation", new JSONObject().put("result", result));
    }

    private static JSONObject ok(String message) throws Exception {
        return new JSONObject().put("status", "Success").put("message", message);
    }

    private static JSONObject failed(String message) throws Exception {
        return new JSONObject().put("status", "Failed").put("message", message);
    }

    /** result.requests.request = list (the path JSONUtil.getDetailArray reads). */
    private static JSONObject listResult(JSONArray list) throws Exception {
        return envelope(ok("").put("requests", new JSONObject().put("request", list)));
    }

    private String fmt(long t) throws Exception {
        return t <= 0 ? "" : new SimpleDateFormat(seed.getString("userTimeFormat"), Locale.ENGLISH).format(new Date(t));
    }

    private static JSONObject idMap(List<String> values) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < values.size(); i++) o.put(String.valueOf(i + 1), values.get(i));
        return o;
    }

    // ---- dispatcher ----

    private Object dispatch(String method, String path, Map<String, List<String>> p, String role) throws Exception {
        JSONObject ad = seed.getJSONObject("ad");
        switch (path) {
            case "/ad/enabled":
                return new JSONObject().put("ADEnabled", String.valueOf(adEnabled));
            case "/ad/userdomain":
                return new JSONObject().put("domain", adEnabled ? ad.getJSONObject("userDomains").optString(q(p, "user")) : "");
            case "/ad/domains":
                return new JSONObject().put("domains", adEnabled ? ad.getJSONArray("domains") : new JSONArray());
            case "/login":
                return login(p);
        }
        Session s = sessions.get(q(p, "AUTHTOKEN"));
        if (s == null) throw new Fail("INVALID_TICKET");
        if (role != null && !role.isEmpty() && !role.equals(s.user.getString("role"))) throw new Fail("INVALID_TICKET");
        Matcher m;
        if (path.equals("/logout")) {
            sessions.remove(q(p, "AUTHTOKEN"));
            return envelope(ok("Logged out."));
        }
        if (path.equals("/businessunits")) {
            JSONObject bus = new JSONObject();
            for (Object id : it(s.user.getJSONArray("businessUnits")))
                bus.put((String) id, seed.getJSONObject("businessUnits").getString((String) id));
            return envelope(ok("").put("businessUnit", bus));
        }
        if (path.equals("/businessunits/switch")) {
            String buId = buId(s, q(p, "businessunit"));
            s.buId = buId;
            return envelope(ok("Business unit changed.").put("details", userDetails(s)));
        }
        if (path.equals("/views")) return views(s, method, p);
        if (path.equals("/requests")) return requestList(s, p);
        if (path.equals("/requests/fields")) return listResult(new JSONArray().put(requestFields(findRequest(q(p, "request")))));
        if (path.equals("/description"))
            return listResult(new JSONArray().put(new JSONObject().put("DESCRIPTION", findRequest(q(p, "request")).optString("DESCRIPTION"))));
        if (path.equals("/requests/add")) return addRequest(s, p);
        if (path.equals("/conversations")) return conversationList(findRequest(q(p, "request")));
        if ((m = match("/conversations/([^/]+)/([^/]+)", path)) != null) return conversation(m.group(1), m.group(2));
        if (path.equals("/fields")) return fieldList(q(p, "field"), p.containsKey("parent") ? q(p, "parent") : null);
        if (path.equals("/fields/custom")) return envelope(ok("").put("field_details", new JSONObject()).put("field_list", new JSONObject()));
        if (path.equals("/timeentrytypes")) return envelope(ok("").put("field_list", idMap(strings(seed.getJSONArray("timeEntryTypes")))));
        if (path.equals("/requesters")) return requesterSearch(buId(s, q(p, "businessunit")), q(p, "search"));
        if (path.equals("/contacts/add")) return addContact(s, p);
        if (path.equals("/accounts")) return accountSearch(q(p, "search"));
        if (path.equals("/sites")) return sites();
        if (path.equals("/replyproperties")) return replyProperties(findRequest(q(p, "request")), q(p, "type"));
        if (path.equals("/reply")) return reply(s, p);
        if ((m = match("/notes/([^/]+)/(edit|delete)", path)) != null) return editNote(s, m.group(1), m.group(2), p);
        if ((m = match("/worklogs/([^/]+)/(edit|delete)", path)) != null) return editWorklog(s, m.group(1), m.group(2), p);
        if (path.equals("/worklogs")) return worklogList(findRequest(q(p, "request")));
        if ((m = match("/requests/([^/]+)(/.*)?", path)) != null) {
            JSONObject r = findRequest(m.group(1));
            String rest = m.group(2) == null ? "" : m.group(2);
            return requestOp(s, r, rest, p);
        }
        return null;
    }

    private static Matcher match(String regex, String path) throws Exception {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static List<String> strings(JSONArray a) throws Exception {
        List<String> l = new ArrayList<>();
        for (Object o : it(a)) l.add(String.valueOf(o));
        return l;
    }

    private void need(Session s, String permission) throws Exception {
        if (!"true".equals(seed.getJSONObject("roles").getJSONObject(s.user.getString("role")).optString(permission)))
            throw new Fail("Permission denied.");
    }

    // ---- login and session ----

    private Object login(Map<String, List<String>> p) throws Exception {
        String login = q(p, "username"), pw = q(p, "password"), domain = q(p, "domain");
        JSONObject user = null;
        for (Object o : it(seed.getJSONArray("users"))) {
            JSONObject u = (JSONObject) o;
            boolean domainOk = domain.isEmpty() ? !u.has("domain") || !adEnabled
                    : adEnabled && domain.equalsIgnoreCase(u.optString("domain"));
            if (u.getString("login").equalsIgnoreCase(login) && u.getString("password").equals(pw) && domainOk) user = u;
        }
        if (login.isEmpty() || pw.isEmpty() || user == null) return envelope(failed("Invalid username or password."));
        Session s = new Session();
        s.user = user;
        s.buId = user.getJSONArray("businessUnits").getString(0);
        String token = UUID.randomUUID().toString();
        sessions.put(token, s);
        JSONObject details = userDetails(s).put("buildNumber", seed.getString("buildNumber"))
                .put("technicianKey", token).put("technicianName", user.getString("name"));
        JSONObject out = envelope(ok("Login successful.").put("details", details));
        out.getJSONObject("operation").put("roleCode", user.getString("role"));
        return out;
    }

    private JSONObject userDetails(Session s) throws Exception {
        JSONObject perms = copy(seed.getJSONObject("roles").getJSONObject(s.user.getString("role")));
        perms.put("loginName", s.user.getString("email"));
        return new JSONObject().put("businessUnitName", seed.getJSONObject("businessUnits").getString(s.buId))
                .put("businessUnitId", s.buId).put("currency", seed.getString("currency")).put("permissions", perms);
    }

    /** Business unit id for a name the user may use; the session's unit when the name is empty. */
    private String buId(Session s, String name) throws Exception {
        if (name.isEmpty()) return s.buId;
        JSONObject bus = seed.getJSONObject("businessUnits");
        for (Object id : it(s.user.getJSONArray("businessUnits")))
            if (bus.getString((String) id).equals(name)) return (String) id;
        throw new Fail("No such business unit: " + name);
    }

    // ---- requests ----

    private JSONObject findRequest(String id) throws Exception {
        for (Object o : it(requests)) if (((JSONObject) o).getString("WORKORDERID").equals(id)) return (JSONObject) o;
        throw new Fail("No request found:" + id);
    }

    private boolean isClosed(JSONObject r) throws Exception {
        return strings(seed.getJSONArray("closedStatuses")).contains(r.getString("status"));
    }

    private JSONObject findView(String id) throws Exception {
        for (Object o : it(seed.getJSONArray("views"))) if (((JSONObject) o).getString("id").equals(id)) return (JSONObject) o;
        throw new Fail("No such view: " + id);
    }

    private List<JSONObject> inView(Session s, String buId, JSONObject v) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (Object o : it(requests)) {
            JSONObject r = (JSONObject) o;
            if (!r.getString("BUSINESSUNIT").equals(buId)) continue;
            String st = v.getString("status");
            if (st.equals("open") && isClosed(r) || st.equals("closed") && !isClosed(r)) continue;
            if (v.optBoolean("mine") && !r.getString("SUPPORTREP").equals(s.user.getString("name"))) continue;
            if (v.optBoolean("unassigned") && !r.getString("SUPPORTREP").isEmpty()) continue;
            out.add(r);
        }
        out.sort((a, b) -> Integer.parseInt(b.optString("WORKORDERID")) - Integer.parseInt(a.optString("WORKORDERID")));
        return out;
    }

    private Object views(Session s, String method, Map<String, List<String>> p) throws Exception {
        String buId = buId(s, q(p, "businessunit"));
        JSONArray filters = new JSONArray();
        for (Object o : it(seed.getJSONArray("views"))) {
            JSONObject v = (JSONObject) o;
            if (method.equals("GET")) {
                filters.put(new JSONObject().put(v.getString("id"), v.getString("name")).put("order", v.getString("id")));
            } else {
                filters.put(new JSONObject().put("VIEWID", v.getString("id")).put("VIEWNAME", v.getString("name"))
                        .put("COUNT", String.valueOf(inView(s, buId, v).size())));
            }
        }
        return envelope(ok("").put("filters", filters));
    }

    private Object requestList(Session s, Map<String, List<String>> p) throws Exception {
        need(s, "viewRequests");
        List<JSONObject> all = inView(s, buId(s, q(p, "businessunit")), findView(q(p, "view")));
        int limit = p.containsKey("limit") ? Integer.parseInt(q(p, "limit")) : 50;
        int from = p.containsKey("from") ? Math.max(Integer.parseInt(q(p, "from")) - 1, 0) : 0;
        JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(all.size(), from + limit); i++) page.put(listItem(all.get(i)));
        JSONObject out = listResult(page);
        out.getJSONObject("operation").put("details", page);
        return out;
    }

    /** The shape of a row in the requests list (also returned after add and edit). */
    private JSONObject listItem(JSONObject r) throws Exception {
        long due = r.optLong("DUEBYTIME");
        return new JSONObject().put("WORKORDERID", r.getString("WORKORDERID")).put("SUBJECT", r.getString("SUBJECT"))
                .put("CONTACT", r.getString("CONTACT")).put("PRIORITY", r.getString("PRIORITY"))
                .put("status", r.getString("status")).put("SUPPORTREP", r.getString("SUPPORTREP"))
                .put("DUEBYTIME", fmt(due)).put("CREATEDTIME", fmt(r.getLong("CREATEDTIME")))
                .put("ISOVERDUE", String.valueOf(due > 0 && due < System.currentTimeMillis() && !isClosed(r)))
                .put("IGNOREREQUEST", false);
    }

    /** All fields of a request as the request view, details and edit screens read them. */
    private JSONObject requestFields(JSONObject r) throws Exception {
        JSONObject f = new JSONObject();
        for (String k : new String[]{"WORKORDERID", "SUBJECT", "DESCRIPTION", "CONTACT", "CONTACTID", "EMAIL", "PHONE", "MOBILE",
                "ACCOUNT", "SITE", "status", "PRIORITY", "CATEGORY", "SUBCATEGORY", "ITEM", "GROUP", "SUPPORTREP", "LEVEL", "MODE",
                "SUPPORTPLAN_TYPE", "CONTRACTID"})
            f.put(k, r.optString(k));
        f.put("CREATEDTIME", fmt(r.getLong("CREATEDTIME")));
        f.put("DUEBYTIME", fmt(r.optLong("DUEBYTIME")));
        f.put("RESPONSEDUEBYTIME", fmt(r.optLong("RESPONSEDUEBYTIME")));
        f.put("BUSINESSUNIT", seed.getJSONObject("businessUnits").getString(r.getString("BUSINESSUNIT")));
        f.put("userTimeFormat", seed.getString("userTimeFormat"));
        return f;
    }

    private JSONObject findRequester(String idOrName) throws Exception {
        for (Object o : it(requesters)) {
            JSONObject q = (JSONObject) o;
            if (q.getString("CONTACTID").equals(idOrName) || q.getString("NAME").equalsIgnoreCase(idOrName)) return q;
        }
        return null;
    }

    private Object addRequest(Session s, Map<String, List<String>> p) throws Exception {
        need(s, "CreateRequests");
        String subject = q(p, "subject").trim();
        if (subject.isEmpty()) throw new Fail("Subject is required.");
        String buId = buId(s, q(p, "businessunit"));
        JSONObject requester = findRequester(q(p, "requester").trim());
        if (requester == null) {
            if (q(p, "requester").trim().isEmpty()) throw new Fail("Requester is required.");
            requester = newRequester(buId, q(p, "requester").trim(), q(p, "email").trim());
        }
        JSONObject r = newRequest(buId, requester, subject, q(p, "description"), System.currentTimeMillis());
        requests.put(r);
        return envelope(ok("Request added.").put("requests", new JSONObject().put("request", new JSONArray().put(listItem(r)))));
    }

    private JSONObject newRequester(String buId, String name, String email) throws Exception {
        JSONObject q = new JSONObject().put("CONTACTID", String.valueOf(nextId++)).put("NAME", name).put("EMAIL", email)
                .put("PHONE", "").put("MOBILE", "").put("ACCOUNT", "").put("SITE", "").put("DEPARTMENT", "")
                .put("JOBTITLE", "").put("description", "").put("BUSINESSUNIT", buId);
        requesters.put(q);
        return q;
    }

    private Object requestOp(Session s, JSONObject r, String rest, Map<String, List<String>> p) throws Exception {
        switch (rest) {
            case "/update": return update(s, r, p);
            case "/assign": {
                need(s, "assigningTechnician");
                String tech = q(p, "technician");
                if (tech.equals("0")) tech = "";
                if (!tech.isEmpty() && findUser(tech) == null) throw new Fail("No such technician: " + tech);
                r.put("SUPPORTREP", tech);
                return envelope(ok(tech.isEmpty() ? "Request unassigned." : "Request assigned to " + tech + "."));
            }
            case "/close":
                need(s, "closingRequest");
                if (r.getString("status").equals("Closed")) throw new Fail("Request is already closed.");
                r.put("status", "Closed");
                return envelope(ok("Request closed."));
            case "/delete":
                need(s, "deleteRequests");
                for (int i = 0; i < requests.length(); i++) if (requests.get(i) == r) requests.remove(i);
                return envelope(ok("Request " + r.getString("WORKORDERID") + " deleted successfully."));
            case "/notes/add": {
                need(s, "addRequestNotes");
                String text = q(p, "comment").trim();
                if (text.isEmpty()) throw new Fail("Note text is required.");
                JSONObject n = new JSONObject().put("noteID", String.valueOf(nextId++)).put("text", text)
                        .put("isPublic", Boolean.parseBoolean(q(p, "isPublic"))).put("by", s.user.getString("name"))
                        .put("time", System.currentTimeMillis());
                r.getJSONArray("notes").put(n);
                JSONObject out = envelope(ok("Note added."));
                out.getJSONObject("operation").put("notes", new JSONArray().put(noteDetails(n)));
                return out;
            }
            case "/resolution": return envelope(ok("").put("ResolutionDetails", resolution(r)));
            case "/resolution/add": {
                need(s, "modifyResolution");
                String status = q(p, "status");
                if (!status.isEmpty() && !status.equals("0")) {
                    if (!strings(seed.getJSONObject("fields").getJSONArray("status")).contains(status)) throw new Fail("Invalid status: " + status);
                    r.put("status", status);
                }
                setResolution(s, r, q(p, "resolution"));
                return envelope(ok("Resolution saved.").put("ResolutionDetails", resolution(r)));
            }
            case "/worklogs/add": return saveWorklog(s, r, null, p);
        }
        return null;
    }

    private Object update(Session s, JSONObject r, Map<String, List<String>> p) throws Exception {
        need(s, "modifyRequests");
        JSONObject fields = seed.getJSONObject("fields");
        Map<String, String> changes = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : p.entrySet()) {
            String k = e.getKey(), v = e.getValue().get(0).trim();
            if (k.equals("AUTHTOKEN") || k.equals("dateformat")) continue;
            if (k.equals("dueByDate") || k.equals("FRdueByDate")) {
                need(s, "modifyingDueTime");
                String key = k.equals("dueByDate") ? "DUEBYTIME" : "RESPONSEDUEBYTIME";
                try { changes.put(key, String.valueOf(new SimpleDateFormat(q(p, "dateformat"), Locale.ENGLISH).parse(v).getTime())); }
                catch (Exception pe) { throw new Fail("Invalid date: " + v); }
                continue;
            }
            if (v.equals("0") || v.equals("Not Assigned")) v = "";
            if (k.equals("SUBJECT")) {
                if (v.isEmpty()) throw new Fail("Subject is required.");
            } else if (fields.has(k)) {
                if (k.equals("status") && v.isEmpty()) throw new Fail("Status is required.");
                if (!v.isEmpty() && !strings(fields.getJSONArray(k)).contains(v)) throw new Fail("Invalid value for " + k + ": " + v);
            } else if (k.equals("CATEGORY")) {
                if (!v.isEmpty() && category(v) == null) throw new Fail("Invalid category: " + v);
            } else if (k.equals("SUBCATEGORY") || k.equals("ITEM")) {
                // checked below against the chosen category
            } else if (k.equals("GROUP")) {
                if (!v.isEmpty() && group(v) == null) throw new Fail("Invalid group: " + v);
            } else if (k.equals("SUPPORTREP")) {
                if (!v.isEmpty() && findUser(v) == null) throw new Fail("Invalid technician: " + v);
            } else if (k.equals("ACCOUNT")) {
                JSONObject acc = findAccount("ACCOUNTNAME", v);
                if (!v.isEmpty() && acc == null) throw new Fail("Invalid account: " + v);
                changes.put("SUPPORTPLAN_TYPE", acc == null ? "" : acc.optString("SUPPORTPLAN_TYPE"));
                changes.put("CONTRACTID", acc == null ? "" : acc.optString("CONTRACTID"));
            } else {
                throw new Fail("Field cannot be edited: " + k);
            }
            changes.put(k, v);
        }
        String cat = changes.getOrDefault("CATEGORY", r.optString("CATEGORY"));
        String sub = changes.getOrDefault("SUBCATEGORY", changes.containsKey("CATEGORY") ? "" : r.optString("SUBCATEGORY"));
        String item = changes.getOrDefault("ITEM", changes.containsKey("CATEGORY") || changes.containsKey("SUBCATEGORY") ? "" : r.optString("ITEM"));
        if (!sub.isEmpty() && subcategory(cat, sub) == null) throw new Fail("Invalid subcategory: " + sub);
        if (!item.isEmpty() && (subcategory(cat, sub) == null || !strings(subcategory(cat, sub).getJSONArray("items")).contains(item)))
            throw new Fail("Invalid item: " + item);
        changes.put("SUBCATEGORY", sub);
        changes.put("ITEM", item);
        for (Map.Entry<String, String> e : changes.entrySet()) {
            String k = e.getKey();
            boolean date = k.endsWith("BYTIME");
            Object old = r.opt(k);
            if (String.valueOf(old == null ? "" : old).equals(e.getValue())) continue;
            if (date) r.put(k, Long.parseLong(e.getValue())); else r.put(k, e.getValue());
        }
        return envelope(ok("Request updated.").put("requests", new JSONObject().put("request", new JSONArray().put(listItem(r)))));
    }

    private JSONObject resolution(JSONObject r) throws Exception {
        JSONObject res = r.optJSONObject("resolution");
        if (res == null) return new JSONObject(); // no RESOLUTION key: none written yet
        return new JSONObject().put("RESOLUTION", res.getString("text")).put("SUBMITTEDBY", res.getString("by"))
                .put("SUBMITTEDON", fmt(res.getLong("time")));
    }

    private void setResolution(Session s, JSONObject r, String text) throws Exception {
        if (text.trim().isEmpty()) throw new Fail("Resolution text is required.");
        r.put("resolution", new JSONObject().put("text", text).put("by", s.user.getString("name")).put("time", System.currentTimeMillis()));
    }

    private JSONObject findUser(String name) throws Exception {
        for (Object o : it(seed.getJSONArray("users"))) if (((JSONObject) o).getString("name").equals(name)) return (JSONObject) o;
        return null;
    }

    // ---- conversations and notes ----

    /** Conversations and notes, oldest first, as the request view threads read them. */
    private Object conversationList(JSONObject r) throws Exception {
        List<JSONObject> all = new ArrayList<>();
        for (Object o : it(r.getJSONArray("conversations"))) all.add(conversationItem((JSONObject) o));
        for (Object o : it(r.getJSONArray("notes"))) {
            JSONObject n = (JSONObject) o;
            all.add(new JSONObject().put("noteID", n.getString("noteID")).put("notifyType", "Notes")
                    .put("recentActUser", n.getString("by")).put("notifDate", fmt(n.getLong("time")))
                    .put("isPublic", String.valueOf(n.getBoolean("isPublic"))).put("subType", "").put("t", n.getLong("time")));
        }
        all.sort((a, b) -> Long.compare(a.optLong("t"), b.optLong("t")));
        JSONArray out = new JSONArray();
        for (JSONObject c : all) { c.remove("t"); out.put(c); }
        return listResult(out);
    }

    private JSONObject conversationItem(JSONObject c) throws Exception {
        return new JSONObject().put("notifID", c.getString("notifID")).put("notifyType", c.getString("type"))
                .put("recentActUser", c.getString("from")).put("notifDate", fmt(c.getLong("time")))
                .put("subType", "").put("t", c.getLong("time"));
    }

    private JSONObject noteDetails(JSONObject n) throws Exception {
        return new JSONObject().put("noteID", n.getString("noteID")).put("notesID", n.getString("noteID"))
                .put("notesText", n.getString("text")).put("isPublic", n.getBoolean("isPublic"))
                .put("CREATEDBY", n.getString("by")).put("notesDate", fmt(n.getLong("time")));
    }

    private Object conversation(String type, String id) throws Exception {
        for (Object o : it(requests)) {
            JSONObject r = (JSONObject) o;
            if (type.equalsIgnoreCase("Notes")) {
                for (Object n : it(r.getJSONArray("notes")))
                    if (((JSONObject) n).getString("noteID").equals(id))
                        return envelope(ok("").put("conversationDetails", noteDetails((JSONObject) n)));
            } else {
                for (Object c : it(r.getJSONArray("conversations"))) {
                    JSONObject cj = (JSONObject) c;
                    if (cj.getString("notifID").equals(id))
                        return envelope(ok("").put("conversationDetails", new JSONObject().put("DESCRIPTION", cj.getString("description"))
                                .put("TITLE", cj.getString("title")).put("TO", cj.getString("to")).put("CC", cj.optString("cc"))
                                .put("CREATEDBY", cj.getString("from")).put("NOTIFICATIONID", id)));
                }
            }
        }
        throw new Fail("No such conversation: " + id);
    }

    private Object editNote(Session s, String noteId, String op, Map<String, List<String>> p) throws Exception {
        for (Object o : it(requests)) {
            JSONArray notes = ((JSONObject) o).getJSONArray("notes");
            for (int i = 0; i < notes.length(); i++) {
                JSONObject n = notes.getJSONObject(i);
                if (!n.getString("noteID").equals(noteId)) continue;
                boolean own = n.getString("by").equals(s.user.getString("name"));
                if (op.equals("delete")) {
                    need(s, "deleteRequestNotes");
                    if (!own) need(s, "delOtherUserNotes");
                    notes.remove(i);
                    return envelope(ok("Note deleted."));
                }
                need(s, "editRequestNotes");
                if (!own) need(s, "editOtherUserNotes");
                String text = q(p, "comment").trim();
                if (text.isEmpty()) throw new Fail("Note text is required.");
                n.put("text", text).put("isPublic", Boolean.parseBoolean(q(p, "isPublic"))).put("time", System.currentTimeMillis());
                return envelope(ok("Note updated."));
            }
        }
        throw new Fail("No such note: " + noteId);
    }

    private Object replyProperties(JSONObject r, String type) throws Exception {
        boolean notify = type.startsWith("NOTIFY");
        return envelope(ok("").put("ReplyDetails", new JSONObject().put("toAddress", r.getString("EMAIL"))
                .put("ccAddress", "").put("subject", (notify ? "Re: [Notification] " : "Re: ") + r.getString("SUBJECT"))));
    }

    private Object reply(Session s, Map<String, List<String>> p) throws Exception {
        String type = q(p, "notificationType");
        need(s, type.endsWith("FORWARD") ? "forwardingRequest" : "replyToRequest");
        JSONObject r = null;
        if (p.containsKey("woID")) r = findRequest(q(p, "woID"));
        else for (Object o : it(requests))
            for (Object c : it(((JSONObject) o).getJSONArray("conversations")))
                if (((JSONObject) c).getString("notifID").equals(q(p, "convID"))) r = (JSONObject) o;
        if (r == null) throw new Fail("No such conversation: " + q(p, "convID"));
        String to = q(p, "toAddress").trim();
        if (to.isEmpty()) throw new Fail("To address is required.");
        r.getJSONArray("conversations").put(new JSONObject().put("notifID", String.valueOf(nextId++)).put("type", type.isEmpty() ? "REQREPLY" : type)
                .put("from", s.user.getString("name")).put("to", to).put("cc", q(p, "ccAddress"))
                .put("title", q(p, "subject")).put("description", q(p, "description")).put("time", System.currentTimeMillis()));
        String msg = type.endsWith("FORWARD") ? "Request forwarded." : "Reply sent.";
        return envelope(ok(msg).put("statusmessage", msg));
    }

    // ---- field values ----

    private JSONObject category(String name) throws Exception {
        for (Object o : it(seed.getJSONArray("categories"))) if (((JSONObject) o).getString("name").equals(name)) return (JSONObject) o;
        return null;
    }

    private JSONObject subcategory(String cat, String name) throws Exception {
        JSONObject c = category(cat);
        if (c == null) return null;
        for (Object o : it(c.getJSONArray("subcategories"))) if (((JSONObject) o).getString("name").equals(name)) return (JSONObject) o;
        return null;
    }

    private JSONObject group(String name) throws Exception {
        for (Object o : it(seed.getJSONArray("groups"))) if (((JSONObject) o).getString("name").equals(name)) return (JSONObject) o;
        return null;
    }

    private List<String> names(JSONArray a) throws Exception {
        List<String> l = new ArrayList<>();
        for (Object o : it(a)) l.add(((JSONObject) o).getString("name"));
        return l;
    }

    /** Values of one request field; parent narrows subcategory (category), item (subcategory) and technician (group). */
    private Object fieldList(String field, String parent) throws Exception {
        List<String> values;
        JSONObject fields = seed.getJSONObject("fields");
        if (fields.has(field)) {
            values = strings(fields.getJSONArray(field));
        } else switch (field) {
            case "CATEGORY": values = names(seed.getJSONArray("categories")); break;
            case "SUBCATEGORY": {
                JSONObject c = category(parent == null ? "" : parent);
                values = c == null ? new ArrayList<>() : names(c.getJSONArray("subcategories"));
                break;
            }
            case "ITEM": {
                values = new ArrayList<>();
                for (Object c : it(seed.getJSONArray("categories")))
                    for (Object sc : it(((JSONObject) c).getJSONArray("subcategories")))
                        if (((JSONObject) sc).getString("name").equals(parent)) values.addAll(strings(((JSONObject) sc).getJSONArray("items")));
                break;
            }
            case "GROUP": values = names(seed.getJSONArray("groups")); break;
            case "SUPPORTREP": {
                JSONObject g = parent == null || parent.isEmpty() ? null : group(parent);
                values = g != null ? strings(g.getJSONArray("technicians")) : new ArrayList<>();
                if (g == null) for (Object u : it(seed.getJSONArray("users"))) values.add(((JSONObject) u).getString("name"));
                break;
            }
            case "support_rep_cost":
                values = new ArrayList<>();
                for (Object u : it(seed.getJSONArray("users")))
                    values.add("name=" + ((JSONObject) u).getString("name") + ",cost=" + ((JSONObject) u).getString("cost"));
                break;
            case "RATETYPE":
                values = new ArrayList<>();
                for (Object t : it(seed.getJSONArray("rateTypes")))
                    values.add("name=" + ((JSONObject) t).getString("name") + ",cost=" + ((JSONObject) t).getString("cost"));
                break;
            default: throw new Fail("Unknown field: " + field);
        }
        JSONObject map = idMap(values);
        return envelope(ok("").put("field_details", map).put("field_list", map));
    }

    private Object sites() throws Exception {
        JSONArray out = new JSONArray();
        for (Object o : it(seed.getJSONArray("accounts"))) {
            JSONObject a = (JSONObject) o;
            JSONArray sites = new JSONArray();
            for (String s : strings(a.getJSONArray("sites"))) sites.put(new JSONObject().put("siteName", s));
            out.put(new JSONObject().put("ACCOUNTNAME", a.getString("ACCOUNTNAME")).put("sites", sites));
        }
        return listResult(out);
    }

    // ---- requesters and accounts ----

    private static boolean matches(String search, String... values) throws Exception {
        String s = search.replace("*", "").trim().toLowerCase(Locale.ROOT);
        for (String v : values) if (v.toLowerCase(Locale.ROOT).contains(s)) return true;
        return false;
    }

    private Object requesterSearch(String buId, String search) throws Exception {
        JSONArray out = new JSONArray();
        for (Object o : it(requesters)) {
            JSONObject q = (JSONObject) o;
            if (q.getString("BUSINESSUNIT").equals(buId) && matches(search, q.getString("NAME"), q.optString("EMAIL"))) {
                JSONObject c = copy(q);
                c.remove("BUSINESSUNIT");
                out.put(c);
            }
        }
        if (out.length() == 0) return envelope(failed("No requester is having Name: " + search.replace("*", "")));
        return envelope(ok("").put("contacts", new JSONObject().put("contact", out)));
    }

    private Object addContact(Session s, Map<String, List<String>> p) throws Exception {
        need(s, "addingRequester");
        String name = q(p, "name").trim();
        if (name.isEmpty()) throw new Fail("Name is required.");
        for (Object o : it(requesters))
            if (((JSONObject) o).getString("NAME").equalsIgnoreCase(name) && ((JSONObject) o).getString("BUSINESSUNIT").equals(buId(s, q(p, "businessunit"))))
                return envelope(new JSONObject().put("status", "Failure").put("message", "Requester " + name + " already exists."));
        newRequester(buId(s, q(p, "businessunit")), name, q(p, "email").trim());
        return envelope(ok("Requester added."));
    }

    private JSONObject findAccount(String key, String value) throws Exception {
        for (Object o : it(seed.getJSONArray("accounts"))) if (((JSONObject) o).getString(key).equals(value)) return (JSONObject) o;
        return null;
    }

    private JSONObject account(String id) throws Exception {
        JSONObject a = findAccount("ACCOUNTID", id);
        if (a == null) throw new Fail("No such account: " + id);
        JSONObject out = copy(a);
        out.remove("sites");
        return out;
    }

    private Object accountSearch(String search) throws Exception {
        JSONArray out = new JSONArray();
        for (Object o : it(seed.getJSONArray("accounts"))) {
            JSONObject a = (JSONObject) o;
            if (matches(search, a.getString("ACCOUNTNAME"), a.optString("INDUSTRY"))) out.put(account(a.getString("ACCOUNTID")));
        }
        if (out.length() == 0) return envelope(failed("No requester is having Name: " + search.replace("*", "")));
        return envelope(ok("").put("accounts", new JSONObject().put("account", out)));
    }

    // ---- work logs ----

    private JSONObject worklogItem(JSONObject w) throws Exception {
        JSONObject out = copy(w);
        out.put("EXECUTEDTIME", fmt(w.getLong("EXECUTEDTIME")));
        return out;
    }

    private Object worklogList(JSONObject r) throws Exception {
        JSONArray list = new JSONArray();
        double cost = 0;
        int mins = 0;
        for (Object o : it(r.getJSONArray("worklogs"))) {
            JSONObject w = (JSONObject) o;
            list.put(worklogItem(w));
            cost += Double.parseDouble(w.optString("COST", "0"));
            mins += w.getInt("WORKHOURS") * 60 + w.getInt("WORKMINUTES");
        }
        return envelope(ok("").put("timeEntries", new JSONObject().put("timeEntry", list))
                .put("total", new JSONObject().put("COST", String.valueOf(cost)).put("WORKHOURS", mins / 60).put("WORKMINUTES", mins % 60)));
    }

    private Object saveWorklog(Session s, JSONObject r, JSONObject w, Map<String, List<String>> p) throws Exception {
        String tech = q(p, "supportRep").trim();
        if (findUser(tech) == null) throw new Fail("No such technician: " + tech);
        if (!tech.equals(s.user.getString("name"))) need(s, "assigningTechnician");
        long executed;
        try { executed = new SimpleDateFormat(q(p, "dateformat"), Locale.ENGLISH).parse(q(p, "executedTime")).getTime(); }
        catch (Exception e) { throw new Fail("Invalid start time: " + q(p, "executedTime")); }
        int h, m;
        try { h = Integer.parseInt(q(p, "workHours")); m = Integer.parseInt(q(p, "workMinutes")); }
        catch (NumberFormatException e) { throw new Fail("Invalid time spent."); }
        String entry = q(p, "timeEntryType");
        if (!entry.isEmpty() && !strings(seed.getJSONArray("timeEntryTypes")).contains(entry)) throw new Fail("Invalid time entry type: " + entry);
        String rate = q(p, "rateType");
        if (!rate.isEmpty() && !names(seed.getJSONArray("rateTypes")).contains(rate)) throw new Fail("Invalid rate type: " + rate);
        boolean add = w == null;
        if (add) {
            w = new JSONObject().put("WORKLOGID", String.valueOf(nextId++));
            r.getJSONArray("worklogs").put(w);
        }
        String cost = q(p, "cost").trim(), other = q(p, "additionalCost").trim();
        w.put("TECHNICIAN", tech).put("EXECUTEDTIME", executed).put("WORKHOURS", h).put("WORKMINUTES", m)
                .put("DESCRIPTION", q(p, "description")).put("CHARGETYPE", q(p, "billingStatus")).put("TIMEENTRYTYPE", entry)
                .put("RATETYPE", rate).put("COST", cost.isEmpty() ? "0.0" : cost).put("OTHER_CHARGE", other.isEmpty() ? "0.0" : other);
        return envelope(ok(add ? "Work log added." : "Work log updated.").put("WORKLOGID", w.getString("WORKLOGID")));
    }

    private Object editWorklog(Session s, String id, String op, Map<String, List<String>> p) throws Exception {
        for (Object o : it(requests)) {
            JSONObject r = (JSONObject) o;
            JSONArray wls = r.getJSONArray("worklogs");
            for (int i = 0; i < wls.length(); i++) {
                if (!wls.getJSONObject(i).getString("WORKLOGID").equals(id)) continue;
                if (op.equals("edit")) return saveWorklog(s, r, wls.getJSONObject(i), p);
                if (!wls.getJSONObject(i).getString("TECHNICIAN").equals(s.user.getString("name"))) need(s, "assigningTechnician");
                wls.remove(i);
                return envelope(ok("Work log deleted."));
            }
        }
        throw new Fail("No such work log: " + id);
    }
}
