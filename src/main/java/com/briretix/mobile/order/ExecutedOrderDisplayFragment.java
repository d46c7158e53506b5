/*
 * Shows the order list for orders executed today by giving the shared order list page the
 * EXECUTED_TODAY list type.
 */
package com.briretix.mobile.order;

public class ExecutedOrderDisplayFragment extends OrderDisplayFragment {
    public ExecutedOrderDisplayFragment() {
    }

    @Override
    public OrderListType getOrderType() {
        return OrderListType.EXECUTED_TODAY;
    }
}
