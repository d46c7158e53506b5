/*
 * Checks the rules the order screens build on. An order's cancel and replace flags hold only for a
 * whole quantity. A list row shows labels and the price that fits its status, and a reused row
 * view drops old profit or loss. A detail slide shows its own leg's status. The order helper fixes
 * quantity, prices and symbol so the expected strings are known, and the text helper reads widgets
 * by resource name. The slide case sends updates through the app object and a broadcast, then runs
 * the main looper so the slide redraws before it is read.
 */
package com.briretix.mobile.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.briretix.api.Order;
import com.briretix.api.OrderType;
import com.briretix.api.Quote;
import com.briretix.api.QuoteType;
import com.briretix.api.Transaction;
import com.briretix.api.User;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.service.PlatformService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules under the order screens: which orders can be cancelled or replaced, and the texts of a row and of a slide. */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {

    @Test
    public void onlyWholeQuantitiesAreCancelableOrReplaceable() {
        // Starts from the helper's whole quantity of 10, so both set flags read back true.
        Order order = order("1", Transaction.BUY, OrderType.LIMIT, "A", 0);
        order.setCancelable(true);
        order.setReplaceable(true);
        assertTrue(order.getCancelable() && order.isReplaceable());
        // A fractional quantity overrides both flags: at 2.5 the getters return false even though
        // the flags are still set.
        order.setQuantity(2.5);
        assertFalse(order.getCancelable() || order.isReplaceable());
        // Back at a whole 10, the getters follow the cleared flags, so true needs both a set flag
        // and a whole quantity.
        order.setQuantity(10);
        order.setCancelable(false);
        order.setReplaceable(false);
        assertFalse(order.getCancelable() || order.isReplaceable());
    }

    @Test
    public void rowShowsActionTypeAndPriceOfTheStatusAndNoStaleProfitOrLoss() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        OrdersItemAdapter adapter = new OrdersItemAdapter(activity, 0);
        Transaction[] actions = Transaction.values();
        // Types cycle by index modulo 4, so the eight actions pair with Market, Limit, Stop and
        // Stop limit twice, as the second expected list shows.
        OrderType[] types = {OrderType.MARKET, OrderType.LIMIT, OrderType.STOP, OrderType.STOP_LIMIT};
        for (int i = 0; i < actions.length; i++) {
            // Only row 0 carries a profit or loss (-12.3) and only row 1 has status E; every other
            // row has status A and profit 0.
            adapter.add(new OrderItem(order(String.valueOf(i), actions[i], types[i % 4], i == 1 ? "E" : "A", i == 0 ? -12.3 : 0)));
        }
        View row = null;
        List<String> labels = new ArrayList<>(), typeLabels = new ArrayList<>();
        for (int i = 0; i < actions.length; i++) {
            // Passes the previous row back as the recycled view, so each row after the first is
            // drawn into a view that held another order's texts, which is what exposes stale
            // profit or loss.
            row = adapter.getView(i, row, new FrameLayout(activity));
            labels.add(text(row, "order_action"));
            typeLabels.add(text(row, "order_type"));
            // -12.3 is shown with two decimals as -12.30; rows drawn later into that same view
            // must show empty text.
            assertEquals(i == 0 ? "-12.30" : "", text(row, "order_profitLoss"));
            // Row 1, with status E, shows the execution price 9 as 9.00; the others show the
            // expected price 7 as 7.00.
            assertEquals(i == 1 ? "9.00" : "7.00", text(row, "order_price"));
        }
        assertEquals(Arrays.asList("Buy", "Sell", "Short sell", "Buy to cover", "Buy to open", "Buy to close", "Sell to open", "Sell to close"), labels);
        assertEquals(Arrays.asList("Market", "Limit", "Stop", "Stop limit", "Market", "Limit", "Stop", "Stop limit"), typeLabels);
    }

    @Test
    public void slideShowsTheStatusOfItsOwnLegOnEachUpdate() {
        // The user and the current order are handed over through the app object; the slide's
        // arguments carry only the leg index.
        OrbisApp app = (OrbisApp) RuntimeEnvironment.getApplication();
        User user = new User();
        user.setQuoteType(QuoteType.REALTIME);
        app.setUser(user);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The outer order and both legs share reference 7; index 1 is the second leg, a sell to
        // open.
        Order spread = order("7", Transaction.BUY_TO_OPEN, OrderType.LIMIT, "A", 0);
        spread.setOrderLegs(Arrays.asList(order("7", Transaction.BUY_TO_OPEN, OrderType.LIMIT, "A", 0),
                order("7", Transaction.SELL_TO_OPEN, OrderType.LIMIT, "A", 0)));
        app.setCurrentOrder(spread);
        OrderItemDialogFragmentSlideDetail slide = new OrderItemDialogFragmentSlideDetail();
        Bundle arguments = new Bundle();
        arguments.putInt(OrdersItemDialogFragment.SLIDE_ORDER, 1);
        slide.setArguments(arguments);
        // commitNow attaches the slide synchronously, so its view exists before the first update
        // is read.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, slide).commitNow();

        List<String> statuses = new ArrayList<>();
        // Each code is set on the second leg only while the first stays A, so a slide reading the
        // wrong leg would show Accepted each time.
        for (String code : new String[]{"A", "B", "C", "E", "G", "P", "R", "W", "X"}) {
            Order update = order("7", Transaction.BUY_TO_OPEN, OrderType.LIMIT, "A", 0);
            update.setOrderLegs(Arrays.asList(order("7", Transaction.BUY_TO_OPEN, OrderType.LIMIT, "A", 0),
                    order("7", Transaction.SELL_TO_OPEN, OrderType.LIMIT, code, 0)));
            // Each update is a new Order with new legs, so the slide must re-read the app's
            // current order on every broadcast.
            app.setCurrentOrder(update);
            activity.sendBroadcast(new Intent(PlatformService.ORDER_STATUS_UPDATED));
            // Delivers the broadcast queued on the main looper; without it the slide still shows
            // the previous status.
            ShadowLooper.idleMainLooper();
            statuses.add(text(slide.getView(), "order_direct_slide_status"));
            assertEquals("Action: Sell to open", text(slide.getView(), "order_direct_slide_action"));
        }
        // Eight codes map to labels; X comes back unchanged.
        assertEquals(Arrays.asList("Accepted", "Partially executed", "Cancelled", "Executed", "Pending cancel", "Pending",
                "Rejected", "Waiting", "X"), statuses);
    }

    /** An order of 10 F expecting 7.00, executed at 9.00. */
    private static Order order(String ref, Transaction action, OrderType type, String status, double profitLoss) {
        Order order = new Order();
        order.setOurRef(ref);
        order.setSymbol("F");
        order.setQuantity(10);
        order.setActualTransaction(action);
        order.setOrderType(type);
        order.setTranslatedStatus(status);
        order.setExpectedPx(7);
        order.setExecPx(9);
        order.setProfitLoss(profitLoss);
        // One leg is recorded while the leg list is empty; the slide case replaces the list with
        // two legs.
        order.setNoLegs(1);
        order.setOrderLegs(new ArrayList<>());
        Quote quote = new Quote();
        quote.setSymbol("F");
        order.setQuote(quote);
        return order;
    }

    private static String text(View view, String name) {
        // Resolves the id by resource name in the app's package; an unknown name gives id 0, no
        // view is found and the read fails with an exception.
        return ((TextView) view.findViewById(view.getResources().getIdentifier(name, "id", view.getContext().getPackageName())))
                .getText().toString();
    }
}
