package com.briretix.mobile.tasks;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.briretix.api.News;
import com.briretix.api.OrbisAPI;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.summary.MarketNewsFragment;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Task to obtain general market news information
 */
public class GetMarketNewsHeadline extends AsyncTaskTemplate<News, List<String>> {
    /**
     * News item to fetch. The symbol list given to super comes back as processResult's list.
     */
    private long newsId;

    // set variables
    public GetMarketNewsHeadline(Fragment fragment, List<String> symbolList, long newsId) {
        super(fragment, symbolList);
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
    public void processResult(News news, List<String> symbolList, Fragment fragment, Throwable err) {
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
            // Keeps the cache at five: with five entries one is removed before the put, leaving
            // five again. Which key goes depends on the map's iteration order, and re-fetching a
            // cached id still drops one entry.
            if (newsCache.size() >= 5) {
                newsCache.remove(newsCache.keySet().iterator().next());
            }
            newsCache.put(news.getNewsId(), news);

            // setup the dialog to show the news
            MarketNewsFragment fragment1 = (MarketNewsFragment) fragment;
            fragment1.setMarketNewsDialog(news);

            // replace the symbol list with the symbols related to this news
            List<String> newsSymbolList = news.getSymbolList();
            // The caller's list is changed in place, not replaced. A null or empty news symbol
            // list leaves it empty. It must be filled before getRelatedQuotes runs.
            symbolList.clear();
            if (newsSymbolList != null && newsSymbolList.size() > 0) {
                symbolList.addAll(newsSymbolList);
            }

            // load the quotes for the related symbols
            fragment1.getRelatedQuotes();
        } else {
            // if the get news headline throws an error
            Toast.makeText(activity, activity.getString(R.string.summary_get_news_headline_error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getErrorMessage() {
        return R.string.summary_get_news_headline_error;
    }
}
