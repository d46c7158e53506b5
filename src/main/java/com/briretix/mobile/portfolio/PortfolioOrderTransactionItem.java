package com.briretix.mobile.portfolio;

import com.briretix.api.OrderType;
import com.briretix.api.Quote;

import java.io.Serializable;

/**
 * A portfolio entry or an order handed to the quote or trade page: its quote, company name,
 * quantity, whether it is an option, and the order type (null unless it comes from an order).
 */
public class PortfolioOrderTransactionItem implements Serializable {

    private Quote quote;
    private String companyName;
    private double quantity;
    private boolean option;
    private OrderType orderType;

    public Quote getQuote() {
        return quote;
    }

    public void setQuote(Quote quote) {
        this.quote = quote;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public boolean isOption() {
        return option;
    }

    public void setOption(boolean option) {
        this.option = option;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }
}
