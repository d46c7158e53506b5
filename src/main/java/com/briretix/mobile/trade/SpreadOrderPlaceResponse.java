/*
 * Holds the order reference string returned after a spread order is placed.
 */
package com.briretix.mobile.trade;

public class SpreadOrderPlaceResponse {
    private String OrderRef;

    public SpreadOrderPlaceResponse() {

    }

    public String getOrderRef() {
        return OrderRef;
    }

    public void setOrderRef(String orderRef) {
        OrderRef = orderRef;
    }
}
