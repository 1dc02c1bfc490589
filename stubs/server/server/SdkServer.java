// Stand-in for the SDK's back-end server (in-memory, loopback only); started by the host example and by tests, never by main code.
package server;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;

public class SdkServer {
    private static final Charset U = StandardCharsets.UTF_8;
    private final HttpServer http;
    private final JsonObject config = new JsonObject();
    private final Map<String, JsonObject> users = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>(), codes = new HashMap<>(), mailUid = new HashMap<>(), thirdUid = new HashMap<>();
    private final List<Map<String, String>> roles = new ArrayList<>();
    private final Map<String, Map<String, String>> orders = new LinkedHashMap<>();
    private final SecureRandom rnd = new SecureRandom();
    private int nextUid = 100001, nextOrder = 1;

    private static class No extends RuntimeException {
        final int code;
        No(int code, String msg) { super(msg); this.code = code; }
    }

    private SdkServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String key;
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            key = Base64.getEncoder().encodeToString(g.generateKeyPair().getPublic().getEncoded());
        } catch (GeneralSecurityException e) { throw new IOException(e); }
        for (String f : "showLogo isEnabled useGooglePrice checkGoogleCurrency sandboxPay showAgreement showEmailLogin".split(" "))
            config.addProperty(f, !f.contains("Google") && !f.equals("sandboxPay"));
        JsonObject pc = new JsonObject();
        pc.addProperty("guestShowBind", true);
        pc.addProperty("isSingleGame", false);
        pc.addProperty("adZhifuSwt", false);
        config.add("productConfig", pc);
        config.addProperty("publicKey", key);
        config.addProperty("helpUrl", baseUrl() + "/help");
        http.createContext("/", this::serve);
        http.start();
    }

    public static SdkServer start(int port) throws IOException { return new SdkServer(port); }
    public int port() { return http.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    public synchronized String lastCode(String email) { return codes.get(email); }
    public synchronized List<Map<String, String>> roleReports() { return new ArrayList<>(roles); }
    public synchronized Map<String, Map<String, String>> orders() { return new LinkedHashMap<>(orders); }
    public JsonObject config() { return config; }
    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl());
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), type = "application/json; charset=utf-8", body;
        if (path.equals("/help")) {
            type = "text/html; charset=utf-8";
            body = "<html><body><h1>Help</h1><p>Account, login and payment help: contact the game's support.</p></body></html>";
        } else body = handle(ex.getRequestMethod().equals("POST") ? path : "", form(new String(ex.getRequestBody().readAllBytes(), U)));
        byte[] b = body.getBytes(U);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    private synchronized String handle(String path, Map<String, String> p) {
        int c = 0;
        String m = "ok";
        JsonElement d = null;
        try {
            d = switch (path) {
                case "/v1/sdk/init" -> config;
                case "/v1/auth/sendMailCode" -> sendCode(p);
                case "/v1/auth/emailCodeLogin" -> login(p);
                case "/v1/auth/autoLogin" -> autoLogin(p);
                case "/v1/auth/resetPassword" -> { code(p, "email", "code"); yield null; }
                case "/v1/auth/checkMailCode" -> { user(p); code(p, "email", "code"); yield null; }
                case "/v1/auth/reBindMail" -> reBindMail(p);
                case "/v1/auth/bindMail" -> bindMail(p);
                case "/v1/auth/bindThird" -> bindThird(p);
                case "/v1/auth/unbindThird" -> unbindThird(p);
                case "/v1/auth/checkThirdBind" -> {
                    String u = "17".equals(p.get("openType")) ? thirdUid.get(p.get("thirdUid")) : null;
                    JsonObject o = new JsonObject();
                    o.addProperty("isBind", u != null);
                    o.addProperty("uid", u == null ? "" : u);
                    yield o;
                }
                case "/v1/user/submitRole" -> {
                    user(p);
                    roles.add(p);
                    System.out.println("[server] role report type=" + p.get("type") + " " + p);
                    yield null;
                }
                case "/v1/pay/createOrder" -> createOrder(p);
                case "/v1/pay/verify" -> verify(p);
                default -> throw new No(404, "not found");
            };
        } catch (No e) {
            c = e.code;
            m = e.getMessage();
        } catch (RuntimeException e) {
            c = 1;
            m = "bad request";
        }
        JsonObject r = new JsonObject();
        r.addProperty("code", c);
        r.addProperty("msg", m);
        r.add("data", d);
        return r.toString();
    }

    private static No no(String msg) { return new No(1, msg); }

    private JsonObject user(Map<String, String> p) {
        JsonObject u = users.get(p.get("uid"));
        if (u == null) throw no("unknown user");
        return u;
    }

    private void code(Map<String, String> p, String mail, String code) {
        String c = codes.get(p.get(mail));
        if (c == null || !c.equals(p.get(code))) throw no("wrong code");
    }

    private static JsonObject bind(JsonObject u, String k, boolean isBind, String buid) {
        JsonObject b = new JsonObject();
        b.addProperty("isBind", isBind);
        b.addProperty("buid", buid);
        u.getAsJsonObject("bindInfo").add(k, b);
        return u;
    }

    private JsonElement sendCode(Map<String, String> p) {
        String e = p.getOrDefault("email", "").trim(), c = String.format("%06d", rnd.nextInt(1000000));
        if (e.isEmpty()) throw no("e-mail required");
        codes.put(e, c);
        System.out.println("[server] mail code for " + e + ": " + c);
        return null;
    }

    private JsonElement login(Map<String, String> p) {
        code(p, "email", "code");
        String e = p.get("email"), uid = mailUid.get(e), t = UUID.randomUUID().toString();
        if (uid == null) {
            uid = String.valueOf(nextUid++);
            JsonObject u = new JsonObject();
            u.addProperty("uid", uid);
            u.addProperty("userName", e);
            u.addProperty("authToken", "");
            u.addProperty("openType", "13");
            u.addProperty("isGuest", false);
            u.addProperty("emailAccountName", e);
            u.add("bindInfo", new JsonObject());
            bind(u, "bindEmail", true, e);
            bind(u, "bindPlayGames", false, "");
            users.put(uid, u);
            mailUid.put(e, uid);
        }
        tokens.put(t, uid);
        JsonObject u = users.get(uid);
        u.addProperty("authToken", t);
        return u;
    }

    private JsonElement autoLogin(Map<String, String> p) {
        String t = p.get("authToken"), uid = tokens.get(t);
        if (uid == null) throw no("invalid token");
        JsonObject u = users.get(uid);
        u.addProperty("authToken", t);
        return u;
    }

    private JsonElement reBindMail(Map<String, String> p) {
        JsonObject u = user(p);
        code(p, "email", "code");
        code(p, "newEmail", "newCode");
        String n = p.get("newEmail"), uid = p.get("uid");
        mailUid.remove(p.get("email"), uid);
        mailUid.put(n, uid);
        u.addProperty("userName", n);
        u.addProperty("emailAccountName", n);
        return bind(u, "bindEmail", true, n);
    }

    private JsonElement bindMail(Map<String, String> p) {
        JsonObject u = user(p);
        code(p, "email", "code");
        String e = p.get("email");
        mailUid.put(e, p.get("uid"));
        u.addProperty("emailAccountName", e);
        return bind(u, "bindEmail", true, e);
    }

    private JsonElement bindThird(Map<String, String> p) {
        JsonObject u = user(p);
        if (!"17".equals(p.get("openType"))) throw no("unsupported");
        String uid = p.get("uid"), t = p.getOrDefault("thirdUid", ""), o = thirdUid.get(t);
        if (o != null && !o.equals(uid)) throw no("already bound to another account");
        thirdUid.values().remove(uid);
        thirdUid.put(t, uid);
        return bind(u, "bindPlayGames", true, t);
    }

    private JsonElement unbindThird(Map<String, String> p) {
        JsonObject u = user(p);
        if (!"17".equals(p.get("openType")) || !thirdUid.values().remove(p.get("uid"))) throw no("not bound");
        return bind(u, "bindPlayGames", false, "");
    }

    private JsonElement createOrder(Map<String, String> p) {
        user(p);
        String no = "QG" + nextOrder++;
        p.put("paid", "false");
        orders.put(no, p);
        System.out.println("[server] order " + no + " " + p);
        JsonObject o = new JsonObject();
        o.addProperty("orderNo", no);
        return o;
    }

    private JsonElement verify(Map<String, String> p) {
        user(p);
        Map<String, String> o = orders.get(p.get("orderNo"));
        if (o == null || !o.get("uid").equals(p.get("uid"))) throw no("unknown order");
        JsonObject pd = JsonParser.parseString(p.get("purchaseData")).getAsJsonObject();
        String id = pd.has("productId") ? pd.get("productId").getAsString() : pd.getAsJsonArray("productIds").get(0).getAsString();
        if (!id.equals(o.get("goodsId"))) throw no("product mismatch");
        o.put("paid", "true");
        System.out.println("[server] order " + p.get("orderNo") + " paid");
        JsonObject r = new JsonObject();
        r.addProperty("isSandbox", config.get("sandboxPay").getAsBoolean());
        return r;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), U), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), U));
        }
        return m;
    }
}
