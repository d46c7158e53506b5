/*
 * Shows a detail page for one Quote passed in the arguments under WATCHLIST_ITEM_QUOTE. setQuote
 * fills in the symbol, prices, change, volumes, bid/ask and day range. Two buttons replace the
 * main content area with a quote page or a trade page for the quote's symbol, each added to the
 * back stack. If there are no arguments, the layout is returned unfilled and both buttons stay
 * unwired. The class is a plain support Fragment, and each button handler re-reads the activity at
 * click time.
 */
package com.briretix.mobile.watchlist;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.briretix.api.Quote;
import com.briretix.api.QuoteType;
import com.briretix.api.User;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.platform.ActivityMainPlatform;
import com.briretix.mobile.quote.QuoteFragment;
import com.briretix.mobile.trade.MainTradeFragment;

import java.text.NumberFormat;

public class WatchListItemDialogFragment extends Fragment {

    /**
     * Created when the class loads. Every getInstance call returns this same object, while the
     * public constructor can still make separate ones.
     */
    private static WatchListItemDialogFragment instance = new WatchListItemDialogFragment();
    /**
     * String.valueOf on a Class yields "class " plus the full name, so the key is "class
     * com.briretix.mobile.watchlist.WatchListItemDialogFragment.WATCHLIST_ITEM_QUOTE".
     */
    public static final String WATCHLIST_ITEM_QUOTE = String.valueOf(WatchListItemDialogFragment.class) + ".WATCHLIST_ITEM_QUOTE";

    public static WatchListItemDialogFragment getInstance(){
        return instance;
    }

