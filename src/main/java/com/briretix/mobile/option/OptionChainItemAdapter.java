/*
 * Renders each option chain row with a call side, a strike price and a put side, filled from an
 * OptionChainListViewItem carrying a call quote, a put quote and a current quote. getView inflates
 * or recycles a row, attaches tap listeners to both sides, then calls setOptionChain to write
 * prices, changes, volumes and background colors. A row is written only when all three quotes are
 * present. Tapping a side flashes its background through startColorAnimation and opens
 * OptionChainListItemDialogFragment with that side's quote, one dialog at a time. The adapter's
 * context must be an Activity, since both the tap handlers and setOptionChain cast it.
 */
package com.briretix.mobile.option;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briretix.api.Quote;
import com.briretix.api.QuoteType;
import com.briretix.api.User;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Background colors in both the tap handlers and setOptionChain depend on comparing each side's
 * strike with the current quote's last price.
 */
class OptionChainItemAdapter extends ArrayAdapter<OptionChainListViewItem>
{
    // Argument key used to pass the selected quote to the OptionChainListItemDialogFragment.
    static final String OptionChainQuote = OptionChainItemAdapter.class + ".OptionChainQuote";
    /**
     * Shared by every row: df0 for volume and open interest, df2 for prices and changes, df3 for
     * the strike.
     */
    private final NumberFormat df0 = DecimalFormat.getInstance();
    private final NumberFormat df2 = DecimalFormat.getInstance();
    private final NumberFormat df3 = DecimalFormat.getInstance();

