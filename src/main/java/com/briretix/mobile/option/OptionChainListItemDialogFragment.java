package com.briretix.mobile.option;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.briretix.api.Quote;
import com.briretix.api.QuoteType;
import com.briretix.api.User;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.service.QuoteService;
import com.briretix.mobile.trade.MainTradeFragment;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Option chain dialog fragment.
 */

public class OptionChainListItemDialogFragment extends DialogFragment {

    // shared dialog instance
    private static OptionChainListItemDialogFragment instance = new OptionChainListItemDialogFragment();

    // option quote variable
    private Quote optionQuote;

    // underlying quote variable
    private Quote underlyingQuote;

    // instance bundle transfer key
    private static final String Bundle_Quote = String.valueOf(OptionChainListItemDialogFragment.class) + ".Bundle_Quote";

    // option chain redirect quote key
    public static final String Option_Chain_Redirect_Item_Quote = String.valueOf(OptionChainListItemDialogFragment.class) + "Option_Chain_Redirect_Item_Quote";

    // underlying equity symbol variable
    private String underlyingSymbol;

    // date format obj
    private DateFormat displayDateFormat;

    // number format objects
    private final NumberFormat df3 = DecimalFormat.getInstance();
    /**
     * The three formats use the default locale and get their fraction digits only in onCreateView.
     * Until then they format with that locale's defaults.
     */
    private final NumberFormat df0 = DecimalFormat.getInstance();
    private final NumberFormat df2 = DecimalFormat.getInstance();

    /**
     * get the shared dialog fragment instance
     * @return OptionChainListItemDialogFragment
     */
    public static OptionChainListItemDialogFragment getInstance() { return instance; }

    /**
     * when the fragment becomes active again
     */
    @Override
    public void onStart() {
        // This registration pairs with the unregister in onStop, so quote updates resume when the
        // fragment comes back to the foreground.
        super.onStart();

        // ensure app stability
        Activity containerActivity = getActivity();
        if(containerActivity == null) { return; }

        // register broadcast service
        containerActivity.registerReceiver(quoteReceiver, new IntentFilter(QuoteService.QUOTE_UPDATED));
    }

