/*
 * Background service that keeps the logged-in user's account data fresh: balance, portfolio, every
 * order list and the order currently held by the app. One Updater thread refreshes once at start,
 * then every 3 seconds asks whether the market state calls for a refresh, and an UPDATE_DATA start
 * command forces one. Each refreshed piece is stored on the OrbisApp and announced with its own
 * broadcast. Logging out stops the thread, because getOrbisApp terminates it whenever it finds no
 * session.
 */
package com.briretix.mobile.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.briretix.api.MarketDate;
import com.briretix.api.OrbisAPI;
import com.briretix.api.Order;
import com.briretix.api.UserAccount;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.order.OrderListType;

import java.io.IOException;

import org.json.JSONException;

public class PlatformService extends Service {
    public static final String BALANCE_UPDATED = PlatformService.class + ".BALANCE_UPDATED";
    public static final String PORTFOLIO_UPDATED = PlatformService.class + ".PORTFOLIO_UPDATED";
    public static final String ORDERS_UPDATED = PlatformService.class + ".ORDERS_UPDATED";
    /**
     * Spelled out, but equal to what PlatformService.class + ".ORDER_STATUS_UPDATED" yields, since
     * Class.toString prefixes "class ".
     */
    public static final String ORDER_STATUS_UPDATED = "class com.briretix.mobile.service.PlatformService.ORDER_STATUS_UPDATED";
    public static final String UPDATE_DATA = PlatformService.class + ".UPDATE_DATA";

    private Updater updater;

    /**
     * Wall-clock time at which the last refresh began, read by isUpdateNecessary to allow one
     * refresh after the market closes.
     */
    private long lastUpdate;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        updater = new Updater();
        updater.setPriority(Thread.MAX_PRIORITY);
        // Set before start() so the first isRunning() check in run() sees true; start() makes this
        // write visible to the new thread.
        updater.running = true;
        updater.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart can deliver a null intent, so only an explicit UPDATE_DATA action
        // triggers a ping.
        if (intent != null && UPDATE_DATA.equals(intent.getAction())) {
            if (updater != null) updater.ping();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Wakes a waiting Updater so it exits at once instead of after the pause; a refresh
        // already in progress still finishes first.
        updater.terminate();
    }


    /**
     * Besides returning null when there is no app or no login, this stops the Updater, so the loop
     * in run() ends after its current cycle.
     */
    private OrbisApp getOrbisApp() {
        OrbisApp app = (OrbisApp) getApplication();
        if (app == null || !app.isLoggedIn()) {
            updater.terminate();
            return null;
        }

        return app;
    }

    /**
     * True while the market is open, or while the last refresh began before the closing time: with
     * closing at 16:00 and lastUpdate at 15:59:58 it returns true, the refresh then records a time
     * after 16:00, and later checks return false. Network or parse failures count as no update
     * needed.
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

        // Stamped before anything is fetched, so a pass that fails or finds no account still
        // counts as done for the after-close check.
        lastUpdate = System.currentTimeMillis();

        UserAccount account = app.getCurrentAccount();

        if (account == null) {
            return;
        }

        OrbisAPI api = app.createAPI();

        // Update the account balance
        try {
            // If the second call fails, the new balance is kept but no BALANCE_UPDATED is sent.
            account.setBalance(api.getAccountBalance(account.getAccountId()));
            account.setCurrentBalance(api.getCurrentBalance(account.getAccountId()));

            Intent balanceIntent = new Intent();
            balanceIntent.setAction(BALANCE_UPDATED);
            PlatformService.this.sendBroadcast(balanceIntent);
        } catch (Throwable ex) {
            Log.e(getClass().getSimpleName(), "Unable to load the balance", ex);
        }

        // Update the portfolio
        try {
            app.setPortfolio(api.getPortfolio(true, account.getAccountId()));
            Intent portfolioIntent = new Intent();
            portfolioIntent.setAction(PORTFOLIO_UPDATED);
            PlatformService.this.sendBroadcast(portfolioIntent);
        } catch (Throwable ex) {
            Log.e(getClass().getSimpleName(), "Couldn't load the portfolio.", ex);
        }

        // Update the orders
        for (OrderListType orderListType : OrderListType.values()) {
            try {
                app.setOrderList(orderListType, api.loadOrders(orderListType.getType(), account.getAccountId()));
                Intent allIntent = new Intent();
                allIntent.setAction(ORDERS_UPDATED);
                PlatformService.this.sendBroadcast(allIntent);
            } catch (Throwable ex) {
                Log.e(getClass().getSimpleName(), "Couldn't load order list [" + orderListType + "]", ex);
            }
        }

        // Update the current order status
        try {
            Order order = app.getCurrentOrder();
            if (order != null) {
                // Re-fetched by its reference; a null result leaves the stored order untouched and
                // sends no broadcast.
                order = api.getOrder(order.getOurRef());
                if (order != null) {
                    app.setCurrentOrder(order);
                    Intent orderIntent = new Intent();
                    orderIntent.setAction(ORDER_STATUS_UPDATED);
                    PlatformService.this.sendBroadcast(orderIntent);
                }
            }
        } catch (Throwable ex) {
            Log.e(getClass().getSimpleName(), "Couldn't load the order status.", ex);
        }
    }

    /**
     * terminate and ping change running and pinged under this object's monitor and call notify()
     * on it, which wakes the wait in pauseUpdates.
     */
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
            // Refreshes once unconditionally before the loop, so data loads at service start even
            // when the market is closed.
            updateData();
            while (isRunning()) {
                long startTime = System.currentTimeMillis();
                if (isUpdateNecessary() || pinged) {
                    pinged = false;
                    updateData();
                }
                // Targets a 3000 ms cycle: if checking and refreshing took 1200 ms the wait is
                // 1800 ms; at 3000 ms or more the value is zero or negative and pauseUpdates skips
                // waiting.
                pauseUpdates(3000 - (System.currentTimeMillis() - startTime));
            }
        }

        private synchronized boolean isRunning() {
            return running;
        }

        private synchronized void pauseUpdates(long millis) {
            // A ping during the wait ends it early through notify(); one that came during the
            // refresh skips the wait. Either forces a refresh on the next cycle.
            try {
                if (!pinged && millis > 0) wait(millis);
            } catch (InterruptedException ex) {
                // The interrupt ends the loop at its next isRunning() check.
                running = false;
            }
        }

    }
}
