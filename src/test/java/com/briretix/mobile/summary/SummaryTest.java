/*
 * Drives the summary screen after alice logs in, checking the three market pages with their charts
 * and the account and order cards with their navigation. It also covers the news flow from
 * headline to article, then to a quote dialog and the quote screen, and back. Each test stores the
 * activity in main, and the helpers shown, pages and back read it to find the fragment in the main
 * content area, its child pages, and the fragment reached after a back press. Asynchronous loads
 * are waited out with await, and queued work is run with Host.step or Host.run.
 */
package com.briretix.mobile.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.briretix.api.StockChart;
import com.briretix.host.AppTest;
import com.briretix.host.Host;
import com.briretix.mobile.R;
import com.briretix.mobile.order.MainOrderFragment;
import com.briretix.mobile.parser.UrlImageParser;
import com.briretix.mobile.platform.ActivityMainPlatform;
import com.briretix.mobile.portfolio.PortfolioFragment;
import com.briretix.mobile.quote.QuoteFragment;
import com.briretix.mobile.service.QuoteChartService;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The summary screen's jobs for alice. */
public class SummaryTest extends AppTest {
    /**
     * Set by each test's login before any helper is called; the helpers dereference it without
     * checking.
     */
    private ActivityMainPlatform main;

    /** Dow, S&P and Nasdaq pages with price, change and intraday chart; the chart follows new points. */
    @Test
    public void marketPagesShowQuotesAndFollowTheChart() throws Exception {
        main = login("alice");
        // The test waits until all three pages have chart points and a non-empty last price,
        // because quotes and charts arrive asynchronously.
        await(() -> pages().size() == 3 && pages().stream().allMatch(p -> points(p) > 0
                && !((TextView) p.getView().findViewById(R.id.marketLastPrice)).getText().toString().isEmpty()));
        List<Fragment> pages = pages();
        List<String> labels = new ArrayList<>();
        for (Fragment page : pages) {
            // The page texts are expected in the order label, price, change. For example, a price
            // looks like "1,234.56" and a change like "12.34 (0.56%) ▲".
            List<String> texts = Host.texts(page.getView());
            labels.add(texts.get(0));
            assertTrue(texts.toString(), texts.get(1).matches("[\\d,]+\\.\\d\\d"));
            assertTrue(texts.toString(), texts.get(2).matches("[\\d,]+\\.\\d\\d \\([\\d,]+\\.\\d\\d%\\) [▲▼]"));
        }
        assertEquals(Arrays.asList("Dow Jones", "S&P 500", "Nasdaq"), labels);

        // The chart service hands on a day one minute longer: the Dow page draws the new point at its place.
        Fragment dow = pages.get(0);
        // The stored list is copied and its last point repeated, so the day grows by one entry.
        // The longer list is then put back under the Dow key.
        List<StockChart> day = new ArrayList<>(app().getIntradayCharts().get(MarketInformationDowJonesFragment.DOW));
        day.add(day.get(day.size() - 1));
        app().getIntradayCharts().put(MarketInformationDowJonesFragment.DOW, day);
        // The broadcast is what makes the Dow page redraw from the updated charts.
        main.sendBroadcast(new Intent(QuoteChartService.CHART_UPDATED));
        Host.step();
        ILineDataSet line = chart(dow).getData().getDataSetByIndex(0);
        // The last entry's x must be the new point's index: if the day had 390 points, it now has
        // 391 and x is 390.
        assertEquals(day.size() - 1, line.getEntryForIndex(line.getEntryCount() - 1).getX(), 0);
    }

