package com.briretix.api;

/** Describes the different Validity values of an order **/
public enum Validity {
    /** Indicates that the order will be active only until the end of the trading day **/
    DAY("DAY"), /** Indicates that the order will be active until further notice **/
    GTC("GTC");

    /**
     * toString returns this value, so "DAY" and "GTC" round-trip through getValidityByString.
     */
    public String name = "";

    Validity(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /**
     * Case-sensitive, so "day" returns null. A null argument throws NullPointerException, because
     * s is the receiver of equals.
     */
    public static Validity getValidityByString(String s) {
        for (Validity validity : Validity.values()) {
            if (s.equals(validity.name)) {
                return validity;
            }
        }
        return null;
    }
}
