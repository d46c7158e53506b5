/*
 * A dialog that lists the open orders for one symbol and lets the user swipe left to cancel a
 * cancelable order after a yes/no confirmation. onCreate makes the empty shared list and asks
 * PlatformService for an update. onStart registers a receiver that, on ORDERS_UPDATED, reads the
 * app's open orders and refills that same list through getOpenOrder. onCreateView reads the symbol
 * argument and wires the list to the adapter and swipe helper. The adapter, the swipe handlers and
 * the refill all share one list instance, so onCreate must create it before onCreateView builds
 * the adapter; onStop unregisters the receiver.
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

public class EquityTradeOpenOrderDialogFragment extends DialogFragment {

    /**
     * Bundle key read in onCreateView for the symbol the orders are filtered on.
     */
    public static final String OPEN_ORDER_DIALOG_SYMBOL = String.valueOf(EquityTradePortfolioDialogFragment.class) + ".OPEN_ORDER_DIALOG_SYMBOL";
    private String symbol;
    private RecyclerView equityTradeOpenOrderRecycleView;
    private EquityTradeOpenOrderAdapter equityTradeOpenOrderAdapter;
    private RecyclerView.LayoutManager equityTradeOpenOrderLayoutManager;
    /**
     * openOrders is the app's full open-order list, replaced on each ORDERS_UPDATED broadcast.
     * openOrderList is the subset for symbol that the adapter shows.
     */
    private List<Order> openOrders;
    private List<Order> openOrderList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        // Returning early leaves openOrderList null, so the adapter shows no rows and getOpenOrder
        // and the swipe handlers skip their work.
        if(activity == null) {
            return;
        }

        openOrderList = new ArrayList<>();

        // Asks the service for fresh data. Results come back as an ORDERS_UPDATED broadcast to the
        // receiver registered in onStart.
        Intent intent = new Intent(activity, PlatformService.class);
        intent.setAction(PlatformService.UPDATE_DATA);
        activity.startService(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        if(activity == null) {
            return;
        }

        // The receiver is registered in onStart and removed in onStop, so order updates only
        // arrive while the dialog is started.
        activity.registerReceiver(appBroadcastReceiver, new IntentFilter(PlatformService.ORDERS_UPDATED));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.equity_trade_open_order_dialog, container, false);

        FragmentActivity fragmentActivity = getActivity();
        if(fragmentActivity == null) {
            return view;
        }

        // Without arguments the symbol, adapter and swipe helper are never set up, and the layout
        // is shown empty.
        Bundle fragmentArgument = getArguments();
        if(fragmentArgument == null) {
            return view;
        }

        symbol = fragmentArgument.getString(OPEN_ORDER_DIALOG_SYMBOL);
        equityTradeOpenOrderRecycleView = (RecyclerView) view.findViewById(R.id.equity_trade_open_order_item_recycler_view);
        equityTradeOpenOrderLayoutManager = new LinearLayoutManager(fragmentActivity);
        equityTradeOpenOrderRecycleView.setItemAnimator(new DefaultItemAnimator());
        equityTradeOpenOrderAdapter = new EquityTradeOpenOrderAdapter(openOrderList);
        equityTradeOpenOrderRecycleView.setLayoutManager(equityTradeOpenOrderLayoutManager);
        equityTradeOpenOrderRecycleView.setAdapter(equityTradeOpenOrderAdapter);

        // Both drag and swipe flags are LEFT, but onMove returns false, so dragging never reorders
        // rows.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback (
                ItemTouchHelper.LEFT, ItemTouchHelper.LEFT) {

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Returning 0 turns off swiping for that row, so only orders whose getCancelable
                // is true can be swiped. Positions out of range fall back to the default LEFT.
                int position = viewHolder.getAdapterPosition();
                if(openOrderList != null) {
                    if(position >= 0 && position < openOrderList.size()) {
                        Order swipeToOrder = openOrderList.get(position);
                        if(swipeToOrder != null) {
                            if(!swipeToOrder.getCancelable()) {
                                return 0;
                            }
                        }
                    }
                }

                return super.getSwipeDirs(recyclerView, viewHolder);
            }


            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(final RecyclerView.ViewHolder viewHolder, int swipeDirection) {
                FragmentActivity fragmentActivity = getActivity();
                if(fragmentActivity == null) {
                    return;
                }
                final int swipedPosition = viewHolder.getAdapterPosition();
                // Captures the Order object at swipe time so the click handler can find it again
                // with indexOf, which compares with equals.
                final Order swipedOrder = (openOrderList != null && swipedPosition >= 0 && swipedPosition < openOrderList.size())
                        ? openOrderList.get(swipedPosition) : null;

                AlertDialog.Builder cancelOrderDialog = new AlertDialog.Builder(fragmentActivity);
                // The confirmation can't be dismissed with back or an outside touch. One of the
                // two buttons therefore always runs, and the swiped row is either removed or
                // redrawn.
                cancelOrderDialog
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getString(R.string.equity_trade_open_order_title))
                        .setMessage(getString(R.string.equity_trade_open_order_message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(viewHolder == null) {
                                    return;
                                }

                                // The order was taken at swipe time; its position is looked up
                                // again at click time, since a refresh may have changed the list
                                // while the dialog was open.
                                if(openOrderList != null && swipedOrder != null) {
                                    int position = openOrderList.indexOf(swipedOrder);
                                    // The cancel request is sent even when the order has left the
                                    // list. In that case the whole list is redrawn to bring back
                                    // the swiped row.
                                    cancelOrder(swipedOrder);
                                    if(position < 0) {
                                        equityTradeOpenOrderAdapter.notifyDataSetChanged();
                                        return;
                                    }
                                    // Removal and notifyItemRemoved use the same freshly found
                                    // index, which keeps the adapter's positions in step with the
                                    // list.
                                    openOrderList.remove(position);
                                    equityTradeOpenOrderAdapter.notifyItemRemoved(position);
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(equityTradeOpenOrderAdapter != null) {
                                    // Redrawing brings back the row that ItemTouchHelper moved off
                                    // screen during the swipe.
                                    equityTradeOpenOrderAdapter.notifyDataSetChanged();
                                }
                            }
                        })
                        .create()
                        .show();
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(equityTradeOpenOrderRecycleView);

        return view;
    }

    /**
     * Refills openOrderList with orders whose symbol exactly equals symbol. A null openOrders
     * leaves the previous contents in place.
     */
    public void getOpenOrder() {
        if(openOrders != null) {

            if(openOrderList != null) {
                openOrderList.clear();

                // symbol is set in onCreateView. A broadcast handled before then matches nothing,
                // since equals(null) is false.
                for(Order order : openOrders) {
                    if(order.getSymbol().equals(symbol)) {
                        openOrderList.add(order);
                    }
                }

                if(equityTradeOpenOrderAdapter != null) {
                    equityTradeOpenOrderAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void cancelOrder(Order order) {
        // Starts the cancel task for this order with this fragment. The row is removed locally
        // without waiting for the task's outcome.
        CancelCurrentOrder cancelCurrentOrder = new CancelCurrentOrder(this, order);
        cancelCurrentOrder.execute();
    }

    private BroadcastReceiver appBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity activity = getActivity();
            if(activity == null) {
                return;
            }

            String action = intent.getAction();
            // Intents without an action are ignored, and only ORDERS_UPDATED, the single action in
            // the filter registered in onStart, triggers a refill.
            if(action == null || action.isEmpty()) {
                return;
            }

            OrbisApp orbisApp = (OrbisApp) activity.getApplication();
            if(orbisApp == null) {
                return;
            }

            if(action.equals(PlatformService.ORDERS_UPDATED)) {
                // A null return from the app leaves openOrderList unchanged, since getOpenOrder
                // skips a null openOrders.
                openOrders = orbisApp.getOrderList(OrderListType.OPEN);
                getOpenOrder();
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();

        // unregisterReceiver throws IllegalArgumentException when the receiver isn't registered,
        // for example if onStart returned before registering. That case is logged instead.
        try {
            Activity activity = getActivity();
            if(activity == null) {
                return;
            }
            activity.unregisterReceiver(appBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(this.getClass().getSimpleName(), getString(R.string.app_broadcast_receiver_not_register));
        }
    }
}
