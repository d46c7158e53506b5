/*
 * Background service that refreshes the intraday charts the app holds, one entry per key of its
 * chart map, and sends CHART_UPDATED after each pass. Its Updater thread refreshes once at start,
 * then once a minute checks the market state and refreshes while the market is open or once after
 * it closes; an UPDATE_CHART start command forces a refresh. When getOrbisApp finds no login it
 * terminates the thread, which then returns.
 */
package com.briretix.mobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.briretix.api.MarketDate;
import com.briretix.api.OrbisAPI;
import com.briretix.api.StockChart;
import com.briretix.mobile.OrbisApp;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class QuoteChartService extends Service {
    public static final String UPDATE_CHART = QuoteChartService.class + ".UPDATE_CHART";
    /**
     * Equal to QuoteChartService.class + ".CHART_UPDATED", since Class.toString prefixes "class ".
     */
    public static final String CHART_UPDATED = "class com.briretix.mobile.service.QuoteChartService.CHART_UPDATED";

    private Updater updater;

    private long lastUpdate;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        updater = new Updater();
        updater.setPriority(Thread.NORM_PRIORITY);
        // Set before start() so the first isRunning() check in run() passes.
        updater.running = true;
        updater.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && UPDATE_CHART.equals(intent.getAction())) {
            if (updater != null) updater.ping();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // notify() ends a pending wait so the thread can exit without sitting out the rest of the
        // minute.
        updater.terminate();
    }

    /**
     * Get the OrbisApp if they are logged in. If they aren't, then try to kill the updater and
     * return null.
     */
    private OrbisApp getOrbisApp() {
        OrbisApp app = (OrbisApp) QuoteChartService.this.getApplication();
        if (app == null || !app.isLoggedIn()) {
            updater.terminate();
            return null;
        }

        return app;
    }

    /**
     * True while the market is open, or while lastUpdate is earlier than the closing time, so
     * after close one refresh runs and later checks return false; network or parse failures return
     * false.
     */
    private boolean isUpdateNecessary() {
        OrbisApp app = getOrbisApp();
        if (app == null) {
            return false;
        }

        OrbisAPI api = app.createAPI();

        try {
            MarketDate date = api.getMarketDate();
            if (date.isOpen()) return true;
            if (date.getClosing() != null && lastUpdate < date.getClosing().getTime()) return true;
        } catch (JSONException | IOException ex) {
            Log.e(getClass().getSimpleName(), "Couldn't check for market date.", ex);
        }

        return false;
    }

    private void updateData() {
        OrbisApp app = getOrbisApp();
        if (app == null) {
            return;
        }

        OrbisAPI api = app.createAPI();

        // Set before the fetch, so even a failed pass stops further after-close refreshes.
        lastUpdate = System.currentTimeMillis();

        try {
            // A null map throws inside the try, so the pass is only logged and no broadcast goes
            // out.
            Map<String, List<StockChart>> chartMap = app.getIntradayCharts();
            for (String key : chartMap.keySet()) {
                // Only keys already in the map are refreshed; a key whose chart comes back null
                // keeps its old list.
                if (key != null && api.getStockChart(key) != null) {
                    chartMap.put(key, api.getStockChart(key));
                }
            }
            // Sent after every pass that gets this far, whether or not any chart changed.
            Intent chartIntent = new Intent();
            chartIntent.setAction(CHART_UPDATED);
            QuoteChartService.this.sendBroadcast(chartIntent);
        } catch (Throwable ex) {
            Log.e(getClass().getSimpleName(), "Unable to load the market chart", ex);
        }
    }

    private class Updater extends Thread {
        private boolean running;
        private boolean pinged;

        private synchronized void terminate() {
            this.running = false;
            this.notify();
        }

        private synchronized void ping() {
            this.pinged = true;
            this.notify();
        }

        @Override
        public void run() {
            updateData();
            while (isRunning()) {
                long startTime = System.currentTimeMillis();
                if (isUpdateNecessary() || pinged) {
                    pinged = false;
                    updateData();
                }
                // Stops the thread right away once the user is logged out, instead of waiting out
                // the minute first.
                if (getOrbisApp() == null) {
                    return;
                }
                // One-minute cycle: a pass taking 5000 ms leaves a 55000 ms wait, and a ping
                // during that wait ends it early and sets pinged, forcing a refresh on the next
                // cycle.
                pauseUpdates(60000 - (System.currentTimeMillis() - startTime));
            }
        }

        private synchronized boolean isRunning() {
            return running;
        }

        private synchronized void pauseUpdates(long millis) {
            try {
                // A ping that arrived during the refresh skips the wait entirely.
                if (!pinged && millis > 0) wait(millis);
            } catch (InterruptedException ex) {
                running = false;
            }
        }

    }
}
