package com.briretix.api;

import java.io.Serializable;

// represents a stock (share-based equity) order
public class EquityOrder implements Serializable {
    // represents the symbol of the stock - for instance IBM, GOOG, BRK.B
    private String symbol;

    // represents the number of shares that you would like to buy or sell
    private long quantity;

    // represents the type of stock transaction that you are requesting (buy/sell/short/cover)
    private Transaction transaction;

    // represents the type of order that you are requesting
    private OrderType orderType;

    // represents the quote associated with the stock you are trying to buy/sell
    private Quote quote;

    // represents the expected price of the order
    private double expectedPx;

    // represents the fill type of the order
    private FillType fillType;

    // the time on the book validity
    private Validity validity;

    // represents the stop price of the order
    private double stopPrice;

    // represents the order's limit price
    private double limitPrice;

    /**
     * Unset limit or stop prices read as 0.0, so zero cannot be told apart from not set.
     */
    public double getLimitPrice() {
        return limitPrice;
    }

    public double getStopPrice() {
        return stopPrice;
    }

    public void setLimitPrice(double limitPrice) {
        this.limitPrice = limitPrice;
    }

    public void setStopPrice(double stopPrice) {
        this.stopPrice = stopPrice;
    }

    public double getExpectedPx() {
        return expectedPx;
    }

    public Quote getQuote() {
        return quote;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    /**
     * Quantity is a whole number of shares; no setter here rejects zero or negative values.
     */
    public long getQuantity() {
        return quantity;
    }

    public String getSymbol() {
        return symbol;
    }

    public FillType getFillType() {
        return fillType;
    }

    public Validity getValidity() {
        return validity;
    }

    /**
     * Setters store values as given, with no check that order type, prices and validity agree.
     */
    public void setValidity(Validity validity) {
        this.validity = validity;
    }

    public void setExpectedPx(double expectedPx) {
        this.expectedPx = expectedPx;
    }

    /**
     * The quote is kept by reference; serializing the order requires Quote to be serializable.
     */
    public void setQuote(Quote quote) {
        this.quote = quote;
    }

    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    public void setQuantity(long quantity) {
        this.quantity = quantity;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setFillType(FillType fillType) {
        this.fillType = fillType;
    }
}
