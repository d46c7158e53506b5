/*
 * Lists the open and close sides of a spread; each side carries a text label used by toString and
 * by the string lookup.
 */
package com.briretix.mobile.trade;

public enum SpreadOpenClose {
    OPEN("OPEN"),
    CLOSE("CLOSE");

    public String name;

    SpreadOpenClose(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Matches the label exactly and case-sensitively, so "OPEN" gives OPEN but "open" gives null.
     * The argument must not be null.
     */
    public static SpreadOpenClose getSpreadOpenCloseByString(String spreadOpenClose) {
        for (SpreadOpenClose item : SpreadOpenClose.values()) {
            if (spreadOpenClose.equals(item.name)) {
                return item;
            }
        }

        return null;
    }
}
