/*
 * Runs the option chain end to end after logging in: open the research page, go from the quote
 * through the trade toolbar to the chain, then inspect the list's adapter and its rendered rows.
 * The tests cover the near-money window and in-the-money shading, the toolbar tags that toggle all
 * strikes and open the weekly and monthly expiry sheet, pull to refresh, the option dialog and its
 * prices, and handing the picked option to the trade page. Helpers find views by resource name
 * through id. page, rows and item read from the current activity, so they still work after page
 * changes.
 */
package com.briretix.mobile.option;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.briretix.api.Quote;
import com.briretix.host.AppTest;
import com.briretix.host.Host;
import com.briretix.mobile.R;
import com.briretix.mobile.platform.ActivityMainPlatform;
import com.briretix.mobile.trade.MainTradeFragment;

import org.junit.Test;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.Date;

/** The option chain's jobs: bob, who trades options, opens it from the quote screen of his first position. */
public class OptionChainTest extends AppTest {

    /**
     * The default locale's medium date format, in which the date label and the expiry rows are
     * compared.
     */
    private final DateFormat day = DateFormat.getDateInstance(DateFormat.MEDIUM);

    @Test
    public void rowsShadingNearMoneyExpiriesAndRefresh() throws Exception {
        ActivityMainPlatform main = openChain();
        // 14 strikes around the one nearest the underlying's last price, each a call and a put of the first expiry
        assertEquals(14, rows().getCount());
        double last = app().getWatchedQuote("MSFT").getLastPrice();
        double step = item(1).getCallOption().getStrikePrice() - item(0).getCallOption().getStrikePrice();
        // The window is centred on the strike nearest the last price, so row 7, with seven strikes
        // below it, must lie within a little over half a strike step of that price. This allows
        // for a price that falls between two strikes.
        assertEquals(last, item(7).getCallOption().getStrikePrice(), step * 0.55);
        assertEquals(text(id("quote_option_chain_date")), day.format(item(0).getCallOption().getExpirationDate()));
        int itm = ContextCompat.getColor(main, R.color.quote_option_chain_list_view_background_color);
        for (int i = 0; i < 14; i++) {
            Quote call = item(i).getCallOption(), put = item(i).getPutOption();
            // Index 12 of each option symbol holds the side letter: C for the call, P for the put.
            assertEquals("CP", call.getSymbol().substring(12, 13) + put.getSymbol().substring(12, 13));
            assertEquals(call.getStrikePrice(), put.getStrikePrice(), 0);
            assertTrue(i == 0 || call.getStrikePrice() > item(i - 1).getCallOption().getStrikePrice());
            // Each row is rendered through the adapter so its strike text and backgrounds can be
            // read. The strike prints with three decimals.
            View row = rows().getAdapter().getView(i, null, rows());
            assertEquals(String.format("%.3f", call.getStrikePrice()), text(row, "trade_option_chain_strike_price"));
            // Strikes within half a percent of the last price are left unchecked. At a price of
            // 200, for example, that is any strike within 1 of it.
            if (Math.abs(call.getStrikePrice() - last) > last * 0.005) {  // in the money: calls below the price, puts above
                assertEquals(call.getStrikePrice() < last, background(row, "trade_option_chain_call_option") == itm);
                assertEquals(call.getStrikePrice() > last, background(row, "trade_option_chain_put_option") == itm);
            }
        }

        // The near-money tag toggles: the first tap shows every strike of the expiry, here 21, and
        // the second returns to the window of 14.
        toolbarTag("option_chain_fabToolbar_near_money_button");
        await(() -> rows().getCount() == 21);
        toolbarTag("option_chain_fabToolbar_near_money_button");
        await(() -> rows().getCount() == 14);

        // the weeklies in the bottom sheet; picking one loads its chain
        toolbarTag("option_chain_fabToolbar_weeklies_button");
        // The weeklies tag expands the bottom sheet, whose list holds one entry more than the held
        // weeklies.
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(main.findViewById(id("option_chain_bottom_sheet")));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        ListView expiries = main.findViewById(id("quote_option_chain_date_list_view"));
        assertEquals(app().getOptionChainDate().getWeeklies().size() + 1, expiries.getCount());
        Date picked = app().getOptionChainDate().getWeeklies().get(1);
        assertEquals(day.format(picked), text(expiries.getAdapter().getView(1, null, expiries), "trade_option_chain_date"));
        // Row 1 shows the weekly at index 1. Picking it collapses the sheet, sets the date label,
        // and loads a new 14-row chain for that expiry.
        expiries.performItemClick(expiries.getAdapter().getView(1, null, expiries), 1, 1);
        Host.step();
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        assertEquals(day.format(picked), text(id("quote_option_chain_date")));
        await(() -> rows().getCount() == 14 && day.format(item(0).getPutOption().getExpirationDate()).equals(day.format(picked)));
        // a second tap on the tag closes the sheet it opened
        toolbarTag("option_chain_fabToolbar_monthlies_button");
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        click(id("option_chain_fabToolbar_monthlies_button"));
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());

