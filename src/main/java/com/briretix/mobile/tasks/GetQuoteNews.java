package com.briretix.mobile.tasks;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.briretix.api.NewsHeadLine;
import com.briretix.api.OrbisAPI;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.quote.QuoteFragment;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

import org.json.JSONException;

/**
 * Task to obtain news quote headline information
 */
public class GetQuoteNews extends AsyncTaskTemplate<List<NewsHeadLine>, Void> {
    // set variables
    public GetQuoteNews(Fragment fragment) {
        super(fragment, null);
    }

    @Override
    public void preProcess() {
    }

    @Override
    public List<NewsHeadLine> process(OrbisApp orbisApp, OrbisAPI orbisAPI, String... params) throws JSONException, ParseException, IOException {
        // returns a list of news headlines for the current quote
        return orbisAPI.getNewsHeadLine(params[0]);
    }

    /**
     * There is no success check: a null list is stored too, and the broadcast is sent either way,
     * so receivers must cope with null news.
     */
    @Override
    public void processResult(List<NewsHeadLine> newsHeadLineList, Void unused, Fragment fragment, Throwable err) {
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        OrbisApp orbisApp = (OrbisApp) activity.getApplication();
        if (orbisApp == null) {
            return;
        }

        // set the value of current research quote news in orbis app
        orbisApp.setCurrentResearchQuoteNews(newsHeadLineList);

        // broadcast QUOTE_NEWS_UPDATE filter so that receiver can recognize and update quote
        Intent intent = new Intent();
        // The intent names no component, so any receiver registered for this action gets it.
        intent.setAction(QuoteFragment.QUOTE_NEWS_UPDATE);
        activity.sendBroadcast(intent);
    }

    @Override
    public int getErrorMessage() {
        // No message resource is given. The base class catches the failed lookup and only logs it.
        return 0;
    }
}
