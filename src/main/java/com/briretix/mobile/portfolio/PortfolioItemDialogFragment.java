/*
 * Displays one portfolio holding, found by a quote symbol in the arguments, and links it to the
 * quote, option-chain and trade screens. onCreateView stores that symbol in holdingSymbol, looks
 * the entry up with holding, fills the layout through setPortfolio and records the quote and
 * research symbol for the click handlers. Each handler looks the entry up again, builds an
 * argument bundle and replaces main_content with a back-stack entry. From onStart to onStop a
 * receiver repaints the same view whenever PlatformService broadcasts PORTFOLIO_UPDATED.
 */
package com.briretix.mobile.portfolio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.briretix.api.Portfolio;
import com.briretix.api.PortfolioEntry;
import com.briretix.api.PutOrCall;
import com.briretix.api.Quote;
import com.briretix.api.QuoteType;
import com.briretix.api.User;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.option.OptionChainFragment;
import com.briretix.mobile.quote.QuoteFragment;
import com.briretix.mobile.service.PlatformService;
import com.briretix.mobile.tasks.GetOptionChainDate;
import com.briretix.mobile.trade.MainTradeFragment;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Shows one portfolio entry, chosen by the quote symbol in its arguments, with buttons that lead
 * to quote research, the option chain and trading. Its fields keep that entry's symbol, quote and
 * quote symbol for the click handlers and the update receiver.
 */
public class PortfolioItemDialogFragment extends Fragment {

    /**
     * Created when the class loads, so every getInstance call returns this same object and shares
     * its symbol, quote and holdingSymbol fields.
     */
    private static PortfolioItemDialogFragment instance = new PortfolioItemDialogFragment();
    private String symbol;
    private Quote curQuote;
    private String holdingSymbol;

