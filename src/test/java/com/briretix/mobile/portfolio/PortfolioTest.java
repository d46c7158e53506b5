/*
 * Drives bob's portfolio screen under Robolectric and checks the shown figures, the column sorts,
 * the price flash on refresh, and which holding and quantity each page or chooser passes on.
 * openPortfolio logs in, opens the screen from the drawer and stores the activity in main, which
 * every other helper reads, so it must run first in each test. rows and symbols read the
 * recycler's rows as text lists, the last row being the total footer. touch, pull and back feed
 * taps, long presses, pull-to-refresh and back presses to the app, then let the host clock run.
 */
package com.briretix.mobile.portfolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.briretix.api.EquityOrder;
import com.briretix.api.FillType;
import com.briretix.api.OrderType;
import com.briretix.api.Portfolio;
import com.briretix.api.PortfolioEntry;
import com.briretix.api.Quote;
import com.briretix.api.Transaction;
import com.briretix.api.Validity;
import com.briretix.host.AppTest;
import com.briretix.host.Host;
import com.briretix.mobile.option.OptionChainFragment;
import com.briretix.mobile.platform.ActivityMainPlatform;
import com.briretix.mobile.quote.QuoteFragment;
import com.briretix.mobile.service.PlatformService;
import com.briretix.mobile.trade.MainTradeFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The portfolio jobs: bob's margin account holds MSFT, JPM and an AAPL call (seed order). */
@Config(qualifiers = "w400dp-h1600dp")
public class PortfolioTest extends AppTest {
    /**
     * Set by openPortfolio; front, list, chooser and back all read it.
     */
    private ActivityMainPlatform main;

    @Test
    public void portfolioShowsSortsRefreshesAndFlashes() throws Exception {
        openPortfolio();
        Portfolio shown = app().getPortfolio();
        assertEquals("5TA02002", text(id("portfolioAccount")));
        assertEquals("Buying power: 100,000.00", text(id("portfolioBuyPower")));
        assertEquals("Total value: " + money(shown.getTotal()), text(id("portfolioTotalPl")));
        List<List<String>> rows = rows();
        // The rows follow the service's order, and the call's row shows its underlying AAPL as the
        // symbol.
        assertEquals(Arrays.asList("MSFT", "JPM", "AAPL"), symbols());
        // Row 0 (MSFT) holds quantity 40, cost 380.00 and its value in money() format, e.g. a
        // value of 16000 reads "16,000.00".
        assertTrue(rows.get(0).containsAll(Arrays.asList("40", "380.00", money(shown.get(0).getValue()))));
        // The call's row also shows its type, the 190.00 figure and the expiry date in the default
        // locale's short date style.
        assertTrue(rows.get(2).containsAll(Arrays.asList("2", "6.50", "Call", "190.00",
                DateFormat.getDateInstance(DateFormat.SHORT).format(shown.get(2).getQuote().getExpirationDate()))));
        // Row 3 is the footer, whose only text is the total gain.
        assertEquals(Arrays.asList("Total: " + money(shown.getTotalGain())), rows.get(3));

        // The service's next list: the MSFT quote now rises against the one shown, so its last price
        // flashes. Frames run with the clock, so the flash can be seen while it lasts.
        ShadowChoreographer.setPaused(true);
        // The change is set on the object the screen holds now, so it must happen before pull
        // replaces that portfolio.
        shown.get(0).getQuote().setChange(-1000);
        pull();
        // Both must hold: a new portfolio object was stored, and row 0's last price shows a colour
        // other than its row's.
        await(() -> app().getPortfolio() != shown && flashed(0));

        // After the first click the order reads MSFT, JPM, AAPL, the same as the service's; the
        // second click gives the ascending order with the call first.
        click(id("portfolio_sort_symbol"));
        assertEquals(Arrays.asList("MSFT", "JPM", "AAPL"), symbols());
        click(id("portfolio_sort_symbol"));
        assertEquals(Arrays.asList("AAPL", "JPM", "MSFT"), symbols());
        // Gain sorts high to low: the column must equal its own copy sorted in descending order.
        click(id("portfolio_sort_gain"));
        List<Double> gains = column(4);
        List<Double> sorted = new ArrayList<>(gains);
        sorted.sort((a, b) -> Double.compare(b, a));
        assertEquals(sorted, gains);

        // KO bought elsewhere; pulling shows it and drops the chosen column, so the list keeps the service's order.
        EquityOrder buy = new EquityOrder();
        buy.setSymbol("KO");
        buy.setTransaction(Transaction.BUY);
        buy.setOrderType(OrderType.MARKET);
        buy.setQuantity(5);
        buy.setFillType(FillType.ANY);
        buy.setValidity(Validity.DAY);
        app().createAPI().placeEquity(buy, app().getCurrentAccount().getAccountId());
        pull();
        // Five children: four holdings and the footer.
        await(() -> list().getChildCount() == 5);
        assertEquals(Arrays.asList("MSFT", "JPM", "AAPL", "KO"), symbols());
    }