    /**
     * when the fragment is created, restore the saved option quote
     * @param savedInstanceState Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The value is whatever onSaveInstanceState stored under Bundle_Quote, which may be null,
        // so the symbol is read only after a null check.
        if(savedInstanceState != null && savedInstanceState.containsKey(Bundle_Quote)) {
            optionQuote = (Quote) savedInstanceState.getSerializable(Bundle_Quote);
            if(optionQuote != null) { underlyingSymbol = optionQuote.getUnderlyingSymbol(); }
        }
    }

    /**
     * create the view for the fragment
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,final ViewGroup container, Bundle savedInstanceState) {

        // set number format
        df0.setMaximumFractionDigits(0);
        // Digits are fixed before any update can reach upDateQuoteUi, since updates only come
        // through the receiver registered in onStart. Example: df2 shows 1.5 as 1.50,
        // and df3 shows 42.5 as 42.500.
        df0.setMinimumFractionDigits(0);
        df2.setMaximumFractionDigits(2);
        df2.setMinimumFractionDigits(2);
        df3.setMaximumFractionDigits(3);
        df3.setMinimumFractionDigits(3);

        // remove the dialog title
        Dialog dialog = getDialog();
        if(dialog != null) {
            Window dialogWindow = dialog.getWindow();
            if(dialogWindow != null){
                // requestFeature must run before the dialog's content is set. That happens after
                // this method, in onActivityCreated.
                dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
            }
        }

        // initialise the view
        final View view = inflater.inflate(R.layout.quote_option_chain_dialog_page,container,false);

        // ensure app stability
        Activity containerActivity = getActivity();
        // Without an activity, the layout is returned with no listeners, no receiver and no quote,
        // so nothing will ever fill it.
        if(containerActivity == null) { return view; }

        // get the instance of the application
        final OrbisApp appContext = (OrbisApp) containerActivity.getApplication();
        if(appContext == null) { return view; }

        // set date format
        displayDateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

        // find the navigation trade button
        Button navigate2TradeBut = view.findViewById(R.id.quote_option_chain_dialog_confirm);

        // show the button only if the account may trade options
        if(navigate2TradeBut != null) {

            // if the account has an option level
            if (appContext.getCurrentAccount().getOptionLevel() > 0) {
                // The button shows only for an option level above zero. Zero or below hides it,
                // but its click listener is still attached.
                navigate2TradeBut.setVisibility(View.VISIBLE);
            } else {
                navigate2TradeBut.setVisibility(View.GONE);
            }

            // when the navigation button is clicked
            navigate2TradeBut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // ensure app stability
                    Activity containerActivity = getActivity();
                    if(containerActivity == null) { return; }

                    // create the main trade fragment
                    Fragment myTradeFragment = new MainTradeFragment();

                    // The host must be a support FragmentActivity with a main_content container,
                    // although this dialog itself is a framework DialogFragment.
                    FragmentManager fm = ((FragmentActivity) containerActivity).getSupportFragmentManager();
                    fm.executePendingTransactions();
                    if(fm.findFragmentById(R.id.main_content) instanceof MainTradeFragment) { return; }
                    FragmentTransaction ft = fm.beginTransaction();

                    // copy the underlying company name onto the option quote
                    if(underlyingQuote != null) { optionQuote.setCompanyName(underlyingQuote.getCompanyName()); }

                    // bundle the relative data
                    Bundle tradeOptionPageData = new Bundle();
                    // The key is public so the quote can be read back from these arguments by the
                    // same name.
                    tradeOptionPageData.putSerializable(Option_Chain_Redirect_Item_Quote, optionQuote);
                    myTradeFragment.setArguments(tradeOptionPageData);

                    // commit the page
                    ft.replace(R.id.main_content,myTradeFragment).addToBackStack(null).commit();

                    // dismiss the dialog
                    OptionChainListItemDialogFragment.this.dismiss();

                    // set the menu item associated
                    NavigationView platformPageMenuView = containerActivity.findViewById(R.id.platform_nav_view);
                    // The transaction bypasses the navigation menu, so the trade item is checked
                    // by hand to keep the menu in step with the page.
                    platformPageMenuView.setCheckedItem(R.id.platform_nav_trade_tag);
                }
            });
        }

        // find the return button
        Button returnBut = view.findViewById(R.id.quote_option_chain_dialog_go_back);

        // if the return button exists
        if(returnBut != null) {

            // when the button is clicked
            returnBut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dismiss the dialog
                    OptionChainListItemDialogFragment.this.dismiss();
                }
            });

        }

        // if the dialog is being recreated
        if (savedInstanceState != null) {

            // if the saved instance is containing the quote
            if (savedInstanceState.containsKey(Bundle_Quote)) {

                // get the stored arguments
                Bundle destinationInstanceVal = getArguments();

                // if the argument contains data
                if(destinationInstanceVal != null && destinationInstanceVal.containsKey(Bundle_Quote)) {

                    // get the quote item
                    optionQuote = (Quote) destinationInstanceVal.getSerializable(Bundle_Quote);
                    // This is reached only when both the saved state and the arguments hold
                    // Bundle_Quote. Otherwise optionQuote stays as restored in onCreate and no
                    // quote watch is added here.
                    if (optionQuote != null) {

                        // update the underlying Equity Symbol
                        underlyingSymbol = optionQuote.getUnderlyingSymbol();

                        // add watched quote request
                        appContext.addQuoteWatch(underlyingSymbol);
                    }
                }
            }

            // if the dialog is in its first instantiation
        } else {

            // get the argument from the previous fragment
            Bundle instanceVal = getArguments();

            // if the argument objects are present
            if (instanceVal != null && instanceVal.containsKey(OptionChainItemAdapter.OptionChainQuote)) {

                // store the option quote
                optionQuote = (Quote) instanceVal.getSerializable(OptionChainItemAdapter.OptionChainQuote);
                // The watch is on the underlying symbol, the same key quoteReceiver passes to
                // getWatchedQuote. The option quote itself is never re-fetched.
                if(optionQuote != null) {

                    // update the underlying Equity Symbol
                    underlyingSymbol = optionQuote.getUnderlyingSymbol();

                    // add watched quote request
                    appContext.addQuoteWatch(underlyingSymbol);

                }

            }

        }

        // return the view
        return view;
    }

    /**
     * do not show as a dialog when no dialog is present
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This must run before super. With showsDialog still true, the dialog fragment would set
        // the view on a dialog that does not exist.
        if(getDialog() == null) setShowsDialog(false);
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Update the current view data
     * @param theOptionQuote Quote
     * @param theUnderlyingQuote Quote
     * @param containerView View
     */
    private void upDateQuoteUi(Quote theOptionQuote, Quote theUnderlyingQuote, View containerView) {

        // ensure app stability
        Activity containerActivity = getActivity();
        // Price, change, volume and range come from theOptionQuote, while the symbol and company
        // name come from theUnderlyingQuote. The title joins the underlying symbol, the strike
        // with three decimals and a medium-style expiry date. Nothing is drawn if either quote is
        // null.
        if(containerActivity == null || theOptionQuote == null || theUnderlyingQuote == null) { return; }

        // get the instance of the application
        OrbisApp appContext = (OrbisApp) containerActivity.getApplication();
        if(appContext == null) { return; }

        // initialise a group of view objects
        TextView symbol, companyName, lastPrice, change, bidPrice, askPrice, openPrice, closePrice, volume, thirtyDayVolume, dayHigh, dayLow;

        // bind the objects with the view
        symbol = containerView.findViewById(R.id.quote_option_dialog_symbol);
        companyName = containerView.findViewById(R.id.quote_option_dialog_company_name);
        lastPrice = containerView.findViewById(R.id.quote_option_dialog_last_price);
        change = containerView.findViewById(R.id.quote_option_dialog_change);
        bidPrice = containerView.findViewById(R.id.quote_option_dialog_bid_price);
        askPrice = containerView.findViewById(R.id.quote_option_dialog_ask_price);
        openPrice = containerView.findViewById(R.id.quote_option_dialog_open_price);
        closePrice = containerView.findViewById(R.id.quote_option_dialog_close_price);
        volume = containerView.findViewById(R.id.quote_option_dialog_volume);
        thirtyDayVolume = containerView.findViewById(R.id.quote_option_dialog_30day_volume);
        dayHigh = containerView.findViewById(R.id.quote_option_dialog_day_high);
        dayLow = containerView.findViewById(R.id.quote_option_dialog_day_low);

        // set the texts
        if (symbol != null) symbol.setText(containerActivity.getString(R.string.quoteSymbolTextView, theUnderlyingQuote.getSymbol(), df3.format(theOptionQuote.getStrikePrice()), displayDateFormat.format(theOptionQuote.getExpirationDate())));
        if (companyName != null) companyName.setText(theUnderlyingQuote.getCompanyName());
        if (lastPrice != null) lastPrice.setText(df2.format(theOptionQuote.getLastPrice()));
        if (change != null) {
            // Change and percent both use two decimals, so 1.5 shows as 1.50.
            change.setText(containerActivity.getString(R.string.quoteChangeTextView, df2.format(theOptionQuote.getChange()), df2.format(theOptionQuote.getChangePercent())));
            // A change of exactly zero uses the rise colour.
            if (theOptionQuote.getChange() >= 0) {
                change.setTextColor(ContextCompat.getColor(containerActivity, R.color.market_text_rise));
            } else {
                change.setTextColor(ContextCompat.getColor(containerActivity, R.color.market_text_fail));
            }
        }
        if (askPrice != null && bidPrice != null) {
            askPrice.setText(df2.format(theOptionQuote.getAsk()));
            bidPrice.setText(df2.format(theOptionQuote.getBid()));
            User userObject = appContext.getCurrentUser();
            if(userObject != null){
                QuoteType userQuoteType = userObject.getQuoteType();
                // DELAYED users see --- over the values just written. If getCurrentUser returns null,
                // the numbers stay.
                if(userQuoteType == QuoteType.DELAYED) {
                    askPrice.setText("---");
                    bidPrice.setText("---");
                }
            }
        }
        if (openPrice != null) openPrice.setText(df2.format(theOptionQuote.getOpeningPrice()));
        if (closePrice != null) closePrice.setText(df2.format(theOptionQuote.getYesterdayClose()));
        // Volumes have no fraction digits but keep locale grouping: 1234 shows as 1,234 in an
        // English locale.
        if (volume != null) volume.setText(df0.format(theOptionQuote.getVolume()));
        if (thirtyDayVolume != null) thirtyDayVolume.setText(df0.format(theOptionQuote.getAverageVolume30()));
        if (dayHigh != null) dayHigh.setText(df2.format(theOptionQuote.getDayHigh()));
        if (dayLow != null) dayLow.setText(df2.format(theOptionQuote.getDayLow()));

    }

