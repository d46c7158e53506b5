package com.briretix.mobile.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.briretix.host.AppTest;
import com.briretix.host.Host;
import com.briretix.mobile.R;
import com.briretix.mobile.order.OrderListType;
import com.briretix.mobile.platform.ActivityMainPlatform;
import com.briretix.mobile.service.PlatformService;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** What the trade tests share: the Trade screen from the drawer, typing, toasts, dialogs and the swipe. */
abstract class TradeScreens extends AppTest {

    /** Opens Trade from the drawer of the main screen, as the user would. */
    static void openTrade(ActivityMainPlatform main) {
        NavigationView nav = main.findViewById(R.id.platform_nav_view);
        nav.getMenu().performIdentifierAction(R.id.platform_nav_trade_tag, 0);
        await(() -> Host.current().findViewById(R.id.equity_trade_symbol_edit_text) != null);
    }

    static void selectTab(int strip, int index) {
        ((TabLayout) Host.current().findViewById(strip)).getTabAt(index).select();
        Host.run(300);
    }

    static void type(int id, String text) {
        ((TextView) Host.current().findViewById(id)).setText(text);
        Host.step();
    }

    static void awaitToast(String start) {
        await(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(start));
    }

    static List<String> texts(View view) {
        return Host.texts(view);
    }

    static Activity activity() {
        return Host.current();
    }

    /** The list of the support dialog that is showing. */
    static RecyclerView dialogList(int id) {
        await(() -> dialog() != null && dialog().getView() != null);
        return dialog().getView().findViewById(id);
    }

    static DialogFragment dialog() {
        for (Fragment f : ((FragmentActivity) activity()).getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                return (DialogFragment) f;
            }
        }
        return null;
    }

    static void closeDialog() {
        dialog().dismiss();
        Host.step();
    }

    /**
     * Of two open orders in the dialog, whose rows show their limit prices (one of them the given one), one is swiped
     * away and confirmed; the other is then cancelled on the broker's side, and the next refresh empties the list.
     */
    static void cancelBySwipeThenElsewhere(RecyclerView orders, String limit) throws Exception {
        await(() -> orders.getChildCount() == 2);
        assertTrue(texts(orders).contains(limit));
        // No refresh of the order lists may come between the swipe and the look at the list: the platform
        // service is stopped, and its refresh under way ends first.
        Host.stopServices();
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getName().startsWith(PlatformService.class.getName())));
        swipeLeft(orders, orders.getChildAt(0));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, orders.getChildCount());
        awaitToast("Order cancelled");

        await(() -> app().getOrderList(OrderListType.OPEN).size() == 1);
        app().createAPI().cancelOrder(app().getOrderList(OrderListType.OPEN).get(0).getOurRef());
        app().startService(new Intent(app(), PlatformService.class).setAction(PlatformService.UPDATE_DATA));
        await(() -> orders.getChildCount() == 0);
    }

    /** Drags the row leftwards across the list, as a finger would. */
    private static void swipeLeft(RecyclerView list, View row) {
        float x = row.getLeft() + row.getWidth() * 0.9f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x - i * row.getWidth() * 0.08f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x - row.getWidth() * 0.8f, y, 0));
        ShadowAlertDialog.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }
}
