/*
 * Checks the quote screen end to end under Robolectric. Each test logs in as alice or bob and
 * reaches the screen through the drawer's research item or the toolbar search. It then drives the
 * screen with clicks and synthesized touches, using await until the expected state shows. Helpers
 * read views from Host.current() and from the fragment in main_content, and read watchlists,
 * watched quotes and open orders straight from the application. LABELS and PAGES are parallel:
 * index i names both the period label and the chart page class of pager page i.
 */
package com.briretix.mobile.quote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.briretix.api.EquityOrder;
import com.briretix.api.FillType;
import com.briretix.api.OrderType;
import com.briretix.api.Quote;
import com.briretix.api.Transaction;
import com.briretix.api.Validity;
import com.briretix.host.AppTest;
import com.briretix.host.Host;
import com.briretix.mobile.R;
import com.briretix.mobile.order.OrderListType;
import com.briretix.mobile.platform.ActivityMainPlatform;
import com.briretix.mobile.service.PlatformService;
import com.briretix.mobile.trade.MainTradeFragment;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The quote screen's jobs (Q1-Q5), each from the main screen after a PIN login. The option-chain button is
 * followed in option/OptionChainTest.
 */
public class QuoteScreenTest extends AppTest {

    /**
     * Period label ids in pager order, from one day to max.
     */
    private static final String[] LABELS = {"quote_one_day", "quote_one_month", "quote_six_month", "quote_one_year",
            "quote_three_year", "quote_max"};
    /**
     * Chart page classes in the same order as LABELS; chartPage finds a page through its index
     * here.
     */
    private static final List<Class<?>> PAGES = Arrays.asList(QuoteDayChartFragment.class, QuoteOneMonthChartFragment.class,
            QuoteSixMonthChartFragment.class, QuoteOneYearChartFragment.class, QuoteThreeYearChartFragment.class,
            QuoteMaxChartFragment.class);

    @Test
    public void headerSourceShortabilityAndBoxes() throws Exception {
        openResearch("alice", "Apple Inc.");  // from the drawer: her first position
        assertEquals("NASDAQ: AAPL", text(id("quote_symbol")));
        // Prices show digits with grouping commas and exactly two decimals.
        assertTrue(text(id("quote_last_price")).matches("[0-9,]+\\.[0-9]{2}"));
        assertTrue(text(id("quote_bid_price")).matches("[0-9,]+\\.[0-9]{2}"));
        assertEquals("RT", text(id("quote_source_message")));
        assertEquals("Real-time quotes", text(id("quote_provider_message")));
        assertTrue(checked("quote_favorite_check_box"));   // in her list Favourites
        assertTrue(checked("quote_portfolio_check_box"));  // she holds it
        assertFalse(checked("quote_order_check_box"));
        // The option-chain button stays hidden on this screen for AAPL.
        assertEquals(View.GONE, Host.current().findViewById(id("trade_fabToolbar_option_chain_button")).getVisibility());

        TextSwitcher shortability = Host.current().findViewById(id("quote_shortability_text_switcher"));
        // Waits for the switcher's first text before clicking it.
        await(() -> "Shortable".equals(shown(shortability)));
        // the rate is still there after the next quote update has replaced the quote
        Quote before = app().getWatchedQuote("AAPL");
        await(() -> app().getWatchedQuote("AAPL") != null && app().getWatchedQuote("AAPL") != before);
        Host.run(300);
        shortability.performClick();
        // One click switches to the rate, between 0 and 5 percent, and another switches back.
        await(() -> shown(shortability).matches("Short rate [0-5]%"));
        shortability.performClick();
        await(() -> "Shortable".equals(shown(shortability)));
    }

