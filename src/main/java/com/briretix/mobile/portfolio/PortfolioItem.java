/*
 * Holds the comparators the portfolio screen sorts by, each ordering entries in ascending order of
 * one symbol, quote or position figure, plus a small wrapper whose natural order is the symbol
 * comparator. The screen gets descending order by reversing the sorted list, not through these
 * comparators.
 */
package com.briretix.mobile.portfolio;

import com.briretix.api.PortfolioEntry;

import java.util.Comparator;

public class PortfolioItem implements Comparable<PortfolioEntry> {

    /** compare portfolio by symbol */
    public static Comparator<PortfolioEntry> Symbol = (portfolioItem, t1) -> {
        // A null on either side gives 1. Options compare by their underlying symbol, so they sort
        // next to their stock. A missing or empty symbol sorts after present ones, because
        // Boolean.compare puts false first: "" against "IBM" gives 1, and two missing symbols give
        // 0. Present symbols use case-sensitive String order, so "ZZ" comes before "aa".
        if (portfolioItem == null || t1 == null) {
            return 1;
        }
        String symbol1;
        if (portfolioItem.getQuote() != null && portfolioItem.getQuote().isOption()) {
            symbol1 = portfolioItem.getQuote().getUnderlyingSymbol();
        }
        else {
            symbol1 = portfolioItem.getSymbol();
        }

        String symbol2;
        if (t1.getQuote() != null && t1.getQuote().isOption()) {
            symbol2 = t1.getQuote().getUnderlyingSymbol();
        }
        else {
            symbol2 = t1.getSymbol();
        }

        boolean missing1 = symbol1 == null || symbol1.isEmpty();
        boolean missing2 = symbol2 == null || symbol2.isEmpty();
        if (missing1 || missing2) {
            return Boolean.compare(missing1, missing2);
        }

        return symbol1.compareTo(symbol2);
    };
    /**
     * compare portfolio by lastPrice
     */
    static Comparator<PortfolioEntry> Price = (portfolioItem, t1) -> {
        double price1 = portfolioItem.getQuote().getLastPrice();
        double price2 = t1.getQuote().getLastPrice();

        return Double.compare(price1, price2);
    };

    /**
     * compare portfolio by changePercent
     */
    static Comparator<PortfolioEntry> Change = (portfolioItem, t1) -> {
        // Multiplying both values by 100 does not change their order.
        double price1 = portfolioItem.getQuote().getChangePercent()*100;
        double price2 = t1.getQuote().getChangePercent()*100;
        return Double.compare(price1, price2);
    };

    /**
     * compare portfolio by value
     */
    static Comparator<PortfolioEntry> Value = (portfolioItem, t1) -> {
        double val1 = portfolioItem.getValue();
        double val2 = t1.getValue();
        return Double.compare(val1, val2);
    };

    /** compare portfolio by Gain value */
    static Comparator<PortfolioEntry> Gain = (portfolioItem, t1) -> {
        // Orders by gain percent, not by absolute gain, so a small position with a high percent
        // ranks above a large one with a low percent.
        double val1 = portfolioItem.getGainPercent();
        double val2 = t1.getGainPercent();
        return Double.compare(val1, val2);
    };

    private PortfolioEntry portfolioEntry;

    public PortfolioItem(PortfolioEntry portfolioItem) {
        portfolioEntry = portfolioItem;
    }

    public PortfolioEntry getPortfolioEntry (){
        return portfolioEntry;
    }

    @Override
    public int compareTo(PortfolioEntry obj) {
        // The natural order is the Symbol comparator applied to the wrapped entry.
        return Symbol.compare(this.getPortfolioEntry(), obj);
    }
}
