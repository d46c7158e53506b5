package com.briretix.api;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;

/**
 * Represents the quote of an equity or an option. OrbisAPI fills it from the quote replies, and Gson
 * fills it by field name from the multileg replies, so the field names are the JSON keys.
 */
public class Quote implements Serializable {
    // represents the symbol of the instrument
    private String symbol;

    // represents the company name
    private String companyName;

    // represents the ISIN
    private String isin;

    // represents the CUSIP
    private String cusip;

    // represents the country
    private String country;

    // represents the last price
    private double lastPrice;

    // represents the change since yesterday's close
    private double change;

    // represents the change in percent
    private double changePercent;

    // represents the volume of the day
    private long volume;

    // represents the number of decimals of the prices
    private int precision;

    // represents the bid price
    private double bid;

    // represents the bid size
    private int bidSize;

    // represents the ask size
    private int askSize;

    // represents the ask price
    private double ask;

    // represents yesterday's closing price
    private double yesterdayClose;

    // represents the opening price
    private double openingPrice;

    // represents the high of the day
    private double dayHigh;

    // represents the low of the day
    private double dayLow;

    // represents the average volume of the last 30 days
    private long averageVolume30;

    // represents the market capitalisation
    private double marketCap;

    // represents put or call, for an option
    private PutOrCall putOrCall;

    // represents the underlying symbol, for an option
    private String underlyingSymbol;

    // represents the strike price, for an option
    private double strikePrice;

    // represents the market identifier code
    private String mic;

    // represents the low of the last 52 weeks
    private double low52week;

    // represents the high of the last 52 weeks
    private double high52week;

    // represents the price earning ratio
    private double priceEarningRatio;

    // represents the earnings per share of the trailing 12 months
    private double trailing12MonthsEps;

    // represents whether the instrument is an option
    private boolean option;

    // represents whether the symbol was not found
    private boolean notFound;

    // represents the open interest, for an option
    private double openInterest;

    // represents the contract size, for an option
    private long contractSize;

    // represents whether the stock is the broker's own
    private boolean ownStock;

    // represents the market of the symbol; null when it cannot be traded
    private SymbolMarket symbolMarket;

    // represents the root symbol, for an option
    private String rootSymbol;

    // represents the source of the quote data
    private QuoteSource source;

    // represents whether the instrument is a crypto currency
    private boolean crypto;

    // represents the market region of the bid
    private MarketRegion bidRegion;

    // represents the market region of the ask
    private MarketRegion askRegion;

    // represents the market region of the last trade
    private MarketRegion tradeRegion;

    // represents the regional market code of the bid
    private RegionalMarketCode bidRegionCode;

    // represents the regional market code of the ask
    private RegionalMarketCode askRegionCode;

    // represents the regional market code of the last trade
    private RegionalMarketCode tradeRegionCode;

    // represents the expiration date, for an option
    private Date expirationDate;

    // represents the shortability of the instrument
    private QuoteShortabilityInfo quoteShortabilityInfo;

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setIsin(String isin) {
        this.isin = isin;
    }

