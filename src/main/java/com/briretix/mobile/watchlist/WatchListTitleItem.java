package com.briretix.mobile.watchlist;

/**
 * One watch list of the account: its title and its id.
 */
public class WatchListTitleItem {

    private String title;
    private int key;

    public WatchListTitleItem(String title, int key) {
        this.title = title;
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public int getKey() {
        return key;
    }
}
