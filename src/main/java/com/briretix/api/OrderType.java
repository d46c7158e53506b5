package com.briretix.api;

/** Describes the different types of an order **/
public enum OrderType {
    MARKET("MARKET"), LIMIT("LIMIT"), STOP("STOP"), STOP_LIMIT("STOP_LIMIT");

    /**
     * toString returns this value, so the "Type" sent with an order round-trips through
     * getOrderTypeByString.
     */
    public String name = "";

    OrderType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Case-sensitive. A null or unknown string returns null.
     */
    public static OrderType getOrderTypeByString(String s) {
        for (OrderType orderType : OrderType.values()) {
            if (orderType.name.equals(s)) {
                return orderType;
            }
        }
        return null;
    }
}
