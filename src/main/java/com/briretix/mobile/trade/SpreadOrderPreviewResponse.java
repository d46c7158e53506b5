/*
 * Carries a spread order preview: its component orders, profit and loss, market code, and buy and
 * sell sides. It implements Serializable so it can be stored in a Bundle and read back by the
 * confirmation dialog, which uses only the two sides.
 */
package com.briretix.mobile.trade;

import java.io.Serializable;
import java.util.List;

public class SpreadOrderPreviewResponse implements Serializable {
    private List<ComponentOrder> componentOrders;
    private ProfitLoss profitLoss;
    private String marketCode;
    /**
     * The confirmation dialog needs both sides and their quotes; if any of them is null, it fills
     * no views and builds no legs.
     */
    private OrderSide buySide;
    private OrderSide sellSide;

    public List<ComponentOrder> getComponentOrders() {
        return componentOrders;
    }

    public void setComponentOrders(List<ComponentOrder> componentOrders) {
        this.componentOrders = componentOrders;
    }

    public ProfitLoss getProfitLoss() {
        return profitLoss;
    }

    public void setProfitLoss(ProfitLoss profitLoss) {
        this.profitLoss = profitLoss;
    }

    public String getMarketCode() {
        return marketCode;
    }

    public void setMarketCode(String marketCode) {
        this.marketCode = marketCode;
    }

    public OrderSide getBuySide() {
        return buySide;
    }

    public void setBuySide(OrderSide buySide) {
        this.buySide = buySide;
    }

    public OrderSide getSellSide() {
        return sellSide;
    }

    public void setSellSide(OrderSide sellSide) {
        this.sellSide = sellSide;
    }
}
