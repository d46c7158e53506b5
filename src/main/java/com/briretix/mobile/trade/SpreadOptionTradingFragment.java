/*
 * Drives a two-leg option spread order form. A symbol typed into the symbol field is held back by
 * a one-second timer, which then watches the underlying quote and starts a loader for expiration
 * dates. Every result comes back through one broadcast receiver. Dates fill both expiration
 * spinners and start a chain load for the earliest date. Chain results are split into put and call
 * lists for each leg, and these fill the strike spinners and leg quotes. On continue, the form is
 * checked, a buy leg and a sell leg are built from the leg quotes and the shared settings, and
 * ValidateSpreadOptionTrade runs behind a progress dialog.
 */
package com.briretix.mobile.trade;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.briretix.api.OptionChainDate;
import com.briretix.api.OrderType;
import com.briretix.api.PutOrCall;
import com.briretix.api.Quote;
import com.briretix.api.Transaction;
import com.briretix.api.Validity;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.customized.boardcast.reveiver.AppBroadcastReceiver;
import com.briretix.mobile.service.QuoteService;
import com.briretix.mobile.tasks.OptionTradeOptionChainDateLoader;
import com.briretix.mobile.tasks.OptionTradeOptionChainLoader;
import com.briretix.mobile.tasks.ValidateSpreadOptionTrade;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The anonymous listeners, the timer and the receiver all share state through the fields below.
 * onAttach must run before onCreateView, because onCreateView builds nothing while the host
 * context is null. The receiver is registered in onStart, after onCreateView has created the two
 * leg layout items that the receiver dereferences without checks.
 */
public class SpreadOptionTradingFragment extends Fragment {
    /**
     * Selects which option side the strike spinners show. Only the put/call switch sets it, to
     * Call when checked. Any other value, including null before the switch first fires, makes
     * displayStrikePrice and moveStrikePrice use the put lists.
     */
    private PutOrCall optionTradePutOrCall;
    /**
     * Host activity stored in onAttach. It is the context for the adapters, colors and animations,
     * and onCreateView returns the bare layout while it is null.
     */
    private FragmentActivity spreadOptionTradeFragmentContext;
    /**
     * Trimmed text of the symbol field, written when the debounce timer finishes. The receiver
     * ignores quote updates until it is non-empty, and every loader is executed with it.
     */
    private String underlyingSymbol;
    /**
     * Latest watched quote of the underlying, taken from the app on QUOTE_UPDATED. Its last price
     * picks the starting strike in displayStrikePrice, and it is passed to the confirmation
     * dialog. Inside displayStrikePrice and moveStrikePrice a local of the same name hides it.
     */
    private Quote currentQuote;
    /**
     * Parsed from the quantity field on each edit and copied into both legs by setOrder. The reset
     * button sets it back to 0.
     */
    private long spreadOptionTradeQuantity;
    /**
     * Stays hidden except for the Debit and Credit order types; setOrderTypeRadioButton toggles
     * its visibility.
     */
    private EditText spreadOptionTradeSpreadPrice;
    private SwitchCompat spreadOptionTradeOpenOrCloseSwitchCompat;
    private SwitchCompat spreadOptionTradePutOrCallSwitchCompat;
    /**
     * Order type used for both legs. It starts as STOP_LIMIT, and the radio buttons map Even to
     * STOP_LIMIT, Debit to STOP, Credit to LIMIT and Market to MARKET. It decides whether
     * setErrorMessage requires a spread price and whether setOrder zeroes it.
     */
    private OrderType spreadOrderType;
    private RadioButton spreadOptionTradeOrderTypeEvenRadioButton;
    private RadioButton spreadOptionTradeOrderTypeDebitRadioButton;
    private RadioButton spreadOptionTradeOrderTypeCreditRadioButton;
    private RadioButton spreadOptionTradeOrderTypeMarketRadioButton;
    private SwitchCompat spreadOptionTradeDurationSwitchCompat;
    /**
     * Set by the open/close switch. setOrder maps OPEN to BUY_TO_OPEN and SELL_TO_OPEN, and any
     * other value, null included, to the _TO_CLOSE transactions.
     */
    private SpreadOpenClose spreadOpenClose;
    /**
     * Order duration: DAY by default, GTC while the duration switch is checked.
     */
    private Validity spreadValidity;
    /**
     * Its text is the source of underlyingSymbol. Each edit clears the page and restarts the load
     * timer.
     */
    private EditText spreadOptionTradeSymbolEditText;
    private EditText spreadOptionTradeQuantityEditText;
    /**
     * Buy and sell sides each have an expiration spinner, a strike spinner and an OCC label. The
     * strike spinner and label are also handed to that side's layout item.
     */
    private Spinner spreadOptionTradeBuyExpireDateSpinner;
    private Spinner spreadOptionTradeBuyStrikePriceSpinner;
    private TextView spreadOptionTradeBuyOccSymbol;
    private Spinner spreadOptionTradeSellExpireDateSpinner;
    private Spinner spreadOptionTradeSellStrikePriceSpinner;
    private TextView spreadOptionTradeSellOccSymbol;
    /**
     * Chain delivered for both legs together by SPREAD_OPTION_CHAIN_UPDATED. Loads for a single
     * leg's expiry skip this field and go straight into that leg's layout item.
     */
    private List<Quote> currentOptionChain;
    /**
     * Put and call lists for each leg, filled by updateOptionChain. onCreateView hands these same
     * objects to the layout items, and they are cleared in place rather than replaced.
     */
    private List<Quote> buyQuoteCallOption;
    private List<Quote> buyQuotePutOption;
    private List<Quote> sellQuoteCallOption;
    private List<Quote> sellQuotePutOption;
    /**
     * Merged expiration dates in ascending order. Entry i matches row i of both expiration
     * adapters, which is how a spinner position becomes a date for the chain loader.
     */
    private List<Date> optionDates;
    /**
     * Each adapter is built over the AdapterData list that follows it. Clearing the list, or
     * calling add or clear on the adapter, changes the same storage, and notifyDataSetChanged then
     * refreshes the spinner.
     */
    private ArrayAdapter<String> spreadOptionTradeBuyExpirationDateAdapter;
    private List<String> spreadOptionTradeBuyExpirationDateAdapterData;
    private ArrayAdapter<String> spreadOptionTradeSellExpirationDateAdapter;
    private List<String> spreadOptionTradeSellExpirationDateAdapterData;
    private ArrayAdapter<String> spreadOptionTradeBuyStrikePriceAdapter;
    private List<String> spreadOptionTradeBuyStrikePriceAdapterData;
    private ArrayAdapter<String> spreadOptionTradeSellStrikePriceAdapter;
    private List<String> spreadOptionTradeSellStrikePriceAdapterData;
    /**
     * Debounce for the symbol field. It runs for one second with half-second ticks that do
     * nothing. Each edit cancels it and starts it again, so only the last edit in a burst reaches
     * onFinish.
     */
    private CountDownTimer   spreadOptionTradeCountDownTimer;
    /**
     * Positions last picked in the two expiration spinners. Each adapter's getDropDownView
     * highlights the row at its position. Both start at 0.
     */
    private int spreadOptionTradeBuyExpirationCurrentPosition;
    private int spreadOptionTradeSellExpirationCurrentPosition;
    /**
     * Holds one leg's state: chain, put and call lists, strike spinner, adapter and data, OCC
     * label and chosen quote. Both are created at the end of onCreateView, so one code path in
     * updateOptionChain, displayStrikePrice and moveStrikePrice serves both legs.
     */
    private SpreadTradeLayoutItem spreadOptionTradeBuyLayoutItem;
    private SpreadTradeLayoutItem spreadOptionTradeSellLayoutItem;

    /**
     * Created in setOrder and handed to the validation task. showConfirmOptionOrder dismisses it
     * only when a confirmation dialog is already showing.
     */
    private ProgressDialog            progress;
    /**
     * Parsed from the price field on each edit. setOrder sets it to 0 for MARKET and STOP_LIMIT
     * before sending, and the same value goes to the confirmation dialog.
     */
    private double spreadPrice;

    /**
     * onCreate configures these formatters: df0 with no fraction digits and df2 with exactly two.
     * For example, df2 turns 7.5 into 7.50 in a locale that uses a point. df2 formats strike
     * prices and the numbers in the OCC labels.
     */
    private NumberFormat              df0                            = DecimalFormat.getInstance();
    private NumberFormat              df2                            = DecimalFormat.getInstance();
    /**
     * Dates sent to the chain loader use a fixed yyyy-MM-dd pattern in the US locale, so the
     * request does not change with the device settings. Spinner rows use the device locale's
     * medium date style.
     */
    private DateFormat                apiDateFormat                  = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private DateFormat                displayDateFormat              = DateFormat.getDateInstance(
            DateFormat.MEDIUM, Locale.getDefault());

