/*
 * Lists the app's screen kinds; OrbisApp keeps one of these as previousFragmentType.
 */
package com.briretix.mobile;

public enum FragmentType {
    SUMMARY,
    RESEARCH,
    TRADE,
    PORTFOLIO,
    ORDERS,
    WATCHLIST,
    MARKET_NEWS,
    QUOTE_NEWS,
    ContactUs,
    PORTFOLIO_DIRECT,
    WATCHLIST_DIRECT,
    ORDER_DIRECT
}
