/*
 * Users, accounts, orders and news live only in these in-memory objects, read afresh from the seed
 * file on each start, so nothing a session changes outlives the process, whereas a broker's back
 * office keeps them.
 */
package standin.server;

import static standin.server.Market.obj;
import static standin.server.Market.round;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the broker's back office behind com.briretix.api.OrbisAPI: users and their
 * accounts, cash, positions, watchlists, orders and news, loaded from the seed file and kept in
 * memory. A market order fills at once at the ask (buy) or the bid (sell); other orders stay open.
 */
class Accounts {
    static class Seed {
        List<User> users;
        List<Market.Symbol> symbols;
        List<News> news;
    }

    static class User {
        String username, email, quoteType;
        boolean optionTrading, allowSpreads;
        List<String> agreements = new ArrayList<>();
        int preferredAccount;
        List<Account> accounts;
        List<Watchlist> watchlists = new ArrayList<>();
        String pushToken;
    }

    static class Account {
        String accountNumber, fullName, accountClassification;
        int accountId, optionLevel;
        double cash;
        List<Position> positions = new ArrayList<>();
        Map<String, Double> realizedProfitLoss = new LinkedHashMap<>();
    }

    /** quantity is negative for a short position; price is the average cost of one unit. */
    static class Position {
        String symbol, putOrCall;
        double quantity, price, strike;
        int monthsAhead;
    }

    static class Watchlist {
        int id;
        String title;
        List<String> symbols = new ArrayList<>();
    }

    static class News {
        long newsId;
        String headline, body, provider, link;
        List<String> symbols = new ArrayList<>();
        int minutesAgo;
    }

    static class Order {
        /**
         * validity is stored and reported but never acted on, so a DAY order stays open past the
         * session end here, where a broker would expire it.
         */
        String ref, symbol, type, trx, validity = "DAY", status = "A";
        int accountId, aon;
        boolean option;
        double qty, limit, stop, expected, execPx, profitLoss;
        long created, executed;
        List<Order> legs;
    }

    static final List<String> BUYS = Arrays.asList("BUY", "BUY_TO_COVER", "BUY_TO_OPEN", "BUY_TO_CLOSE");
    private static final Map<String, String> CODES = new LinkedHashMap<>();
    static {
        String[] c = {"BUY", "B", "SELL", "S", "SHORT_SELL", "SS", "BUY_TO_COVER", "BC",
                "BUY_TO_OPEN", "BTO", "BUY_TO_CLOSE", "BTC", "SELL_TO_OPEN", "STO", "SELL_TO_CLOSE", "STC"};
        for (int i = 0; i < c.length; i += 2) CODES.put(c[i], c[i + 1]);
    }

    final Market market;
    final Map<String, User> users = new LinkedHashMap<>();
    final List<News> news;
    final List<Order> orders = new ArrayList<>();
    private int nextRef = 10000001, nextWatchlist = 1;

