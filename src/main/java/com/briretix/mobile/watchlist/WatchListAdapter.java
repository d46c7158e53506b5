/*
 * Binds a list of quotes into watchlist rows and briefly flashes the price or volume cell when a
 * value has changed since the last time that row was bound. The baseline for the flash is a list
 * of price and volume snapshots kept on the application object. The first full pass over the rows
 * fills that list and clears a first-load flag. Later binds compare the row's quote with the
 * snapshot at the same position, animate the cell, then overwrite that snapshot entry. The
 * remaining text is formatted with two reusable number formats, and the bid/ask line is hidden for
 * users on delayed quotes.
 */
package com.briretix.mobile.watchlist;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briretix.api.Quote;
import com.briretix.api.QuoteType;
import com.briretix.api.User;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName : WatchListAdapter
 * @Description : This class is for user's watchlist adapter.
 **/

public class WatchListAdapter extends RecyclerView.Adapter<WatchListAdapter.ViewHolder> {
    /**
     * Set in onCreateViewHolder from the parent view; onBindViewHolder binds nothing while it is
     * null and casts it to Activity to reach the application object.
     */
    private Context watchListAdapterContext;
    /**
     * Stored by reference from the constructor; getItemCount reports 0 when it is null.
     */
    private List<Quote> quoteList;
    /* Whole number format */
    private final NumberFormat wholeNumberFormat = DecimalFormat.getInstance();
    /* Two decimals format */
    private final NumberFormat twoDecimalFormat = DecimalFormat.getInstance();

    /**
     * Refilled when the first-load snapshot is taken and then handed to the application object,
     * which later binds read back by position.
     */
    private List<WatchlistAnimationItem> watchlistAnimationItemList = new ArrayList<>();

    WatchListAdapter(List<Quote> quoteList) {
        this.quoteList = quoteList;
    }

    @Override
    public WatchListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent's context is kept so later binds can resolve colors and strings and reach the
        // application.
        watchListAdapterContext = parent.getContext();
        View view = LayoutInflater.from(watchListAdapterContext).inflate(R.layout.watchlist_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (watchListAdapterContext == null) {
            return;
        }
        // Precondition: the parent context must be an Activity whose application is an OrbisApp,
        // otherwise this cast throws ClassCastException.
        OrbisApp theApp = (OrbisApp) ((Activity) watchListAdapterContext).getApplication();
        if (theApp == null) {
            return;
        }
        // Both formats are reconfigured on every bind and use the default locale; for example,
        // 1234.5 in the two-decimal format gives "1,234.50" in a US locale and 12.5 gives "12.50".
        wholeNumberFormat.setMaximumFractionDigits(0);
        wholeNumberFormat.setMinimumFractionDigits(0);
        twoDecimalFormat.setMaximumFractionDigits(2);
        twoDecimalFormat.setMinimumFractionDigits(2);
        if (position < 0 || position >= quoteList.size()) {
            return;
        }
        Quote quote = quoteList.get(position);
        if (quote == null) {
            return;
        }
        // Rows are recycled, so the row background is reset on every bind.
        holder.watchlistTextWrap.setBackgroundColor(ContextCompat.getColor(watchListAdapterContext, R.color.watchlist_back_ground_color));
        holder.symbol.setText(quote.getSymbol());
        holder.lastPrice.setText(twoDecimalFormat.format(quote.getLastPrice()));

        // On the first load nothing flashes. When the last row is bound, every quote's price and
        // volume is recorded and the flag is cleared, so later binds compare against that
        // snapshot. A null quote anywhere skips the snapshot before the flag is cleared, so the
        // snapshot is retried on the next bind of the last row.
        if (theApp.getFirstTimeLoadWatchlist()) {
            // The loop below calls methods on every quote, which is why the snapshot waits until
            // the list holds no null entry.
            if (position == quoteList.size() - 1 && !quoteList.contains(null)) {
                watchlistAnimationItemList.clear();
                for (Quote quoteUpdateItem : quoteList) {
                    watchlistAnimationItemList.add(new WatchlistAnimationItem(quoteUpdateItem.getLastPrice(), quoteUpdateItem.getVolume()));
                }
                theApp.setWatchlistAnimationItemList(watchlistAnimationItemList);
                theApp.setFirstTimeLoadWatchlist(false);
            }
        } else {
            /* Show animation */
            List<WatchlistAnimationItem> oldWatchlistAnimationList = theApp.getWatchlistAnimationItemList();
            if (oldWatchlistAnimationList != null && position < oldWatchlistAnimationList.size()) {
                // Positions past the snapshot, such as quotes added after it was taken, skip the
                // flash; the change, volume and detail rows are still set.
                WatchlistAnimationItem oldWatchlistAnimationItem = oldWatchlistAnimationList.get(position);
                if (oldWatchlistAnimationItem != null) {
                    // At most one cell flashes per bind. A price rise takes precedence, then a
                    // price fall, and the volume cell flashes only when the price is unchanged and
                    // the volume rose; e.g. old 10.00/500 and new 10.00/800 flashes the volume
                    // cell in the up color.
                    if (quote.getLastPrice() > oldWatchlistAnimationItem.getLastPrice()) {
                        startColorAnimation(holder.lastPrice,
                                ContextCompat.getColor(watchListAdapterContext, R.color.watchlist_back_ground_color),
                                ContextCompat.getColor(watchListAdapterContext, R.color.watchlist_last_price_flash_up_color));
                    } else if (quote.getLastPrice() < oldWatchlistAnimationItem.getLastPrice()) {
                        startColorAnimation(holder.lastPrice,
                                ContextCompat.getColor(watchListAdapterContext, R.color.watchlist_back_ground_color),
                                ContextCompat.getColor(watchListAdapterContext, R.color.watchlist_last_price_flash_down_color));
                    } else if (quote.getVolume() > oldWatchlistAnimationItem.getVolume()) {
                        startColorAnimation(holder.volume,
                                ContextCompat.getColor(watchListAdapterContext, R.color.watchlist_back_ground_color),
                                ContextCompat.getColor(watchListAdapterContext, R.color.watchlist_last_price_flash_up_color));
                    }

                    // Replacing the entry makes the next bind of this position compare against
                    // these values, so rebinding an unchanged quote flashes nothing.
                    oldWatchlistAnimationList.set(position, new WatchlistAnimationItem(quote.getLastPrice(), quote.getVolume()));
                }
            }
        }

        holder.change.setText(watchListAdapterContext.getString(R.string.watchlist_quote_change,
                twoDecimalFormat.format(quote.getChange()), twoDecimalFormat.format(quote.getChangePercent())));

        // Volumes above 99999 are shown in millions and those above 999 in thousands: 150000
        // becomes "0.15" in the quoteVolumeM string, 5000 becomes "5.00" in quoteVolumeK, and 999
        // is shown as "999".
        if (quote.getVolume() > 99999) {
            holder.volume.setText(watchListAdapterContext.getString(R.string.quoteVolumeM, twoDecimalFormat.format(quote.getVolume() / 1000000.0)));
        } else if (quote.getVolume() > 999) {
            holder.volume.setText(watchListAdapterContext.getString(R.string.quoteVolumeK, twoDecimalFormat.format(quote.getVolume() / 1000.0)));
        } else {
            holder.volume.setText(wholeNumberFormat.format(quote.getVolume()));
        }

        // findViewById gives null when the inflated row lacks this view, so the bid/ask and
        // open/close lines are filled only when the layout has them.
        if (holder.bidAndAskPrice != null) {
            User user = theApp.getCurrentUser();
            if (user != null) {
                if (user.getQuoteType() == QuoteType.DELAYED) {
                    holder.bidAndAskPrice.setVisibility(View.GONE);
                } else {
                    holder.bidAndAskPrice.setText(watchListAdapterContext.getString(R.string.watchlist_quote_bid_and_ask_price,
                            twoDecimalFormat.format(quote.getBid()), twoDecimalFormat.format(quote.getAsk())));

                    if (user.getQuoteType() == QuoteType.DELAYED) {
                        holder.bidAndAskPrice.setText("---");
                    }
                }
            }
        }

        if (holder.openAndClosePrice != null) {
            holder.openAndClosePrice.setText(watchListAdapterContext.getString(R.string.watchlist_quote_open_and_close_price,
                    twoDecimalFormat.format(quote.getOpeningPrice()), twoDecimalFormat.format(quote.getYesterdayClose())));
        }

        // A change of exactly zero is colored as a rise.
        if (quote.getChange() >= 0) {
            holder.change.setTextColor(ContextCompat.getColor(watchListAdapterContext, R.color.riseText));
        } else {
            holder.change.setTextColor(ContextCompat.getColor(watchListAdapterContext, R.color.failText));
        }
    }

