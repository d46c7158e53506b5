/*
 * Holds one candidate spread as a mutable pair of buy and sell quotes, either of which may be
 * null.
 */
package com.briretix.mobile.trade;

import com.briretix.api.Quote;

public class SpreadOptionTradeAvailableStrategyItem {

    private Quote buyQuote;
    private Quote sellQuote;

    /**
     * No checks are made here. The adapter clears the row symbol when both quotes are null and
     * shows the sell symbol when both are set.
     */
    public SpreadOptionTradeAvailableStrategyItem(Quote buyQuote, Quote sellQuote) {
        this.buyQuote = buyQuote;
        this.sellQuote = sellQuote;
    }

    public Quote getBuyQuote() {
        return buyQuote;
    }

    public void setBuyQuote(Quote buyQuote) {
        this.buyQuote = buyQuote;
    }

    public Quote getSellQuote() {
        return sellQuote;
    }

    public void setSellQuote(Quote sellQuote) {
        this.sellQuote = sellQuote;
    }
}
