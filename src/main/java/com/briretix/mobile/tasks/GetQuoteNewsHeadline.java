/*
 * Fetches a single news item by id, caches it in OrbisApp's shared news map and asks the calling
 * QuoteNewsFragment to show it in a dialog. A failure or a null item shows a toast instead.
 */
package com.briretix.mobile.tasks;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.briretix.api.News;
import com.briretix.api.OrbisAPI;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.quote.QuoteNewsFragment;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import org.json.JSONException;

/**
 * Task to obtain news headline information
 */
public class GetQuoteNewsHeadline extends AsyncTaskTemplate<News, Void> {
    private long newsId;

    // set variables
    public GetQuoteNewsHeadline(Fragment fragment, long newsId) {
        super(fragment, null);
        this.newsId = newsId;
    }

    @Override
    public void preProcess() {
    }

    @Override
    public News process(OrbisApp orbisApp, OrbisAPI orbisAPI, String... params) throws JSONException, ParseException, IOException {
        return orbisAPI.getNews(newsId);
    }

    @Override
    public void processResult(News news, Void unused, Fragment fragment, Throwable err) {
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        OrbisApp orbisApp = (OrbisApp) activity.getApplication();
        if (orbisApp == null) {
            return;
        }

        if (err == null && news != null) {
            // drop one cached entry once the cache holds five, then cache this news
            Map<Long, News> newsCache = orbisApp.getNewsCache();
            // Once the cache holds five or more entries, one key is removed before the put, so
            // adding a sixth id leaves five. If the id is already cached and another key is
            // removed, the put only replaces, leaving four.
            if (newsCache.size() >= 5) {
                // Which entry goes is whatever the map's key iterator yields first, so the order
                // depends on the Map implementation OrbisApp returns.
                newsCache.remove(newsCache.keySet().iterator().next());
            }
            newsCache.put(news.getNewsId(), news);


            // create a dialog to show the news
            QuoteNewsFragment newsFragment = (QuoteNewsFragment) fragment;
            // The cast above assumes the task was created with a QuoteNewsFragment; any other
            // fragment throws ClassCastException on the UI thread.
            newsFragment.setQuoteNewsDialog(news);
        } else {
            // if the get news headline throws an error
            Toast.makeText(activity, activity.getString(R.string.quote_get_news_headline_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getErrorMessage() {
        return R.string.quote_get_news_headline_error;
    }
}
