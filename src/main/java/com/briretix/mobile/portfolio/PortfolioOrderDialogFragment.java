/*
 * Shows a small dialog for one portfolio entry or order row, with a quotes button and a trading
 * button. Either button builds a PortfolioOrderTransactionItem from that row and replaces the main
 * content area with the matching page. The caller supplies the arguments bundle: the row's
 * position, its BundlePassType, the OrderListType and a company name. onCreateView wires the
 * buttons. setTransaction reads the bundle, returns if a page of the destination's class is
 * already showing, and fills the item through setPortfolioItem and setOrderItem. The item is
 * attached and the replace committed only when it ends up holding a quote.
 */
package com.briretix.mobile.portfolio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.briretix.api.Order;
import com.briretix.api.Portfolio;
import com.briretix.api.PortfolioEntry;
import com.briretix.api.Quote;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.order.OrderItem;
import com.briretix.mobile.order.OrderListType;
import com.briretix.mobile.quote.QuoteFragment;
import com.briretix.mobile.trade.MainTradeFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handles trading or request quotes for a quote from portfolio or order view
 */
public class PortfolioOrderDialogFragment extends DialogFragment {

    /* Portfolio/Order fields */
    public static final String BUNDLE_POSITION = PortfolioOrderDialogFragment.class + "BUNDLE_POSITION";
    /**
     * Keys are built by concatenating the Class object, whose toString gives "class " plus the
     * full class name, so callers must use these constants rather than typing literal strings.
     */
    public static final String BUNDLE_COMPANY_NAME = PortfolioOrderDialogFragment.class + "BUNDLE_COMPANY_NAME";
    /**
     * BUNDLE_TYPE carries a serialized BundlePassType and BUNDLE_ORDER_TYPE a serialized
     * OrderListType; setTransaction casts both back on read.
     */
    public static final String BUNDLE_TYPE = PortfolioOrderDialogFragment.class + ".BUNDLE_TYPE";
    public static final String BUNDLE_ORDER_TYPE = PortfolioOrderDialogFragment.class + ".BUNDLE_ORDER_TYPE";

    /* Transaction fields */
    public static final String Portfolio_Order_Redirect_Item = PortfolioOrderDialogFragment.class + ".Portfolio_Order_Redirect_Item";

    /**
     * Inflates the dialog body, then fills the name and hooks both buttons only when an activity
     * and its application object exist; after an early return the view shows with no click
     * listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View portfolioOrderDialogView = inflater.inflate(R.layout.portfolio_order_direct, parent, false);

        Activity activity = getActivity();
        if (activity == null) {
            return portfolioOrderDialogView;
        }

        OrbisApp orbisApp = (OrbisApp) activity.getApplication();
        if (orbisApp == null) {
            return portfolioOrderDialogView;
        }

        Bundle bundle = getArguments();

        // The dialog is captured once so both click handlers can dismiss it; it is null when the
        // fragment runs without a dialog, the case onActivityCreated handles.
        final Dialog dialog = getDialog();

        TextView companyNameTextView = (TextView) portfolioOrderDialogView.findViewById(R.id.portfolio_dialog_fragment_company_name);
        Button quoteButton = (Button) portfolioOrderDialogView.findViewById(R.id.quotes);
        Button tradeButton = (Button) portfolioOrderDialogView.findViewById(R.id.trading);

        // The name is set only when the argument is present; otherwise the layout's own text
        // stays.
        if (companyNameTextView != null && bundle != null && bundle.getString(BUNDLE_COMPANY_NAME) != null) {
            companyNameTextView.setText((bundle.getString(BUNDLE_COMPANY_NAME)));
        }

        if (quoteButton != null) {
            // Opens a QuoteFragment and checks the research nav item; the dialog is dismissed even
            // when setTransaction returned without navigating.
            quoteButton.setOnClickListener(view -> {
                setTransaction(R.id.platform_nav_research_tag, new QuoteFragment());
                if (dialog != null) {
                    dialog.dismiss();
                }
            });
        }

        if (tradeButton != null) {
            tradeButton.setOnClickListener(view -> {
                // Same as the quotes button, but opens MainTradeFragment and checks the trade nav
                // item.
                setTransaction(R.id.platform_nav_trade_tag, new MainTradeFragment());

                if (dialog != null) {
                    dialog.dismiss();
                }
            });
        }

        return portfolioOrderDialogView;
    }

    /**
     * Sets a redirect transaction that is used to call the corresponding fragment
     *
     * @param tag         Navigation menu item to mark as checked
     * @param destination The fragment being transitioned to
     */
    private void setTransaction(int tag, Fragment destination) {
        // Each missing input (activity, application object, arguments) ends the call quietly with
        // no navigation and nothing committed.
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity == null) {
            return;
        }

