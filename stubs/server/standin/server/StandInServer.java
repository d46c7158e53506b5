/*
 * Every route, the pairing and the account state share one lock, the server object, and all
 * replies are built from the in-memory Accounts, so a restart loses every pairing, order and
 * watchlist change.
 */
package standin.server;

import static standin.server.Market.obj;
import static standin.server.Market.round;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stands in for the broker's back-end API that com.briretix.api.OrbisAPI calls (under /api) and
 * for the pairing page that com.briretix.api.PayloadManager calls (/api/payload.php), including
 * the broker's web side of pairing (action=attach). It also serves the news images (/images/).
 * Run: java standin.server.StandInServer PORT [SEED]; port 0 takes a free port.
 */
public class StandInServer {
    private static final String DEFAULT_SEED = "stubs/server/seed.json";
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private static class Pairing {
        String token, payload, payloadId;
    }

    private final HttpServer server;
    private final Accounts accounts;
    private final Market market;
    /**
     * The signing key is drawn anew on each start, so a token signed by an earlier run fails
     * verification and the app has to pair again.
     */
    private final byte[] key = new byte[32];
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Pairing> pairings = new HashMap<>();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final String baseUrl;

    public StandInServer(int port, String seedPath) throws IOException {
        random.nextBytes(key);
        accounts = new Accounts(seedPath, System.currentTimeMillis());
        market = accounts.market;
        // Binding the loopback address means only clients on this machine reach the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static StandInServer start(int port) throws IOException {
        return start(port, DEFAULT_SEED);
    }

    public static StandInServer start(int port, String seedPath) throws IOException {
        StandInServer s = new StandInServer(port, seedPath);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** The page URL to give PayloadManager.page. */
    public String getPayloadPage() {
        return baseUrl + "/api/payload.php";
    }

    /** The push token that the app registered for the user (POST /user/droid/register), or null. */
    public synchronized String pushToken(String username) {
        // The token is only stored: nothing here sends a push message, so whoever runs the server
        // must deliver any notice to the app's FirebaseMessagingService itself.
        return accounts.users.get(username).pushToken;
    }

    /** The symbol's market moves: its prices from now on are the former ones times the factor. */
    public synchronized void movePrice(String symbol, double factor) {
        market.symbols.get(symbol).price *= factor;
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : DEFAULT_SEED);
        System.out.println(s.getBaseUrl());
        System.out.println("pairing page: " + s.getPayloadPage()
                + "  (web side: " + s.getPayloadPage() + "?action=attach&code=CODE&user=USER&pin=1234)");
    }

    // ---- pairing ----

    private synchronized Map<String, Object> pairing(Map<String, String> p) {
        String action = String.valueOf(p.get("action"));
        switch (action) {
            case "generate": {
                StringBuilder code = new StringBuilder();
                do {
                    code.setLength(0);
                    for (int i = 0; i < 6; i++) code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
                } while (pairings.containsKey(code.toString()));
                Pairing pairing = new Pairing();
                pairing.token = hex(randomBytes(16));
                pairings.put(code.toString(), pairing);
                return obj("Err", false, "Code", code.toString(), "Token", pairing.token);
            }
            case "get": {
                Pairing pairing = pairings.get(p.get("code"));
                if (pairing == null || !pairing.token.equals(p.get("token"))) return obj("Err", true, "Error", "Unknown code or token");
                if (pairing.payload == null) return obj("Err", false, "HasPayload", false);
                pairings.remove(p.get("code"));
                return obj("Err", false, "HasPayload", true, "Payload", pairing.payload, "PayloadId", pairing.payloadId);
            }
            case "attach":
                try {
                    attachPayload(p.get("code"), p.get("user"), p.get("pin"));
                    return obj("Err", false);
                } catch (IllegalArgumentException e) {
                    return obj("Err", true, "Error", e.getMessage());
                }
            default:
                return obj("Err", true, "Error", "Unknown action " + action);
        }
    }

