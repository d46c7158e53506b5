/*
 * Drives the orders screen end to end through AppTest's login and orders placed through the API.
 * It checks list contents, refresh by pull and by service update, and the long-press chooser that
 * leads to the trade screen. It also covers the per-leg detail page with cancel, and cancel and
 * replace. openOrders must run first in each test, since it sets main and expiry, which the other
 * helpers read. Changes go through the API or PlatformService and reach the screen later, so most
 * checks poll with await. Lists are read from laid-out rows, so the tall screen set by the class
 * configuration bears on the row counts.
 */
package com.briretix.mobile.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.ListView;

import com.briretix.api.EquityOrder;
import com.briretix.api.FillType;
import com.briretix.api.Order;
import com.briretix.api.OrderType;
import com.briretix.api.PortfolioEntry;
import com.briretix.api.Transaction;
import com.briretix.api.Validity;
import com.briretix.host.AppTest;
import com.briretix.host.Host;
import com.briretix.mobile.platform.ActivityMainPlatform;
import com.briretix.mobile.portfolio.PortfolioOrderDialogFragment;
import com.briretix.mobile.portfolio.PortfolioOrderTransactionItem;
import com.briretix.mobile.service.PlatformService;
import com.briretix.mobile.trade.MainTradeFragment;
import com.briretix.mobile.trade.SpreadOptionTraderOrderItem;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The orders screen's jobs with bob's margin account: a limit buy of F (10000001, open), a limit call spread on AAPL
 * (10000002, open, two legs) and a market sale of JPM (10000003, executed), placed before the
 * orders screen opens.
 */
@Config(qualifiers = "w400dp-h1600dp")
public class OrdersTest extends AppTest {
    /**
     * The main activity from the last login; null until openOrders runs.
     */
    private ActivityMainPlatform main;
    /**
     * Medium date of the option's expiry in the default locale, set by openOrders and appended to
     * expected option texts such as Call 190.00.
     */
    private String expiry;

    @Test
    public void orderListsShowTheirOrdersFollowUpdatesAndOfferQuoteOrTrade() throws Exception {
        // Today's list is newest first: the market sale 10000003 on top, then the spread, then
        // 10000001.
        openOrders(0);
        List<List<String>> today = rows(list(0));
        assertEquals(3, today.size());
        assertEquals("10000003", today.get(0).get(0));
        // containsAll leaves the row's other texts and their order unchecked.
        assertTrue(today.get(0).containsAll(Arrays.asList("JPM", "10", "Sell", "Market", "E")));
        assertTrue(today.get(1).containsAll(Arrays.asList("10000002", "AAPL", "Limit", "A", "Buy to open", "Call 190.00 " + expiry,
                "Sell to open", "Call 200.00 " + expiry)));
        // A full row in display order: reference, symbol, quantity, action, type, limit 5 shown as
        // 5.00, status.
        assertEquals(Arrays.asList("10000001", "F", "10", "Buy", "Limit", "5.00", "A"), today.get(2));
        // Tab 2 is the executed list and holds only the market sale.
        assertEquals(1, rows(list(2)).size());
        assertEquals("10000003", rows(list(2)).get(0).get(0));

        // Tab 3, the open list, starts with the limit buy and the spread.
        select(3);
        assertEquals(2, rows(list(3)).size());
        // An order placed through the API shows only after a refresh; the pull below starts one,
        // and await polls until a third row is laid out.
        place("F", OrderType.LIMIT, Transaction.BUY, 20, 4);
        pull(list(3));
        await(() -> rows(list(3)).size() == 3);
        // The new order gets the next reference, 10000004, and is shown first.
        assertEquals(Arrays.asList("10000004", "F", "20", "Buy", "Limit", "4.00", "A"), rows(list(3)).get(0));

        ListView open = list(3);
        // Position 2 is now the oldest open order, 10000001, pushed down by the new one; a long
        // press opens the chooser dialog.
        open.getOnItemLongClickListener().onItemLongClick(open, open.getChildAt(2), 2, 2);
        Host.step();
        DialogFragment chooser = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PortfolioOrderDialogFragment");
        assertEquals("Ford Motor Company", Host.texts(chooser.getDialog().findViewById(id("portfolio_dialog_fragment_company_name"))).get(0));
        chooser.getDialog().findViewById(id("trading")).performClick();
        await(() -> front() instanceof MainTradeFragment);
        // The trade screen receives the order as a serializable argument; its symbol, quantity 10
        // as a double and type must match the long-pressed order.
        PortfolioOrderTransactionItem item = (PortfolioOrderTransactionItem) front().getArguments()
                .getSerializable(PortfolioOrderDialogFragment.Portfolio_Order_Redirect_Item);
        assertEquals(Arrays.asList("F", 10.0, OrderType.LIMIT), Arrays.asList(item.getQuote().getSymbol(), item.getQuantity(), item.getOrderType()));

        // the list shrinks while the chooser is open: its buttons then open nothing
        main.onBackPressed();
        // Back returns to the orders screen; waits until the open list has its three rows again.
        await(() -> list(3) != null && list(3).getChildCount() == 3);
        list(3).getOnItemLongClickListener().onItemLongClick(list(3), list(3).getChildAt(2), 2, 2);
        Host.step();
        // Cancels 10000001 on the server while the chooser still points at its row; the service
        // update then drops it from the app's open list, leaving two.
        app().createAPI().cancelOrder("10000001");
        app().startService(new Intent(app(), PlatformService.class).setAction(PlatformService.UPDATE_DATA));
        await(() -> app().getOrderList(OrderListType.OPEN).size() == 2);
        chooser = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PortfolioOrderDialogFragment");
        // The same chooser is fetched again by tag and its button tapped; the front fragment must
        // not become the trade screen.
        chooser.getDialog().findViewById(id("trading")).performClick();
        Host.step();
        assertFalse(front() instanceof MainTradeFragment);
    }

