/*
 * Hosts the trade screen as a tabbed pager with an equity page and, for users allowed to trade
 * options, an option page. onCreateView sets the page count from the current user and wires the
 * pager to the tab strip. It also copies redirect arguments into fields and picks the starting
 * tab. The inner adapter reads those same fields later, when it builds each page, so they must be
 * filled before the pager asks for pages. onAttach must run first, because the activity it stores
 * supplies the title and the tab labels.
 */
package com.briretix.mobile.trade;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briretix.api.Quote;
import com.briretix.api.User;
import com.briretix.message.MarketInfoMessage;
import com.briretix.message.QuoteProviderMessage;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.option.OptionChainListItemDialogFragment;
import com.briretix.mobile.portfolio.PortfolioOrderDialogFragment;
import com.briretix.mobile.portfolio.PortfolioOrderTransactionItem;
import com.briretix.mobile.quote.QuoteFragment;

import java.util.Objects;

/**
 * Main trade page
 */

public class MainTradeFragment extends Fragment {
    /**
     * Argument key prefixed with the class's string form, which is "class " plus the full class
     * name, giving "class
     * com.briretix.mobile.trade.MainTradeFragment.Regular_Option_Trade_Redirect_Item_Symbol".
     */
    public final static String Regular_Option_Trade_Redirect_Item_Symbol = String.valueOf(MainTradeFragment.class) + ".Regular_Option_Trade_Redirect_Item_Symbol";

    /**
     * Activity captured in onAttach; it sets the screen title and supplies the tab labels.
     */
    private FragmentActivity mainTradeFragmentContext;
    /**
     * Portfolio order passed in the arguments; getItem forwards it to the option page when it is
     * an option and to the equity page otherwise.
     */
    private PortfolioOrderTransactionItem portfolioOrderTransactionItem;
    private Quote optionQuote;
    private String symbol;
    /**
     * Page count the adapter reports: 2 with option trading and 1 without. When the user or the
     * tab strip is missing it keeps its previous value, which is 0 on a fresh fragment, and the
     * pager then shows no pages.
     */
    private int pageCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Force to be portrait-locked
        Objects.requireNonNull(getActivity()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every early return below hands back this inflated but unconfigured view, so the screen
        // still shows its bare layout.
        final View orderView = inflater.inflate(R.layout.main_trade_page, container, false);
        final Activity mainTradeFragment = getActivity();
        if (mainTradeFragment == null) {
            return orderView;
        }

        OrbisApp orbisApp = (OrbisApp) mainTradeFragment.getApplication();
        if (orbisApp == null) {
            return orderView;
        }

        final ViewPager tradeViewPage = orderView.findViewById(R.id.tradeViewPager);
        // Child fragment manager, so the trade pages belong to this fragment and go away with it.
        TradePageAdapter tradePageAdapter = new TradePageAdapter(getChildFragmentManager());
        TabLayout tabLayout = orderView.findViewById(R.id.tradePagerTabStrip);
        User user = orbisApp.getCurrentUser();
        if (user != null && tabLayout != null) {
            if (user.isOptionTrading()) {
                pageCount = 2;
                tabLayout.setVisibility(View.VISIBLE);
            } else {
                pageCount = 1;
                tabLayout.setVisibility(View.GONE);
            }
        }

        if (tradeViewPage != null) {
            tradeViewPage.setAdapter(tradePageAdapter);
            // The offscreen limit equals the page count, so every page stays alive once created
            // and switching tabs does not rebuild it.
            tradeViewPage.setOffscreenPageLimit(pageCount);
        }

        if (tabLayout != null) {
            // Builds one tab per adapter page, labelled through getPageTitle.
            tabLayout.setupWithViewPager(tradeViewPage);
        }

        mainTradeFragmentContext.setTitle(R.string.drawerTrade);

        final Bundle tradeBundle = getArguments();
        if (tradeBundle != null) {
            if (tradeViewPage != null) {
                // Redirect from a portfolio order: an option quote opens the option tab, and
                // anything else opens the equity tab. This runs after setAdapter, so the pager
                // already has pages to select.
                if (tradeBundle.getSerializable(PortfolioOrderDialogFragment.Portfolio_Order_Redirect_Item) != null) {
                    portfolioOrderTransactionItem = (PortfolioOrderTransactionItem) tradeBundle.getSerializable(PortfolioOrderDialogFragment.Portfolio_Order_Redirect_Item);
                    if (portfolioOrderTransactionItem != null) {
                        final Quote quote = portfolioOrderTransactionItem.getQuote();
                        if (quote != null && quote.isOption()) {
                            tradeViewPage.setCurrentItem(1);
                        } else {
                            tradeViewPage.setCurrentItem(0);
                        }
                    }
                }

                // Symbol sent from a quote screen; getItem forwards it to the equity page.
                if (tradeBundle.getString(QuoteFragment.QUOTE_SYMBOL) != null) {
                    symbol = tradeBundle.getString(QuoteFragment.QUOTE_SYMBOL);
                }

                // Redirect from an option chain. It is checked last, so it overrides a tab chosen
                // for a portfolio order and always opens the option tab.
                if (tradeBundle.getSerializable(OptionChainListItemDialogFragment.Option_Chain_Redirect_Item_Quote) != null) {
                    optionQuote = (Quote) tradeBundle.getSerializable(OptionChainListItemDialogFragment.Option_Chain_Redirect_Item_Quote);
                    tradeViewPage.setCurrentItem(1);
                }
            }
        }

        // Without a user there is no quote type, so the provider message keeps the text from the
        // layout.
        if (user == null) {
            return orderView;
        }
        // The message text depends on the user's quote type.
        QuoteProviderMessage quoteProviderMessage = new MarketInfoMessage(mainTradeFragment, user.getQuoteType());
        TextView quoteProviderMessageText = orderView.findViewById(R.id.trade_quote_provider_message);
        if (quoteProviderMessageText != null) {
            quoteProviderMessageText.setText(quoteProviderMessage.displayMessage());
        }
        return orderView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a FragmentActivity; any other context makes this cast throw
        // ClassCastException.
        mainTradeFragmentContext = (FragmentActivity) context;
    }

