package com.briretix.mobile.trade;

import java.io.Serializable;

/**
 * The option of a spread leg, written by Gson into the multileg request as {"symbol": ...}.
 */
public class SpreadOptionTradeLegItemQuote implements Serializable {
    private String symbol;

    public SpreadOptionTradeLegItemQuote(String symbol) {
        this.symbol = symbol;
    }
}
