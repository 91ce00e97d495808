// Stand-in for the app's own ledger server (which can't be had here): keeps accounts, ledgers, records and files in memory; HTTPS on this machine. Not the real server.
package ir.talriria.stubs;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;
import org.json.*;

public class LedgerServer {
    static class Account {
        String password; boolean activated;
        final Map<String, String> ledgers = new LinkedHashMap<>();
        Map<String, JSONObject> records = new LinkedHashMap<>();
        final Map<String, String> mutations = new HashMap<>(); // mutation_id -> record id
        final Map<String, String[]> files = new LinkedHashMap<>(); // file id -> {record id, name}
        final Map<String, byte[]> data = new HashMap<>();
    }
    @SuppressWarnings("serial") static class Fail extends Exception {
        final int status; final JSONObject body;
        Fail(int status, JSONObject body) { this.status = status; this.body = body; }
    }

    private static final Charset UTF8 = StandardCharsets.UTF_8, LATIN1 = StandardCharsets.ISO_8859_1;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();    // token -> phone
    private final Map<String, String> codes = new HashMap<>();     // phone|purpose -> code
    private final Map<String, String> lastCodes = new HashMap<>(); // phone -> code
    private HttpsServer server;
    private ExecutorService executor;

    public static LedgerServer start(int port, String keystorePath, String keystorePassword) throws Exception {
        char[] pass = keystorePassword.toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        LedgerServer s = new LedgerServer();
        s.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.server.createContext("/", s::handle);
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
        s.server.start();
        return s;
    }

    public void stop() { server.stop(0); executor.shutdownNow(); }

    public int port() { return server.getAddress().getPort(); }

    public synchronized String lastCode(String phone) { return lastCodes.get(phone); }

    public synchronized void setActivated(String phone, boolean activated) {
        Account a = accounts.get(phone);
        if (a == null) throw new IllegalArgumentException("no account " + phone);
        a.activated = activated;
    }

    public synchronized List<JSONObject> records(String phone) {
        List<JSONObject> out = new ArrayList<>();
        Account a = accounts.get(phone);
        if (a != null) for (JSONObject r : a.records.values()) // copies, so tests can't alter the server's state
            try { out.add(new JSONObject(r.toString())); } catch (JSONException e) { throw new IllegalStateException(e); }
        return out;
    }

