package standin.server;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Stands in for the broker's market data (quotes, charts, option chains, market hours) behind
 * com.briretix.api.OrbisAPI. Prices are a fixed function of the clock and the symbol around the
 * seed price; the market is open Monday to Friday, 9:30 to 16:00 New York time.
 */
class Market {
    static final ZoneId NY = ZoneId.of("America/New_York");
    static final long MINUTE = 60000L, DAY = 86400000L;
    private static final double RATE = 0.04;

    /** One symbol of the seed file. */
    static class Symbol {
        String symbol, companyName, mic, symbolMarket;
        double price, eps, vol = 0.3;
        long shares, avgVolume;
        boolean optionable;
    }

    final Map<String, Symbol> symbols = new LinkedHashMap<>();

    Market(List<Symbol> list) {
        for (Symbol s : list) symbols.put(s.symbol, s);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** The reply date format of the app: MM/dd/yyyy HH:mm:ss z, Locale.US, New York time. */
    static String stamp(long t) {
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone(NY));
        return f.format(new Date(t));
    }

    static double round(double v, int digits) {
        double p = Math.pow(10, digits);
        return Math.round(v * p) / p;
    }

    // ---- clock ----

    static long at(LocalDate d, int hour, int minute) {
        return d.atTime(hour, minute).atZone(NY).toInstant().toEpochMilli();
    }

    /**
     * Every Monday to Friday counts as a full session from 9:30 to 16:00 here, so exchange
     * holidays and early closes never appear, unlike the real US equity market calendar, which
     * closes on holidays and ends some sessions early.
     */
    static boolean tradingDay(LocalDate d) {
        return d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY;
    }

    static LocalDate prevTradingDay(LocalDate d) {
        do d = d.minusDays(1); while (!tradingDay(d));
        return d;
    }

    /** The calendar date in New York at time t. */
    static LocalDate day(long t) {
        return ZonedDateTime.ofInstant(new Date(t).toInstant(), NY).toLocalDate();
    }

    /** The date of the latest session that has opened at time now. */
    static LocalDate sessionDate(long now) {
        LocalDate d = day(now);
        return tradingDay(d) && now >= at(d, 9, 30) ? d : prevTradingDay(d);
    }

    /** The time of the last trade: now while the market is open, else the last close. */
    static long lastTrade(long now) {
        return Math.min(now, at(sessionDate(now), 16, 0));
    }

    static boolean isOpen(long now) {
        return lastTrade(now) == now;
    }

    Map<String, Object> marketDate(long now) {
        LocalDate d = day(now);
        return obj("Open", isOpen(now), "Opening", at(d, 9, 30), "Closing", at(d, 16, 0),
                "Date", now, "Timezone", NY.getId());
    }

    // ---- prices ----

    private static double phase(String symbol, int k) {
        return ((symbol.hashCode() * 31L + k * 7919L) & 0xffff) / 65536.0 * 2 * Math.PI;
    }

    private static double wave(String symbol, int k, long t, double periodMs, double amplitude) {
        return amplitude * Math.sin(2 * Math.PI * t / periodMs + phase(symbol, k));
    }

    /** The price of a seed symbol at time t, before the market hours are applied. */
    static double raw(Symbol s, long t) {
        String k = s.symbol;
        double f = wave(k, 1, t, 730 * DAY, 0.08) + wave(k, 2, t, 97 * DAY, 0.04) + wave(k, 3, t, 13 * DAY, 0.03)
                + wave(k, 4, t, 47 * MINUTE, 0.006) + wave(k, 5, t, 11 * MINUTE, 0.003) + wave(k, 6, t, 2 * MINUTE, 0.001);
        return round(s.price * Math.exp(f), s.price < 1 ? 4 : 2);
    }

    /** The traded price at time now: frozen at the last close while the market is shut. */
    static double price(Symbol s, long now) {
        return raw(s, lastTrade(now));
    }

    static double yesterdayClose(Symbol s, long now) {
        return raw(s, at(prevTradingDay(sessionDate(now)), 16, 0));
    }

    /** 0..1, a fixed function of the key. */
    static double noise(String key) {
        return (key.hashCode() & 0x7fffffff) % 10007 / 10007.0;
    }