    @Override
    public int getItemCount() {
        if (quoteList == null) {
            return 0;
        }
        return quoteList.size();
    }

    private void startColorAnimation(TextView view, int colorFrom, int colorTo) {
        if (view == null) {
            return;
        }

        // The animator drives setBackgroundColor on the view through the "backgroundColor"
        // property name, and ArgbEvaluator blends each channel instead of interpolating the raw
        // int. One repeat in REVERSE mode runs 700 ms toward colorTo and 700 ms back to colorFrom,
        // so the cell ends on the row background color.
        ValueAnimator colorAnimation = ObjectAnimator.ofInt(view, "backgroundColor", colorFrom, colorTo);
        colorAnimation.setDuration(700);
        colorAnimation.setEvaluator(new ArgbEvaluator());
        colorAnimation.setRepeatCount(1);
        colorAnimation.setRepeatMode(ValueAnimator.REVERSE);
        colorAnimation.start();
    }

    /**
     * Looks up the row's views once when the row is created, so binds only set their content.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout watchlistTextWrap;
        private TextView symbol;
        private TextView lastPrice;
        private TextView change;
        private TextView bidAndAskPrice;
        private TextView openAndClosePrice;
        private TextView volume;

        ViewHolder(View view) {
            super(view);
            this.watchlistTextWrap = view.findViewById(R.id.watchlist_text_wrap);
            this.symbol = view.findViewById(R.id.watchlist_quote_symbol);
            this.lastPrice = view.findViewById(R.id.watchlist_quote_last_price);
            this.change = view.findViewById(R.id.watchlist_quote_change);
            this.bidAndAskPrice = view.findViewById(R.id.watchlist_quote_bid_and_ask_price);
            this.openAndClosePrice = view.findViewById(R.id.watchlist_quote_open_and_close_price);
            this.volume = view.findViewById(R.id.watchlist_quote_volume);
        }
    }
}
