/*
 * Stands in for the app's HTTPS backend (https://public-api.example:8053, the host and paths of
 * cn.sytarex.sdk.SytarexApiDefines). A small working server: it keeps users, tokens, contacts,
 * phone books, meetings/rooms, files and pushes in memory while it runs and answers in the
 * {"code","message","data"} envelope that SytarexApi reads (code 0 = success, -1 = unknown or
 * expired X-Api-Token). Verify codes are printed on the console (no SMS is sent).
 *
 * Certificate (self-signed, made once with the JDK's keytool in stubs/stubserver/):
 *   keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -validity 36500 \
 *       -dname "CN=public-api.example" \
 *       -ext "SAN=dns:public-api.example,dns:internal-api.example,dns:localhost,ip:127.0.0.1" \
 *       -storetype PKCS12 -keystore server.p12 -storepass stubpass -keypass stubpass
 *   keytool -exportcert -rfc -alias stubserver -keystore server.p12 -storepass stubpass -file server.crt
 *   keytool -importcert -noprompt -alias stubserver -file server.crt \
 *       -storetype PKCS12 -keystore truststore.p12 -storepass stubpass
 *
 * Stored avatars/photos are served over plain HTTP on port - 1 (8052), as the app's image
 * loaders only take http URLs.
 *
 * Start (from the project root, after a build):
 *   java -cp target/classes:$HOME/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar:\
 *       $HOME/.m2/repository/org/java-websocket/Java-WebSocket/1.5.7/Java-WebSocket-1.5.7.jar:\
 *       $HOME/.m2/repository/org/slf4j/slf4j-api/2.0.6/slf4j-api-2.0.6.jar \
 *       stubserver.StubServer [port]
 * Tests: StubServer.start(8053) ... stop(). The app's JVM points the fixed host here with
 *   -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/stubserver/truststore.p12
 *   -Djavax.net.ssl.trustStorePassword=stubpass
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves the app's REST calls from in-memory maps: handle reads each request through parse into a
 * Req (query, form or multipart fields, uploads, and the token found by the X-Api-Token header),
 * then sends /files/ paths the stored bytes or a drawn default avatar, page paths generated HTML,
 * and all else to api, whose result or ApiError fills the code/message/data envelope. A path api
 * does not know gives 404, and any other throwable gives 500. The maps are used inside blocks
 * synchronized on the instance, which the static test helpers reach through sCurrent, set by
 * start. Changes bump per-user, per-type update times.
 */
public class StubServer {
    private static final String TAG = "StubServer";

    public static final int PORT = 8053;
    public static final String KEYSTORE = "stubs/stubserver/server.p12";
    public static final String TRUSTSTORE = "stubs/stubserver/truststore.p12";
    public static final String STORE_PASSWORD = "stubpass";
    /** Signalling replacements (Janus audiobridge, media server) that /service/room/get names. */
    public static final String JANUS_URL = "ws://127.0.0.1:8054/janus";
    public static final String MEDIA_URL = "ws://127.0.0.1:8054/media";
    /** Lifetime of a new token in seconds; tests may shorten it. */
    public static volatile long sTokenLifetime = 7 * 24 * 3600;

    /* error codes (IErrorCode: -1 = auth expired) */
    static final int ERR_AUTH = -1;
    static final int ERR_LOGIN_REQUIRED = 1;
    static final int ERR_NO_USER = 1001;
    static final int ERR_PASSWORD = 1002;
    static final int ERR_VERIFY_CODE = 1003;
    static final int ERR_PHONE_USED = 1004;
    static final int ERR_PHONE_FORMAT = 1005;
    static final int ERR_PASSWORD_FORMAT = 1006;
    static final int ERR_NO_ROOM = 1007;
    static final int ERR_ROOM_PASSWORD = 1008;
    static final int ERR_FORBIDDEN = 1009;
    static final int ERR_PARAM = 1010;

