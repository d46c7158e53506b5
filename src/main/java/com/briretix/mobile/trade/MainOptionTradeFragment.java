/*
 * Runs the option trading screen: a header with the underlying and option quotes, an open-order
 * summary, and a pager whose second, spreads page exists only for users allowed to trade spreads.
 * onAttach keeps the host activity. onCreate starts PlatformService, sets up the number formats
 * and reads any redirect arguments, and onCreateView builds the pager and header views. Between
 * onStart and onStop one receiver takes header broadcasts carrying a serialized Quote, redraws the
 * header lines in rise or fall colours, and recounts the open orders matching the current option's
 * symbol. Tapping the portfolio or open-order box opens a dialog for that option.
 */
package com.briretix.mobile.trade;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briretix.api.Order;
import com.briretix.api.Quote;
import com.briretix.api.User;
import com.briretix.api.UserAccount;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.customized.boardcast.reveiver.AppBroadcastReceiver;
import com.briretix.mobile.option.OptionChainListItemDialogFragment;
import com.briretix.mobile.order.OrderListType;
import com.briretix.mobile.portfolio.PortfolioOrderDialogFragment;
import com.briretix.mobile.portfolio.PortfolioOrderTransactionItem;
import com.briretix.mobile.service.PlatformService;
import com.briretix.mobile.service.QuoteService;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * MainOptionTradeFragment is responsible for displaying option trade fragments with a tab-based layout.
 * The spreads tab is only shown if the user is allowed to trade spreads.
 */
public class MainOptionTradeFragment extends Fragment
{
    /**
     * Action and extra keys share the class-name prefix. String.valueOf on a Class adds "class ",
     * giving for example "class
     * com.briretix.mobile.trade.MainOptionTradeFragment.HEADER_QUOTE_UPDATED".
     */
    public static final String HEADER_QUOTE_UPDATED = String.valueOf(MainOptionTradeFragment.class) + ".HEADER_QUOTE_UPDATED";
    public static final String HEADER_OPTION_QUOTE_UPDATED = String.valueOf(MainOptionTradeFragment.class) + ".HEADER_OPTION_QUOTE_UPDATED";
    public static final String HEADER_QUOTE = String.valueOf(MainOptionTradeFragment.class) + ".HEADER_QUOTE";
    public static final String HEADER_OPTION_QUOTE = String.valueOf(MainOptionTradeFragment.class) + ".HEADER_OPTION_QUOTE";
    /**
     * Keys under which the dialogs opened from the portfolio and open-order boxes receive the
     * current option's symbol.
     */
    public static final String PORTFOLIO_DIALOG_SYMBOL = String.valueOf(MainOptionTradeFragment.class) + ".PORTFOLIO_DIALOG_SYMBOL";
    public static final String ORDER_DIALOG_SYMBOL = String.valueOf(MainOptionTradeFragment.class) + ".ORDER_DIALOG_SYMBOL";
    public static final String HEADER_CURRENT_OPTION_OPEN_ORDER = String.valueOf(MainOptionTradeFragment.class) + ".HEADER_CURRENT_OPTION_OPEN_ORDER";
    public static final String REGULAR_OPTION_QUOTE_SET_ACTION = String.valueOf(MainOptionTradeFragment.class) + ".REGULAR_OPTION_QUOTE_SET_ACTION";
    public static final String HEADER_QUOTE_RESET = String.valueOf(MainOptionTradeFragment.class) + ".HEADER_QUOTE_RESET";

    /**
     * df2 gives exactly two decimals for prices and percentages (12.5 becomes "12.50" in an
     * English locale), df0 none for quantities and counts, and df3 three.
     */
    private final NumberFormat df3 = DecimalFormat.getInstance();
    private final NumberFormat df2 = DecimalFormat.getInstance();
    private final NumberFormat df0 = DecimalFormat.getInstance();

