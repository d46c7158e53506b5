package com.briretix.api;

import java.io.Serializable;

// represents the market region of a bid, an ask or a trade, as read by Gson from the multileg replies
public class MarketRegion implements Serializable {
    // represents the name of the market shown to the user
    private String description;

    public String getDescription() {
        return description;
    }
}