    /** Account, portfolio and order cards; each opens its screen, the order cards on their own page. */
    @Test
    public void cardsShowTheAccountAndOpenTheirScreens() throws Exception {
        main = login("alice");
        // The account number, open-order count and portfolio value all load asynchronously, so the
        // test waits for all of them before asserting.
        await(() -> "5TA01001".equals(text(R.id.summary_account_number)) && text(R.id.summary_open_order).length() > 0
                && text(R.id.summary_portfolio).length() > 0);
        assertEquals("Alice Archer", text(R.id.summary_account_full_name));
        assertEquals("$25,000.00", text(R.id.summary_buying_power));
        assertEquals(View.VISIBLE, main.findViewById(R.id.summary_current_balance_table).getVisibility());
        assertTrue(text(R.id.summary_current_balance).matches("\\$[\\d,]+\\.\\d\\d"));
        assertTrue(text(R.id.summary_portfolio).matches("\\$[\\d,]+\\.\\d\\d"));
        assertTrue(text(R.id.summary_portfolio_change).matches("-?[\\d.]+% [▲▼]"));
        // In this data alice has no orders today, none executed and none open.
        assertEquals(Arrays.asList("0", "0", "0"), Arrays.asList(text(R.id.summary_today_order),
                text(R.id.summary_executed_order), text(R.id.summary_open_order)));

        // Each pair holds a card's view id and the order pager page it should open: today's orders
        // open page 0, executed orders page 2, and open orders page 3.
        int[][] cards = {{R.id.summary_today_order_table, 0}, {R.id.summary_executed_order_table, 2},
                {R.id.summary_open_order_table, 3}};
        for (int[] card : cards) {
            click(card[0]);
            await(() -> shown() instanceof MainOrderFragment && main.findViewById(R.id.orderViewPager) != null);
            assertEquals(card[1], ((ViewPager) main.findViewById(R.id.orderViewPager)).getCurrentItem());
            // The back press must leave exactly one fragment and show the summary, so a card that
            // pushed two screens would fail here.
            back(SummaryFragment.class);
        }
        // a quick second tap opens the page once, so one back returns to the summary
        main.findViewById(R.id.summary_portfolio_table).performClick();
        // This second tap goes through the shared click helper right after the direct performClick
        // above.
        click(R.id.summary_portfolio_table);
        await(() -> shown() instanceof PortfolioFragment);
        // If the double tap had opened the portfolio twice, one back would leave two fragments and
        // this wait would not finish.
        back(SummaryFragment.class);
    }

    /**
     * News list with relative times; the last headline opens its article (image, link, related quotes); a
     * quote chip opens its dialog with chart, whose detail opens the quote screen; back twice shows the list at
     * the opened headline.
     */
    @Test
    public void newsArticleQuoteDialogAndBackToTheHeadline() throws Exception {
        main = login("alice");
        RecyclerView news = main.findViewById(R.id.market_news_headline_recycler_view);
        await(() -> news.getChildCount() > 0 && "5TA01001".equals(text(R.id.summary_account_number)));
        // The first row's second text is its relative time, for example "5 minutes ago".
        assertEquals(3, news.getAdapter().getItemCount());
        assertTrue(Host.texts(news.getChildAt(0)).get(1).matches("\\d+ minutes ago"));
        // Scrolling down gets the third row laid out. Without it, tap would find no view holder at
        // position 2 and fail.
        news.scrollBy(0, 1000);
        Host.step();
        tap(news, 2);

        // The article body may not exist until the article opens, so it is checked for null before
        // its length.
        await(() -> text(R.id.market_news_dialog_news_body) != null && text(R.id.market_news_dialog_news_body).length() > 0);
        assertEquals("Automakers rally on strong monthly sales", text(R.id.market_news_dialog_news_headline));
        TextView body = main.findViewById(R.id.market_news_dialog_news_body);
        ImageSpan image = ((Spanned) body.getText()).getSpans(0, body.length(), ImageSpan.class)[0];
        assertTrue(image.getDrawable() instanceof UrlImageParser.UrlDrawable);
        // The drawable starts with empty bounds and gets a width once its image has loaded.
        await(() -> image.getDrawable().getBounds().width() > 0);
        URLSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class);
        assertEquals(1, links.length);
        links[0].onClick(body);
        Host.step();
        // The link click must send an intent out of the app; the last entry in Host.outside
        // carries the article's URL.
        assertEquals("https://example.com/markets/autos", Host.outside.get(Host.outside.size() - 1).getDataString());
        RecyclerView chips = main.findViewById(R.id.summary_news_quote_item_recycler_view);
        await(() -> chips.getChildCount() == 2);
        assertEquals(Arrays.asList("F", "QQQ"), Arrays.asList(((TextView) chips.getChildAt(0)
                .findViewById(R.id.summary_news_quote_symbol)).getText().toString(), ((TextView) chips.getChildAt(1)
                .findViewById(R.id.summary_news_quote_symbol)).getText().toString()));