        OrbisApp orbisApp = (OrbisApp) fragmentActivity.getApplication();
        if (orbisApp == null) {
            return;
        }

        Bundle bundle = getArguments();
        if (bundle == null) {
            return;
        }

        // getInt yields 0 when the key is absent, so a bundle without a position targets the first
        // row.
        int position = bundle.getInt(BUNDLE_POSITION);
        // Both casts accept null when a key is missing; a null kind returns before any item is
        // filled, while a null order list kind only leaves setOrderItem with nothing to pick.
        BundlePassType type = (BundlePassType) bundle.getSerializable(BUNDLE_TYPE);
        OrderListType orderListType = (OrderListType) bundle.getSerializable(BUNDLE_ORDER_TYPE);

        // A quick second tap finds a page of the destination's class already in main_content.
        fragmentActivity.getSupportFragmentManager().executePendingTransactions();
        // Flushing pending commits first lets the lookup see a replace queued by an earlier tap;
        // isInstance returns false for an empty container, so navigation goes ahead then.
        if (destination.getClass().isInstance(fragmentActivity.getSupportFragmentManager().findFragmentById(R.id.main_content))) {
            return;
        }

        // Returning before commit simply abandons this transaction, so nothing changes on screen.
        FragmentTransaction fragmentTransaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
        Bundle destinationBundle = new Bundle();
        PortfolioOrderTransactionItem transactionItem = new PortfolioOrderTransactionItem();

        if (type == null) {
            return;
        }

        // Empty scratch list that setOrderItem fills and sorts; it lives only for this call.
        List<OrderItem> orderList = new ArrayList<>();

        // Both setters write into the same item and copy fields only once they reach a quote;
        // otherwise they leave the item as they found it.
        switch (type) {
            case PORTFOLIO:
                setPortfolioItem(transactionItem, orbisApp.getPortfolio(), position);
            case ORDER:
                setOrderItem(transactionItem, orderListType, orderList, position);
        }

        // An entry or order no longer in its list leaves the item without a quote; nothing opens then.
        if (transactionItem.getQuote() == null) {
            return;
        }
        // The filled item becomes the destination's only argument, stored under the
        // Portfolio_Order_Redirect_Item key.
        destinationBundle.putSerializable(Portfolio_Order_Redirect_Item, transactionItem);
        destination.setArguments(destinationBundle);

        /* Set fragment replace and add to back stack */
        fragmentTransaction.replace(R.id.main_content, destination).addToBackStack(null).commit();