    @Test
    public void chartsOfTheSymbolByLabelAndTab() throws Exception {
        ActivityMainPlatform main = openResearch("alice", "Apple Inc.");
        // Page 0 is the day chart, and its time text holds a range joined by an en dash.
        await(() -> points(0) != null);
        assertTrue(chartTime(0).contains(" – "));
        // rebuilt with its saved state (as on a rotation), the screen charts the same symbol
        main.recreate();
        // Lets the recreated activity restore its fragments.
        Host.step();
        await(() -> "Apple Inc.".equals(text(id("quote_company_name"))));
        // The latest watched price is the reference for every other chart's last point.
        double last = app().getWatchedQuote("AAPL").getLastPrice();
        for (int page = 1; page < LABELS.length; page++) {
            click(id(LABELS[page]));
            assertSelected(page);
            final int p = page;
            await(() -> points(p) != null);
            // Each chart ends within 5 % of the last price, e.g. 200.00 allows anything from 190
            // to 210.
            assertEquals(last, points(page).getEntryForIndex(points(page).getEntryCount() - 1).getY(), last * 0.05);
            assertTrue(chartTime(page).matches(".+ – .+"));
        }
        // a tab of the strip selects its page and label; the day chart is drawn again, sampled as before
        for (View tab : Host.current().findViewById(id("quote_tab_strip")).getTouchables()) {
            if ("1D".equals(((TextView) tab).getText().toString())) {
                tab.performClick();
            }
        }
        Host.step();
        assertSelected(0);
        await(() -> points(0) != null);
        // The redrawn day chart has at least as many points as the intraday list, capped at 50,
        // e.g. 30 raw points need 30 and 400 need 50.
        assertTrue(points(0).getEntryCount() >= Math.min(app().getIntradayCharts().get("AAPL").size(), 50));
    }

    @Test
    public void newsListArticleAndLink() throws Exception {
        ActivityMainPlatform main = openResearch("alice", "Apple Inc.");
        // Two headlines are expected for AAPL.
        await(() -> newsList().getChildCount() == 2);
        // the user reads the list a moment before tapping (the screen's own 500 ms restore step is over)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("Tech shares lead as chip demand lifts the outlook", Host.texts(newsList()).get(0));
        // The texts of all rows are flattened into one list, so the indices count texts, not rows.
        assertEquals("Form 10-Q filed by Apple Inc.", Host.texts(newsList()).get(2));
        tapRow(0);
        // Waits until the article page is built with more than its headline lines.
        await(() -> page() instanceof QuoteNewsFragment && Host.texts(page().getView()).size() > 2);
        List<String> article = Host.texts(page().getView());
        assertEquals("Tech shares lead as chip demand lifts the outlook", article.get(0));
        assertTrue(article.get(2).startsWith("Large technology names rose in early trading"));

        main.onBackPressed();
        await(() -> page() instanceof QuoteFragment && newsList() != null && newsList().getChildCount() == 2);
        // back at the list: the header is collapsed so that the list shows
        AppBarLayout header = main.findViewById(id("quote_app_bar"));
        // Collapsed means the app bar has moved up by its whole scroll range, which must be above
        // zero.
        await(() -> header.getTop() == -header.getTotalScrollRange() && header.getTotalScrollRange() > 0);
        tapRow(1);
        // The second row opens a link outside the app; Host.outside records such intents, newest
        // last.
        Intent browser = Host.outside.get(Host.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/filings/aapl", browser.getDataString());
        // The quote screen stays in front.
        assertTrue(page() instanceof QuoteFragment);
    }

    @Test
    public void favouriteAddsToThePickedListAndRemoves() throws Exception {
        // Alice has two watchlists, so adding asks which one.
        search(login("alice"), "F");
        await(() -> "Ford Motor Company".equals(text(id("quote_company_name"))));
        assertFalse(checked("quote_favorite_check_box"));

        click(id("quote_favorite_check_box_layout"));
        AlertDialog lists = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, lists.getListView().getCount());
        assertEquals("Banks", lists.getListView().getItemAtPosition(1));
        // Position 1 picks Banks.
        lists.getListView().performItemClick(null, 1, 1);
        awaitToast(R.string.watchlist_direct_add_new_quote_success_message);
        assertTrue(checked("quote_favorite_check_box"));
        // F goes after the existing JPM in Banks, and Favourites stays as it was.
        assertEquals(Arrays.asList("JPM", "F"), list("Banks"));
        assertEquals(Arrays.asList("AAPL", "MSFT", "KO"), list("Favourites"));

        click(id("quote_favorite_check_box_layout"));
        awaitToast(R.string.watchlist_direct_remove_quote_success_message);
        assertFalse(checked("quote_favorite_check_box"));
        assertEquals(Arrays.asList("JPM"), list("Banks"));
    }