        // Position 1 is the second chip, QQQ.
        tap(chips, 1);
        MarketNewsQuoteDialogFragment dialog = (MarketNewsQuoteDialogFragment) main.getFragmentManager().findFragmentByTag("");
        assertNotNull(dialog);
        View sheet = dialog.getView();
        // The dialog is ready only when its chart has data and the symbol line reads "NASDAQ:
        // QQQ".
        await(() -> sheet.findViewById(R.id.summary_news_quote_chart) != null
                && ((LineChart) sheet.findViewById(R.id.summary_news_quote_chart)).getData() != null
                && "NASDAQ: QQQ".equals(((TextView) sheet.findViewById(R.id.summary_news_quote_dialog_symbol)).getText().toString()));
        assertEquals("Invesco QQQ Trust", ((TextView) sheet.findViewById(R.id.summary_news_quote_dialog_company_name)).getText().toString());
        sheet.findViewById(R.id.summary_news_quote_detail_text_view).performClick();
        await(() -> shown() instanceof QuoteFragment);
        assertEquals("QQQ", shown().getArguments().getString(ActivityMainPlatform.SEARCH_SYMBOL));
        // Opening the quote screen also removes the quote dialog.
        assertFalse(dialog.isAdded());

        // The first back returns from the quote screen to the article, and the second returns to
        // the summary.
        back(MarketNewsFragment.class);
        back(SummaryFragment.class);
        RecyclerView list = main.findViewById(R.id.market_news_headline_recycler_view);
        await(() -> "5TA01001".equals(text(R.id.summary_account_number)));
        // Extra time is run so the list's scroll back to the opened headline can finish before its
        // position is checked.
        Host.run(1000);
        assertTrue(inView(list, 2));

        // From the article to the summary by the drawer: the new summary's list also scrolls to that headline.
        tap(list, 2);
        await(() -> shown() instanceof MarketNewsFragment);
        ((DrawerLayout) main.findViewById(R.id.platform_nav_drawer)).openDrawer(Gravity.START);
        Host.step();
        ((NavigationView) main.findViewById(R.id.platform_nav_view)).getMenu().performIdentifierAction(R.id.platform_nav_summary_tag, 0);
        await(() -> shown() instanceof SummaryFragment && shown().getView() != null);
        RecyclerView again = shown().getView().findViewById(R.id.market_news_headline_recycler_view);
        await(() -> again.getChildCount() > 0);
        Host.run(1000);
        assertTrue(inView(again, 2));
    }

    /**
     * Returns whatever fragment currently fills the main content container of the support fragment
     * manager.
     */
    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /**
     * Returns the child fragments of the shown fragment, which are the market pages when the
     * summary is shown.
     */
    private List<Fragment> pages() {
        return shown().getChildFragmentManager().getFragments();
    }

    /**
     * Presses back, then waits until the support manager holds exactly one fragment and that
     * fragment is of the given class.
     */
    private void back(Class<? extends Fragment> to) {
        main.onBackPressed();
        await(() -> main.getSupportFragmentManager().getFragments().size() == 1 && to.isInstance(shown()));
    }

    private static LineChart chart(Fragment page) {
        return page.getView().findViewById(R.id.summaryChart);
    }

    /**
     * Returns 0 while the page has no view, chart or chart data yet, so await can poll it safely
     * before layout.
     */
    private static int points(Fragment page) {
        LineChart chart = page.getView() == null ? null : chart(page);
        return chart == null || chart.getData() == null ? 0 : chart.getData().getDataSetByIndex(0).getEntryCount();
    }

    /**
     * A row counts as in view only when its holder is bound and its top and bottom both lie inside
     * the list's height.
     */
    private static boolean inView(RecyclerView list, int position) {
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        return row != null && row.itemView.getTop() >= 0 && row.itemView.getBottom() <= list.getHeight();
    }

    /**
     * Sends a real down and up touch at the centre of the row, 50 ms apart, so the list's touch
     * handling performs the click. The row must already be bound, otherwise the view holder lookup
     * fails.
     */
    private static void tap(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Host.step();
    }
}
