/*
 * Shows the holdings for one symbol in a dialog list and refreshes them whenever the platform
 * service reports a portfolio change. onCreate asks PlatformService for fresh data and allocates
 * the shared entry list. onCreateView reads the symbol argument and binds an adapter to that list,
 * and onStart and onStop register and unregister the receiver. Each PORTFOLIO_UPDATED broadcast
 * takes the application's portfolio, refills the list in place with the entries whose symbol
 * matches, and then notifies the adapter. Rows appear only once such a broadcast arrives while the
 * dialog is started.
 */
package com.briretix.mobile.trade;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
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

public class EquityTradePortfolioDialogFragment extends DialogFragment
{
    /**
     * Key under which callers pass the symbol; String.valueOf on a Class adds the "class " prefix,
     * so the full key begins "class com.briretix.mobile.trade.EquityTradePortfolioDialogFragment".
     */
    public static final String PORTFOLIO_DIALOG_SYMBOL =  String.valueOf(EquityTradePortfolioDialogFragment.class) + ".PORTFOLIO_DIALOG_SYMBOL";
    private EquityTradePortfolioAdapter equityTradePortfolioAdapter;
    private RecyclerView equityTradePortfolioRecycleView;
    private RecyclerView.LayoutManager equityTradePortfolioLayoutManager;
    private Portfolio portfolio;
    private String symbol;
    private List<PortfolioEntry> portfolioEntries;
    /**
     * Registered in onStart and removed in onStop, so portfolio updates are applied only while the
     * dialog is started; every other action is ignored.
     */
    private BroadcastReceiver appBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Activity mainActivity = getActivity();
            if(mainActivity == null) return;

            if(intent == null) return;

            String action = intent.getAction();
            if(action == null || action.isEmpty()) return;

            OrbisApp application = ((OrbisApp)mainActivity.getApplication());
            if(application == null) return;

            if(action.equals(PlatformService.PORTFOLIO_UPDATED))
            {
                // The new portfolio is read from the application object, not from the intent's
                // extras.
                portfolio = application.getPortfolio();
                getPortfolioList();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Activity mainActivity = getActivity();
        if(mainActivity == null) return;

        // Allocated before the view and the receiver, so the adapter built in onCreateView is given
        // the same list that updates refill.
        portfolioEntries = new ArrayList<>();
        // This only starts the service; the list is filled later, when a PORTFOLIO_UPDATED
        // broadcast reaches the receiver.
        Intent startServiceIntent = new Intent(mainActivity, PlatformService.class);
        startServiceIntent.setAction(PlatformService.UPDATE_DATA);
        mainActivity.startService(startServiceIntent);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Activity mainActivity = getActivity();
        if(mainActivity == null) return;

        registerAppReceiver(mainActivity, appBroadcastReceiver, new IntentFilter(PlatformService.PORTFOLIO_UPDATED));
    }

    private static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter)
    {
        // On Android 13 (API 33) and later the receiver is registered with RECEIVER_NOT_EXPORTED,
        // so only broadcasts from this app reach it; older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragmentView = inflater.inflate(R.layout.equity_trade_portfolio_dialog, container, false);
        FragmentActivity mainFragment = getActivity();
        if(mainFragment == null) return fragmentView;

        Bundle arguments = getArguments();
        // Without arguments the recycler is never bound and the adapter stays null, so
        // getPortfolioList still fills the entries but skips the notify.
        if(arguments == null) return fragmentView;
        // A missing key yields a null symbol, which equals no entry's symbol, so the list stays
        // empty.
        symbol = arguments.getString(PORTFOLIO_DIALOG_SYMBOL);

        equityTradePortfolioRecycleView = (RecyclerView)fragmentView.findViewById(R.id.equity_trade_portfolio_item_recycler_view);
        equityTradePortfolioLayoutManager = new LinearLayoutManager(mainFragment);
        equityTradePortfolioRecycleView.setItemAnimator(new DefaultItemAnimator());

        equityTradePortfolioAdapter = new EquityTradePortfolioAdapter(portfolioEntries);

        equityTradePortfolioRecycleView.setLayoutManager(equityTradePortfolioLayoutManager);
        equityTradePortfolioRecycleView.setAdapter(equityTradePortfolioAdapter);
        return fragmentView;
    }

    private void getPortfolioList()
    {
        // A missing portfolio leaves the previous rows in place; an empty one clears them.
        // portfolioEntries is null when onCreate returned early without an activity.
        if (portfolio == null) return;
        if (portfolioEntries == null) return;

        portfolioEntries.clear();
        // Keeps only exact, case-sensitive matches: with symbol "ABC", entries "ABC" stay while
        // "abc" or "ABCD" are dropped.
        for (PortfolioEntry portfolioEntry : portfolio)
        {
            if (portfolioEntry.getSymbol().equals(symbol))
                portfolioEntries.add(portfolioEntry);
        }
        if (equityTradePortfolioAdapter != null)
            equityTradePortfolioAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // unregisterReceiver throws IllegalArgumentException when the receiver was not registered,
        // for example after onStart returned early without an activity; that case is only logged.
        try
        {
            Activity mainActivity = getActivity();
            if (mainActivity == null) return;
            mainActivity.unregisterReceiver(appBroadcastReceiver);
        } catch (IllegalArgumentException e)
        {
            Log.e(getClass().getSimpleName(), getString(R.string.app_broadcast_receiver_not_register));
        }
    }
}