    OptionChainItemAdapter(Context context, int textViewResourceId)
    {
        super(context, textViewResourceId);
        // Fixing both minimum and maximum digits makes every value print with the same number of
        // decimals: 52.5 becomes "52.500" with df3 and 1234 becomes "1,234" with df0 in a US-style
        // locale.
        this.df0.setMaximumFractionDigits(0);
        this.df0.setMinimumFractionDigits(0);
        this.df2.setMaximumFractionDigits(2);
        this.df2.setMinimumFractionDigits(2);
        this.df3.setMaximumFractionDigits(3);
        this.df3.setMinimumFractionDigits(3);
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent)
    {
        OptionChainListViewHolder holder = new OptionChainListViewHolder();

        // Only a newly inflated row looks up its views; each lookup is null-checked, so a layout
        // without one of them leaves that holder slot unset and later writes skip it.
        if (null == convertView)
        {
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            convertView = inflater.inflate(R.layout.quote_option_chain_row, null);

            TextView callBidAndAskPriceView = (TextView) convertView.findViewById(R.id.trade_option_chain_call_bid_and_ask_price);
            TextView callLastPriceView = (TextView) convertView.findViewById(R.id.trade_option_chain_call_last_price);
            TextView callChangeView = (TextView) convertView.findViewById(R.id.trade_option_chain_call_change);
            TextView callVolumeView = (TextView) convertView.findViewById(R.id.trade_option_chain_call_volume);
            TextView callOpenIntView = (TextView) convertView.findViewById(R.id.trade_option_chain_call_openInt);
            TextView putBidAndAskPriceView = (TextView) convertView.findViewById(R.id.trade_option_chain_put_bid_and_ask_price);
            TextView putLastPriceView = (TextView) convertView.findViewById(R.id.trade_option_chain_put_last_price);
            TextView putChangeView = (TextView) convertView.findViewById(R.id.trade_option_chain_put_change);
            TextView putVolumeView = (TextView) convertView.findViewById(R.id.trade_option_chain_put_volume);
            TextView putOpenIntView = (TextView) convertView.findViewById(R.id.trade_option_chain_put_openInt);

            TextView strikePriceView = (TextView) convertView.findViewById(R.id.trade_option_chain_strike_price);
            LinearLayout tradeOptionChainCallOption =
                    (LinearLayout) convertView.findViewById(R.id.trade_option_chain_call_option);
            LinearLayout tradeOptionChainPutOption =
                    (LinearLayout) convertView.findViewById(R.id.trade_option_chain_put_option);

            if (null != callBidAndAskPriceView)
            {
                holder.setCallBidAndAskPriceView(callBidAndAskPriceView);
            }

            if (null != callLastPriceView)
            {
                holder.setCallLastPriceView(callLastPriceView);
            }

            if (null != callChangeView)
            {
                holder.setCallChangeView(callChangeView);
            }
            if (null != callVolumeView)
            {
                holder.setCallVolumeView(callVolumeView);
            }
            if (null != callOpenIntView)
            {
                holder.setCallOpenIntView(callOpenIntView);
            }

            if (null != putBidAndAskPriceView)
            {
                holder.setPutBidAndAskPriceView(putBidAndAskPriceView);
            }

            if (null != putLastPriceView)
            {
                holder.setPutLastPriceView(putLastPriceView);
            }

            if (null != putChangeView)
            {
                holder.setPutChangeView(putChangeView);
            }

            if (null != putVolumeView)
            {
                holder.setPutVolumeView(putVolumeView);
            }

            if (null != putOpenIntView)
            {
                holder.setPutOpenIntView(putOpenIntView);
            }

            if (null != strikePriceView)
            {
                holder.setStrikePriceView(strikePriceView);
            }

            if (null != tradeOptionChainCallOption)
            {
                holder.setTradeOptionChainCallOption(tradeOptionChainCallOption);
            }

            if (null != tradeOptionChainPutOption)
            {
                holder.setTradeOptionChainPutOption(tradeOptionChainPutOption);
            }

            // The tag is what the else branch reads back when this view is recycled for another
            // position.
            convertView.setTag(holder);
        }
        else
        {
            holder = (OptionChainListViewHolder) convertView.getTag();
        }

        // The listeners are set again on every call, recycled or not, because each captures pos; a
        // recycled row that kept its old listener would open the quote for the position it showed
        // before.
        LinearLayout tradeOptionChainCallOption =
                (LinearLayout) convertView.findViewById(R.id.trade_option_chain_call_option);
        if (null != tradeOptionChainCallOption)
        {
            tradeOptionChainCallOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    final Context context = getContext();

                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    // The item is fetched at tap time, not when the row was bound, and a null item
                    // ends the tap after the haptic feedback.
                    OptionChainListViewItem item = getItem(pos);

                    if (item == null)
                    {
                        return;
                    }

                    Quote callOption = item.getCallOption();
                    Quote currentQuote = item.getCurrentQuote();

                    // Both quotes are needed for the color choice and the dialog; without them the
                    // tap only gives haptic feedback.
                    if (callOption != null && currentQuote != null)
                    {
                        // Flashes from the side's resting color: a call with strike below the last
                        // price rests on the background color, one above on the default color, as
                        // setOptionChain paints them. With strike 50 and last 52 the first branch
                        // runs; at equal prices neither branch runs, so there is no flash.
                        if (callOption.getStrikePrice() < currentQuote.getLastPrice())
                        {
                            OptionChainItemAdapter.this.startColorAnimation(v, ContextCompat.getColor(
                                    context, R.color.quote_option_chain_list_view_background_color),
                                    ContextCompat.getColor(
                                            context, R.color.quote_option_chain_list_view_flash_background_color));
                        }

                        if (callOption.getStrikePrice() > currentQuote.getLastPrice())
                        {
                            OptionChainItemAdapter.this.startColorAnimation(v, ContextCompat.getColor(
                                            context, R.color.quote_option_chain_list_view_default_background_color),
                                    ContextCompat.getColor(
                                            context, R.color.quote_option_chain_list_view_flash_background_color));
                        }

                        // A dialog object is made on every tap but shown only if no fragment
                        // tagged "option chain item dialog" exists. executePendingTransactions
                        // runs first, so a show() still queued from a quick earlier tap is
                        // committed and found, which keeps it to one open dialog.
                        OptionChainListItemDialogFragment optionChainListItemDialog = new OptionChainListItemDialogFragment();

                        ((Activity) context).getFragmentManager().executePendingTransactions();
                        if (((Activity) context).getFragmentManager().findFragmentByTag("option chain item dialog") == null)
                        {
                            Bundle args = new Bundle();
                            // The quote is passed as a Serializable under OptionChainQuote, so the
                            // dialog receives its own copy of the tapped call quote.
                            args.putSerializable(OptionChainItemAdapter.OptionChainQuote, callOption);
                            optionChainListItemDialog.setArguments(args);
                            optionChainListItemDialog.show(((Activity) context).getFragmentManager(), "option chain item dialog");
                        }
                    }
                }
            });
        }

        // Mirrors the call listener, with the tapped put quote and the strike comparison reversed.
        LinearLayout tradeOptionChainPutOption =
                (LinearLayout) convertView.findViewById(R.id.trade_option_chain_put_option);
        if (null != tradeOptionChainPutOption)
        {
            tradeOptionChainPutOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    final Context context = OptionChainItemAdapter.this.getContext();

                    v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    OptionChainListViewItem item = OptionChainItemAdapter.this.getItem(pos);

                    // A missing item, put quote or current quote ends the tap after the haptic
                    // feedback, before any color or dialog work.
                    if (null == item || null == item.getPutOption() || null == item.getCurrentQuote())
                    {
                        return;
                    }

                    Quote currentQuote = item.getCurrentQuote();
                    Quote putOption = item.getPutOption();

                    if (null != currentQuote && null != putOption)
                    {
                        // For puts the sides swap: a strike above the last price rests on the
                        // background color, so strike 55 against last 52 flashes from it, and
                        // equal prices flash nothing.
                        if (putOption.getStrikePrice() > currentQuote.getLastPrice())
                        {
                            OptionChainItemAdapter.this.startColorAnimation(v, ContextCompat.getColor(
                                    context, R.color.quote_option_chain_list_view_background_color),
                                    ContextCompat.getColor(
                                            context, R.color.quote_option_chain_list_view_flash_background_color));
                        }

                        if (putOption.getStrikePrice() < currentQuote.getLastPrice())
                        {
                            OptionChainItemAdapter.this.startColorAnimation(v, ContextCompat.getColor(
                                    context, R.color.quote_option_chain_list_view_default_background_color),
                                    ContextCompat.getColor(
                                            context, R.color.quote_option_chain_list_view_flash_background_color));
                        }

                        OptionChainListItemDialogFragment optionChainListItemDialog = new OptionChainListItemDialogFragment();

                        ((Activity) context).getFragmentManager().executePendingTransactions();
                        if(((Activity) context).getFragmentManager().findFragmentByTag("option chain item dialog") == null)
                        {
                            Bundle args = new Bundle();
                            args.putSerializable(OptionChainItemAdapter.OptionChainQuote, putOption);
                            optionChainListItemDialog.setArguments(args);
                            optionChainListItemDialog.show(((Activity) context).getFragmentManager(), "option chain item dialog");
                        }
                    }
                }
            });
        }

        // Filling runs after the listeners and only when both holder and item exist; a null item
        // leaves a recycled row showing its old values.
        OptionChainListViewItem item = getItem(pos);
        if (null != holder && null != item)
        {
            setOptionChain(item, holder);
        }

        return convertView;
    }

    /**
     * Writes one row from its quotes. All three quotes must be non-null or the row is left
     * untouched, so a recycled view keeps its earlier text. Only the call's strike is displayed
     * for the row, and each view is skipped when its holder slot is null.
     */
    private void setOptionChain(OptionChainListViewItem item, OptionChainListViewHolder holder)
    {
        Context context = this.getContext();
        Quote callOption = item.getCallOption();
        Quote putOption = item.getPutOption();
        Quote currentQuote = item.getCurrentQuote();

        if (null != callOption && null != putOption && null != currentQuote)
        {
            TextView strikePriceView = holder.getStrikePriceView();
            TextView callBidAndAskPriceView = holder.getCallBidAndAskPriceView();
            TextView putBidAndAskPriceView = holder.getPutBidAndAskPriceView();
            TextView callLastPriceView = holder.getCallLastPriceView();
            TextView callChangeView = holder.getCallChangeView();
            TextView putLastPriceView = holder.getPutLastPriceView();
            TextView putChangeView = holder.getPutChangeView();
            TextView callVolumeView = holder.getCallVolumeView();
            TextView callOpenIntView = holder.getCallOpenIntView();
            TextView putVolumeView = holder.getPutVolumeView();
            TextView putOpenIntView = holder.getPutOpenIntView();
            LinearLayout tradeOptionChainCallOption = holder.getTradeOptionChainCallOption();
            LinearLayout tradeOptionChainPutOption = holder.getTradeOptionChainPutOption();

            if (null != strikePriceView)
            {
                // Three decimals for the strike, so 52.5 shows as "52.500".
                strikePriceView.setText(this.df3.format(callOption.getStrikePrice()));
                strikePriceView
                        .setBackgroundColor(ContextCompat.getColor(
                                context, R.color.quote_option_chain_list_view_strike_price_background_color));
            }

            if (null != callBidAndAskPriceView)
            {
                // Bid and ask share one string resource with two two-decimal arguments; for
                // delayed-quote users these values are overwritten at the end of this method.
                callBidAndAskPriceView.setText(
                        context.getString(
                                R.string.quoteOptionChainBidAndAsk,
                                this.df2.format(callOption.getBid()),
                                this.df2.format(callOption.getAsk())));
            }

            if (null != putBidAndAskPriceView)
            {
                putBidAndAskPriceView.setText(
                        context.getString(
                                R.string.quoteOptionChainBidAndAsk,
                                this.df2.format(putOption.getBid()),
                                this.df2.format(putOption.getAsk())));
            }

            if (null != callLastPriceView)
            {
                callLastPriceView.setText(this.df2.format(callOption.getLastPrice()));

                // The last price takes the color of the change, not of its own value; a change of
                // exactly 0 counts as up, while -0.3 gives the down color.
                if (callOption.getChange() >= 0)
                {
                    callLastPriceView.setTextColor(ContextCompat.getColor(context, R.color.quote_option_chain_change_up));
                }
                else
                {
                    callLastPriceView
                            .setTextColor(ContextCompat.getColor(context, R.color.quote_option_chain_change_down));
                }
            }

            if (null != callChangeView)
            {
                callChangeView.setText(this.df2.format(callOption.getChange()));

                // Same rule as the last price, so the change text and the last price on a side
                // always share a color.
                if (callOption.getChange() >= 0)
                {
                    callChangeView.setTextColor(ContextCompat.getColor(context, R.color.quote_option_chain_change_up));
                }
                else
                {
                    callChangeView.setTextColor(ContextCompat.getColor(context, R.color.quote_option_chain_change_down));
                }
            }

            if (null != putLastPriceView)
            {
                putLastPriceView.setText(this.df2.format(putOption.getLastPrice()));

                if (putOption.getChange() >= 0)
                {
                    putLastPriceView.setTextColor(ContextCompat.getColor(context, R.color.quote_option_chain_change_up));
                }
                else
                {
                    putLastPriceView.setTextColor(ContextCompat.getColor(context, R.color.quote_option_chain_change_down));
                }
            }

            if (null != putChangeView)
            {
                putChangeView.setText(this.df2.format(putOption.getChange()));

                if (putOption.getChange() >= 0)
                {
                    putChangeView.setTextColor(ContextCompat.getColor(context, R.color.quote_option_chain_change_up));
                }
                else
                {
                    putChangeView.setTextColor(ContextCompat.getColor(context, R.color.quote_option_chain_change_down));
                }
            }

            if (null != callVolumeView)
            {
                // Volume and open interest print with no decimals through df0.
                callVolumeView.setText(this.df0.format(callOption.getVolume()));
            }

            if (null != callOpenIntView)
            {
                callOpenIntView.setText(this.df0.format(callOption.getOpenInterest()));
            }

            if (null != putVolumeView)
            {
                putVolumeView.setText(this.df0.format(putOption.getVolume()));
            }

            if (null != putOpenIntView)
            {
                putOpenIntView.setText(this.df0.format(putOption.getOpenInterest()));
            }

            // Call side: strike below the last price gets the background color, otherwise,
            // including equal prices, the default color. With strike 50 and last 52 the call side
            // gets the background color and the put side the default, since 50 is not above 52.
            if (null != tradeOptionChainCallOption)
            {
                if (callOption.getStrikePrice() < currentQuote.getLastPrice())
                {
                    tradeOptionChainCallOption
                            .setBackgroundColor(ContextCompat.getColor(
                                    context, R.color.quote_option_chain_list_view_background_color));
                }
                else
                {
                    tradeOptionChainCallOption
                            .setBackgroundColor(ContextCompat.getColor(
                                    context, R.color.quote_option_chain_list_view_default_background_color));
                }
            }

            if (null != tradeOptionChainPutOption)
            {
                if (putOption.getStrikePrice() > currentQuote.getLastPrice())
                {
                    tradeOptionChainPutOption
                            .setBackgroundColor(ContextCompat.getColor(
                                    context, R.color.quote_option_chain_list_view_background_color));
                }
                else
                {
                    tradeOptionChainPutOption
                            .setBackgroundColor(ContextCompat.getColor(
                                    context, R.color.quote_option_chain_list_view_default_background_color));
                }

            }

            // Requires the context to be an Activity whose Application is the app's own class; the
            // current user read from it decides the delayed-quote step below.
            OrbisApp app = (OrbisApp)((Activity) context).getApplication();

            if(app == null)
            {
                return;
            }

            User user = app.getCurrentUser();

            // Users on delayed quotes see "---" for both bid and ask. The real values were written
            // above and are replaced here, so this step must stay after them; a null user keeps
            // the real values.
            if (null != user && user.getQuoteType() == QuoteType.DELAYED)
            {
                if (null != callBidAndAskPriceView)
                {
                    callBidAndAskPriceView.setText(context.getString(R.string.quoteOptionChainBidAndAsk, "---", "---"));
                }

                if (null != putBidAndAskPriceView)
                {
                    putBidAndAskPriceView.setText(context.getString(R.string.quoteOptionChainBidAndAsk, "---", "---"));
                }
            }
        }
    }

    /**
     * Animates the view's backgroundColor from c1 to c2 over 300 ms, then with one reversed repeat
     * back to c1 over another 300 ms, 600 ms in all. ArgbEvaluator blends each color channel
     * separately, which plain integer interpolation of packed colors would not. The view ends on
     * c1, so c1 should be the color setOptionChain painted for the flash to return to it.
     */
    private void startColorAnimation(View view, int c1, int c2)
    {
        // A null view skips the animation without error.
        if(null == view)
        {
            return;
        }
        final ValueAnimator colorAnimation =
                ObjectAnimator.ofInt(view, "backgroundColor", c1, c2);
        colorAnimation.setDuration(300);
        colorAnimation.setEvaluator(new ArgbEvaluator());
        colorAnimation.setRepeatCount(1);
        colorAnimation.setRepeatMode(ValueAnimator.REVERSE);
        colorAnimation.start();
    }
}
