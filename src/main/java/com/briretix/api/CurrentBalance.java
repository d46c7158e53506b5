package com.briretix.api;

import java.io.Serializable;

// represents the current (real time) balance of an account
public class CurrentBalance implements Serializable {
    // whether the current balance could be loaded
    private boolean available;

    // represents the current balance
    private double balance;

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }
}