    private static final String DEFAULT_HEAD = "default_head.png";
    private static final DateTimeFormatter TIME_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());
    private static final String[] UPDATE_TYPES = {"contact", "meeting", "document", "mobile_contact"};

    private static volatile StubServer sCurrent;

    private final HttpsServer mServer;
    /** Plain HTTP listener (port - 1) for the stored images: the app's image loaders take http URLs. */
    private final HttpServer mFileServer;
    private final int mFilesPort;
    /** The WebSocket signalling replacements on JANUS_URL / MEDIA_URL. */
    private SignalServer mSignal;
    private final ExecutorService mExecutor;
    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random mRandom = new Random();
    private int mNextId = 1000;

    private final Map<String, Account> mUsers = new LinkedHashMap<>();
    private final Map<String, Token> mTokens = new HashMap<>();
    private final Map<String, String> mCodes = new HashMap<>();
    private final Map<String, Meeting> mMeetings = new LinkedHashMap<>();
    private final Map<String, Doc> mDocs = new LinkedHashMap<>();
    private final Map<String, byte[]> mFiles = new HashMap<>();
    private final Map<String, List<Map<String, String>>> mPushes = new HashMap<>();
    private final Set<String> mFailNext = new HashSet<>();

    static class Account {
        String id, uuid, phone, email, name, sex, password, head;
        final Map<String, Relation> contacts = new LinkedHashMap<>();
        final Map<String, Set<String>> phoneBooks = new HashMap<>();
        final Set<String> invited = new LinkedHashSet<>();
        final Map<String, Long> times = new HashMap<>();
    }

    static class Relation {
        String contactId, status;
    }

    static class Token {
        String token, uid, cid;
        long expire;
        Account user;
    }

    static class Meeting {
        String id, roomId, roomName, title, category, type, startTime, password, description, ownerId;
        long expire;
        int enterCount;
        final List<String> participants = new ArrayList<>();
        final List<Map<String, String>> unregistered = new ArrayList<>();
    }

    static class Doc {
        String id, owner, roomName, fileName, fileType, status, time;
    }

    static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One parsed request: query + form/multipart fields, uploaded files, caller. */
    static class Req {
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        String host;
        Token token;

        String get(String key) {
            return params.get(key);
        }

        String need(String key) {
            String v = params.get(key);
            if (v == null || v.isEmpty() || "null".equals(v)) {
                throw new ApiError(ERR_PARAM, "缺少参数 " + key);
            }
            return v;
        }
    }

    private StubServer(int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubserver.keystore", KEYSTORE))) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/", this::handle);
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mFilesPort = port - 1;
        mFileServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mFilesPort), 0);
        mFileServer.createContext("/files/", this::handle);
        mFileServer.setExecutor(mExecutor);
    }

    /** Starts a server on a background thread; it keeps its state until stop(). */
    public static StubServer start(int port) throws Exception {
        StubServer server = new StubServer(port);
        server.mServer.start();
        server.mFileServer.start();
        server.mSignal = SignalServer.start(SignalServer.PORT);
        sCurrent = server;
        log("listening on https://127.0.0.1:" + port + " (images on http port " + server.mFilesPort + ")");
        return server;
    }

    public void stop() {
        mServer.stop(0);
        mFileServer.stop(0);
        try {
            mSignal.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mExecutor.shutdownNow();
        if (sCurrent == this) {
            sCurrent = null;
        }
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
    }

    /* ---------- accessors for tests ---------- */

    /** The last verify code the running server issued for a phone (sign-up or reset). */
    public static String lastVerifyCode(String phone) {
        StubServer s = sCurrent;
        synchronized (s) {
            return s.mCodes.get(phone);
        }
    }

    /** The pushes the running server keeps for a user id, oldest first. */
    public static List<Map<String, String>> pushes(String userId) {
        StubServer s = sCurrent;
        synchronized (s) {
            return new ArrayList<>(s.mPushes.getOrDefault(userId, Collections.emptyList()));
        }
    }

    /** Puts a file into a registered user's cloud disk (/document/paging); returns its id. */
    public static String addDocument(String phone, String fileName, byte[] content) {
        StubServer s = sCurrent;
        synchronized (s) {
            Account a = s.byLogin(phone);
            return s.storeDoc(a.id, null, fileName, content).id;
        }
    }

    /** The running server's next request to the path fails (HTTP 500), as a server fault would. */
    public static void failNext(String path) {
        StubServer s = sCurrent;
        synchronized (s) {
            s.mFailNext.add(path);
        }
    }

    /* ---------- HTTP ---------- */

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Req r = parse(ex);
            if (path.startsWith("/files/")) {
                String id = path.substring(7);
                id = id.contains("/") ? id.substring(0, id.indexOf('/')) : id;
                synchronized (this) {
                    out = DEFAULT_HEAD.equals(id) ? defaultHead() : mFiles.get(id);
                }
                type = imageType(out);
                if (out == null) {
                    status = 404;
                    out = new byte[0];
                }
            } else if (path.startsWith("/page/") || path.startsWith("/html/") || path.startsWith("/lib/")
                    || path.startsWith("/wxTech/")) {
                type = "text/html; charset=utf-8";
                out = page(path).getBytes(StandardCharsets.UTF_8);
            } else {
                Map<String, Object> env = new LinkedHashMap<>();
                try {
                    Object data;
                    synchronized (this) {
                        if (mFailNext.remove(path)) {
                            throw new IllegalStateException("failed as asked: " + path);
                        }
                        data = api(path, r);
                    }
                    env.put("code", 0);
                    env.put("message", "success");
                    env.put("data", data);
                } catch (ApiError e) {
                    env.put("code", e.code);
                    env.put("message", e.getMessage());
                }
                if (env.get("data") == NOT_FOUND) {
                    status = 404;
                    out = "{\"code\":404,\"message\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
                } else {
                    out = mGson.toJson(env).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            status = 500;
            out = ("{\"code\":500,\"message\":\"" + t + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        log(ex.getRequestMethod() + " " + path + " -> " + status);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.host = ex.getRequestHeaders().getFirst("Host");
        if (r.host == null) {
            r.host = "public-api.example:" + PORT;
        }
        String token = ex.getRequestHeaders().getFirst("X-Api-Token");
        synchronized (this) {
            r.token = token == null ? null : mTokens.get(token);
        }
        decodeForm(ex.getRequestURI().getRawQuery(), "UTF-8", r.params);
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.toLowerCase().startsWith("multipart/")) {
            parseMultipart(body, headerParam(ct, "boundary"), r);
        } else if (body.length > 0) {
            String cs = ct == null ? null : headerParam(ct, "charset");
            decodeForm(new String(body, StandardCharsets.ISO_8859_1), cs == null ? "UTF-8" : cs, r.params);
        }
        return r;
    }

    private static String headerParam(String header, String name) {
        for (String p : header.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith(name + "=")) {
                return p.substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static void decodeForm(String s, String charset, Map<String, String> into) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            into.put(URLDecoder.decode(k, charset), URLDecoder.decode(v, charset));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Req r) {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the boundary
            int next = indexOf(body, sep, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd > 0 && headEnd < next) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
                String disposition = null;
                for (String line : head.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-disposition:")) {
                        disposition = line;
                    }
                }
                String name = disposition == null ? null : headerParam(disposition, "name");
                String fileName = disposition == null ? null : headerParam(disposition, "filename");
                if (name != null && fileName != null) {
                    r.files.put(name, content);
                    r.fileNames.put(name, fileName);
                } else if (name != null) {
                    r.params.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static final Object NOT_FOUND = new Object();

    /* ---------- API ---------- */

    private Object api(String path, Req r) {
        switch (path) {
            /* account */
            case "/v1/sms/register/verifycode": {
                String phone = checkPhone(r.need("phone"));
                if (byPhone(phone) != null) {
                    throw new ApiError(ERR_PHONE_USED, "该手机号已注册");
                }
                return issueCode(phone, "注册");
            }
            case "/v1/sms/password/forget": {
                String phone = r.need("phone");
                if (byPhone(phone) == null) {
                    throw new ApiError(ERR_NO_USER, "该手机号未注册");
                }
                return issueCode(phone, "找回密码");
            }
            case "/v1/password/mobile/forget": {
                Account a = byPhone(r.need("phone"));
                if (a == null) {
                    throw new ApiError(ERR_NO_USER, "该手机号未注册");
                }
                useCode(a.phone, r.get("verify_code"));
                a.password = checkPassword(r.get("password"));
                return null;
            }
            case "/api/v1/signup": {
                String phone = checkPhone(r.need("phone"));
                if (byPhone(phone) != null) {
                    throw new ApiError(ERR_PHONE_USED, "该手机号已注册");
                }
                String password = checkPassword(r.get("password"));
                useCode(phone, r.get("verify_code"));
                Account a = new Account();
                a.id = String.valueOf(nextId());
                a.uuid = UUID.randomUUID().toString();
                a.phone = phone;
                a.password = password;
                a.name = r.get("name");
                a.sex = r.get("sex");
                mUsers.put(a.id, a);
                for (String t : UPDATE_TYPES) {
                    bump(a, t);
                }
                // Users whose phone book holds the new number get it as a recommendation.
                Set<String> keys = phoneKeys(a);
                for (Account other : mUsers.values()) {
                    for (Set<String> book : other.phoneBooks.values()) {
                        if (!Collections.disjoint(book, keys)) {
                            recommend(other, a);
                            bump(other, "mobile_contact");
                            break;
                        }
                    }
                }
                log("new user " + a.id + " " + phone);
                return newToken(a, r.get("cid"));
            }
            case "/api/v1/login": {
                Account a = byLogin(r.need("user_name"));
                if (a == null) {
                    throw new ApiError(ERR_NO_USER, "用户不存在");
                }
                if (!a.password.equals(r.get("password"))) {
                    throw new ApiError(ERR_PASSWORD, "用户名或密码错误");
                }
                return newToken(a, r.get("cid"));
            }
            case "/api/v1/tourist/login":
                return newToken(null, r.get("cid"));
            case "/api/v1/refresh_api_token": {
                Token old = auth(r, false);
                mTokens.remove(old.token);
                return newToken(old.user, r.get("cid") == null ? old.cid : r.get("cid"));
            }
            case "/api/v1/password/update": {
                Account a = user(r);
                if (!a.password.equals(r.get("old_password"))) {
                    throw new ApiError(ERR_PASSWORD, "原密码错误");
                }
                a.password = checkPassword(r.get("new_password"));
                return null;
            }
            case "/user/detail":
                return map("user", userJson(user(r), r.host));
            case "/user/updatetime/get": {
                Account a = user(r);
                String t = r.need("type");
                if (!a.times.containsKey(t)) {
                    bump(a, t);
                }
                return map("update_time", time(a.times.get(t)));
            }
            case "/user/uploadHead": {
                Account a = user(r);
                byte[] img = r.files.get("myuploadfile");
                if (img == null || img.length == 0) {
                    throw new ApiError(ERR_PARAM, "缺少参数 myuploadfile");
                }
                String id = storeFile(img);
                if (!"company_logo".equals(r.get("prefix"))) {
                    a.head = id;
                    contactChanged(a);
                }
                return map("url", fileUrl(r.host, id));
            }
            case "/v1/user/field/update": {
                Account a = user(r);
                if (r.get("phone") != null && !r.get("phone").equals(a.phone)) {
                    String phone = checkPhone(r.get("phone"));
                    if (byPhone(phone) != null) {
                        throw new ApiError(ERR_PHONE_USED, "该手机号已注册");
                    }
                    a.phone = phone;
                }
                if (r.get("name") != null) {
                    a.name = r.get("name");
                }
                if (r.get("sex") != null) {
                    a.sex = r.get("sex");
                }
                if (r.get("email") != null) {
                    a.email = r.get("email");
                }
                contactChanged(a);
                return null;
            }

            /* contacts */
            case "/users/query": {
                Account me = user(r);
                String key = r.need("search").trim();
                List<Object> hits = new ArrayList<>();
                for (Account a : mUsers.values()) {
                    if (a != me && (key.equals(a.phone) || key.equalsIgnoreCase(String.valueOf(a.email))
                            || (a.name != null && a.name.contains(key)))) {
                        hits.add(contactJson(me, a, r.host));
                    }
                }
                return paging(hits, r);
            }
            case "/contacts/paging": {
                Account me = user(r);
                String search = r.get("search");
                String status = r.get("status");
                List<Object> list = new ArrayList<>();
                for (Map.Entry<String, Relation> e : me.contacts.entrySet()) {
                    Account a = mUsers.get(e.getKey());
                    String st = e.getValue().status;
                    boolean match = search != null && !search.isEmpty()
                            ? "added".equals(st) && (contains(a.name, search) || contains(a.phone, search))
                            : (status == null || "null".equals(status) ? "added" : status).equals(st);
                    if (match) {
                        list.add(contactJson(me, a, r.host));
                    }
                }
                return paging(list, r);
            }
            case "/contacts/add": {
                Account me = user(r);
                Account a = mUsers.get(r.need("user_id"));
                if (a == null) {
                    throw new ApiError(ERR_NO_USER, "用户不存在");
                }
                if (a == me) {
                    throw new ApiError(ERR_PARAM, "不能添加自己为联系人");
                }
                relation(me, a).status = "added";
                bump(me, "contact");
                bump(me, "mobile_contact");
                recommend(a, me);
                return null;
            }
            case "/contacts/delete": {
                Account me = user(r);
                for (String cid : jsonStrings(r.need("contact_ids"))) {
                    for (Relation rel : me.contacts.values()) {
                        if (rel.contactId.equals(cid)) {
                            rel.status = "ignored";
                        }
                    }
                }
                bump(me, "contact");
                bump(me, "mobile_contact");
                return null;
            }

            /* phone address book */
            case "/mobile/contact/check/update": {
                Account me = user(r);
                return phoneContacts(me, r);
            }
            case "/mobile/contact/sync": {
                Account me = user(r);
                Set<String> book = me.phoneBooks.computeIfAbsent(String.valueOf(r.get("cid")), k -> new LinkedHashSet<>());
                if ("all".equals(r.get("type"))) {
                    book.clear();
                }
                JsonArray ops = JsonParser.parseString(r.need("phone_array")).getAsJsonArray();
                for (JsonElement op : ops) {
                    String key = op.getAsJsonObject().get("phone_key").getAsString().toLowerCase();
                    String opt = op.getAsJsonObject().has("opt") ? op.getAsJsonObject().get("opt").getAsString() : "add";
                    if ("delete".equals(opt) || "unbind".equals(opt)) {
                        book.remove(key);
                    } else {
                        book.add(key);
                    }
                }
                Map<String, Account> index = phoneIndex();
                for (String key : book) {
                    Account a = index.get(key);
                    if (a != null) {
                        recommend(me, a);
                    }
                }
                bump(me, "mobile_contact");
                return phoneContacts(me, r);
            }
            case "/mobile/contact/invite": {
                Account me = user(r);
                for (String phone : jsonStrings(r.need("phone"))) {
                    me.invited.add(md5(phone));
                    log("SMS invite to " + phone + " from " + me.name + " (not sent)");
                }
                bump(me, "mobile_contact");
                return null;
            }

            /* meetings and rooms */
            case "/meeting/create":
                return meetingJson(createMeeting(user(r), r), r.host);
            case "/meeting/list/page": {
                Account me = user(r);
                List<Object> list = new ArrayList<>();
                List<Meeting> all = new ArrayList<>(mMeetings.values());
                Collections.reverse(all);
                for (Meeting m : all) {
                    if (listed(m) && (m.ownerId.equals(me.id) || m.participants.contains(me.id))) {
                        list.add(meetingJson(m, r.host));
                    }
                }
                return paging(list, r);
            }
            case "/meeting/get": {
                user(r);
                Meeting m = mMeetings.get(r.need("interview_id"));
                if (m == null) {
                    throw new ApiError(ERR_NO_ROOM, "会议不存在");
                }
                return meetingJson(m, r.host);
            }
            case "/meeting/delete": {
                Account me = user(r);
                for (String id : jsonStrings(r.need("interview_ids"))) {
                    Meeting m = mMeetings.get(id);
                    if (m == null) {
                        throw new ApiError(ERR_NO_ROOM, "会议不存在");
                    }
                    if (!m.ownerId.equals(me.id)) {
                        throw new ApiError(ERR_FORBIDDEN, "只有会议创建者可以删除会议");
                    }
                }
                for (String id : jsonStrings(r.get("interview_ids"))) {
                    Meeting m = mMeetings.remove(id);
                    meetingChanged(m);
                }
                return null;
            }
            case "/meeting/statistic/cache": {
                auth(r, true);
                room(r.need("room_name")).enterCount++;
                return null;
            }
            case "/room/type": {
                auth(r, true);
                Meeting m = room(r.need("room_name"));
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("room_name", m.roomName);
                d.put("room_id", m.roomId);
                d.put("title", m.title);
                d.put("room_category", m.category);
                d.put("room_type", m.type);
                d.put("password_required", m.password != null && !m.password.isEmpty());
                return d;
            }
            case "/room/auth": {
                auth(r, true);
                Meeting m = room(r.need("room_name"));
                if (m.password != null && !m.password.isEmpty() && !m.password.equals(r.get("room_password"))) {
                    throw new ApiError(ERR_ROOM_PASSWORD, "会议密码错误");
                }
                return null;
            }
            case "/service/room/get": {
                auth(r, true);
                Meeting m = room(r.need("room_name"));
                // -Dstubserver.audio_server=media puts audio rooms on the media server instead of Janus.
                boolean janus = m.category != null && m.category.endsWith("_audio")
                        && "janus".equals(System.getProperty("stubserver.audio_server", "janus"));
                Map<String, Object> turn = new LinkedHashMap<>();
                turn.put("url", "turn:127.0.0.1:3478");
                turn.put("username", m.roomName);
                turn.put("credential", md5(m.roomName + m.id).substring(0, 12));
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("turnservers", Collections.singletonList(turn));
                d.put("server_type", janus ? "janus" : "media");
                d.put("mediaserver", janus ? JANUS_URL : MEDIA_URL);
                return d;
            }

            /* files */
            case "/room/upload/photo": {
                Token t = auth(r, true);
                byte[] img = r.files.get("upload_file");
                if (img == null || img.length == 0) {
                    throw new ApiError(ERR_PARAM, "缺少参数 upload_file");
                }
                Doc d = storeDoc(t.uid, r.get("room_name"), r.fileNames.get("upload_file"), img);
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("document_id", d.id);
                out.put("base_url", fileUrl(r.host, d.id));
                out.put("file_type", d.fileType);
                out.put("filename", d.fileName);
                out.put("key", r.get("key"));
                return out;
            }
            case "/room/photo/detail": {
                auth(r, true);
                Doc d = mDocs.get(r.need("document_id"));
                if (d == null) {
                    throw new ApiError(ERR_PARAM, "文件不存在");
                }
                return map("status", d.status);
            }
            case "/document/paging": {
                Account me = user(r);
                List<Object> list = new ArrayList<>();
                for (Doc d : mDocs.values()) {
                    if (me.id.equals(d.owner)) {
                        Map<String, Object> f = new LinkedHashMap<>();
                        f.put("fid", d.id);
                        f.put("file_type", d.fileType);
                        f.put("filename", d.fileName);
                        f.put("filelink", fileUrl(r.host, d.id));
                        f.put("png_count", "1");
                        f.put("status", "COMPLETE".equals(d.status) ? "PROCESSED" : "FAIL");
                        f.put("time", d.time);
                        f.put("base_url", fileUrl(r.host, d.id));
                        list.add(f);
                    }
                }
                return paging(list, r);
            }

            /* push */
            case "/push": {
                Account me = user(r);
                for (String peer : jsonStrings(r.need("peers"))) {
                    if (!mUsers.containsKey(peer)) {
                        continue;
                    }
                    Map<String, String> p = new LinkedHashMap<>();
                    p.put("from", me.id);
                    p.put("type", r.get("type"));
                    p.put("payload", r.get("payload"));
                    p.put("description", r.get("description"));
                    p.put("sound", r.get("sound"));
                    p.put("time", time(System.currentTimeMillis()));
                    mPushes.computeIfAbsent(peer, k -> new ArrayList<>()).add(p);
                    log("push to " + peer + ": " + r.get("description"));
                }
                return null;
            }
            default:
                return NOT_FOUND;
        }
    }

    /* ---------- accounts and tokens ---------- */

    private Token auth(Req r, boolean touristAllowed) {
        Token t = r.token;
        if (t == null || t.expire * 1000 < System.currentTimeMillis()) {
            throw new ApiError(ERR_AUTH, "登录已过期，请重新登录");
        }
        if (t.user == null && !touristAllowed) {
            throw new ApiError(ERR_LOGIN_REQUIRED, "请先登录");
        }
        return t;
    }

    private Account user(Req r) {
        return auth(r, false).user;
    }

    private Map<String, Object> newToken(Account a, String cid) {
        Token t = new Token();
        t.token = UUID.randomUUID().toString().replace("-", "");
        t.user = a;
        t.uid = a == null ? "tourist_" + nextId() : a.id;
        t.cid = cid;
        t.expire = System.currentTimeMillis() / 1000 + sTokenLifetime;
        mTokens.put(t.token, t);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("uid", t.uid);
        d.put("cid", t.cid);
        d.put("expire_time", t.expire);
        d.put("access_token", t.token);
        return d;
    }

    private Map<String, Object> issueCode(String phone, String what) {
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mCodes.put(phone, code);
        System.out.println("[" + TAG + "] " + what + "验证码 " + phone + ": " + code);
        return null;
    }

    private void useCode(String phone, String code) {
        if (code == null || !code.equals(mCodes.get(phone))) {
            throw new ApiError(ERR_VERIFY_CODE, "验证码错误");
        }
        mCodes.remove(phone);
    }

    private static String checkPhone(String phone) {
        if (!phone.matches("1\\d{10}")) {
            throw new ApiError(ERR_PHONE_FORMAT, "手机号格式不正确");
        }
        return phone;
    }

    private static String checkPassword(String password) {
        if (password == null || !password.matches("[a-zA-Z0-9_-]{6,16}")) {
            throw new ApiError(ERR_PASSWORD_FORMAT, "密码须为6-16位字母、数字、下划线或减号");
        }
        return password;
    }

    private Account byPhone(String phone) {
        for (Account a : mUsers.values()) {
            if (a.phone.equals(phone)) {
                return a;
            }
        }
        return null;
    }

    private Account byLogin(String login) {
        for (Account a : mUsers.values()) {
            if (a.phone.equals(login) || login.equalsIgnoreCase(String.valueOf(a.email))) {
                return a;
            }
        }
        return null;
    }

    private Map<String, Object> userJson(Account a, String host) {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("user_id", a.id);
        u.put("uuid", a.uuid);
        u.put("name", a.name);
        u.put("sex", a.sex);
        u.put("phone", a.phone);
        u.put("email", a.email);
        u.put("head_image", fileUrl(host, a.head == null ? DEFAULT_HEAD : a.head));
        u.put("role", "user");
        return u;
    }

    /** Marks the data time of a type as changed; the text form always moves on by a second. */
    private static void bump(Account a, String type) {
        long now = System.currentTimeMillis() / 1000 * 1000;
        Long last = a.times.get(type);
        a.times.put(type, last != null && now <= last ? last + 1000 : now);
    }

    /** A user's profile changed: everyone who lists them sees new contact data. */
    private void contactChanged(Account a) {
        for (Account other : mUsers.values()) {
            if (other.contacts.containsKey(a.id)) {
                bump(other, "contact");
            }
        }
        for (Meeting m : mMeetings.values()) {
            if (m.participants.contains(a.id)) {
                meetingChanged(m);
            }
        }
    }

    /* ---------- contacts ---------- */

    private Relation relation(Account owner, Account target) {
        Relation rel = owner.contacts.get(target.id);
        if (rel == null) {
            rel = new Relation();
            rel.contactId = String.valueOf(nextId());
            owner.contacts.put(target.id, rel);
        }
        return rel;
    }

    /** Recommends target to owner unless owner already added or ignored them. */
    private void recommend(Account owner, Account target) {
        if (owner != target && !owner.contacts.containsKey(target.id)) {
            relation(owner, target).status = "recommended";
            bump(owner, "contact");
        }
    }

    private Map<String, Object> contactJson(Account me, Account a, String host) {
        Map<String, Object> c = userJson(a, host);
        Relation rel = me.contacts.get(a.id);
        c.put("contact_id", rel == null ? null : rel.contactId);
        c.put("status", rel == null ? null : rel.status);
        return c;
    }

    private static boolean contains(String s, String part) {
        return s != null && s.toLowerCase().contains(part.toLowerCase());
    }

    /** MD5 keys under which a registered number can stand in a phone book. */
    private static Set<String> phoneKeys(Account a) {
        Set<String> keys = new LinkedHashSet<>();
        keys.add(md5(a.phone));
        keys.add(md5("+86" + a.phone));
        keys.add(md5("+86 " + a.phone));
        return keys;
    }

    private Map<String, Account> phoneIndex() {
        Map<String, Account> index = new HashMap<>();
        for (Account a : mUsers.values()) {
            for (String k : phoneKeys(a)) {
                index.put(k, a);
            }
        }
        return index;
    }

    /** Status of every number in the caller's phone books (all devices) and invited numbers. */
    private Map<String, Object> phoneContacts(Account me, Req r) {
        Set<String> keys = new LinkedHashSet<>();
        for (Set<String> book : me.phoneBooks.values()) {
            keys.addAll(book);
        }
        Map<String, Account> index = phoneIndex();
        List<Object> list = new ArrayList<>();
        for (String key : keys) {
            Account a = index.get(key);
            Relation rel = a == null ? null : me.contacts.get(a.id);
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("phone_key", key);
            p.put("is_invited", me.invited.contains(key));
            if (a != null) {
                p.put("phone_uid", a.id);
                p.put("name", a.name);
                p.put("head_image", fileUrl(r.host, a.head == null ? DEFAULT_HEAD : a.head));
                p.put("status", rel != null && "added".equals(rel.status) ? "added" : "registered");
            } else {
                p.put("status", me.invited.contains(key) ? "invited" : "unregistered");
            }
            list.add(p);
        }
        if (!me.times.containsKey("mobile_contact")) {
            bump(me, "mobile_contact");
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("update_time", time(me.times.get("mobile_contact")));
        d.put("lists", list);
        return d;
    }

    /* ---------- meetings ---------- */

    private Meeting createMeeting(Account owner, Req r) {
        Meeting m = new Meeting();
        m.id = String.valueOf(nextId());
        m.roomId = String.valueOf(nextId());
        do {
            m.roomName = String.valueOf(100000000 + mRandom.nextInt(900000000));
        } while (findRoom(m.roomName) != null);
        m.title = r.get("title");
        m.category = r.need("room_category");
        m.type = r.need("room_type");
        String start = r.get("start_time");
        m.startTime = start == null || start.isEmpty() || "null".equals(start) ? time(System.currentTimeMillis()) : start;
        m.expire = parseLong(r.get("expire_time"));
        m.password = r.get("password");
        m.description = r.get("description");
        m.ownerId = owner.id;
        m.participants.add(owner.id);
        for (String id : jsonStrings(r.get("participant_ids"))) {
            if (mUsers.containsKey(id) && !m.participants.contains(id)) {
                m.participants.add(id);
            }
        }
        if (r.get("unregistered_users") != null) {
            for (JsonElement e : JsonParser.parseString(r.get("unregistered_users")).getAsJsonArray()) {
                Map<String, String> u = new LinkedHashMap<>();
                u.put("phone", e.getAsJsonObject().has("phone") ? e.getAsJsonObject().get("phone").getAsString() : null);
                u.put("name", e.getAsJsonObject().has("name") ? e.getAsJsonObject().get("name").getAsString() : null);
                m.unregistered.add(u);
                log("SMS meeting invite to " + u.get("phone") + " (not sent)");
            }
        }
        mMeetings.put(m.id, m);
        meetingChanged(m);
        log("meeting " + m.id + " room " + m.roomName + " (" + m.type + ", " + m.category + ")");
        return m;
    }

    /** Scheduled meetings show in the list; instant rooms and calls do not. */
    private static boolean listed(Meeting m) {
        return !"temporary".equals(m.type) && !"call".equals(m.type);
    }

    private void meetingChanged(Meeting m) {
        if (listed(m)) {
            for (String id : m.participants) {
                Account a = mUsers.get(id);
                if (a != null) {
                    bump(a, "meeting");
                }
            }
        }
    }

    private Meeting findRoom(String roomName) {
        String name = roomName.replace("-", "").trim();
        for (Meeting m : mMeetings.values()) {
            if (m.roomName.equals(name)) {
                return m;
            }
        }
        return null;
    }

    private Meeting room(String roomName) {
        Meeting m = findRoom(roomName);
        if (m == null) {
            throw new ApiError(ERR_NO_ROOM, "会议室不存在");
        }
        return m;
    }

    private Map<String, Object> meetingJson(Meeting m, String host) {
        Account owner = mUsers.get(m.ownerId);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("interview_id", m.id);
        d.put("room_id", m.roomId);
        d.put("room_name", m.roomName);
        d.put("title", m.title);
        d.put("room_category", m.category);
        d.put("room_type", m.type);
        d.put("start_time", m.startTime);
        d.put("expire_time", m.expire);
        d.put("password", m.password);
        d.put("description", m.description);
        d.put("owner_id", m.ownerId);
        d.put("speaker", owner == null ? null : owner.name);
        d.put("room_url", "sytarex://meeting?action=meeting&sytarex_code=" + m.roomName);
        d.put("meeting_url", "sytarex://meeting?action=meeting&sytarex_code=" + m.roomName);
        List<Object> parts = new ArrayList<>();
        for (String id : m.participants) {
            Account a = mUsers.get(id);
            if (a != null) {
                Map<String, Object> p = userJson(a, host);
                p.put("status", "registered");
                parts.add(p);
            }
        }
        for (Map<String, String> u : m.unregistered) {
            Map<String, Object> p = new LinkedHashMap<>(u);
            p.put("status", "unregistered");
            parts.add(p);
        }
        d.put("participants", parts);
        return d;
    }

    /* ---------- files ---------- */

    private String storeFile(byte[] content) {
        String id = "f" + nextId();
        mFiles.put(id, content);
        return id;
    }

    private Doc storeDoc(String owner, String roomName, String fileName, byte[] content) {
        Doc d = new Doc();
        d.id = storeFile(content);
        d.owner = owner;
        d.roomName = roomName;
        d.fileType = imageType(content).startsWith("image/") ? imageType(content).substring(6) : "file";
        d.fileName = fileName != null ? fileName : d.id + "." + d.fileType;
        d.time = time(System.currentTimeMillis());
        d.status = isImage(content) ? "COMPLETE" : "FAILED";
        mDocs.put(d.id, d);
        Account a = mUsers.get(owner);
        if (a != null) {
            bump(a, "document");
        }
        return d;
    }

    private static boolean isImage(byte[] content) {
        try {
            return ImageIO.read(new ByteArrayInputStream(content)) != null;
        } catch (IOException e) {
            return false;
        }
    }

    private static String imageType(byte[] b) {
        if (b != null && b.length > 3) {
            if ((b[0] & 0xff) == 0x89 && b[1] == 'P') {
                return "image/png";
            }
            if ((b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) {
                return "image/jpeg";
            }
            if (b[0] == 'G' && b[1] == 'I') {
                return "image/gif";
            }
        }
        return "application/octet-stream";
    }

    private String fileUrl(String host, String id) {
        int colon = host.lastIndexOf(':');
        String name = colon > host.lastIndexOf(']') ? host.substring(0, colon) : host;
        return "http://" + name + ":" + mFilesPort + "/files/" + id;
    }

    private byte[] mDefaultHead;

    private byte[] defaultHead() throws IOException {
        if (mDefaultHead == null) {
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0xB0BEC5));
            g.fillOval(0, 0, 96, 96);
            g.setColor(Color.WHITE);
            g.fillOval(30, 16, 36, 36);
            g.fillOval(16, 56, 64, 48);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            mDefaultHead = out.toByteArray();
        }
        return mDefaultHead;
    }

    /** Help, agreement and viewer pages that the app's WebViewActivity loads. */
    private static String page(String path) {
        String title;
        String body;
        if (path.startsWith("/page/user_agreement") || path.startsWith("/html/userAgreement")) {
            title = "用户协议";
            body = "<p>欢迎使用本应用。注册或登录即表示您同意本协议。</p>"
                    + "<p>1. 您应妥善保管账号和密码，不得转让或出借账号。</p>"
                    + "<p>2. 会议内容由参会者自行负责，请勿发布违法信息。</p>"
                    + "<p>3. 我们仅为提供服务收集必要的信息（手机号、昵称、头像、通讯录匹配结果）。</p>";
        } else if (path.startsWith("/html/appHelp")) {
            title = "帮助中心";
            body = "<h3>如何加入会议？</h3><p>在首页输入会议号，点击进入即可；有密码的会议需输入会议密码。</p>"
                    + "<h3>如何发起会议？</h3><p>登录后在首页选择语音会议或视频会议，也可以预约会议并邀请联系人。</p>"
                    + "<h3>如何添加联系人？</h3><p>在联系人页通过手机号搜索用户，或从手机通讯录中添加。</p>";
        } else if (path.startsWith("/lib/ppt/")) {
            title = "文档查看";
            body = "<div id=\"doc\"></div><script>var p=decodeURIComponent(location.hash.substring(1));"
                    + "document.getElementById('doc').textContent=p;</script>";
        } else {
            title = "会议直播";
            body = "<p>" + path.substring(path.lastIndexOf('/') + 1) + "</p>";
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h2>"
                + title + "</h2>" + body + "</body></html>";
    }

    /* ---------- helpers ---------- */

    private Map<String, Object> paging(List<Object> all, Req r) {
        int length = (int) parseLong(r.get("length"));
        length = length <= 0 ? 20 : length;
        int page = Math.max(1, (int) parseLong(r.get("page")));
        int lastPage = Math.max(1, (all.size() + length - 1) / length);
        int from = Math.min(all.size(), (page - 1) * length);
        List<Object> lists = all.subList(from, Math.min(all.size(), from + length));
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("total", all.size());
        d.put("count", lists.size());
        d.put("current_time", System.currentTimeMillis() / 1000);
        d.put("current_page", page);
        d.put("last_page", lastPage);
        d.put("lists", new ArrayList<>(lists));
        return d;
    }

    private static List<String> jsonStrings(String json) {
        List<String> out = new ArrayList<>();
        if (json != null && !json.isEmpty() && !"null".equals(json)) {
            for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
                out.add(e.getAsString());
            }
        }
        return out;
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String time(long millis) {
        return TIME_FORMAT.format(Instant.ofEpochMilli(millis));
    }

    private int nextId() {
        return ++mNextId;
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void log(String msg) {
        System.out.println("[" + TAG + "] " + msg);
    }
}
