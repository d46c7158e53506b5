/*
 * Background service that refreshes quotes for the app's watched stock symbols and watched option
 * symbols, storing each returned quote on the OrbisApp and sending QUOTE_UPDATED and
 * OPTION_UPDATED. Its Updater thread refreshes every cycle, with the pause chosen from the user's
 * quote type, data use setting and connection type. An UPDATE_QUOTE start command wakes a pause
 * early, and the thread returns once no logged-in user is found.
 */
package com.briretix.mobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.briretix.api.DataUseType;
import com.briretix.api.InternetType;
import com.briretix.api.OrbisAPI;
import com.briretix.api.Quote;
import com.briretix.api.User;
import com.briretix.mobile.OrbisApp;

import java.util.List;

public class QuoteService extends Service {
    public static final String UPDATE_QUOTE = QuoteService.class + ".UPDATE_QUOTE";
    public static final String QUOTE_UPDATED = QuoteService.class + ".QUOTE_UPDATED";
    public static final String OPTION_UPDATED = QuoteService.class + ".Option_UPDATED";

    private Updater updater;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        updater = new Updater();
        updater.setPriority(Thread.NORM_PRIORITY);
        updater.running = true;
        // Set before start() so the first isRunning() check in run() passes.
        updater.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && UPDATE_QUOTE.equals(intent.getAction())) {
            if (updater != null) updater.ping();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // notify() ends a pending pause so the thread exits without waiting up to a minute.
        updater.terminate();
    }

    /**
     * Get the OrbisApp if they are logged in. If they aren't, then try to kill the updater and
     * return null.
     */
    private OrbisApp getOrbisApp() {
        OrbisApp app = (OrbisApp) QuoteService.this.getApplication();
        if (app == null || !app.isLoggedIn()) {
            updater.terminate();
            return null;
        }

        return app;
    }

    /**
     * Stocks and options are fetched in separate try blocks, so a failed quote request does not
     * stop the option request.
     */
    private void updateData() {
        OrbisApp app = getOrbisApp();
        if (app == null) {
            return;
        }

        OrbisAPI api = app.createAPI();

        try {
            List<String> symbols = app.getWatchedSymbols();
            if (symbols != null && !symbols.isEmpty()) {
                // All watched symbols go out in a single request; null entries in the result are
                // skipped.
                for (Quote quote : api.getQuotes(symbols.toArray(new String[0]))) {
                    if (quote == null) continue;
                    app.updateWatched(quote);

                    // Each quote that carries a source overwrites the app's quote source, so the
                    // last such quote in the list wins.
                    if (quote.getQuoteSource() != null) {
                        app.setQuoteSource(quote.getQuoteSource());
                    }
                }
            }

            // Sent even when no symbols are watched, unlike OPTION_UPDATED, which only follows a
            // non-empty option request.
            Intent quoteIntent = new Intent();
            quoteIntent.setAction(QUOTE_UPDATED);
            QuoteService.this.sendBroadcast(quoteIntent);
        } catch (Throwable ex) {
            Log.e(getClass().getSimpleName(), "Unable to load the quote", ex);
        }

        try {
            List<String> option_symbols = app.getWatchedOptionSymbols();
            if (option_symbols != null && !option_symbols.isEmpty()) {
                for (Quote quote : api.getOptions(option_symbols.toArray(new String[0]))) {
                    if (quote == null) continue;
                    app.updateOptionWatched(quote);
                }

                Intent optionIntent = new Intent();
                optionIntent.setAction(OPTION_UPDATED);
                QuoteService.this.sendBroadcast(optionIntent);
            }

        } catch (Throwable ex) {
            Log.e(getClass().getSimpleName(), "Unable to load the option", ex);
        }
    }

    private class Updater extends Thread {
        private boolean running;

        private synchronized void terminate() {
            this.running = false;
            this.notify();
        }

        /**
         * Only wakes a thread already in wait(); with no flag kept, a ping that arrives during a
         * refresh does not shorten the next pause.
         */
        private synchronized void ping() {
            this.notify();
        }

        @Override
        public void run() {
            // The loop refreshes again as soon as it starts, so at startup two refreshes run back
            // to back.
            updateData();
            while (isRunning()) {
                long startTime = System.currentTimeMillis();
                updateData();

                // Based on the user's quote type and data use type, determine the amount of time that we should wait to update the quotes
                OrbisApp app = getOrbisApp();
                // A logout during the fetch clears the user after getOrbisApp's check.
                User user = app == null ? null : app.getCurrentUser();
                // Returning here ends the thread; when logged out, getOrbisApp has also set
                // running to false.
                if (user == null) {
                    return;
                }
                long pause_time_millis = 60000; // Default pause duration

                // If they are streaming, default to a 3 second pause.
                if (user.getQuoteType().isStreaming()) {
                    pause_time_millis = 3000;
                    if (app.getDataUseType() == DataUseType.CONSERVE_DATA) {
                        // If they are conserving data, fall back to a long pause without a good internet connection.
                        InternetType internetType = app.getInternetType();
                        // For example, a streaming user on CONSERVE_DATA over metered cellular
                        // gets 60000 ms and on Wi-Fi 3000 ms; a non-streaming user keeps 60000 ms
                        // whatever the setting.
                        if (internetType != InternetType.WIFI && internetType != InternetType.CELLULAR_UNMETER) {
                            pause_time_millis = 60000;
                        }
                    } else if (app.getDataUseType() != DataUseType.FULL_DATA) {
                        // Any other data use type streams without a pause.
                        pause_time_millis = 0;
                    }
                }

                // Elapsed fetch time is subtracted, so a 3000 ms pause after a 1000 ms fetch waits
                // 2000 ms; with a 0 ms pause the value is negative and the next refresh starts at
                // once.
                pauseUpdates(pause_time_millis - (System.currentTimeMillis() - startTime));
            }
        }

        private synchronized boolean isRunning() {
            return running;
        }

        private synchronized void pauseUpdates(long millis) {
            try {
                // An interrupt ends the loop at its next isRunning() check.
                if (millis > 0) wait(millis);
            } catch (InterruptedException ex) {
                running = false;
            }
        }

    }
}
