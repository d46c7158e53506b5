package com.briretix.mobile.option;

import com.briretix.api.Quote;

import java.io.Serializable;

/**
 * This is Option Chain List Page's List View Item
 */

public class OptionChainListViewItem implements Serializable {

    // call option quote
    private Quote callOption;

    // put option quote
    private Quote putOption;

    // current quote
    private Quote currentQuote;

    // store the call, put and current quotes
    public OptionChainListViewItem(Quote theCallOption, Quote thePutOption, Quote theCurrentQuote) {
        // All three quotes are stored as given, without null checks, so any getter may return
        // null.
        this.callOption = theCallOption;
        this.putOption = thePutOption;
        this.currentQuote = theCurrentQuote;
    }
    Quote getCallOption() {
        return callOption;
    }
    Quote getPutOption() {
        return putOption;
    }
    Quote getCurrentQuote() {
        return currentQuote;
    }
}
