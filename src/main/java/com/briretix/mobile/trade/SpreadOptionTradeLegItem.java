package com.briretix.mobile.trade;

import com.briretix.api.OrderType;
import com.briretix.api.Transaction;

import java.io.Serializable;

/**
 * One leg of a spread order, written by Gson into the multileg request, so the field names are its
 * JSON keys.
 */
public class SpreadOptionTradeLegItem implements Serializable {
    private long quantity;
    private OrderType orderType;
    private SpreadOptionTradeLegItemQuote quote;
    private Transaction transaction;

    public SpreadOptionTradeLegItem(long quantity, OrderType orderType, SpreadOptionTradeLegItemQuote quote, Transaction transaction) {
        this.quantity = quantity;
        this.orderType = orderType;
        this.quote = quote;
        this.transaction = transaction;
    }
}