    Map<String, Object> quote(String symbol, long now, String source) {
        Symbol s = symbols.get(symbol);
        if (s == null) return optionQuote(symbol, now, source);
        long last = lastTrade(now), open = at(sessionDate(now), 9, 30);
        double px = price(s, now), prev = yesterdayClose(s, now), hi = px, lo = px;
        for (long t = open; t < last; t += MINUTE) { hi = Math.max(hi, raw(s, t)); lo = Math.min(lo, raw(s, t)); }
        double hi52 = px, lo52 = px;
        for (LocalDate d = sessionDate(now).minusYears(1); d.isBefore(sessionDate(now)); d = d.plusDays(1))
            if (tradingDay(d)) { double c = raw(s, at(d, 16, 0)); hi52 = Math.max(hi52, c); lo52 = Math.min(lo52, c); }
        double spread = Math.max(0.01, round(px * 0.0004, 2));
        long volume = (long) (s.avgVolume * (last - open) / (390.0 * MINUTE) * (0.7 + 0.6 * noise(s.symbol + sessionDate(now))));
        String region = "XNAS".equals(s.mic) ? "NSDQ" : "NYSE";
        Map<String, Object> q = obj("symbol", s.symbol, "companyName", s.companyName, "mic", s.mic, "country", "US",
                "lastPrice", px, "change", round(px - prev, 4), "changePercent", round((px - prev) * 100 / prev, 4),
                "volume", volume, "averageVolume30", s.avgVolume, "precision", s.price < 1 ? 4 : 2,
                "yesterdayClose", prev, "openingPrice", raw(s, open), "dayHigh", hi, "dayLow", lo,
                "low52week", lo52, "high52week", hi52, "option", false, "symbolMarket", s.symbolMarket, "source", source);
        if (s.symbolMarket != null) {
            q.put("bid", round(px - spread, 4));
            q.put("ask", round(px + spread, 4));
            q.put("bidSize", 100 * (1 + (int) (noise(s.symbol + now / 5000) * 20)));
            q.put("askSize", 100 * (1 + (int) (noise(s.symbol + now / 7000) * 20)));
            q.put("marketCap", round(px * s.shares, 0));
            if (s.eps != 0) { q.put("trailing12MonthsEps", s.eps); q.put("priceEarningRatio", round(px / s.eps, 2)); }
            q.put("bidRegion", region(region, false));
            q.put("askRegion", region(region, false));
            q.put("tradeRegion", region(region, false));
        }
        return q;
    }

    private static Map<String, Object> region(String code, boolean option) {
        return obj("code", code, "description", option ? "Chicago Board Options Exchange"
                : "NSDQ".equals(code) ? "Nasdaq Market" : "New York Stock Exchange");
    }

    /** Quotes whose symbol or company name starts with the criteria, symbols first. */
    List<Map<String, Object>> search(String criteria, long now, String source) {
        String c = criteria.trim().toUpperCase(Locale.US);
        List<Map<String, Object>> out = new ArrayList<>();
        if (c.isEmpty()) return out;
        for (Symbol s : symbols.values()) if (s.symbol.startsWith(c)) out.add(quote(s.symbol, now, source));
        for (Symbol s : symbols.values())
            if (!s.symbol.startsWith(c) && s.companyName.toUpperCase(Locale.US).startsWith(c)) out.add(quote(s.symbol, now, source));
        return out;
    }

    /** Shortability from the symbol: listed stocks of 5 dollars and up can be shorted, at a yearly rate given as a fraction (0.0025 to 0.05). */
    Map<String, Object> shortability(String symbol, long now) {
        Symbol s = symbols.get(symbol);
        if (s == null) throw new IllegalArgumentException("Unknown symbol " + symbol);
        boolean shortable = s.symbolMarket != null && price(s, now) >= 5;
        return obj("shortable", shortable, "locatedRequired", shortable && price(s, now) < 20, "located", false,
                "rate", shortable ? round(0.0025 + 0.0475 * noise(s.symbol + "rate"), 4) : 0.0,
                "shares", shortable ? (long) (s.shares * 0.001 * noise(s.symbol + "shares")) : 0L);
    }

    // ---- charts ----

    /** One point a minute from today's open to the last trade. */
    List<Map<String, Object>> intraday(String symbol, long now) {
        Symbol s = symbols.get(symbol);
        if (s == null) throw new IllegalArgumentException("Unknown symbol " + symbol);
        List<Map<String, Object>> out = new ArrayList<>();
        long last = lastTrade(now);
        for (long t = at(sessionDate(now), 9, 30); t < last; t += MINUTE) out.add(obj("price", raw(s, t), "date", stamp(t)));
        out.add(obj("price", raw(s, last), "date", stamp(last)));
        return out;
    }