    public WatchListItemDialogFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.watchlist_direct_page, container, false);

        Activity activity = getActivity();

        if(activity == null){
            return v;
        }

        OrbisApp mApp = (OrbisApp) activity.getApplication();

        if(mApp == null){
            return v;
        }

        Bundle mBundle = getArguments();

        // Arguments are required. Without them nothing is filled in and no listener is attached.
        if(mBundle == null){

            return v;
        }

        // May be null if the key is absent. The click handlers and setQuote all check for that.
        final Quote watchListItemQuote = (Quote) mBundle.getSerializable(WATCHLIST_ITEM_QUOTE);

        Button mQuoteButton = (Button) v.findViewById(R.id.watchlist_direct_quote_button);

        if(mQuoteButton != null){

            mQuoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(watchListItemQuote != null){

                        String mQuoteSymbol = watchListItemQuote.getSymbol();

                        if(mQuoteSymbol != null){

                            // The activity is fetched again at click time, since the fragment may
                            // have been detached after the view was built.
                            Activity mActivity = WatchListItemDialogFragment.this.getActivity();

                            if(mActivity == null){
                                return;
                            }

                            OrbisApp mApp = (OrbisApp) mActivity.getApplication();

                            if(mApp == null){
                                return;
                            }

                            Bundle mBundle = new Bundle();
                            // The quote page is keyed by ActivityMainPlatform.SEARCH_SYMBOL, while
                            // the trade button below uses QuoteFragment.QUOTE_SYMBOL. Each target
                            // reads its own key.
                            mBundle.putSerializable(ActivityMainPlatform.SEARCH_SYMBOL, mQuoteSymbol);

                            Fragment mNextFragment = new QuoteFragment();

                            ((FragmentActivity) mActivity).getSupportFragmentManager().executePendingTransactions();
                            // Pending transactions are run first, so findFragmentById sees the
                            // latest committed page. If a QuoteFragment is already showing, the
                            // tap does nothing, so repeated taps do not stack a second quote page.
                            if(((FragmentActivity) mActivity).getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof QuoteFragment){
                                return;
                            }

                            FragmentTransaction mTransaction = ((FragmentActivity) mActivity).getSupportFragmentManager().beginTransaction();

                            mNextFragment.setArguments(mBundle);

                            // addToBackStack(null) lets Back return to this detail page.
                            mTransaction.replace(R.id.main_content, mNextFragment).addToBackStack(null).commit();

                            NavigationView mNavView = (NavigationView) mActivity.findViewById(R.id.platform_nav_view);

                            // Moves the navigation drawer's checked item to match the page now
                            // shown.
                            mNavView.setCheckedItem(R.id.platform_nav_research_tag);
                        }
                    }
                }
            });
        }

        Button mTradeButton = (Button) v.findViewById(R.id.watchlist_direct_trade_button);

        if(mTradeButton != null){

            mTradeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(watchListItemQuote != null){

                        String mQuoteSymbol = watchListItemQuote.getSymbol();

                        if(mQuoteSymbol != null){

                            Activity mActivity = WatchListItemDialogFragment.this.getActivity();

                            if(mActivity == null){
                                return;
                            }

                            OrbisApp mApp = (OrbisApp) mActivity.getApplication();

                            if(mApp == null){
                                return;
                            }

                            Bundle mBundle = new Bundle();
                            // For example, a quote with symbol "ABC" opens MainTradeFragment with
                            // "ABC" under QUOTE_SYMBOL.
                            mBundle.putSerializable(QuoteFragment.QUOTE_SYMBOL, mQuoteSymbol);

                            Fragment mNextFragment = new MainTradeFragment();

                            ((FragmentActivity) mActivity).getSupportFragmentManager().executePendingTransactions();
                            // Same guard as the quote button: a trade page already in main_content
                            // makes the tap a no-op.
                            if(((FragmentActivity) mActivity).getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof MainTradeFragment){
                                return;
                            }

                            FragmentTransaction mTransaction = ((FragmentActivity) mActivity).getSupportFragmentManager().beginTransaction();

                            mNextFragment.setArguments(mBundle);

                            mTransaction.replace(R.id.main_content, mNextFragment).addToBackStack(null).commit();

                            NavigationView mNavView = (NavigationView) mActivity.findViewById(R.id.platform_nav_view);

                            // Marks the trade item in the navigation drawer.
                            mNavView.setCheckedItem(R.id.platform_nav_trade_tag);
                        }
                    }
                }
            });
        }

        setQuote(watchListItemQuote, v);

        return v;
    }

    /**
     * Writes each quote field into its view when that view exists in the layout. A null quote or
     * view leaves the layout unchanged.
     */
    private void setQuote(Quote q, View v){


        Activity mActivity = getActivity();

        if(mActivity == null){
            return;
        }

        if(q != null && v != null){

            // Both formats use the default locale, so grouping and decimal separators follow the
            // device. wholeFormat shows no decimals, and decimalFormat always shows exactly two.
            NumberFormat wholeFormat = NumberFormat.getInstance();

            wholeFormat.setMaximumFractionDigits(0);
            wholeFormat.setMinimumFractionDigits(0);

            NumberFormat decimalFormat = NumberFormat.getInstance();

            decimalFormat.setMaximumFractionDigits(2);
            decimalFormat.setMinimumFractionDigits(2);

            TextView symbol = (TextView) v.findViewById(R.id.watchlist_direct_symbol);
            TextView lastPrice = (TextView) v.findViewById(R.id.watchlist_direct_last_price);
            TextView change = (TextView) v.findViewById(R.id.watchlist_direct_change);
            TextView volume = (TextView) v.findViewById(R.id.watchlist_direct_volume);
            TextView thirtyDayVolume = (TextView) v.findViewById(R.id.watchlist_direct_30_day_volume);
            TextView bidPrice = (TextView) v.findViewById(R.id.watchlist_direct_bid_price);
            TextView askPrice = (TextView) v.findViewById(R.id.watchlist_direct_ask_price);
            TextView companyName = (TextView) v.findViewById(R.id.watchlist_direct_company_name);
            TextView openPrice = (TextView) v.findViewById(R.id.watchlist_direct_open_price);
            TextView closePrice = (TextView) v.findViewById(R.id.watchlist_direct_close_price);
            TextView highPrice = (TextView) v.findViewById(R.id.watchlist_direct_high_price);
            TextView lowPrice = (TextView) v.findViewById(R.id.watchlist_direct_low_price);



            if(symbol != null){
                symbol.setText(q.getSymbol());
            }

            if(lastPrice != null){
                lastPrice.setText(decimalFormat.format(q.getLastPrice()));
            }

            if(change != null){
                change.setText(getString(R.string.watchlist_direct_change, decimalFormat.format(q.getChange()), decimalFormat.format(q.getChangePercent())));
            }

            if(volume != null){

                // Above 99999 the volume is shown in millions, above 999 in thousands, otherwise
                // as a whole number. For example, 250000 gives "0.25" in the millions string, 5000
                // gives "5.00" in the thousands string, and 800 gives "800".
                if(q.getVolume() > 99999){

                    // The float cast makes the division floating-point, so 250000 / 1000000 yields
                    // 0.25 rather than 0.
                    volume.setText(getString(R.string.watchlist_direct_volumeM, decimalFormat.format((float) q.getVolume() / 1000000)));
                }
                else if(q.getVolume() > 999){

                    volume.setText(getString(R.string.watchlist_direct_volumeK, decimalFormat.format((float) q.getVolume() / 1000)));
                }
                else{

                    volume.setText(wholeFormat.format(q.getVolume()));
                }
            }

            if(thirtyDayVolume != null){

                if(q.getAverageVolume30() > 99999){

                    // Same thresholds as volume, with the F suffix giving a float division. An
                    // average of 1500000 shows as "1.50" in the millions string.
                    thirtyDayVolume.setText(getString(R.string.watchlist_direct_volumeM, decimalFormat.format(q.getAverageVolume30() / 1000000F)));
                }
                else if(q.getAverageVolume30() > 999){

                    thirtyDayVolume.setText(getString(R.string.watchlist_direct_volumeK, decimalFormat.format(q.getAverageVolume30() / 1000F)));
                }
                else{

                    thirtyDayVolume.setText(wholeFormat.format(q.getAverageVolume30()));
                }
            }

            if(lastPrice != null && change != null){

                // The sign of the percent change colours both views. A change of exactly zero
                // leaves the layout's default colour.
                if(q.getChangePercent() > 0){

                    lastPrice.setTextColor(ContextCompat.getColor(mActivity, R.color.riseText));
                    change.setTextColor(ContextCompat.getColor(mActivity, R.color.riseText));
                }
                else if(q.getChangePercent() < 0){

                    lastPrice.setTextColor(ContextCompat.getColor(mActivity, R.color.failText));
                    change.setTextColor(ContextCompat.getColor(mActivity, R.color.failText));
                }
            }

            if(bidPrice != null && askPrice != null) {

                // The price is shown with two decimals and the size as a whole number, both placed
                // into one formatted string.
                bidPrice.setText(getString(R.string.watchlist_direct_bid_price, decimalFormat.format(q.getBid()), wholeFormat.format(q.getBidSize())));
                askPrice.setText(getString(R.string.watchlist_direct_ask_price, decimalFormat.format(q.getAsk()), wholeFormat.format(q.getAskSize())));

                OrbisApp mApp = (OrbisApp) mActivity.getApplication();

                if(mApp == null){
                    // Returning here also skips the company name and the open, close, high and low
                    // fields below.
                    return;
                }

                User mUser = mApp.getCurrentUser();

                if(mUser != null){

                    // For users on delayed quotes, the bid and ask text just set is overwritten
                    // with dashes.
                    if(mUser.getQuoteType() == QuoteType.DELAYED){

                        bidPrice.setText("---");
                        askPrice.setText("---");
                    }
                }
            }

            if(companyName != null){
                companyName.setText(q.getCompanyName());
            }

            if(openPrice != null){
                openPrice.setText(decimalFormat.format(q.getOpeningPrice()));
            }

            if(closePrice != null){
                // The close field shows the previous day's close from getYesterdayClose.
                closePrice.setText(decimalFormat.format(q.getYesterdayClose()));
            }

            if(highPrice != null){
                highPrice.setText(decimalFormat.format(q.getDayHigh()));
            }

            if(lowPrice != null){
                lowPrice.setText(decimalFormat.format(q.getDayLow()));
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Only delegates to the base class.
        super.onActivityCreated(savedInstanceState);
    }

}
