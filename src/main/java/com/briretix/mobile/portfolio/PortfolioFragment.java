/*
 * Shows the account's holdings as a sortable list under a header with buying power, account number
 * and total value, with all data read from the OrbisApp application object. onCreateView binds the
 * views and wires the tap, long-press, pull-to-refresh and five column-sort handlers, then fills
 * the header. onStart and onStop register and drop a broadcast receiver: a balance update re-fills
 * the header, and a portfolio update runs refresh. Sorting reorders the list that the application
 * returns and records the chosen column in the application, so refresh can apply it again to newly
 * arrived data. The portfolio field caches the last list read and is passed to setPrePortfolio on
 * each refresh.
 */
package com.briretix.mobile.portfolio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briretix.api.AccountBalance;
import com.briretix.api.Portfolio;
import com.briretix.api.PortfolioEntry;
import com.briretix.api.Quote;
import com.briretix.api.UserAccount;
import com.briretix.message.MarketInfoMessage;
import com.briretix.message.QuoteProviderMessage;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.quote.QuoteFragment;
import com.briretix.mobile.service.PlatformService;
import com.briretix.mobile.watchlist.RecyclerItemClickListener;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

public class PortfolioFragment extends Fragment {

    /** all data need for this page */
    private Portfolio portfolio;

    /* *
     * recycler view related stuff below
     */
    private FragmentActivity portfolioFragmentFragmentContext;
    private LinearLayout portfolioHeaderBackground;
    private TextView portfolioBuyPower;
    private TextView portfolioAccount;
    private TextView portfolioTotalPlTextView;
    private RecyclerView portfolioItemRecycleView;
    private RecyclerView.LayoutManager portfolioLayoutManager;
    private PortfolioAdapter portfolioAdapter;

    /**
     * Number format for the default locale, set to exactly two decimals in onCreate, so 3.1 is
     * shown as 3.10.
     */
    private NumberFormat df2 = DecimalFormat.getInstance();
    /**
     * Direction flags, one per sort column. Each tap toggles its own flag, and true means
     * descending, because sort reverses the list after sorting it. The flags are kept across
     * refreshes, so a sort that refresh applies again keeps the last direction.
     */
    private boolean symbolFlag = false, lastPriceFlag = false;
    private boolean changeFlag = false, valueFlag = false, gainFlag = false;

    public PortfolioFragment() {
    }

    /**
     * listener for portfolio event
     */
    private BroadcastReceiver portfolioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only while the fragment is attached and has a view. An intent carries one
            // action, so at most one of the branches below runs.
            Activity activity = getActivity();

            if (intent == null || activity == null)
                return ;

            String action = intent.getAction();
            if (action == null || action.isEmpty()) {
                return ;
            }

            // A balance update redraws only the header, not the list.
            if (PlatformService.BALANCE_UPDATED.equals(action)) {
                final View view = getView();
                if (view != null) {
                    updateAccountLayout(view);
                }
            }

