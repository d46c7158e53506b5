package com.briretix.api;

// represents your account balance as provided by your brokerage
public class AccountBalance {
    // contains the amount of cash that is currently available in your account
    private double availableCash;

    /**
     * Cash is held as a double, so amounts are not exact to the cent.
     */
    public double getAvailableCash() {
        return availableCash;
    }

    public void setAvailableCash(double availableCash) {
        this.availableCash = availableCash;
    }
}
