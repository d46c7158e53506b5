/*
 * Dialog listing the user's open orders for one symbol; swiping a cancelable row left asks for
 * confirmation and then cancels that order. On creation it asks the platform service to refresh
 * its data. While the dialog is started it listens for ORDERS_UPDATED, reads the app's open order
 * list and keeps only orders whose symbol matches the one in the arguments. The filtered list is
 * the same instance the adapter shows, so it is changed in place and followed by a notify call. A
 * confirmed cancel starts a task and removes the row locally at once.
 */
package com.briretix.mobile.trade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briretix.api.Order;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.order.OrderListType;
import com.briretix.mobile.service.PlatformService;
import com.briretix.mobile.tasks.CancelCurrentOrder;

import java.util.ArrayList;
import java.util.List;

public class OptionTradeOpenOrderDialogFragment extends DialogFragment {
    /**
     * Rows on screen, created in onCreate and handed to the adapter in onCreateView. A new list
     * assigned here would not reach the adapter, which keeps the first one.
     */
    private List<Order> openOrderList;
    private OptionTradeOpenOrderAdapter optionTradeOpenOrderAdapter;
    private RecyclerView optionTradeOpenOrderRecycleView;
    private RecyclerView.LayoutManager optionTradeOpenOrderLayoutManager;
    /**
     * Latest unfiltered open order list from the application, replaced on each ORDERS_UPDATED
     * broadcast.
     */
    private List<Order> openOrders;
    /**
     * Symbol from the arguments; only orders with an equal symbol are shown.
     */
    private String symbol;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Activity optionTradeOpenOrderActivity = getActivity();
        if (optionTradeOpenOrderActivity == null) {
            return;
        }

