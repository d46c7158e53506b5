package com.briretix.api;

import java.util.Date;

// used whenever you need to retrieve a list of news HeadLines
public class NewsHeadLine {
    // represents the internal identifier of the news object
    private long newsId;

    // represents the news provider
    private String provider;

    // the headline/title of the news object
    private String headLine;

    // the datetime stamp indicating when the news headLine was created
    private Date createdOn;

    // the body of the news object
    private String newsBody;

    // represents the url of the original news
    private String newsUrl;

    // determines whether the news only links to the original article at newsUrl
    private boolean linkOnly;

    public long getNewsId() {
        return newsId;
    }

    /**
     * Id, head line, creation date and body have package-private setters; provider, url and the
     * link flag are public.
     */
    void setNewsId(long newsId) {
        this.newsId = newsId;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getHeadLine() {
        return headLine;
    }

    void setHeadLine(String headLine) {
        this.headLine = headLine;
    }

    /**
     * Returns the stored Date object, so changing it alters this head line.
     */
    public Date getCreatedOn() {
        return createdOn;
    }

    void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public String getNewsBody() {
        return newsBody;
    }

    void setNewsBody(String newsBody) {
        this.newsBody = newsBody;
    }

    /**
     * Defaults to false when never set.
     */
    public boolean isLinkOnly() {
        return linkOnly;
    }

    public void setLinkOnly(boolean linkOnly) {
        this.linkOnly = linkOnly;
    }

    public String getNewsUrl() {
        return newsUrl;
    }

    public void setNewsUrl(String newsUrl) {
        this.newsUrl = newsUrl;
    }
}
