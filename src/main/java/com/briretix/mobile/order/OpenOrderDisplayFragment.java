/*
 * Shows the open orders by giving the shared order list page the OPEN list type.
 */
package com.briretix.mobile.order;

public class OpenOrderDisplayFragment extends OrderDisplayFragment {
    public OpenOrderDisplayFragment() {
    }

    @Override
    public OrderListType getOrderType() {
        return OrderListType.OPEN;
    }
}
