/*
 * Shows a Portfolio's entries as RecyclerView rows, plus one extra trailing row that holds only
 * the portfolio's total gain. onCreateViewHolder inflates each row and stores the parent's
 * context, which binding, coloring and animation all need, so binding does nothing until that
 * context is set. Each entry row is filled by setPortfolio; then, if the app holds a previous
 * portfolio with an entry at the same position, addAnimation flashes the last-price cell up or
 * down by comparing the two quotes' change values. Option entries get their own background and
 * show put/call, strike price and expiry.
 */
package com.briretix.mobile.portfolio;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briretix.api.Portfolio;
import com.briretix.api.PortfolioEntry;
import com.briretix.api.PutOrCall;
import com.briretix.api.Quote;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

class PortfolioAdapter extends RecyclerView.Adapter<PortfolioAdapter.ViewHolder> {

  private Portfolio portfolio;
  /**
   * Short, locale-dependent date style, used only for option expiration dates.
   */
  private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, java.util.Locale.getDefault());
  /**
   * Each formatter is named by its fixed number of fraction digits, set in the constructor: df0
   * for whole quantities, df2 for prices, money and percentages, df5 for fractional quantities,
   * and df8 for crypto quantities.
   */
  private NumberFormat df0 = DecimalFormat.getInstance();
  private NumberFormat df2 = DecimalFormat.getInstance();
  private NumberFormat df5 = DecimalFormat.getInstance();
  private NumberFormat df8 = DecimalFormat.getInstance();
  /**
   * Null until the first row is created; onBindViewHolder and setColor return early while it is
   * null.
   */
  private Context portfolioAdapterContext;

  /**
   * Looks up the row's views once per inflated row so rebinding does not search the view tree
   * again.
   */
  class ViewHolder extends RecyclerView.ViewHolder {
    private LinearLayout portfolioTextWrap;
    private TextView symbol;
    private TextView quantity;
    private TextView lastPrice;
    private TextView gain;
    private TextView change;
    private TextView cost;
    private TextView value;
    private TextView optionAction;
    private TextView strikePrice;
    private TextView expireDate;

    ViewHolder(View itemView) {
      super(itemView);
      portfolioTextWrap = itemView.findViewById(R.id.portfolio_text_wrap);
      symbol = itemView.findViewById(R.id.portfolio_item_symbol);
      quantity = itemView.findViewById(R.id.portfolio_item_quantity);
      lastPrice = itemView.findViewById(R.id.portfolio_item_last_price);
      gain = itemView.findViewById(R.id.portfolio_item_gain);
      change = itemView.findViewById(R.id.portfolio_item_change);
      cost = itemView.findViewById(R.id.portfolio_item_cost);
      value = itemView.findViewById(R.id.portfolio_item_value);
      optionAction = itemView.findViewById(R.id.portfolio_item_option);
      strikePrice = itemView.findViewById(R.id.portfolio_item_strike_price);
      expireDate = itemView.findViewById(R.id.portfolio_item_expiration_date);
    }
  }

  /**
   * Minimum and maximum fraction digits are equal, so the output always has exactly that many
   * digits: df2 turns 3 into "3.00" and 1.239 into "1.24".
   */
  PortfolioAdapter(Portfolio portfolio) {
    this.portfolio = portfolio;
    df0.setMaximumFractionDigits(0);
    df0.setMinimumFractionDigits(0);
    df2.setMaximumFractionDigits(2);
    df2.setMinimumFractionDigits(2);
    df5.setMaximumFractionDigits(5);
    df5.setMinimumFractionDigits(5);
    df8.setMaximumFractionDigits(8);
    df8.setMinimumFractionDigits(8);
  }

  /**
   * Only swaps the data reference, so the caller must notify the adapter for the rows to redraw.
   */
  public void setPortfolio(Portfolio portfolio) {
    this.portfolio = portfolio;
  }

  @Override
  public PortfolioAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Later cast to Activity in onBindViewHolder, so the parent's context must be an Activity
    // whose application is an OrbisApp.
    portfolioAdapterContext = parent.getContext();
    LayoutInflater inflater = LayoutInflater.from(portfolioAdapterContext);
    View view = inflater.inflate(R.layout.portfolio_row, parent, false);
    PortfolioAdapter.ViewHolder vh = new ViewHolder(view);
    return vh;
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    if (portfolioAdapterContext == null) {
      return;
    }
    OrbisApp app = (OrbisApp) ((Activity) portfolioAdapterContext).getApplication();
    if(app == null) {
      return;
    }
    // Positions 0 to size-1 are entries, and position size is the total row handled below.
    if (position >= 0 && position < portfolio.size()) {
      PortfolioEntry entry = portfolio.get(position);
      Portfolio prePortfolio = app.getPrePortfolio();
      setPortfolio(entry, holder);
      // Previous entries are matched by position, not by symbol, and a shorter previous portfolio
      // means the extra rows get no flash.
      if (prePortfolio != null && position < prePortfolio.size()) {
        addAnimation(entry, prePortfolio.get(position), holder);
      }
    }
    // The extra last row shows the portfolio total
    if (position == portfolio.size()) {
      // Blanks every cell first, so the total row shows nothing but the total gain.
      setPortfolio(null, holder);
      if (holder.gain != null) {
        holder.gain.setText(portfolioAdapterContext.getString(R.string.portfolioTotalGainTextView, df2.format(portfolio.getTotalGain())));
        setColor(portfolio.getTotalGain(), holder.gain);
      }
    }
  }

  @Override
  public int getItemCount() {
    // The +1 adds the total row, and a null portfolio gives no rows at all, not even a total row.
    return portfolio == null ? 0 : portfolio.size() + 1;
  }

  private void setPortfolio(PortfolioEntry entry, ViewHolder holder) {
    if (holder == null) {
      return;
    }
    // With no entry, the seven text cells are cleared, the option fields are hidden, the
    // background is reset and the last-price cell is animated from the plain color to the plain
    // color.
    if (entry == null) {
      for (TextView view : new TextView[] { holder.symbol, holder.lastPrice, holder.quantity, holder.gain, holder.change, holder.cost, holder.value }) {
        if (view != null) {
          view.setText("");
        }
        if (holder.optionAction != null) {
          holder.optionAction.setVisibility(View.GONE);
        }
        if (holder.strikePrice != null) {
          holder.strikePrice.setVisibility(View.GONE);
        }
        if (holder.expireDate != null) {
          holder.expireDate.setVisibility(View.GONE);
        }
        if (holder.portfolioTextWrap != null) {
          holder.portfolioTextWrap.setBackgroundColor(ContextCompat.getColor(portfolioAdapterContext, R.color.portfolio_row_background_color));
        }
        startColorAnimation(holder.lastPrice, ContextCompat.getColor(portfolioAdapterContext, R.color.portfolio_row_background_color), ContextCompat.getColor(portfolioAdapterContext, R.color.portfolio_row_background_color));
      }
      return;
    }
    Quote quote = entry.getQuote();
    // Views are recycled, so the row is first reset to stock appearance. Without this, a row that
    // last showed an option would keep the option background and visible option fields when it is
    // reused for a stock.
    if (holder.portfolioTextWrap != null) {
      holder.portfolioTextWrap.setBackgroundColor(ContextCompat.getColor(portfolioAdapterContext, R.color.portfolio_row_background_color));
    }
    if (holder.optionAction != null) {
      holder.optionAction.setVisibility(View.GONE);
    }
    if (holder.strikePrice != null) {
      holder.strikePrice.setVisibility(View.GONE);
    }
    if (holder.expireDate != null) {
      holder.expireDate.setVisibility(View.GONE);
    }
    if (holder.symbol != null) {
      holder.symbol.setText(entry.getSymbol());
    }
    if (holder.quantity != null) {
      // Crypto uses 8 digits, a non-whole quantity uses 5, and anything else uses 0. For example,
      // 2.5 fails q == (long) q and prints "2.50000", 10 prints "10", and a short entry of 10
      // prints "-10".
      double q = entry.getQuantity();
      NumberFormat useDF = df0;
      if (quote.isCrypto()) {
        useDF = df8;
      } else if (q != (long) q) {
        useDF = df5;
      }
      holder.quantity.setText(useDF.format((entry.isShortEntry() ? -1 : 1) * entry.getQuantity()));
    }
    if (holder.lastPrice != null) {
      holder.lastPrice.setText(df2.format(quote.getLastPrice()));
    }
    if (holder.gain != null) {
      holder.gain.setText(portfolioAdapterContext.getString(R.string.portfolioGainPercent, df2.format(entry.getGainPercent())));
      setColor(entry.getGainPercent(), holder.gain);
    }
    if (holder.change != null) {
      // Crypto rows leave the change cell empty, and setColor(0) gives it the theme's neutral text
      // color.
      if (quote.isCrypto()) {
        holder.change.setText("");
        setColor(0, holder.change);
      } else {
        holder.change.setText(portfolioAdapterContext.getString(R.string.portfolioChange, df2.format(quote.getChange()), df2.format(quote.getChangePercent())));
        setColor(quote.getChangePercent(), holder.change);
      }
    }
    if (holder.cost != null) {
      holder.cost.setText(df2.format(entry.getCost()));
    }
    if (holder.value != null) {
      holder.value.setText(df2.format(entry.getValue()));
    }
    // The option background, underlying symbol and option fields replace what the reset above set.
    if (entry.isOption()) {
      holder.portfolioTextWrap.setBackgroundColor(ContextCompat.getColor(portfolioAdapterContext, R.color.portfolio_row_background_option_color));
      if (holder.symbol != null) {
        holder.symbol.setText(quote.getUnderlyingSymbol());
      }
      if (holder.optionAction != null) {
        // When the quote is not an option, the label keeps whatever text it had, yet it is still
        // made visible.
        if (quote.isOption()) {
          if (quote.getPutOrCall() == PutOrCall.Put) {
            holder.optionAction.setText(portfolioAdapterContext.getString(R.string.portfolioPut));
          } else if (quote.getPutOrCall() == PutOrCall.Call) {
            holder.optionAction.setText(portfolioAdapterContext.getString(R.string.portfolioCall));
          } else {
            // Any other put/call value is shown as its String.valueOf text, so null shows "null".
            holder.optionAction.setText(String.valueOf(quote.getPutOrCall()));
          }
        }
        holder.optionAction.setVisibility(View.VISIBLE);
      }
      if (holder.strikePrice != null) {
        holder.strikePrice.setText(df2.format(quote.getStrikePrice()));
        holder.strikePrice.setVisibility(View.VISIBLE);
      }
      if (holder.expireDate != null) {
        // A null date leaves the old text in place, because the view is recycled.
        if (quote.getExpirationDate() != null) {
          holder.expireDate.setText(dateFormat.format(quote.getExpirationDate()));
        }
        holder.expireDate.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Compares getChange of the new and previous quotes. The animation always starts from the row's
   * own background (option or plain), so an up or down move flashes from that background to the
   * flash color and back. Equal changes animate from background to background, so nothing visibly
   * changes. Nothing happens if either quote is null.
   */
  private void addAnimation(PortfolioEntry entry, PortfolioEntry prePortfolioEntry, ViewHolder holder) {
    Quote newQuote = entry.getQuote();
    Quote preQuote = prePortfolioEntry.getQuote();
    if (newQuote != null && preQuote != null) {
      if (entry.isOption()) {
        if (newQuote.getChange() > preQuote.getChange()) { // New change > old change
          startColorAnimation(holder.lastPrice,ContextCompat.getColor(portfolioAdapterContext, R.color.portfolio_row_background_option_color), ContextCompat.getColor(portfolioAdapterContext, R.color.watchlist_last_price_flash_up_color));
        } else if (newQuote.getChange() < preQuote.getChange()) { // New change < old change
          startColorAnimation(holder.lastPrice, ContextCompat.getColor(portfolioAdapterContext, R.color.portfolio_row_background_option_color), ContextCompat.getColor(portfolioAdapterContext, R.color.watchlist_last_price_flash_down_color));
        } else { // Unchanged: animate with the background color only, so nothing flashes.
          startColorAnimation(holder.lastPrice,ContextCompat.getColor(portfolioAdapterContext, R.color.portfolio_row_background_option_color), ContextCompat.getColor(portfolioAdapterContext, R.color.portfolio_row_background_option_color));
        }
      } else if (!entry.isOption()) {
        if (newQuote.getChange() > preQuote.getChange()) { // New change > old change
          startColorAnimation(holder.lastPrice,ContextCompat.getColor(portfolioAdapterContext, R.color.portfolio_row_background_color), ContextCompat.getColor(portfolioAdapterContext, R.color.watchlist_last_price_flash_up_color));
        } else if (newQuote.getChange() < preQuote.getChange()) { // New change < old change
          startColorAnimation(holder.lastPrice, ContextCompat.getColor(portfolioAdapterContext, R.color.portfolio_row_background_color), ContextCompat.getColor(portfolioAdapterContext, R.color.watchlist_last_price_flash_down_color));
        } else { // Unchanged: animate with the background color only, so nothing flashes.
          startColorAnimation(holder.lastPrice,ContextCompat.getColor(portfolioAdapterContext, R.color.portfolio_row_background_color), ContextCompat.getColor(portfolioAdapterContext, R.color.portfolio_row_background_color));
        }
      }
    }
  }

  /**
   * A positive value gets the up color and a negative value the down color. Zero falls back to the
   * theme's editTextColor, or 0 if the theme does not define it.
   */
  private void setColor(double value, TextView view) {
    if (view == null || portfolioAdapterContext == null) {
      return;
    }
    if (value > 0) {
      view.setTextColor(ContextCompat.getColor(portfolioAdapterContext, R.color.portfolio_change_up_color));
    } else if (value < 0) {
      view.setTextColor(ContextCompat.getColor(portfolioAdapterContext, R.color.portfolio_change_down_color));
    } else {
      TypedArray attrs = portfolioAdapterContext.getTheme().obtainStyledAttributes(new int[] { android.R.attr.editTextColor });
      view.setTextColor(attrs.getColor(0, 0));
      // TypedArrays come from a shared pool and must be recycled after reading.
      attrs.recycle();
    }
  }

  /**
   * Animates the view's "backgroundColor" property, which ObjectAnimator sets through
   * setBackgroundColor.
   */
  private void startColorAnimation(TextView lastPrice_watchlist, int beginColor, int endColor) {
    if (lastPrice_watchlist == null) {
      return;
    }
    ValueAnimator colorAnim = ObjectAnimator.ofInt(lastPrice_watchlist, "backgroundColor", beginColor, endColor);
    colorAnim.setDuration(700); //disappear in 0.7s
    // ArgbEvaluator blends each color channel on its own. Interpolating the packed int directly
    // would pass through unrelated colors.
    colorAnim.setEvaluator(new ArgbEvaluator());
    // Run once forward, then once in reverse
    colorAnim.setRepeatCount(1);
    // With one repeat in reverse, the flash goes from beginColor to endColor in 700 ms and back in
    // another 700 ms, so it ends on beginColor after 1.4 s.
    colorAnim.setRepeatMode(ValueAnimator.REVERSE);
    colorAnim.start();
  }

}
