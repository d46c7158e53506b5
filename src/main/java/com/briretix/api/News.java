package com.briretix.api;

import java.util.List;

// represents a stock news object
public class News {
    // represents the internal identifier of the news object
    private long newsId;

    // represents the news provider
    private String provider;

    // the headline/title of the news object
    private String headLine;

    // the body of the news object
    private String newsBody;

    // the list of symbols this news object relates to
    private List<String> symbolList;

    public long getNewsId() {
        return newsId;
    }

    /**
     * Package-private, like the head line and body setters, so only code in com.briretix.api can fill
     * these fields.
     */
    void setNewsId(long newsId) {
        this.newsId = newsId;
    }

    public String getHeadLine() {
        return headLine;
    }

    void setHeadLine(String headLine) {
        this.headLine = headLine;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getNewsBody() {
        return newsBody;
    }

    void setNewsBody(String newsBody) {
        this.newsBody = newsBody;
    }

    /**
     * Returns the stored list itself; it is null until set.
     */
    public List<String> getSymbolList() {
        return symbolList;
    }

    public void setSymbolList(List<String> symbolList) {
        this.symbolList = symbolList;
    }
}
