package com.briretix.mobile.quote;

import com.briretix.api.NewsHeadLine;
import com.briretix.mobile.summary.MarketNewsAdapter;

import java.util.List;

/**
 * Shows the symbol's news headlines with their relative creation time, in the rows of the market
 * news list. The list is held by reference, so the caller's changes show after a notify.
 */
public class QuoteNewsAdapter extends MarketNewsAdapter {

    /**
     * constructor
     *
     * @param newsHeadLineList news headline list
     */
    QuoteNewsAdapter(List<NewsHeadLine> newsHeadLineList) {
        super(newsHeadLineList);
    }
}