    @Test
    public void holdingPageOpensQuoteOptionChainAndTradeAndLongPressOffersBoth() throws Exception {
        openPortfolio();
        // Index 2 in the service order is the AAPL call.
        PortfolioEntry call = app().getPortfolio().get(2);
        touch(2, false);
        await(() -> front() instanceof PortfolioItemDialogFragment);
        assertEquals("AAPL", text(id("portfolioDirectSymbol")));
        // For an option, the company-name line holds its type, the 190.00 figure and the expiry in
        // medium date style.
        assertEquals("Call 190.00 " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(call.getQuote().getExpirationDate()),
                text(id("portfolioDirectCompanyName")));
        assertEquals("2", text(id("portfolioQuantity")));
        assertEquals("6.50", text(id("portfolioCost")));
        // Back from the holding page returns to the list before the next row is touched.
        back(PortfolioFragment.class);

        touch(0, false);
        await(() -> front() instanceof PortfolioItemDialogFragment);
        assertEquals(Arrays.asList("MSFT", "Microsoft Corporation", "40", "380.00"), Arrays.asList(text(id("portfolioDirectSymbol")),
                text(id("portfolioDirectCompanyName")), text(id("portfolioQuantity")), text(id("portfolioCost"))));
        click(id("trade"));
        // The trade page receives the holding's quote and its full quantity of 40.
        PortfolioOrderTransactionItem item = opened(MainTradeFragment.class);
        assertEquals("MSFT", item.getQuote().getSymbol());
        assertEquals(40, item.getQuantity(), 0);
        back(PortfolioItemDialogFragment.class);
        click(id("option_chain_button"));
        await(() -> front() instanceof OptionChainFragment);
        // The option chain opens with the MSFT quote as its argument and records MSFT as the
        // current research symbol.
        assertEquals("MSFT", ((Quote) front().getArguments().getSerializable(QuoteFragment.CURRENT_QUOTE)).getSymbol());
        assertEquals("MSFT", app().getCurrentResearchQuoteSymbol());
        back(PortfolioItemDialogFragment.class);
        click(id("portfolioDirectSymbol"));
        assertEquals("MSFT", opened(QuoteFragment.class).getQuote().getSymbol());
        back(PortfolioItemDialogFragment.class);
        back(PortfolioFragment.class);

        // A long press on JPM's row opens the chooser dialog instead of the holding page.
        touch(1, true);
        assertEquals("JPMorgan Chase & Co.", dialogText(id("portfolio_dialog_fragment_company_name")));
        dialogClick(id("quotes"));
        assertEquals("JPM", opened(QuoteFragment.class).getQuote().getSymbol());
        back(PortfolioFragment.class);
        touch(1, true);
        dialogClick(id("trading"));
        item = opened(MainTradeFragment.class);
        assertEquals("JPM", item.getQuote().getSymbol());
        // Trading from the chooser passes JPM's full quantity of 60.
        assertEquals(60, item.getQuantity(), 0);
    }

    /** While the list is sorted, the holding page keeps to the tapped holding through a refresh and back from trade. */
    @Test
    public void holdingPageKeepsItsHoldingOnceTheSortedListIsRefreshed() throws Exception {
        openPortfolio();
        // Two clicks give the ascending symbol order, which moves the call to row 0.
        click(id("portfolio_sort_symbol"));
        click(id("portfolio_sort_symbol"));
        touch(0, false);  // the call, last in the server's order
        await(() -> front() instanceof PortfolioItemDialogFragment);
        assertEquals("2", text(id("portfolioQuantity")));
        Portfolio sorted = app().getPortfolio();
        // Asks the service for fresh data; the new portfolio comes in the service's order, where
        // index 0 is MSFT with 40.
        app().startService(new Intent(app(), PlatformService.class).setAction(PlatformService.UPDATE_DATA));
        await(() -> app().getPortfolio() != sorted);
        Host.run(300);
        // Still 2: the page kept the call rather than the holding now at its old index.
        assertEquals("2", text(id("portfolioQuantity")));
        click(id("trade"));
        // The trade page also gets the call, checked through its underlying symbol.
        assertEquals("AAPL", opened(MainTradeFragment.class).getQuote().getUnderlyingSymbol());
        back(PortfolioItemDialogFragment.class);
        assertEquals("2", text(id("portfolioQuantity")));
    }