    /**
     * One receiver serves all five actions registered in onStart, each handled by its own if
     * block. A failed check in any block returns from the whole method, not just from that block.
     */
    private BroadcastReceiver         appBroadcastReceiver           = new AppBroadcastReceiver(this) {
        @Override
        protected void onReceived(Fragment fragment, Context context, Intent intent) {
            // The receiver can still run while the fragment is detaching. getActivity is null
            // then, and nothing can be sent or looked up.
            final Activity activity = getActivity();
            if (intent == null || activity == null) {
                return;
            }
            // Intents without an action are dropped before the application object is needed.
            String action = intent.getAction();
            if (action == null || action.isEmpty()) {
                return;
            }

            // Only the quote block uses the app, but every action stops here if it is null.
            OrbisApp app = (OrbisApp) activity.getApplication();
            if (app == null) {
                return;
            }
            // Forwards quote updates to the header. The watched quote for the current symbol is
            // stored in currentQuote and rebroadcast globally as HEADER_QUOTE_UPDATED, serialized
            // under HEADER_QUOTE. Nothing is sent before a symbol is set or while the app holds no
            // quote for it.
            if (action.equals(QuoteService.QUOTE_UPDATED)) {
                if (underlyingSymbol == null || underlyingSymbol.isEmpty()) {
                    return;
                }
                if (app.getWatchedQuote(underlyingSymbol) == null) {
                    return;
                }
                Intent headerQuoteUpdatedIntent;
                Bundle headerQuoteUpdatedIntentBundle = new Bundle();
                currentQuote = app.getWatchedQuote(underlyingSymbol);
                headerQuoteUpdatedIntent = new Intent();
                headerQuoteUpdatedIntentBundle.putSerializable(MainOptionTradeFragment.HEADER_QUOTE, currentQuote);
                headerQuoteUpdatedIntent.putExtras(headerQuoteUpdatedIntentBundle);
                headerQuoteUpdatedIntent.setAction(MainOptionTradeFragment.HEADER_QUOTE_UPDATED);
                activity.sendBroadcast(headerQuoteUpdatedIntent);
            }

            // Dates arrived. optionDateUpdate refills both expiration spinners and requests the
            // chain for the earliest date under the shared action handled next.
            if(action.equals(OptionTradeOptionChainDateLoader.SPREAD_OPTION_CHAIN_DATE_UPDATED)){
                optionDateUpdate(intent);
            }

            // Chain for the first date, requested by optionDateUpdate. Both legs get the same list
            // and are repartitioned and redisplayed. A missing, null or empty chain returns and
            // leaves both legs as they were.
            if(action.equals(OptionTradeOptionChainLoader.SPREAD_OPTION_CHAIN_UPDATED)){
                Bundle extras = intent.getExtras();
                if(extras == null || !extras.containsKey(OptionTradeOptionChainLoader.SPREAD_OPTION_CHAIN_UPDATED_QUOTE)){
                    return;
                }
                // The extra is cast to ArrayList<Quote> without checking the element type. That is
                // why the emptiness check comes before the list is handed to the legs.
                currentOptionChain = (ArrayList<Quote>) extras.getSerializable(OptionTradeOptionChainLoader.SPREAD_OPTION_CHAIN_UPDATED_QUOTE);
                if (currentOptionChain == null || currentOptionChain.size() == 0) {
                    return;
                }
                // Both legs must have the chain before updateOptionChain runs, because
                // updateOptionChain reads the chain from the layout item, not from this field.
                spreadOptionTradeBuyLayoutItem.setCurrentOptionChain(currentOptionChain);
                spreadOptionTradeSellLayoutItem.setCurrentOptionChain(currentOptionChain);
                updateOptionChain(spreadOptionTradeBuyLayoutItem);
                updateOptionChain(spreadOptionTradeSellLayoutItem);
            }

            // Chain for a date picked in the buy expiration spinner. Only the buy leg is updated,
            // so the sell leg keeps the expiry it has.
            if(action.equals(OptionTradeOptionChainLoader.SPREAD_BUY_OPTION_CHAIN_UPDATED)){
                Bundle extras = intent.getExtras();
                if(extras == null || !extras.containsKey(OptionTradeOptionChainLoader.SPREAD_BUY_OPTION_CHAIN_UPDATED_QUOTE)){
                    return;
                }
                List<Quote> buyOptionChainQuote = (ArrayList<Quote>) extras.getSerializable(OptionTradeOptionChainLoader.SPREAD_BUY_OPTION_CHAIN_UPDATED_QUOTE);
                if (buyOptionChainQuote == null || buyOptionChainQuote.size() == 0) {
                    return;
                }
                spreadOptionTradeBuyLayoutItem.setCurrentOptionChain(buyOptionChainQuote);
                updateOptionChain(spreadOptionTradeBuyLayoutItem);
            }

            // Same as the buy case for the sell spinner. Only the sell leg's chain, lists and
            // strike spinner change.
            if(action.equals(OptionTradeOptionChainLoader.SPREAD_SELL_OPTION_CHAIN_UPDATED)){
                Bundle extras = intent.getExtras();
                if(extras == null || !extras.containsKey(OptionTradeOptionChainLoader.SPREAD_SELL_OPTION_CHAIN_UPDATED_QUOTE)){
                    return;
                }
                List<Quote> sellOptionChainQuote = (ArrayList<Quote>) extras.getSerializable(OptionTradeOptionChainLoader.SPREAD_SELL_OPTION_CHAIN_UPDATED_QUOTE);
                if (sellOptionChainQuote == null || sellOptionChainQuote.size() == 0) {
                    return;
                }
                spreadOptionTradeSellLayoutItem.setCurrentOptionChain(sellOptionChainQuote);
                updateOptionChain(spreadOptionTradeSellLayoutItem);
            }

        }
    };

    /**
     * Passed to every loader and to the validation task. It is only ever set to this fragment, at
     * the start of onCreateView, and stays null if onCreateView returns early.
     */
    private Fragment baseFragment;

    /**
     * Builds formatters, backing lists, defaults and the timer before any view exists. The
     * adapters, layout items and resetQuoteInformation use these lists, and resetQuoteInformation
     * clears the put/call lists without null checks.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        df0.setMaximumFractionDigits(0);
        df0.setMinimumFractionDigits(0);
        df2.setMaximumFractionDigits(2);
        df2.setMinimumFractionDigits(2);
        this.optionDates = new ArrayList<>();
        this.spreadOptionTradeBuyExpirationDateAdapterData = new ArrayList<>();
        this.spreadOptionTradeSellExpirationDateAdapterData = new ArrayList<>();
        this.spreadOptionTradeBuyStrikePriceAdapterData = new ArrayList<>();
        this.spreadOptionTradeSellStrikePriceAdapterData = new ArrayList<>();
        this.buyQuoteCallOption = new ArrayList<>();
        this.buyQuotePutOption = new ArrayList<>();
        this.sellQuoteCallOption = new ArrayList<>();
        this.sellQuotePutOption = new ArrayList<>();
        // These defaults match what the form shows after a reset: the Even order type, which is
        // STOP_LIMIT, and DAY duration.
        this.spreadOrderType = OrderType.STOP_LIMIT;
        this.spreadValidity = Validity.DAY;

        // Example: typing A, B and C less than a second apart cancels and restarts the timer after
        // each key. onFinish then runs once, a second after C, and reads ABC.
        spreadOptionTradeCountDownTimer = new CountDownTimer(1000, 500) {
            @Override
            public void onFinish() {
                // The callback runs after the delay, when the fragment may already be detached or
                // its view gone, so each dependency is checked before use.
                Activity activity = getActivity();
                if(activity == null || spreadOptionTradeSymbolEditText == null){
                    return;
                }
                OrbisApp app = (OrbisApp)activity.getApplication();
                if(app == null){
                    return;
                }
                // The field carries an all-caps filter, so the symbol is upper case. Surrounding
                // spaces are trimmed, and a blank field stops here without watching or loading
                // anything.
                underlyingSymbol = spreadOptionTradeSymbolEditText.getText().toString().trim();
                if(underlyingSymbol.isEmpty()){
                    return;
                }
                // Watching the symbol lets the app hold the quote that the QUOTE_UPDATED block
                // reads. The date loader then gets the action and extra key that the receiver and
                // optionDateUpdate match on.
                app.addQuoteWatch(underlyingSymbol);
                //option chain date loader
                OptionTradeOptionChainDateLoader spreadOptionTradeOptionChainDateLoader = new OptionTradeOptionChainDateLoader(
                        baseFragment,
                        OptionTradeOptionChainDateLoader.SPREAD_OPTION_CHAIN_DATE_UPDATED,
                        OptionTradeOptionChainDateLoader.SPREAD_OPTION_CHAIN_DATA
                );
                spreadOptionTradeOptionChainDateLoader.execute(underlyingSymbol);
            }

            // Ticks are ignored; only the end of the countdown triggers work.
            @Override
            public void onTick(long millisUntilFinished) {

            }
        };
    }

    /**
     * Registering here and unregistering in onStop limits updates to while the fragment is
     * started. Quote and date actions use the activity's global registration. The three chain
     * actions are received only when sent through LocalBroadcastManager, so each sender must use
     * the matching channel.
     */
    @Override
    public void onStart() {
        super.onStart();
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.registerReceiver(appBroadcastReceiver, new IntentFilter(QuoteService.QUOTE_UPDATED));
        activity.registerReceiver(appBroadcastReceiver, new IntentFilter(OptionTradeOptionChainDateLoader.SPREAD_OPTION_CHAIN_DATE_UPDATED));
        LocalBroadcastManager.getInstance(activity).registerReceiver(appBroadcastReceiver, new IntentFilter(OptionTradeOptionChainLoader.SPREAD_OPTION_CHAIN_UPDATED));
        LocalBroadcastManager.getInstance(activity).registerReceiver(appBroadcastReceiver, new IntentFilter(OptionTradeOptionChainLoader.SPREAD_BUY_OPTION_CHAIN_UPDATED));
        LocalBroadcastManager.getInstance(activity).registerReceiver(appBroadcastReceiver, new IntentFilter(OptionTradeOptionChainLoader.SPREAD_SELL_OPTION_CHAIN_UPDATED));
    }

