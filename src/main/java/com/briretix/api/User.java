package com.briretix.api;

import com.briretix.mobile.aggreements.Agreement;
import com.briretix.mobile.order.OrderItem;

import java.io.Serializable;
import java.util.List;

/**
 * Representation of an authenticated user.
 */
public class User implements Serializable {

    private String username;
    private String email;
    private QuoteType quoteType;
    private List<UserAccount> accounts;
    private List<OrderItem> todayOrders;
    private List<OrderItem> latestOrders;
    private List<OrderItem> executedOrders;
    private List<OrderItem> openOrders;
    private boolean optionTrading;
    private boolean allowSpreads;
    private boolean allowBuywrites;
    private boolean allowOptionRolling;
    private List<Agreement> agreements;
    private int optionStragyCount;

    public User() {
    }

    /**
     * Clears only the cached order lists. Accounts, username, email and permissions stay set, and
     * the order getters return null afterwards.
     */
    public void performLogout() {
        todayOrders = null;
        latestOrders = null;
        executedOrders = null;
        openOrders = null;
    }

    /**
     * The first account flagged preferred wins. Without one, the first account is returned.
     * Accounts must be set and non-empty, otherwise the loop or get(0) throws.
     */
    public UserAccount getPreferredAccount() {
        for (UserAccount account : accounts) {
            if (account.isPreferred()) {
                return account;
            }
        }
        return accounts.get(0);
    }

    public QuoteType getQuoteType() {
        return quoteType;
    }

    public void setQuoteType(QuoteType quoteType) {
        this.quoteType = quoteType;
    }

    /**
     * The string must equal a constant name exactly, for example "REALTIME_SNAPSHOT". An
     * unrecognized name falls back to DELAYED. Null is not caught, because valueOf throws
     * NullPointerException for it.
     */
    public void setQuoteType(String s) {
        try {
            setQuoteType(QuoteType.valueOf(s));
        } catch (IllegalArgumentException iae) {
            setQuoteType(QuoteType.DELAYED);
        }
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @param accounts the accounts to set
     */
    public void setAccounts(List<UserAccount> accounts) {
        this.accounts = accounts;
    }

    /**
     * @return the accounts
     */
    public List<UserAccount> getAccounts() {
        return accounts;
    }

    /**
     * @return the todayOrders
     */
    public List<OrderItem> getTodayOrders() {
        return todayOrders;
    }

    /**
     * @param todayOrders the todayOrders to set
     */
    public void setTodayOrders(List<OrderItem> todayOrders) {
        this.todayOrders = todayOrders;
    }

    /**
     * @return the latestOrders
     */
    public List<OrderItem> getLatestOrders() {
        return latestOrders;
    }

    /**
     * @param latestOrders the latestOrders to set
     */
    public void setLatestOrders(List<OrderItem> latestOrders) {
        this.latestOrders = latestOrders;
    }

    /**
     * @return the executedOrders
     */
    public List<OrderItem> getExecutedOrders() {
        return executedOrders;
    }

    /**
     * @param executedOrders the executedOrders to set
     */
    public void setExecutedOrders(List<OrderItem> executedOrders) {
        this.executedOrders = executedOrders;
    }

    /**
     * @return the openOrders
     */
    public List<OrderItem> getOpenOrders() {
        return openOrders;
    }

    /**
     * @param openOrders the openOrders to set
     */
    public void setOpenOrders(List<OrderItem> openOrders) {
        this.openOrders = openOrders;
    }

    /**
     * Checks for Option Trading availability
     * 
     * @return
     */
    public boolean isOptionTrading() {
        return optionTrading;
    }

    /**
     * Sets the optionTrading variable
     * 
     * @param optionTrading
     */
    public void setOptionTrading(boolean optionTrading) {
        this.optionTrading = optionTrading;
    }

    /**
     * Checks for Spreads availability
     * 
     * @return
     */
    public boolean isAllowSpreads() {
        return allowSpreads;
    }

    /**
     * sets the Spreads availability
     * 
     * @param allowSpreads
     */
    public void setAllowSpreads(boolean allowSpreads) {
        this.allowSpreads = allowSpreads;
    }

    /**
     * Checks for buyWrites availability
     * 
     * @return
     */
    public boolean isAllowBuywrites() {
        return allowBuywrites;
    }

    /**
     * sets the buywrites availability
     * 
     * @param allowBuywrites
     */
    public void setAllowBuywrites(boolean allowBuywrites) {
        this.allowBuywrites = allowBuywrites;
    }

    /**
     * Checks for OptionRolling availability
     * 
     * @return
     */
    public boolean isAllowOptionRolling() {
        return allowOptionRolling;
    }

    /**
     * sets the optionRolling availability
     * 
     * @param allowOptionRolling
     */
    public void setAllowOptionRolling(boolean allowOptionRolling) {
        this.allowOptionRolling = allowOptionRolling;
    }

    /**
     * Returns the number of option strategies available to the user: one base
     * strategy plus one for each allowed option rolling, buywrites and spreads.
     * 
     * @return
     */
    public int getOptionStragyCount() {
        // Computed from the three permission flags on each call, and independent of optionTrading.
        // For example, rolling and spreads allowed with buywrites not allowed gives 3. All three
        // allowed gives the maximum of 4.
        int count = 1;
        if (allowOptionRolling) {
            count++;
        }
        if (allowBuywrites) {
            count++;
        }
        if (allowSpreads) {
            count++;
        }
        return count;
    }

    public List<Agreement> getAgreements() {
        return agreements;
    }

    public void setAgreements(List<Agreement> agreements) {
        this.agreements = agreements;
    }
}
