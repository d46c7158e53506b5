package com.briretix.api;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

// represents an order, possibly a compound order made of several legs
public class Order implements Serializable {
    // represents the symbol of the stock you are buying/selling
    private String symbol;

    // represents the quantity of the order
    private double quantity;

    // represents the order's limit price
    private double limitPx;

    // represents the stop price of the order
    private double stopPx;

    // represents the transaction type of the order (i.e. buy/sell/short/cover)
    private Transaction actualTransaction;

    // our unique order reference
    private String ourRef;

    // represents the executed quantity of the order
    private double execQty;

    // represents the quantity of the order that is still to be executed
    private double remainingQty;

    // represents the execution price of the order
    private double execPx;

    // represents the order's type
    private OrderType orderType;

    // represents the order's validity
    private String validity;

    // represents the list of legs associated with the parent order
    private List<Order> orderLegs;

    // represents the stock's company name
    private String companyName;

    // represents the order's creation date
    private Date createDate;

    // represents the profit/loss on the order
    private double profitLoss;

    // represents the last price associated with the order
    private double lastPrice;

    // the number of legs this order has
    private int noLegs;

    // represents whether the order may be canceled
    private boolean cancelable;

    // represents whether the order may be replaced
    private boolean replaceable;

    // represents the all-or-none flag of the order
    private int aon;

    // represents the executed date of the order
    private Date executedDate;

    // represents the expected price (if any)
    private double expectedPx;

    // represents the underlying symbol
    private String underlyingSymbol;

    // represents whether the order is an option order or not
    private boolean option;

    // represents the translated status
    private String translatedStatus;

    // represents the quote associated with the order
    private Quote quote;

    // an order is only cancelable when its quantity is a whole number
    public boolean getCancelable() {
        // The raw flag is never returned alone: 100.0 with the flag set yields true, 100.5 yields
        // false, and NaN yields false.
        return (cancelable && quantity == (long) quantity);
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setLastPrice(double lastPrice) {
        this.lastPrice = lastPrice;
    }

    public double getLastPrice() {
        return lastPrice;
    }

    public String getValidity() {
        return validity;
    }

    /**
     * Validity is a free String here, not the Validity type used by the order request classes.
     */
    public void setValidity(String validity) {
        this.validity = validity;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setOurRef(String ourRef) {
        this.ourRef = ourRef;
    }

    public String getOurRef() {
        return ourRef;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * Quantity is a double here, unlike the long in EquityOrder, so fractional values reach the
     * cancel and replace checks.
     */
    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public double getQuantity() {
        return quantity;
    }

    /**
     * Executed and remaining quantities are set separately; nothing here keeps their sum equal to
     * quantity.
     */
    public void setExecQty(double execQty) {
        this.execQty = execQty;
    }

    public double getExecQty() {
        return execQty;
    }

    public void setExecPx(double execPx) {
        this.execPx = execPx;
    }

    public double getExecPx() {
        return execPx;
    }

    public void setStopPx(double stopPx) {
        this.stopPx = stopPx;
    }

    public double getStopPx() {
        return stopPx;
    }

    public void setLimitPx(double limitPx) {
        this.limitPx = limitPx;
    }

    public double getLimitPx() {
        return limitPx;
    }

    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public void setActualTransaction(Transaction actualTransaction) {
        this.actualTransaction = actualTransaction;
    }

    public Transaction getActualTransaction() {
        return actualTransaction;
    }

    public void setTranslatedStatus(String translatedStatus) {
        this.translatedStatus = translatedStatus;
    }

    public String getTranslatedStatus() {
        return translatedStatus;
    }

    public void setExpectedPx(double expectedPx) {
        this.expectedPx = expectedPx;
    }

    public double getExpectedPx() {
        return expectedPx;
    }

    /**
     * Kept by reference; serializing the order requires Quote to be serializable.
     */
    public void setQuote(Quote quote) {
        this.quote = quote;
    }

    public Quote getQuote() {
        return quote;
    }

    /**
     * Held as an int, not as FillType; this class gives no meaning to particular values.
     */
    public int getAon() {
        return aon;
    }

    public void setAon(int aon) {
        this.aon = aon;
    }

    /**
     * Null until set; the Date returned is the stored object, not a copy.
     */
    public Date getExecutedDate() {
        return executedDate;
    }

    public void setExecutedDate(Date executedDate) {
        this.executedDate = executedDate;
    }

    public double getRemainingQty() {
        return remainingQty;
    }

    public void setRemainingQty(double remainingQty) {
        this.remainingQty = remainingQty;
    }

    public boolean isOption() {
        return option;
    }

    public void setOption(boolean option) {
        this.option = option;
    }

    public String getUnderlyingSymbol() {
        return underlyingSymbol;
    }

    public void setUnderlyingSymbol(String underlyingSymbol) {
        this.underlyingSymbol = underlyingSymbol;
    }

    // an order is only replaceable when its quantity is a whole number
    public boolean isReplaceable() {
        // Same whole-number rule as getCancelable; setReplaceable alone cannot make a fractional
        // order replaceable.
        return (replaceable && quantity == (long) quantity);
    }

    public void setReplaceable(boolean replaceable) {
        this.replaceable = replaceable;
    }

    /**
     * Set independently of orderLegs; nothing here keeps it equal to orderLegs.size(), and
     * orderLegs may be null.
     */
    public int getNoLegs() {
        return noLegs;
    }

    public void setNoLegs(int noLegs) {
        this.noLegs = noLegs;
    }

    /**
     * Returns the stored list itself; legs are Order objects, so a leg can carry legs of its own.
     */
    public List<Order> getOrderLegs() {
        return orderLegs;
    }

    public void setOrderLegs(List<Order> orderLegs) {
        this.orderLegs = orderLegs;
    }

    /**
     * Unset price and profit fields read as 0.0, indistinguishable from a real zero.
     */
    public double getProfitLoss() {
        return profitLoss;
    }

    public void setProfitLoss(double profitLoss) {
        this.profitLoss = profitLoss;
    }
}
