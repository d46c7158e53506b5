/*
 * Runs the main screen after a PIN login through AppTest. It covers startup services and the push
 * token, the agreements dialog, drawer navigation and the three ways to log out, search, and
 * account switching. A custom shadow of the platform context records every startForegroundService
 * call, so a test can assert that none happened. Helpers open the drawer and pick items as a tap
 * would, read the fragment in the main content container, synthesize touches, and advance the main
 * looper clock to test the idle timeout. Checks on server and broadcast state use await, since
 * those changes arrive asynchronously.
 */
package com.briretix.mobile.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.support.v4.widget.CursorAdapter;
import android.widget.FrameLayout;

import com.briretix.api.EquityOrder;
import com.briretix.api.FillType;
import com.briretix.api.OrderType;
import com.briretix.api.Transaction;
import com.briretix.api.Validity;
import com.briretix.host.AppTest;
import com.briretix.host.Host;
import com.briretix.mobile.R;
import com.briretix.mobile.contact.ContactUsFragment;
import com.briretix.mobile.login.LoginActivity;
import com.briretix.mobile.order.MainOrderFragment;
import com.briretix.mobile.portfolio.PortfolioFragment;
import com.briretix.mobile.quote.QuoteFragment;
import com.briretix.mobile.service.NotificationFirebaseInstanceIdService;
import com.briretix.mobile.service.QuoteService;
import com.briretix.mobile.summary.SummaryFragment;
import com.briretix.mobile.trade.MainOptionTradeFragment;
import com.briretix.mobile.trade.MainTradeFragment;
import com.briretix.mobile.watchlist.WatchListFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The main screen's jobs, each from a PIN login, against the stand-in server. */
@Config(shadows = MainScreenTest.ForegroundStarts.class)
public class MainScreenTest extends AppTest {

    /**
     * Android stops an app whose service was started with startForegroundService and then never
     * called startForeground; none of the app's services does, so every such start is recorded here.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ForegroundStarts extends ShadowContextImpl {
        /**
         * Class names of the started services; static and shared by every test, so the drawer test
         * clears it right before its login.
         */
        static final List<String> started = new ArrayList<>();