    /**
     * Looks up and wires every control, then builds the two leg layout items and resets the form.
     * If the fragment is not attached, or the host context is still null, the bare layout is
     * returned and no view field or layout item is set.
     */
    @Override
    public View onCreateView (final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager adds the returned view
        // itself.
        final View rootView = inflater.inflate(R.layout.spread_option_trade_page, container, false);
        final Activity activity = getActivity();
        if (activity == null || spreadOptionTradeFragmentContext == null) {
            return rootView;
        }

        OrbisApp app = (OrbisApp) activity.getApplication();
        if (app == null) {
            return rootView;
        }

        // Set before any listener can fire, because the timer, the loaders and the validation task
        // all take baseFragment.
        setBaseFragment(this);

        spreadOptionTradeSymbolEditText = (EditText) rootView.findViewById(R.id.spread_option_trade_symbol_edit_text);
        if(spreadOptionTradeSymbolEditText != null){
            // Upper-cases letters as they are typed, so the watched symbol and the loader input
            // are upper case.
            spreadOptionTradeSymbolEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
            // Any edit empties the page: the pending load is cancelled, the header is told to
            // clear, and the leg quotes, lists and adapters are emptied. afterTextChanged then
            // starts the timer again, so the new symbol loads one second after typing stops.
            spreadOptionTradeSymbolEditText.addTextChangedListener(new TextWatcher(){
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Activity activity = getActivity();
                    if(activity == null){
                        return;
                    }
                    if (spreadOptionTradeCountDownTimer != null) {
                        spreadOptionTradeCountDownTimer.cancel();
                    }
                    Intent headerQuoteResetIntent = new Intent();
                    headerQuoteResetIntent.setAction(MainOptionTradeFragment.HEADER_QUOTE_RESET);
                    // Sent globally with no extras; it only tells the header that the current
                    // quote no longer applies.
                    activity.sendBroadcast(headerQuoteResetIntent);
                    resetQuoteInformation();
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if(spreadOptionTradeCountDownTimer != null){
                        spreadOptionTradeCountDownTimer.start();
                    }
                }
            });
        }
        // Stays null if the layout has no quantity field. setErrorMessage then treats the quantity
        // as missing.
        spreadOptionTradeQuantityEditText = (EditText) rootView.findViewById(R.id.spread_option_trade_quantity);
        if(spreadOptionTradeQuantityEditText != null){
            spreadOptionTradeQuantityEditText.addTextChangedListener(new TextWatcher(){
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                // Parses the field on every edit. An empty field is ignored and keeps the last
                // parsed value. Other text that Long.parseLong rejects, such as 1.5 or 12a, shows
                // the exception in a long toast and logs it. setErrorMessage checks the field text
                // again before an order is built.
                @Override
                public void afterTextChanged(Editable s) {
                    try{
                        spreadOptionTradeQuantity = Long.parseLong(spreadOptionTradeQuantityEditText.getText().toString());
                    }catch (NumberFormatException e){
                        if(spreadOptionTradeQuantityEditText == null || spreadOptionTradeQuantityEditText.getText().toString().isEmpty()){
                            return;
                        }
                        final Activity activity = getActivity();
                        if(activity == null){
                            return;
                        }
                        Toast.makeText(activity, "Error: " + e, Toast.LENGTH_LONG).show();
                        Log.e(getClass().getSimpleName(), "Quantity input error: ", e);
                    }
                }
            });
        }