    @Test
    public void favouriteWithOneListAddsAndRemovesWithoutAsking() throws Exception {
        // Bob has a single list, Main.
        search(login("bob"), "KO");
        await(() -> "Coca-Cola Company".equals(text(id("quote_company_name"))));
        // Clears earlier dialogs, so the null check below proves that none opened.
        ShadowAlertDialog.reset();
        click(id("quote_favorite_check_box_layout"));
        awaitToast(R.string.watchlist_direct_add_new_quote_success_message);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(checked("quote_favorite_check_box"));
        // KO is appended at the end of Main.
        assertEquals(Arrays.asList("QQQ", "AAPL", "MSFT", "F", "KO"), list("Main"));

        click(id("quote_favorite_check_box_layout"));
        awaitToast(R.string.watchlist_direct_remove_quote_success_message);
        assertFalse(checked("quote_favorite_check_box"));
        assertEquals(Arrays.asList("QQQ", "AAPL", "MSFT", "F"), list("Main"));
    }

    @Test
    public void tradeButtonOpensTheTradePageForTheSymbol() throws Exception {
        ActivityMainPlatform main = openResearch("alice", "Apple Inc.");
        click(id("quote_trade_fab_button"));
        // The trade button sits in the toolbar that the fab opens, so the fab must be clicked
        // first.
        click(id("trade_fabToolbar_trade_button"));
        await(() -> page() instanceof MainTradeFragment);
        // The trade page receives the symbol under QuoteFragment's QUOTE_SYMBOL key.
        assertEquals("AAPL", page().getArguments().getString(QuoteFragment.QUOTE_SYMBOL));
        NavigationView nav = main.findViewById(id("platform_nav_view"));
        // The drawer marks Trade as the current section.
        assertTrue(nav.getMenu().findItem(id("platform_nav_trade_tag")).isChecked());
    }

    /** Q1: the open-order box ticks for an open order on the symbol, and clears once it is cancelled. */
    @Test
    public void openOrderBoxFollowsTheOpenOrdersOfTheSymbol() throws Exception {
        ActivityMainPlatform main = login("alice");
        EquityOrder order = new EquityOrder();
        order.setSymbol("KO");
        order.setQuantity(12);
        order.setOrderType(OrderType.LIMIT);
        // A day limit buy at 1; refreshOrders(1) below checks that it is counted as open.
        order.setLimitPrice(1);
        order.setTransaction(Transaction.BUY);
        order.setValidity(Validity.DAY);
        order.setFillType(FillType.ANY);
        // The reference returned here is what cancels the order later.
        String ref = app().createAPI().placeEquity(order, app().getCurrentAccount().getAccountId());
        // Waits for the app's open-order list to hold this one order before the quote screen is
        // opened.
        refreshOrders(1);
        search(main, "KO");
        await(() -> "Coca-Cola Company".equals(text(id("quote_company_name"))));
        await(() -> checked("quote_order_check_box"));

        // cancelled while the trade page is open; back on the quote screen, the next update clears the box
        click(id("quote_trade_fab_button"));
        click(id("trade_fabToolbar_trade_button"));
        await(() -> page() instanceof MainTradeFragment);
        app().createAPI().cancelOrder(ref);
        refreshOrders(0);
        main.onBackPressed();
        // Waits for the quote page's view to be rebuilt after back.
        await(() -> page() instanceof QuoteFragment && page().getView() != null);
        await(() -> !checked("quote_order_check_box"));
    }

    // ---- helpers ----

    private ActivityMainPlatform openResearch(String user, String company) throws Exception {
        ActivityMainPlatform main = login(user);
        NavigationView nav = main.findViewById(id("platform_nav_view"));
        // Opens the quote screen from the drawer, and company must be the company of the symbol
        // shown first.
        nav.getMenu().performIdentifierAction(id("platform_nav_research_tag"), 0);
        await(() -> company.equals(text(id("quote_company_name"))));
        return main;
    }