    public static void main(String[] args) throws Exception { // args: port keystore.p12 password
        start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("LedgerServer listening on https://127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200; Object answer;
        try { answer = route(ex); }
        catch (Fail f) { status = f.status; answer = f.body; }
        catch (JSONException e) { status = 400; answer = "{\"detail\": \"bad JSON\"}"; }
        catch (Exception e) { status = 500; answer = "{\"detail\": \"server error\"}"; e.printStackTrace(); }
        boolean bin = answer instanceof byte[];
        byte[] out = bin ? (byte[]) answer : answer.toString().getBytes(UTF8);
        ex.getResponseHeaders().set("Content-Type", bin ? "application/octet-stream" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private Object route(HttpExchange ex) throws Exception {
        String raw = ex.getRequestURI().getRawPath();
        int at = raw.indexOf("/api/");
        if (at < 0) throw fail(404, "not found");
        String[] p = raw.substring(at + 5).replaceAll("^/+|/+$", "").split("/+");
        for (int i = 0; i < p.length; i++) p[i] = URLDecoder.decode(p[i], UTF8);
        String m = ex.getRequestMethod(), call = m + " " + String.join("/", p);
        byte[] body;
        try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
        String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        JSONObject j = body.length == 0 || ctype.startsWith("multipart/") ? new JSONObject() : new JSONObject(new String(body, UTF8));
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Token ") ? auth.substring(6).trim() : "";

        synchronized (this) {
            if (call.equals("POST auth/otp")) return otp(j);
            if (call.equals("POST auth/verify")) return verify(j);
            if (call.equals("POST auth/login")) {
                Account a = accounts.get(str(j, "phone"));
                if (a == null || !a.password.equals(str(j, "password"))) throw fail(400, "شماره یا رمز نادرست است");
                return session(str(j, "phone"), a);
            }
            String phone = tokens.get(token);
            Account a = phone == null ? null : accounts.get(phone);
            if (a == null) throw fail(401, "Invalid token.");
            switch (call) {
                case "POST auth/logout": tokens.remove(token); return new JSONObject();
                case "GET account": return new JSONObject().put("activated", a.activated).put("phone", phone);
                case "DELETE account":
                    if (!"DELETE".equals(str(j, "confirmation"))) throw fail(400, "confirmation must be DELETE");
                    if (!a.password.equals(str(j, "password"))) throw fail(400, "رمز نادرست است");
                    accounts.remove(phone);
                    tokens.values().removeIf(phone::equals);
                    return new JSONObject();
                case "GET workspaces": {
                    JSONArray out = new JSONArray();
                    for (Map.Entry<String, String> e : a.ledgers.entrySet()) out.put(new JSONObject().put("id", e.getKey()).put("name", e.getValue()));
                    return out;
                }
                case "POST workspaces": {
                    String id = need(j, "id"), name = str(j, "name");
                    a.ledgers.put(id, name);
                    return new JSONObject().put("id", id).put("name", name);
                }
                case "POST sync": return sync(a, j);
                case "GET sync": {
                    JSONArray out = new JSONArray();
                    for (JSONObject r : a.records.values()) out.put(r);
                    return new JSONObject().put("records", out);
                }
                case "POST payment/checkout": {
                    String host = ex.getRequestHeaders().getFirst("Host");
                    if (host == null) host = "127.0.0.1:" + server.getAddress().getPort();
                    return new JSONObject().put("url", "https://" + host + raw.substring(0, at) + "/checkout/" + randomHex(12));
                }
            }
            if (p.length == 3 && p[0].equals("records") && p[2].equals("attachments") && (m.equals("GET") || m.equals("POST"))) {
                if (!a.records.containsKey(p[1])) throw fail(404, "record not found");
                if (m.equals("POST")) upload(a, p[1], ctype, body);
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String[]> e : a.files.entrySet())
                    if (e.getValue()[0].equals(p[1])) list.put(new JSONObject().put("id", e.getKey()).put("name", e.getValue()[1]));
                return list;
            }
            if (p.length == 2 && p[0].equals("attachments") && m.equals("GET")) {
                if (!a.data.containsKey(p[1])) throw fail(404, "file not found");
                return a.data.get(p[1]);
            }
            throw fail(404, "not found");
        }
    }

    private Object otp(JSONObject j) throws Exception {
        String phone = need(j, "phone"), purpose = str(j, "purpose");
        boolean exists = accounts.containsKey(phone);
        if (purpose.equals("register") && exists) throw fail(400, "این شماره قبلاً ثبت شده است");
        if (!purpose.equals("register") && !exists) throw fail(400, "حسابی با این شماره نیست");
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(phone + "|" + purpose, code);
        lastCodes.put(phone, code);
        System.out.println("OTP " + phone + " " + code);
        return new JSONObject();
    }

    private Object verify(JSONObject j) throws Exception {
        String phone = need(j, "phone"), purpose = str(j, "purpose"), key = phone + "|" + purpose, code = str(j, "code");
        if (code.isEmpty() || !code.equals(codes.get(key))) throw fail(400, "کد نادرست است");
        String password = str(j, "password");
        if (password.length() < 6) throw fail(400, "رمز باید دست‌کم ۶ نویسه باشد");
        Account a = accounts.get(phone);
        if (purpose.equals("register")) {
            if (a != null) throw fail(400, "این شماره قبلاً ثبت شده است");
            accounts.put(phone, a = new Account());
        } else if (a == null) throw fail(400, "حسابی با این شماره نیست");
        codes.remove(key);
        a.password = password;
        return session(phone, a);
    }

    private JSONObject session(String phone, Account a) throws JSONException {
        String token = randomHex(20);
        tokens.put(token, phone);
        return new JSONObject().put("token", token).put("phone", phone).put("activated", a.activated);
    }

    private Object sync(Account a, JSONObject j) throws Exception {
        JSONArray muts = j.optJSONArray("mutations");
        if (muts == null) throw fail(400, "mutations required");
        Map<String, JSONObject> recs = new LinkedHashMap<>(a.records); // work on copies: all or nothing
        Map<String, String> seen = new HashMap<>(a.mutations);
        int live = 0;
        for (JSONObject r : recs.values()) if (!r.optBoolean("deleted")) live++;
        JSONArray results = new JSONArray();
        for (int i = 0; i < muts.length(); i++) {
            JSONObject mu = muts.getJSONObject(i);
            String id = need(mu, "id"), mid = str(mu, "mutation_id");
            JSONObject stored = recs.get(id);
            if (!mid.isEmpty() && id.equals(seen.get(mid)) && stored != null) {
                results.put(new JSONObject().put("status", "ok").put("record", stored));
                continue;
            }
            int version = stored == null ? 0 : stored.optInt("version");
            if (mu.optInt("base_version", 0) != version) {
                results.put(new JSONObject().put("status", "conflict").put("server", stored == null ? JSONObject.NULL : stored));
                continue;
            }
            boolean deleted = mu.optBoolean("deleted");
            if (stored == null && !deleted) {
                if (!a.activated && live >= 1)
                    throw new Fail(409, new JSONObject().put("code", "record_limit").put("detail", "در نسخهٔ رایگان فقط یک رکورد می‌توان داشت"));
                live++;
            } else if (stored != null && deleted != stored.optBoolean("deleted")) live += deleted ? -1 : 1;
            JSONObject payload = mu.isNull("payload") ? new JSONObject() : mu.getJSONObject("payload");
            JSONObject rec = new JSONObject().put("id", id).put("workspace_id", orNull(mu, "workspace_id"))
                    .put("kind", orNull(mu, "kind")).put("payload", payload).put("version", version + 1).put("deleted", deleted);
            recs.put(id, rec);
            if (!mid.isEmpty()) seen.put(mid, id);
            results.put(new JSONObject().put("status", "ok").put("record", rec));
        }
        a.records = recs;
        a.mutations.putAll(seen);
        return new JSONObject().put("results", results);
    }

    // multipart/form-data: field "id" = file id, field "file" = filename + bytes
    private void upload(Account a, String recordId, String ctype, byte[] body) throws Exception {
        int b = ctype.indexOf("boundary=");
        if (!ctype.startsWith("multipart/form-data") || b < 0) throw fail(400, "multipart/form-data expected");
        byte[] delim = ("\r\n--" + ctype.substring(b + 9).split(";")[0].trim().replace("\"", "")).getBytes(LATIN1);
        byte[] buf = new byte[body.length + 2]; // leading CRLF makes the first delimiter like the rest
        buf[0] = '\r'; buf[1] = '\n';
        System.arraycopy(body, 0, buf, 2, body.length);
        String fileId = null, name = null; byte[] data = null;
        for (int pos = indexOf(buf, delim, 0); pos >= 0; ) {
            int start = pos + delim.length;
            if (start + 1 < buf.length && buf[start] == '-' && buf[start + 1] == '-') break; // closing delimiter
            int headEnd = indexOf(buf, "\r\n\r\n".getBytes(LATIN1), start), next = indexOf(buf, delim, start);
            if (headEnd < 0 || next < 0 || headEnd > next) throw fail(400, "bad multipart body");
            String headers = new String(buf, start, headEnd - start, UTF8);
            byte[] content = Arrays.copyOfRange(buf, headEnd + 4, next);
            String field = param(headers, "name"), filename = param(headers, "filename");
            if ("id".equals(field)) fileId = new String(content, UTF8).trim();
            if ("file".equals(field)) { data = content; name = filename == null ? "file" : filename.replaceAll(".*[/\\\\]", ""); }
            pos = next;
        }
        if (fileId == null || fileId.isEmpty() || data == null) throw fail(400, "fields id and file are required");
        a.files.put(fileId, new String[] {recordId, name});
        a.data.put(fileId, data);
    }

    private static String param(String headers, String key) {
        java.util.regex.Matcher mt = java.util.regex.Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return mt.find() ? mt.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int k = 0; k < needle.length; k++) if (hay[i + k] != needle[k]) continue outer;
            return i;
        }
        return -1;
    }

    private static String str(JSONObject j, String key) { return j.isNull(key) ? "" : j.optString(key); }

    private static Object orNull(JSONObject j, String key) { return j.isNull(key) ? JSONObject.NULL : j.opt(key); }

    private static String need(JSONObject j, String key) throws Exception {
        if (str(j, key).isEmpty()) throw fail(400, key + " is required");
        return str(j, key);
    }

    private static Fail fail(int status, String detail) throws JSONException {
        return new Fail(status, new JSONObject().put("detail", detail));
    }

    private String randomHex(int bytes) {
        return String.format("%0" + 2 * bytes + "x", new java.math.BigInteger(8 * bytes, random));
    }
}