        /**
         * spread trade buy expiration data
         */
        spreadOptionTradeBuyExpirationDateAdapter = new ArrayAdapter<String>(spreadOptionTradeFragmentContext,
                R.layout.option_trade_expiration_date_spinner_item, spreadOptionTradeBuyExpirationDateAdapterData) {
            // Passing null instead of convertView makes the base adapter inflate a fresh row each
            // time. The row at the stored position gets the highlight color and every other row
            // gets 0, which is transparent.
            @Override
            public View getDropDownView (final int position, final View convertView, final ViewGroup parent) {
                View v = super.getDropDownView(position, null, parent);
                if (position == spreadOptionTradeBuyExpirationCurrentPosition) {
                    v.setBackgroundColor(
                            ContextCompat.getColor(spreadOptionTradeFragmentContext, R.color.trade_spinner_selected_color));
                } else {
                    v.setBackgroundColor(0);
                }
                return v;
            }
        };
        spreadOptionTradeBuyExpirationDateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spreadOptionTradeBuyExpireDateSpinner = (Spinner) rootView
                .findViewById(R.id.spread_option_trade_buy_expire_data_spinner);
        if (spreadOptionTradeBuyExpireDateSpinner != null) {
            // Stores the position for the dropdown highlight. If the position is within
            // optionDates, it loads the chain for that date under the buy-only action, so the
            // receiver updates just the buy leg. Example: for four sorted dates, choosing row 2
            // sends optionDates.get(2) formatted as yyyy-MM-dd.
            spreadOptionTradeBuyExpireDateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected (final AdapterView<?> parent, final View view, final int position,
                                            final long id) {
                    spreadOptionTradeBuyExpireDateSpinner.setSelection(position);
                    spreadOptionTradeBuyExpirationCurrentPosition = position;
                    if (optionDates != null && spreadOptionTradeBuyExpirationCurrentPosition >= 0
                            && spreadOptionTradeBuyExpirationCurrentPosition < optionDates.size()) {
                        OptionTradeOptionChainLoader observableTaskLoader = new OptionTradeOptionChainLoader(
                                baseFragment, apiDateFormat.format(optionDates.get(spreadOptionTradeBuyExpirationCurrentPosition)),
                                OptionTradeOptionChainLoader.SPREAD_BUY_OPTION_CHAIN_UPDATED,
                                OptionTradeOptionChainLoader.SPREAD_BUY_OPTION_CHAIN_UPDATED_QUOTE
                        );
                        observableTaskLoader.execute(underlyingSymbol);
                    }
                }

                @Override
                public void onNothingSelected (final AdapterView<?> parent) {

                }
            });
            spreadOptionTradeBuyExpireDateSpinner.setAdapter(spreadOptionTradeBuyExpirationDateAdapter);
        }

        /**
         * spread trade sell expiration data
         */
        spreadOptionTradeSellExpirationDateAdapter = new ArrayAdapter<String>(spreadOptionTradeFragmentContext,
                R.layout.option_trade_expiration_date_spinner_item, spreadOptionTradeSellExpirationDateAdapterData) {
            @Override
            public View getDropDownView (final int position, final View convertView, final ViewGroup parent) {
                View v = super.getDropDownView(position, null, parent);
                if (position == spreadOptionTradeSellExpirationCurrentPosition) {
                    v.setBackgroundColor(
                            ContextCompat.getColor(spreadOptionTradeFragmentContext, R.color.trade_spinner_selected_color));
                } else {
                    v.setBackgroundColor(0);
                }
                return v;
            }
        };
        spreadOptionTradeSellExpirationDateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spreadOptionTradeSellExpireDateSpinner = (Spinner) rootView
                .findViewById(R.id.spread_option_trade_sell_expire_data_spinner);
        if (spreadOptionTradeSellExpireDateSpinner != null) {
            // Mirrors the buy listener. The sell position drives the sell highlight, and the chain
            // load uses the sell-only action and extra key.
            spreadOptionTradeSellExpireDateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected (final AdapterView<?> parent, final View view, final int position,
                                            final long id) {
                    spreadOptionTradeSellExpireDateSpinner.setSelection(position);
                    spreadOptionTradeSellExpirationCurrentPosition = position;
                    if (optionDates != null && spreadOptionTradeSellExpirationCurrentPosition >= 0
                            && spreadOptionTradeSellExpirationCurrentPosition < optionDates.size()) {
                        OptionTradeOptionChainLoader observableTaskLoader = new OptionTradeOptionChainLoader(
                                baseFragment, apiDateFormat.format(optionDates.get(spreadOptionTradeSellExpirationCurrentPosition)),
                                OptionTradeOptionChainLoader.SPREAD_SELL_OPTION_CHAIN_UPDATED,
                                OptionTradeOptionChainLoader.SPREAD_SELL_OPTION_CHAIN_UPDATED_QUOTE
                        );
                        observableTaskLoader.execute(underlyingSymbol);
                    }
                }

                @Override
                public void onNothingSelected (final AdapterView<?> parent) {

                }
            });
            spreadOptionTradeSellExpireDateSpinner.setAdapter(spreadOptionTradeSellExpirationDateAdapter);
        }

        /**
         * spread trade buy strike price
         */
        spreadOptionTradeBuyStrikePriceAdapter = new ArrayAdapter<String>(spreadOptionTradeFragmentContext,
                R.layout.option_trade_strike_price_spinner_item, spreadOptionTradeBuyStrikePriceAdapterData) {
            // Highlights the leg's current strike position. Rows are returned unstyled until the
            // buy layout item exists, since the adapter is built before it.
            @Override
            public View getDropDownView (final int position, final View convertView, final ViewGroup parent) {
                View v = super.getDropDownView(position, null, parent);
                if(spreadOptionTradeBuyLayoutItem == null){
                    return v;
                }
                if (spreadOptionTradeBuyLayoutItem.getStrikePriceCurrentPosition() == position) {
                    v.setBackgroundColor(
                            ContextCompat.getColor(spreadOptionTradeFragmentContext, R.color.trade_spinner_selected_color));
                } else {
                    v.setBackgroundColor(0);
                }
                return v;
            }
        };
        spreadOptionTradeBuyStrikePriceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spreadOptionTradeBuyStrikePriceSpinner = (Spinner) rootView
                .findViewById(R.id.spread_option_trade_buy_strike_price_spinner);
        if (spreadOptionTradeBuyStrikePriceSpinner != null) {
            // Ignores positions outside the strike list. Otherwise it makes the picked strike
            // current and shows that option's quote through moveStrikePrice.
            spreadOptionTradeBuyStrikePriceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected (final AdapterView<?> parent, final View view, final int position,
                                            final long id) {
                    if(spreadOptionTradeBuyStrikePriceAdapterData == null || position < 0 || position >= spreadOptionTradeBuyStrikePriceAdapterData.size()){
                        return;
                    }
                    spreadOptionTradeBuyLayoutItem.setStrikePriceCurrentPosition(position);
                    moveStrikePrice(spreadOptionTradeBuyLayoutItem);
                }

                @Override
                public void onNothingSelected (final AdapterView<?> parent) {

                }
            });
            spreadOptionTradeBuyStrikePriceSpinner.setAdapter(spreadOptionTradeBuyStrikePriceAdapter);
        }

        /**
         * spread trade sell strike price
         */
        spreadOptionTradeSellStrikePriceAdapter = new ArrayAdapter<String>(spreadOptionTradeFragmentContext,
                R.layout.option_trade_strike_price_spinner_item, spreadOptionTradeSellStrikePriceAdapterData) {
            // Same highlight rule for the sell leg, read from the sell layout item's strike
            // position.
            @Override
            public View getDropDownView (final int position, final View convertView, final ViewGroup parent) {
                View v = super.getDropDownView(position, null, parent);
                if(spreadOptionTradeSellLayoutItem == null){
                    return v;
                }
                if (spreadOptionTradeSellLayoutItem.getStrikePriceCurrentPosition() == position) {
                    v.setBackgroundColor(
                            ContextCompat.getColor(spreadOptionTradeFragmentContext, R.color.trade_spinner_selected_color));
                } else {
                    v.setBackgroundColor(0);
                }
                return v;
            }
        };
        spreadOptionTradeSellStrikePriceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spreadOptionTradeSellStrikePriceSpinner = (Spinner) rootView
                .findViewById(R.id.spread_option_trade_sell_strike_price_spinner);
        if (spreadOptionTradeSellStrikePriceSpinner != null) {
            // Same as the buy listener, for the sell strike spinner and sell layout item.
            spreadOptionTradeSellStrikePriceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected (final AdapterView<?> parent, final View view, final int position,
                                            final long id) {
                    if(spreadOptionTradeSellStrikePriceAdapterData == null || position < 0 || position >= spreadOptionTradeSellStrikePriceAdapterData.size()){
                        return;
                    }
                    spreadOptionTradeSellLayoutItem.setStrikePriceCurrentPosition(position);
                    moveStrikePrice(spreadOptionTradeSellLayoutItem);
                }

                @Override
                public void onNothingSelected (final AdapterView<?> parent) {

                }
            });
            spreadOptionTradeSellStrikePriceSpinner.setAdapter(spreadOptionTradeSellStrikePriceAdapter);
        }
        spreadOptionTradeSpreadPrice = (EditText) rootView
                .findViewById(R.id.spread_option_trade_spread_price);
        if(spreadOptionTradeSpreadPrice != null){
            spreadOptionTradeSpreadPrice.addTextChangedListener(new TextWatcher(){
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                // Parses the price on every edit. An empty field keeps the last parsed price, and
                // text that Double.parseDouble rejects shows a long toast and logs the exception.
                @Override
                public void afterTextChanged(Editable s) {
                    try{
                        spreadPrice = Double.parseDouble(spreadOptionTradeSpreadPrice.getText().toString());
                    }catch (NumberFormatException e){
                        if(spreadOptionTradeSpreadPrice == null || spreadOptionTradeSpreadPrice.getText().toString().isEmpty()){
                            return;
                        }
                        final Activity activity = getActivity();
                        if(activity == null){
                            return;
                        }
                        Toast.makeText(activity, "Error: " + e, Toast.LENGTH_LONG).show();
                        Log.e(getClass().getSimpleName(), "Spread price input error: ", e);
                    }
                }
            });
        }
        spreadOptionTradeOpenOrCloseSwitchCompat = (SwitchCompat) rootView
                .findViewById(R.id.spread_option_trade_open_or_close_switch_compat);
        // Checked means open; the value matters only when setOrder picks each leg's transaction.
        if (spreadOptionTradeOpenOrCloseSwitchCompat != null) {
            spreadOptionTradeOpenOrCloseSwitchCompat
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged (final CompoundButton buttonView, final boolean isChecked) {
                            spreadOpenClose = isChecked ? SpreadOpenClose.OPEN : SpreadOpenClose.CLOSE;
                        }
                    });
        }

        spreadOptionTradePutOrCallSwitchCompat = (SwitchCompat) rootView
                .findViewById(R.id.spread_option_trade_put_or_call_switch_compat);
        // Switching between put and call repartitions both legs from their stored chains.
        // displayStrikePrice then selects again the strike nearest the underlying's last price for
        // each leg.
        if (spreadOptionTradePutOrCallSwitchCompat != null) {
            spreadOptionTradePutOrCallSwitchCompat
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged (final CompoundButton buttonView, final boolean isChecked) {
                            optionTradePutOrCall = isChecked ? PutOrCall.Call : PutOrCall.Put;
                            updateOptionChain(spreadOptionTradeBuyLayoutItem);
                            updateOptionChain(spreadOptionTradeSellLayoutItem);
                        }
                    });
        }

        // The four order-type buttons are kept exclusive by hand through setOrderTypeRadioButton.
        // Each click sets spreadOrderType and shows the price field only for Debit (STOP) and
        // Credit (LIMIT), the two types setErrorMessage requires a price for.
        spreadOptionTradeOrderTypeEvenRadioButton = (RadioButton) rootView
                .findViewById(R.id.spread_option_trade_order_type_even_radio_button);
        spreadOptionTradeOrderTypeDebitRadioButton = (RadioButton) rootView
                .findViewById(R.id.spread_option_trade_order_type_debit_radio_button);
        spreadOptionTradeOrderTypeCreditRadioButton = (RadioButton) rootView
                .findViewById(R.id.spread_option_trade_order_type_credit_radio_button);
        spreadOptionTradeOrderTypeMarketRadioButton = (RadioButton) rootView
                .findViewById(R.id.spread_option_trade_order_type_market_radio_button);

        if(spreadOptionTradeOrderTypeEvenRadioButton != null){
            spreadOptionTradeOrderTypeEvenRadioButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    spreadOrderType = OrderType.STOP_LIMIT;
                    setOrderTypeRadioButton(true, false, false, false, View.GONE);
                }
            });
        }

        if(spreadOptionTradeOrderTypeDebitRadioButton != null){
            spreadOptionTradeOrderTypeDebitRadioButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    spreadOrderType = OrderType.STOP;
                    setOrderTypeRadioButton(false, true, false, false, View.VISIBLE);
                }
            });
        }

        if(spreadOptionTradeOrderTypeCreditRadioButton != null){
            spreadOptionTradeOrderTypeCreditRadioButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    spreadOrderType = OrderType.LIMIT;
                    setOrderTypeRadioButton(false, false, true, false, View.VISIBLE);
                }
            });
        }

        if(spreadOptionTradeOrderTypeMarketRadioButton != null){
            spreadOptionTradeOrderTypeMarketRadioButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    spreadOrderType = OrderType.MARKET;
                    setOrderTypeRadioButton(false, false, false, true, View.GONE);
                }
            });
        }

        spreadOptionTradeDurationSwitchCompat = (SwitchCompat) rootView
                .findViewById(R.id.spread_option_trade_duration_switch_compat);
        // Checked means GTC and unchecked means DAY. setOrder copies the value into the order
        // item.
        if (spreadOptionTradeDurationSwitchCompat != null) {
            spreadOptionTradeDurationSwitchCompat
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged (final CompoundButton buttonView, final boolean isChecked) {
                            spreadValidity = isChecked ? Validity.GTC : Validity.DAY;
                            spreadOptionTradeDurationSwitchCompat.setChecked(isChecked);
                        }
                    });
        }

        // Clearing the symbol text fires its watcher, which resets the quote information and
        // restarts the timer. The timer's onFinish then finds an empty field and loads nothing.
        AppCompatButton resetFormActionAppCompatButton = (AppCompatButton) rootView
                .findViewById(R.id.spread_option_trade_reset_form_action);
        if (resetFormActionAppCompatButton != null) {
            resetFormActionAppCompatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (final View v) {
                    if(spreadOptionTradeSymbolEditText != null){
                        spreadOptionTradeSymbolEditText.setText("");
                    }
                    if(spreadOptionTradeQuantityEditText != null){
                        spreadOptionTradeQuantityEditText.setText("");
                        // Set to 0 directly because the quantity watcher ignores an empty field
                        // and would otherwise keep the old number.
                        spreadOptionTradeQuantity = 0;
                    }
                    // Restores the switch defaults and the Even order type, and clears the leg
                    // data again.
                    resetSpreadOptionTradeForm();
                    spreadOptionTradeSymbolEditText.requestFocus();
                }
            });
        }

        // Only continues while attached to an activity whose application is present. setOrder then
        // validates the form and submits.
        AppCompatButton continueActionAppCompatButton = (AppCompatButton) rootView
                .findViewById(R.id.spread_option_trade_continue_action);
        continueActionAppCompatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (final View v) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                OrbisApp app = (OrbisApp) activity.getApplication();
                if (app == null) {
                    return;
                }
                setOrder();
            }
        });

        // Each leg shows its chosen option here, written by updateQuote and cleared by
        // resetQuoteInformation.
        spreadOptionTradeBuyOccSymbol = (TextView) rootView
                .findViewById(R.id.spread_option_trade_buy_occ_symbol);
        spreadOptionTradeSellOccSymbol = (TextView) rootView
                .findViewById(R.id.spread_option_trade_sell_occ_symbol);

        ImageView buySpreadOptionTradeStrikePriceDownActionImageView = (ImageView) rootView
                .findViewById(R.id.buy_spread_option_trade_strike_price_down_action_image_view);
        ImageView buySpreadOptionTradeStrikePriceUpActionImageView = (ImageView) rootView
                .findViewById(R.id.buy_spread_option_trade_strike_price_up_action_image_view);
        ImageView sellSpreadOptionTradeStrikePriceDownActionImageView = (ImageView) rootView
                .findViewById(R.id.sell_spread_option_trade_strike_price_down_action_image_view);
        ImageView sellSpreadOptionTradeStrikePriceUpActionImageView = (ImageView) rootView
                .findViewById(R.id.sell_spread_option_trade_strike_price_up_action_image_view);

        // Steps the buy strike one position lower; at position 0 it returns before animating. The
        // spinner is animated first, then the new position is stored, and moveStrikePrice selects
        // it and refreshes the leg quote.
        if(buySpreadOptionTradeStrikePriceDownActionImageView != null){
            buySpreadOptionTradeStrikePriceDownActionImageView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    int strikePriceCurrentPosition = spreadOptionTradeBuyLayoutItem.getStrikePriceCurrentPosition();
                    if(strikePriceCurrentPosition - 1 >= 0){
                        strikePriceCurrentPosition--;
                    } else {
                        return;
                    }
                    strikePriceMoveDown(spreadOptionTradeBuyStrikePriceSpinner);

                    spreadOptionTradeBuyLayoutItem.setStrikePriceCurrentPosition(strikePriceCurrentPosition);
                    moveStrikePrice(spreadOptionTradeBuyLayoutItem);
                }
            });
        }

        // Steps the buy strike one position higher. With an empty list, or at the last index (for
        // example 4 of 5 strikes), it returns with nothing changed.
        if(buySpreadOptionTradeStrikePriceUpActionImageView != null){
            buySpreadOptionTradeStrikePriceUpActionImageView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    int strikePriceCurrentPosition = spreadOptionTradeBuyLayoutItem.getStrikePriceCurrentPosition();
                    List<String> strikePriceAdapterData = spreadOptionTradeBuyLayoutItem.getStrikePriceAdapterData();
                    if(strikePriceAdapterData == null || strikePriceAdapterData.isEmpty()){
                        return;
                    }
                    if(strikePriceCurrentPosition + 1 < strikePriceAdapterData.size()){
                        strikePriceCurrentPosition++;
                    } else {
                        return;
                    }
                    strikePriceMoveUp(spreadOptionTradeBuyStrikePriceSpinner);

                    spreadOptionTradeBuyLayoutItem.setStrikePriceCurrentPosition(strikePriceCurrentPosition);
                    moveStrikePrice(spreadOptionTradeBuyLayoutItem);
                }
            });
        }

        // Same downward step for the sell leg, bounded at position 0.
        if(sellSpreadOptionTradeStrikePriceDownActionImageView != null){
            sellSpreadOptionTradeStrikePriceDownActionImageView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    int strikePriceCurrentPosition = spreadOptionTradeSellLayoutItem.getStrikePriceCurrentPosition();
                    if(strikePriceCurrentPosition - 1 >= 0){
                        strikePriceCurrentPosition--;
                    } else {
                        return;
                    }
                    strikePriceMoveDown(spreadOptionTradeSellStrikePriceSpinner);

                    spreadOptionTradeSellLayoutItem.setStrikePriceCurrentPosition(strikePriceCurrentPosition);
                    moveStrikePrice(spreadOptionTradeSellLayoutItem);
                }
            });
        }

        // Same upward step for the sell leg, bounded by the sell strike list size.
        if(sellSpreadOptionTradeStrikePriceUpActionImageView != null){
            sellSpreadOptionTradeStrikePriceUpActionImageView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    int strikePriceCurrentPosition = spreadOptionTradeSellLayoutItem.getStrikePriceCurrentPosition();
                    List<String> strikePriceAdapterData = spreadOptionTradeSellLayoutItem.getStrikePriceAdapterData();
                    if(strikePriceAdapterData == null || strikePriceAdapterData.isEmpty()){
                        return;
                    }
                    if(strikePriceCurrentPosition + 1 < strikePriceAdapterData.size()){
                        strikePriceCurrentPosition++;
                    } else {
                        return;
                    }
                    strikePriceMoveUp(spreadOptionTradeSellStrikePriceSpinner);
                    spreadOptionTradeSellLayoutItem.setStrikePriceCurrentPosition(strikePriceCurrentPosition);
                    moveStrikePrice(spreadOptionTradeSellLayoutItem);
                }
            });
        }

        // The leg items are built after the spinners and adapters exist, and before
        // resetSpreadOptionTradeForm. The reset's put/call switch change runs updateOptionChain on
        // them, and resetQuoteInformation clears them. currentOptionChain is usually still null
        // here; the receiver supplies each leg's chain later.
        spreadOptionTradeBuyLayoutItem = new SpreadTradeLayoutItem(
                currentOptionChain,
                buyQuoteCallOption,
                buyQuotePutOption,
                spreadOptionTradeBuyStrikePriceSpinner,
                spreadOptionTradeBuyStrikePriceAdapter,
                spreadOptionTradeBuyStrikePriceAdapterData,
                spreadOptionTradeBuyOccSymbol
        );

        spreadOptionTradeSellLayoutItem = new SpreadTradeLayoutItem(
                currentOptionChain,
                sellQuoteCallOption,
                sellQuotePutOption,
                spreadOptionTradeSellStrikePriceSpinner,
                spreadOptionTradeSellStrikePriceAdapter,
                spreadOptionTradeSellStrikePriceAdapterData,
                spreadOptionTradeSellOccSymbol
        );

        // Resets the form once while building it, so a fresh view starts with the default
        // switches, the Even order type and empty leg data.
        resetSpreadOptionTradeForm();
        return rootView;
    }

    /**
     * Loads the slide-down animation on each call, with the host activity as context, and plays it
     * on the given strike spinner.
     */
    private void strikePriceMoveDown(Spinner strikePriceSpinner){
        Animation slideDownAnimation = AnimationUtils.loadAnimation(spreadOptionTradeFragmentContext, R.anim.text_view_slide_down_animation);
        strikePriceSlideAnimation(strikePriceSpinner, slideDownAnimation);
    }
    /**
     * Same as strikePriceMoveDown, using the slide-up animation.
     */
    private void strikePriceMoveUp(Spinner strikePriceSpinner){
        Animation slideUpAnimation = AnimationUtils.loadAnimation(spreadOptionTradeFragmentContext, R.anim.text_view_slide_up_animation);
        strikePriceSlideAnimation(strikePriceSpinner, slideUpAnimation);
    }

    /**
     * Starts the animation on the given spinner, which must be non-null.
     */
    private void strikePriceSlideAnimation(Spinner sprinkPriceSpinner, Animation animation){
        sprinkPriceSpinner.startAnimation(animation);
    }

    /**
     * Rebuilds the expiration choices. The regular, weekly, quarterly and leap lists are merged
     * and sorted ascending, formatted into both spinners, and both spinners are set to the
     * earliest date, whose chain is then loaded for both legs. A null list is skipped. Duplicates
     * across lists are kept, so a date in two lists shows twice.
     */
    private void optionDateUpdate(Intent intent){
        Bundle extras = intent.getExtras();
        if(extras == null || !extras.containsKey(OptionTradeOptionChainDateLoader.SPREAD_OPTION_CHAIN_DATA)){
            return;
        }
        OptionChainDate optionChainDate = (OptionChainDate)extras.getSerializable(OptionTradeOptionChainDateLoader.SPREAD_OPTION_CHAIN_DATA);
        if(optionChainDate == null || optionDates == null){
            return;
        }
        // Cleared before refilling so that no date from an earlier symbol remains.
        optionDates.clear();

        List<Date> dates;
        dates = optionChainDate.getDates();
        if(dates != null){
            optionDates.addAll(dates);
        }
        dates = optionChainDate.getWeeklies();
        if(dates != null){
            optionDates.addAll(dates);
        }
        dates = optionChainDate.getQuarterlys();
        if(dates != null){
            optionDates.addAll(dates);
        }
        dates = optionChainDate.getLeaps();
        if(dates != null){
            optionDates.addAll(dates);
        }
        // Sorting before the rows are built keeps optionDates and the spinner rows in the same
        // order. The expiration listeners rely on this when they index optionDates by position.
        Collections.sort(optionDates);
        // Clearing these backing lists empties both adapters. With no dates, both spinners are
        // refreshed empty and no chain is requested.
        spreadOptionTradeBuyExpirationDateAdapterData.clear();
        spreadOptionTradeSellExpirationDateAdapterData.clear();
        if(optionDates.isEmpty()){
            spreadOptionTradeBuyExpirationDateAdapter.notifyDataSetChanged();
            spreadOptionTradeSellExpirationDateAdapter.notifyDataSetChanged();
            return;
        }
        // Each date goes to both adapters in the same order, so row i of either spinner is
        // optionDates.get(i).
        for(Date date:optionDates){
            spreadOptionTradeBuyExpirationDateAdapter.add(displayDateFormat.format(date));
            spreadOptionTradeSellExpirationDateAdapter.add(displayDateFormat.format(date));
        }

        spreadOptionTradeBuyExpirationDateAdapter.notifyDataSetChanged();
        spreadOptionTradeBuyExpireDateSpinner.setSelection(0);
        spreadOptionTradeSellExpirationDateAdapter.notifyDataSetChanged();
        spreadOptionTradeSellExpireDateSpinner.setSelection(0);

        // The earliest date's chain is requested under the shared action, so both legs start on
        // the same expiry.
        OptionTradeOptionChainLoader observableTaskLoader = new OptionTradeOptionChainLoader(
                baseFragment, apiDateFormat.format(optionDates.get(0)),
                OptionTradeOptionChainLoader.SPREAD_OPTION_CHAIN_UPDATED,
                OptionTradeOptionChainLoader.SPREAD_OPTION_CHAIN_UPDATED_QUOTE
        );
        observableTaskLoader.execute(underlyingSymbol);
    }

    /**
     * Splits the leg's chain into its put and call lists, skipping quotes that are not options,
     * then redisplays the strikes. A null chain, as after a reset, returns and leaves the lists as
     * they were. The lists are cleared in place, so the layout item keeps the same list objects.
     */
    private void updateOptionChain(SpreadTradeLayoutItem spreadTradeLayoutItem){
        if(spreadTradeLayoutItem == null){
            return;
        }
        List<Quote> currentOptionChain = spreadTradeLayoutItem.getCurrentOptionChain();
        if(currentOptionChain == null){
            return;
        }
        List<Quote> callOption = spreadTradeLayoutItem.getCallOption();
        List<Quote> putOption = spreadTradeLayoutItem.getPutOption();
        if(putOption == null || callOption == null){
            return;
        }
        putOption.clear();
        callOption.clear();
        for(Quote q:currentOptionChain) {
            if(!q.isOption()){
                continue;
            }
            // Each option lands in exactly one of the two lists, by the put/call value on its
            // quote.
            switch(q.getPutOrCall()) {
                case Put:
                    putOption.add(q);
                    break;
                case Call:
                    callOption.add(q);
                    break;
            }
        }
        displayStrikePrice(spreadTradeLayoutItem);
    }

    /**
     * Refills the leg's strike spinner from its call or put list. It then moves the selection to
     * the strike nearest the underlying's last price and shows that option's quote.
     */
    private void displayStrikePrice(SpreadTradeLayoutItem spreadTradeLayoutItem){
        if(spreadTradeLayoutItem == null){
            return;
        }
        List<Quote> callOption = spreadTradeLayoutItem.getCallOption();
        List<Quote> putOption = spreadTradeLayoutItem.getPutOption();
        if(putOption == null || callOption == null){
            return;
        }
        List<Quote> tmpOption;
        if(optionTradePutOrCall == PutOrCall.Call){
            tmpOption = callOption;
        } else {
            tmpOption = putOption;
        }
        ArrayAdapter<String> strikePriceAdapter = spreadTradeLayoutItem.getStrikePriceAdapter();
        List<String> strikePriceAdapterData = spreadTradeLayoutItem.getStrikePriceAdapterData();
        if(strikePriceAdapter == null || strikePriceAdapterData == null){
            return;
        }
        // Both the adapter and the data list are emptied before each strike is added with two
        // decimals, for example 105 as 105.00.
        strikePriceAdapter.clear();
        strikePriceAdapterData.clear();

        for(Quote q:tmpOption) {
            strikePriceAdapterData.add(df2.format(q.getStrikePrice()));
        }
        strikePriceAdapter.notifyDataSetChanged();

        // Searches for the strike nearest the last price. With strikes 95, 100 and 105 and a last
        // price of 101.2, the distances are 6.2, 1.2 and 3.8, so index 1 wins. The strict
        // less-than keeps the lower index on a tie, for example 100 and 102 around 101. Without an
        // underlying quote no position is set, and the leg keeps its previous one.
        double currentStrikePriceToLastPriceDistance = Integer.MAX_VALUE;
        /**
         * change current position
         */
        for(int i = 0; i < tmpOption.size(); i++){
            Quote strikePriceQuote = tmpOption.get(i);
            if(strikePriceQuote == null || currentQuote == null){
                continue;
            }
            if(Math.abs(strikePriceQuote.getStrikePrice() - currentQuote.getLastPrice()) < currentStrikePriceToLastPriceDistance){
                spreadTradeLayoutItem.setStrikePriceCurrentPosition(i);
                currentStrikePriceToLastPriceDistance = Math.abs(strikePriceQuote.getStrikePrice() - currentQuote.getLastPrice());
            }
        }
        // The stored position may come from an earlier, longer list, or the list may be empty, so
        // it is range-checked. Out of range leaves the spinner, label and leg quote unchanged.
        int strikePriceCurrentPosition = spreadTradeLayoutItem.getStrikePriceCurrentPosition();
        if(strikePriceCurrentPosition < 0 || strikePriceCurrentPosition >= tmpOption.size()){
            return;
        }
        // This local hides the currentQuote field and holds the chosen option, not the underlying.
        Quote currentQuote = tmpOption.get(strikePriceCurrentPosition);
        Spinner strikePriceSpinner = spreadTradeLayoutItem.getStrikePriceSpinner();
        if(strikePriceSpinner == null){
            return;
        }
        strikePriceSpinner.setSelection(strikePriceCurrentPosition);
        updateQuote(spreadTradeLayoutItem, currentQuote, spreadTradeLayoutItem.getOccSymbol());
    }

    /**
     * Shows the option at the leg's stored strike position without searching. It serves user picks
     * and arrow presses, while displayStrikePrice recomputes the nearest strike after a reload.
     */
    private void moveStrikePrice(SpreadTradeLayoutItem spreadTradeLayoutItem){
        if(spreadTradeLayoutItem == null){
            return;
        }
        List<Quote> callOption = spreadTradeLayoutItem.getCallOption();
        List<Quote> putOption = spreadTradeLayoutItem.getPutOption();
        if(putOption == null || callOption == null){
            return;
        }
        List<Quote> tmpOption;
        if(optionTradePutOrCall == PutOrCall.Call){
            tmpOption = callOption;
        } else {
            tmpOption = putOption;
        }
        // Unlike displayStrikePrice, a missing spinner does not stop the label and leg quote from
        // updating.
        int strikePriceCurrentPosition = spreadTradeLayoutItem.getStrikePriceCurrentPosition();
        if(strikePriceCurrentPosition < 0 || strikePriceCurrentPosition >= tmpOption.size()){
            return;
        }
        Quote currentQuote = tmpOption.get(strikePriceCurrentPosition);
        Spinner strikePriceSpinner = spreadTradeLayoutItem.getStrikePriceSpinner();
        if(strikePriceSpinner != null){
            strikePriceSpinner.setSelection(strikePriceCurrentPosition);
        }
        updateQuote(spreadTradeLayoutItem, currentQuote, spreadTradeLayoutItem.getOccSymbol());
    }

    /**
     * Writes the option's symbol, last price and change percent into the leg label, both numbers
     * with two decimals. The label is colored with riseText for a change of zero or more and
     * failText otherwise. The quote is then stored on the leg, which is what setOrder reads. The
     * quote and the label must be non-null.
     */
    public void updateQuote(SpreadTradeLayoutItem spreadTradeLayoutItem, Quote quote, TextView titleTextView){
        titleTextView.setText(getString(
                        R.string.option_trade_occ_information,
                        quote.getSymbol(),
                        df2.format(quote.getLastPrice()),
                        df2.format(quote.getChangePercent()))
        );
        if(quote.getChange() >= 0){
            titleTextView.setTextColor(ContextCompat.getColor(spreadOptionTradeFragmentContext, R.color.riseText));
        } else {
            titleTextView.setTextColor(ContextCompat.getColor(spreadOptionTradeFragmentContext, R.color.failText));
        }
        spreadTradeLayoutItem.setQuote(quote);
    }

    /**
     * Builds and submits the spread order. The form is checked first and both legs must have a
     * chosen quote. Then a buy leg and a sell leg are made with the same quantity and order type,
     * the price is set by order type, and ValidateSpreadOptionTrade runs with a cancelable
     * progress dialog that it receives.
     */
    private void setOrder(){
        Activity activity = getActivity();
        if(activity == null){
            return;
        }
        if(!setErrorMessage()){
            return;
        }
        SpreadOptionTraderOrderItem spreadOptionTraderOrderItem = new SpreadOptionTraderOrderItem();
        Quote buyQuote = spreadOptionTradeBuyLayoutItem.getQuote();
        Quote sellQuote = spreadOptionTradeSellLayoutItem.getQuote();
        // A leg has no quote until a chain has loaded and a strike was selected for it; a reset
        // clears both quotes.
        if(buyQuote == null || sellQuote == null){
            Toast.makeText(activity, getString(R.string.tradeSubmissionError) +
                    getString(R.string.tradeNoQuoteInformation), Toast.LENGTH_LONG).show();
            return;
        }
        // The buy leg is added before the sell leg, and the legs keep that order in the order
        // item.
        List<SpreadOptionTradeLegItem> spreadOptionTradeLegItems = new ArrayList<>();
        SpreadOptionTradeLegItemQuote buySpreadOptionTradeLegItemQuote = new SpreadOptionTradeLegItemQuote(buyQuote.getSymbol());
        SpreadOptionTradeLegItemQuote sellSpreadOptionTradeLegItemQuote = new SpreadOptionTradeLegItemQuote(sellQuote.getSymbol());
        SpreadOptionTradeLegItem buySpreadOptionTradeLegItem = new SpreadOptionTradeLegItem(
                spreadOptionTradeQuantity,
                spreadOrderType,
                buySpreadOptionTradeLegItemQuote,
                spreadOpenClose == SpreadOpenClose.OPEN ? Transaction.BUY_TO_OPEN:Transaction.BUY_TO_CLOSE
        );
        SpreadOptionTradeLegItem sellSpreadOptionTradeLegItem = new SpreadOptionTradeLegItem(
                spreadOptionTradeQuantity,
                spreadOrderType,
                sellSpreadOptionTradeLegItemQuote,
                spreadOpenClose == SpreadOpenClose.OPEN ? Transaction.SELL_TO_OPEN:Transaction.SELL_TO_CLOSE
        );
        spreadOptionTradeLegItems.add(buySpreadOptionTradeLegItem);
        spreadOptionTradeLegItems.add(sellSpreadOptionTradeLegItem);
        spreadOptionTraderOrderItem.setLegs(spreadOptionTradeLegItems);
        // MARKET and STOP_LIMIT send a spread price of 0 and overwrite the field, so the
        // confirmation dialog also gets 0. STOP and LIMIT send the typed price, which
        // setErrorMessage has already required.
        switch(spreadOrderType){
            case MARKET:
                spreadPrice = 0;
                break;
            case STOP_LIMIT:
                spreadPrice = 0;
                break;
            case STOP:
                break;
            case LIMIT:
                break;

        }
        spreadOptionTraderOrderItem.setSpreadPrice(spreadPrice);
        spreadOptionTraderOrderItem.setValidity(spreadValidity);
        /* progress dialog */
        progress = new ProgressDialog(activity);
        progress.setCancelable(true);
        progress.setMessage(getString(R.string.option_trade_validating));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();
        new ValidateSpreadOptionTrade(baseFragment, spreadOptionTraderOrderItem, progress).execute();
    }

    /**
     * Opens the confirmation dialog for a preview response, passing the underlying quote, the
     * response and the spread price as its arguments. executePendingTransactions makes a dialog
     * added just before visible to findFragmentByTag. A second preview while a dialog is open
     * therefore only dismisses the progress dialog instead of stacking another. The host must be
     * an AppCompatActivity.
     */
    public void showConfirmOptionOrder(SpreadOrderPreviewResponse previewResponse) {
        FragmentActivity activity = getActivity();
        if (activity == null || previewResponse == null) {
            return;
        }
        final Bundle spreadOptionTradeOrderConfirmBundleData = new Bundle();
        spreadOptionTradeOrderConfirmBundleData
                .putSerializable(SpreadOptionTradeOrderConfirmDialog.SPREAD_OPTION_TRADE_QUOTE, currentQuote);
        spreadOptionTradeOrderConfirmBundleData.putSerializable(
                SpreadOptionTradeOrderConfirmDialog.SPREAD_OPTION_TRADE_PREVIEW_RESPONSE_ITEM, previewResponse);
        spreadOptionTradeOrderConfirmBundleData.putDouble(
                SpreadOptionTradeOrderConfirmDialog.SPREAD_OPTION_TRADE_SPREAD_PRICE, spreadPrice);

        final SpreadOptionTradeOrderConfirmDialog spreadOptionTradeOrderConfirmDialog = SpreadOptionTradeOrderConfirmDialog
                .getInstance();
        ((AppCompatActivity) activity).getSupportFragmentManager().executePendingTransactions();
        if (((AppCompatActivity) activity).getSupportFragmentManager()
                .findFragmentByTag(this.getClass().getSimpleName()) == null) {
            spreadOptionTradeOrderConfirmDialog.setArguments(spreadOptionTradeOrderConfirmBundleData);
            spreadOptionTradeOrderConfirmDialog.setBaseFragment(this);
            spreadOptionTradeOrderConfirmDialog
                    .show(((AppCompatActivity) activity).getSupportFragmentManager(), this.getClass().getSimpleName());
        } else {
            if(progress != null){
                progress.dismiss();
            }
        }
    }

    /**
     * Restores the switch defaults: open, call and day. CompoundButton listeners fire only when
     * the state actually changes, so the put/call switch reloads the legs only if it was on put.
     */
    private void setSwitchCompat() {
        spreadOptionTradeOpenOrCloseSwitchCompat.setChecked(true);
        spreadOptionTradePutOrCallSwitchCompat.setChecked(true);
        spreadOptionTradeDurationSwitchCompat.setChecked(false);
    }

    /**
     * Checks exactly the flagged buttons and sets the spread price field to the given visibility,
     * View.GONE or View.VISIBLE. It does not touch spreadOrderType; the click handlers set that
     * themselves.
     */
    private void setOrderTypeRadioButton(boolean evenRadioButton, boolean debitRadioButton,
                                         boolean creditRadioButton, boolean marketRadioButton, int editTextVisible) {

        if(spreadOptionTradeOrderTypeEvenRadioButton != null){
            spreadOptionTradeOrderTypeEvenRadioButton
                    .setChecked(evenRadioButton);
        }

        if(spreadOptionTradeOrderTypeDebitRadioButton != null){
            spreadOptionTradeOrderTypeDebitRadioButton
                    .setChecked(debitRadioButton);
        }

        if(spreadOptionTradeOrderTypeCreditRadioButton != null){
            spreadOptionTradeOrderTypeCreditRadioButton
                    .setChecked(creditRadioButton);
        }

        if(spreadOptionTradeOrderTypeMarketRadioButton != null){
            spreadOptionTradeOrderTypeMarketRadioButton
                    .setChecked(marketRadioButton);
        }
        if(spreadOptionTradeSpreadPrice != null){
            spreadOptionTradeSpreadPrice.setVisibility(editTextVisible);
        }
    }

    /**
     * Tells the header to clear its quote, then restores the default switches and order-type
     * buttons and empties all leg data. It does nothing while detached.
     */
    private void resetSpreadOptionTradeForm() {
        Activity activity = getActivity();
        if(activity == null){
            return;
        }
        Intent headerQuoteResetIntent = new Intent();
        headerQuoteResetIntent.setAction(MainOptionTradeFragment.HEADER_QUOTE_RESET);
        activity.sendBroadcast(headerQuoteResetIntent);
        setSwitchCompat();
        setOrderTypeRadioButton(true, false, false, false, View.GONE);
        resetQuoteInformation();
    }

    /**
     * Empties everything derived from the current symbol: OCC labels, leg quotes and chains, the
     * four put/call lists, and all four adapters with their backing lists. optionDates is left as
     * is; optionDateUpdate clears it on the next date load.
     */
    private void resetQuoteInformation(){
        if(spreadOptionTradeBuyOccSymbol != null){
            spreadOptionTradeBuyOccSymbol.setText(null);
        }
        if(spreadOptionTradeSellOccSymbol != null){
            spreadOptionTradeSellOccSymbol.setText(null);
        }
        if(spreadOptionTradeBuyLayoutItem != null){
            spreadOptionTradeBuyLayoutItem.setQuote(null);
            spreadOptionTradeBuyLayoutItem.setCurrentOptionChain(null);
        }
        if(spreadOptionTradeSellLayoutItem != null){
            spreadOptionTradeSellLayoutItem.setQuote(null);
            spreadOptionTradeSellLayoutItem.setCurrentOptionChain(null);
        }
        // These lists are created in onCreate, so they are cleared without null checks.
        buyQuoteCallOption.clear();
        buyQuotePutOption.clear();
        sellQuoteCallOption.clear();
        sellQuotePutOption.clear();
        if(spreadOptionTradeBuyExpirationDateAdapter != null){
            spreadOptionTradeBuyExpirationDateAdapter.clear();
            spreadOptionTradeBuyExpirationDateAdapter.notifyDataSetChanged();
        }
        if(spreadOptionTradeSellExpirationDateAdapter != null){
            spreadOptionTradeSellExpirationDateAdapter.clear();
            spreadOptionTradeSellExpirationDateAdapter.notifyDataSetChanged();
        }
        if(spreadOptionTradeBuyStrikePriceAdapter != null){
            spreadOptionTradeBuyStrikePriceAdapter.clear();
            spreadOptionTradeBuyStrikePriceAdapter.notifyDataSetChanged();
        }
        if(spreadOptionTradeSellStrikePriceAdapter != null){
            spreadOptionTradeSellStrikePriceAdapter.clear();
            spreadOptionTradeSellStrikePriceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns true when the form can be submitted. Otherwise it shows one short toast for the
     * first problem found and returns false. The checks, in order: a non-blank symbol, a quantity
     * of at least 1 (0 and 0.5 are rejected), and a price for LIMIT and STOP. MARKET and
     * STOP_LIMIT need no price.
     */
    private boolean setErrorMessage () {
        FragmentActivity spreadOptionTradeFragmentActivity = getActivity();
        if (spreadOptionTradeFragmentActivity == null) {
            return false;
        }

        String symbolString = spreadOptionTradeSymbolEditText == null ? null : spreadOptionTradeSymbolEditText.getText().toString()
                .trim();

        String quantityString = spreadOptionTradeQuantityEditText == null ? null :
                spreadOptionTradeQuantityEditText.getText().toString().trim();

        String spreadPriceString = spreadOptionTradeSpreadPrice == null ? null :
                spreadOptionTradeSpreadPrice.getText().toString().trim();

        // One toast is made up front, and whichever check fails sets its text.
        Toast errorToast = Toast.makeText(spreadOptionTradeFragmentActivity, null, Toast.LENGTH_SHORT);
        if (symbolString == null || symbolString.equals("")) {
            errorToast.setText(getString(R.string.tradeEmptySymbolErrorMessage));
            errorToast.show();
            return false;
        }
        if (quantityString == null || quantityString.equals("") || Double.parseDouble(quantityString) < 1) {
            errorToast.setText(getString(R.string.tradeEmptyQuantityErrorMessage));
            errorToast.show();
            return false;
        }
        // Only the presence of price text is checked here; the number that setOrder sends comes
        // from the price field's watcher.
        switch(spreadOrderType){
            case LIMIT:
                if (spreadPriceString == null || spreadPriceString.equals("") ) {
                    errorToast.setText(getString(R.string.spread_option_trade_empty_spread_price_error_message));
                    errorToast.show();
                    return false;
                }
                break;
            case MARKET:
                break;
            case STOP:
                if (spreadPriceString == null || spreadPriceString.equals("")) {
                    errorToast.setText(getString(R.string.spread_option_trade_empty_spread_price_error_message));
                    errorToast.show();
                    return false;
                }
                break;
            case STOP_LIMIT:
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Removes the receiver from both channels. Context.unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, for example when onStart
     * returned early, and that case is only logged.
     */
    @Override
    public void onStop () {
        super.onStop();
        try {
            final Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(appBroadcastReceiver);
            activity.unregisterReceiver(appBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(this.getClass().getSimpleName(),
                    getString(R.string.app_broadcast_receiver_not_register));
        }
    }

    /**
     * Gives the loaders and validation task a fragment to call back into; onCreateView only ever
     * passes this.
     */
    private void setBaseFragment(Fragment fragment){
        baseFragment = fragment;
    }

    /**
     * Stores the host as a FragmentActivity, and the cast throws ClassCastException for any other
     * context. onCreateView depends on this having run.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        spreadOptionTradeFragmentContext = (FragmentActivity)context;
    }
}
