/*
 * Sends a Firebase token to the server in the background, then records it in the OrbisApp and in
 * private shared preferences. doInBackground returns whether the server accepted it. onPostExecute
 * logs a warning when it did not, and goes on to store the token in both cases.
 */
package com.briretix.mobile.tasks;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.briretix.api.OrbisAPI;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.service.NotificationFirebaseInstanceIdService;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Creates a client to send firebase instance id token.
 */
public class RegisterFirebaseToken extends AsyncTask<Void, Void, Boolean> {
    private WeakReference<Activity> activityWeakReference;
    private String token;

    public RegisterFirebaseToken(WeakReference<Activity> activityWeakReference, String token) {
        this.activityWeakReference = activityWeakReference;
        this.token = token;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // A null or empty token short-circuits to false with no network call.
        if (token == null || token.isEmpty()) return false;
        try {
            Activity activity = activityWeakReference.get();
            if (activity == null) return false;
            OrbisApp app = (OrbisApp) activity.getApplication();
            if (app == null) return false;
            OrbisAPI api = app.createAPI();
            return api.sendToken(token);
        } catch (IOException e) {
            Log.e(this.getClass().getSimpleName(), "Couldn't send the token.", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A failed send only produces a warning, and the storing steps below still run.
        if (success == null || !success) {
            Log.w(this.getClass().getSimpleName(), "Server rejected regestration");
        }
        Activity activity = activityWeakReference.get();
        if (activity == null) return;
        OrbisApp app = (OrbisApp) activity.getApplication();
        if (app == null) return;
        app.setFirebaseToken(token);
        // The preferences file and the key inside it share the TOKEN name.
        SharedPreferences preferences = activity.getSharedPreferences(
                NotificationFirebaseInstanceIdService.TOKEN, activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // clear() wipes every key in this file first, so the token is its only entry after
        // apply(), which writes asynchronously.
        editor.clear();
        editor.putString(NotificationFirebaseInstanceIdService.TOKEN, token);
        editor.apply();
    }
}
