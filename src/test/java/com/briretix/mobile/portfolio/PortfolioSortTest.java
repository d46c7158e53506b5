/*
 * Checks the five column comparators of PortfolioItem on three hand-built holdings whose figures
 * are picked so that each column gives its own ascending order. entry builds a PortfolioEntry
 * together with its Quote, and sorted sorts a copy, so every comparator starts from the same msft,
 * call, jpm order.
 */
package com.briretix.mobile.portfolio;

import static org.junit.Assert.assertEquals;

import com.briretix.api.PortfolioEntry;
import com.briretix.api.Quote;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** The column orders of the portfolio screen; each column orders the same three holdings differently. */
public class PortfolioSortTest {

    @Test
    public void eachColumnOrdersByItsOwnFigure() {
        PortfolioEntry msft = entry("MSFT", null, 400, 1.5, 16000, 5);
        // The call's symbol and its underlying both sort before "JPM", and its gain of 230 is the
        // largest, so it leads four orders but ends the gain order.
        PortfolioEntry call = entry("AAPL  270219C00190000", "AAPL", 21, -3, 4200, 230);
        PortfolioEntry jpm = entry("JPM", null, 190, 0.5, 19000, -2);
        List<PortfolioEntry> holdings = Arrays.asList(msft, call, jpm);

        assertEquals(Arrays.asList(call, jpm, msft), sorted(holdings, PortfolioItem.Symbol));
        assertEquals(Arrays.asList(call, jpm, msft), sorted(holdings, PortfolioItem.Price));
        assertEquals(Arrays.asList(call, jpm, msft), sorted(holdings, PortfolioItem.Change));
        // Value is the one order where MSFT (16000) falls between the call (4200) and JPM (19000).
        assertEquals(Arrays.asList(call, msft, jpm), sorted(holdings, PortfolioItem.Value));
        assertEquals(Arrays.asList(jpm, msft, call), sorted(holdings, PortfolioItem.Gain));
    }

    private static List<PortfolioEntry> sorted(List<PortfolioEntry> entries, Comparator<PortfolioEntry> comparator) {
        // Copying leaves the fixed-size list from Arrays.asList untouched between the five sorts.
        List<PortfolioEntry> list = new ArrayList<>(entries);
        list.sort(comparator);
        return list;
    }

    private static PortfolioEntry entry(String symbol, String underlying, double last, double changePercent, double value, double gainPercent) {
        Quote quote = new Quote();
        quote.setSymbol(symbol);
        quote.setOption(underlying != null);
        quote.setUnderlyingSymbol(underlying);
        quote.setLastPrice(last);
        quote.setChangePercent(changePercent);
        PortfolioEntry entry = new PortfolioEntry();
        entry.setSymbol(symbol);
        entry.setQuote(quote);
        entry.setOption(underlying != null);
        entry.setValue(value);
        entry.setGainPercent(gainPercent);
        return entry;
    }
}