    public void setCusip(String cusip) {
        this.cusip = cusip;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public double getLastPrice() {
        return lastPrice;
    }

    public void setLastPrice(double lastPrice) {
        this.lastPrice = lastPrice;
    }

    public double getChange() {
        return change;
    }

    public void setChange(double change) {
        this.change = change;
    }

    public double getChangePercent() {
        return changePercent;
    }

    public void setChangePercent(double changePercent) {
        this.changePercent = changePercent;
    }

    public long getVolume() {
        return volume;
    }

    public void setVolume(long volume) {
        this.volume = volume;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public double getBid() {
        return bid;
    }

    public void setBid(double bid) {
        this.bid = bid;
    }

    public int getBidSize() {
        return bidSize;
    }

    public void setBidSize(int bidSize) {
        this.bidSize = bidSize;
    }

    public int getAskSize() {
        return askSize;
    }

    public void setAskSize(int askSize) {
        this.askSize = askSize;
    }

    public double getAsk() {
        return ask;
    }

    public void setAsk(double ask) {
        this.ask = ask;
    }

    public double getYesterdayClose() {
        return yesterdayClose;
    }

    public void setYesterdayClose(double yesterdayClose) {
        this.yesterdayClose = yesterdayClose;
    }

    public double getOpeningPrice() {
        return openingPrice;
    }

    public void setOpeningPrice(double openingPrice) {
        this.openingPrice = openingPrice;
    }

    public double getDayHigh() {
        return dayHigh;
    }

    public void setDayHigh(double dayHigh) {
        this.dayHigh = dayHigh;
    }

    public double getDayLow() {
        return dayLow;
    }

    public void setDayLow(double dayLow) {
        this.dayLow = dayLow;
    }

    public long getAverageVolume30() {
        return averageVolume30;
    }

    public void setAverageVolume30(long averageVolume30) {
        this.averageVolume30 = averageVolume30;
    }

    public void setMarketCap(double marketCap) {
        this.marketCap = marketCap;
    }

    public PutOrCall getPutOrCall() {
        return putOrCall;
    }

    public void setPutOrCall(PutOrCall putOrCall) {
        this.putOrCall = putOrCall;
    }

    public String getUnderlyingSymbol() {
        return underlyingSymbol;
    }

    public void setUnderlyingSymbol(String underlyingSymbol) {
        this.underlyingSymbol = underlyingSymbol;
    }

    public double getStrikePrice() {
        return strikePrice;
    }

    public void setStrikePrice(double strikePrice) {
        this.strikePrice = strikePrice;
    }

    public String getMic() {
        return mic;
    }

    public void setMic(String mic) {
        this.mic = mic;
    }

    public double getLow52week() {
        return low52week;
    }

    public void setLow52week(double low52week) {
        this.low52week = low52week;
    }

    public double getHigh52week() {
        return high52week;
    }

    public void setHigh52week(double high52week) {
        this.high52week = high52week;
    }

    public double getPriceEarningRatio() {
        return priceEarningRatio;
    }

    public void setPriceEarningRatio(double priceEarningRatio) {
        this.priceEarningRatio = priceEarningRatio;
    }

    public double getTrailing12MonthsEps() {
        return trailing12MonthsEps;
    }

    public void setTrailing12MonthsEps(double trailing12MonthsEps) {
        this.trailing12MonthsEps = trailing12MonthsEps;
    }

    public boolean isOption() {
        return option;
    }

    public void setOption(boolean option) {
        this.option = option;
    }

    public boolean isNotFound() {
        return notFound;
    }

    public void setNotFound(boolean notFound) {
        this.notFound = notFound;
    }

    public double getOpenInterest() {
        return openInterest;
    }

    public void setOpenInterest(double openInterest) {
        this.openInterest = openInterest;
    }

    public void setContractSize(long contractSize) {
        this.contractSize = contractSize;
    }

    public void setOwnStock(boolean ownStock) {
        this.ownStock = ownStock;
    }

    public SymbolMarket getSymbolMarket() {
        return symbolMarket;
    }

    public void setSymbolMarket(SymbolMarket symbolMarket) {
        this.symbolMarket = symbolMarket;
    }

    public String getRootSymbol() {
        return rootSymbol;
    }

    public void setRootSymbol(String rootSymbol) {
        this.rootSymbol = rootSymbol;
    }

    public QuoteSource getQuoteSource() {
        return source;
    }

    public void setQuoteSource(QuoteSource source) {
        this.source = source;
    }

    public boolean isCrypto() {
        return crypto;
    }

    public void setCrypto(boolean crypto) {
        this.crypto = crypto;
    }

    public MarketRegion getBidRegion() {
        return bidRegion;
    }

    public MarketRegion getAskRegion() {
        return askRegion;
    }

    public MarketRegion getTradeRegion() {
        return tradeRegion;
    }

    public RegionalMarketCode getBidRegionCode() {
        return bidRegionCode;
    }

    public void setBidRegionCode(RegionalMarketCode bidRegionCode) {
        this.bidRegionCode = bidRegionCode;
    }

    public RegionalMarketCode getAskRegionCode() {
        return askRegionCode;
    }

    public void setAskRegionCode(RegionalMarketCode askRegionCode) {
        this.askRegionCode = askRegionCode;
    }

    public RegionalMarketCode getTradeRegionCode() {
        return tradeRegionCode;
    }

    public void setTradeRegionCode(RegionalMarketCode tradeRegionCode) {
        this.tradeRegionCode = tradeRegionCode;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public QuoteShortabilityInfo getQuoteShortabilityInfo() {
        return quoteShortabilityInfo;
    }

    public void setQuoteShortabilityInfo(QuoteShortabilityInfo quoteShortabilityInfo) {
        this.quoteShortabilityInfo = quoteShortabilityInfo;
    }

    public static class Comparators {
        // sorts quotes by strike price, lowest first
        public static final Comparator<Quote> strikePriceComparator = new Comparator<Quote>() {
            @Override
            public int compare(Quote q1, Quote q2) {
                return Double.compare(q1.getStrikePrice(), q2.getStrikePrice());
            }
        };
    }
}
