/*
 * Fetches the market news headlines in the background. On success it replaces the contents of the
 * caller's headline list and tells the caller's adapter to redraw; on an error or a null result it
 * shows a toast and leaves the list as it was.
 */
package com.briretix.mobile.tasks;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.briretix.api.NewsHeadLine;
import com.briretix.api.OrbisAPI;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.summary.MarketNewsAdapter;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

import org.json.JSONException;

/**
 * Task to obtain latest news headlines and refresh the appropriate data sets
 */
public class GetNews extends AsyncTaskTemplate<List<NewsHeadLine>, Void> {
    /**
     * Shared with the caller and its adapter; this task refills it in place rather than replacing
     * it, so the adapter keeps pointing at the same list.
     */
    private List<NewsHeadLine> newsHeadLineList;
    private MarketNewsAdapter marketNewsAdapter;

    // set variables
    public GetNews(Fragment fragment, List<NewsHeadLine> newsHeadLineList, MarketNewsAdapter marketNewsAdapter) {
        super(fragment, null);
        this.newsHeadLineList = newsHeadLineList;
        this.marketNewsAdapter = marketNewsAdapter;
    }

    @Override
    public void preProcess() {
    }

    @Override
    public List<NewsHeadLine> process(OrbisApp orbisApp, OrbisAPI orbisAPI, String... params) throws JSONException, ParseException, IOException {
        return orbisAPI.getMarketNews();
    }

    @Override
    public void processResult(List<NewsHeadLine> newsHeadLinesResult, Void unused, Fragment fragment, Throwable err) {
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        OrbisApp orbisApp = (OrbisApp) activity.getApplication();
        if (orbisApp == null) {
            return;
        }

        if (err == null && newsHeadLinesResult != null) {
            // Clearing before addAll makes this a full replacement, so an empty result empties the
            // list.
            newsHeadLineList.clear();
            newsHeadLineList.addAll(newsHeadLinesResult);
            // Runs in onPostExecute on the UI thread, which is where the adapter must be notified.
            marketNewsAdapter.notifyDataSetChanged();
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
