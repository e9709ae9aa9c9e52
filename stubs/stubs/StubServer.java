package stubs;

import com.netease.nrtc.engine.rawapi.RtcServerAddresses;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the kit's servers (channel info, rejoin, net detect, room server, compat config,
 * statistics and function reports, event reports, NOS token, lbs and upload) on 127.0.0.1. Each
 * route answers from what its request carries, in the form the kit's parsers read
 * (RoomConfigParser / ConfigResponse, NetDetector, RoomServerClient, JsonParser, NosToken), and
 * every request is kept in {@link #requests()} so that a run can show what the kit sent.
 */
public final class StubServer {
    public static final String CHANNEL = "/nrtc/getChannelInfos.action";
    public static final String REJOIN = "/nrtc/rejoin.action";
    public static final String DETECT = "/nrtc/detect.action";
    public static final String ROOMS = "/v1/sdk/command/rooms";
    public static final String COMPAT = "/cc/nrtc/v2";
    public static final String STATISTICS = "/statistic/realtime/sdkinfo";
    public static final String FUNCTIONS = "/statistic/realtime/sdkFunctioninfo";
    public static final String EVENTS = "/statics/report/common/form";
    public static final String NOS_TOKEN = "/sdklog/getToken";
    public static final String NOS_LBS = "/lbs";
    public static final String NOS_UPLOAD = "/nos";

    /** One request as the server received it; the body is gunzipped when it came gzipped. */
    public static final class Request {
        public final String method, path;
        public final Map<String, String> query, headers;
        public final byte[] body;

        Request(String method, String path, Map<String, String> query, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + path + " " + query + (body.length > 0 ? " " + text() : "");
        }
    }

    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Long> channels = new ConcurrentHashMap<>();
    private final AtomicLong nextChannelId = new AtomicLong(100001);
    private final Map<String, String> nosTokens = new ConcurrentHashMap<>();
    private final Map<String, ByteArrayOutputStream> objects = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> compatEntries = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        route(CHANNEL, this::channelInfo);
        route(REJOIN, this::rejoin);
        route(DETECT, this::detect);
        route(ROOMS, this::roomCommand);
        route(COMPAT, this::compat);
        route(STATISTICS, this::jsonReport);
        // The function server takes the feature usage as JSON and the reporters' events as forms.
        route(FUNCTIONS, r -> String.valueOf(r.headers.get("content-type")).startsWith("multipart/")
                ? formReport(r) : jsonReport(r));
        route(EVENTS, this::formReport);
        route(NOS_TOKEN, this::nosToken);
        route(NOS_LBS, this::nosLbs);
        route(NOS_UPLOAD, this::nosUpload);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String url(String route) {
        return baseUrl() + route;
    }

    /** Every server address of the kit, pointed at this server. */
    public RtcServerAddresses rtcAddresses() {
        RtcServerAddresses a = new RtcServerAddresses();
        a.channelServer = url(CHANNEL);
        a.reLoginConfigServer = url(REJOIN);
        a.netDetectServer = url(DETECT);
        a.roomServer = url(ROOMS);
        a.compatServer = url(COMPAT);
        a.statisticsServer = url(STATISTICS);
        a.functionServer = url(FUNCTIONS);
        a.eventReportServer = url(EVENTS);
        a.nosTokenServer = url(NOS_TOKEN);
        a.nosLbsServer = url(NOS_LBS);
        a.nosDefaultUploadSever = url(NOS_UPLOAD);
        return a;
    }

    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public List<Request> requests(String route) {
        List<Request> list = new ArrayList<>();
        for (Request r : requests) {
            if (r.path.startsWith(route)) {
                list.add(r);
            }
        }
        return list;
    }

    /** An object uploaded to NOS, as "bucket/object", or null. */
    public byte[] uploaded(String bucketAndObject) {
        ByteArrayOutputStream stored = objects.get(bucketAndObject);
        return stored == null ? null : stored.toByteArray();
    }

    /**
     * Compat settings that the compat route hands to devices matching {@code deviceKey}: "common",
     * a manufacturer, board or model, or those joined with '#' as the kit's compat keys are.
     */
    public void putCompat(String deviceKey, String name, Object value) throws JSONException {
        compatEntries.computeIfAbsent(deviceKey, k -> new JSONObject()).put(name, value);
    }

    /** The media token the channel route issues for a user of a channel. */
    public static String mediaToken(String appKey, long cid, long uid) {
        return md5(appKey + "." + cid + "." + uid);
    }

    /** The room server token the channel and rejoin routes issue, checked by the room route. */
    public static String roomToken(long cid, long uid) {
        return md5("room." + cid + "." + uid);
    }

    // ---- routes; each returns {http status, body} ----

    private interface Route {
        Object[] answer(Request r) throws Exception;
    }

    private Object[] channelInfo(Request r) throws JSONException {
        Map<String, String> q = r.query;
        for (String key : new String[]{"appkey", "uid", "channelName", "curtime", "checksum"}) {
            if (isEmpty(q.get(key))) {
                return ok(new JSONObject().put("code", 414).put("desc", "missing " + key));
            }
        }
        // secureType 2: no app token, the checksum is md5(appkey.uid.curtime); type 1 carries the
        // app server's token, which only that server could check.
        if ("2".equals(q.get("secureType"))
                && !md5(q.get("appkey") + "." + q.get("uid") + "." + q.get("curtime")).equals(q.get("checksum"))) {
            return ok(new JSONObject().put("code", 403).put("desc", "checksum mismatch"));
        }
        long uid = Long.parseLong(q.get("uid"));
        long cid = channels.computeIfAbsent(q.get("appkey") + "/" + q.get("channelName"),
                k -> nextChannelId.getAndIncrement());
        return ok(new JSONObject().put("code", 200).put("cid", cid)
                .put("token", mediaToken(q.get("appkey"), cid, uid))
                .put("ips", addresses(cid, uid)));
    }

    private Object[] rejoin(Request r) throws JSONException {
        Map<String, String> q = r.query;
        for (String key : new String[]{"appkey", "uid", "channelId"}) {
            if (isEmpty(q.get(key))) {
                return ok(new JSONObject().put("code", 414).put("desc", "missing " + key));
            }
        }
        long cid = Long.parseLong(q.get("channelId"));
        if (!channels.containsValue(cid)) {
            return ok(new JSONObject().put("code", 404).put("desc", "no channel " + cid));
        }
        return ok(new JSONObject().put("code", 200).put("ips", addresses(cid, Long.parseLong(q.get("uid")))));
    }

    private JSONObject addresses(long cid, long uid) throws JSONException {
        String self = "127.0.0.1:" + server.getAddress().getPort();
        return new JSONObject().put("turnaddrs", new JSONArray().put(new JSONArray().put(self)))
                .put("proxyaddrs", new JSONArray().put(self))
                .put("token", roomToken(cid, uid));
    }

    private Object[] detect(Request r) throws JSONException {
        if (isEmpty(r.query.get("appkey"))) {
            return ok(new JSONObject().put("code", 414));
        }
        String self = "127.0.0.1:" + server.getAddress().getPort();
        return ok(new JSONObject().put("code", 200).put("turnaddrs", new JSONArray().put(self))
                .put("proxyaddrs", new JSONArray().put(self)));
    }

    private Object[] roomCommand(Request r) throws JSONException {
        JSONObject body;
        try {
            body = new JSONObject(r.text());
        } catch (JSONException e) {
            return new Object[]{400, "not json"};
        }
        String pathCid = r.path.substring(r.path.lastIndexOf('/') + 1);
        long cid = body.optLong("cid", -1);
        if (!String.valueOf(cid).equals(pathCid)) {
            return ok(new JSONObject().put("code", 400).put("errmsg", "cid " + pathCid + " != " + cid));
        }
        if (!roomToken(cid, body.optLong("suid")).equals(r.headers.get("token"))) {
            return ok(new JSONObject().put("code", 401).put("errmsg", "bad token for " + body.optLong("suid")));
        }
        return ok(new JSONObject().put("code", 200));
    }

    private Object[] compat(Request r) throws JSONException {
        String manufacturer = r.query.get("manufacturer"), board = r.query.get("board"), model = r.query.get("model");
        List<String> keys = new ArrayList<>(Arrays.asList("common", manufacturer, board, model,
                manufacturer + "#" + model, manufacturer + "#" + board, board + "#" + model,
                manufacturer + "#" + board + "#" + model));
        JSONObject entries = new JSONObject();
        for (String key : keys) {
            if (key != null && compatEntries.containsKey(key)) {
                entries.put(key, compatEntries.get(key));
            }
        }
        String body = new JSONObject().put("default", entries).toString();
        String etag = "\"" + md5(body) + "\"";
        if (etag.equals(r.headers.get("if-none-match"))) {
            return new Object[]{304, "", "ETag", etag};
        }
        return new Object[]{200, body, "ETag", etag};
    }

    private Object[] jsonReport(Request r) throws JSONException {
        try {
            new JSONObject(r.text());
        } catch (JSONException e) {
            return new Object[]{400, "not json"};
        }
        return ok(new JSONObject().put("code", 200).put("size", r.body.length));
    }

    private Object[] formReport(Request r) throws JSONException {
        String type = String.valueOf(r.headers.get("content-type"));
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return new Object[]{400, "no boundary"};
        }
        String delimiter = "--" + type.substring(at + "boundary=".length());
        JSONArray parts = new JSONArray();
        for (String part : new String(r.body, StandardCharsets.ISO_8859_1).split(Pattern.quote(delimiter))) {
            int name = part.indexOf("name=\"");
            int blank = part.indexOf("\r\n\r\n");
            if (name < 0 || blank < 0) {
                continue;
            }
            String content = part.substring(blank + 4).replaceFirst("\r\n$", "");
            parts.put(new JSONObject().put("name", part.substring(name + 6, part.indexOf('"', name + 6)))
                    .put("size", content.length()));
        }
        if (parts.length() == 0) {
            return new Object[]{400, "no form parts"};
        }
        return ok(new JSONObject().put("code", 200).put("parts", parts));
    }

    private Object[] nosToken(Request r) throws JSONException {
        Map<String, String> p = new LinkedHashMap<>(r.query);
        if (r.body.length > 0) {
            String text = r.text().trim();
            if (text.startsWith("{")) {
                JSONObject json = new JSONObject(text);
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    p.put(key, json.getString(key));
                }
            } else {
                p.putAll(parseQuery(text));
            }
        }
        String appKey = p.containsKey("appkey") ? p.get("appkey") : p.get("appKey");
        String bucket = p.get("bucket"), object = p.containsKey("obj") ? p.get("obj") : p.get("object");
        if (isEmpty(appKey) || isEmpty(bucket) || isEmpty(object)) {
            return ok(new JSONObject().put("code", 414).put("desc", "appkey, bucket and obj are required"));
        }
        String token = "UPLOAD " + md5(appKey + "/" + bucket + "/" + object);
        nosTokens.put(bucket + "/" + object, token);
        return ok(new JSONObject().put("code", 200).put("data", new JSONObject().put("bucket", bucket)
                .put("obj", object).put("token", token).put("expire", 3600)));
    }

    private Object[] nosLbs(Request r) throws JSONException {
        return ok(new JSONObject().put("bucket", r.query.get("bucketname")).put("lbs", url(NOS_LBS))
                .put("upload", new JSONArray().put(url(NOS_UPLOAD))));
    }

    /** POST /nos/{bucket}/{object}?offset=N&complete=true|false with the x-nos-token header. */
    private Object[] nosUpload(Request r) throws Exception {
        String key = r.path.substring(NOS_UPLOAD.length() + 1);
        String token = nosTokens.get(key);
        if (token == null || !token.equals(r.headers.get("x-nos-token"))) {
            return new Object[]{403, new JSONObject().put("errCode", 403).put("errMsg", "token does not fit " + key).toString()};
        }
        long offset = r.query.containsKey("offset") ? Long.parseLong(r.query.get("offset")) : 0;
        ByteArrayOutputStream stored = objects.computeIfAbsent(key, k -> new ByteArrayOutputStream());
        synchronized (stored) {
            if (offset == 0) {
                stored.reset();
            } else if (offset != stored.size()) {
                return new Object[]{400, new JSONObject().put("errCode", 400).put("errMsg", "offset " + offset
                        + " != " + stored.size()).toString()};
            }
            stored.write(r.body);
            return ok(new JSONObject().put("requestID", md5(key + stored.size())).put("offset", stored.size())
                    .put("context", key + "@" + stored.size()).put("md5", md5(stored.toByteArray()))
                    .put("callbackRetMsg", ""));
        }
    }

    // ---- plumbing ----

    private void route(String path, Route route) {
        server.createContext(path, (HttpHandler) exchange -> {
            Object[] answer;
            try {
                Request r = read(exchange);
                requests.add(r);
                answer = route.answer(r);
            } catch (Exception e) {
                answer = new Object[]{500, String.valueOf(e)};
            }
            for (int i = 2; i + 1 < answer.length; i += 2) {
                exchange.getResponseHeaders().set((String) answer[i], (String) answer[i + 1]);
            }
            byte[] out = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            int status = (Integer) answer[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
            exchange.sendResponseHeaders(status, status == 304 || out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                if (status != 304) {
                    os.write(out);
                }
            }
        });
    }

    private static Request read(HttpExchange exchange) throws IOException {
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        }
        byte[] body = readAll(exchange.getRequestBody());
        if ("gzip".equals(headers.get("content-encoding")) && body.length > 0) {
            body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
        }
        String raw = exchange.getRequestURI().getRawQuery();
        // The kit may encode the whole query, separators included.
        if (raw != null && !raw.contains("=")) {
            raw = URLDecoder.decode(raw, "UTF-8");
        }
        // Form decoding, as the NOS upload encodes the object name with URLEncoder.
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
        return new Request(exchange.getRequestMethod(), path, parseQuery(raw), headers, body);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                query.put(pair, "");
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Object[] ok(JSONObject body) {
        return new Object[]{200, body.toString()};
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
