package com.briretix.api;

// represents the new values of an order to be replaced
public class ReplaceOrder {
    // the reference of the order to replace
    private String ourRef;

    // represents the order's type, which picks the prices sent
    private OrderType orderType;

    // represents the new limit price
    private double limitPrice;

    // represents the new stop price
    private double stopPrice;

    // represents the new quantity
    private long quantity;

    public String getOurRef() {
        return ourRef;
    }

    public void setOurRef(String ourRef) {
        this.ourRef = ourRef;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }

    public double getLimitPrice() {
        return limitPrice;
    }

    public void setLimitPrice(double limitPrice) {
        this.limitPrice = limitPrice;
    }

    public double getStopPrice() {
        return stopPrice;
    }

    public void setStopPrice(double stopPrice) {
        this.stopPrice = stopPrice;
    }

    public long getQuantity() {
        return quantity;
    }

    public void setQuantity(long quantity) {
        this.quantity = quantity;
    }
}