    private static ActivityMainPlatform search(ActivityMainPlatform main, String symbol) {
        MenuItem item = ((Toolbar) main.findViewById(id("platform_toolbar"))).getMenu().findItem(id("search"));
        // The search field exists only once the action view is expanded, and setQuery with submit
        // true runs the search.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(symbol, true);
        Host.step();
        return main;
    }

    private static void refreshOrders(int open) {
        // Starts a data refresh and waits until the open-order count equals open, so 0 waits for a
        // cancel to show.
        app().startService(new Intent(app(), PlatformService.class).setAction(PlatformService.UPDATE_DATA));
        await(() -> app().getOrderList(OrderListType.OPEN).size() == open);
    }

    private static Fragment page() {
        // The fragment in main_content of the current activity, which must be the main platform
        // activity.
        return ((ActivityMainPlatform) Host.current()).getSupportFragmentManager().findFragmentById(id("main_content"));
    }

    private static boolean checked(String name) {
        return ((CheckBox) Host.current().findViewById(id(name))).isChecked();
    }

    /**
     * The text last set on the switcher. Robolectric's ViewAnimator shadow counts the shown child itself, so
     * TextSwitcher.setText always writes the view that ViewSwitcher.getNextView() names.
     */
    private static String shown(TextSwitcher switcher) {
        return ((TextView) switcher.getNextView()).getText().toString();
    }

    private static void awaitToast(int message) {
        // Compares the resource text with the latest toast, so a toast with any other text keeps
        // the wait going.
        await(() -> app().getString(message).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The symbols of the user's watchlist with that title, as the app last loaded them from the server. */
    private static List<String> list(String title) {
        List<String> symbols = new ArrayList<>();
        for (Map.Entry<Integer, String> t : app().getAccountWatchlist().getTitleMap().entrySet()) {
            // Titles and entries share a key. Lists with other titles add an empty list, so a
            // missing title gives no symbols and lists with the same title are joined.
            for (Quote q : title.equals(t.getValue()) ? app().getAccountWatchlist().getEntryMap().get(t.getKey()) : new ArrayList<Quote>()) {
                symbols.add(q.getSymbol());
            }
        }
        return symbols;
    }

    /** The page's chart holder, or null while the pager has not built it. */
    private static View chartPage(int page) {
        for (Fragment f : page().getChildFragmentManager().getFragments()) {
            // Matches the exact class and a built view, so pages the pager has not created are
            // skipped.
            if (f.getClass() == PAGES.get(page) && f.getView() != null) {
                return f.getView();
            }
        }
        return null;
    }

    /** The price line of the page's chart, or null while it has none. */
    private static ILineDataSet points(int page) {
        LineChart chart = chartPage(page) == null ? null : (LineChart) chartPage(page).findViewById(id("quote_day_chart"));
        // Data set 0 is the price line, and null covers a missing page, chart or data.
        return chart == null || chart.getData() == null ? null : chart.getData().getDataSetByIndex(0);
    }

    private static String chartTime(int page) {
        // Assumes that the page's view exists.
        return ((TextView) chartPage(page).findViewById(id("quote_chart_time"))).getText().toString();
    }

    /** The pager shows the page, and only its period label is marked. */
    private static void assertSelected(int page) {
        assertEquals(page, ((ViewPager) Host.current().findViewById(id("quote_view_page"))).getCurrentItem());
        for (int i = 0; i < LABELS.length; i++) {
            // A label counts as marked when it has a background, and the message names the label
            // that fails.
            assertEquals(LABELS[i], i == page, Host.current().findViewById(id(LABELS[i])).getBackground() != null);
        }
    }

    private static RecyclerView newsList() {
        return Host.current().findViewById(id("quote_news_headline_recycler_view"));
    }

    private static void tapRow(int position) {
        // getChildAt counts laid-out children, which matches the adapter position only while the
        // list is scrolled to the top.
        View row = newsList().getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        newsList().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up 50 ms after down in the same gesture, which makes a short tap.
        newsList().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the screen handle the click.
        Host.step();
    }
}
