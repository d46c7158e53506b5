/*
 * Holds process-wide session and screen state for the app: login credentials used to build API
 * clients, the logged-in user and account, cached portfolio, orders, quotes, charts and news, and
 * UI positions that screens read back. createAPI copies the current tokenId, domain and uri into a
 * new client, so these must be set before it is called. Quote watching works through quoteMap:
 * addQuoteWatch seeds a placeholder and starts QuoteService, updateWatched replaces the
 * placeholder with data, and getWatchedQuote hides it. performLogout and setCurrentAccount reset
 * parts of this state, and only some accessors are synchronized.
 */
package com.briretix.mobile;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDex;

import com.briretix.api.AccountWatchlist;
import com.briretix.api.DataUseType;
import com.briretix.api.InternetType;
import com.briretix.api.News;
import com.briretix.api.NewsHeadLine;
import com.briretix.api.OptionChainDate;
import com.briretix.api.OrbisAPI;
import com.briretix.api.Order;
import com.briretix.api.Portfolio;
import com.briretix.api.Quote;
import com.briretix.api.QuoteSource;
import com.briretix.api.StockChart;
import com.briretix.api.User;
import com.briretix.api.UserAccount;
import com.briretix.mobile.option.OptionChainTagType;
import com.briretix.mobile.order.OrderListType;
import com.briretix.mobile.portfolio.PortfolioOrder;
import com.briretix.mobile.service.QuoteService;
import com.briretix.mobile.watchlist.WatchlistAnimationItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OrbisApp extends Application {

    /**
     * Placeholder for a symbol that is watched but has no quote yet. ConcurrentHashMap rejects
     * null values, so this one shared instance stands in and getWatchedQuote recognises it by
     * reference.
     */
    private static final Quote BLANK = new Quote();

    /**
     * Order lists keyed by list type, with at most one list per type. setOrderList replaces the
     * previous list, and both performLogout and setCurrentAccount empty the map.
     */
    @NonNull
    private Map<OrderListType, List<Order>> orders = new HashMap<>();
    /**
     * portfolio is cleared on logout and on account change, while prePortfolio is changed only
     * through its own setter and survives both.
     */
    private Portfolio portfolio, prePortfolio;
    private User user;
    /**
     * tokenId, domain and uri are copied into every client that createAPI builds, and
     * performLogout sets all three to null.
     */
    private String tokenId;
    private String domain;
    private String uri;
    private boolean passwordResetFlag;
    private boolean passwordForgotFlag;
    /**
     * quoteMap holds stock quotes by symbol and optionMap holds option quotes by symbol. Because
     * they are concurrent maps, they are read and written without taking the class lock.
     */
    @NonNull
    private Map<String, Quote> quoteMap = new ConcurrentHashMap<>(), optionMap = new ConcurrentHashMap<>();
    /**
     * Chart lists by key, handed out as the live map by getIntradayCharts so callers fill and read
     * it directly. Logout does not clear it.
     */
    @NonNull
    private Map<String, List<StockChart>> intradayCharts = new ConcurrentHashMap<>();
    /**
     * News by Long key, shared as a live map through getNewsCache. Logout does not clear it.
     */
    @NonNull
    private Map<Long, News> newsCache = new ConcurrentHashMap<>();
    /**
     * performLogout resets this to 0, and the class offers only a getter for it.
     */
    private int currentSummaryPage;
    private List<NewsHeadLine> currentResearchQuoteNews;
    private DataUseType dataUseType;
    private String currentResearchQuoteSymbol;
    private OptionChainDate optionChainDate;
    private boolean optionChainDisplayAllStatus = false;
    private OptionChainTagType optionChainTagType;
    private Date firstDate;
    private Order currentOrder;
    private AccountWatchlist accountWatchlist;
    /**
     * These boxed fields start as null, so callers must tell an unset value apart from false or 0.
     */
    private Integer accountWatchlistDefaultTag;
    private Boolean watchlistSheetCloseTag;
    private List<WatchlistAnimationItem> watchlistAnimationItemList;
    private Boolean firstTimeLoadWatchlist;
    private String firebaseToken;
    private int marketNewsListViewPosition;
    private String currentNewsSymbol;
    private FragmentType previousFragmentType;
    private int currMainOrderPage = 0;
    private PortfolioOrder portfolioOrder;
    private UserAccount currentAccount;
    private InternetType internetType;
    private QuoteSource quoteSource;
        /**
         * Fixed table from four-letter exchange codes to display names, filled once by an
         * anonymous HashMap initializer. Several codes share a name (XNAS, XNCM, XNGS and XNMS all
         * give NASDAQ), and get returns null for an unknown code.
         */
        private static final Map<String, String> iMic = new HashMap<String, String>() {{
        put("ORBS", "Orbis Index");
        put("ARCX", "NYSE Arca");
        put("BATS", "BATS Exchange");
        put("XASE", "AMEX");
        put("XNAS", "NASDAQ");
        put("XNCM", "NASDAQ");
        put("XNGS", "NASDAQ");
        put("XNMS", "NASDAQ");
        put("XNYS", "NYSE");
        put("OOTC", "OTC Other");
        put("XOTC", "OTC BB");
        put("OTCM", "OTC Market");
        put("XTSE", "Toronto Stock Exchange");
        put("XTSX", "TSX Venture");
        put("XCBO", "CBOE");
        put("XMCE", "Sociedad de Bolsas");
        put("XSTO", "Stockholm OMX");
        put("XSAT", "Aktietorget");
        put("FNSE", "First North Stockholm");
        put("XTAL", "NASDAQ");
        put("XRIS", "NASDAQ");
        put("FNLV", "First North Latvia");
        put("BAPX", "Baltpool");
        put("NASB", "NASDAQ");
        put("XLIT", "NASDAQ");
        put("FNLT", "First North Lithuania");
    }};

    @NonNull
    public OrbisAPI createAPI() {
        // This starts empty so the label simply omits the version if the package lookup fails.
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = " v" + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // Unlikely, ignoring this.
        } catch (Throwable ex) {
        }

        String android_id = null;
        try {
            // SERIAL is read by reflection, so if the field is missing or inaccessible the catch
            // below leaves android_id null and the label drops the parenthesised part.
            android_id = (String) Build.class.getField("SERIAL").get(null);
        } catch (Throwable ex2) {
        }

        // Each call builds a new client from the credentials held at that moment, so later setter
        // calls do not reach clients already returned. Example label: app name App, versionName
        // 2.0, model M and serial S give "App v2.0 via M (S)"; if both lookups fail it is "App via
        // M".
        final OrbisAPI api = new OrbisAPI();
        api.setTokenId(tokenId);
        api.setDomain(domain);
        api.setUri(uri);
        // Build the app identifier
        api.setApp(getString(R.string.app_name) + version + " via " + Build.MODEL + (android_id != null ? " (" + android_id + ")" : ""));
        return api;
    }

    /**
     * Clears only the two password flags. Credentials, user and caches stay, so isLoggedIn is
     * unchanged; performLogout is the full reset.
     */
    public void appLogout() {
        passwordResetFlag = false;
        passwordForgotFlag = false;
    }

    /**
     * Nulls the credentials and user, so isLoggedIn becomes false and createAPI then builds a
     * client with null tokenId, domain and uri. It also empties the portfolio, orders and screen
     * positions, but keeps watched quotes, charts, news cache, current account and
     * passwordResetFlag.
     */
    public void performLogout() {
        uri = null;
        tokenId = null;
        domain = null;
        user = null;
        portfolio = null;
        orders.clear();
        passwordForgotFlag = false;
        currentSummaryPage = 0;
        marketNewsListViewPosition = 0;
        previousFragmentType = null;
    }

    @Nullable
    public UserAccount getCurrentAccount() {
        return currentAccount;
    }

    /**
     * Switching account discards the cached portfolio and all order lists. Until new data is set,
     * getPortfolio returns null and getOrderList returns empty lists.
     */
    public synchronized void setCurrentAccount(UserAccount currentAccount) {
        this.currentAccount = currentAccount;
        portfolio = null;
        orders.clear();
    }

    /**
     * A type with no stored list yields an immutable empty list, so callers must not add to the
     * result. A stored list comes back as the same instance that was passed to setOrderList.
     */
    public synchronized List<Order> getOrderList(@NonNull OrderListType type) {
        final List<Order> list = this.orders.get(type);
        return list == null ? Collections.<Order>emptyList() : list;
    }

    /**
     * Replaces any list already held for this type. A null list is stored as is and read back as
     * empty by getOrderList.
     */
    public synchronized void setOrderList(@NonNull OrderListType type, List<Order> list) {
        this.orders.put(type, list);
    }

    /**
     * Synchronized like getPortfolio and setCurrentAccount, so a set cannot interleave with an
     * account switch that clears the portfolio.
     */
    public synchronized void setPortfolio(@Nullable Portfolio portfolio) {
        this.portfolio = portfolio;
    }

    @Nullable
    public synchronized Portfolio getPortfolio() {
        return portfolio;
    }

    @Nullable
    public User getCurrentUser() {
        return user;
    }

    public void setUser(@Nullable User user) {
        this.user = user;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setTokenId(@NonNull String tokenId) {
        this.tokenId = tokenId;
    }

    @NonNull
    public Map<String, String> getiMic() {
        return iMic;
    }

    /**
     * Login state depends only on user being non-null; the token fields play no part.
     */
    public boolean isLoggedIn() {
        return user != null;
    }

    public boolean isPasswordResetFlag() {
        return passwordResetFlag;
    }

    public void setPasswordResetFlag(boolean passwordResetFlag) {
        this.passwordResetFlag = passwordResetFlag;
    }

    public boolean isPasswordForgotFlag() {
        return passwordForgotFlag;
    }

    public void setPasswordForgotFlag(boolean passwordForgotFlag) {
        this.passwordForgotFlag = passwordForgotFlag;
    }

    public int getCurrentSummaryPage() {
        return currentSummaryPage;
    }

    public DataUseType getDataUseType() {
        return dataUseType;
    }

    public void setDataUseType(DataUseType dataUseType) {
        this.dataUseType = dataUseType;
    }

    public InternetType getInternetType() {
        return internetType;
    }

    public void setInternetType(InternetType internetType) {
        this.internetType = internetType;
    }

    /**
     * Returns a snapshot copy of the keys, so later map changes do not show in it and callers may
     * modify the list freely.
     */
    @NonNull
    public List<String> getWatchedOptionSymbols() {
        return new ArrayList<>(optionMap.keySet());
    }

    /**
     * Adds or replaces the option quote under its own symbol. This class has no way to remove an
     * option entry.
     */
    public void updateOptionWatched(@NonNull Quote quote) {
        optionMap.put(quote.getSymbol(), quote);
    }

    @NonNull
    public List<String> getWatchedSymbols() {
        return new ArrayList<>(quoteMap.keySet());
    }

    /**
     * Marks the symbol as watched with the BLANK placeholder, overwriting any quote already held
     * for it. It then starts QuoteService with the UPDATE_QUOTE action.
     */
    public void addQuoteWatch(@NonNull String symbol) {

        if (symbol != null && quoteMap != null) {
            quoteMap.put(symbol, BLANK);
            Intent intent = new Intent(this, QuoteService.class);
            intent.setAction(QuoteService.UPDATE_QUOTE);
            startService(intent);
        }
    }

    /**
     * Removing a symbol that is not watched does nothing.
     */
    public void removeQuoteWatch(@NonNull String symbol) {
        quoteMap.remove(symbol);
    }

    /**
     * The quote is keyed by its own symbol, so a quote for a symbol not yet watched adds that
     * symbol to getWatchedSymbols.
     */
    public void updateWatched(@NonNull Quote quote) {
        quoteMap.put(quote.getSymbol(), quote);
    }

    /**
     * Returns null both for an unwatched symbol and for one still holding BLANK. The == check
     * works because BLANK is the single shared instance.
     */
    @Nullable
    public Quote getWatchedQuote(@NonNull String symbol) {
        if (symbol != null && quoteMap != null) {
            final Quote quote = quoteMap.get(symbol);
            return quote == BLANK ? null : quote;
        } else {
            return null;
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    @NonNull
    public Map<String, List<StockChart>> getIntradayCharts() {
        return intradayCharts;
    }

    @NonNull
    public synchronized String getCurrentResearchQuoteSymbol() {
        return currentResearchQuoteSymbol;
    }

    public synchronized void setCurrentResearchQuoteSymbol(@NonNull String currentResearchQuoteSymbol) {
        this.currentResearchQuoteSymbol = currentResearchQuoteSymbol;
    }

    @Nullable
    public synchronized OptionChainDate getOptionChainDate() {
        return optionChainDate;
    }

    public synchronized void setOptionChainDate(@Nullable OptionChainDate optionChainDate) {
        this.optionChainDate = optionChainDate;
    }

    public boolean isOptionChainDisplayAllStatus() {
        return optionChainDisplayAllStatus;
    }

    public void setOptionChainDisplayAllStatus(boolean optionChainDisplayAllStatus) {
        this.optionChainDisplayAllStatus = optionChainDisplayAllStatus;
    }

    @NonNull
    public OptionChainTagType getOptionChainTagType() {
        return optionChainTagType;
    }

    public void setOptionChainTagType(@NonNull OptionChainTagType optionChainTagType) {
        this.optionChainTagType = optionChainTagType;
    }

    /**
     * MultiDex.install needs the attached base context, so it runs right after
     * super.attachBaseContext and before the app goes on to load classes.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Nullable
    public synchronized Date getFirstDate() {
        return firstDate;
    }

    public synchronized void setFirstDate(@Nullable Date firstDate) {
        this.firstDate = firstDate;
    }

    public synchronized Order getCurrentOrder() {
        return currentOrder;
    }

    public synchronized void setCurrentOrder(Order currentOrder) {
        this.currentOrder = currentOrder;
    }

    @Nullable
    public synchronized AccountWatchlist getAccountWatchlist() {
        return accountWatchlist;
    }

    public synchronized void setAccountWatchlist(@Nullable AccountWatchlist accountWatchlist) {
        this.accountWatchlist = accountWatchlist;
    }

    @Nullable
    public synchronized Integer getAccountWatchlistDefaultTag() {
        return accountWatchlistDefaultTag;
    }

    public synchronized void setAccountWatchlistDefaultTag(@Nullable Integer accountWatchlistDefaultTag) {
        this.accountWatchlistDefaultTag = accountWatchlistDefaultTag;
    }

    @Nullable
    public synchronized Boolean getWatchlistSheetCloseTag() {
        return watchlistSheetCloseTag;
    }

    public synchronized void setWatchlistSheetCloseTag(@Nullable Boolean watchlistSheetCloseTag) {
        this.watchlistSheetCloseTag = watchlistSheetCloseTag;
    }

    @Nullable
    public List<WatchlistAnimationItem> getWatchlistAnimationItemList() {
        return watchlistAnimationItemList;
    }

    public void setWatchlistAnimationItemList(@Nullable List<WatchlistAnimationItem> watchlistAnimationItemList) {
        this.watchlistAnimationItemList = watchlistAnimationItemList;
    }

    @Nullable
    public synchronized Boolean getFirstTimeLoadWatchlist() {
        return firstTimeLoadWatchlist;
    }

    public synchronized void setFirstTimeLoadWatchlist(@Nullable Boolean firstTimeLoadWatchlist) {
        this.firstTimeLoadWatchlist = firstTimeLoadWatchlist;
    }

    /**
     * Returns the live map, not a copy.
     */
    @NonNull
    public Map<Long, News> getNewsCache() {
        return newsCache;
    }

    @Nullable
    public synchronized List<NewsHeadLine> getCurrentResearchQuoteNews() {
        return currentResearchQuoteNews;
    }

    public synchronized void setCurrentResearchQuoteNews(List<NewsHeadLine> newsList) {
        this.currentResearchQuoteNews = newsList;
    }

    @Nullable
    public synchronized String getFirebaseToken() {
        return firebaseToken;
    }

    public synchronized void setFirebaseToken(@Nullable String firebaseToken) {
        this.firebaseToken = firebaseToken;
    }

    public int getMarketNewsListViewPosition() {
        return marketNewsListViewPosition;
    }

    public void setMarketNewsListViewPosition(int marketNewsListViewPosition) {
        this.marketNewsListViewPosition = marketNewsListViewPosition;
    }

    @Nullable
    public FragmentType getPreviousFragmentType() {
        return previousFragmentType;
    }

    public void setPreviousFragmentType(@Nullable FragmentType previousFragmentType) {
        this.previousFragmentType = previousFragmentType;
    }

    public String getCurrentNewsSymbol() {
        return currentNewsSymbol;
    }

    public void setCurrentNewsSymbol(String currentNewsSymbol) {
        this.currentNewsSymbol = currentNewsSymbol;
    }

    public int getCurrMainOrderPage() {
        return currMainOrderPage;
    }

    public void setCurrMainOrderPage(int currMainOrderPage) {
        this.currMainOrderPage = currMainOrderPage;
    }

    public Portfolio getPrePortfolio() {
        return prePortfolio;
    }

    public void setPrePortfolio(Portfolio prePortfolio) {
        this.prePortfolio = prePortfolio;
    }

    public PortfolioOrder getPortfolioOrder() {
        return this.portfolioOrder;
    }

    public void setPortfolioOrder(PortfolioOrder portfolioOrder) {
        this.portfolioOrder = portfolioOrder;
    }

    /**
     * Starts as null; QuoteInfoMessage returns empty strings for a null source.
     */
    public QuoteSource getQuoteSource() {
        return quoteSource;
    }

    public void setQuoteSource(QuoteSource quoteSource) {
        this.quoteSource = quoteSource;
    }
}
