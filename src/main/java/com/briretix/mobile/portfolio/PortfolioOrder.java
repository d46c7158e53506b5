/*
 * Sort orders for portfolio entries, each a field in plain or reverse direction, and each constant
 * keeps a string in its package-visible code field.
 */
package com.briretix.mobile.portfolio;

public enum PortfolioOrder {
    DEFAULT("DEFAULT"),
    SYMBOL("SYMBOL"),
    SYMBOL_REVERSE("SYMBOL_REVERS"),
    LAST_PRICE("LAST_PRICE"),
    LAST_PRICE_REVERSE("LAST_PRICE_REVERSE"),
    CHANGE("CHANGE"),
    CHANGE_REVERSE("CHANGE_REVERSE"),
    VALUE("VALUE"),
    VALUE_REVERSE("VALUE_REVERSE"),
    GAIN("GAIN"),
    GAIN_REVERSE("GAIN_REVERSE");

    String code;

    PortfolioOrder(String code) {
        this.code = code;
    }
}