    /**
     * The broker's web side of pairing: signs a token for the user and stores it for the shown
     * code, encrypted as LoginFragment decrypts it (AES, key = the PIN padded to 16 characters).
     */
    public synchronized void attachPayload(String code, String username, String pin) {
        Pairing pairing = code == null ? null : pairings.get(code.replace(" ", "").toUpperCase(Locale.US));
        if (pairing == null) throw new IllegalArgumentException("Unknown code " + code);
        if (pairing.payload != null) throw new IllegalArgumentException("The code " + code + " has a payload already");
        if (!accounts.users.containsKey(username)) throw new IllegalArgumentException("Unknown user " + username);
        if (pin == null || !pin.matches("[0-9]{4}")) throw new IllegalArgumentException("The PIN must be 4 digits");
        StringBuilder padded = new StringBuilder(pin);
        while (padded.length() < 16) {
            if (padded.length() % 2 == 0) padded.append('1');
            else padded.insert(0, '0');
        }
        try {
            SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), new JWTClaimsSet.Builder()
                    .subject(username).claim("username", username).claim("domain", baseUrl).claim("uri", "/api")
                    .issueTime(new Date()).build());
            jwt.sign(new MACSigner(key));
            Cipher aes = Cipher.getInstance("AES");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(padded.toString().getBytes(StandardCharsets.US_ASCII), "AES"));
            pairing.payload = Base64.getEncoder().encodeToString(aes.doFinal(jwt.serialize().getBytes(StandardCharsets.UTF_8)));
            pairing.payloadId = hex(randomBytes(8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body, type = "application/json; charset=utf-8";
        byte[] bytes = null;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex);
            if (path.equals("/api/payload.php")) body = gson.toJson(pairing(p));
            else if (path.startsWith("/images/news") && path.endsWith(".png")) {
                bytes = image(Long.parseLong(path.substring(12, path.length() - 4)));
                body = null;
                type = "image/png";
            } else if (path.startsWith("/api/")) {
                Accounts.User user = authorize(ex);
                if (user == null) { status = 401; body = "{\"error\":\"Unauthorized\"}"; }
                else {
                    Object reply;
                    synchronized (this) {
                        reply = route(ex.getRequestMethod(), path.substring(4), p, user, System.currentTimeMillis());
                    }
                    body = reply instanceof String ? (String) reply : gson.toJson(reply);
                    if (reply instanceof String) type = "text/plain; charset=utf-8";
                }
            } else { status = 404; body = "{\"error\":\"Not found\"}"; }
        } catch (IllegalArgumentException e) {
            status = 500;
            body = gson.toJson(obj("error", e.getMessage()));
        } catch (Exception e) {
            status = 500;
            body = gson.toJson(obj("error", String.valueOf(e)));
        }
        if (bytes == null) bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** Query (ISO-8859-1, as the app encodes it) and form body (UTF-8); a JSON body is kept under "". */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        decode(ex.getRequestURI().getRawQuery(), "ISO-8859-1", p);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream is = ex.getRequestBody()) {
            byte[] b = new byte[8192];
            for (int n; (n = is.read(b)) > 0; ) buf.write(b, 0, n);
        }
        String body = buf.toString("UTF-8");
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.startsWith("application/json")) p.put("", body);
        else decode(body, "UTF-8", p);
        return p;
    }

    private static void decode(String s, String charset, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(pair.substring(0, i), charset), URLDecoder.decode(pair.substring(i + 1), charset));
        }
    }

    /** The user of a valid request: X-API-TYPE of the current GMT second (within 5 s) and a Bearer token this server signed. */
    private Accounts.User authorize(HttpExchange ex) {
        String type = ex.getRequestHeaders().getFirst("X-API-TYPE");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (type == null || auth == null || !auth.startsWith("Bearer ")) return null;
        SimpleDateFormat gmt = new SimpleDateFormat("HH:mm:ss MM/dd/yyyy", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        boolean fresh = false;
        long now = System.currentTimeMillis();
        for (int s = -5; s <= 5 && !fresh; s++)
            fresh = type.equals(sha256(gmt.format(new Date(now + s * 1000L)) + "_certified_orbis_app"));
        if (!fresh) return null;
        try {
            SignedJWT jwt = SignedJWT.parse(new String(Base64.getDecoder().decode(auth.substring(7).trim()), StandardCharsets.UTF_8));
            if (!jwt.verify(new MACVerifier(key))) return null;
            synchronized (this) {
                return accounts.users.get(jwt.getJWTClaimsSet().getSubject());
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static String sha256(String s) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.ISO_8859_1)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String need(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.isEmpty()) throw new IllegalArgumentException("Missing parameter " + name);
        return v;
    }

    private static double number(Map<String, String> p, String name) {
        try {
            return Double.parseDouble(need(p, name));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Bad number " + name + "=" + p.get(name));
        }
    }

    // ---- API ----

    private Object route(String method, String path, Map<String, String> p, Accounts.User u, long now) {
        String[] seg = path.substring(1).split("/");
        String src = Accounts.source(u);
        switch (method + " " + path) {
            case "GET /research/marketDate": return market.marketDate(now);
            case "GET /user/info": return accounts.info(u);
            case "GET /user/agreements/unsigned": return u.agreements;
            case "GET /user/balance": return obj("availableCash", accounts.account(u, (long) number(p, "accountId")).cash);
            case "GET /user/rtb": return obj("balance", accounts.realTimeBalance(accounts.account(u, (long) number(p, "accountId")), now));
            case "GET /user/position":
                return accounts.position(accounts.account(u, (long) number(p, "accountId")), need(p, "symbol"));
            case "GET /user/portfolio/full": return accounts.portfolio(u, accounts.account(u, (long) number(p, "accountId")), now);
            case "GET /user/watchlist": return accounts.watchlists(u, now);
            case "POST /user/watchlist/create": return String.valueOf(accounts.createWatchlist(u, p.get("Title")));
            case "POST /user/watchlist/delete": return String.valueOf(u.watchlists.remove(accounts.watchlist(u, p.get("ListId"))));
            case "POST /user/watchlist/rename": {
                Accounts.Watchlist w = accounts.watchlist(u, p.get("ListId"));
                String title = p.get("Title") == null ? "" : p.get("Title").trim();
                if (w == null || title.isEmpty()) return "false";
                w.title = title;
                return "true";
            }
            case "POST /user/watchlist/addEntry": {
                Accounts.Watchlist w = accounts.watchlist(u, p.get("ListId"));
                String s = need(p, "Symbol").trim().toUpperCase(Locale.US);
                if (w == null || w.symbols.contains(s) || Boolean.TRUE.equals(market.quote(s, now, src).get("notFound"))) return "false";
                return String.valueOf(w.symbols.add(s));
            }
            case "POST /user/watchlist/removeEntry": {
                Accounts.Watchlist w = accounts.watchlist(u, p.get("ListId"));
                return String.valueOf(w != null && w.symbols.remove(need(p, "Symbol")));
            }
            case "POST /user/droid/register": u.pushToken = need(p, "Token"); return "true";
            case "GET /quotes/equity":
            case "GET /quotes/option": {
                List<Object> out = new ArrayList<>();
                for (String s : need(p, "symbols").split(",")) out.add(market.quote(s, now, src));
                return out;
            }
            case "GET /quotes/search": return market.search(need(p, "criteria"), now, src);
            case "GET /quotes/equity/intraday": return market.intraday(need(p, "symbol"), now);
            case "GET /quotes/equity/historical": return market.historical(need(p, "symbol"), p.get("range"), now);
            case "GET /research/news": return accounts.marketNews(p.get("filter"), now);
            case "POST /orders/preview/equity":
            case "POST /orders/preview/option": {
                Accounts.Order o = order(u, p, seg[2].equals("option"), now);
                return obj("Quote", market.quote(o.symbol, now, src), "ExpectedPx", o.expected);
            }
            case "POST /orders/place/equity":
            case "POST /orders/place/option": return obj("OrderRef", accounts.place(accounts.account(u, (long) number(p, "AccountId")), order(u, p, seg[2].equals("option"), now), now));
            case "POST /orders/cancel": {
                Accounts.Order o = accounts.order(u, need(p, "orderRef"));
                if (!"A".equals(o.status)) throw new IllegalArgumentException("Order " + o.ref + " is not open");
                o.status = "C";
                if (o.legs != null) for (Accounts.Order leg : o.legs) leg.status = "C";
                return obj("OrderRef", o.ref);
            }
            case "POST /orders/replace": return obj("OrderRef", replace(u, p, now));
            case "POST /orders/v2/preview/options/multileg": return spreadPreview(u, p.get(""), now);
            case "POST /orders/v2/place/options/multileg": return obj("OrderRef", spreadPlace(u, p.get(""), now));
        }
        if (method.equals("GET") && seg.length == 4 && path.startsWith("/quotes/equity/shortability/")) return market.shortability(seg[3], now);
        if (method.equals("GET") && seg.length == 5 && path.startsWith("/quotes/option/chain/dates/")) return market.expiries(seg[4], now);
        if (method.equals("GET") && seg.length == 5 && path.startsWith("/quotes/option/chain/")) return market.chain(seg[3], seg[4], now, src);
        if (method.equals("GET") && seg.length == 4 && path.startsWith("/research/news/ticker/")) return accounts.tickerNews(seg[3], now);
        if (method.equals("GET") && seg.length == 3 && path.startsWith("/research/news/")) return accounts.news(Long.parseLong(seg[2]), baseUrl);
        if (method.equals("GET") && seg.length == 3 && path.startsWith("/orders/status/")) return accounts.orderJson(accounts.order(u, seg[2]), u, now);
        if (method.equals("GET") && seg.length == 2 && path.startsWith("/orders/"))
            return accounts.orders(u, accounts.account(u, (long) number(p, "accountId")), seg[1], now);
        throw new IllegalArgumentException("Unknown endpoint " + method + " " + path);
    }

    /** An equity or option order from the form, checked against the account and priced. */
    private Accounts.Order order(Accounts.User u, Map<String, String> p, boolean option, long now) {
        Accounts.Account a = accounts.account(u, (long) number(p, "AccountId"));
        String symbol = need(p, "Symbol"), type = need(p, "Type"), trx = need(p, "Trx"), validity = need(p, "Validity");
        Map<String, Object> quote = market.quote(symbol, now, Accounts.source(u));
        if (Boolean.TRUE.equals(quote.get("notFound")) || quote.get("symbolMarket") == null || option != (Boolean) quote.get("option"))
            throw new IllegalArgumentException(symbol + " can't be traded here");
        if (!validity.equals("DAY") && !validity.equals("GTC")) throw new IllegalArgumentException("Bad validity " + validity);
        Accounts.Order o = accounts.newOrder(a, symbol, option, type, trx, number(p, "Qty"), now);
        o.validity = validity;
        o.aon = "AON".equals(p.get("FillType")) ? 1 : 0;
        if (type.equals("LIMIT") || type.equals("STOP_LIMIT")) o.limit = number(p, "LimitPx");
        if (type.equals("STOP") || type.equals("STOP_LIMIT")) o.stop = number(p, "StopPx");
        o.expected = accounts.expected(type, Accounts.BUYS.contains(trx), o.limit, o.stop, quote);
        accounts.check(u, a, symbol, option, trx, o.qty, o.expected, now);
        return o;
    }

    /** Gives the open order the new quantity and prices; it keeps its ref, under which the app goes on following it. */
    private String replace(Accounts.User u, Map<String, String> p, long now) {
        Accounts.Order o = accounts.order(u, need(p, "OrderRef"));
        if (!"A".equals(o.status) || o.legs != null) throw new IllegalArgumentException("Order " + o.ref + " can't be replaced");
        double qty = number(p, "Qty"), limit = p.containsKey("LimitPx") ? number(p, "LimitPx") : o.limit;
        double stop = p.containsKey("StopPx") ? number(p, "StopPx") : o.stop;
        double expected = accounts.expected(o.type, Accounts.BUYS.contains(o.trx), limit, stop, market.quote(o.symbol, now, Accounts.source(u)));
        accounts.check(u, accounts.account(u, o.accountId), o.symbol, o.option, o.trx, qty, expected, now);
        o.qty = qty;
        o.limit = limit;
        o.stop = stop;
        o.expected = expected;
        return o.ref;
    }

    // ---- spreads (JSON names of mobile/trade SpreadOptionTraderOrderItem, SpreadOptionTradeLegItem, OrderSide) ----

    /** Two legs of one underlying and quantity: a buy (BTO/BTC) then a sell (STO/STC). */
    private Accounts.Order spread(Accounts.User u, String json, long now) {
        JsonObject req = JsonParser.parseString(json).getAsJsonObject();
        JsonArray legs = req.getAsJsonArray("legs");
        if (legs == null || legs.size() != 2) throw new IllegalArgumentException("A spread needs two legs");
        Accounts.Account a = accounts.account(u, u.preferredAccount);
        if (!u.allowSpreads || a.optionLevel < 2) throw new IllegalArgumentException("Spreads are not enabled for this account");
        String validity = req.has("validity") ? req.get("validity").getAsString() : "DAY";
        double spreadPrice = req.has("spreadPrice") ? req.get("spreadPrice").getAsDouble() : 0;
        Accounts.Order o = null;
        List<Accounts.Order> orders = new ArrayList<>();
        double net = 0;
        for (JsonElement e : legs) {
            JsonObject leg = e.getAsJsonObject();
            String symbol = leg.getAsJsonObject("quote").get("symbol").getAsString(), trx = leg.get("transaction").getAsString();
            String type = leg.get("orderType").getAsString();
            Object[] parsed = market.parse(symbol);
            if (parsed == null) throw new IllegalArgumentException("Unknown option " + symbol);
            Map<String, Object> q = market.quote(symbol, now, Accounts.source(u));
            if (o == null) {
                o = accounts.newOrder(a, ((Market.Symbol) parsed[0]).symbol, true, type, trx, leg.get("quantity").getAsLong(), now);
                o.validity = validity;
            } else if (!o.symbol.equals(((Market.Symbol) parsed[0]).symbol) || o.qty != leg.get("quantity").getAsLong())
                throw new IllegalArgumentException("The legs must have one underlying and one quantity");
            if (Accounts.BUYS.contains(trx) != orders.isEmpty()) throw new IllegalArgumentException("A spread buys one leg and sells the other");
            Accounts.Order lo = accounts.newOrder(a, symbol, true, type, trx, o.qty, now);
            lo.validity = validity;
            lo.expected = (Double) q.get(orders.isEmpty() ? "ask" : "bid");
            accounts.check(u, a, symbol, true, trx, o.qty, lo.expected, now);
            net += orders.isEmpty() ? lo.expected : -lo.expected;
            orders.add(lo);
        }
        o.legs = orders;
        o.expected = round(net, 2);
        if (o.type.equals("LIMIT") || o.type.equals("STOP_LIMIT")) o.limit = spreadPrice;
        if (o.type.equals("STOP")) o.stop = spreadPrice;
        if (net > 0 && net * o.qty * 100 > a.cash) throw new IllegalArgumentException("Insufficient buying power");
        return o;
    }

    private Map<String, Object> spreadPreview(Accounts.User u, String json, long now) {
        Accounts.Order o = spread(u, json, now);
        List<Object> components = new ArrayList<>();
        List<Map<String, Object>> sides = new ArrayList<>();
        for (Accounts.Order leg : o.legs) {
            components.add(obj("symbol", leg.symbol, "transaction", leg.trx, "quantity", (long) leg.qty, "price", leg.expected));
            sides.add(obj("quote", market.quote(leg.symbol, now, Accounts.source(u)), "orderType", o.type,
                    "quantity", (long) o.qty, "transaction", leg.trx, "validity", o.validity));
        }
        // A debit spread risks the net price paid; a credit spread keeps at most the net received.
        double netAmount = o.expected * o.qty * 100;
        return obj("componentOrders", components, "profitLoss", obj(netAmount >= 0 ? "maxLoss" : "maxProfit", round(Math.abs(netAmount), 2)),
                "marketCode", "CBOE", "buySide", sides.get(0), "sellSide", sides.get(1));
    }

    private String spreadPlace(Accounts.User u, String json, long now) {
        Accounts.Order o = spread(u, json, now);
        return accounts.place(accounts.account(u, o.accountId), o, now);
    }

    // ---- news images ----

    /** A small chart of the first symbol of a news item over its last month. */
    private synchronized byte[] image(long newsId) throws IOException {
        List<?> symbols = (List<?>) accounts.news(newsId, baseUrl).get("symbols");
        Market.Symbol s = market.symbols.get(String.valueOf(symbols.isEmpty() ? "I:SPX" : symbols.get(0)));
        List<Map<String, Object>> points = market.historical(s.symbol, "1M", System.currentTimeMillis());
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        for (Map<String, Object> pt : points) { lo = Math.min(lo, (Double) pt.get("price")); hi = Math.max(hi, (Double) pt.get("price")); }
        BufferedImage img = new BufferedImage(240, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 240, 120);
        g.setColor(new Color(0x1565C0));
        for (int i = 1; i < points.size(); i++)
            g.drawLine((i - 1) * 239 / (points.size() - 1), y(points.get(i - 1), lo, hi), i * 239 / (points.size() - 1), y(points.get(i), lo, hi));
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static int y(Map<String, Object> point, double lo, double hi) {
        return 110 - (int) (((Double) point.get("price") - lo) * 100 / Math.max(hi - lo, 0.01));
    }
}