        // Created here, before onCreateView, so the adapter can be given this same instance.
        openOrderList = new ArrayList<>();
        Intent loginIntent = new Intent(optionTradeOpenOrderActivity, PlatformService.class);
        loginIntent.setAction(PlatformService.UPDATE_DATA);
        // Asks the service to refresh, then listens for ORDERS_UPDATED to fill the list. The
        // receiver is registered on the activity in onStart and removed in onStop.
        optionTradeOpenOrderActivity.startService(loginIntent);
    }

    @Override
    public void onStart() {
        super.onStart();
        final Activity optionTradeOpenOrderActivity = getActivity();
        if (optionTradeOpenOrderActivity == null) {
            return;
        }
        optionTradeOpenOrderActivity.registerReceiver(appBroadcastReceiver, new IntentFilter(PlatformService.ORDERS_UPDATED));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View optionTradeOpenOrderView = inflater.inflate(R.layout.option_trade_open_order_dialog, container, false);
        final FragmentActivity optionTradeOpenOrderActivity = getActivity();
        if (optionTradeOpenOrderActivity == null) {
            return optionTradeOpenOrderView;
        }
        final Bundle openOrderBundle = getArguments();
        if (openOrderBundle == null) {
            return optionTradeOpenOrderView;
        }

        symbol = openOrderBundle.getString(MainOptionTradeFragment.ORDER_DIALOG_SYMBOL);

        optionTradeOpenOrderRecycleView = optionTradeOpenOrderView.findViewById(R.id.option_trade_open_order_item_recycler_view);
        optionTradeOpenOrderLayoutManager = new LinearLayoutManager(optionTradeOpenOrderActivity);
        optionTradeOpenOrderRecycleView.setItemAnimator(new DefaultItemAnimator());
        // The adapter shares openOrderList, so getOpenOrder and the swipe handler change what it
        // displays.
        optionTradeOpenOrderAdapter = new OptionTradeOpenOrderAdapter(openOrderList);
        optionTradeOpenOrderRecycleView.setLayoutManager(optionTradeOpenOrderLayoutManager);
        optionTradeOpenOrderRecycleView.setAdapter(optionTradeOpenOrderAdapter);
        // Left is passed as both the drag and swipe direction, but onMove refuses every move, so
        // only left swipes act.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.LEFT, ItemTouchHelper.LEFT) {
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Returning 0 blocks swiping for orders that cannot be cancelled. Out-of-range
                // positions fall back to the default left swipe.
                final int swipePos = viewHolder.getAdapterPosition();
                if (openOrderList != null && swipePos >= 0 && swipePos < openOrderList.size()) {
                    final Order order = openOrderList.get(swipePos);
                    if (order != null && !order.getCancelable()) {
                        return 0;
                    }
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                final int swipedPos = viewHolder.getAdapterPosition();
                // The order is captured at swipe time. It is null if the position no longer
                // matches the list.
                final Order swipedOrder = (openOrderList != null && swipedPos >= 0 && swipedPos < openOrderList.size())
                        ? openOrderList.get(swipedPos) : null;
                // The dialog cannot be dismissed without a choice. The swiped row stays hidden
                // until a button handler redraws or removes it.
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getString(R.string.option_trade_open_order_title))
                        .setMessage(getString(R.string.option_trade_open_order_message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (viewHolder == null) {
                                    return;
                                }
                                // The order was taken at swipe time; its position is looked up again
                                // at confirm time, because the list may have been refreshed while the
                                // dialog was open.
                                if (openOrderList != null && swipedOrder != null) {
                                    final int swipePos = openOrderList.indexOf(swipedOrder);
                                    // The order is gone from the refreshed list but is still
                                    // cancelled, and the whole list is redrawn.
                                    if (swipePos < 0) {
                                        cancelOrder(swipedOrder);
                                        optionTradeOpenOrderAdapter.notifyDataSetChanged();
                                        return;
                                    }
                                    // The index comes from indexOf, not the swipe position. For
                                    // example, an order swiped at position 3 that a refresh moved
                                    // to 1 is removed at 1. notifyItemRemoved animates only that
                                    // row.
                                    cancelOrder(swipedOrder);
                                    openOrderList.remove(swipePos);
                                    optionTradeOpenOrderAdapter.notifyItemRemoved(swipePos);
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //which - The button that was clicked (ex. DialogInterface. BUTTON1) or the position of the item clicked
                                if (optionTradeOpenOrderAdapter != null) {
                                    // Redrawing all rows brings the swiped row back into view.
                                    optionTradeOpenOrderAdapter.notifyDataSetChanged();
                                }
                            }
                        }).create();
                dialog.show();
            }
        }).attachToRecyclerView(optionTradeOpenOrderRecycleView);

        return optionTradeOpenOrderView;
    }
    private BroadcastReceiver appBroadcastReceiver = new BroadcastReceiver() {
        /**
         * This method is called when the BroadcastReceiver is receiving an Intent
         * broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final Activity optionTradeOpenOrderActivity = getActivity();
            if (optionTradeOpenOrderActivity == null) {
                return;
            }

            String action = intent.getAction();
            if (action == null || action.isEmpty()) {
                return;
            }

            OrbisApp orbisApp = (OrbisApp) optionTradeOpenOrderActivity.getApplication();
            if (orbisApp == null) {
                return;
            }

            // Only ORDERS_UPDATED is acted on; other actions are ignored.
            if (action.equals(PlatformService.ORDERS_UPDATED)) {
                openOrders = orbisApp.getOrderList(OrderListType.OPEN);
                getOpenOrder();
            }
        }
    };

    /**
     * Rebuilds the rows from the latest list by matching symbols, keeping the incoming order. For
     * example, with symbol X and incoming orders for X, Y and X, two rows remain. This can run
     * before onCreateView; the list still fills, and the notify call is skipped while there is no
     * adapter.
     */
    public void getOpenOrder() {
        // A null incoming list leaves the rows currently shown unchanged.
        if (openOrders != null && openOrderList != null) {
            openOrderList.clear();
            for (Order order : openOrders) {
                if (order.getSymbol().equals(symbol)) {
                    openOrderList.add(order);
                }
            }

            if (optionTradeOpenOrderAdapter != null) {
                optionTradeOpenOrderAdapter.notifyDataSetChanged();
            }
        }
    }

    private void cancelOrder(Order cancelOrder) {
        // The task gets this fragment and the order. Removing the row is left to the swipe
        // handler, which does it right after starting the task without waiting for a result.
        CancelCurrentOrder cancelOrderTask = new CancelCurrentOrder(this, cancelOrder);
        cancelOrderTask.execute();
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            final Activity tradeActivity = getActivity();
            if (tradeActivity == null) {
                return;
            }
            // Pairs with the registration in onStart. If the receiver is not registered, Android
            // throws IllegalArgumentException, which is caught and logged.
            tradeActivity.unregisterReceiver(appBroadcastReceiver);
        } catch (IllegalArgumentException illegalArgumentException) {
            Log.e(getClass().getSimpleName(), getString(R.string.app_broadcast_receiver_not_register));
        }
    }
}