        // After the replace is queued, the drawer marks the menu item passed in as tag, so the
        // highlight follows the page just opened.
        NavigationView navigationView = (NavigationView) fragmentActivity.findViewById(R.id.platform_nav_view);
        navigationView.setCheckedItem(tag);
    }

    /**
     * Sets transaction item from portfolio list
     *
     * @param transactionItem transaction item passed with data
     * @param portfolio       portfolio object
     * @param position        bundle position
     */
    private void setPortfolioItem(PortfolioOrderTransactionItem transactionItem, Portfolio portfolio, int position) {
        // For a portfolio of 3 entries, positions 0 to 2 pass and 3 or -1 return with the item
        // untouched.
        if (portfolio == null || position < 0 || position >= portfolio.size()) {
            return;
        }

        PortfolioEntry entry = portfolio.get(position);
        if (entry == null) {
            return;
        }

        // Without a quote nothing from this entry is copied.
        Quote quote = entry.getQuote();
        if (quote == null) {
            return;
       }

        /* Add data to transaction item */
        transactionItem.setQuote(quote);
        transactionItem.setCompanyName(quote.getCompanyName());
        // The quantity comes from the holding itself, not from the quote.
        transactionItem.setQuantity(entry.getQuantity());

        if (entry.isOption()) {
            transactionItem.setOption(true);
        } else {
            transactionItem.setOption(false);
        }
    }

    /**
     * Sets transaction item from order takes query list type position
     *
     * @param transactionItem transaction item passed with data
     * @param orderList       order type from fragment
     * @param list            order list to fill
     * @param position        index of list item
     */
    private void setOrderItem(PortfolioOrderTransactionItem transactionItem, OrderListType orderList, List<OrderItem> list, int position) {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        OrbisApp orbisApp = (OrbisApp) activity.getApplication();
        if (orbisApp == null) {
            return;
        }

        // Stays null unless one of the four list kinds matches and the position is in range.
        OrderItem orderItem = null;

        if (orderList != null) {

            switch (orderList) {

                case TODAY:
                    /* Add list for today's orders */
                    for (Order order : orbisApp.getOrderList(OrderListType.TODAY)) {
                        // The list arrives empty from setTransaction, so after this loop it holds
                        // only today's orders, each wrapped in an OrderItem.
                        list.add(new OrderItem(order));
                    }

                    // The position is read as an index into this order-reference sort; a position
                    // outside the list leaves the item unset.
                    Collections.sort(list, OrderItem.Comparators.OrderRef);
                    orderItem = position >= 0 && position < list.size() ? list.get(position) : null;
                    break;

                case LATEST:
                    /* Add list for latest orders */
                    for (Order order : orbisApp.getOrderList(OrderListType.LATEST)) {
                        list.add(new OrderItem(order));
                    }

                    // Same steps as TODAY: rebuild from the application's current latest orders,
                    // sort by order reference, then index; with three orders, position 1 picks the
                    // second after sorting.
                    Collections.sort(list, OrderItem.Comparators.OrderRef);
                    orderItem = position >= 0 && position < list.size() ? list.get(position) : null;
                    break;

                case EXECUTED_TODAY:
                    /* Add list for executed orders today */
                    for (Order order : orbisApp.getOrderList(OrderListType.EXECUTED_TODAY)) {
                        list.add(new OrderItem(order));
                    }

                    Collections.sort(list, OrderItem.Comparators.OrderRef);
                    orderItem = position >= 0 && position < list.size() ? list.get(position) : null;
                    break;

                case OPEN:
                    /* Add list for open orders */
                    for (Order order : orbisApp.getOrderList(OrderListType.OPEN)) {
                        list.add(new OrderItem(order));
                    }

                    Collections.sort(list, OrderItem.Comparators.OrderRef);
                    orderItem = position >= 0 && position < list.size() ? list.get(position) : null;
                    break;
            }
        }

        // A stale or missing row ends here, so the caller finds no quote and opens nothing.
        if (orderItem == null) {
            return;
        }

        Order order = orderItem.getOrder();

        if (order == null) {
            return;
        }

        Quote quote = order.getQuote();

        if (quote == null) {
            return;
        }

        /* Add data to transaction item */
        transactionItem.setQuote(quote);
        transactionItem.setCompanyName(quote.getCompanyName());
        transactionItem.setQuantity(order.getQuantity());
        // Unlike the portfolio path, this path also copies the order type.
        transactionItem.setOrderType(order.getOrderType());

        if (order.isOption()) {
            transactionItem.setOption(true);
        } else {
            transactionItem.setOption(false);
        }
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * DialogFragment's onActivityCreated puts the view into the dialog whenever showsDialog is
     * set, so the flag is cleared first when no dialog exists and the view stays ordinary fragment
     * content.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (getDialog() == null) {
            setShowsDialog(false);
        }

        super.onActivityCreated(savedInstanceState);
    }
}
