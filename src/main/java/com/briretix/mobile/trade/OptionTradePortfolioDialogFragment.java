/*
 * Shows, in a dialog, the portfolio entries whose symbol matches the one passed in the fragment
 * arguments. onCreate creates an empty entry list and asks PlatformService to refresh its data,
 * and onCreateView builds a RecyclerView whose adapter shares that same list. Between onStart and
 * onStop a broadcast receiver listens for PORTFOLIO_UPDATED, reads the portfolio held by the
 * application, refills the shared list in place and notifies the adapter. Because the adapter
 * keeps a reference to the list, the list object must be edited, never replaced, for the rows to
 * update.
 */
package com.briretix.mobile.trade;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briretix.api.Portfolio;
import com.briretix.api.PortfolioEntry;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.service.PlatformService;

import java.util.ArrayList;
import java.util.List;

public class OptionTradePortfolioDialogFragment extends DialogFragment {

    /**
     * Symbol to filter by, read from the arguments. It stays null when the fragment has no
     * arguments, and then no entry matches.
     */
    private String symbol;

    private RecyclerView optionTradePortfolioRecycleView;
    private RecyclerView.LayoutManager optionTradePortfolioLayoutManager;
    private OptionTradePortfolioAdapter optionTradePortfolioAdapter;

    /**
     * Latest portfolio, taken from the application on each PORTFOLIO_UPDATED broadcast.
     */
    private Portfolio portfolio;
    /**
     * The single list shared with the adapter. It is null when onCreate found no activity, and
     * then getPortfolioList does nothing.
     */
    private List<PortfolioEntry> portfolioEntries;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Created here, before onCreateView, so that the adapter can be built around this
        // instance.
        portfolioEntries = new ArrayList<>();

        Intent portfolioServiceIntent = new Intent(activity, PlatformService.class);
        portfolioServiceIntent.setAction(PlatformService.UPDATE_DATA);
        // Asks the service for fresh data; the result arrives through the PORTFOLIO_UPDATED
        // broadcast registered in onStart.
        activity.startService(portfolioServiceIntent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.option_trade_portfolio_dialog, container, false);

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return v;
        }

        Bundle bundle = getArguments();
        if (bundle == null) {
            return v;
        }

        // Compared later with each entry's symbol using an exact, case-sensitive equals.
        symbol = bundle.getString(MainOptionTradeFragment.PORTFOLIO_DIALOG_SYMBOL);

        optionTradePortfolioRecycleView = v.findViewById(R.id.option_trade_portfolio_item_recycler_view);
        optionTradePortfolioLayoutManager = new LinearLayoutManager(activity);
        optionTradePortfolioRecycleView.setItemAnimator(new DefaultItemAnimator());
        // Passing the list itself links the adapter to the in-place changes that getPortfolioList
        // makes later.
        optionTradePortfolioAdapter = new OptionTradePortfolioAdapter(portfolioEntries);
        optionTradePortfolioRecycleView.setLayoutManager(optionTradePortfolioLayoutManager);
        optionTradePortfolioRecycleView.setAdapter(optionTradePortfolioAdapter);

        return v;
    }

    /**
     * Copies into the shared list only the entries whose symbol equals the dialog's symbol; for
     * example, a portfolio of three entries with two for the chosen symbol leaves two rows.
     * Returns early if no portfolio has arrived yet or the list was never created.
     */
    private void getPortfolioList() {
        if (portfolio == null) {
            return;
        }
        if (portfolioEntries == null) {
            return;
        }

        // Cleared first, so an empty portfolio clears the entries from the previous update.
        portfolioEntries.clear();
        for (PortfolioEntry entry: portfolio) {
            if (entry.getSymbol().equals(symbol)) {
                portfolioEntries.add(entry);
            }
        }

        // The adapter is null when onCreateView returned before building the list, but the
        // filtered entries are still kept.
        if (optionTradePortfolioAdapter != null) {
            optionTradePortfolioAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        if (activity != null) {
            // Registered here and unregistered in onStop, so updates are handled only while the
            // dialog is started.
            activity.registerReceiver(appBroadcastReceiver, new IntentFilter(PlatformService.PORTFOLIO_UPDATED));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Throws IllegalArgumentException when the receiver is not registered, e.g. after
            // onStart found no activity or on a second onStop; that case is only logged.
            activity.unregisterReceiver(appBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(getClass().getSimpleName(), getString(R.string.app_broadcast_receiver_not_register));
        }
    }

    /**
     * Ignores broadcasts once the fragment has no activity, and ignores any action other than
     * PORTFOLIO_UPDATED.
     */
    private BroadcastReceiver appBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity activity = getActivity();
            if (activity == null) {
                return ;
            }
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.isEmpty()) {
                return;
            }

            OrbisApp orbisApp = (OrbisApp) activity.getApplication();
            if (orbisApp == null) {
                return;
            }

            // Portfolio updated.
            if (action.equals(PlatformService.PORTFOLIO_UPDATED)) {
                // No data is read from the intent itself; the new portfolio comes from the
                // application object.
                portfolio = orbisApp.getPortfolio();
                getPortfolioList();
            }
        }
    };

}