            // A portfolio update runs refresh, which re-sorts and rebinds the list but leaves the
            // header total as it is.
            if (PlatformService.PORTFOLIO_UPDATED.equals(action)) {
                final View view = getView();
                if (view != null) {
                    refresh(view);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireNonNull throws if the fragment has no host yet. The unspecified orientation lets
        // the portfolio screen rotate freely.
        Objects.requireNonNull(getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        df2.setMaximumFractionDigits(2);
        df2.setMinimumFractionDigits(2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.portfolio_page, container, false);

        Activity activity = getActivity();
        // Without a host, or before onAttach has run, the bare layout is returned and every view
        // field stays null, which is why the later methods check those fields for null.
        if (activity == null || portfolioFragmentFragmentContext == null) {
            return view;
        }
        final OrbisApp application = (OrbisApp)activity.getApplication();
        if (application == null) {
            return view;
        }

        portfolio = application.getPortfolio();
        // Seeds the pre-portfolio with the list about to be shown; refresh later replaces it with
        // the list shown before each update.
        application.setPrePortfolio(portfolio);
        activity.setTitle(R.string.drawerPortfolio);

        portfolioHeaderBackground = view.findViewById(R.id.portfolioHeaderBackground);
        portfolioBuyPower = view.findViewById(R.id.portfolioBuyPower);
        portfolioAccount = view.findViewById(R.id.portfolioAccount);
        portfolioTotalPlTextView = view.findViewById(R.id.portfolioTotalPl);

        portfolioItemRecycleView = view.findViewById(R.id.portfolio_item_recycler_view);
        portfolioLayoutManager = new LinearLayoutManager(activity);
        portfolioItemRecycleView.setItemAnimator(new DefaultItemAnimator());
        portfolioAdapter = new PortfolioAdapter(portfolio);
        portfolioItemRecycleView.setLayoutManager(portfolioLayoutManager);
        portfolioItemRecycleView.setAdapter(portfolioAdapter);
        portfolioItemRecycleView.addOnItemTouchListener(new RecyclerItemClickListener(activity,
                portfolioItemRecycleView,
                new RecyclerItemClickListener.OnItemClickListener() {

                    @Override
                    public void onItemClick(View view, int position) {
                        FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return ;
                        }
                        OrbisApp application = (OrbisApp)activity.getApplication();
                        if (application == null) {
                            return ;
                        }

                        // Indexes the application's current list, the one that refresh and sort
                        // last passed to the adapter. The bounds check drops taps on positions the
                        // list no longer has.
                        Portfolio portfolio = application.getPortfolio();
                        if (portfolio == null) {
                            return ;
                        }

                        if (position < 0 || position >= portfolio.size()) {
                            return;
                        }

                        PortfolioItemDialogFragment fragment = PortfolioItemDialogFragment.getInstance();
                        // The instance comes from getInstance, so isAdded skips a second open
                        // while that instance is already in the fragment manager, as after a quick
                        // double tap.
                        if(!fragment.isAdded()) {
                            Bundle bundle = new Bundle();
                            bundle.putString(QuoteFragment.QUOTE_SYMBOL, portfolio.get(position).getQuote().getSymbol());
                            fragment.setArguments(bundle);

                            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                            ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
                            // The back stack entry lets Back return to the portfolio.
                            ft.replace(R.id.main_content, fragment).addToBackStack(null).commit();
                        }
                    }

                    /** execute when a position is long clicked */
                    @Override
                    public void onLongItemClick(View view, int position) {

                        FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return ;
                        }
                        OrbisApp application = (OrbisApp)activity.getApplication();
                        if (application == null) {
                            return ;
                        }

                        Portfolio portfolio = application.getPortfolio();
                        if (portfolio == null) {
                            return ;
                        }

                        if (position < 0 || position >= portfolio.size()) {
                            return ;
                        }

                        Bundle mBundle = new Bundle();
                        if(position < portfolio.size()) {
                            Quote quote = portfolio.get(position).getQuote();
                            if (quote != null) {
                                String orderIdStr = quote.getCompanyName();
                                mBundle.putString(PortfolioOrderDialogFragment.BUNDLE_COMPANY_NAME, orderIdStr);
                                mBundle.putInt(PortfolioOrderDialogFragment.BUNDLE_POSITION, position);
                                mBundle.putSerializable(PortfolioOrderDialogFragment.BUNDLE_TYPE, BundlePassType.PORTFOLIO);
                                PortfolioOrderDialogFragment mFragment = new PortfolioOrderDialogFragment();
                                // Running pending transactions first makes a dialog shown by an
                                // earlier long-press visible to findFragmentByTag, so a quick
                                // second long-press does not open a second dialog.
                                activity.getSupportFragmentManager().executePendingTransactions();
                                if(activity.getSupportFragmentManager().findFragmentByTag("PortfolioOrderDialogFragment") == null) {
                                    mFragment.setArguments(mBundle);
                                    // A failure to show the dialog, such as after the activity has
                                    // saved its state, is logged and the dialog is skipped.
                                    try {
                                        mFragment.show(activity.getSupportFragmentManager().beginTransaction(),
                                                "PortfolioOrderDialogFragment");
                                    } catch (Exception e) {
                                        Log.e(getClass().getSimpleName(), "Transaction exception", e);
                                    }
                                }
                            }
                        }

                    }

                }
        ));
        portfolioItemRecycleView.setNestedScrollingEnabled(true);

        final SwipeRefreshLayout myPullToRefresh = view.findViewById(R.id.portfolio_swipeRefreshLayout);
        if (myPullToRefresh != null) {
            // Asks PlatformService for fresh data. The spinner is cleared at once rather than when
            // the data arrives. The order is reset to DEFAULT, which has no case in refresh's
            // switch, so the new list keeps the order the application gives it.
            myPullToRefresh.setOnRefreshListener(() -> {
                Intent intent = new Intent(activity, PlatformService.class);
                intent.setAction(PlatformService.UPDATE_DATA);
                activity.startService(intent);
                myPullToRefresh.setRefreshing(false);
                application.setPortfolioOrder(PortfolioOrder.DEFAULT);
            });
        }

        TextView symbol = view.findViewById(R.id.portfolio_sort_symbol);
        if (symbol != null) {
            // Each column header toggles its own flag before sorting, so the first tap sorts
            // descending and the next one ascending. The stored order tells refresh which column
            // to apply again.
            symbol.setOnClickListener(v -> {
                symbolFlag = !symbolFlag;
                sort(symbolFlag, PortfolioItem.Symbol);
                application.setPortfolioOrder(PortfolioOrder.SYMBOL);
            });
        }
        TextView last_price = view.findViewById(R.id.portfolio_sort_last_price);
        if (last_price != null) {
            last_price.setOnClickListener(v -> {
                lastPriceFlag = !lastPriceFlag;
                sort(lastPriceFlag, PortfolioItem.Price);
                application.setPortfolioOrder(PortfolioOrder.LAST_PRICE);
            });
        }
        TextView change = view.findViewById(R.id.portfolio_sort_change);
        if (change != null) {
            change.setOnClickListener(v -> {
                changeFlag = !changeFlag;
                sort(changeFlag, PortfolioItem.Change);
                application.setPortfolioOrder(PortfolioOrder.CHANGE);
            });
        }
        TextView value = view.findViewById(R.id.portfolio_sort_value);
        if (value != null) {
            value.setOnClickListener(v -> {
                valueFlag = !valueFlag;
                sort(valueFlag, PortfolioItem.Value);
                application.setPortfolioOrder(PortfolioOrder.VALUE);
            });
        }
        TextView gain = view.findViewById(R.id.portfolio_sort_gain);
        if (gain != null) {
            gain.setOnClickListener(v -> {
                gainFlag = !gainFlag;
                sort(gainFlag, PortfolioItem.Gain);
                application.setPortfolioOrder(PortfolioOrder.GAIN);
            });
        }

        // Fills the header once at creation; later balance broadcasts fill it again.
        updateAccountLayout(view);

        // The quote provider note shown below the list depends on the current user's quote type.
        QuoteProviderMessage quoteProviderMessage = new MarketInfoMessage(activity, application.getCurrentUser().getQuoteType());
        TextView messageTextView = view.findViewById(R.id.portfolio_quote_provider_message);
        if (messageTextView != null) {
            messageTextView.setText(quoteProviderMessage.displayMessage());
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Activity activity = getActivity();
        if (activity == null) {
            return ;
        }

        // One receiver is registered under two filters, one per action, here only: a second
        // registration would refresh twice per update, and the second refresh would make the new
        // list its own pre-portfolio.
        activity.registerReceiver(portfolioReceiver, new IntentFilter(PlatformService.BALANCE_UPDATED));
        activity.registerReceiver(portfolioReceiver, new IntentFilter(PlatformService.PORTFOLIO_UPDATED));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast assumes a FragmentActivity host; any other host throws ClassCastException here.
        portfolioFragmentFragmentContext = (FragmentActivity)context;
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart. Unregistering a receiver that was never
        // registered, as when onStart found no activity, throws IllegalArgumentException, so the
        // failure is caught and logged.
        try {
            Activity activity = getActivity();
            if (activity != null) {
                activity.unregisterReceiver(portfolioReceiver);
            }
        }
        catch(Throwable e) {
            Log.e(getClass().getSimpleName(), "portfolio Receiver not register");
        }
        super.onStop();
    }

    /**
     * Update account from platform service
     */
    private void updateAccountLayout(View view) {

        Activity activity = getActivity();
        if (activity == null || view == null) {
            return ;
        }

        OrbisApp application = (OrbisApp)activity.getApplication();
        if (application == null) {
            return ;
        }

        // Buying power and account number are set only when both the account and its balance
        // exist; otherwise they keep their earlier text. The total line further down depends only
        // on the cached portfolio.
        UserAccount userAccount = application.getCurrentAccount();

        if (userAccount != null) {
            AccountBalance accountBalance = userAccount.getBalance();
            if (accountBalance != null) {

                if (portfolioHeaderBackground != null) {
                    portfolioHeaderBackground.setBackgroundColor(ContextCompat.getColor(activity, R.color.main_page_back_ground));
                }

                if (portfolioBuyPower != null) {
                    portfolioBuyPower.setText(getString(R.string.portfolioBuyingPower,
                            df2.format(accountBalance.getAvailableCash())));
                }
                if (portfolioAccount != null) {
                    portfolioAccount.setText(userAccount.getAccountNumber());
                }
            }
        }

        if (portfolioTotalPlTextView != null && portfolio != null) {
            // The text shows the portfolio total, but its colour follows the total gain, through
            // setGainColor.
            portfolioTotalPlTextView.setText(getString(R.string.portfolioTotalValue, df2.format(portfolio.getTotal())));
            setGainColor(portfolio, portfolioTotalPlTextView);
        }
    }

    private void refresh(View view) {

        Activity activity = getActivity();
        if (activity == null || view == null) {
            return ;
        }

        OrbisApp application = (OrbisApp) activity.getApplication();
        if (application == null) {
            return ;
        }


        // The list shown so far becomes the pre-portfolio, so each row's last price flashes
        // against its earlier quote.
        application.setPrePortfolio(portfolio);
        portfolio = application.getPortfolio();

        // Applies the last chosen column again with its current flag and does not toggle it. A
        // DEFAULT or null order leaves the list as the application delivered it.
        PortfolioOrder order = application.getPortfolioOrder();
        if (order != null) {
            switch (order) {
                case SYMBOL:
                    sort(symbolFlag, PortfolioItem.Symbol);
                    break;
                case LAST_PRICE:
                    sort(lastPriceFlag, PortfolioItem.Price);
                    break;
                case CHANGE:
                    sort(changeFlag, PortfolioItem.Change);
                    break;
                case GAIN:
                    sort(gainFlag, PortfolioItem.Gain);
                    break;
                case VALUE:
                    sort(valueFlag, PortfolioItem.Value);
                    break;
            }
        }

        if (portfolioAdapter != null) {
            // Each sort branch already rebinds the adapter; this rebinding also covers the DEFAULT
            // and null cases.
            portfolioAdapter.setPortfolio(application.getPortfolio());
            portfolioAdapter.notifyDataSetChanged();
        }
    }

    private void setGainColor(Portfolio data, TextView item) {

        Activity activity = getActivity();
        if (activity == null || portfolioFragmentFragmentContext == null) {
            return ;
        }
        if (data == null) {
            return ;
        }
        if (item == null) {
            return ;
        }
        // A positive gain uses the up colour and a negative gain the down colour. Exactly zero
        // falls back to the theme's editTextColor, or 0 if the theme does not define it. recycle
        // releases the TypedArray, so it must not be used afterwards.
        double totalGain = data.getTotalGain();
        if (totalGain > 0) {
            item.setTextColor(ContextCompat.getColor(portfolioFragmentFragmentContext, R.color.portfolio_change_up_color));

        } else if (totalGain < 0) {
            item.setTextColor(ContextCompat.getColor(portfolioFragmentFragmentContext, R.color.portfolio_change_down_color));

        } else {
            TypedArray attributes = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.editTextColor});
            int color = attributes.getColor(0, 0);
            attributes.recycle();
            item.setTextColor(color);
        }
    }

    /**
     * Sorts the application's list in ascending order with the comparator, then reverses it when
     * flag is true. For example, last prices 5, 2, 9 become 2, 5, 9, and then 9, 5, 2. Because the
     * reverse follows a stable sort, entries that tie also swap their relative order. The field is
     * replaced by the sorted list and the adapter is rebound.
     */
    private void sort(boolean flag, Comparator<PortfolioEntry> comparator) {
        Activity activity = getActivity();
        if (activity == null) {
            return ;
        }

        OrbisApp application = (OrbisApp)activity.getApplication();

        if (application == null) {
            return ;
        }

        portfolio = application.getPortfolio();

        if (portfolio != null) {
            Collections.sort(portfolio, comparator);
            if (flag) {
                Collections.reverse(portfolio);
            }
            if (portfolioAdapter != null) {
                portfolioAdapter.setPortfolio(portfolio);
                portfolioAdapter.notifyDataSetChanged();
            }
        }
    }
}