    public static PortfolioItemDialogFragment getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps symbol, curQuote and holdingSymbol across a configuration change instead of rebuilding
        // them.
        setRetainInstance(true);
    }

    /* called when the fragment is reshown */
    @Override
    public void onStart() {
        super.onStart();
        // With no activity there is nothing to register on, and the matching unregisterReceiver in
        // onStop then throws, which onStop catches and logs.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Paired with the unregister in onStop, so portfolio broadcasts refresh the entry only
        // between onStart and onStop.
        activity.registerReceiver(portfolioReceiver, new IntentFilter(PlatformService.PORTFOLIO_UPDATED));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View    view = inflater.inflate(R.layout.portfolio_direct, container, false);

        // Each early return below gives back the inflated layout with no values or click
        // listeners.
        Activity activity = getActivity();
        if (activity == null) {
            return view;
        }
        OrbisApp app = (OrbisApp) activity.getApplication();
        if (app == null) {
            return view;
        }

        TextView        symbolTextView = (TextView) view.findViewById(R.id.portfolioDirectSymbol);
        Button          optionChainBRef = (Button) view.findViewById(R.id.option_chain_button);
        Button          tradeBRef = (Button) view.findViewById(R.id.trade);

        Portfolio portfolio = app.getPortfolio();
        if (portfolio == null) {
            return  view;
        }

        // The arguments must carry the holding's symbol under QuoteFragment.QUOTE_SYMBOL, or the
        // layout stays blank.
        Bundle bundle = getArguments();
        if (bundle == null) {
            return view;
        }

        // The quote symbol is kept in a field because the click handlers and the receiver look the
        // entry up again later: refreshes and sorts reorder the list, so they find it by symbol.
        holdingSymbol = bundle.getString(QuoteFragment.QUOTE_SYMBOL);
        PortfolioEntry entry = holding(portfolio);
        // A holding that is not in the list returns the inflated layout with no values or listeners set.
        if (entry == null) {
            return view;
        }

        setPortfolio(entry, view);
        // curQuote is set only here and the receiver never updates it, so the option-chain button
        // passes the quote as it was when this view was built.
        curQuote = entry.getQuote();

        // For an option the research symbol is its underlying, so research and the option chain
        // open on the underlying instrument, not the contract.
        if (entry.isOption()) {
            symbol = curQuote.getUnderlyingSymbol();
        } else {
            symbol = curQuote.getSymbol();
        }
        // Started with the same symbol that the option-chain button later stores as the current
        // research symbol.
        new GetOptionChainDate(this).execute(symbol);

        if (symbolTextView != null) {
            symbolTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    OrbisApp app = (OrbisApp) activity.getApplication();
                    if (app == null) {
                        return;
                    }
                    // executePendingTransactions flushes committed but unrun transactions, so
                    // findFragmentById sees a replace queued by an earlier tap; without it a quick
                    // second tap could stack a second QuoteFragment.
                    Fragment quoteFragment = new QuoteFragment();
                    ((AppCompatActivity) activity).getSupportFragmentManager().executePendingTransactions();
                    if (((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof QuoteFragment) {
                        return;
                    }

                    FragmentTransaction transaction = ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction();

                    // The item carries the entry's quote and option flag to QuoteFragment under
                    // PortfolioOrderDialogFragment's key, not the plain symbol.
                    PortfolioOrderTransactionItem item = new PortfolioOrderTransactionItem();
                    Portfolio portfolio = app.getPortfolio();
                    if (portfolio == null) {
                        return;
                    }

                    // The holding may have left the portfolio since the view was built.
                    PortfolioEntry entry = holding(portfolio);
                    if (entry == null) {
                        return;
                    }

                    Bundle bundle = new Bundle();
                    if (entry != null) {
                        if (entry.isOption()) {
                            item.setOption(true);
                        } else {
                            item.setOption(false); // if not than must be false
                        }
                        Quote quote = entry.getQuote();
                        item.setQuote(quote);
                    }
                    bundle.putSerializable(PortfolioOrderDialogFragment.Portfolio_Order_Redirect_Item, item);
                    quoteFragment.setArguments(bundle);

                    // The back-stack entry lets Back return to this detail screen.
                    transaction.replace(R.id.main_content, quoteFragment).addToBackStack(null).commit();

                    // Moves the drawer's check mark to the research item so the menu matches the
                    // screen now shown.
                    NavigationView navigationView = (NavigationView) activity.findViewById(R.id.platform_nav_view);
                    navigationView.setCheckedItem(R.id.platform_nav_research_tag);
                }
            });
        }

        // Option trading rights decide whether the option-chain button shows at all; its listener
        // is attached in either case.
        User        user = app.getCurrentUser();
        if (optionChainBRef != null){
            if (user.isOptionTrading()){
                optionChainBRef.setVisibility(View.VISIBLE);
            } else {
                optionChainBRef.setVisibility(View.GONE);
            }

            optionChainBRef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    OrbisApp app = (OrbisApp) activity.getApplication();
                    if (app == null) {
                        return;
                    }
                    // Gives tactile feedback at once, before the already-showing check may return
                    // without changing screens.
                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

                    Fragment optionChainFragment = new OptionChainFragment();
                    ((FragmentActivity) activity).getSupportFragmentManager().executePendingTransactions();
                    if (((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof OptionChainFragment) {
                        return;
                    }

                    FragmentTransaction transaction = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
                    Bundle bundle = new Bundle();
                    // The application-wide research symbol is the underlying for option holdings,
                    // as set in onCreateView.
                    if (symbol != null) {
                        app.setCurrentResearchQuoteSymbol(symbol);
                    }
                    if (curQuote != null) {
                        bundle.putSerializable(QuoteFragment.CURRENT_QUOTE, curQuote);
                    }
                    optionChainFragment.setArguments(bundle);
                    transaction.replace(R.id.main_content, optionChainFragment).addToBackStack(null).commit();
                }
            });

        }

        if (tradeBRef != null){
            tradeBRef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    OrbisApp app = (OrbisApp) activity.getApplication();
                    if (app == null) {
                        return;
                    }
                    Portfolio portfolio = app.getPortfolio();
                    if (portfolio == null) {
                        return;
                    }
                    PortfolioEntry entry = holding(portfolio);
                    if (entry == null) {
                        return;
                    }

                    NumberFormat epsformat = NumberFormat.getInstance();
                    epsformat.setMaximumFractionDigits(0);
                    epsformat.setMinimumFractionDigits(0);

                    Fragment mainTradeFragment = new MainTradeFragment();
                    ((AppCompatActivity) activity).getSupportFragmentManager().executePendingTransactions();
                    if (((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof MainTradeFragment) {
                        return;
                    }

                    FragmentTransaction transaction = ((AppCompatActivity) activity).getSupportFragmentManager().beginTransaction();
                    Bundle bundle = new Bundle();
                    PortfolioOrderTransactionItem item = new PortfolioOrderTransactionItem();
                    // The raw quantity is passed, without the minus sign that setPortfolio shows
                    // for short entries.
                    item.setQuantity(entry.getQuantity());
                    Quote entryQuote = entry.getQuote();
                    // get quote
                    if (entryQuote != null) {
                        // With no quote the item keeps whatever quote it had on creation.
                        item.setQuote(entryQuote);
                    }
                    // get isOption
                    if (entry.isOption()) {
                        item.setOption(true);
                    } else {
                        item.setOption(false);
                    }

                    bundle.putSerializable(PortfolioOrderDialogFragment.Portfolio_Order_Redirect_Item, item);
                    mainTradeFragment.setArguments(bundle);

                    transaction.replace(R.id.main_content, mainTradeFragment).addToBackStack(null).commit();

                    NavigationView navigationView = (NavigationView) activity.findViewById(R.id.platform_nav_view);
                    // Checks the drawer's trade item to match the trade screen now shown.
                    navigationView.setCheckedItem(R.id.platform_nav_trade_tag);
                }
            });
        }

        return view;
    }

    /**
     * Any missing activity, entry, view, quote or user makes this return early, leaving on screen
     * whatever the view last showed; the receiver relies on that when the holding has left the
     * portfolio and holding returns null.
     */
    private void setPortfolio(PortfolioEntry entry, View view) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (entry == null || view == null) {
            return;
        }
        OrbisApp app = (OrbisApp) activity.getApplication();
        if (app == null) {
            return;
        }
        Quote quote = entry.getQuote();
        if (quote == null) {
            return;
        }
        User user = app.getCurrentUser();
        if (user == null) {
            return;
        }
        // MEDIUM date style in the device locale is used only for an option's expiration in the
        // company-name line.
        java.text.DateFormat    dateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, Locale.getDefault());
        NumberFormat            epsformat = NumberFormat.getInstance();
        epsformat.setMaximumFractionDigits(0);
        epsformat.setMinimumFractionDigits(0);

        // Prices, changes and gains use exactly two decimals, so 12.5 shows as 12.50; sizes,
        // quantities and small volumes use epsformat with none.
        NumberFormat            format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(2);  // 2 decimals to be shown
        format.setMinimumFractionDigits(2);

        // Set values on the screen

        // Symbols fields
        TextView        symbolTextView = (TextView) view.findViewById(R.id.portfolioDirectSymbol);
        TextView        lastPriceTextView = (TextView) view.findViewById(R.id.portfolioDirectLastPrice);
        TextView        changeTextView = (TextView) view.findViewById(R.id.portfolioDirectChange);
        TextView        volumeTextView = (TextView) view.findViewById(R.id.portfolioDirectVolume);
        TextView        avgVolumeTextView = (TextView) view.findViewById(R.id.portfolioDirectDay30ave);
        TextView        bidTextView = (TextView) view.findViewById(R.id.portfolioDirectBidPrice);
        TextView        askTextView = (TextView) view.findViewById(R.id.portfolioDirectAskPrice);

        TextView        quantityTextView = (TextView) view.findViewById(R.id.portfolioQuantity);
        TextView        companyNameTextView = (TextView) view.findViewById(R.id.portfolioDirectCompanyName);
        TextView        costTextView = (TextView) view.findViewById(R.id.portfolioCost);
        TextView        dayValueTextView = (TextView) view.findViewById(R.id.portfolioDirectDayValue);
        TextView        totalGainTextView = (TextView) view.findViewById(R.id.portfolioDirectTotalGain);
        TextView        totalGainPercentTextView = (TextView) view.findViewById(R.id.portfolioDirectTotalGainPercent);
        TextView        valueTextView = (TextView) view.findViewById(R.id.portfolioDirectValue);

        if (symbolTextView != null) {
            symbolTextView.setText(entry.getSymbol());
        }
        if (lastPriceTextView != null && changeTextView != null){
            lastPriceTextView.setText(format.format(quote.getLastPrice()));
            changeTextView.setText(getString(R.string.portfolioChange, format.format(quote.getChange()), format.format(quote.getChangePercent())));
            // Only a strictly positive or negative change recolours the text; a change of zero
            // leaves the colour set by the layout or by an earlier refresh.
            if (quote.getChangePercent() > 0){
                lastPriceTextView.setTextColor(ContextCompat.getColor(activity, R.color.portfolio_change_up_color));
                changeTextView.setTextColor(ContextCompat.getColor(activity, R.color.portfolio_change_up_color));
            } else if (quote.getChangePercent() < 0){
                lastPriceTextView.setTextColor(ContextCompat.getColor(activity, R.color.portfolio_change_down_color));
                changeTextView.setTextColor(ContextCompat.getColor(activity, R.color.portfolio_change_down_color));
            }
        }
        if (bidTextView != null && askTextView !=null){
            bidTextView.setText(getString(R.string.portfolioBidPrice, format.format(quote.getBid()), epsformat.format(quote.getBidSize())));
            askTextView.setText(getString(R.string.portfolioAskPrice, format.format(quote.getAsk()), epsformat.format(quote.getAskSize())));
            // Delayed-quote users get the formatted bid and ask text replaced by "---".
            if (user.getQuoteType() == QuoteType.DELAYED) {
                bidTextView.setText("---");
                askTextView.setText("---");
            }
        }
        // Above 99,999 the volume is shown in millions and above 999 in thousands: 150000 becomes
        // 0.15, 5000 becomes 5.00, 500 stays 500, and 100000 shows as 0.10.
        if (volumeTextView != null){
            if (quote.getVolume() > 99999){
                volumeTextView.setText(getString(R.string.portfolioVolumeM, format.format((double) quote.getVolume() / 1000000)));
            } else if (quote.getVolume() > 999){
                volumeTextView.setText(getString(R.string.portfolioVolumeK, format.format((double) quote.getVolume() / 1000)));
            } else {
                volumeTextView.setText(epsformat.format(quote.getVolume()));
            }
        }

        // Same thresholds as the daily volume, applied to the 30-day average.
        if (avgVolumeTextView != null){
            if (quote.getAverageVolume30() > 99999){
                avgVolumeTextView.setText(getString(R.string.portfolioVolumeM, format.format((double) quote.getAverageVolume30() / 1000000)));
            } else if (quote.getAverageVolume30() > 999){
                avgVolumeTextView.setText(getString(R.string.portfolioVolumeK, format.format((double) quote.getAverageVolume30() / 1000)));
            } else {
                avgVolumeTextView.setText(epsformat.format(quote.getAverageVolume30()));
            }
        }

        if (companyNameTextView != null) {
            companyNameTextView.setText(quote.getCompanyName());
        }

        if (quantityTextView != null) {
            // A short entry of quantity 100 shows as -100; a long one shows as 100.
            quantityTextView.setText(epsformat.format((entry.isShortEntry() ? -1 : 1) * entry.getQuantity()));
        }
        if (costTextView != null) {
            costTextView.setText(getString(R.string.portfolioDetailTotalValue, format.format(entry.getCost())));
        }

        if (dayValueTextView != null) {
            dayValueTextView.setText(getString(R.string.portfolioDetailTotalValue, format.format(entry.getDaysValue())));
        }
        if (totalGainTextView != null && totalGainPercentTextView != null) {
            totalGainTextView.setText(format.format(entry.getGain()));
            totalGainPercentTextView.setText(getString(R.string.portfolioTotalChangePercent, format.format(entry.getGainPercent())));
            // As with the day's change, a gain percent of exactly zero keeps the previous colour.
            if (entry.getGainPercent() > 0){
                totalGainTextView.setTextColor(ContextCompat.getColor(activity, R.color.portfolio_change_up_color));
                totalGainPercentTextView.setTextColor(ContextCompat.getColor(activity, R.color.portfolio_change_up_color));
            } else if (entry.getGainPercent() < 0){
                totalGainTextView.setTextColor(ContextCompat.getColor(activity, R.color.portfolio_change_down_color));
                totalGainPercentTextView.setTextColor(ContextCompat.getColor(activity, R.color.portfolio_change_down_color));
            }
        }

        if (valueTextView != null) {
            valueTextView.setText(getString(R.string.portfolioValue, format.format(entry.getValue())));
        }

        // For options the symbol and company-name fields set above are overwritten with the
        // underlying symbol.
        if (entry.isOption()){
            if (symbolTextView != null){
                symbolTextView.setText(quote.getUnderlyingSymbol());
            }
            if (companyNameTextView != null){
                companyNameTextView.setText(quote.getUnderlyingSymbol());
                java.util.Date  date = quote.getExpirationDate();
                // The put or call, strike and expiry line replaces the underlying name only when
                // an expiry date exists, the quote itself is an option and the side is Put or
                // Call; otherwise the underlying symbol stays.
                if (date != null && quote.isOption()) {
                    if (quote.getPutOrCall() == PutOrCall.Put){
                        companyNameTextView.setText(getString(R.string.portfolioDirectOptionInformation, getString(R.string.put), format.format(quote.getStrikePrice()), dateFormat.format(date)));
                    } else if (quote.getPutOrCall() == PutOrCall.Call){
                        companyNameTextView.setText(getString(R.string.portfolioDirectOptionInformation, getString(R.string.call), format.format(quote.getStrikePrice()), dateFormat.format(date)));
                    }
                }
            }
        }
    }

    /** The entry whose quote has the stored symbol, or null. */
    private PortfolioEntry holding(Portfolio portfolio) {
        // A linear scan returning the first match; entries whose quote symbol is null are skipped,
        // and a null holdingSymbol matches nothing.
        for (PortfolioEntry entry : portfolio) {
            if (entry.getQuote().getSymbol() != null && entry.getQuote().getSymbol().equals(holdingSymbol)) {
                return entry;
            }
        }
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Reloads the entry of the stored quote symbol when PORTFOLIO_UPDATED arrives. getView() may be
     * null once the view is gone, and then setPortfolio does nothing.
     */
    private BroadcastReceiver portfolioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Activity activity = getActivity();
            // The fragment may be detached when a broadcast arrives, and then nothing is
            // refreshed.
            if (activity == null || intent == null) {
                return;
            }

            OrbisApp app = (OrbisApp) activity.getApplication();
            if (app == null) {
                return;
            }

            // The action is checked again even though the registered filter holds only
            // PORTFOLIO_UPDATED.
            String action = intent.getAction();
            if (action == null || action.isEmpty()) {
                return;
            }

            //PlatformService broadcast functionality interpreter
            if (PlatformService.PORTFOLIO_UPDATED.equals(action)) {
                Portfolio portfolio = app.getPortfolio();
                if (portfolio == null) {
                    return;
                }

                // The entry is looked up anew because a refreshed portfolio holds new entry
                // objects; a null from holding or getView makes setPortfolio return without
                // changes.
                setPortfolio(holding(portfolio), getView());
            }
        }
    };

    @Override
    public void onStop() {
        try {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Throws when the receiver was never registered, for example when onStart found no
            // activity; the catch below logs that case.
            activity.unregisterReceiver(portfolioReceiver);
        } catch (Throwable t) {
            Log.e(getClass().getSimpleName(), "portfolio Receiver not register");
        }
        super.onStop();
    }
};