    private void openPortfolio() throws Exception {
        main = login("bob");
        ((NavigationView) main.findViewById(id("platform_nav_view"))).getMenu()
                .performIdentifierAction(id("platform_nav_portfolio_tag"), 0);
        // Four children means the three holdings and the footer row have been laid out.
        await(() -> front() instanceof PortfolioFragment && list() != null && list().getChildCount() == 4);
    }

    /**
     * The fragment shown in the main content area.
     */
    private Fragment front() {
        return main.getSupportFragmentManager().findFragmentById(id("main_content"));
    }

    private RecyclerView list() {
        return main.findViewById(id("portfolio_item_recycler_view"));
    }

    private List<List<String>> rows() {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            rows.add(Host.texts(list().getChildAt(i)));
        }
        return rows;
    }

    private List<String> symbols() {
        List<String> symbols = new ArrayList<>();
        // The footer row is left out, and each holding's symbol is its row's first text.
        for (List<String> row : rows().subList(0, list().getChildCount() - 1)) {
            symbols.add(row.get(0));
        }
        return symbols;
    }

    /** A number column of the holding rows, e.g. 4 = gain percent. */
    private List<Double> column(int index) {
        List<Double> values = new ArrayList<>();
        // Only the first three rows are read, so the footer is skipped, and so would be any
        // holding after the third.
        for (List<String> row : rows().subList(0, 3)) {
            // Commas and percent signs are stripped before parsing, e.g. "1,234.50%" gives 1234.5.
            values.add(Double.parseDouble(row.get(index).replaceAll("[,%]", "")));
        }
        return values;
    }

    private static String money(double value) {
        // US locale with grouping and two decimals, e.g. 16000 gives "16,000.00", to match the
        // screen's text.
        return String.format(Locale.US, "%,.2f", value);
    }

    /** The row's last price shows a colour other than the row's own, as while it flashes. */
    private boolean flashed(int position) {
        View row = list().getLayoutManager().findViewByPosition(position);
        View last = row == null ? null : row.findViewById(id("portfolio_item_last_price"));
        // The last-price view needs its own ColorDrawable, with a colour different from the row's
        // background colour.
        return last != null && last.getBackground() instanceof ColorDrawable
                && ((ColorDrawable) last.getBackground()).getColor() != ((ColorDrawable) row.getBackground()).getColor();
    }

    /** Pull to refresh: what the layout does once the spinner is dragged far enough. */
    private void pull() throws Exception {
        // The refresh listener is a private field of SwipeRefreshLayout, so it is read by
        // reflection and called directly, with no drag gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(id("portfolio_swipeRefreshLayout")))).onRefresh();
        // Lets the app run the refresh it has just started.
        Host.step();
    }

    /** A tap, or a long press, on the row at the position. */
    private void touch(int position, boolean longPress) {
        View row = list().getLayoutManager().findViewByPosition(position);
        // The row's centre in the recycler's own coordinates, which are the coordinates its touch
        // events use.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding 800 ms passes Android's default long-press timeout, while 50 ms is a plain tap.
        Host.run(longPress ? 800 : 50);
        list().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Gives the click or long-press handling, and any screen change, time to finish.
        Host.run(400);
    }

    private android.support.v4.app.DialogFragment chooser() {
        // The chooser that a long press shows, found by its fragment tag.
        return (android.support.v4.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PortfolioOrderDialogFragment");
    }

    private String dialogText(int viewId) {
        return ((android.widget.TextView) chooser().getDialog().findViewById(viewId)).getText().toString();
    }

    private void dialogClick(int viewId) {
        chooser().getDialog().findViewById(viewId).performClick();
        // Lets the screen opened by the click start.
        Host.step();
    }

    /** The item that the screen now in front was opened with. */
    private PortfolioOrderTransactionItem opened(Class<? extends Fragment> screen) {
        await(() -> screen.isInstance(front()));
        // Reads the item stored under PortfolioOrderDialogFragment's redirect key in the front
        // screen's arguments.
        return (PortfolioOrderTransactionItem) front().getArguments().getSerializable(PortfolioOrderDialogFragment.Portfolio_Order_Redirect_Item);
    }

    private void back(Class<? extends Fragment> screen) {
        main.onBackPressed();
        await(() -> screen.isInstance(front()));
        // Extra time for the returning screen to settle before the next step.
        Host.run(300);
    }
}