    /**
     * Host activity, cast in onAttach, so the host must be a FragmentActivity; it supplies the
     * colours and the fragment manager for the dialogs, and a null value stops onCreateView and
     * the receiver early.
     */
    private FragmentActivity mainOptionTradeFragmentContext;
    private ViewPager mViewPager;
    /**
     * Number of pager pages: 2 when spreads are allowed, 1 otherwise, and still 0 on first
     * creation if no user or no tab strip is found.
     */
    private int pageCount;
    private LinearLayout optionTradePortfolioBox;
    private LinearLayout optionTradeOpenOrderBox;
    private TextView optionTradeHeaderUnderlyingQuoteInformation;
    private TextView optionTradeHeaderQuoteInformation;
    private TextView optionTradeOpenOrderNumber;
    private CheckBox optionTradeOpenOrderCheckBox;
    private Quote currentQuote;
    private Quote currentOption;
    private String redirectSymbol;
    private Quote redirectOption;

    /**
     * One receiver serves every action registered in onStart; actions without a branch below, such
     * as BALANCE_UPDATED or PORTFOLIO_UPDATED, arrive but change nothing.
     */
    private BroadcastReceiver appBroadcastReceiver = new AppBroadcastReceiver(this)
    {
        @Override
        protected void onReceived(Fragment fragment, Context context, Intent intent)
        {
            Activity mainActivity = getActivity();
            if(intent == null || mainActivity == null || mainOptionTradeFragmentContext == null) return;

            String action = intent.getAction();
            if(action == null || action.isEmpty()) return;

            OrbisApp application = ((OrbisApp)mainActivity.getApplication());
            if(application == null) return;

            if(action.equals(HEADER_QUOTE_UPDATED))
            {
                Bundle extras = intent.getExtras();
                if(extras == null) return;
                // A broadcast without the key is ignored; a key mapped to null clears
                // currentQuote, and updateQuote then leaves the header text as it was.
                if (!extras.containsKey(HEADER_QUOTE)) return;

                currentQuote = (Quote) extras.getSerializable(HEADER_QUOTE);
                updateQuote();
            }
            if(action.equals(HEADER_OPTION_QUOTE_UPDATED))
            {
                Bundle extras = intent.getExtras();
                if(extras == null) return;
                if (!extras.containsKey(HEADER_OPTION_QUOTE)) return;

                currentOption = (Quote) extras.getSerializable(HEADER_OPTION_QUOTE);
                updateOptionQuote();
                // The open-order summary depends on the option symbol, so it is recomputed
                // whenever the current option changes, not only on ORDERS_UPDATED.
                updateOpenOrder(application.getOrderList(OrderListType.OPEN));
            }
            if (action.equals(PlatformService.ORDERS_UPDATED))
            {
                updateOpenOrder(application.getOrderList(OrderListType.OPEN));
            }
            if (action.equals(HEADER_QUOTE_RESET))
            {
                resetHead();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Activity mainActivity = getActivity();
        if(mainActivity == null) return;

        Intent startServiceIntent = new Intent(mainActivity, PlatformService.class);
        startServiceIntent.setAction(PlatformService.UPDATE_DATA);

        mainActivity.startService(startServiceIntent);

        // These run only after the activity check above, so an early return leaves all three
        // formats at their locale defaults.
        df3.setMaximumFractionDigits(3);
        df3.setMinimumFractionDigits(3);
        df2.setMaximumFractionDigits(2);
        df2.setMinimumFractionDigits(2);
        df0.setMaximumFractionDigits(0);
        df0.setMinimumFractionDigits(0);

        Bundle arguments = getArguments();
        if(arguments != null)
        {
            if (arguments.containsKey(PortfolioOrderDialogFragment.Portfolio_Order_Redirect_Item))
            {
                PortfolioOrderTransactionItem item = (PortfolioOrderTransactionItem) arguments.getSerializable(PortfolioOrderDialogFragment.Portfolio_Order_Redirect_Item);
                // Returning here also skips the option-chain redirect check below, so an item
                // without a quote leaves redirectOption unset too.
                if (item == null) return;
                Quote quote = item.getQuote();
                if (quote == null) return;
                // Keeps the underlying symbol, not the option's own; the pager adapter hands it to
                // the regular page.
                redirectSymbol = quote.getUnderlyingSymbol();
            }

            if (arguments.containsKey(OptionChainListItemDialogFragment.Option_Chain_Redirect_Item_Quote))
            {
                this.redirectOption = (Quote) arguments.getSerializable(OptionChainListItemDialogFragment.Option_Chain_Redirect_Item_Quote);
            }
        }
    }

    private static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, filter);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Activity mainActivity = getActivity();
        if(mainActivity == null) return;

        // Registered here and unregistered in onStop, so header and order updates are applied only
        // while the fragment is started.
        registerAppReceiver(mainActivity, appBroadcastReceiver, new IntentFilter(QuoteService.QUOTE_UPDATED));
        registerAppReceiver(mainActivity, appBroadcastReceiver, new IntentFilter(QuoteService.OPTION_UPDATED));
        registerAppReceiver(mainActivity, appBroadcastReceiver, new IntentFilter(PlatformService.BALANCE_UPDATED));
        registerAppReceiver(mainActivity, appBroadcastReceiver, new IntentFilter(PlatformService.PORTFOLIO_UPDATED));
        registerAppReceiver(mainActivity, appBroadcastReceiver, new IntentFilter(PlatformService.ORDERS_UPDATED));
        registerAppReceiver(mainActivity, appBroadcastReceiver, new IntentFilter(HEADER_QUOTE_UPDATED));
        registerAppReceiver(mainActivity, appBroadcastReceiver, new IntentFilter(HEADER_OPTION_QUOTE_UPDATED));
        registerAppReceiver(mainActivity, appBroadcastReceiver, new IntentFilter(HEADER_CURRENT_OPTION_OPEN_ORDER));
        registerAppReceiver(mainActivity, appBroadcastReceiver, new IntentFilter(HEADER_QUOTE_RESET));
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragmentView = inflater.inflate(R.layout.main_option_trade_page, container, false);

        Activity mainActivity = getActivity();
        // Without an attached activity the layout comes back bare: the header fields stay null, so
        // the update methods and resetHead leave it untouched.
        if (mainActivity == null || mainOptionTradeFragmentContext == null) return fragmentView;

        OrbisApp application = ((OrbisApp) mainActivity.getApplication());
        if (application == null) return fragmentView;

        mViewPager = (ViewPager) fragmentView.findViewById(R.id.option_trade_viewpager);
        MainOptionTradeFragment.MainOptionTradeAdapter mainOptionTradeAdapter = new MainOptionTradeFragment.MainOptionTradeAdapter(getChildFragmentManager());

        TabLayout tabLayout = (TabLayout) fragmentView.findViewById(R.id.option_trade_pager_tab_strip);
        User user = application.getCurrentUser();
        // When the user or tab strip is missing, pageCount keeps its current value, so the pager
        // may report no pages.
        if(user != null && tabLayout != null)
        {
            if(user.isAllowSpreads())
            {
                pageCount = 2;
                tabLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                pageCount = 1;
                tabLayout.setVisibility(View.GONE);
            }
        }

        if (mViewPager != null)
        {
            mViewPager.setAdapter(mainOptionTradeAdapter);
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Switching between regular and spreads pages clears both header lines;
                    // currentQuote and currentOption are kept, so the dialogs still open for the
                    // last option.
                    resetHead();
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
        if (tabLayout != null)
        {
            // Called after the adapter is set, so the tabs take their labels from getPageTitle.
            tabLayout.setupWithViewPager(mViewPager);
        }

        TextView optionTradeAccount = (TextView)fragmentView.findViewById(R.id.option_trade_account);
        UserAccount userAccount = application.getCurrentAccount();
        if(userAccount != null && optionTradeAccount != null)
        {
            optionTradeAccount.setText(getString(R.string.tradeOptionAccount, userAccount.getFullName(), userAccount.getAccountNumber()));
        }
        optionTradeHeaderUnderlyingQuoteInformation= (TextView)fragmentView.findViewById(R.id.option_trade_header_underlying_quote_information);
        optionTradeHeaderQuoteInformation= (TextView)fragmentView.findViewById(R.id.option_trade_header_quote_information);
        optionTradePortfolioBox = (LinearLayout)fragmentView.findViewById(R.id.option_trade_portfolio_box);
        optionTradeOpenOrderBox = (LinearLayout)fragmentView.findViewById(R.id.option_trade_open_order_box);
        optionTradeOpenOrderNumber = (TextView)fragmentView.findViewById(R.id.option_trade_open_order_number);
        optionTradeOpenOrderCheckBox = (CheckBox)fragmentView.findViewById(R.id.option_trade_open_order_check_box);
        // Taps do nothing until an option quote has arrived, because showOptionDialog needs
        // currentOption.
        optionTradePortfolioBox.setOnClickListener(v -> showOptionDialog(new OptionTradePortfolioDialogFragment(), PORTFOLIO_DIALOG_SYMBOL));
        optionTradeOpenOrderBox.setOnClickListener(v -> showOptionDialog(new OptionTradeOpenOrderDialogFragment(), ORDER_DIALOG_SYMBOL));
        return fragmentView;
    }

    /**
     * Opens the portfolio or open-order dialog for the current option, its symbol under the given key.
     */
    private void showOptionDialog(DialogFragment dialog, String symbolKey)
    {
        if (currentOption == null) return;

        Bundle bundle = new Bundle();
        // The receiving dialog must read the symbol under this class's constant, whose class
        // prefix makes it differ from same-named keys elsewhere.
        bundle.putString(symbolKey, currentOption.getSymbol());
        dialog.setArguments(bundle);
        dialog.show(mainOptionTradeFragmentContext.getSupportFragmentManager(), getClass().getSimpleName());
    }

    private void updateQuote()
    {
        if(mainOptionTradeFragmentContext== null) return;

        if(currentQuote != null && optionTradeHeaderUnderlyingQuoteInformation!= null)
        {
            optionTradeHeaderUnderlyingQuoteInformation.setText(getString(R.string.option_trade_header_quote_information,
                    currentQuote.getSymbol(), df2.format(currentQuote.getLastPrice()), df2.format(currentQuote.getChangePercent())));
            // A change of exactly zero counts as a rise: a change of -0.35 picks failText, while 0
            // picks riseText.
            if(currentQuote.getChange() >= 0)
            {
                optionTradeHeaderUnderlyingQuoteInformation.setTextColor(ContextCompat.getColor(mainOptionTradeFragmentContext, R.color.riseText));
            }
            else
            {
                optionTradeHeaderUnderlyingQuoteInformation.setTextColor(ContextCompat.getColor(mainOptionTradeFragmentContext, R.color.failText));
            }
        }
    }

    private void updateOptionQuote()
    {
        if(mainOptionTradeFragmentContext== null) return;

        // An option lacking its underlying symbol or expiration date leaves the previous header
        // text and colour untouched.
        if (currentOption != null && optionTradeHeaderQuoteInformation!= null && currentOption.getUnderlyingSymbol() != null && currentOption.getExpirationDate() != null)
        {
            String optionSymbol= OptionSymbolFormat.format(currentOption);

            optionTradeHeaderQuoteInformation.setText(getString(R.string.option_trade_header_option_quote_information,
                    optionSymbol, df2.format(currentOption.getLastPrice()), df2.format(currentOption.getChangePercent())));
            if (currentOption.getChange() >= 0)
            {
                optionTradeHeaderQuoteInformation.setTextColor(ContextCompat.getColor(mainOptionTradeFragmentContext, R.color.riseText));
            }
            else
            {
                optionTradeHeaderQuoteInformation.setTextColor(ContextCompat.getColor(mainOptionTradeFragmentContext, R.color.failText));
            }
        }
    }

    /**
     * Clears only the text; colours and the stored quotes stay, so the next update redraws from
     * them.
     */
    public void resetHead()
    {
        if(optionTradeHeaderUnderlyingQuoteInformation!= null)
        {
            optionTradeHeaderUnderlyingQuoteInformation.setText(null);
        }
        if(optionTradeHeaderQuoteInformation!= null)
        {
            optionTradeHeaderQuoteInformation.setText(null);
        }
    }

    /**
     * Called with the application's open orders when the option changes and on ORDERS_UPDATED;
     * shows the total quantity and number of matching orders and checks the box when there are
     * any.
     */
    private void updateOpenOrder(List<Order> filteredOrderList)
    {
        Activity mainActivity = getActivity();
        if (mainActivity == null) return;

        // With no order list or no current option nothing changes, so the box keeps its last count
        // and check state.
        if (filteredOrderList != null && currentOption != null)
        {
            // An empty list also ends in the else branch below, which clears the text again and
            // unchecks the box.
            if (filteredOrderList.isEmpty())
            {
                if (optionTradeOpenOrderNumber != null)
                    optionTradeOpenOrderNumber.setText("");
            }
            boolean hasOrder = false;
            List<Order> optionOrder = new ArrayList<>();
            for (Order order : filteredOrderList)
            {

                // Compares against the option's full symbol, so orders on the underlying or on
                // other contracts are not counted.
                if (currentOption.getSymbol().equals(order.getSymbol()))
                {
                    hasOrder = true;
                    optionOrder.add(order);
                }
            }
            if(hasOrder && optionOrder.size() > 0)
            {
                String openOrderText = "";
                // Two matching orders of 3 and 5 give the text with quantity "8" and count "2"; a
                // single order of 4 gives "4" and "1".
                if (optionOrder.size() > 1)
                {
                    int totalQuantity = 0;
                    for (Order orderItem : optionOrder)
                    {
                        if (orderItem != null)
                        {
                            totalQuantity += orderItem.getQuantity();
                        }
                    }
                    openOrderText = getString(R.string.tradeUserOpenOrderText, df0.format(totalQuantity), df0.format(optionOrder.size()));
                }
                else
                {
                    Order order = optionOrder.get(0);
                    if (order != null)
                    {
                        openOrderText = getString(R.string.tradeUserOpenOrderText, df0.format(order.getQuantity()), df0.format(optionOrder.size()));

                    }
                }
                if (optionTradeOpenOrderNumber != null)
                    optionTradeOpenOrderNumber.setText(openOrderText);

                if (optionTradeOpenOrderCheckBox != null)
                    optionTradeOpenOrderCheckBox.setChecked(true);
            }
            else
            {
                if (optionTradeOpenOrderNumber != null)
                    optionTradeOpenOrderNumber.setText("");

                if (optionTradeOpenOrderCheckBox != null)
                    optionTradeOpenOrderCheckBox.setChecked(false);
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // If onStart never registered the receiver, unregisterReceiver throws
        // IllegalArgumentException, which is caught and only logged.
        try
        {
            Activity mainActivity = getActivity();
            if(mainActivity == null) return;
            mainActivity.unregisterReceiver(appBroadcastReceiver);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(getClass().getSimpleName(), getString(R.string.app_broadcast_receiver_not_register));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stores the context as the host activity before onCreate and onCreateView run, which both
        // rely on it.
        mainOptionTradeFragmentContext= (FragmentActivity) context;
    }

    /**
     * Builds the pages on demand: position 0 is the regular option page carrying any redirect, and
     * position 1 is the spreads page.
     */
    private class MainOptionTradeAdapter extends FragmentPagerAdapter
    {
        MainOptionTradeAdapter(FragmentManager fragmentManager)
        {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position)
        {
            // FragmentPagerAdapter calls getItem only when it has no fragment for that position
            // yet, so the redirect arguments reach the regular page only when it is first created.
            switch (position)
            {
                case 0:
                    RegularOptionTradeFragment regularOptionTradeFragment= new RegularOptionTradeFragment();
                    if(redirectSymbol != null && !redirectSymbol.isEmpty())
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString(MainTradeFragment.Regular_Option_Trade_Redirect_Item_Symbol, redirectSymbol);
                        regularOptionTradeFragment.setArguments(bundle);
                    }
                    // If both redirects are set, this bundle replaces the symbol bundle, so the
                    // page receives only the option quote.
                    if (redirectOption != null)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(OptionChainListItemDialogFragment.Option_Chain_Redirect_Item_Quote, redirectOption);
                        regularOptionTradeFragment.setArguments(bundle);
                    }
                    return regularOptionTradeFragment;
                case 1:
                    return new SpreadOptionTradingFragment();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // With pageCount at most 2 the pager never asks for other positions, so getItem's null
            // and getPageTitle's empty defaults are not reached.
            return pageCount;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position)
            {
                case 0:
                    return getString(R.string.option_trade_regular_tag);
                case 1:
                    return getString(R.string.option_trade_spreads_tag);
                default:
                    return "";
            }
        }
    }
}