        @Implementation
        @Override
        protected ComponentName startForegroundService(Intent service) {
            // Needs an explicit intent: without a component, getComponent returns null and this
            // line throws.
            started.add(service.getComponent().getClassName());
            // Still delegates, so the service starts as before and the shadow only records.
            return super.startForegroundService(service);
        }
    }

    /** Services running, drawer header, push token registered. */
    @Test
    public void opensWithServicesHeaderAndPushToken() throws Exception {
        ActivityMainPlatform main = login("alice");
        // PlatformService loaded the portfolio (login waits for it); QuoteService and QuoteChartService the Dow.
        await(() -> app().getWatchedQuote("I:DJI") != null && app().getIntradayCharts().get("I:DJI") != null);
        // The header shows the account number and its buying power, grouped with two decimals.
        assertEquals("5TA01001", text(R.id.platform_nav_header_account));
        assertEquals("25,000.00", text(R.id.platform_nav_header_account_buying_power));
        assertTrue(shown(main) instanceof SummaryFragment);
        // The token is read from a preferences file named by the same constant as its key; the
        // empty default makes a missing token fail the length check.
        String token = main.getSharedPreferences(NotificationFirebaseInstanceIdService.TOKEN, Context.MODE_PRIVATE)
                .getString(NotificationFirebaseInstanceIdService.TOKEN, "");
        assertTrue(token.length() > 0);
        // Waits until the server holds the same token for this user.
        await(() -> token.equals(server.pushToken("alice")));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("Agreements"));

        // Streaming quotes (on unless switched off in the settings) refresh every 3 s on their own.
        int[] polls = {0};
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                polls[0]++;
            }
        }, new IntentFilter(QuoteService.QUOTE_UPDATED));
        Host.run(4500);
        // At 3 s spacing, 4.5 s holds one or two refreshes; the upper bound of 3 leaves a margin
        // of one for timing.
        assertTrue("quote refreshes in 4.5 s: " + polls[0], polls[0] >= 1 && polls[0] <= 3);
    }

    /** A user with unsigned agreements gets the dialog; its button logs out. */
    @Test
    public void unsignedAgreementsDialogLogsOut() throws Exception {
        ActivityMainPlatform main = login("carol");
        // A non-null lookup by the tag Agreements means the dialog was shown during login.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Agreements");
        assertNotNull(dialog);
        assertTrue(dialog.getDialog().isShowing());
        // Not cancelable, so back and taps outside can't dismiss it.
        assertFalse(dialog.isCancelable());
        dialog.getDialog().findViewById(R.id.agreement_unsigned_logout_button).performClick();
        await(() -> Host.current() instanceof LoginActivity);
        // Logout finishes the main activity instead of keeping it under the login screen.
        assertTrue(main.isDestroyed());
        assertNull(app().getCurrentUser());
    }

    /** Each drawer item opens its screen; privacy link; logout with confirm, menu logout, idle logout. */
    @Test
    public void drawerOpensEachScreenAndLogsOut() throws Exception {
        // Drops records from earlier tests before this login.
        ForegroundStarts.started.clear();
        final ActivityMainPlatform main = login("bob");
        // Each menu item id is paired with the fragment class it must put in the main content
        // area.
        Object[][] items = {
                {R.id.platform_nav_research_tag, QuoteFragment.class},
                {R.id.platform_nav_trade_tag, MainTradeFragment.class},
                {R.id.platform_nav_portfolio_tag, PortfolioFragment.class},
                {R.id.platform_nav_order_tag, MainOrderFragment.class},
                {R.id.platform_nav_watchlist_tag, WatchListFragment.class},
                {R.id.platform_nav_contact_us_tag, ContactUsFragment.class},
                {R.id.platform_nav_summary_tag, SummaryFragment.class}};
        for (Object[] item : items) {
            pick(main, (Integer) item[0]);
            // The lambda reads item, which is effectively final in each iteration, so each wait
            // checks that iteration's class.
            await(() -> ((Class<?>) item[1]).isInstance(shown(main)));
            // Picking an item also closes the drawer.
            assertFalse(drawer(main).isDrawerOpen(Gravity.START));
            if (item[1] == MainTradeFragment.class) {
                // bob trades options: the trade screen's second page is the option trade
                await(() -> shown(main).getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MainOptionTradeFragment));
            }
        }
        // Once every screen has opened, no service was started with startForegroundService.
        assertEquals(Collections.emptyList(), ForegroundStarts.started);

        pick(main, R.id.platform_nav_privacy_policy_tag);
        // Host.outside records intents that leave the app; the last one is the privacy link.
        Intent browser = Host.outside.get(Host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The URL comes from the privacy_policy string resource.
        assertEquals(main.getString(R.string.privacy_policy), browser.getDataString());

        pick(main, R.id.platform_nav_logout_tag);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button keeps both the session and the activity.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.run(100);
        assertSame(main, Host.current());
        assertNotNull(app().getCurrentUser());
        // The positive button logs out and opens the login screen.
        pick(main, R.id.platform_nav_logout_tag);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> Host.current() instanceof LoginActivity);
        assertNull(app().getCurrentUser());

        // A PIN login again, from the login screen that logout reached.
        typePin(Host.current(), PIN);
        await(() -> Host.current() instanceof ActivityMainPlatform);
        // The toolbar menu's logout acts with no confirm dialog, unlike the drawer's.
        shadowOf(Host.current()).clickMenuItem(R.id.logout);
        await(() -> Host.current() instanceof LoginActivity);
        assertNull(app().getCurrentUser());

        // Idle logout: an hour without a touch; the timers of the closed screens must not count.
        typePin(Host.current(), PIN);
        await(() -> Host.current() instanceof ActivityMainPlatform);
        ActivityMainPlatform last = (ActivityMainPlatform) Host.current();
        // A screen other than the summary is open during the idle wait.
        pick(last, R.id.platform_nav_contact_us_tag);
        // 59 minutes without a touch stays under the hour.
        idle(Duration.ofMinutes(59));
        assertSame(last, Host.current());
        // A touch restarts the count, so another 59 minutes, 118 in all, still keep the session.
        last.onUserInteraction();
        idle(Duration.ofMinutes(59));
        assertSame(last, Host.current());
        // Two more minutes make 61 since the touch, past the hour, so the app logs out.
        idle(Duration.ofMinutes(2));
        await(() -> Host.current() instanceof LoginActivity);
        assertNull(app().getCurrentUser());
        // The logout toast uses the session string resource.
        assertEquals(last.getString(R.string.session), ShadowToast.getTextOfLatestToast());
    }

    /** Logging out while a quote update is on its way goes to the login screen without an exception. */
    @Test
    public void logoutWithAQuoteUpdateOnItsWay() throws Exception {
        ActivityMainPlatform main = login("alice");
        assertTrue(shown(main) instanceof SummaryFragment);
        pick(main, R.id.platform_nav_logout_tag);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sent right after the confirm, while the main screen is closing; the wait must still
        // reach the login screen.
        app().sendBroadcast(new Intent(QuoteService.QUOTE_UPDATED));
        await(() -> Host.current() instanceof LoginActivity);
    }

    /** Typing shows the server's suggestions; picking one or submitting opens its quote. */
    @Test
    public void searchSuggestsAndOpensQuote() throws Exception {
        final ActivityMainPlatform main = login("alice");
        SearchView search = expandSearch(main);
        // With false, setQuery only types the text; the suggestions arrive from the server
        // asynchronously.
        search.setQuery("micro", false);
        CursorAdapter suggestions = search.getSuggestionsAdapter();
        await(() -> suggestions.getCount() > 0);
        // The first suggestion's row shows the symbol, then the company name.
        List<String> rows = Host.texts(suggestions.getView(0, null, new FrameLayout(main)));
        assertEquals("MSFT", rows.get(0));
        assertEquals("Microsoft Corporation", rows.get(1));

        AutoCompleteTextView field = search.findViewById(id("search_src_text"));
        // Calls the field's item listener directly for position 0, passing null for parent and
        // view.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        await(() -> shown(main) instanceof QuoteFragment && Host.texts(shown(main).getView()).contains("Microsoft Corporation"));
        // Opening a quote from search also checks the research item in the drawer.
        assertTrue(((NavigationView) main.findViewById(R.id.platform_nav_view)).getMenu().findItem(R.id.platform_nav_research_tag).isChecked());

        search = expandSearch(main);
        // With true, the query is submitted, which opens the quote for the symbol without picking
        // a suggestion.
        search.setQuery("KO", true);
        await(() -> shown(main) instanceof QuoteFragment && Host.texts(shown(main).getView()).contains("Coca-Cola Company"));
    }

    /** Switching account from the drawer header; buying power, portfolio and orders follow. */
    @Test
    public void switchingAccountMovesBalancePortfolioAndOrders() throws Exception {
        final ActivityMainPlatform main = login("bob");
        // An order today in the preferred (margin) account only
        EquityOrder order = new EquityOrder();
        order.setSymbol("KO");
        order.setQuantity(1);
        order.setOrderType(OrderType.MARKET);
        order.setTransaction(Transaction.BUY);
        order.setFillType(FillType.ANY);
        order.setValidity(Validity.DAY);
        // Places into account id 2002, the account the header shows as current.
        app().createAPI().placeEquity(order, 2002);
        // The summary's count of today's orders reads 1 for this account.
        await(() -> "1".equals(text(R.id.summary_today_order)));
        assertEquals("5TA02002", text(R.id.platform_nav_header_account));
        NavigationView nav = main.findViewById(R.id.platform_nav_view);

        drawer(main).openDrawer(Gravity.START);
        Host.step();
        // The multi-account icon in the drawer header swaps the menu for the account list.
        click(R.id.platform_multi_account_icon);
        assertEquals(View.VISIBLE, main.findViewById(R.id.platform_nav_account_layout).getVisibility());
        assertFalse(nav.getMenu().findItem(R.id.platform_nav_summary_tag).isVisible());
        RecyclerView accounts = main.findViewById(R.id.platform_nav_account_recycler_view);
        // Waits for both account rows; the checked row is the current account.
        await(() -> accounts.getChildCount() == 2);
        assertEquals(Arrays.asList("5TA02001", "5TA02002"), Host.texts(accounts));
        assertTrue(((CheckBox) accounts.getChildAt(1).findViewById(R.id.platform_nav_account_checkbox)).isChecked());

        // A synthesized tap on the first row switches the account.
        tap(accounts, accounts.getChildAt(0));
        Host.step();
        assertEquals("5TA02001", text(R.id.platform_nav_header_account));
        // The other account's buying power, 15000, is shown as 15,000.00.
        assertEquals("15,000.00", text(R.id.platform_nav_header_account_buying_power));
        assertEquals(View.GONE, main.findViewById(R.id.platform_nav_account_layout).getVisibility());
        assertTrue(nav.getMenu().findItem(R.id.platform_nav_summary_tag).isVisible());
        assertFalse(drawer(main).isDrawerOpen(Gravity.START));
        // The summary follows the switch: the new number, buying power with a dollar sign, and no
        // orders today, since the order went into the other account.
        await(() -> "5TA02001".equals(text(R.id.summary_account_number)) && "$15,000.00".equals(text(R.id.summary_buying_power))
                && "0".equals(text(R.id.summary_today_order)));

        pick(main, R.id.platform_nav_portfolio_tag);
        // The portfolio now lists this account's holdings: F is present and MSFT is not.
        await(() -> shown(main) instanceof PortfolioFragment && Host.texts(shown(main).getView()).contains("F"));
        assertFalse(Host.texts(shown(main).getView()).contains("MSFT"));
    }

    private static SearchView expandSearch(ActivityMainPlatform main) {
        // The search action lives in the toolbar's menu; once expanded, its action view is the
        // SearchView returned below.
        MenuItem item = ((Toolbar) main.findViewById(R.id.platform_toolbar)).getMenu().findItem(R.id.search);
        item.expandActionView();
        Host.step();
        return (SearchView) item.getActionView();
    }

    private static void tap(View parent, View row) {
        long now = SystemClock.uptimeMillis();
        // Centre of the row in the parent's coordinates, since getLeft and getTop are relative to
        // the parent.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        // Down and up come 50 ms apart at one point, so the parent reads a tap rather than a long
        // press or a scroll and routes it to the child under that point.
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void idle(Duration time) {
        // Advances the main looper clock by the duration and runs each task that falls due in that
        // time, such as the idle timer.
        shadowOf(Looper.getMainLooper()).idleFor(time);
        Host.step();
    }

    private static DrawerLayout drawer(ActivityMainPlatform main) {
        return main.findViewById(R.id.platform_nav_drawer);
    }

    private static Fragment shown(ActivityMainPlatform main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** Opens the drawer and picks an item, as a tap on it does. */
    private static void pick(ActivityMainPlatform main, int item) {
        // Opens the drawer first so the tests can check that picking an item closes it.
        drawer(main).openDrawer(Gravity.START);
        Host.step();
        ((NavigationView) main.findViewById(R.id.platform_nav_view)).getMenu().performIdentifierAction(item, 0);
        // Steps again so the navigation started by the pick is carried out.
        Host.step();
    }
}