    /*
     * Trade tap viewer adapter.
     */
    private class TradePageAdapter extends FragmentPagerAdapter {

        TradePageAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // Reads pageCount, which onCreateView sets before it attaches this adapter.
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a new page fragment and sets its arguments from the fields filled in
            // onCreateView.
            switch (position) {
                case 0:
                    Fragment equityTradeFragment = new EquityTradeFragment();
                    if (portfolioOrderTransactionItem != null && !portfolioOrderTransactionItem.isOption()) {
                        final Bundle bundle = new Bundle();
                        bundle.putSerializable(PortfolioOrderDialogFragment.Portfolio_Order_Redirect_Item, portfolioOrderTransactionItem);
                        equityTradeFragment.setArguments(bundle);
                    }

                    // This getArguments belongs to the outer fragment. When a symbol was passed,
                    // the new bundle replaces any portfolio bundle set above, because setArguments
                    // keeps only the last bundle given.
                    final Bundle equityBundle = getArguments();
                    if(equityBundle != null) {
                        if (equityBundle.getString(QuoteFragment.QUOTE_SYMBOL) != null) {
                            final Bundle bundle = new Bundle();
                            bundle.putString(QuoteFragment.QUOTE_SYMBOL, symbol);
                            equityTradeFragment.setArguments(bundle);
                        }
                    }
                    return equityTradeFragment;
                case 1:
                    Fragment optionTradeFragment = new MainOptionTradeFragment();

                    if (portfolioOrderTransactionItem != null && portfolioOrderTransactionItem.isOption()) {
                        final Bundle portfolioOptionBundle = new Bundle();
                        portfolioOptionBundle.putSerializable(PortfolioOrderDialogFragment.Portfolio_Order_Redirect_Item, portfolioOrderTransactionItem);
                        optionTradeFragment.setArguments(portfolioOptionBundle);
                    }

                    // An option chain quote likewise replaces a portfolio order bundle set just
                    // above.
                    if(optionQuote != null) {
                        final Bundle regularOptionBundle = new Bundle();
                        regularOptionBundle.putSerializable(OptionChainListItemDialogFragment.Option_Chain_Redirect_Item_Quote, optionQuote);
                        optionTradeFragment.setArguments(regularOptionBundle);
                    }
                    return optionTradeFragment;
                default:
                    // getCount never exceeds 2, so positions past 1 are not requested.
                    return null;

            }
        }

        @Override
        public CharSequence getPageTitle(int page) {
            switch (page) {
                case 0:
                    // Labels come from the activity stored in onAttach.
                    return mainTradeFragmentContext.getString(R.string.equities);
                case 1:
                    return mainTradeFragmentContext.getString(R.string.options);
                default:
                    return "";
            }
        }

        /**
         * When dataset changes, ViewPager will always re-instantiate pages.
         * The key method is {@link FragmentPagerAdapter#getItemPosition} which by default
         * returns
         *
         * {@link FragmentPagerAdapter#POSITION_UNCHANGED}
         *
         * The ViewPager assumes that page will be in the same position no matter what happens
         * with adapter (unless page is deleted) and holds on to it avoiding
         * additional bind calls.
         *
         * By switching this default behaviour to {@link FragmentPagerAdapter#POSITION_NONE}
         * Our app forces ViewPager to drop held pages in favor of new items that we return.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
