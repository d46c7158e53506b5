package com.briretix.mobile.trade;

import com.briretix.api.OrderType;
import com.briretix.api.Quote;
import com.briretix.api.Transaction;
import com.briretix.api.Validity;

import java.io.Serializable;

/**
 * One side (buy or sell) of a spread preview, read by Gson from the preview reply, so the field
 * names are its JSON keys.
 */
public class OrderSide implements Serializable {
    private Quote quote;
    private OrderType orderType;
    private long quantity;
    private Transaction transaction;
    private Validity validity;

    public Quote getQuote() {
        return quote;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public long getQuantity() {
        return quantity;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public Validity getValidity() {
        return validity;
    }
}
