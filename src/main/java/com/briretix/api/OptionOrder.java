package com.briretix.api;

import java.io.Serializable;
import java.util.Date;

// represents an option order
public class OptionOrder implements Serializable {
    // represents the symbol of the option contract
    private String symbol;

    // represents the number of contracts that you would like to buy/sell
    private long quantity;

    // represents the type of transaction that you are requesting (buy/sell/short/cover)
    private Transaction transaction;

    // represents the type of order that you are requesting
    private OrderType orderType;

    // represents the quote associated with the contract you are trying to buy/sell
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

    // represents the underlying symbol of the option (e.g. IBM, GOOG, BRK.B, etc.)
    private String underlyingSymbol;

    // represents the expiration date of the order's option
    private Date expirationDate;

    // represents the strike price of the order's option
    private double strikePrice;

    // represents the root symbol of the option
    private String rootSymbol;

    /**
     * Unset limit, stop and strike prices read as 0.0, indistinguishable from an explicit zero.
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
     * Quantity counts contracts, not shares, and no setter here rejects zero or negative values.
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
     * Validity is an enum here, while Order holds validity as a String.
     */
    public void setValidity(Validity validity) {
        this.validity = validity;
    }

    public void setExpectedPx(double expectedPx) {
        this.expectedPx = expectedPx;
    }

    /**
     * Kept by reference; serializing the order requires Quote to be serializable.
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

    /**
     * Symbol, root symbol and underlying symbol are set independently; nothing here checks that
     * they describe the same contract.
     */
    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public void setFillType(FillType fillType) {
        this.fillType = fillType;
    }

    public String getUnderlyingSymbol() {
        return underlyingSymbol;
    }

    public void setUnderlyingSymbol(String underlyingSymbol) {
        this.underlyingSymbol = underlyingSymbol;
    }

    /**
     * Returns the stored Date object; changing it alters this order's expiration.
     */
    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public double getStrikePrice() {
        return strikePrice;
    }

    /**
     * Stored as given; nothing here checks that it is positive.
     */
    public void setStrikePrice(double strikePrice) {
        this.strikePrice = strikePrice;
    }

    public String getRootSymbol() {
        return rootSymbol;
    }

    public void setRootSymbol(String rootSymbol) {
        this.rootSymbol = rootSymbol;
    }
}
