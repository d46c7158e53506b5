/*
 * Looks up quotes matching a symbol on the server and passes the list to an AsyncTaskResponse
 * callback. doInBackground gets the OrbisApp from a weakly held activity, builds an API client and
 * searches. onPostExecute forwards whatever came back, null included.
 */
package com.briretix.mobile.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.briretix.api.OrbisAPI;
import com.briretix.api.Quote;
import com.briretix.mobile.OrbisApp;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Query search result from server
 */
public class QuoteSearch extends AsyncTask<Void, Void, List<Quote>> {
    private String symbol;
    private WeakReference<Activity> activityWeakReference;
    /**
     * Starts true, and cancel() clears it so that a search not yet begun is skipped.
     */
    private AtomicBoolean running = new AtomicBoolean(true);
    private AsyncTaskResponse<List<Quote>> asyncTaskResponse;

    public QuoteSearch(WeakReference<Activity> activityWeakReference, String symbol, AsyncTaskResponse<List<Quote>> asyncTaskResponse) {
        this.activityWeakReference = activityWeakReference;
        this.symbol = symbol;
        this.asyncTaskResponse = asyncTaskResponse;
    }

    @Override
    protected List<Quote> doInBackground(Void... voids) {
        List<Quote> results = null;
        try {
            Activity activity = activityWeakReference.get();
            // Returns null, not an empty list, when the activity is gone, so the callback must
            // handle null.
            if (activity == null) return null;
            OrbisApp app = (OrbisApp) activity.getApplication();
            if (app == null) return null;
            OrbisAPI api = app.createAPI();
            // The flag is checked once, just before the call, so a search already in flight is not
            // stopped.
            if (running.get()) results = api.search(symbol);
        } catch (Throwable e) {
            Log.e(this.getClass().getSimpleName(), "Couldn't get any quotes", e);
        }
        return results;
    }

    @Override
    protected void onPostExecute(List<Quote> responseList) {
        asyncTaskResponse.processFinish(responseList);
    }

    /**
     * Separate from AsyncTask.cancel(boolean), this only clears the flag, so onPostExecute still
     * runs and calls the callback.
     */
    public void cancel() {
        running.set(false);
    }
}