        // pull to refresh: the chain of the picked expiry comes again
        OptionChainListViewItem before = item(0);
        pull();
        // The refreshed rows are new objects, yet they still carry the picked expiry rather than
        // the first one.
        await(() -> rows().getCount() == 14 && item(0) != before);
        assertEquals(day.format(picked), day.format(item(0).getCallOption().getExpirationDate()));
        assertEquals(day.format(picked), text(id("quote_option_chain_date")));
        // with no expiries held (their request failed), a pull loads them and then the chain
        app().setOptionChainDate(null);
        // With no dates held, the pull reloads the expiry dates first and then the chain. The
        // floating toolbar is visible again afterwards.
        OptionChainListViewItem held = item(0);
        pull();
        await(() -> app().getOptionChainDate() != null && rows().getCount() == 14 && item(0) != held);
        assertEquals(View.VISIBLE, main.findViewById(id("quote_option_chain_floating_tool_bar")).getVisibility());
    }

    @Test
    public void optionDialogPricesAndTrade() throws Exception {
        ActivityMainPlatform main = openChain();
        // The row below the first visible one. Its view is child 1, because child indexes count
        // from the first visible row.
        int position = rows().getFirstVisiblePosition() + 1;
        Quote call = item(position).getCallOption();
        rows().getChildAt(1).findViewById(id("trade_option_chain_call_option")).performClick();
        Host.step();
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("option chain item dialog");
        assertNotNull(dialog);
        // filled with the next quote update
        await(() -> text(dialog.getView(), "quote_option_dialog_symbol").startsWith("MSFT "));
        // The dialog title is the underlying symbol, the strike to three decimals, and the expiry
        // date. Bid, ask and last show with two decimals.
        assertEquals("MSFT " + String.format("%.3f", call.getStrikePrice()) + " " + day.format(call.getExpirationDate()),
                text(dialog.getView(), "quote_option_dialog_symbol"));
        assertEquals("Microsoft Corporation", text(dialog.getView(), "quote_option_dialog_company_name"));
        assertEquals(String.format("%.2f", call.getBid()), text(dialog.getView(), "quote_option_dialog_bid_price"));
        assertEquals(String.format("%.2f", call.getAsk()), text(dialog.getView(), "quote_option_dialog_ask_price"));
        assertEquals(String.format("%.2f", call.getLastPrice()), text(dialog.getView(), "quote_option_dialog_last_price"));

        // Confirming opens the trade page with the picked quote in its arguments, on index 1 of
        // its pager, and checks the trade entry in the navigation drawer.
        dialog.getView().findViewById(id("quote_option_chain_dialog_confirm")).performClick();
        Host.step();
        await(() -> page() instanceof MainTradeFragment && page().getView() != null);
        Quote chosen = (Quote) page().getArguments().getSerializable(OptionChainListItemDialogFragment.Option_Chain_Redirect_Item_Quote);
        assertEquals(call.getSymbol(), chosen.getSymbol());
        assertEquals(1, ((ViewPager) page().getView().findViewById(id("tradeViewPager"))).getCurrentItem());  // the option page
        NavigationView nav = main.findViewById(id("platform_nav_view"));
        assertTrue(nav.getMenu().findItem(id("platform_nav_trade_tag")).isChecked());
    }

    /** From the chain to trade: the trade page holds and shows the option that was picked, a call or a put away from the nearest strike. */
    @Test
    public void tradePageHoldsThePickedOption() throws Exception {
        ActivityMainPlatform main = openChain();
        for (String side : new String[] {"call", "put"}) {
            int position = 9;  // two strikes above the one nearest the last price
            Quote picked = side.equals("call") ? item(position).getCallOption() : item(position).getPutOption();
            // The row's view is reached by its distance from the first visible row, since the
            // list's children cover only the rows on screen.
            rows().getChildAt(position - rows().getFirstVisiblePosition()).findViewById(id("trade_option_chain_" + side + "_option")).performClick();
            Host.step();
            DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("option chain item dialog");
            if (side.equals("call")) {  // the put is traded before the dialog's first quote update
                await(() -> text(dialog.getView(), "quote_option_dialog_symbol").startsWith("MSFT "));
            }
            dialog.getView().findViewById(id("quote_option_chain_dialog_confirm")).performClick();
            Host.step();
            // The trade header begins with the picked option's symbol followed by a space.
            await(() -> page() instanceof MainTradeFragment && header() != null && header().startsWith(picked.getSymbol() + " "));
            Host.run(1000);  // later chain loads keep it
            assertTrue(header().startsWith(picked.getSymbol() + " "));
            // Back returns to the chain. The loop waits for its 14 rows and lets pending work run
            // before the put is picked.
            main.onBackPressed();
            await(() -> page() instanceof OptionChainFragment && rows() != null && rows().getCount() == 14);
            Host.run(500);
        }
    }

    // ---- helpers ----

    private ActivityMainPlatform openChain() throws Exception {
        // Logs in the test user whose first position's quote is where the chain is opened from.
        ActivityMainPlatform main = login("bob");
        NavigationView nav = main.findViewById(id("platform_nav_view"));
        // The research entry shows the quote of that first position; the await waits until its
        // company name is filled in.
        nav.getMenu().performIdentifierAction(id("platform_nav_research_tag"), 0);
        await(() -> "Microsoft Corporation".equals(text(id("quote_company_name"))));
        click(id("quote_trade_fab_button"));
        click(id("trade_fabToolbar_option_chain_button"));
        // Waits for at least two laid-out child views, since the tests click child 1.
        await(() -> rows() != null && rows().getCount() > 0 && rows().getChildCount() > 1);
        // Also waits for the symbol label and the watched underlying quote, which the near-money
        // checks read.
        await(() -> "MSFT".equals(text(id("quote_option_chain_symbol"))) && app().getWatchedQuote("MSFT") != null);
        return main;
    }

    private static Fragment page() {
        // The fragment currently in the platform activity's main content frame.
        return ((ActivityMainPlatform) Host.current()).getSupportFragmentManager().findFragmentById(id("main_content"));
    }

    private static String header() {
        return text(id("option_trade_header_quote_information"));
    }

    private static ListView rows() {
        return Host.current().findViewById(id("quote_option_chain_list_view"));
    }

    private static OptionChainListViewItem item(int position) {
        return (OptionChainListViewItem) rows().getAdapter().getItem(position);
    }

    private static String text(View view, String name) {
        return ((TextView) view.findViewById(id(name))).getText().toString();
    }

    private static int background(View row, String name) {
        // Expects the view's background to be a plain colour drawable, whose colour is compared
        // with the in-the-money shade.
        return ((ColorDrawable) row.findViewById(id(name)).getBackground()).getColor();
    }

    /** Opens the floating toolbar and taps one of its tags. */
    private static void toolbarTag(String name) {
        // The floating action button must be tapped first so the toolbar holding the tags is
        // shown.
        click(id("quote_option_chain_floating_action_button"));
        click(id(name));
    }

    /** Pulls the list down from its top; the spinner's animation is run to its end, as drawing it would. */
    private static void pull() throws Exception {
        // The list is scrolled to its top first, because a swipe refresh layout starts a refresh
        // only when its child cannot scroll up.
        rows().setSelection(0);
        Host.step();
        SwipeRefreshLayout swipe = Host.current().findViewById(id("quote_option_chain_adapter"));
        float x = swipe.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // A press near the top, ten moves of 60 pixels each, and a release at 605 make a 600-pixel
        // drag. The isRefreshing check that follows confirms it crossed the trigger distance.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int i = 1; i <= 10; i++) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 5 + i * 60, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, 605, 0));
        assertTrue(swipe.isRefreshing());
        // View's onAnimationEnd is not public, so reflection calls it on each child with an
        // animation set. The swipe layout's refresh step follows the end of that spinner
        // animation.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i).getAnimation() != null) end.invoke(swipe.getChildAt(i));  // the spinner
        }
        Host.step();
    }
}
