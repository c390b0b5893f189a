// Stand-in for the app's backend: the JSON gateway at https://api.app.example/gateway/ (every endpoint of
// ApiService, the OSS STS endpoint and the update download), written for this app's tests and start command.
// State lives in memory. What other people do on the real service (a payment notification, reviewers grading,
// issuing a certificate, publishing a version) is only done through the public methods below, never by the
// app's own calls. There is no SMS gateway: each code issued is printed to System.out.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class Backend {

    /** A non-success envelope: the app sees it as ApiException(code, msg). */
    public static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int code;
        public ApiError(int code, String msg) { super(msg); this.code = code; }
    }

    static final String BASE = "/gateway/";
    static final int PAGE_SIZE = 10, MAX_RECORDINGS = 3;
    static final long CODE_TTL = 5 * 60_000L, UNPAID_TTL = 10L * 24 * 3600_000L;
    static final String[] STATUS = {"待支付", "待录制", "待上传", "审核中", "审核中", "已出成绩", "待邮寄证书", "证书已邮寄",
            "已完成", "已放弃", "退款中", "待录制", "已关闭", "已关闭", "已退款"};
    static final String[] RESULTS = {"不合格", "合格", "良好", "优秀"};
    static final String SIGN_KEY = "standin-merchant-key";
    static final String FILES = "https://api.app.example/gateway/files/";
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    static final class OrderTune {
        String id, tuneId, name, mask, url, pic = "", video = "", reviewStr = "";
        int recordingCode, reviewCode;
    }

    static final class Order {
        String id, orderNo, phone, referralCode, committeeName, icon, subjectId, subjectName, levelId, title;
        String certificatePicUrl = "", certificateUrl = "", createDate, payDate = "", payType = "", giveUpReason = "";
        String teacherName = "", teacherIcon = "", reviews = "", resultStr = "", qualificationCode = "", inspectionEndDate = "";
        int level, status, result;
        long created;
        double money;
        JsonObject student;
        List<OrderTune> tunes = new ArrayList<>();
        Map<String, String> mailing;
        List<Map<String, Object>> refunds = new ArrayList<>();
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom rnd = new SecureRandom();
    private final JsonObject catalogue;
    private final Map<String, Function<Req, Object>> routes = new HashMap<>();
    private final Map<String, Long> stsKeys = new ConcurrentHashMap<>(); // "keyId|securityToken" -> expiry
    private HttpsServer server;

    // state, guarded by this
    private final Map<String, String> codes = new HashMap<>();     // phone -> pending code
    private final Map<String, Long> codeTimes = new HashMap<>();   // phone -> issued at
    private final Map<String, String> lastCodes = new HashMap<>(); // phone -> last code issued
    private final Map<String, Integer> users = new HashMap<>();    // phone -> user id
    private final Map<String, String> tokens = new HashMap<>();    // token -> phone
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private Map<String, Object> version;
    private int orderSeq, tuneSeq; // never reset, so ids are not reused

    static final class Req {
        final String token, phone, body;
        final Map<String, String> query;
        Req(String token, String phone, Map<String, String> query, String body) {
            this.token = token; this.phone = phone; this.query = query; this.body = body;
        }
        String q(String name) {
            String v = query.get(name);
            if (v == null || v.isEmpty()) throw new ApiError(500, "缺少参数 " + name);
            return v;
        }
    }

    public Backend() {
        catalogue = JsonParser.parseString(readCatalogue()).getAsJsonObject();
        reset();
        get("student/info/order/undone/count", r -> undone(r.phone));
        get("student/version/android/checkVersion", r -> new LinkedHashMap<>(version));
        get("student/order/subject", r -> subjects(r.q("referralCode")));
        get("student/order/level", r -> levels(r.q("referralCode"), r.q("subjectId")));
        post("student/order/create", r -> createOrder(r.phone, JsonParser.parseString(r.body).getAsJsonObject()));
        get("student/pay/ali/create/order/app", r -> aliOrder(own(r)));
        get("student/pay/ali/create/order/app/dev", r -> aliOrder(own(r)));
        post("student/pay/wx/createOrder/app", r -> wxOrder(own(r)));
        get("student/order/list", r -> page(mine(r.phone), r.q("pageNumber"), this::record, true));
        get("student/order/detail", r -> detail(own(r)));
        get("student/order/video/info", r -> own(r).tunes.stream().map(t -> map("id", t.id, "mask", t.mask, "name", t.name,
                "recordingCode", t.recordingCode)).collect(Collectors.toList()));
        get("student/order/video/add", r -> addRecording(r.phone, r.q("orderTuneId")));
        get("student/login/login/out", r -> logout(r));
        get("student/order/mailing/detail", r -> {
            Order o = own(r);
            if (o.mailing == null) throw new ApiError(401, "暂无邮寄信息");
            return o.mailing;
        });
        post("student/order/mailing/submit", r -> submitMailing(r));
        get("student/order/user/recordEnd", r -> {
            Order o = own(r);
            if (o.status != 1 && o.status != 11) throw new ApiError(500, "当前订单状态不能结束录制");
            o.status = 2;
            return "录制完成";
        });
        post("student/order/submit/video", r -> submitVideos(r));
        get("student/order/give/up", r -> giveUp(own(r), r.q("dictValue")));
        get("student/dict/get/inType", r -> {
            JsonElement d = catalogue.getAsJsonObject("dict").get(r.q("type"));
            if (d == null) throw new ApiError(401, "暂无数据");
            return d;
        });
        get("student/order/resume/exam", r -> {
            Order o = own(r);
            if (o.status != 9) throw new ApiError(500, "当前订单状态不能恢复考试");
            o.status = 11;
            return "已恢复考试";
        });
        get("student/order/certificate/list", r -> page(mine(r.phone).stream().filter(o -> !o.certificateUrl.isEmpty())
                .collect(Collectors.toList()), r.q("pageNumber"), this::cert, false));
    }

    // ---------------------------------------------------------------- server

    /** Starts the HTTPS gateway on 127.0.0.1:port with the key store at keyStore (PKCS12, password changeit). */
    public synchronized void start(File keyStore, int port) throws Exception {
        if (server != null) return;
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pass);
        // Conscrypt, not SunJSSE: once Robolectric puts Conscrypt first, a SunJSSE server breaks for the whole JVM.
        SSLContext ctx = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider());
        ctx.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ctx));
        s.createContext("/", this::exchange);
        s.setExecutor(Executors.newCachedThreadPool(rn -> { Thread t = new Thread(rn, "standin-gateway"); t.setDaemon(true); return t; }));
        s.start();
        server = s;
    }

    public synchronized void stop() { if (server != null) { server.stop(0); server = null; } }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String raw = ex.getRequestURI().getRawPath();
            String rel = raw.startsWith(BASE) ? raw.substring(BASE.length()) : null;
            if (rel == null) { send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return; }
            if (rel.startsWith("files/")) { file(ex, rel.substring(6)); return; }
            if (rel.equals("student/file/sts")) { send(ex, 200, "application/json;charset=UTF-8", gson.toJson(sts()).getBytes(StandardCharsets.UTF_8)); return; }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> env = new LinkedHashMap<>();
            try {
                Object data;
                synchronized (this) { data = dispatch(ex.getRequestMethod(), rel, query(ex.getRequestURI().getRawQuery()), body,
                        ex.getRequestHeaders().getFirst("Authorization")); }
                env.put("code", 200); env.put("msg", "操作成功"); env.put("data", data);
            } catch (ApiError e) {
                env.put("code", e.code); env.put("msg", e.getMessage());
            } catch (RuntimeException e) { // malformed body or parameter
                env.put("code", 500); env.put("msg", "参数错误: " + e.getMessage());
            }
            System.out.println("[standin] " + ex.getRequestMethod() + " " + rel + " -> " + env.get("code") + " " + env.get("msg"));
            send(ex, 200, "application/json;charset=UTF-8", gson.toJson(env).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            t.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    private void file(HttpExchange ex, String name) throws IOException {
        if (name.equals("evCloud.apk")) {
            byte[] apk = new byte[64 * 1024];
            new Random(42).nextBytes(apk);
            // The download is 64 KiB of seeded random bytes behind a ZIP local-header signature,
            // so it is the same on every run but is not a real package: Android's installer reads
            // an APK as a ZIP archive, so installing this file fails where the real update would
            // install.
            apk[0] = 'P'; apk[1] = 'K'; apk[2] = 3; apk[3] = 4;
            send(ex, 200, "application/vnd.android.package-archive", apk);
        } else if (name.endsWith(".png")) {
            send(ex, 200, "image/png", PNG);
        } else {
            send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void get(String path, Function<Req, Object> h) { routes.put("GET " + path, h); }
    private void post(String path, Function<Req, Object> h) { routes.put("POST " + path, h); }

    private Object dispatch(String method, String rel, Map<String, String> query, String body, String token) {
        sweep();
        String[] seg = rel.split("/", -1);
        if (method.equals("GET") && rel.startsWith("student/login/code/") && seg.length == 4) return sendCode(dec(seg[3]));
        if (method.equals("GET") && rel.startsWith("student/login/registryOrLogin/") && seg.length == 6)
            return login(dec(seg[3]), dec(seg[4]), dec(seg[5]));
        Function<Req, Object> h = routes.get(method + " " + rel);
        if (h == null) throw new ApiError(404, "接口不存在: " + method + " " + rel);
        String phone = token == null ? null : tokens.get(token);
        if (phone == null) throw new ApiError(2001, "登录已失效，请重新登录");
        return h.apply(new Req(token, phone, query, body));
    }

    // ---------------------------------------------------------------- sign-in

    private Object sendCode(String phone) {
        if (!phone.matches("1\\d{10}")) throw new ApiError(500, "手机号格式不正确");
        String code = String.format("%06d", rnd.nextInt(1_000_000));
        codes.put(phone, code); codeTimes.put(phone, System.currentTimeMillis()); lastCodes.put(phone, code);
        System.out.println("SMS code for " + phone + ": " + code);
        return "验证码已发送";
    }

    private Object login(String phone, String code, String registrationId) {
        String want = codes.get(phone);
        if (want == null || !want.equals(code) || System.currentTimeMillis() - codeTimes.get(phone) > CODE_TTL)
            throw new ApiError(500, "验证码错误");
        codes.remove(phone);
        return map("id", users.computeIfAbsent(phone, p -> users.size() + 1), "value", newToken(phone));
    }

    private String newToken(String phone) {
        users.computeIfAbsent(phone, p -> users.size() + 1);
        String token = hex(16);
        tokens.put(token, phone);
        return token;
    }

    private Object logout(Req r) { // ends this token only; other devices stay signed in
        tokens.remove(r.token);
        return map("id", users.get(r.phone), "value", "");
    }

    // ---------------------------------------------------------------- catalogue

    private JsonObject exam(String code) {
        for (JsonElement e : catalogue.getAsJsonArray("exams"))
            if (e.getAsJsonObject().get("referralCode").getAsString().equalsIgnoreCase(code.trim())) return e.getAsJsonObject();
        throw new ApiError(500, "考级码不存在");
    }

    private JsonObject subject(JsonObject exam, String subjectId) {
        for (JsonElement e : exam.getAsJsonArray("subjects"))
            if (e.getAsJsonObject().get("id").getAsString().equals(subjectId)) return e.getAsJsonObject();
        throw new ApiError(500, "科目不存在");
    }

    private Object subjects(String code) {
        JsonObject exam = exam(code);
        List<Object> list = new ArrayList<>();
        for (JsonElement e : exam.getAsJsonArray("subjects"))
            list.add(map("id", e.getAsJsonObject().get("id").getAsInt(), "value", e.getAsJsonObject().get("value").getAsString()));
        JsonObject c = exam.getAsJsonObject("committee");
        return map("committeeName", c.get("name").getAsString(), "committeePic", c.get("pic").getAsString(), "subjectList", list);
    }

    private Object levels(String code, String subjectId) { return subject(exam(code), subjectId).getAsJsonArray("levels"); }

    // ---------------------------------------------------------------- orders

    private Object createOrder(String phone, JsonObject body) {
        Order o = newOrder(phone, body);
        return map("orderId", o.id, "orderNo", o.orderNo, "studentId", String.valueOf(users.get(phone)));
    }

    private Order newOrder(String phone, JsonObject body) {
        JsonObject user = body.getAsJsonObject("createUserDto"), grade = body.getAsJsonObject("createGradeDto");
        if (user == null || grade == null) throw new ApiError(500, "参数错误");
        if (str(user, "name").isEmpty() || str(user, "idCard").isEmpty()) throw new ApiError(500, "请填写考生信息");
        JsonObject exam = exam(str(grade, "referralCode")), subject = subject(exam, str(grade, "subjectId")), level = null;
        for (JsonElement e : subject.getAsJsonArray("levels"))
            if (e.getAsJsonObject().get("id").getAsString().equals(str(grade, "levelId"))) level = e.getAsJsonObject();
        if (level == null) throw new ApiError(500, "级别不存在");
        double price = level.get("price").getAsDouble();
        if (!str(grade, "money").isEmpty() && Math.abs(Double.parseDouble(str(grade, "money")) - price) > 0.001)
            throw new ApiError(500, "订单金额不正确");
        if (level.get("level").getAsInt() >= 2 && str(grade, "certificatePicUrl").isEmpty()) throw new ApiError(500, "请上传上一级别证书");
        Set<String> chosen = new LinkedHashSet<>();
        if (grade.has("tuneIds") && grade.get("tuneIds").isJsonArray())
            for (JsonElement e : grade.getAsJsonArray("tuneIds")) chosen.add(e.getAsString());
        Order o = new Order();
        for (JsonElement g : level.getAsJsonArray("groupVos")) {
            int inGroup = 0;
            for (JsonElement te : g.getAsJsonObject().getAsJsonArray("tuneList")) {
                JsonObject t = te.getAsJsonObject();
                if (!chosen.remove(t.get("id").getAsString())) continue;
                OrderTune ot = new OrderTune();
                ot.id = String.valueOf(5000 + ++tuneSeq); ot.tuneId = t.get("id").getAsString();
                ot.name = t.get("name").getAsString(); ot.mask = t.get("mask").getAsString(); ot.url = t.get("url").getAsString();
                o.tunes.add(ot);
                inGroup++;
            }
            if (inGroup != 1) throw new ApiError(500, "请为每组选择一首曲目");
        }
        if (!chosen.isEmpty()) throw new ApiError(500, "曲目不存在: " + chosen);
        JsonObject c = exam.getAsJsonObject("committee");
        o.id = String.valueOf(1000 + ++orderSeq);
        o.created = System.currentTimeMillis();
        o.createDate = fmt("yyyy-MM-dd HH:mm:ss", o.created);
        o.orderNo = fmt("yyyyMMddHHmmss", o.created) + o.id;
        o.phone = phone; o.status = 0;
        o.referralCode = exam.get("referralCode").getAsString(); o.committeeName = c.get("name").getAsString(); o.icon = c.get("pic").getAsString();
        o.subjectId = subject.get("id").getAsString(); o.subjectName = subject.get("value").getAsString();
        o.levelId = level.get("id").getAsString(); o.level = level.get("level").getAsInt();
        o.title = o.subjectName + " " + level.get("name").getAsString(); o.money = price;
        o.certificatePicUrl = str(grade, "certificatePicUrl");
        o.student = user;
        orders.put(o.id, o);
        return o;
    }

    private List<Order> mine(String phone) {
        List<Order> l = orders.values().stream().filter(o -> o.phone.equals(phone)).collect(Collectors.toList());
        Collections.reverse(l); // newest first
        return l;
    }

    private Order own(Req r) {
        Order o = orders.get(r.q("orderId"));
        if (o == null || !o.phone.equals(r.phone)) throw new ApiError(500, "订单不存在");
        return o;
    }

    private void sweep() { // unpaid orders close on their own after 10 days
        long now = System.currentTimeMillis();
        for (Order o : orders.values()) if (o.status == 0 && now - o.created > UNPAID_TTL) o.status = 12;
    }

    private Object undone(String phone) {
        for (Order o : mine(phone))
            if (o.status == 0 || o.status == 1 || o.status == 2 || o.status == 11) return map("orderId", o.id, "status", o.status);
        throw new ApiError(401, "暂无未完成订单");
    }

    private <T> Object page(List<T> all, String pageNumber, Function<T, Object> row, boolean orderList) {
        int n = Math.max(1, Integer.parseInt(pageNumber)), from = (n - 1) * PAGE_SIZE;
        if (from >= all.size()) throw new ApiError(401, "暂无数据");
        Map<String, Object> m = map("current", n, "hitCount", false, "pages", (all.size() + PAGE_SIZE - 1) / PAGE_SIZE,
                "records", all.subList(from, Math.min(all.size(), from + PAGE_SIZE)).stream().map(row).collect(Collectors.toList()),
                "searchCount", true, "size", PAGE_SIZE, "total", all.size());
        if (orderList) { m.put("optimizeCountSql", true); m.put("orders", new ArrayList<>()); }
        return m;
    }

    private Object record(Order o) {
        return map("committeeName", o.committeeName, "icon", o.icon, "id", o.id, "money", o.money, "orderCreateDate", o.createDate,
                "orderNo", o.orderNo, "orderStatus", o.status, "orderStatusStr", STATUS[o.status], "orderTitle", o.title,
                "referralCode", o.referralCode);
    }

    private Object cert(Order o) {
        return map("committeeName", o.committeeName, "inspectionEndDate", o.inspectionEndDate, "orderId", o.id,
                "resultStr", o.resultStr, "title", o.title, "url", o.certificateUrl);
    }

    private Map<String, Object> detail(Order o) {
        JsonObject s = o.student;
        Map<String, Object> m = map("birthday", str(s, "birthday"), "certificatePicUrl", o.certificatePicUrl,
                "certificateUrl", o.certificateUrl, "committeeName", o.committeeName,
                "gender", s.has("gender") ? s.get("gender").getAsInt() : 0, "icon", o.icon, "id", o.id, "idCard", str(s, "idCard"),
                "level", o.level, "money", String.format(Locale.ROOT, "%.2f", o.money), "name", str(s, "name"), "nation", str(s, "nation"),
                "nationality", str(s, "nationality"), "orderCreateDate", o.createDate, "orderNo", o.orderNo, "orderStatus", o.status,
                "orderStatusStr", STATUS[o.status], "orderTitle", o.title, "payDate", o.payDate, "payType", o.payType,
                "phone", str(s, "phone").isEmpty() ? o.phone : str(s, "phone"), "pictureUrl", str(s, "pictureUrl"),
                "qualificationCode", o.qualificationCode, "referralCode", o.referralCode, "result", o.result,
                "resultStr", o.resultStr, "reviews", o.reviews, "teacherIcon", o.teacherIcon, "teacherName", o.teacherName,
                "inspectionEndDate", o.inspectionEndDate, "tbOrderRefunds", o.refunds);
        m.put("reviewVos", o.tunes.stream().map(t -> map("id", t.id, "name", t.name, "pic", t.pic, "recordingCode", t.recordingCode,
                "reviewCode", t.reviewCode, "reviewStr", t.reviewStr, "url", t.video)).collect(Collectors.toList()));
        m.put("tuneVoList", o.tunes.stream().map(t -> map("id", t.id, "mask", t.mask, "name", t.name, "recordingCode", t.recordingCode,
                "url", t.video)).collect(Collectors.toList()));
        m.put("giveUpReason", o.giveUpReason);
        return m;
    }

    private Object addRecording(String phone, String orderTuneId) {
        for (Order o : mine(phone))
            for (OrderTune t : o.tunes)
                if (t.id.equals(orderTuneId)) {
                    if (o.status != 1 && o.status != 11) throw new ApiError(500, "当前订单状态不能录制");
                    if (t.recordingCode >= MAX_RECORDINGS) throw new ApiError(500, "录制次数已用完");
                    t.recordingCode++;
                    return String.valueOf(t.recordingCode);
                }
        throw new ApiError(500, "曲目不存在");
    }

    private Object submitVideos(Req r) {
        JsonObject b = JsonParser.parseString(r.body).getAsJsonObject();
        Order o = orders.get(str(b, "orderId"));
        if (o == null || !o.phone.equals(r.phone)) throw new ApiError(500, "订单不存在");
        if (o.status != 2) throw new ApiError(500, "当前订单状态不能提交视频");
        Map<String, JsonObject> byId = new HashMap<>();
        for (JsonElement e : b.getAsJsonArray("videoDtoList")) byId.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (OrderTune t : o.tunes) {
            JsonObject v = byId.remove(t.id);
            if (v == null || str(v, "url").isEmpty()) throw new ApiError(500, "缺少曲目视频: " + t.name);
        }
        if (!byId.isEmpty()) throw new ApiError(500, "曲目不属于该订单: " + byId.keySet());
        for (JsonElement e : b.getAsJsonArray("videoDtoList")) {
            JsonObject v = e.getAsJsonObject();
            for (OrderTune t : o.tunes) if (t.id.equals(str(v, "id"))) { t.pic = str(v, "pic"); t.video = str(v, "url"); }
        }
        o.status = 3;
        return "提交成功";
    }

    private Object giveUp(Order o, String dictValue) {
        String reason = dictValue;
        for (JsonElement e : catalogue.getAsJsonObject("dict").getAsJsonArray("give_up_message"))
            if (e.getAsJsonObject().get("dictValue").getAsString().equals(dictValue)) reason = e.getAsJsonObject().get("dictLabel").getAsString();
        if (o.status == 0) o.status = 12;
        else if (o.status == 1 || o.status == 11) o.status = 9;
        else throw new ApiError(500, "当前订单状态不能放弃考试");
        o.giveUpReason = reason;
        return "已放弃";
    }

    private Object submitMailing(Req r) {
        JsonObject b = JsonParser.parseString(r.body).getAsJsonObject();
        Order o = orders.get(str(b, "orderId"));
        if (o == null || !o.phone.equals(r.phone)) throw new ApiError(500, "订单不存在");
        if (o.status != 6) throw new ApiError(500, "当前订单状态不能提交邮寄信息");
        Map<String, String> a = new LinkedHashMap<>();
        for (String k : new String[]{"address", "city", "name", "orderId", "phone"}) {
            a.put(k, str(b, k).trim());
            if (a.get(k).isEmpty()) throw new ApiError(500, "请填写完整的邮寄信息");
        }
        o.mailing = a;
        o.status = 7;
        return "提交成功";
    }

    // ---------------------------------------------------------------- payment requests (answered unpaid)

    private Object aliOrder(Order o) {
        if (o.status != 0) throw new ApiError(500, "订单状态不能支付");
        Map<String, String> p = new TreeMap<>();
        p.put("app_id", "2021000000000000");
        p.put("biz_content", gson.toJson(map("out_trade_no", o.orderNo, "total_amount", String.format(Locale.ROOT, "%.2f", o.money),
                "subject", o.title, "product_code", "QUICK_MSECURITY_PAY", "timeout_express", "30m")));
        p.put("charset", "utf-8"); p.put("format", "JSON"); p.put("method", "alipay.trade.app.pay");
        p.put("notify_url", "https://api.app.example/gateway/student/pay/ali/notify"); p.put("sign_type", "RSA2");
        p.put("timestamp", fmt("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis())); p.put("version", "1.0");
        String plain = p.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        // Alipay's sign_type RSA2 means an RSA signature over SHA-256 made with the merchant's
        // private key, but here the sorted, unencoded pairs are signed with HMAC-SHA256 under
        // SIGN_KEY, so the Alipay SDK and Alipay's servers cannot verify this orderData and no
        // payment follows from it.
        p.put("sign", hmac(plain));
        return map("orderData", p.entrySet().stream().map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&")));
    }

    private Object wxOrder(Order o) {
        if (o.status != 0) throw new ApiError(500, "订单状态不能支付");
        Map<String, String> p = new TreeMap<>();
        p.put("appid", "wxstandin00000000"); p.put("noncestr", hex(16)); p.put("package", "Sign=WXPay");
        // WeChat Pay issues prepayid from its unified order call, but this one is built locally
        // from the day, the time and random hex, so the WeChat SDK is handed an id that WeChat
        // never issued.
        p.put("partnerid", "1900000109"); p.put("prepayid", "wx" + fmt("ddHHmmss", System.currentTimeMillis()) + hex(12));
        p.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        String plain = p.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
        return map("appid", p.get("appid"), "noncestr", p.get("noncestr"), "orderNo", o.orderNo, "packages", p.get("package"),
                "partnerid", p.get("partnerid"), "prepayid", p.get("prepayid"), "sign", md5(plain + "&key=" + SIGN_KEY).toUpperCase(Locale.ROOT),
                "timestamp", p.get("timestamp"));
    }

    // ---------------------------------------------------------------- OSS STS

    private Map<String, Object> sts() {
        long exp = System.currentTimeMillis() + 3600_000L;
        String id = "STS." + hex(12), token = hex(32);
        stsKeys.put(id + "|" + token, exp);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The AccessKeySecret is random and stored nowhere, and stsValid checks only the key id
        // and token, whereas OSS checks each request's signature computed with the secret.
        return map("StatusCode", 200, "AccessKeyId", id, "AccessKeySecret", hex(16), "SecurityToken", token, "Expiration", f.format(new Date(exp)));
    }

    /** True when this key id and security token were issued by the STS endpoint and have not expired. */
    public boolean stsValid(String accessKeyId, String securityToken) {
        Long exp = stsKeys.get(accessKeyId + "|" + securityToken);
        return exp != null && exp > System.currentTimeMillis();
    }

    // ---------------------------------------------------------------- test-only: what others do on the real service

    /** The last sign-in code issued for this phone (also printed as "SMS code for <phone>: <code>"), or null. */
    public synchronized String lastCode(String phone) { return lastCodes.get(phone); }

    /** Signs the phone in as the login endpoint would and returns a fresh token. */
    public synchronized String login(String phone) { return newToken(phone); }

    /** Makes the server stop accepting this token (as if the account signed in elsewhere). */
    public synchronized void invalidateToken(String token) { tokens.remove(token); }

    public synchronized boolean tokenValid(String token) { return token != null && tokens.containsKey(token); }

    /** A payment notification: order status 0 → 1. payType "1" = WeChat, "2" = Alipay. */
    public synchronized void pay(String orderId, String payType) {
        Order o = order(orderId);
        if (o.status != 0) throw new IllegalStateException("order " + orderId + " is in status " + o.status + ", not 0");
        if (!payType.equals("1") && !payType.equals("2")) throw new IllegalArgumentException("payType must be \"1\" or \"2\"");
        o.status = 1; o.payType = payType; o.payDate = fmt("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis());
    }

    /**
     * Reviewers grade the submitted videos: status 3/4 → 5. result 0..3 = 不合格/合格/良好/优秀; each tune's reviewStr is the
     * matching tuneReviews entry, else the result text.
     */
    public synchronized void review(String orderId, String teacherName, String reviews, int result, String... tuneReviews) {
        Order o = order(orderId);
        if (o.status != 3 && o.status != 4) throw new IllegalStateException("order " + orderId + " is in status " + o.status + ", not in review");
        if (result < 0 || result >= RESULTS.length) throw new IllegalArgumentException("result must be 0..3");
        o.status = 5; o.result = result; o.resultStr = RESULTS[result]; o.teacherName = teacherName; o.reviews = reviews;
        o.teacherIcon = FILES + "teacher.png"; o.qualificationCode = "ZG" + String.format("%08d", rnd.nextInt(100_000_000));
        o.inspectionEndDate = fmt("yyyy-MM-dd", System.currentTimeMillis());
        for (int i = 0; i < o.tunes.size(); i++) {
            o.tunes.get(i).reviewCode = result;
            o.tunes.get(i).reviewStr = i < tuneReviews.length ? tuneReviews[i] : RESULTS[result];
        }
    }

    /** The committee issues the e-certificate image at url: status 5 (passed) → 6; it then shows in certificate/list. */
    public synchronized void issueCertificate(String orderId, String url) {
        Order o = order(orderId);
        if (o.status != 5 || o.result < 1) throw new IllegalStateException("order " + orderId + " has no passing result (status " + o.status + ")");
        o.certificateUrl = url; o.status = 6;
    }

    /**
     * The service refunds a paid order that was given up (status 9): each call adds a progress row {statusMsg, msg}
     * to its tbOrderRefunds; the order is 退款中 (10) until done, then 已退款 (14).
     */
    public synchronized void refund(String orderId, String statusMsg, String msg, boolean done) {
        Order o = order(orderId);
        if (o.payDate.isEmpty() || (o.status != 9 && o.status != 10)) throw new IllegalStateException("order " + orderId + " is not a given-up paid order (status " + o.status + ")");
        o.refunds.add(map("createDate", fmt("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()), "frequency", o.refunds.size() + 1,
                "msg", msg, "orderId", o.id, "statusMsg", statusMsg));
        o.status = done ? 14 : 10;
    }

    /** Publishes a new app version for student/version/android/checkVersion. */
    public synchronized void setLatestVersion(int versionCode, int isForce, String msg) {
        version.put("id", String.valueOf(Integer.parseInt(String.valueOf(version.get("id"))) + 1));
        version.put("version", String.valueOf(versionCode)); version.put("isForce", isForce); version.put("versionMsg", msg);
        version.put("updateDate", fmt("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));
    }

    /** Creates an order as student/order/create would, choosing the first tune of every group; returns its id. */
    public synchronized String placeOrder(String phone, String referralCode, int subjectId, String levelId) {
        JsonObject level = null;
        for (JsonElement e : subject(exam(referralCode), String.valueOf(subjectId)).getAsJsonArray("levels"))
            if (e.getAsJsonObject().get("id").getAsString().equals(levelId)) level = e.getAsJsonObject();
        if (level == null) throw new ApiError(500, "级别不存在");
        JsonArray tuneIds = new JsonArray();
        for (JsonElement g : level.getAsJsonArray("groupVos"))
            tuneIds.add(g.getAsJsonObject().getAsJsonArray("tuneList").get(0).getAsJsonObject().get("id"));
        JsonObject user = gson.toJsonTree(map("birthday", "2012.05.01", "gender", 0, "idCard", "110101201205010011", "name", "测试考生",
                "nation", "汉族", "nationality", "中国", "phone", phone, "pictureUrl", FILES + "photo.png", "passport", "")).getAsJsonObject();
        JsonObject grade = gson.toJsonTree(map("certificatePicUrl", level.get("level").getAsInt() >= 2 ? FILES + "cert-prev.png" : "",
                "levelId", levelId, "money", level.get("price").getAsString(), "referralCode", referralCode,
                "subjectId", String.valueOf(subjectId))).getAsJsonObject();
        grade.add("tuneIds", tuneIds);
        JsonObject body = new JsonObject();
        body.add("createUserDto", user); body.add("createGradeDto", grade);
        users.computeIfAbsent(phone, p -> users.size() + 1);
        return newOrder(phone, body).id;
    }

    /** The order as student/order/detail returns it (plus giveUpReason), or null. */
    public synchronized Map<String, Object> orderDetail(String orderId) {
        Order o = orders.get(orderId);
        return o == null ? null : gson.fromJson(gson.toJson(detail(o)), new TypeToken<Map<String, Object>>() {}.getType());
    }

    public synchronized int orderStatus(String orderId) { return order(orderId).status; }

    /** Ids of this phone's orders, newest first. */
    public synchronized List<String> orderIds(String phone) { return mine(phone).stream().map(o -> o.id).collect(Collectors.toList()); }

    /** The stored mailing address {address, city, name, orderId, phone}, or null. */
    public synchronized Map<String, String> mailing(String orderId) { Order o = order(orderId); return o.mailing == null ? null : new LinkedHashMap<>(o.mailing); }

    /** Forgets users, codes, tokens, orders and STS keys; the version goes back to the data file's. */
    public synchronized void reset() {
        codes.clear(); codeTimes.clear(); lastCodes.clear(); users.clear(); tokens.clear(); orders.clear(); stsKeys.clear();
        version = gson.fromJson(catalogue.get("version"), new TypeToken<LinkedHashMap<String, Object>>() {}.getType());
        version.put("isForce", catalogue.getAsJsonObject("version").get("isForce").getAsInt());
    }

    private Order order(String orderId) {
        Order o = orders.get(orderId);
        if (o == null) throw new IllegalArgumentException("no order " + orderId);
        return o;
    }

    // ---------------------------------------------------------------- helpers

    private static String readCatalogue() {
        try (InputStream in = Backend.class.getResourceAsStream("/standin/catalogue.json")) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new String(java.nio.file.Files.readAllBytes(new File("stubs/server/resources/standin/catalogue.json").toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("stand-in catalogue standin/catalogue.json not found", e);
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            if (p.isEmpty()) continue;
            int i = p.indexOf('=');
            m.put(dec(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : dec(p.substring(i + 1)));
        }
        return m;
    }

    /**
     * The '+' is escaped before decoding, so unlike URLDecoder on its own, which turns it into a
     * space, a plus sign in a path segment or query value stays a plus.
     */
    private static String dec(String s) { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); }

    private static String fmt(String pattern, long t) { return new SimpleDateFormat(pattern).format(new Date(t)); }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String md5(String s) {
        try {
            StringBuilder h = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) h.append(String.format("%02x", x));
            return h.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String hmac(String s) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGN_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
}
