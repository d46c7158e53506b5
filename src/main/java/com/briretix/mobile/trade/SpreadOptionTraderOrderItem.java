/*
 * Holds a spread order to be placed: its list of legs, its spread price and its validity. The
 * confirmation dialog fills one through the package-private constructor and the setters, then
 * passes it to the placement task.
 */
package com.briretix.mobile.trade;

import com.briretix.api.Validity;

import java.util.List;

public class SpreadOptionTraderOrderItem {
    private List<SpreadOptionTradeLegItem> legs;
    private double spreadPrice;
    private Validity validity;

    SpreadOptionTraderOrderItem() {

    }

    public List<SpreadOptionTradeLegItem> getLegs() {
        return legs;
    }

    public void setLegs(List<SpreadOptionTradeLegItem> legs) {
        this.legs = legs;
    }

    public double getSpreadPrice() {
        return spreadPrice;
    }

    public void setSpreadPrice(double spreadPrice) {
        this.spreadPrice = spreadPrice;
    }

    public Validity getValidity() {
        return validity;
    }

    public void setValidity(Validity validity) {
        this.validity = validity;
    }
}
