/*
 * Wraps an Order with per-row display state for the order list: collapsed, current and expanded
 * heights, an open flag, a drawable id, free text and the row's view holder. The class also
 * defines the orderings used to sort rows. The natural ordering is the OrderRef comparator.
 */
package com.briretix.mobile.order;

import com.briretix.api.Order;

import java.util.Comparator;

public class OrderItem implements Comparable<OrderItem> {
    private OrderListViewHolder holder;
    private int collapsedHeight;
    private int currentHeight;
    private int expandedHeight;
    private int drawable;
    private boolean isOpen;
    private Order order;
    private String text;

    /**
     * Starts closed with empty text. Heights and drawable stay 0 and the holder stays null until
     * set.
     */
    public OrderItem(Order order) {
        this.order = order;
        text = "";
        isOpen = false;
    }

    public void setOrder(Order _order) {
        order = _order;
    }

    public Order getOrder() {
        return this.order;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getCollapsedHeight() {
        return collapsedHeight;
    }

    public void setCollapsedHeight(int h) {
        this.collapsedHeight = h;
    }

    public int getCurrentHeight() {
        return this.currentHeight;
    }

    public void setCurrentHeight(int h) {
        this.currentHeight = h;
    }

    public int getExpandedHeight() {
        return this.expandedHeight;
    }

    public void setExpandedHeight(int _expandedHeight) {
        this.expandedHeight = _expandedHeight;
    }

    public boolean isOpen() {
        return this.isOpen;
    }

    public void setOpen(boolean _isOpen) {
        this.isOpen = _isOpen;
    }

    public OrderListViewHolder getHolder() {
        return this.holder;
    }

    public void setHolder(OrderListViewHolder _holder) {
        this.holder = _holder;
    }

    public int getDrawable() {
        return this.drawable;
    }

    public void setDrawable(int _sign) {
        this.drawable = _sign;
    }

    /**
     * Delegates to OrderRef, so sorting without a comparator gives the same descending order that
     * refresh uses.
     */
    @Override
    public int compareTo(OrderItem item) {
        final Comparator<OrderItem> comp = OrderItem.Comparators.OrderRef;
        return comp.compare(this, item);
    }

    public static class Comparators {
        /**
         * Descending by ourRef, since i2 is compared to i1. For refs "A" and "B", compare(A, B) is
         * "B".compareTo("A") > 0, so A sorts after B.
         */
        public static Comparator<OrderItem> OrderRef = new Comparator<OrderItem>() {
            @Override
            public int compare(OrderItem i1, OrderItem i2) {
                return i2.getOrder().getOurRef().compareTo(i1.getOrder().getOurRef());
            }
        };

        /**
         * Ascending by symbol, by String.compareTo.
         */
        public static Comparator<OrderItem> Symbol = new Comparator<OrderItem>() {
            @Override
            public int compare(OrderItem i1, OrderItem i2) {
                return i1.getOrder().getSymbol().compareTo(i2.getOrder().getSymbol());
            }
        };

        /**
         * Ascending by translated status text, by String.compareTo.
         */
        public static Comparator<OrderItem> Status = new Comparator<OrderItem>() {
            @Override
            public int compare(OrderItem i1, OrderItem i2) {
                return i1.getOrder().getTranslatedStatus().compareTo(i2.getOrder().getTranslatedStatus());
            }
        };

        /**
         * Descending by quantity. With quantities 5 and 8, compare(5, 8) = 8 - 5 = 3 > 0, so 8
         * sorts first.
         */
        public static Comparator<OrderItem> Quantity = new Comparator<OrderItem>() {
            @Override
            public int compare(OrderItem i1, OrderItem i2) {
                return (int) (i2.getOrder().getQuantity() - i1.getOrder().getQuantity());
            }
        };

    }
}
