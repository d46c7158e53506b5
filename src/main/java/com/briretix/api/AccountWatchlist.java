package com.briretix.api;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

// used whenever you want to retrieve or update your account's watchlist
public class AccountWatchlist implements Serializable {
    // represents the display map which conveys the user friendly name for each watchlist item tag
    // where each key represents a watchlist item tag and each value represents the user friendly name
    private Map<Integer,String> titleMap;

    // represents the entry map which conveys the watchlist's quotes for each tag
    // where each key represents the watchlist item tag and each value represents the list of quotes associated with that watchlist
    private Map<Integer, List<Quote>> entryMap;

    // represents the default tag
    private Integer defaultTag;

    /**
     * Returns the stored map itself, not a copy; its keys are the same tags used in the entry map.
     */
    public Map<Integer, String> getTitleMap() {
        return titleMap;
    }

    public void setTitleMap(Map<Integer, String> titleMap) {
        this.titleMap = titleMap;
    }

    public Map<Integer, List<Quote>> getEntryMap() {
        return entryMap;
    }

    /**
     * Stores the caller's map by reference; serialization succeeds only if it, its lists and their
     * quotes are serializable.
     */
    public void setEntryMap(Map<Integer, List<Quote>> entryMap) {
        this.entryMap = entryMap;
    }

    public Integer getDefaultTag() {
        return defaultTag;
    }

    public void setDefaultTag(Integer defaultTag) {
        this.defaultTag = defaultTag;
    }
}
