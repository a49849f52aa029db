// Replacement for the app's own backend server (the api_url, upload_host and media_url of
// src/main/res/values/servers.xml): accounts, profiles, photos, follows, visits, blocks, statuses,
// coins, free coins, orders, phone codes, Qiniu-style upload tokens and form uploads, and the
// uploaded files served back as media. JDK 17 only, all state in memory (uploads in a folder).
//
// Run (stubs/start.sh does it): java stubs/server/BackendServer.java
// Environment: STUBS_PORT (8090), STUBS_MEDIA_URL (http://127.0.0.1:8090/media/), STUBS_RUN (runtime
// folder, /tmp/stubs: uploads go to STUBS_RUN/media, and each registered account's XMPP login is
// written to prosody's store under STUBS_RUN/prosody-data, see stubs/prosody/prosody.cfg.lua).
//
// POST /api/<name>   JSON body (with "access_token" once logged in) -> {"code":200,"msg":"ok","data":...}
//                    (one per SWDataProvider network method; orders stay unpaid, as no payment is made)
// POST /             multipart form upload: token, key (optional), file -> {"key":"...","hash":"..."}
// GET  /media/<key>  the uploaded file (query strings such as ?imageView2/... are ignored)
// Phone codes and reset passwords are written to stdout in place of an SMS.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class BackendServer {

    static final int PAGE_SIZE = 20;
    static final String XMPP_DOMAIN = "chatservice.example";
    /** Profile fields that only the server sets; updateProfile leaves them alone. */
    static final Set<String> SERVER_FIELDS = Set.of("uid", "access_token", "password", "xmpp_password", "balance",
            "phone", "is_vip", "vip_expiration_time", "has_weixin", "photo_list", "private_list", "private_num",
            "tryst_info", "tryst_num", "follow_num", "followed_num", "visit_num", "followed", "pm_privacy",
            "last_visit_time", "prompts");
    /** The fields of EditProfileActivity that the "profile" free coin asks for (marriage_duration may stay 0). */
    static final String[] PROFILE_FIELDS = "introduction,nickname,age,zodiac_sign,province,origin_province,height,weight,marriage_status,education,job,salary,charm_part,has_kids,love_attitude,sex_attitude".split(",");
    static final Map<String, Integer> FREE_COINS = Map.of("profile", 1, "tryst", 1, "photo", 1, "vip", 1);
    /** Product id -> {price in yuan, coins or VIP days}. */
    static final Map<String, int[]> PRODUCTS = Map.of(
            "SuperVIP", new int[]{998, 0, 3650}, "12MonthVIP", new int[]{488, 0, 365}, "6MonthVIP", new int[]{298, 0, 180},
            "3MonthVIP", new int[]{198, 0, 90}, "1MonthVIP", new int[]{98, 0, 30},
            "15Coin", new int[]{30, 15, 0}, "30Coin", new int[]{60, 30, 0}, "49Coin", new int[]{98, 49, 0},
            "99Coin", new int[]{198, 99, 0}, "999Coin", new int[]{1998, 999, 0});
    /** Status subjects by id (the subject_<n> buttons of layout/activity_create_tryst.xml). */
    static final Map<String, String> SUBJECTS = Map.of("1", "吃饭", "2", "看电影", "3", "唱歌", "4", "喝酒",
            "5", "运动", "6", "旅行", "7", "逛街", "1000", "其他");

    static class User {
        long uid;
        String password, xmppPassword, token, phone;
        Map<String, Object> profile = new LinkedHashMap<>();
        long balance, vipUntil, lastVisit;
        Set<String> claimed = new HashSet<>();
        long newVisits, newFollows;
    }

    static class Photo {
        long id, uid;
        String key;
        boolean priv;
    }

    static class Tryst {
        long id, uid, createTime;
        Map<String, Object> fields;
    }

    static String mediaUrl;
    static Path mediaDir, xmppAccounts;
    static final SecureRandom random = new SecureRandom();
    static final Map<Long, User> users = new LinkedHashMap<>();
    static final Map<String, User> tokens = new HashMap<>();
    static final List<Photo> photos = new ArrayList<>();
    static final List<Tryst> trysts = new ArrayList<>();
    /** owner -> (other -> time): whom each user follows, who visited each user, whom each user blocked. */
    static final Map<Long, Map<Long, Long>> followees = new HashMap<>(), visitors = new HashMap<>(), blocked = new HashMap<>();
    /** "a:b" once a paid to chat with b. */
    static final Set<String> unlocks = new HashSet<>();
    static final Map<String, String> phoneCodes = new HashMap<>();
    static final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    static final Set<String> uploadTokens = new HashSet<>();
    static long nextUid = 100001, nextId = 1, lastTrystTime;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(env("STUBS_PORT", "8090"));
        mediaUrl = env("STUBS_MEDIA_URL", "http://127.0.0.1:" + port + "/media/");
        Path run = Paths.get(env("STUBS_RUN", "/tmp/stubs")).toAbsolutePath();
        mediaDir = Files.createDirectories(run.resolve("media"));
        xmppAccounts = Files.createDirectories(run.resolve("prosody-data").resolve(XMPP_DOMAIN.replace(".", "%2e")).resolve("accounts"));

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", BackendServer::handleApi);
        server.createContext("/media/", BackendServer::handleMedia);
        server.createContext("/", BackendServer::handleUpload);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        log("backend listening on 127.0.0.1:" + port + ", media at " + mediaUrl + ", files in " + run);
    }

    static String env(String name, String def) {
        String v = System.getenv(name);
        return v != null && !v.isEmpty() ? v : def;
    }

    static void log(String s) {
        System.out.println(java.time.LocalTime.now().withNano(0) + " " + s);
        System.out.flush();
    }

    // ---- HTTP ----

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("X-Reqid", Long.toHexString(random.nextLong()));
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    static void sendJson(HttpExchange ex, int status, Object o) throws IOException {
        send(ex, status, "application/json; charset=utf-8", toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    static void handleApi(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/api/".length());
        Map<String, Object> reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            @SuppressWarnings("unchecked")
            Map<String, Object> params = body.isEmpty() ? new LinkedHashMap<>() : (Map<String, Object>) new JsonReader(body).value();
            params.values().removeIf(v -> v == null);
            synchronized (BackendServer.class) {
                reply = api(name, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, "服务器错误: " + e);
        }
        log("api " + name + " -> " + reply.get("code") + " " + reply.get("msg"));
        sendJson(ex, 200, reply);
    }

    static void handleMedia(HttpExchange ex) throws IOException {
        String key = ex.getRequestURI().getPath().substring("/media/".length());
        Path file = validKey(key) ? mediaDir.resolve(key) : null;
        if (file == null || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = Files.readAllBytes(file);
        String type = URLConnection.guessContentTypeFromStream(new java.io.ByteArrayInputStream(data));
        send(ex, 200, type != null ? type : "application/octet-stream", data);
    }

    static boolean validKey(String key) {
        return key.matches("[A-Za-z0-9_.\\-]{1,200}") && !key.startsWith(".");
    }

    /** Qiniu-style form upload: multipart fields token, key (optional) and file. */
    static void handleUpload(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod()) || !"/".equals(ex.getRequestURI().getPath())) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> fields = type != null && type.contains("boundary=")
                ? multipart(ex.getRequestBody().readAllBytes(), type.substring(type.indexOf("boundary=") + 9).replace("\"", ""))
                : new HashMap<>();
        String token = fields.containsKey("token") ? new String(fields.get("token"), StandardCharsets.UTF_8) : null;
        boolean known;
        synchronized (BackendServer.class) {
            // Real Qiniu verifies an upload token's signature and rejects it once the policy
            // deadline has passed. Here a token passes only because getQiniuToken issued it. Its
            // deadline and scope are never read, so a token stays valid until the server stops.
            known = token != null && uploadTokens.contains(token);
        }
        if (!known) {
            sendJson(ex, 401, Map.of("error", "bad token"));
            return;
        }
        byte[] file = fields.get("file");
        if (file == null) {
            sendJson(ex, 400, Map.of("error", "file is empty"));
            return;
        }
        String hash = hash(file);
        String key = fields.containsKey("key") ? new String(fields.get("key"), StandardCharsets.UTF_8) : hash;
        if (!validKey(key)) {
            sendJson(ex, 400, Map.of("error", "bad key"));
            return;
        }
        // Real Qiniu, with a scope that names only the bucket, refuses to replace an existing key
        // that holds different content. Here Files.write silently overwrites a file that is
        // already stored under the same key.
        Files.write(mediaDir.resolve(key), file);
        log("upload " + key + " (" + file.length + " bytes)");
        sendJson(ex, 200, Map.of("key", key, "hash", hash));
    }

    static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> fields = new HashMap<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                int end = next - 2; // the CRLF before the delimiter
                fields.put(name, java.util.Arrays.copyOfRange(body, headersEnd + 4, Math.max(end, headersEnd + 4)));
            }
            pos = next;
        }
        return fields;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static String hash(byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(data);
            return "F" + Base64.getUrlEncoder().withoutPadding().encodeToString(d);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ---- API ----

    static Map<String, Object> ok(Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", 200);
        m.put("msg", "ok");
        putValue(m, "data", data);
        return m;
    }

    static Map<String, Object> error(int code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("msg", msg);
        return m;
    }

    static Map<String, Object> api(String name, Map<String, Object> q) throws IOException {
        switch (name) {
            case "login": return login(q);
            case "register": return register(q);
            case "forgetPassword": return forgetPassword(q);
            case "getQiniuToken": return getQiniuToken(q);
            case "getAppConfig": return ok(Map.of("free_coin", FREE_COINS));
        }
        User me = tokens.get(str(q, "access_token"));
        if (me == null) return error(401, "请先登录");
        me.lastVisit = now();
        User other = users.get(num(q, "uid"));
        switch (name) {
            case "getProile": {
                if (q.containsKey("uid") && other == null) return error(404, "用户不存在");
                if (other == null || other == me) {
                    // with the visits and followers not yet seen in their lists
                    Map<String, Object> data = view(me, me);
                    data.put("prompts", Map.of("visit", me.newVisits, "follow", me.newFollows));
                    return ok(data);
                }
                if (rel(visitors, other.uid).put(me.uid, now()) == null) other.newVisits++;
                return ok(view(other, me));
            }
            case "updateProfile": {
                for (Map.Entry<String, Object> e : q.entrySet()) {
                    if (!SERVER_FIELDS.contains(e.getKey())) putValue(me.profile, e.getKey(), e.getValue());
                }
                return ok(view(me, me));
            }
            case "changePassword": {
                String pw = str(q, "password");
                if (me.phone == null) return error(400, "请先进行手机认证");
                if (pw == null || pw.length() < 6) return error(400, "密码至少6位");
                me.password = pw;
                return ok(null);
            }
            case "sendAuthCode": {
                String phone = str(q, "phone");
                if (phone == null || !phone.matches("\\d{11}")) return error(400, "请输入有效的手机号码");
                String code = String.format("%06d", random.nextInt(1000000));
                phoneCodes.put(me.uid + ":" + phone, code);
                log("SMS to " + phone + ": auth code " + code);
                return ok(null);
            }
            case "bindPhone": {
                String phone = str(q, "phone");
                String code = phoneCodes.get(me.uid + ":" + phone);
                if (code == null || !code.equals(str(q, "auth_code"))) return error(400, "验证码错误");
                for (User u : users.values()) {
                    if (u != me && phone.equals(u.phone)) return error(400, "该手机号已绑定其他账号");
                }
                phoneCodes.remove(me.uid + ":" + phone);
                me.phone = phone;
                return ok(view(me, me));
            }
            case "uploadPhoto": {
                String key = str(q, "photo_uri");
                if (key == null) return error(400, "缺少照片");
                Photo ph = new Photo();
                ph.id = nextId++;
                ph.uid = me.uid;
                ph.key = key;
                ph.priv = num(q, "is_private") > 0;
                photos.add(ph);
                return ok(photoView(ph));
            }
            case "deletePhoto": {
                long id = num(q, "photo_id");
                if (!photos.removeIf(ph -> ph.id == id && ph.uid == me.uid)) return error(404, "照片不存在");
                return ok(null);
            }
            case "getPrivatePhotos": {
                if (other == null) return error(404, "用户不存在");
                if (other != me && !isVip(me)) return error(403, "只有VIP会员才能查看私密照片");
                List<Object> list = new ArrayList<>();
                for (Photo ph : photos) if (ph.uid == other.uid && ph.priv) list.add(photoView(ph));
                return ok(list);
            }
            case "getUserList": {
                List<User> list = new ArrayList<>();
                for (User u : users.values()) {
                    if (u != me && num(u.profile, "invisible") <= 0 && !isBlocked(me, u) && matches(u, q)
                            && (num(q, "status") <= 0 || trystNum(u) > 0)) list.add(u);
                }
                list.sort(Comparator.comparingLong((User u) -> u.lastVisit).thenComparingLong(u -> u.uid).reversed());
                return ok(page(list, q, me));
            }
            case "followUser": {
                if (other == null || other == me) return error(404, "用户不存在");
                if (rel(followees, me.uid).put(other.uid, now()) == null) other.newFollows++;
                return ok(null);
            }
            case "unfollowUser": {
                if (other == null) return error(404, "用户不存在");
                rel(followees, me.uid).remove(other.uid);
                return ok(null);
            }
            case "blockUser": {
                if (other == null || other == me) return error(404, "用户不存在");
                rel(blocked, me.uid).put(other.uid, now());
                if (num(q, "reason") > 0) log("report: " + me.uid + " reported " + other.uid + " (reason " + str(q, "reason") + ")");
                return ok(null);
            }
            case "unblockUser": {
                if (other == null) return error(404, "用户不存在");
                rel(blocked, me.uid).remove(other.uid);
                return ok(null);
            }
            case "getSeeMeList": {
                me.newVisits = 0;
                return ok(page(byTime(rel(visitors, me.uid)), q, me));
            }
            case "getFolloweesList": return ok(page(byTime(rel(followees, me.uid)), q, me));
            case "getFollowersList": {
                me.newFollows = 0;
                Map<Long, Long> followers = new HashMap<>();
                for (Map.Entry<Long, Map<Long, Long>> e : followees.entrySet()) {
                    Long t = e.getValue().get(me.uid);
                    if (t != null) followers.put(e.getKey(), t);
                }
                return ok(page(byTime(followers), q, me));
            }
            case "getBlockedUserList": return ok(page(byTime(rel(blocked, me.uid)), q, me));
            case "unlockChat": {
                if (other == null) return error(404, "用户不存在");
                if (!unlocks.contains(me.uid + ":" + other.uid) && !unlocks.contains(other.uid + ":" + me.uid) && !isVip(me)) {
                    if (me.balance < 1) return error(10031, "喵币余额不足");
                    me.balance--;
                    unlocks.add(me.uid + ":" + other.uid);
                }
                return ok(Map.of("balance", me.balance));
            }
            case "getTrystList": {
                List<Object> list = new ArrayList<>();
                long before = num(q, "timestamp");
                for (int i = trysts.size() - 1; i >= 0 && list.size() < PAGE_SIZE; i--) {
                    Tryst t = trysts.get(i);
                    User u = users.get(t.uid);
                    if (before > 0 && t.createTime >= before) continue;
                    if (q.containsKey("uid") ? t.uid != num(q, "uid") : (isBlocked(me, u) || !matches(u, q))) continue;
                    list.add(trystView(t, me));
                }
                return ok(list);
            }
            case "createTryst": {
                Tryst t = new Tryst();
                t.id = nextId++;
                t.uid = me.uid;
                t.createTime = lastTrystTime = Math.max(now(), lastTrystTime + 1);
                t.fields = new LinkedHashMap<>(q);
                t.fields.remove("access_token");
                trysts.add(t);
                return ok(trystView(t, me));
            }
            case "deleteTryst": {
                long id = num(q, "tryst_id");
                if (!trysts.removeIf(t -> t.id == id && t.uid == me.uid)) return error(404, "动态不存在");
                return ok(null);
            }
            case "getFreeStatus": {
                Map<String, Object> m = new LinkedHashMap<>();
                for (String kind : FREE_COINS.keySet()) m.put(kind, me.claimed.contains(claimKey(kind)) ? 1 : 0);
                return ok(m);
            }
            case "getFreeCoin": {
                String kind = str(q, "free_type");
                if (kind == null || !FREE_COINS.containsKey(kind)) return error(400, "未知的领取类型");
                if (me.claimed.contains(claimKey(kind))) return error(50005, "已经领取过了");
                boolean met;
                switch (kind) {
                    case "profile": met = profileComplete(me); break;
                    case "tryst": met = trystNum(me) > 0; break;
                    case "photo": met = photos.stream().filter(ph -> ph.uid == me.uid).count() >= 5; break;
                    default: met = isVip(me); break;
                }
                if (!met) return error(50004, "不满足领取条件");
                me.claimed.add(claimKey(kind));
                me.balance += FREE_COINS.get(kind);
                return ok(Map.of("balance", me.balance));
            }
            case "getOrderNo": {
                String product = str(q, "product_id"), source = str(q, "source");
                int[] prod = product != null ? PRODUCTS.get(product) : null;
                if (prod == null) return error(400, "商品不存在");
                if (!"alipay".equals(source) && !"wxpay".equals(source)) return error(400, "不支持的支付方式");
                String orderNo = String.format("%d%06d", System.currentTimeMillis(), nextId++);
                Map<String, Object> order = new LinkedHashMap<>();
                order.put("order_no", orderNo);
                order.put("uid", me.uid);
                order.put("product_id", product);
                order.put("source", source);
                order.put("price", prod[0]);
                order.put("paid", 0);
                orders.put(orderNo, order);
                log("order " + orderNo + ": " + me.uid + " " + product + " " + prod[0] + " yuan by " + source + " (unpaid)");
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("order_no", orderNo);
                if ("alipay".equals(source)) {
                    // Alipay checks the sign of an order string against the merchant's key. The
                    // random sign and the stub app_id here match no merchant, so the Alipay app
                    // cannot pay this order.
                    data.put("order_string", "app_id=stub&method=alipay.trade.app.pay&out_trade_no=" + orderNo
                            + "&total_amount=" + prod[0] + ".00&subject=" + product + "&sign=" + randomString(24));
                } else {
                    // WeChat Pay likewise verifies appid, partnerid, prepayid and sign with its
                    // own servers. These made-up values let the client build its request, but no
                    // payment can complete.
                    data.put("appid", "stub");
                    data.put("partnerid", "stub");
                    data.put("prepayid", "wx" + orderNo);
                    data.put("package", "Sign=WXPay");
                    data.put("noncestr", randomString(16));
                    data.put("timestamp", "" + now());
                    data.put("sign", randomString(32));
                }
                return ok(data);
            }
        }
        return error(404, "未知的接口: " + name);
    }

    static Map<String, Object> login(Map<String, Object> q) {
        String id = str(q, "uid"), pw = str(q, "password");
        User user = null;
        for (User u : users.values()) {
            if (id != null && (id.equals("" + u.uid) || id.equals(u.phone))) user = u;
        }
        if (user == null || pw == null || !pw.equals(md5(user.password + "mosaic"))) {
            return error(400, "账号或密码错误");
        }
        user.token = newToken(user);
        user.lastVisit = now();
        Map<String, Object> data = view(user, user);
        data.put("access_token", user.token);
        return ok(data);
    }

    static Map<String, Object> register(Map<String, Object> q) throws IOException {
        User u = new User();
        u.uid = nextUid++;
        u.password = randomString(8);
        u.xmppPassword = randomString(16);
        for (Map.Entry<String, Object> e : q.entrySet()) {
            if (!SERVER_FIELDS.contains(e.getKey())) putValue(u.profile, e.getKey(), e.getValue());
        }
        // prosody's internal_plain store: <data_path>/<host>/accounts/<user>.dat, read at each login
        Files.writeString(xmppAccounts.resolve(u.uid + ".dat"),
                "return {\n\t[\"password\"] = \"" + u.xmppPassword + "\";\n};\n");
        users.put(u.uid, u);
        u.token = newToken(u);
        u.lastVisit = now();
        log("register " + u.uid + " (" + str(q, "nickname") + "): password " + u.password + ", xmpp " + u.uid + "@" + XMPP_DOMAIN);
        Map<String, Object> data = view(u, u);
        data.put("access_token", u.token);
        data.put("password", u.password);
        return ok(data);
    }

    static Map<String, Object> forgetPassword(Map<String, Object> q) {
        String phone = str(q, "phone");
        for (User u : users.values()) {
            if (phone != null && phone.equals(u.phone)) {
                u.password = randomString(8);
                log("SMS to " + phone + ": new password of " + u.uid + " is " + u.password);
                return ok(null);
            }
        }
        return error(404, "该手机号没有绑定账号");
    }

    static Map<String, Object> getQiniuToken(Map<String, Object> q) {
        String bucket = str(q, "bucket") != null ? str(q, "bucket") : "affair";
        String policy = "{\"scope\":\"" + bucket + "\",\"deadline\":" + (now() + 3600) + "}";
        Base64.Encoder b64 = Base64.getUrlEncoder();
        String token = "stub:" + b64.encodeToString(randomString(20).getBytes(StandardCharsets.UTF_8)) + ":"
                + b64.encodeToString(policy.getBytes(StandardCharsets.UTF_8));
        uploadTokens.add(token);
        return ok(Map.of("token", token));
    }

    // ---- views ----

    /** A user as viewer sees it; their own view adds the private parts. */
    static Map<String, Object> view(User u, User viewer) {
        boolean self = u == viewer;
        Map<String, Object> m = new LinkedHashMap<>(u.profile);
        m.put("uid", u.uid);
        putValue(m, "avatar", media(str(u.profile, "avatar"), ""));
        String weixin = str(u.profile, "weixin");
        if (weixin == null || weixin.isEmpty()) m.remove("weixin");
        else if (!self && !isVip(viewer)) m.put("weixin", "******");
        m.put("has_weixin", weixin != null && !weixin.isEmpty() ? 1 : 0);
        m.put("is_vip", isVip(u) ? 1 : 0);
        m.put("vip_expiration_time", u.vipUntil);
        m.put("last_visit_time", u.lastVisit);
        List<Object> pub = new ArrayList<>(), priv = new ArrayList<>();
        for (Photo ph : photos) if (ph.uid == u.uid) (ph.priv ? priv : pub).add(photoView(ph));
        m.put("photo_list", pub);
        m.put("private_num", priv.size());
        long trystNum = trystNum(u);
        m.put("tryst_num", trystNum);
        for (int i = trysts.size() - 1; i >= 0; i--) {
            Tryst t = trysts.get(i);
            if (t.uid != u.uid) continue;
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("tryst_id", t.id);
            if (str(t.fields, "description") != null) info.put("description", str(t.fields, "description"));
            putValue(info, "subject_string", subjectString(t));
            info.put("tryst_num", trystNum);
            info.put("create_time", t.createTime);
            m.put("tryst_info", info);
            break;
        }
        m.put("follow_num", rel(followees, u.uid).size());
        m.put("followed_num", followees.values().stream().filter(f -> f.containsKey(u.uid)).count());
        m.put("visit_num", rel(visitors, u.uid).size());
        m.put("followed", rel(followees, viewer.uid).containsKey(u.uid) ? 1 : 0);
        m.put("pm_privacy", self || isVip(viewer) || unlocks.contains(viewer.uid + ":" + u.uid) || unlocks.contains(u.uid + ":" + viewer.uid) ? 1 : 0);
        if (self) {
            m.put("balance", u.balance);
            if (u.phone != null) m.put("phone", u.phone);
            m.put("private_list", priv);
            if (!m.containsKey("invisible")) m.put("invisible", 0);
            m.put("xmpp_password", u.xmppPassword);
        }
        return m;
    }

    static Map<String, Object> photoView(Photo ph) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("photo_id", ph.id);
        m.put("is_private", ph.priv ? 1 : 0);
        // Qiniu would return a resized image for an imageView2 query. handleMedia picks the file
        // by path alone, so small_url, middle_url and origin_url all deliver the same original
        // bytes.
        m.put("small_url", media(ph.key, "?imageView2/1/w/200/h/200"));
        m.put("middle_url", media(ph.key, "?imageView2/0/w/450/h/450"));
        m.put("origin_url", media(ph.key, ""));
        return m;
    }

    static Map<String, Object> trystView(Tryst t, User viewer) {
        Map<String, Object> m = new LinkedHashMap<>(t.fields);
        m.put("tryst_id", t.id);
        m.put("uid", t.uid);
        m.put("create_time", t.createTime);
        putValue(m, "subject_string", subjectString(t));
        List<Object> list = new ArrayList<>();
        String uris = str(t.fields, "photo_uris");
        if (uris != null && !uris.isEmpty()) {
            for (String key : uris.split(",")) {
                Map<String, Object> ph = new LinkedHashMap<>();
                ph.put("small_url", media(key, "?imageView2/1/w/200/h/200"));
                ph.put("middle_url", media(key, "?imageView2/0/w/450/h/450"));
                ph.put("origin_url", media(key, ""));
                list.add(ph);
            }
        }
        m.put("photo_list", list);
        User u = users.get(t.uid);
        Map<String, Object> v = view(u, viewer), user = new LinkedHashMap<>();
        for (String k : "uid,nickname,avatar,gender,age,province,city,is_vip,has_weixin,pm_privacy".split(",")) {
            putValue(user, k, v.get(k));
        }
        m.put("user", user);
        return m;
    }

    static String subjectString(Tryst t) {
        String subject = str(t.fields, "subject");
        // A 吐槽 or 倾听 has no subjects: its text stands in (the lists and the detail show subject_string).
        if (subject == null || subject.isEmpty()) return str(t.fields, "description");
        StringBuilder sb = new StringBuilder();
        for (String id : subject.split(",")) {
            if (sb.length() > 0) sb.append(",");
            sb.append(SUBJECTS.getOrDefault(id.trim(), id.trim()));
        }
        return sb.toString();
    }

    static String media(String key, String query) {
        if (key == null || key.isEmpty()) return null;
        return key.startsWith("http://") || key.startsWith("https://") ? key : mediaUrl + key + query;
    }

    // ---- helpers ----

    static boolean matches(User u, Map<String, Object> q) {
        if (num(q, "gender") > 0 && num(u.profile, "gender") != num(q, "gender")) return false;
        if (num(q, "province") > 0 && num(u.profile, "province") != num(q, "province")) return false;
        if (num(q, "city") > 0 && num(u.profile, "city") != num(q, "city")) return false;
        if (num(q, "private") > 0 && photos.stream().noneMatch(ph -> ph.uid == u.uid && ph.priv)) return false;
        if (num(q, "weixin") > 0 && (str(u.profile, "weixin") == null || str(u.profile, "weixin").isEmpty())) return false;
        if (num(q, "phone") > 0 && u.phone == null) return false;
        return true;
    }

    static boolean isBlocked(User me, User u) {
        return rel(blocked, me.uid).containsKey(u.uid) || rel(blocked, u.uid).containsKey(me.uid);
    }

    static boolean isVip(User u) {
        return u != null && u.vipUntil > now();
    }

    static boolean profileComplete(User u) {
        for (String k : PROFILE_FIELDS) {
            Object v = u.profile.get(k);
            if (v == null || v.toString().isEmpty() || "0".equals(v.toString())) return false;
        }
        return true;
    }

    static long trystNum(User u) {
        return trysts.stream().filter(t -> t.uid == u.uid).count();
    }

    static String claimKey(String kind) {
        return "vip".equals(kind) ? "vip:" + LocalDate.now() : kind;
    }

    /** The users of a relation, latest first. */
    static List<User> byTime(Map<Long, Long> relation) {
        List<Map.Entry<Long, Long>> entries = new ArrayList<>(relation.entrySet());
        entries.sort(Map.Entry.<Long, Long>comparingByValue().reversed());
        List<User> list = new ArrayList<>();
        for (Map.Entry<Long, Long> e : entries) list.add(users.get(e.getKey()));
        return list;
    }

    /** Page "page" (from 1) of PAGE_SIZE users, as viewer sees them. */
    static List<Object> page(List<User> list, Map<String, Object> q, User viewer) {
        int page = (int) Math.max(1, num(q, "page"));
        List<Object> out = new ArrayList<>();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(list.size(), page * PAGE_SIZE); i++) {
            Map<String, Object> m = view(list.get(i), viewer);
            m.remove("photo_list");
            out.add(m);
        }
        return out;
    }

    /** No JSON nulls in replies: the app's JSON library reads a null field as the string "null". */
    static void putValue(Map<String, Object> m, String key, Object value) {
        if (value != null) m.put(key, value);
        else m.remove(key);
    }

    static Map<Long, Long> rel(Map<Long, Map<Long, Long>> relation, long uid) {
        return relation.computeIfAbsent(uid, k -> new LinkedHashMap<>());
    }

    static String newToken(User u) {
        String t = randomString(32);
        tokens.put(t, u);
        return t;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String randomString(int n) {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v != null ? v.toString() : null;
    }

    /** A number, or a string holding one; 0 otherwise. */
    static long num(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return v != null ? (long) Double.parseDouble(v.toString().trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- JSON ----

    static String toJson(Object o) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, o);
        return sb.toString();
    }

    static void writeJson(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                writeJson(sb, e.getKey().toString());
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            for (int i = 0; i < ((List<?>) o).size(); i++) {
                if (i > 0) sb.append(',');
                writeJson(sb, ((List<?>) o).get(i));
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            sb.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    /** Objects become LinkedHashMap, arrays ArrayList, whole numbers Long. */
    static class JsonReader {
        final String s;
        int i;

        JsonReader(String s) {
            this.s = s;
        }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws();
                    String k = (String) value();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                    if (s.charAt(i++) == '}') return m;
                }
            } else if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.charAt(i++) == ']') return l;
                }
            } else if (c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while ((c = s.charAt(i++)) != '"') {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        switch (c) {
                            case 'n': sb.append('\n'); break;
                            case 't': sb.append('\t'); break;
                            case 'r': sb.append('\r'); break;
                            case 'b': sb.append('\b'); break;
                            case 'f': sb.append('\f'); break;
                            case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                            default: sb.append(c);
                        }
                    } else {
                        sb.append(c);
                    }
                }
                return sb.toString();
            } else if (s.startsWith("true", i)) {
                i += 4;
                return true;
            } else if (s.startsWith("false", i)) {
                i += 5;
                return false;
            } else if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("bad JSON at " + start);
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
        }
    }
}