    /**
     * when the fragment is stopped
     */
    @Override
    public void onStop() {
        super.onStop();

        // ensure app stability
        Activity containerActivity = getActivity();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
        // Here that is logged and not rethrown, so stopping never fails on it.
        if(containerActivity == null) { return; }

        // attempt to unregister the broadcast service
        try {
            containerActivity.unregisterReceiver(quoteReceiver);
        } catch(IllegalArgumentException e) {
            Log.e(this.getClass().getSimpleName(), containerActivity.getString(R.string.broadcastReceiverRegisterExceptionText), e);
        }
    }

    /**
     * save the option quote for recreation
     * @param outState Bundle
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // optionQuote may be null here. onCreate reads it back under the same key and checks for
        // null.
        outState.putSerializable(Bundle_Quote, optionQuote);
        super.onSaveInstanceState(outState);
    }

    /**
     * listener for broadcast service call
     */
    private BroadcastReceiver quoteReceiver = new BroadcastReceiver() {
        // Each QUOTE_UPDATED broadcast replaces underlyingQuote and redraws. optionQuote is only
        // re-rendered, never updated by this receiver.
        @Override
        public void onReceive(Context context, Intent intent) {

            // ensure app's stability
            Activity containerActivity = getActivity();
            if(containerActivity == null || intent == null) { return; }

            // get the instance of the application
            final OrbisApp appContext = (OrbisApp) containerActivity.getApplication();
            if(appContext == null) { return; }

            // get the action from the broadcast call
            String action = intent.getAction();

            // if the action is quote update
            if(action != null && !action.isEmpty() && action.equals(QuoteService.QUOTE_UPDATED)) {

                // ensure there is a symbol
                if (underlyingSymbol == null) { return; }

                // get the quote
                Quote quote = appContext.getWatchedQuote(underlyingSymbol);
                // With no watched quote yet, the previous underlyingQuote and the current screen
                // are left as they are.
                if (quote == null) { return; }

                // store the quote
                underlyingQuote = quote;

                // update the quote UI
                View view = getView();
                if(optionQuote != null && underlyingQuote != null && view != null) {
                    upDateQuoteUi(optionQuote, underlyingQuote, view);
                }
            }
        }
    };
}