    /** Daily closes (weekly for the longest range) over the range, then the last price. */
    List<Map<String, Object>> historical(String symbol, String range, long now) {
        Symbol s = symbols.get(symbol);
        if (s == null) throw new IllegalArgumentException("Unknown symbol " + symbol);
        LocalDate end = sessionDate(now), start;
        int step = 1;
        switch (range == null ? "" : range.toUpperCase(Locale.US)) {
            case "1M": start = end.minusMonths(1); break;
            case "6M": start = end.minusMonths(6); break;
            case "1Y": start = end.minusYears(1); break;
            case "3Y": start = end.minusYears(3); break;
            case "MAX": start = end.minusYears(10).with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY)); step = 7; break;
            default: throw new IllegalArgumentException("Unknown range " + range);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (LocalDate d = start; d.isBefore(end); d = d.plusDays(step))
            if (tradingDay(d)) out.add(obj("price", raw(s, at(d, 16, 0)), "date", stamp(at(d, 16, 0))));
        out.add(obj("price", price(s, now), "date", stamp(lastTrade(now))));
        return out;
    }

    // ---- options ----

    private static final DateTimeFormatter OCC_DATE = DateTimeFormatter.ofPattern("yyMMdd");

    /** The option symbol as mobile/trade/OptionSymbolFormat builds it. */
    static String occ(String underlying, LocalDate expiry, String putOrCall, double strike) {
        StringBuilder b = new StringBuilder(underlying);
        while (b.length() < 6) b.append(' ');
        return b + expiry.format(OCC_DATE) + putOrCall + String.format(Locale.US, "%08d", (int) (strike * 1000.0));
    }

    /**
     * Monthly and quarterly expiries always fall on the third Friday here; for real listed US
     * options, when that Friday is an exchange holiday the expiry moves to the Thursday before,
     * which this stub does not do.
     */
    static LocalDate thirdFriday(LocalDate month) {
        return month.withDayOfMonth(1).with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY)).plusWeeks(2);
    }

    /** Expiries that have not closed yet: Fridays for 8 weeks, monthlies for 6 months, quarterlies, leaps. */
    Map<String, Object> expiries(String underlying, long now) {
        Symbol s = symbols.get(underlying);
        if (s == null || !s.optionable) throw new IllegalArgumentException("No options for " + underlying);
        LocalDate today = day(now);
        TreeSet<LocalDate> weeklies = new TreeSet<>(), monthlies = new TreeSet<>(), quarterlys = new TreeSet<>(), leaps = new TreeSet<>();
        LocalDate f = today.with(TemporalAdjusters.nextOrSame(DayOfWeek.FRIDAY));
        for (int i = 0; i < 8; i++, f = f.plusWeeks(1)) if (!f.equals(thirdFriday(f))) weeklies.add(f);
        for (int i = 0; i < 12; i++) {
            LocalDate m = thirdFriday(today.plusMonths(i));
            if (i < 6) monthlies.add(m);
            if (m.getMonthValue() % 3 == 0) quarterlys.add(m);
        }
        for (int y = 1; y <= 2; y++) leaps.add(thirdFriday(today.withDayOfYear(1).plusYears(y)));
        TreeSet<LocalDate> all = new TreeSet<>();
        for (TreeSet<LocalDate> set : java.util.Arrays.asList(weeklies, monthlies, quarterlys, leaps)) {
            set.removeIf(d -> at(d, 16, 0) <= now);
            all.addAll(set);
        }
        return obj("dates", stamps(all), "weeklies", stamps(weeklies), "monthlies", stamps(monthlies),
                "quarterlys", stamps(quarterlys), "leaps", stamps(leaps), "first", stamp(at(all.first(), 12, 0)));
    }

    private static List<String> stamps(TreeSet<LocalDate> dates) {
        List<String> out = new ArrayList<>();
        for (LocalDate d : dates) out.add(stamp(at(d, 12, 0)));
        return out;
    }

    static double strikeStep(double price) {
        return price < 25 ? 1 : price < 100 ? 2.5 : price < 250 ? 5 : price < 1000 ? 10 : 50;
    }

    /** Calls and puts for 21 strikes around the price, for an expiry in yyyy-MM-dd. */
    List<Map<String, Object>> chain(String underlying, String date, long now, String source) {
        Map<String, Object> dates = expiries(underlying, now);
        LocalDate expiry = LocalDate.parse(date);
        List<Map<String, Object>> out = new ArrayList<>();
        if (!((List<?>) dates.get("dates")).contains(stamp(at(expiry, 12, 0)))) return out;
        double px = price(symbols.get(underlying), now), step = strikeStep(px), atm = Math.round(px / step) * step;
        for (int i = -10; i <= 10; i++) {
            double strike = atm + i * step;
            if (strike <= 0) continue;
            out.add(optionQuote(occ(underlying, expiry, "C", strike), now, source));
            out.add(optionQuote(occ(underlying, expiry, "P", strike), now, source));
        }
        return out;
    }

    /** Black-Scholes value of an option with t years left. */
    static double value(boolean call, double spot, double strike, double t, double vol) {
        if (t <= 0) return Math.max(0, call ? spot - strike : strike - spot);
        double d1 = (Math.log(spot / strike) + (RATE + vol * vol / 2) * t) / (vol * Math.sqrt(t)), d2 = d1 - vol * Math.sqrt(t);
        double df = Math.exp(-RATE * t);
        return call ? spot * cdf(d1) - strike * df * cdf(d2) : strike * df * cdf(-d2) - spot * cdf(-d1);
    }

    private static double cdf(double x) {
        double t = 1 / (1 + 0.2316419 * Math.abs(x));
        double y = 1 - Math.exp(-x * x / 2) / Math.sqrt(2 * Math.PI)
                * t * (0.319381530 + t * (-0.356563782 + t * (1.781477937 + t * (-1.821255978 + t * 1.330274429))));
        return x >= 0 ? y : 1 - y;
    }

    /** The price of an option symbol at time now, or NaN if it is not one. */
    double optionPrice(String occ, long now) {
        return optionPriceAt(occ, lastTrade(now));
    }

    /** The option's value at time t (at its expiry when t is later). */
    private double optionPriceAt(String occ, long t) {
        Object[] p = parse(occ);
        if (p == null) return Double.NaN;
        Symbol s = (Symbol) p[0];
        t = Math.min(t, at((LocalDate) p[1], 16, 0));
        double years = (at((LocalDate) p[1], 16, 0) - t) / (365.0 * DAY);
        return round(Math.max(0.01, value("C".equals(p[2]), raw(s, t), (Double) p[3], years, s.vol)), 2);
    }

    /** underlying, expiry, P or C, strike; null if the text is no option of an optionable seed symbol. */
    Object[] parse(String occ) {
        if (occ == null || occ.length() < 16) return null;
        int n = occ.length();
        Symbol s = symbols.get(occ.substring(0, n - 15).trim());
        String pc = occ.substring(n - 9, n - 8);
        if (s == null || !s.optionable || !("C".equals(pc) || "P".equals(pc))) return null;
        try {
            LocalDate expiry = LocalDate.parse(occ.substring(n - 15, n - 9), OCC_DATE);
            return new Object[]{s, expiry, pc, Integer.parseInt(occ.substring(n - 8)) / 1000.0};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Map<String, Object> optionQuote(String occ, long now, String source) {
        Object[] p = parse(occ);
        if (p == null) return obj("symbol", occ, "notFound", true);
        Symbol s = (Symbol) p[0];
        LocalDate expiry = (LocalDate) p[1];
        double strike = (Double) p[3];
        long last = Math.min(lastTrade(now), at(expiry, 16, 0));
        double px = optionPriceAt(occ, last), prev = optionPriceAt(occ, at(prevTradingDay(sessionDate(last)), 16, 0));
        double spread = Math.max(0.05, round(px * 0.02, 2));
        String name = s.symbol + " " + expiry.format(DateTimeFormatter.ofPattern("MMM dd yyyy", Locale.US)) + " "
                + String.format(Locale.US, "%.2f", strike) + ("C".equals(p[2]) ? " Call" : " Put");
        return obj("symbol", occ, "companyName", name, "underlyingSymbol", s.symbol, "rootSymbol", s.symbol,
                "option", true, "putOrCall", p[2], "strikePrice", strike, "expirationDate", stamp(at(expiry, 12, 0)),
                "lastPrice", px, "change", round(px - prev, 2), "changePercent", round((px - prev) * 100 / prev, 4),
                "bid", round(Math.max(0, px - spread), 2), "ask", round(px + spread, 2),
                "bidSize", 1 + (int) (noise(occ + now / 5000) * 50), "askSize", 1 + (int) (noise(occ + now / 7000) * 50),
                "yesterdayClose", prev, "precision", 2, "contractSize", 100L, "mic", "XCBO",
                "volume", (long) (noise(occ + sessionDate(now)) * 5000), "openInterest", (double) (long) (noise(occ) * 20000),
                "symbolMarket", s.symbolMarket, "source", source,
                "bidRegion", region("CBOE", true), "askRegion", region("CBOE", true), "tradeRegion", region("CBOE", true));
    }
}
