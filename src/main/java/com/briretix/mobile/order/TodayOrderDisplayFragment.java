/*
 * Order list fragment that reports the TODAY list type to its OrderDisplayFragment base.
 */
package com.briretix.mobile.order;

public class TodayOrderDisplayFragment extends OrderDisplayFragment {

    public TodayOrderDisplayFragment() { super(); }

    @Override
    public OrderListType getOrderType() {
        return OrderListType.TODAY;
    }
}
