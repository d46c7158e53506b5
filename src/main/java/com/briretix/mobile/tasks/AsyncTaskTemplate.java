/*
 * Runs one API request off the UI thread for a fragment. onPreExecute calls preProcess, and
 * doInBackground finds the fragment's activity and OrbisApp, builds a fresh OrbisAPI and passes
 * the execute arguments to process. onPostExecute then hands the result, k, the fragment and any
 * caught error to processResult. A missing fragment, activity or app, or an exception from
 * process, gives a null result.
 */
package com.briretix.mobile.tasks;

import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.briretix.api.OrbisAPI;
import com.briretix.mobile.OrbisApp;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;

/**
 * Abstract class to centrally manage data processing by background thread activities
 */
public abstract class AsyncTaskTemplate<T, K> extends AsyncTask<String, Void, T> {
    private K k;

    /**
     * Set only in doInBackground, when process throws while the activity still exists, and read by
     * onPostExecute. So processResult sees a null error when the activity was gone, even though
     * the request failed.
     */
    private Throwable err;

    private Fragment fragment;

    // set variables
    AsyncTaskTemplate(Fragment fragment, K k) {
        this.fragment = fragment;
        this.k = k;
    }

    public abstract void preProcess();

    public abstract T process(OrbisApp orbisApp, OrbisAPI orbisAPI, String... params) throws JSONException, ParseException, IOException;

    public abstract void processResult(T result, K k, Fragment fragment, Throwable err);

    /**
     * A string resource id used only to log the failure; a bad id is caught as
     * Resources.NotFoundException rather than ending the task.
     */
    public abstract int getErrorMessage();

    @Override
    protected void onPreExecute() {
        preProcess();
    }

    @Override
    protected T doInBackground(String... params) {
        try {
            if (fragment == null) {
                return null;
            }

            Activity activity = fragment.getActivity();
            if (activity == null) {
                return null;
            }

            OrbisApp orbisApp = (OrbisApp) activity.getApplication();
            if (orbisApp == null) {
                return null;
            }

            // create a separate orbis api instance for this task
            OrbisAPI orbisAPI = orbisApp.createAPI();

            return process(orbisApp, orbisAPI, params);
        } catch (IOException | JSONException | ParseException e) {
            Log.e(getClass().getSimpleName(), "Couldn't process the request", e);
            Activity activity = fragment.getActivity();
            if (activity != null) {
                err = e;
                try {
                    Log.d(getClass().getSimpleName(), activity.getString(getErrorMessage()), e);
                } catch (Resources.NotFoundException ex) {
                    Log.d(getClass().getSimpleName(), "Error Message Resources Exception", ex);

                }
            }
            return null;
        }
    }

    @Override
    protected void onPostExecute(T result) {
        processResult(result, k, fragment, err);
    }
}