    /** Back from the background, the open list follows the platform service again. */
    @Test
    public void openListFollowsUpdatesAfterTheAppReturnsFromTheBackground() throws Exception {
        openOrders(3);
        // After the round trip the new order must arrive through the service's data update alone,
        // with no pull.
        Host.backgroundAndBack();
        place("F", OrderType.LIMIT, Transaction.BUY, 20, 4);
        app().startService(new Intent(app(), PlatformService.class).setAction(PlatformService.UPDATE_DATA));
        await(() -> rows(list(3)).size() == 3);
    }

    @Test
    public void orderPageShowsEachLegFollowsItsStatusAndCancels() throws Exception {
        openOrders(3);
        // Position 0 of the open list is the spread 10000002, the newer of the two open orders.
        openOrder(0);
        // The slide tabs are numbered 1 and 2, one per leg.
        assertEquals(Arrays.asList("1", "2"), Host.texts(main.findViewById(id("order_direct_slide_tab"))));
        assertEquals(View.VISIBLE, main.findViewById(id("order_direct_indicator")).getVisibility());
        // The spread offers no cancel and replace, while the single-leg order in the last test
        // does.
        assertEquals(View.GONE, main.findViewById(id("cancelAndReplace")).getVisibility());
        assertTrue(slide(0).containsAll(Arrays.asList("AAPL", "Call 190.00 " + expiry, "Action: Buy to open", "Accepted")));
        assertTrue(slide(1).containsAll(Arrays.asList("AAPL", "Call 200.00 " + expiry, "Action: Sell to open", "Accepted")));

        Host.backgroundAndBack();  // the page still follows the order's status
        // Cancelling asks for confirmation first; only the positive button sends the cancel.
        click(id("cancelOrder"));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to cancel this order?", org.robolectric.Shadows.shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "Order cancelled".equals(ShadowToast.getTextOfLatestToast()));
        // Waits for both: the second leg's slide shows Cancelled and the cancel button is hidden.
        await(() -> slide(1).contains("Cancelled") && main.findViewById(id("cancelOrder")).getVisibility() == View.GONE);
        // After the update the slide keeps its own leg's action rather than the first leg's.
        assertTrue(slide(1).contains("Action: Sell to open"));

        // The F order is cancelled elsewhere while its page still offers to cancel it.
        back();
        // With the spread cancelled, position 0 of the open list is 10000001.
        openOrder(0);
        app().createAPI().cancelOrder("10000001");
        // The page still shows the cancel button from before the server-side cancel, so the
        // request goes out and the toast reports that it failed.
        click(id("cancelOrder"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("Could not"));
        // The whole toast is compared, so any text after the prefix would fail this check.
        assertEquals("Could not cancel the order: ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelAndReplaceSendsTheNewQuantityAndPrice() throws Exception {
        openOrders(3);
        // Position 1 is 10000001, below the spread.
        openOrder(1);
        click(id("cancelAndReplace"));
        DialogFragment dialog = (DialogFragment) OrdersItemDialogFragment.getInstance().getChildFragmentManager()
                .findFragmentByTag(OrdersItemDialogFragment.class.getName());
        View form = dialog.getDialog().getWindow().getDecorView();
        EditText quantity = form.findViewById(id("orderCancelAndReplaceQuantity"));
        EditText limit = form.findViewById(id("orderCancelAndReplaceLimitPrice"));
        EditText value = form.findViewById(id("orderCancelAndReplaceOrderValue"));
        // The form starts from the order: quantity 10, limit 5, value 10 × 5 = 50.
        assertEquals(Arrays.asList("10", "5", "50"), Arrays.asList(quantity.getText().toString(), limit.getText().toString(), value.getText().toString()));
        // A limit order has no stop price, so its box is hidden.
        assertEquals(View.GONE, form.findViewById(id("orderCancelAndReplaceStopPriceBox")).getVisibility());
        // Buying power uses US grouping and two decimals, for example 25000 as 25,000.00.
        assertTrue(Host.texts(form).containsAll(Arrays.asList("10000001", "F", "Buy", "10", "5.00", "Buying power: "
                + String.format(Locale.US, "%,.2f", app().getCurrentAccount().getBalance().getAvailableCash()))));

        type(quantity, "20");
        // Value follows each edit: 20 × 5 = 100, then 20 × 6 = 120.
        assertEquals("100", value.getText().toString());
        type(limit, "6");
        assertEquals("120", value.getText().toString());
        form.findViewById(id("orderCancelAndReplaceConfirm")).performClick();
        // The toast names the replaced order's own reference, 10000001.
        await(() -> "Order placed: 10000001".equals(ShadowToast.getTextOfLatestToast()));
        // slide(0) finds the single slide of a one-leg order; it must show the new quantity and
        // the price 6 as 6.00.
        await(() -> slide(0).containsAll(Arrays.asList("20", "6.00")));
        assertTrue(slide(0).containsAll(Arrays.asList("F", "Action: Buy", "Accepted")));
    }

    /** Logs bob in, places the orders, opens the orders screen and the page of the tab. */
    private void openOrders(int tab) throws Exception {
        // The three orders are placed in a fixed sequence, so references run 10000001 to 10000003
        // and today's list shows them newest first.
        main = login("bob");
        place("F", OrderType.LIMIT, Transaction.BUY, 10, 5);
        String call = null;
        // Takes the symbol and expiry of the last option in the portfolio; the portfolio must hold
        // one, or call stays null and the spread can't be built.
        for (PortfolioEntry entry : app().getPortfolio()) {
            if (entry.isOption()) {
                call = entry.getSymbol();
                expiry = DateFormat.getDateInstance(DateFormat.MEDIUM).format(entry.getQuote().getExpirationDate());
            }
        }
        // One leg template, filled with a transaction and a symbol; Gson's fromJson(String) parses
        // leniently, so the unquoted names and single-quoted strings are accepted.
        String leg = "{quantity:1,orderType:LIMIT,transaction:%s,quote:{symbol:'%s'}}";
        // The second leg's symbol swaps 00190000 for 00200000 in the first; the tests expect these
        // legs as the calls at 190.00 and 200.00.
        app().createAPI().placeOptionMultileg(new Gson().fromJson("{spreadPrice:1.0,validity:DAY,legs:[" + String.format(leg, "BUY_TO_OPEN", call)
                + "," + String.format(leg, "SELL_TO_OPEN", call.replace("00190000", "00200000")) + "]}", SpreadOptionTraderOrderItem.class));
        // The market sale is the order that ends up in the executed list.
        place("JPM", OrderType.MARKET, Transaction.SELL, 10, 0);
        ((NavigationView) main.findViewById(id("platform_nav_view"))).getMenu().performIdentifierAction(id("platform_nav_order_tag"), 0);
        // Waits for the orders screen and three laid-out rows in today's list before any tab is
        // chosen.
        await(() -> front() instanceof MainOrderFragment && list(0) != null && list(0).getChildCount() == 3);
        select(tab);
    }

    private void place(String symbol, OrderType type, Transaction transaction, long quantity, double limit) throws Exception {
        EquityOrder order = new EquityOrder();
        order.setSymbol(symbol);
        order.setOrderType(type);
        order.setTransaction(transaction);
        order.setQuantity(quantity);
        order.setLimitPrice(limit);
        order.setFillType(FillType.ANY);
        order.setValidity(Validity.DAY);
        // Placed through the API for the current account, without going through the trade screen.
        app().createAPI().placeEquity(order, app().getCurrentAccount().getAccountId());
    }

    private Fragment front() {
        // The fragment in the main content container, which drawer navigation replaces.
        return main.getSupportFragmentManager().findFragmentById(id("main_content"));
    }

    private void select(int tab) {
        ((TabLayout) main.findViewById(id("orderTabStrip"))).getTabAt(tab).select();
        // Runs the host for 200 ms so the chosen page is shown before its list is read.
        Host.run(200);
    }

    /** The list of a tab: 0 today, 1 latest, 2 executed, 3 open. */
    private ListView list(int tab) {
        // Null while the orders screen is not in front; callers' await conditions test for null
        // and keep polling through transitions.
        if (!(front() instanceof MainOrderFragment)) {
            return null;
        }
        for (Fragment page : front().getChildFragmentManager().getFragments()) {
            // Matches the page by its list type, indexed by tab number through the order of
            // OrderListType's constants.
            if (page instanceof OrderDisplayFragment && ((OrderDisplayFragment) page).getOrderType() == OrderListType.values()[tab]) {
                return page.getView().findViewById(id("order_list"));
            }
        }
        return null;
    }

    private static List<List<String>> rows(ListView list) {
        List<List<String>> rows = new ArrayList<>();
        // Counts laid-out children, not adapter items, so rows off screen are left out.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(Host.texts(list.getChildAt(i)));
        }
        return rows;
    }

    /** Pull to refresh: what the layout does once the spinner is dragged far enough. */
    private static void pull(ListView list) throws Exception {
        // SwipeRefreshLayout keeps its refresh listener in a private field; calling it does what a
        // completed drag does, with no touch events. The list's parent must be that layout or the
        // cast fails.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
        Host.step();
    }

    /** Taps the row of the open list and waits until the page has the order's status from the service. */
    private void openOrder(int position) {
        ListView open = list(3);
        // Keeps the tapped order so the wait can tell when the app's current order has been
        // replaced.
        Order tapped = ((OrderItem) open.getItemAtPosition(position)).getOrder();
        open.performItemClick(open.getChildAt(position), position, position);
        // Compares by identity: a different object, even with equal contents, means the update
        // arrived.
        await(() -> front() instanceof OrdersItemDialogFragment && app().getCurrentOrder() != tapped
                && main.findViewById(id("orderDetail")).getVisibility() == View.VISIBLE);
        Host.run(200);
    }

    /** The texts of a leg's slide. */
    private List<String> slide(int leg) {
        // A single-leg order has one slide with index -1, so leg 0 of such an order is looked up
        // as -1.
        for (Fragment slide : OrdersItemDialogFragment.getInstance().getChildFragmentManager().getFragments()) {
            if (slide instanceof OrderItemDialogFragmentSlideDetail
                    && slide.getArguments().getInt(OrdersItemDialogFragment.SLIDE_ORDER) == (leg == 0 && app().getCurrentOrder().getOrderLegs().isEmpty() ? -1 : leg)) {
                return Host.texts(slide.getView());
            }
        }
        // Empty when no slide matches, so a waiting contains check keeps polling.
        return new ArrayList<>();
    }

    /** Types on the soft keyboard into the field, in place of its text. */
    private static void type(EditText field, String text) {
        field.requestFocus();
        InputConnection input = field.onCreateInputConnection(new EditorInfo());
        // Selecting all the text first makes the commit replace it, and the commit fires the
        // field's text watchers as typing would; cursor position 1 leaves the cursor after the new
        // text.
        input.setSelection(0, field.length());
        input.commitText(text, 1);
        Host.step();
    }

    private void back() {
        main.onBackPressed();
        // Waits until the orders screen is in front with open rows laid out, then selects the open
        // tab for the caller.
        await(() -> front() instanceof MainOrderFragment && list(3) != null && list(3).getChildCount() > 0);
        select(3);
    }
}
