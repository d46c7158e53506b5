/*
 * Shows the details of one order. onCreateView reads the Order from the arguments under
 * CurrentOrder and sets the cancel and replace buttons from it. It builds one slide fragment per
 * order leg into fragmentList, and the inner adapter pages through that list under tabs and a
 * circle indicator. Between onStart and onStop a receiver listens for ORDER_STATUS_UPDATED and
 * re-applies the button state from the app's current order. Cancel runs CancelCurrentOrder after a
 * confirmation dialog. Cancel-and-replace asks PlatformService to refresh data, then opens a child
 * dialog holding the app's current order.
 */
package com.briretix.mobile.order;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.example.android.common.view.SlidingTabLayout;
import com.briretix.api.Order;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.service.PlatformService;
import com.briretix.mobile.tasks.CancelCurrentOrder;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class OrdersItemDialogFragment extends Fragment {

    /**
     * Both keys are the class's string form plus a suffix. CurrentOrder keys the Order both in
     * this fragment's arguments and in the bundle handed to the cancel-and-replace dialog.
     * SLIDE_ORDER keys each slide's leg index.
     */
    public static final String CurrentOrder = String.valueOf(OrdersItemDialogFragment.class) + "currentOrder" ;
    public static final String SLIDE_ORDER = String.valueOf(OrdersItemDialogFragment.class) + "SLIDE_ORDER" ;

    private static OrdersItemDialogFragment instance = new OrdersItemDialogFragment();
    /**
     * Written only in onCreateView and read by OrderDirectFragmentAdapter. A fragment's position
     * in this list is its page position.
     */
    private List<Fragment> fragmentList = new ArrayList<Fragment>() ;
    private Order order ;

    public OrdersItemDialogFragment() {}

    public static OrdersItemDialogFragment getInstance() {
        return instance;
    }

    /**
     * Refreshes the button state from the app's current order rather than from the order in the
     * arguments, so the view follows later status changes.
     */
    private BroadcastReceiver OrderStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Activity activity = OrdersItemDialogFragment.this.getActivity();
            // getActivity is null once the fragment is detached; a broadcast arriving then is
            // dropped.
            if (activity == null || intent == null) return;

            OrbisApp app = (OrbisApp) activity.getApplication();
            if (app == null) return;

            String action = intent.getAction();
            if (action == null || action.isEmpty() ) return;

            if ( PlatformService.ORDER_STATUS_UPDATED.equals(action)) {
                View v = OrdersItemDialogFragment.this.getView();
                Order currentOrder = app.getCurrentOrder();
                if (v != null && currentOrder != null) {
                    OrdersItemDialogFragment.this.setOrderDetail(v, currentOrder);
                }
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.order_direct, container, false);

        Activity activity = getActivity();
        if (activity == null) return view;

        OrbisApp app = (OrbisApp) activity.getApplication();
        if (app == null) return view;

        Bundle b = getArguments();
        if (b != null) {

            Serializable so = b.getSerializable(CurrentOrder);
            if ( so instanceof Order) {

                order = (Order)so ;
                setOrderDetail(view, order);

                if (fragmentList != null) {
                    // Clearing first keeps slides from piling up when the view is created again
                    // for the same fragment.
                    fragmentList.clear() ;
                    // With no legs a single slide gets index -1. With 3 legs, slides get 0, 1 and
                    // 2 and show tabs "1", "2" and "3".
                    if (order.getOrderLegs().size() == 0) {
                        fragmentList.add(setOrderItemDialogSlideFragmentOrder(new OrderItemDialogFragmentSlideDetail(), -1));
                    } else {
                        for (int index = 0; index < order.getOrderLegs().size(); index++) {
                            fragmentList.add(setOrderItemDialogSlideFragmentOrder(new OrderItemDialogFragmentSlideDetail(), index));
                        }
                    }
                }
            }
        }

        ViewPager pager  = (ViewPager) view.findViewById(R.id.order_direct_view_pager);
        OrderDirectFragmentAdapter adapter = new OrderDirectFragmentAdapter(getChildFragmentManager());
        if ( pager!= null) {

            pager.setAdapter(adapter);
            // Keeps up to two pages on each side of the current one alive, so swiping between
            // nearby legs does not rebuild their fragments.
            pager.setOffscreenPageLimit(2);

            SlidingTabLayout slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.order_direct_slide_tab);
            if (slidingTabLayout != null) {
                slidingTabLayout.setDistributeEvenly(true);
                slidingTabLayout.setViewPager(pager);
            }

            // Deferred until after the current layout pass, then shows the first page.
            pager.post(new Runnable() {
                @Override
                public void run() {

                    Activity activity = getActivity();
                    if (activity == null) return;

                    ViewPager viewPager = (ViewPager) activity.findViewById(R.id.order_direct_view_pager);
                    if (viewPager == null) return ;
                    viewPager.setCurrentItem(0);

                }
            });
        }

        CirclePageIndicator indicatorView =  (CirclePageIndicator) view.findViewById(R.id.order_direct_indicator);
        if (indicatorView != null ) {

            if ( pager != null) indicatorView.setViewPager(pager);

            if (order != null) {
                List<Order> legs = order.getOrderLegs();
                if (legs != null) {
                    // With no legs only the single -1 slide exists, so the indicator is hidden.
                    // INVISIBLE still keeps its space in the layout.
                    if (legs.size() == 0) {
                        indicatorView.setVisibility(View.INVISIBLE);
                    } else {
                        indicatorView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        final Button cancelOrderButton = (Button)view.findViewById(R.id.cancelOrder);
        final Button cancelAndReplace = (Button)view.findViewById(R.id.cancelAndReplace);
        if (cancelOrderButton != null ) {
            // The order is cancelled only after the user confirms; the negative button just closes
            // the dialog.
            cancelOrderButton.setOnClickListener(v -> {
                Activity activity1 = getActivity();
                if (activity1 == null) return;
                new AlertDialog.Builder(activity1)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(activity1.getString(R.string.cancelOrderTitle))
                        .setMessage(activity1.getString(R.string.cancelOrderMessage))
                        .setPositiveButton(activity1.getString(R.string.yes), (dialog, which) -> {
                            OrdersItemDialogFragment.this.cancelOrder();
                        })
                        .setNegativeButton(activity1.getString(R.string.no), (dialog, which) -> {
                    })
                        .create()
                        .show();
                    });
        }

        if( cancelAndReplace != null) {
            cancelAndReplace.setOnClickListener(v -> replaceOrder());
        }
        return view;
    }


    /**
     * Only visibility is changed here: cancel shows when the order is cancelable, the detail panel
     * shows, and the progress bar hides. Replace shows only when the order is replaceable and
     * getNoLegs is exactly 1. For example, a replaceable order with 2 legs keeps replace GONE.
     */
    private void setOrderDetail(View view, Order order) {

        if (view == null || order == null ) return;

        NumberFormat qtyFormat = DecimalFormat.getInstance();
        qtyFormat.setMaximumFractionDigits(0);
        qtyFormat.setMinimumFractionDigits(0);

        NumberFormat priceFormat = DecimalFormat.getInstance();
        priceFormat.setMaximumFractionDigits(2);
        priceFormat.setMinimumFractionDigits(2);

        // With no quote nothing is touched, so the progress bar stays up until a later status
        // broadcast brings an order with a quote.
        if ( order.getQuote() == null ) return;

        boolean cancelable = order.getCancelable();
        boolean replaceable = order.isReplaceable();
        int noLegs = order.getNoLegs();

        Button b = (Button)view.findViewById(R.id.cancelOrder);
        Button c = (Button)view.findViewById(R.id.cancelAndReplace);
        LinearLayout l = (LinearLayout) view.findViewById(R.id.orderDetail);
        ProgressBar p = (ProgressBar) view.findViewById(R.id.orderDirectProgressBar);

        if (b != null) b.setVisibility(cancelable  ? View.VISIBLE : View.GONE);
        if (c != null) c.setVisibility(replaceable && noLegs == 1 ? View.VISIBLE : View.GONE);
        if (l != null) l.setVisibility(View.VISIBLE);
        if (p != null) p.setVisibility(View.GONE);
    }

    private void cancelOrder() {

        Activity activity = getActivity();
        if (activity == null) return;

        OrbisApp app = (OrbisApp) activity.getApplication();
        if (app == null) return;

        final Order order = app.getCurrentOrder();
        if (order == null) return;

        // The task gets this fragment and the app's current order, not the order read from the
        // arguments.
        CancelCurrentOrder task = new CancelCurrentOrder(this, order);
        task.execute();
    }

    private void replaceOrder() {

        Activity activity = getActivity();
        if (activity == null) return;

        OrbisApp app = (OrbisApp)activity.getApplication();
        if (app == null) return;

        final Order o = app.getCurrentOrder();
        if ( o == null) return;

        // The data refresh is requested before the duplicate check below, so it is sent even when
        // the dialog is already showing.
        Intent intent = new Intent(activity, PlatformService.class);
        intent.setAction(PlatformService.UPDATE_DATA);
        activity.startService(intent);

        final Bundle bundle = new Bundle();
        bundle.putSerializable(CurrentOrder, o);

        OrderCancelAndReplaceDialogFragment cancelAndReplaceFragment = new
                OrderCancelAndReplaceDialogFragment();

        FragmentManager childManager = getChildFragmentManager();
        // Flushing pending transactions lets a dialog shown by an earlier quick tap be found by
        // its tag. Finding one returns early, so no second dialog opens.
        childManager.executePendingTransactions();
        if (childManager.findFragmentByTag(OrdersItemDialogFragment.class.getName()) != null) return;
        cancelAndReplaceFragment.setArguments(bundle);
        // Gives the dialog a reference back to this fragment.
        cancelAndReplaceFragment.setBaseFragment(this);
        cancelAndReplaceFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
        cancelAndReplaceFragment.show(getChildFragmentManager(),OrdersItemDialogFragment.class.getName());
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        // Registered in onStart and unregistered in onStop, so updates are handled only while the
        // fragment is started.
        if (activity != null) activity.registerReceiver(OrderStatusReceiver, new IntentFilter(PlatformService.ORDER_STATUS_UPDATED));
    }

    @Override
    public void onStop() {

        // If registration was skipped, unregistering throws here.
        try {
            Activity activity = getActivity();
            if (activity != null) activity.unregisterReceiver(OrderStatusReceiver);
        } catch (Throwable t) {
            //ignore receiver not registered
        }
        super.onStop();
    }

    private class OrderDirectFragmentAdapter extends FragmentPagerAdapter {

        OrderDirectFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override public Fragment getItem(int i) {
            // Positions outside the list give null instead of throwing.
            return (fragmentList != null) && (i >= 0) && (i < fragmentList.size()) ? fragmentList.get(i) : null ;
        }
        @Override public int  getCount() { return fragmentList.size() ;}
        /** The tab of each slide shows its number, 1 for the first leg. */
        @Override public CharSequence getPageTitle(int i) { return String.valueOf(i + 1); }
        /**
         * Reports every page as gone, so a data set change removes the pages and adds them again
         * instead of keeping the old ones.
         */
        @Override public int  getItemPosition(Object o) { return POSITION_NONE; }
    }

    /**
     * Stores the leg index under SLIDE_ORDER in a new arguments bundle and returns the same
     * fragment.
     */
    private OrderItemDialogFragmentSlideDetail setOrderItemDialogSlideFragmentOrder ( OrderItemDialogFragmentSlideDetail fragment, int index) {
        Bundle bundle = new Bundle();
        bundle.putInt(SLIDE_ORDER, index);

        fragment.setArguments(bundle);
        return fragment ;
    }
}
