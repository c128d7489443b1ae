/*
 * Stand-in for the company's server and for WeChat's web API (neither can be had here).
 *
 * A small HTTP server (the JDK's com.sun.net.httpserver) on 127.0.0.1, on the port of the setting
 * mengman.http.host (default http://127.0.0.1:18931); the app reaches it through MyConstance's URLs,
 * WeChat's API through mengman.weixin.host and the pictures through mengman.cover.url, all pointed
 * at this one server. It keeps users, web tokens, WeChat tokens, orders, red packets and the rest in
 * memory, starts from users.json beside this file (one ordinary user "test"/"test123" in group 7, no
 * VIP; an agent "agent01"/"agent123" with a promoted user; goods, classes, stickers, templates) and
 * answers each call from its input and that state in the JSON that the app's parsers read.
 *
 * - WeChat codes: any code of the form "wxcode_<openid>" is valid for that openid (the WeChat app
 *   stand-in hands such a code); any other code gets WeChat's error 40029. The first login by an
 *   openid creates its bound system user (status 1, its password given that once), later ones log
 *   it in (status 2).
 * - WeChat API (same server): /sns/auth, /sns/oauth2/refresh_token, /sns/userinfo as WeChat answers
 *   them (errcode 0 = valid token; access tokens last expires_in seconds).
 * - Pay: every order stays unpaid. Only POST /stub/wxpay_notify prepay_id=<id>, which the WeChat
 *   pay stand-in sends when a test's own call set it paid, marks a VIP order paid and moves its user
 *   to the good's group for its days. POST /stub/reset reloads the initial state.
 * - Pictures: GET /cover/<name> serves the files in stubs/stubserver/cover/.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syvolin.https.MyHttpHelper;
import com.syvolin.utils.SecurityUtil;

import net.sourceforge.simcpux.MD5;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

public class StubServer {
    static final File DIR = new File("stubs/stubserver");
    static final String APPID = "YOUR_WX_APP_ID", PAY_KEY = "stub_pay_key";
    static final int WX_EXPIRES = 7200;
    private static HttpServer server;
    private static String base;

    static JSONObject data;                                   // users.json as loaded, changed in place
    static Map<String, JSONObject> users;                     // username -> user
    static Map<String, JSONObject> wx;                        // openid -> WeChat tokens
    static Map<String, JSONObject> orders;                    // prepay_id -> order
    static List<JSONObject> packets;                          // red packets handed out
    static int nextId;
    static final Random random = new Random();

    /** Starts the server once (later calls just answer its base URL). */
    public static synchronized String start() {
        if (base != null) {
            return base;
        }
        String host = System.getProperty("mengman.http.host", "http://127.0.0.1:18931");
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(host).getPort()), 0);
            s.createContext("/", StubServer::handle);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            base = host;
            load();
            s.start();
            server = s;
            System.setProperty("stubserver.running", host);
        } catch (BindException e) {
            // fine when another copy of this class (another Robolectric sandbox of this JVM) serves it
            if (!host.equals(System.getProperty("stubserver.running"))) {
                throw new IllegalStateException("port of " + host + " is taken by another program", e);
            }
            base = host;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return base;
    }

    /** Reloads the initial state from users.json. */
    public static synchronized void reset() {
        start();
        if (server != null) {
            load();
        } else {
            MyHttpHelper.sendPost(base + "/stub/reset", "");
        }
    }

    static synchronized void load() {
        try {
            data = new JSONObject(new String(Files.readAllBytes(new File(DIR, "users.json").toPath()), "UTF-8"));
            users = new LinkedHashMap<>();
            JSONArray list = data.getJSONArray("users");
            for (int i = 0; i < list.length(); i++) {
                JSONObject u = list.getJSONObject(i);
                u.put("headimgurl", picture(u.getString("headimgurl")));
                users.put(u.getString("username"), u);
            }
            JSONObject profiles = data.getJSONObject("wechat");
            for (String openid : keys(profiles)) {
                JSONObject p = profiles.getJSONObject(openid);
                p.put("headimgurl", picture(p.getString("headimgurl")));
            }
            wx = new HashMap<>();
            orders = new LinkedHashMap<>();
            packets = new ArrayList<>();
            nextId = 1;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] out;
            int code = 200;
            String type = "application/json; charset=utf-8";
            if (path.startsWith("/cover/")) {
                File f = new File(DIR, "cover/" + new File(path).getName());
                out = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
                code = f.isFile() ? 200 : 404;
                type = "image/png";
            } else {
                Map<String, String> p = form(ex.getRequestURI().getRawQuery());
                p.putAll(form(new String(read(ex.getRequestBody()), "UTF-8")));
                Object answer;
                synchronized (StubServer.class) {
                    answer = path.startsWith("/sns/") ? WeixinApi.answer(path, p) : answer(path, p);
                }
                code = answer == null ? 404 : 200;
                out = String.valueOf(answer == null ? "" : answer).getBytes("UTF-8");
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            OutputStream os = ex.getResponseBody();
            os.write(out);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /** The company server's calls: /sywapp/... as MyConstance names them. */
    static Object answer(String path, Map<String, String> p) throws Exception {
        String call = path.startsWith("/sywapp/") ? path.substring(8) : path;
        switch (call) {
            case "/stub/reset":
                load();
                return "success";
            case "/stub/wxpay_notify":
                return paid(p.get("prepay_id"));
            case "user/register":
                return register(p);
            case "user/login":
                return login(p);
            case "user/check_token":
                return checkToken(p);
            case "user/update_info": {
                JSONObject u = authed(p);
                return u == null ? status(-1, "登录已失效,请重新登录") : info(u, status(1, "ok"));
            }
            case "user/logout": {
                JSONObject u = authed(p);
                if (u == null) {
                    return status(-1, "登录已失效");
                }
                u.remove("web_token");
                return status(1, "退出成功");
            }
            case "user/before_100_vip":
                return vipList();
            case "weixin/access":
                return weixinLogin(p);
            case "weixin/update_user":
                return updateWeixinUser(p);
            case "goods/class_goods":
                return select(data.getJSONArray("goods"), "class_id", toInt(p.get("class_id")));
            case "order/pre_order":
                return preOrder(p);
            case "order/cancel":
                return cancel(p);
            default:
                return AppCalls.answer(call, p);
        }
    }

    // ---- accounts ----

    static Object register(Map<String, String> p) throws JSONException {
        String name = p.get("username");
        String password = name == null ? "" : SecurityUtil.decrypt(p.get("password"), MD5.getMessageDigest(name.getBytes()));
        if (name == null || name.isEmpty() || password.isEmpty()) {
            return status(-2, "用户名或密码格式错误");
        }
        if (users.containsKey(name)) {
            return status(-1, "用户名已存在");
        }
        String tag = p.get("agent_tag");
        newUser(name, password, tag == null || tag.equals("null") ? "" : tag, p.get("mt_id"));
        return status(1, "注册成功");
    }

    static JSONObject newUser(String name, String password, String agentTag, String mtId) throws JSONException {
        JSONObject u = new JSONObject().put("username", name).put("password", password).put("group_id", 7)
                .put("from_time", -1).put("end_time", -1).put("update_time", now()).put("agent_tag", agentTag)
                .put("mt_id", mtId == null ? "1" : mtId).put("nickname", "").put("headimgurl", "");
        users.put(name, u);
        return u;
    }

    /** The password comes encrypted with SecurityUtil under MD5(username), as LoginUserActivity sends it. */
    static Object login(Map<String, String> p) throws JSONException {
        String name = p.get("username");
        JSONObject u = name == null ? null : users.get(name);
        if (u == null) {
            return status(-1, "用户不存在");
        }
        String password = SecurityUtil.decrypt(p.get("password"), MD5.getMessageDigest(name.getBytes()));
        if (!u.has("password") || !u.getString("password").equals(password)) {
            return status(-2, "密码错误");
        }
        newToken(u);
        return info(u, status(1, "登录成功").put("web_token", u.getString("web_token")));
    }

    static Object checkToken(Map<String, String> p) throws JSONException {
        String name = p.get("username"), token = p.get("web_token");
        if (name == null || token == null) {
            return status(-3, "参数不全");
        }
        JSONObject u = users.get(name);
        if (u == null) {
            return status(-1, "用户不存在");
        }
        return token.equals(u.optString("web_token", null)) ? status(1, "ok") : status(-2, "登录已失效,请重新登录");
    }

    /** WEB_ACCESS_URL: code -> WeChat tokens, and the bound system user (created on the first login). */
    static Object weixinLogin(Map<String, String> p) throws JSONException {
        String code = p.get("code");
        // A code here works any number of times and never expires, unlike WeChat, where a code can
        // be exchanged only once and expires after five minutes.
        if (code == null || !code.startsWith("wxcode_") || code.length() == 7) {
            return new JSONObject().put("errcode", 40029).put("errmsg", "invalid code");
        }
        String openid = code.substring(7);
        JSONObject t = WeixinApi.authorize(openid);
        JSONObject u = null;
        for (JSONObject each : users.values()) {
            if (openid.equals(each.optString("openid"))) {
                u = each;
            }
        }
        JSONObject answer = status(u == null ? 1 : 2, "ok");
        if (u == null) {
            String password = String.valueOf(100000 + random.nextInt(900000));
            u = newUser("wx" + MD5.getMessageDigest(openid.getBytes()).substring(0, 8), password, "", p.get("mt_id"));
            u.put("openid", openid);
            answer.put("password", password);
        }
        newToken(u);
        return info(u, answer).put("access_token", t.getString("access_token")).put("openid", openid)
                .put("refresh_token", t.getString("refresh_token")).put("expires_in", WX_EXPIRES)
                .put("web_token", u.getString("web_token")).put("username", u.getString("username"))
                .put("mt_id", u.getString("mt_id")).put("agent_tag", u.getString("agent_tag"));
    }

    static Object updateWeixinUser(Map<String, String> p) throws JSONException {
        for (JSONObject u : users.values()) {
            if (u.has("openid") && u.getString("openid").equals(p.get("openid"))) {
                u.put("nickname", p.get("nickname")).put("headimgurl", p.get("headimgurl"));
                return status(1, "ok");
            }
        }
        return status(-1, "用户不存在");
    }

    static Object vipList() throws JSONException {
        List<JSONObject> vips = new ArrayList<>();
        for (JSONObject u : users.values()) {
            if (group(u) == 9) {
                vips.add(u);
            }
        }
        vips.sort((a, b) -> b.optInt("end_time") - a.optInt("end_time"));
        JSONArray list = new JSONArray();
        for (JSONObject u : vips.subList(0, Math.min(100, vips.size()))) {
            list.put(pick(u, "end_time", "username", "nickname", "headimgurl"));
        }
        return new JSONObject().put("return_code", 1).put("data", list);
    }

    // ---- VIP orders ----

    static Object preOrder(Map<String, String> p) throws JSONException {
        JSONObject u = byToken(p.get("web_token"));
        if (u == null) {
            return status(-2, "登录已失效,请重新登录");
        }
        JSONArray goods = select(data.getJSONArray("goods"), "id", toInt(p.get("good_id")));
        String payTag = p.get("pay_tag");
        if (goods.length() == 0) {
            return status(-3, "商品不存在");
        }
        if (!"1".equals(payTag) && !"2".equals(payTag)) {
            return status(-4, "不支持的支付方式");
        }
        JSONObject good = goods.getJSONObject(0);
        JSONObject order = newOrder(u, good.getString("name"), good.getString("price")).put("good_id", good.getInt("id"));
        Object pay = "1".equals(payTag) ? order.getJSONObject("pay")
                : "out_trade_no=" + order.getString("prepay_id") + "&total_amount=" + good.getInt("price") + "&subject=" + good.getString("name");
        return status(1, "ok").put("order_id", String.valueOf(order.getInt("order_id"))).put("pay_tag", payTag).put("data", pay);
    }

    /** Records an unpaid order with WeChat's pay fields for it. */
    static JSONObject newOrder(JSONObject u, String name, String money) throws JSONException {
        int id = nextId++;
        String prepayId = "wx" + now() + id, nonce = Long.toHexString(random.nextLong());
        String time = String.valueOf(now());
        String sign = MD5.getMessageDigest(("appid=" + APPID + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=stub_mch"
                + "&prepayid=" + prepayId + "&timestamp=" + time + "&key=" + PAY_KEY).getBytes()).toUpperCase();
        JSONObject pay = new JSONObject().put("appid", APPID).put("partnerid", "stub_mch").put("prepayid", prepayId)
                .put("noncestr", nonce).put("timestamp", time).put("package", "Sign=WXPay").put("sign", sign);
        JSONObject order = new JSONObject().put("order_id", id).put("prepay_id", prepayId).put("username", u.getString("username"))
                .put("name", name).put("money", money).put("paid", false).put("update_time", now()).put("pay", pay);
        orders.put(prepayId, order);
        return order;
    }

    static Object cancel(Map<String, String> p) throws JSONException {
        JSONObject u = byToken(p.get("web_token"));
        for (JSONObject o : orders.values()) {
            if (u != null && String.valueOf(o.getInt("order_id")).equals(p.get("order_id"))
                    && o.getString("username").equals(u.getString("username")) && !o.getBoolean("paid")) {
                orders.remove(o.getString("prepay_id"));
                return "success";
            }
        }
        return "fail";
    }

    /** WeChat's pay notice: the order is paid; a VIP good moves its user into the good's group for its days. */
    static Object paid(String prepayId) throws JSONException {
        JSONObject o = prepayId == null ? null : orders.get(prepayId);
        if (o == null || o.getBoolean("paid")) {
            return "fail";
        }
        o.put("paid", true).put("update_time", now());
        if (o.has("good_id")) {
            JSONObject good = select(data.getJSONArray("goods"), "id", o.getInt("good_id")).getJSONObject(0);
            JSONObject u = users.get(o.getString("username"));
            boolean extend = group(u) == good.getInt("group_id");
            int start = extend ? u.getInt("end_time") : now();
            if (!extend) {
                u.put("from_time", now());
            }
            u.put("group_id", good.getInt("group_id")).put("end_time", start + good.getInt("days") * 86400);
        }
        return "success";
    }

    // ---- helpers ----

    static JSONObject status(int status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("data", message);
    }

    /** Group, times and the group's rules, encrypted under the user's web token. */
    static JSONObject info(JSONObject u, JSONObject answer) throws JSONException {
        int group = group(u);
        return answer.put("group_id", group).put("from_time", u.getInt("from_time")).put("end_time", u.getInt("end_time"))
                .put("rules", SecurityUtil.encrypt(data.getJSONObject("groups").getString("" + group), u.getString("web_token")));
    }

    /** A VIP whose time has run out is back in group 7. */
    static int group(JSONObject u) {
        int group = u.optInt("group_id", 7);
        return group != 7 && u.optInt("end_time", -1) <= now() ? 7 : group;
    }

    static void newToken(JSONObject u) throws JSONException {
        u.put("web_token", MD5.getMessageDigest((u.getString("username") + System.nanoTime() + random.nextLong()).getBytes()));
    }

    static JSONObject byToken(String token) {
        for (JSONObject u : users.values()) {
            if (token != null && token.equals(u.optString("web_token", null))) {
                return u;
            }
        }
        return null;
    }

    /** The user named by user_name (or username) whose web token is web_token. */
    static JSONObject authed(Map<String, String> p) {
        String name = p.containsKey("user_name") ? p.get("user_name") : p.get("username");
        JSONObject u = byToken(p.get("web_token"));
        return u != null && u.optString("username").equals(name) ? u : null;
    }

    static JSONArray select(JSONArray list, String key, int value) throws JSONException {
        JSONArray found = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getInt(key) == value) {
                found.put(list.getJSONObject(i));
            }
        }
        return found;
    }

    static JSONObject pick(JSONObject from, String... keys) throws JSONException {
        JSONObject to = new JSONObject();
        for (String k : keys) {
            to.put(k, from.get(k));
        }
        return to;
    }

    static List<String> keys(JSONObject o) {
        List<String> list = new ArrayList<>();
        o.keys().forEachRemaining(list::add);
        return list;
    }

    static String picture(String name) {
        return name.isEmpty() ? "" : base + "/cover/" + name;
    }

    /** Money text as an amount with two decimals, or null when it is no number. */
    static BigDecimal toMoney(String s) {
        try {
            return new BigDecimal(s).setScale(2, java.math.RoundingMode.HALF_UP);
        } catch (Exception e) {
            return null;
        }
    }

    static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return -1;
        }
    }

    static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    static Map<String, String> form(String text) throws Exception {
        Map<String, String> p = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    v = URLDecoder.decode(v, "UTF-8");
                } catch (IllegalArgumentException e) {
                    // a raw '%' the app did not encode: keep the text as sent
                }
                p.put(k, v);
            }
        }
        return p;
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
