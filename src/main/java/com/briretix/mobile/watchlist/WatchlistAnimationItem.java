package com.briretix.mobile.watchlist;

/**
 * The last price and volume shown on a watch list row, to tell which way the next update moved.
 */
public class WatchlistAnimationItem {

    private double lastPrice;
    private long volume;

    public WatchlistAnimationItem(double lastPrice, long volume) {
        this.lastPrice = lastPrice;
        this.volume = volume;
    }

    public double getLastPrice() {
        return lastPrice;
    }

    public long getVolume() {
        return volume;
    }
}
