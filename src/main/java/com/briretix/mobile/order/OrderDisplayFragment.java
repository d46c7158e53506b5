/*
 * Base page for one order list, with the list chosen by each subclass through getOrderType.
 * refresh pulls that list from OrbisApp, wraps each order in an OrderItem, sorts by
 * OrderItem.Comparators.OrderRef, and keeps the same items in both the orders field and the
 * adapter. A row position therefore indexes both, and the click handlers rely on that. refresh
 * runs when the view is created, on pull-to-refresh, and on each ORDERS_UPDATED broadcast received
 * while the fragment is started. A tap opens the order detail screen, and a long press opens an
 * order dialog.
 */
package com.briretix.mobile.order;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.briretix.api.Order;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.portfolio.BundlePassType;
import com.briretix.mobile.portfolio.PortfolioOrderDialogFragment;
import com.briretix.mobile.service.PlatformService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract public class OrderDisplayFragment extends Fragment {
    /**
     * Created in onCreateView. refresh only fills it once it exists.
     */
    private OrdersItemAdapter orderAdapter;
    /**
     * Mirrors the adapter's contents in the same sorted order, so a list position can be looked up
     * here.
     */
    private List<OrderItem> orders = new ArrayList<>();
    /**
     * Captured in onAttach. onCreateView builds nothing while it is null.
     */
    private FragmentActivity orderDisplayFragmentContext;

    public OrderDisplayFragment() {
        super();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final View v = inflater.inflate(R.layout.orders, container, false);

        Activity activity = getActivity();
        if (activity == null || orderDisplayFragmentContext == null) {
            return v;
        }

        // Any failed guard from here on returns the layout with an empty or unwired list.
        OrbisApp application = (OrbisApp) activity.getApplication();
        if (application == null) {
            return v;
        }

        //Orders List View
        orderAdapter = new OrdersItemAdapter(orderDisplayFragmentContext, R.layout.order_row);
        final ListView orderList = v.findViewById(R.id.order_list);
        if (orderList == null) {
            return v;
        }
        orderList.setAdapter(orderAdapter);
        orderList.setNestedScrollingEnabled(true);
        registerForContextMenu(orderList);

        // A long press shows PortfolioOrderDialogFragment with the company name, row position,
        // ORDER pass type and this page's list type. Returning true consumes the press, so the
        // item click listener does not also fire.
        orderList.setOnItemLongClickListener((adapterView, view, position, l) -> {
            FragmentActivity act = getActivity();
            if (act == null) {
                return true;
            }

            OrbisApp application1 = (OrbisApp) act.getApplication();
            if (application1 == null) {
                return true;
            }

            final Bundle bundle = new Bundle();
            if (orders != null && position >= 0 && position < orders.size()) {
                // Sorting again with the comparator used in refresh keeps orders aligned with the
                // adapter rows before indexing by position.
                Collections.sort(orders, OrderItem.Comparators.OrderRef);
                final Order order = orders.get(position).getOrder();
                bundle.putString(PortfolioOrderDialogFragment.BUNDLE_COMPANY_NAME, order.getQuote().getCompanyName());
                bundle.putInt(PortfolioOrderDialogFragment.BUNDLE_POSITION, position);
                bundle.putSerializable(PortfolioOrderDialogFragment.BUNDLE_TYPE, BundlePassType.ORDER);
                bundle.putSerializable(PortfolioOrderDialogFragment.BUNDLE_ORDER_TYPE, getOrderType());

                final PortfolioOrderDialogFragment dialogFragment = new PortfolioOrderDialogFragment();
                // Running pending transactions first lets the tag lookup see a dialog committed
                // moments ago. A repeated long press then does not open a second dialog.
                act.getSupportFragmentManager().executePendingTransactions();
                if (act.getSupportFragmentManager().findFragmentByTag("PortfolioOrderDialogFragment") == null) {
                    dialogFragment.setArguments(bundle);
                    dialogFragment.show(act.getSupportFragmentManager().beginTransaction(),
                            "PortfolioOrderDialogFragment");
                }
            }

            return true;
        });

        // setup an onclick listener to get the current order
        orderList.setOnItemClickListener((adapterView, view, position, l) -> {
            FragmentActivity act = getActivity();
            if (act == null) {
                return;
            }

            OrbisApp application1 = (OrbisApp) act.getApplication();
            if (application1 == null) {
                return;
            }

            if (orders != null && position >= 0 && position < orders.size()) {
                final Order order = orders.get(position).getOrder();

                application1.setCurrentOrder(order);
                final Bundle bundle = new Bundle();
                bundle.putSerializable(OrdersItemDialogFragment.CurrentOrder, order);
                Intent intent = new Intent(act, PlatformService.class);
                intent.setAction(PlatformService.UPDATE_DATA);
                act.startService(intent);
                final OrdersItemDialogFragment orderItemFragment = OrdersItemDialogFragment.getInstance();
                // getInstance hands out a fragment that may already be shown. If it is added, its
                // arguments are left alone and no transaction is made.
                if (!orderItemFragment.isAdded()) {
                    orderItemFragment.setArguments(bundle);
                    final FragmentTransaction orderItemTransfer = act.getSupportFragmentManager().beginTransaction();
                    orderItemTransfer.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
                    orderItemTransfer.replace(R.id.main_content, orderItemFragment).addToBackStack(null).commit();
                }
            }
        });


        SwipeRefreshLayout swipeRefreshLayout = v.findViewById(R.id.orders);
        if (swipeRefreshLayout != null) {
            // The list is rebuilt at once from the data OrbisApp already holds, and the spinner is
            // stopped right away. Newer data reaches the list only if ORDERS_UPDATED is later
            // broadcast and handled by QuoteReceiver.
            swipeRefreshLayout.setOnRefreshListener(() -> {
                Activity act = getActivity();
                if (act == null) {
                    return;
                }
                Intent intent = new Intent(act, PlatformService.class);
                intent.setAction(PlatformService.UPDATE_DATA);
                act.startService(intent);

                //fetch with push down refresh
                refresh();
                swipeRefreshLayout.setRefreshing(false);
            });
        }

        refresh();
        return v;
    }

    /**
     * Picks which of the application's order lists this page shows.
     */
    abstract public OrderListType getOrderType();

    /**
     * Rebuilds the list only when an active connected network exists and the adapter is built.
     * Otherwise the current rows stay as they are. Both collections are cleared before refilling,
     * so an update replaces rather than appends.
     */
    private void refresh() {
        Activity act = getActivity();
        if (act == null) {
            return;
        }

        final OrbisApp application = (OrbisApp) act.getApplication();
        if (application == null) {
            return;
        }

        final ConnectivityManager conMgr = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null) {
            return;
        }
        final NetworkInfo info = conMgr.getActiveNetworkInfo();
        if (info != null && info.isConnected() && orders != null && orderAdapter != null) {

            orderAdapter.clear();
            orders.clear();

            application.getOrderList(getOrderType()).forEach(order -> {
                orders.add(new OrderItem(order));
            });

            Collections.sort(orders, OrderItem.Comparators.OrderRef);
            orderAdapter.addAll(orders);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Precondition: the host must be a FragmentActivity, otherwise this cast throws
        // ClassCastException.
        orderDisplayFragmentContext = (FragmentActivity) context;

    }

    /**
     * Reloads the list when PlatformService broadcasts ORDERS_UPDATED. Other or empty actions are
     * ignored.
     */
    private BroadcastReceiver QuoteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {

            Activity activity = getActivity();
            if (activity == null || intent == null) {
                return;
            }

            final String action = intent.getAction();
            if (action == null || action.isEmpty()) {
                return;
            }

            if (PlatformService.ORDERS_UPDATED.equals(action)) {
                refresh();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Registered each time the page is shown again and unregistered in onStop.
        activity.registerReceiver(QuoteReceiver, new IntentFilter(PlatformService.ORDERS_UPDATED));
    }

    @Override
    public void onStop() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        try {
            // Throws if the receiver is not registered, for example when onStart found no
            // activity. The exception is ignored.
            activity.unregisterReceiver(QuoteReceiver);
        } catch (Throwable t) {
        }
        super.onStop();
    }
}
