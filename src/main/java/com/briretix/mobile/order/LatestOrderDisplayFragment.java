/*
 * Shows the most recent orders by giving the shared order list page the LATEST list type.
 */
package com.briretix.mobile.order;

public class LatestOrderDisplayFragment extends OrderDisplayFragment {
    public LatestOrderDisplayFragment() {
    }

    @Override
    public OrderListType getOrderType() {
        return OrderListType.LATEST;
    }
}