    Accounts(String seedPath, long now) throws IOException {
        Seed seed = new Gson().fromJson(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8), Seed.class);
        market = new Market(seed.symbols);
        news = seed.news;
        LocalDate today = Market.sessionDate(now);
        for (User u : seed.users) {
            users.put(u.username, u);
            for (Watchlist w : u.watchlists) w.id = nextWatchlist++;
            for (Account a : u.accounts)
                for (Position p : a.positions)
                    if (p.putOrCall != null)
                        p.symbol = Market.occ(p.symbol, Market.thirdFriday(today.plusMonths(p.monthsAhead)), p.putOrCall, p.strike);
        }
    }

    static String source(User u) {
        return "REALTIME_SNAPSHOT".equals(u.quoteType) ? "realtime" : u.quoteType.toLowerCase();
    }

    Account account(User u, long accountId) {
        for (Account a : u.accounts) if (a.accountId == accountId) return a;
        throw new IllegalArgumentException("Unknown account " + accountId);
    }

    // ---- user ----

    private static Map<String, Object> accountJson(Account a) {
        return obj("accountNumber", a.accountNumber, "accountId", a.accountId, "fullName", a.fullName,
                "optionLevel", a.optionLevel, "accountClassification", a.accountClassification);
    }

    Map<String, Object> info(User u) {
        List<Object> list = new ArrayList<>();
        for (Account a : u.accounts) list.add(accountJson(a));
        return obj("accountList", list, "preferredAccount", accountJson(account(u, u.preferredAccount)),
                "username", u.username, "email", u.email, "quoteType", u.quoteType,
                "optionTrading", u.optionTrading, "allowSpreads", u.allowSpreads);
    }

    private double unitPrice(Position p, long now) {
        return market.parse(p.symbol) != null ? market.optionPrice(p.symbol, now)
                : Market.price(market.symbols.get(p.symbol), now);
    }

    private static int multiplier(String symbol, Market market) {
        return market.parse(symbol) != null ? 100 : 1;
    }

    /** Cash plus the value of the positions. */
    double realTimeBalance(Account a, long now) {
        double total = a.cash;
        for (Position p : a.positions) total += p.quantity * unitPrice(p, now) * multiplier(p.symbol, market);
        return round(total, 2);
    }

    Map<String, Object> position(Account a, String symbol) {
        double longQty = 0, shortQty = 0;
        for (Position p : a.positions) if (p.symbol.equals(symbol)) { if (p.quantity > 0) longQty = p.quantity; else shortQty = p.quantity; }
        boolean cash = "CASH".equals(a.accountClassification);
        return obj("totalLongCash", (int) (cash ? longQty : 0), "totalLongMargin", (int) (cash ? 0 : longQty), "totalShort", (int) shortQty);
    }

    Map<String, Object> portfolio(User u, Account a, long now) {
        List<Object> entries = new ArrayList<>();
        for (Position p : a.positions) {
            Map<String, Object> q = market.quote(p.symbol, now, source(u));
            int mult = multiplier(p.symbol, market);
            double qty = Math.abs(p.quantity), sign = Math.signum(p.quantity), last = (Double) q.get("lastPrice");
            double value = sign * qty * last * mult, gain = sign * qty * (last - p.price) * mult;
            entries.add(obj("currency", "USD", "symbol", p.symbol, "quantity", qty, "price", p.price,
                    "gain", round(gain, 2), "gainPercent", p.price == 0 ? 0.0 : round(gain * 100 / (qty * p.price * mult), 2), "value", round(value, 2),
                    "daysValue", round(sign * qty * ((Double) q.get("change")) * mult, 2), "option", mult == 100,
                    "short", p.quantity < 0, "quote", q));
        }
        return obj("entries", entries, "realizedProfitLoss", a.realizedProfitLoss);
    }

    // ---- watchlists ----

    Map<String, Object> watchlists(User u, long now) {
        List<Object> titles = new ArrayList<>(), entries = new ArrayList<>();
        for (Watchlist w : u.watchlists) {
            titles.add(obj("id", w.id, "title", w.title));
            if (w.symbols.isEmpty()) entries.add(obj("watchlistId", w.id));
            for (String s : w.symbols) entries.add(obj("watchlistId", w.id, "quote", market.quote(s, now, source(u))));
        }
        return obj("Titles", titles, "Entries", entries);
    }

    Watchlist watchlist(User u, String id) {
        for (Watchlist w : u.watchlists) if (String.valueOf(w.id).equals(id)) return w;
        return null;
    }

    int createWatchlist(User u, String title) {
        if (title == null || title.trim().isEmpty()) throw new IllegalArgumentException("Title is empty");
        Watchlist w = new Watchlist();
        w.id = nextWatchlist++;
        w.title = title.trim();
        u.watchlists.add(w);
        return w.id;
    }

    // ---- news ----

    private Map<String, Object> headline(News n, long now) {
        return obj("newsId", n.newsId, "headline", n.headline, "linkOnly", n.link != null, "body", n.link, "provider", n.provider,
                "createdOn", Market.stamp(now - n.minutesAgo * Market.MINUTE));
    }

    /** Market news, leaving out the providers and aggregators the filter names ("-provider:A,B;-aggregator:C;"). */
    List<Object> marketNews(String filter, long now) {
        List<String> excluded = new ArrayList<>();
        for (String clause : (filter == null ? "" : filter).split(";"))
            if (clause.startsWith("-provider:")) excluded.addAll(Arrays.asList(clause.substring(10).split(",")));
        List<Object> out = new ArrayList<>();
        for (News n : news) if (!excluded.contains(n.provider)) out.add(headline(n, now));
        return out;
    }

    List<Object> tickerNews(String symbol, long now) {
        List<Object> out = new ArrayList<>();
        for (News n : news) if (n.symbols.contains(symbol)) out.add(headline(n, now));
        return out;
    }

    Map<String, Object> news(long id, String baseUrl) {
        for (News n : news)
            if (n.newsId == id)
                return obj("newsId", n.newsId, "headline", n.headline, "xmlBody", n.body.replace("{base}", baseUrl), "symbols", n.symbols);
        throw new IllegalArgumentException("Unknown news " + id);
    }

    // ---- orders ----

    /** The price an order is expected to fill at. */
    double expected(String type, boolean buy, double limit, double stop, Map<String, Object> quote) {
        switch (type) {
            case "MARKET": return (Double) quote.get(buy ? "ask" : "bid");
            case "LIMIT": case "STOP_LIMIT": return limit;
            case "STOP": return stop;
            default: throw new IllegalArgumentException("Unknown order type " + type);
        }
    }

    /** Throws when the account can't take this trade at the price. */
    void check(User u, Account a, String symbol, boolean option, String trx, double qty, double px, long now) {
        if (qty <= 0) throw new IllegalArgumentException("The quantity must be positive");
        if (px <= 0) throw new IllegalArgumentException("The price must be positive");
        if (!CODES.containsKey(trx) || option != (trx.endsWith("_OPEN") || trx.endsWith("_CLOSE")))
            throw new IllegalArgumentException("Transaction " + trx + " is not valid for " + symbol);
        if (option && (!u.optionTrading || a.optionLevel < 1)) throw new IllegalArgumentException("Option trading is not enabled for this account");
        if ("SELL_TO_OPEN".equals(trx) && a.optionLevel < 2) throw new IllegalArgumentException("Writing options needs option level 2");
        if ("SHORT_SELL".equals(trx) && (!"MARGIN".equals(a.accountClassification) || !(Boolean) market.shortability(symbol, now).get("shortable")))
            throw new IllegalArgumentException("Short selling needs a margin account and a shortable symbol");
        double held = 0;
        for (Position p : a.positions) if (p.symbol.equals(symbol)) held = p.quantity;
        if (("SELL".equals(trx) || "SELL_TO_CLOSE".equals(trx)) && held < qty) throw new IllegalArgumentException("Not enough " + symbol + " held to sell " + (long) qty);
        if (("BUY_TO_COVER".equals(trx) || "BUY_TO_CLOSE".equals(trx)) && -held < qty) throw new IllegalArgumentException("No short position of " + (long) qty + " " + symbol);
        if (("BUY".equals(trx) || "BUY_TO_OPEN".equals(trx)) && qty * px * (option ? 100 : 1) > a.cash)
            throw new IllegalArgumentException("Insufficient buying power");
    }

    Order newOrder(Account a, String symbol, boolean option, String type, String trx, double qty, long now) {
        Order o = new Order();
        o.accountId = a.accountId;
        o.symbol = symbol;
        o.option = option;
        o.type = type;
        o.trx = trx;
        o.qty = qty;
        o.created = now;
        return o;
    }

    /** Keeps the order under a new ref; a market order fills at once at its expected price. */
    String place(Account a, Order o, long now) {
        o.ref = String.valueOf(nextRef++);
        orders.add(o);
        if (o.legs != null) for (Order leg : o.legs) leg.ref = o.ref;
        // Orders of other types are never filled later either: no code here checks open orders
        // against moving prices, while a broker fills a limit or stop order once the market
        // reaches its price.
        if (o.type.equals("MARKET")) {
            if (o.legs == null) fill(a, o, o.expected, now);
            else {
                for (Order leg : o.legs) { fill(a, leg, leg.expected, now); o.profitLoss += leg.profitLoss; }
                o.status = "E";
                o.execPx = o.expected;
                o.executed = now;
            }
        }
        return o.ref;
    }

    /** Fills the order at px: moves cash and positions and records the realized profit or loss. */
    void fill(Account a, Order o, double px, long now) {
        int mult = o.option ? 100 : 1;
        double dq = BUYS.contains(o.trx) ? o.qty : -o.qty, realized = 0;
        Position p = null;
        for (Position x : a.positions) if (x.symbol.equals(o.symbol)) p = x;
        if (p == null) { p = new Position(); p.symbol = o.symbol; a.positions.add(p); }
        double q0 = p.quantity, q1 = q0 + dq;
        if (q0 != 0 && Math.signum(q0) != Math.signum(dq)) realized = Math.min(Math.abs(q0), o.qty) * (px - p.price) * Math.signum(q0) * mult;
        if (q1 == 0) a.positions.remove(p);
        else if (Math.signum(q1) != Math.signum(q0)) p.price = px;
        else if (Math.abs(q1) > Math.abs(q0)) p.price = round((Math.abs(q0) * p.price + o.qty * px) / Math.abs(q1), 4);
        p.quantity = q1;
        a.cash = round(a.cash - dq * px * mult, 2);
        if (realized != 0) a.realizedProfitLoss.put(o.symbol, round(a.realizedProfitLoss.getOrDefault(o.symbol, 0.0) + realized, 2));
        o.status = "E";
        o.execPx = px;
        o.executed = now;
        o.profitLoss = round(realized, 2);
    }

    Order order(User u, String ref) {
        for (Order o : orders) if (o.ref.equals(ref)) { account(u, o.accountId); return o; }
        throw new IllegalArgumentException("Unknown order " + ref);
    }

    Map<String, Object> orderJson(Order o, User u, long now) {
        boolean open = "A".equals(o.status), executed = "E".equals(o.status);
        Order first = o.legs == null ? o : o.legs.get(0);
        Map<String, Object> q = market.quote(first.symbol, now, source(u));
        List<Object> legs = new ArrayList<>();
        if (o.legs != null) for (Order leg : o.legs) legs.add(orderJson(leg, u, now));
        return obj("ourRef", o.ref, "symbol", o.symbol, "companyName", q.get("companyName"), "quantity", o.qty,
                "execQty", executed ? o.qty : 0.0, "execPx", o.execPx, "stopPx", o.stop, "limitPx", o.limit,
                "orderType", o.type, "translatedStatus", o.status, "expectedPx", o.expected,
                "cancelable", open, "replaceable", open && o.legs == null, "validity", o.validity, "aon", o.aon,
                "underlyingSymbol", o.option ? q.get("underlyingSymbol") : null, "remainingQty", open ? o.qty : 0.0,
                "option", o.option, "actualTransaction", CODES.get(first.trx), "noLegs", o.legs == null ? 1 : o.legs.size(),
                "profitLoss", o.profitLoss, "createDate", Market.stamp(o.created),
                "executedDate", executed ? Market.stamp(o.executed) : null, "quote", q,
                "orderLegs", o.legs == null ? null : legs);
    }

    /** today, latest (all, newest first), executed (today) or open orders of the account. */
    List<Object> orders(User u, Account a, String type, long now) {
        LocalDate today = Market.day(now);
        List<Object> out = new ArrayList<>();
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order o = orders.get(i);
            if (o.accountId != a.accountId) continue;
            boolean isToday = Market.day(o.created).equals(today);
            boolean keep;
            switch (type) {
                case "today": keep = isToday; break;
                case "latest": keep = true; break;
                case "executed": keep = "E".equals(o.status) && Market.day(o.executed).equals(today); break;
                case "open": keep = "A".equals(o.status); break;
                default: throw new IllegalArgumentException("Unknown order list " + type);
            }
            if (keep) out.add(orderJson(o, u, now));
        }
        return out;
    }
}
