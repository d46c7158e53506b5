/*
 * Shows the details of one order, or of one leg of a multi-leg order, taken from the app's current
 * order. It displays quote data (symbol, prices, change, volumes) next to order data (action,
 * quantity, fill type, duration, type, status, limit and stop prices, executed and remaining
 * quantity, dates). onCreate picks the order from the SLIDE_ORDER argument, and onCreateView
 * inflates the layout and fills it through setOrderDetail. While the fragment is resumed, a
 * broadcast receiver refills the same view from the app's current order whenever the platform
 * service announces an order status update.
 */
package com.briretix.mobile.order;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briretix.api.Order;
import com.briretix.api.OrderType;
import com.briretix.api.PutOrCall;
import com.briretix.api.Quote;
import com.briretix.api.QuoteType;
import com.briretix.api.Transaction;
import com.briretix.api.User;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.portfolio.PortfolioOrderDialogFragment;
import com.briretix.mobile.portfolio.PortfolioOrderTransactionItem;
import com.briretix.mobile.quote.QuoteFragment;
import com.briretix.mobile.service.PlatformService;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class OrderItemDialogFragmentSlideDetail extends Fragment {

    /**
     * Sentinel SLIDE_ORDER value meaning the slide shows the main order itself, not one of its
     * legs.
     */
    private static final int NO_SLIDE_ORDER_INDEX = -1;

    /**
     * Resolved once in onCreate and only read by onCreateView; it stays null when arguments, the
     * current order or a valid leg are missing, and then the layout is returned unfilled.
     */
    private Order order;

  /**
   * Re-renders the existing view on ORDER_STATUS_UPDATED. It re-reads the app's current order
   * instead of using the order field, so the field keeps the value from onCreate while the screen
   * shows the newer data.
   */
  private BroadcastReceiver OrderStatusReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {

      Activity activity = getActivity();

      //判断注册页面对象
      if (activity == null) return;

      if (intent == null) {
        return;
      }
      OrbisApp orbisApp = (OrbisApp) activity.getApplication();

      //如果orbis app无法获取，跳出
      if (orbisApp == null) return;

      String action = intent.getAction();
      if (action == null || action.isEmpty()) {
        return;
      }

      // Only the status-update action is handled; any other action falls through and nothing
      // changes.
      switch (action) {
        case PlatformService.ORDER_STATUS_UPDATED:
          View v = OrderItemDialogFragmentSlideDetail.this.getView();
          if (v == null) return;

          Order order = orbisApp.getCurrentOrder();
          // A leg's slide follows its own leg of the updated order.
          int index = getArguments() == null ? NO_SLIDE_ORDER_INDEX : getArguments().getInt(OrdersItemDialogFragment.SLIDE_ORDER);
          // Bundle.getInt returns 0 for a missing key, so arguments without SLIDE_ORDER pick the
          // first leg, not the sentinel. Example: index 1 with two legs shows the second leg;
          // index 2 with two legs gives null and the update is ignored.
          if (order != null && index != NO_SLIDE_ORDER_INDEX) order = index < order.getOrderLegs().size() ? order.getOrderLegs().get(index) : null;
          if (order == null) return;
          OrderItemDialogFragmentSlideDetail.this.setOrderDetail(v, order);
          break;
      }

    }
  };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();

        if (activity == null) return;

        OrbisApp orbisApp = (OrbisApp) activity.getApplication();
        if (orbisApp == null) return;

        Bundle arguments = getArguments();

        if (Objects.isNull(arguments)) {
            return;
        }

        // getInt gives 0 when the key is absent, which selects the first leg rather than the main
        // order.
        Integer slideOrderIndex = arguments.getInt(OrdersItemDialogFragment.SLIDE_ORDER);

        Order mainOrder = orbisApp.getCurrentOrder();
        if (Objects.isNull(mainOrder)) {
            return;
        }

        // Objects.equals compares the boxed index with the autoboxed sentinel by value, so -1
        // selects the main order.
        if (Objects.equals(slideOrderIndex, NO_SLIDE_ORDER_INDEX)) {
            order = mainOrder;
            return;
        }

        List<Order> orders = mainOrder.getOrderLegs();

        // An index outside the legs list, or a null list, leaves order null, so the view stays
        // empty.
        if (!(Objects.isNull(orders)) && slideOrderIndex >= 0 && slideOrderIndex < orders.size()) {
            order = orders.get(slideOrderIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.order_item_dialog_fragment_slide_detail, container, false);

        Activity activity = getActivity();

        if (activity == null) return view;

        if (!Objects.isNull(order)) {
            // The view is filled here only on creation; later changes reach the screen through the
            // status receiver.
            setOrderDetail(view, order);
        }

        return view;
    }

    /**
     * Fills every detail widget of the given view from the order and its quote. Each widget is
     * looked up by id and only written when found, so a layout without some of these views still
     * renders the rest. It is called by onCreateView with the order field and by the status
     * receiver with a freshly read order, and it overwrites the view each time.
     */
    private void setOrderDetail(View view, Order currentOrder) {

        //设置最大最小允许画面呈现
        NumberFormat numberformat0 = DecimalFormat.getInstance();
        // Setting both the minimum and maximum digits pads as well as rounds: numberformat2 shows
        // 3.1 as 3.10, and numberformat0 shows 12.5 as 12 because DecimalFormat rounds half-even
        // by default.
        numberformat0.setMaximumFractionDigits(0);
        numberformat0.setMinimumFractionDigits(0);
        //设置最大最小允许画面呈现
        NumberFormat numberformat2 = DecimalFormat.getInstance();
        numberformat2.setMaximumFractionDigits(2);
        numberformat2.setMinimumFractionDigits(2);
        //设置最大最小允许画面呈现
        NumberFormat numberformat5 = DecimalFormat.getInstance();
        numberformat5.setMaximumFractionDigits(5);
        numberformat5.setMinimumFractionDigits(5);

        Activity activity = getActivity();

        if (activity == null) return;

        OrbisApp orbisApp = (OrbisApp) activity.getApplication();
        if (orbisApp == null) return;

        Quote quote = currentOrder.getQuote();
        // Without a quote nothing is filled, not even the order-only fields such as status or
        // quantity.
        if (quote == null) return;

        Locale defaultLocale = Locale.getDefault();

        //获得默认地区的范式格式
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, defaultLocale);
        // The date-only format serves the option expiry text and the same-day test at the end; the
        // time-only format replaces full timestamps for today.
        DateFormat dateOnlyFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, defaultLocale);
        DateFormat timeOnlyFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM, defaultLocale);

        String companyName = quote.getCompanyName();

        String symbol = quote.getSymbol();
        String underlyingSymbol = quote.getUnderlyingSymbol();

        double lastPrice = quote.getLastPrice();

        double change = quote.getChange();

        double changePercent = quote.getChangePercent();

        long volume = quote.getVolume();

        long bidSize = quote.getBidSize();
        long askSize = quote.getAskSize();

        long average30Volume = quote.getAverageVolume30();

        double bidPrice = quote.getBid();
        double askPrice = quote.getAsk();

        Transaction action = currentOrder.getActualTransaction();

        //订单类型
        OrderType type = currentOrder.getOrderType();
        //订单有效期
        String validity = currentOrder.getValidity();
        //订单目前的状态
        String status = currentOrder.getTranslatedStatus();
        //全数满足，非全数满足
        int aon = currentOrder.getAon();

        //准备交易数量
        double quantity = currentOrder.getQuantity();
        //成交价格
        double executedPrice = currentOrder.getExecPx();
        //执行总量
        double executedQuantity = currentOrder.getExecQty();
        //不足执行分量
        double remainingQuantity = currentOrder.getRemainingQty();

        //限价
        double limitPrice = currentOrder.getLimitPx();
        //止损价
        double stopPrice = currentOrder.getStopPx();

        PutOrCall putOrCall = quote.getPutOrCall();
        double strikePrice = quote.getStrikePrice();

        boolean isOption = quote.isOption();

        TextView symbolTextView = view.findViewById(R.id.order_direct_symbol);

        TextView lastPriceTextView = view.findViewById(R.id.order_direct_slide_last_price);
        TextView changeTextView = view.findViewById(R.id.order_direct_slide_change);
        TextView companyNameTextView = view.findViewById(R.id.order_direct_slide_company_name);

        TextView bidPriceTextView = view.findViewById(R.id.order_direct_slide_bid_price);
        TextView askPriceTextView = view.findViewById(R.id.order_direct_slide_ask_price);

        TextView volumeTextView = view.findViewById(R.id.order_direct_slide_volume);
        TextView average30VolumeTextView = view.findViewById(R.id.order_direct_slide_30_day_volume);

        TextView actionTextView = view.findViewById(R.id.order_direct_slide_action);
        TextView quantityTextView = view.findViewById(R.id.order_direct_slide_quantity);
        TextView fillTypeTextView = view.findViewById(R.id.order_direct_slide_fill_type);
        TextView durationTextView = view.findViewById(R.id.order_direct_slide_duration);
        TextView typeTextView = view.findViewById(R.id.order_direct_slide_type);
        TextView statusTextView = view.findViewById(R.id.order_direct_slide_status);

        LinearLayout limitAndStopTableLinearLayout = view.findViewById(R.id.order_direct_slide_limit_and_stop_table);
        TextView limitPriceTextView = view.findViewById(R.id.order_direct_slide_limit_price);
        TextView stopPriceTextView = view.findViewById(R.id.order_direct_slide_stop_price);
        TextView limitPriceTextViewCaption = view.findViewById(R.id.order_direct_slide_limit_price_text);
        TextView stopPriceTextViewCaption = view.findViewById(R.id.order_direct_slide_stop_price_text);

        LinearLayout executedTableLinearLayout = view.findViewById(R.id.order_direct_slide_executed_quantity_box);
        LinearLayout remainingTableLinearLayout = view.findViewById(R.id.order_direct_slide_remaining_quantity_box);

        TextView executedQuantityTextView = view.findViewById(R.id.order_direct_slide_executed_quantity);
        TextView executedDateTextView = view.findViewById(R.id.order_direct_slide_executed_date);
        TextView remainingQuantityTextView = view.findViewById(R.id.order_direct_slide_remaining_quantity);
        TextView enteredDateTextView = view.findViewById(R.id.order_direct_slide_entered_date);

        if (!(Objects.isNull(symbolTextView))) {

            // Each call sets a new listener, replacing the previous one, so a tap always opens the
            // quote from the latest render.
            symbolTextView.setOnClickListener(selectedView -> {

                Activity curActivity = getActivity();

                //判断注册页面对象
                if (curActivity == null) return;

                OrbisApp curOrbisApp = (OrbisApp) curActivity.getApplication();

                //如果orbis app无法获取，跳出
                if (curOrbisApp == null) return;

                Fragment quoteFragment = new QuoteFragment();

                ((AppCompatActivity) curActivity).getSupportFragmentManager().executePendingTransactions();
                if (((AppCompatActivity) curActivity).getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof QuoteFragment) {
                    return;
                }

                FragmentTransaction fragmentTransaction = ((AppCompatActivity) curActivity).getSupportFragmentManager().beginTransaction();
                PortfolioOrderTransactionItem portfolioOrderItem = new PortfolioOrderTransactionItem();

                Bundle portfolioBundleData = new Bundle();

                // The quote is passed inside a serialized PortfolioOrderTransactionItem under the
                // portfolio redirect key, the argument QuoteFragment is given here.
                portfolioOrderItem.setQuote(quote);
                portfolioOrderItem.setOption(quote.isOption());

                portfolioBundleData.putSerializable(PortfolioOrderDialogFragment.Portfolio_Order_Redirect_Item, portfolioOrderItem);
                quoteFragment.setArguments(portfolioBundleData);

                // Added to the back stack so the back button returns from the quote screen to this
                // order.
                fragmentTransaction.replace(R.id.main_content, quoteFragment).addToBackStack(null).commit();
                NavigationView viewComponent = curActivity.findViewById(R.id.platform_nav_view);
                // Keeps the navigation drawer's checked item in step with the research screen just
                // shown.
                viewComponent.setCheckedItem(R.id.platform_nav_research_tag);
            });

            // Options show the underlying's symbol here; the option's own terms go into the
            // company-name line.
            if (isOption) {
                symbolTextView.setText(underlyingSymbol);
            } else {
                symbolTextView.setText(symbol);
            }

        }

        if (!(Objects.isNull(companyNameTextView))) {
            if (isOption) {

                // The put or call label, the strike with two decimals and the expiry date (empty
                // when null) fill one formatted string in place of the company name.
                switch (putOrCall) {
                    case Call:
                        companyNameTextView.setText(getString(R.string.orderDirectOptionInformation, getString(R.string.call), numberformat2.format(strikePrice), !Objects.isNull(quote.getExpirationDate()) ? dateOnlyFormat.format(quote.getExpirationDate()) : ""));
                        break;
                    case Put:
                        companyNameTextView.setText(getString(R.string.orderDirectOptionInformation, getString(R.string.put), numberformat2.format(strikePrice), !Objects.isNull(quote.getExpirationDate()) ? dateOnlyFormat.format(quote.getExpirationDate()) : ""));
                        break;
                }

            } else {
                companyNameTextView.setText(companyName);
            }
        }

        if (!(Objects.isNull(lastPriceTextView)) && !(Objects.isNull(changeTextView))) {
            //string 取道最多2个小数位
            lastPriceTextView.setText(numberformat2.format(lastPrice));

            //变化值，先输出值，再输出百分比
            changeTextView.setText(getString(R.string.orderChange, numberformat2.format(change), numberformat2.format(changePercent)));

            // A change of exactly zero counts as a rise, so unchanged quotes get the rise colour.
            if (changePercent >= 0) {
                //涨跌幅不为负时标注为上涨颜色，否则为下跌颜色
                lastPriceTextView.setTextColor(ContextCompat.getColor(activity, R.color.riseText));
                changeTextView.setTextColor(ContextCompat.getColor(activity, R.color.riseText));

            } else {
                lastPriceTextView.setTextColor(ContextCompat.getColor(activity, R.color.failText));
                changeTextView.setTextColor(ContextCompat.getColor(activity, R.color.failText));
            }
        }

        if (!(Objects.isNull(bidPriceTextView))) {
            bidPriceTextView.setText(getString(R.string.orderBidPrice, numberformat2.format(bidPrice), numberformat0.format(bidSize)));
        }

        if (!(Objects.isNull(askPriceTextView))) {
            askPriceTextView.setText(getString(R.string.orderAskPrice, numberformat2.format(askPrice), numberformat0.format(askSize)));
        }

        if (!(Objects.isNull(volumeTextView))) {

            // Above 99,999 the volume is shown in millions, above 999 in thousands, otherwise as a
            // whole number. Example: 250,000 gives 0.25 with the M format, 5,000 gives 5.00 with
            // the K format, and 999 stays 999.
            if (volume > 99999) {
                volumeTextView.setText(getString(R.string.orderVolumeM, numberformat2.format((double) volume / (double) 1000000)));
            } else if (volume > 999) {
                volumeTextView.setText(getString(R.string.orderVolumeK, numberformat2.format((double) volume / (double) 1000)));
            } else {
                volumeTextView.setText(numberformat0.format(volume));
            }

        }

        if (!(Objects.isNull(average30VolumeTextView))) {
            // Same scaling as the daily volume, applied to the 30-day average.
            if (average30Volume > 99999) {
                average30VolumeTextView.setText(getString(R.string.orderVolumeM, numberformat2.format((double) average30Volume / (double) 1000000)));
            } else if (average30Volume > 999) {
                average30VolumeTextView.setText(getString(R.string.orderVolumeK, numberformat2.format((double) average30Volume / (double) 1000)));
            } else {
                average30VolumeTextView.setText(numberformat0.format(average30Volume));
            }

        }

        if (!(Objects.isNull(actionTextView))) {

            // Buying actions get the open colour and selling actions the close colour; an unknown
            // action shows its enum name and keeps whatever colour the view already had.
            switch (action) {
                case BUY:
                    actionTextView.setText(getString(R.string.orderDirectAction, getString(R.string.buy)));
                    actionTextView.setTextColor(ContextCompat.getColor(activity, R.color.open_pirce));
                    break;
                case SELL:
                    actionTextView.setText(getString(R.string.orderDirectAction, getString(R.string.sell)));
                    actionTextView.setTextColor(ContextCompat.getColor(activity, R.color.close_pirce));
                    break;
                case SHORT_SELL:
                    actionTextView.setText(getString(R.string.orderDirectAction, getString(R.string.short_sell)));
                    actionTextView.setTextColor(ContextCompat.getColor(activity, R.color.close_pirce));
                    break;
                case BUY_TO_COVER:
                    actionTextView.setText(getString(R.string.orderDirectAction, getString(R.string.buy_to_cover)));
                    actionTextView.setTextColor(ContextCompat.getColor(activity, R.color.open_pirce));
                    break;
                case BUY_TO_OPEN:
                    actionTextView.setText(getString(R.string.orderDirectAction, getString(R.string.buyToOpen)));
                    actionTextView.setTextColor(ContextCompat.getColor(activity, R.color.open_pirce));
                    break;
                case BUY_TO_CLOSE:
                    actionTextView.setText(getString(R.string.orderDirectAction, getString(R.string.buyToClose)));
                    actionTextView.setTextColor(ContextCompat.getColor(activity, R.color.open_pirce));
                    break;
                case SELL_TO_OPEN:
                    actionTextView.setText(getString(R.string.orderDirectAction, getString(R.string.sellToOpen)));
                    actionTextView.setTextColor(ContextCompat.getColor(activity, R.color.close_pirce));
                    break;
                case SELL_TO_CLOSE:
                    actionTextView.setText(getString(R.string.orderDirectAction, getString(R.string.sellToClose)));
                    actionTextView.setTextColor(ContextCompat.getColor(activity, R.color.close_pirce));
                    break;
                default:
                    actionTextView.setText(action.name());
            }

        }

        if (!(Objects.isNull(quantityTextView))) {

            // Casting to long drops the fraction, so a mismatch means a fractional quantity: 100.0
            // prints as 100, while 0.5 prints as 0.50000 with five fixed decimals.
            quantityTextView.setText((double) quantity != (long) quantity ?
                    numberformat5.format(quantity) : numberformat0.format(quantity));

        }

        if (!(Objects.isNull(fillTypeTextView))) {

            // Only the value 1 means all-or-none; every other value, including 0, shows the
            // any-fill text.
            if (aon == 1) {
                fillTypeTextView.setText(getString(R.string.aon));
            } else {
                fillTypeTextView.setText(getString(R.string.any));

            }

        }

        if (!(Objects.isNull(durationTextView))) {
            durationTextView.setText(validity);

        }

        if (!(Objects.isNull(typeTextView))) {

            switch (type) {
                case MARKET:
                    typeTextView.setText(getString(R.string.MARKET));
                    break;
                case LIMIT:
                    typeTextView.setText(getString(R.string.LIMIT));
                    break;
                case STOP:
                    typeTextView.setText(getString(R.string.STOP));
                    break;
                case STOP_LIMIT:
                    typeTextView.setText(getString(R.string.STOP_LIMIT));
                    break;
                default:
                    // Types without a dedicated resource show the type's name field as it is.
                    typeTextView.setText(type.name);
            }

        }

        if (!(Objects.isNull(statusTextView))) {

            //再次划分状态信息
            switch (status) {

                // Known one-letter status codes map to string resources; any other status text is
                // shown unchanged.
                case "A":
                    statusTextView.setText(getString(R.string.orderStatusA));
                    break;
                case "B":
                    statusTextView.setText(getString(R.string.orderStatusB));
                    break;
                case "C":
                    statusTextView.setText(getString(R.string.orderStatusC));
                    break;
                case "E":
                    statusTextView.setText(getString(R.string.orderStatusE));
                    break;
                case "G":
                    statusTextView.setText(getString(R.string.orderStatusG));
                    break;
                case "P":
                    statusTextView.setText(getString(R.string.orderStatusP));
                    break;
                case "R":
                    statusTextView.setText(getString(R.string.orderStatusR));
                    break;
                case "W":
                    statusTextView.setText(getString(R.string.orderStatusW));
                    break;
                default:
                    statusTextView.setText(status);
            }
        }

        if (!(Objects.isNull(limitAndStopTableLinearLayout)) &&
                !(Objects.isNull(limitPriceTextView)) &&
                !(Objects.isNull(stopPriceTextView)) &&
                !(Objects.isNull(limitPriceTextViewCaption)) &&
                !(Objects.isNull(stopPriceTextViewCaption))) {
            // Both prices are always written; the switch below only decides which of them are
            // visible.
            limitPriceTextView.setText(numberformat2.format(limitPrice));
            stopPriceTextView.setText(numberformat2.format(stopPrice));

            limitPriceTextView.setText(numberformat2.format(limitPrice));
            stopPriceTextView.setText(numberformat2.format(stopPrice));

            // INVISIBLE hides a price but keeps its space, so the other column stays in place; for
            // market and any other type the whole table is removed with GONE.
            switch (type) {
                case LIMIT:
                    limitAndStopTableLinearLayout.setVisibility(View.VISIBLE);
                    limitPriceTextView.setVisibility(View.VISIBLE);
                    limitPriceTextViewCaption.setVisibility(View.VISIBLE);
                    stopPriceTextView.setVisibility(View.INVISIBLE);
                    stopPriceTextViewCaption.setVisibility(View.INVISIBLE);
                    break;
                case STOP:
                    limitAndStopTableLinearLayout.setVisibility(View.VISIBLE);
                    limitPriceTextView.setVisibility(View.INVISIBLE);
                    limitPriceTextViewCaption.setVisibility(View.INVISIBLE);
                    stopPriceTextView.setVisibility(View.VISIBLE);
                    stopPriceTextViewCaption.setVisibility(View.VISIBLE);
                    break;
                case STOP_LIMIT:
                    limitAndStopTableLinearLayout.setVisibility(View.VISIBLE);
                    limitPriceTextView.setVisibility(View.VISIBLE);
                    limitPriceTextViewCaption.setVisibility(View.VISIBLE);
                    stopPriceTextView.setVisibility(View.VISIBLE);
                    stopPriceTextViewCaption.setVisibility(View.VISIBLE);
                    break;
                default:
                    limitAndStopTableLinearLayout.setVisibility(View.GONE);
                    break;
            }

        }

        if (!(Objects.isNull(executedTableLinearLayout))) {
            // Only an exact zero hides the executed box, so a tiny fractional fill still shows it.
            executedTableLinearLayout.setVisibility(executedQuantity == 0 ? View.GONE : View.VISIBLE);
        }

        if (!(Objects.isNull(remainingTableLinearLayout))) {
            remainingTableLinearLayout.setVisibility(remainingQuantity == 0 ? View.GONE : View.VISIBLE);
        }

        if (!(Objects.isNull(executedQuantityTextView))) {
            // The executed quantity, formatted as whole or five-decimal like the ordered quantity,
            // and the execution price go into one string.
            executedQuantityTextView.setText(getString(R.string.order_item_dialog_execute_price_and_quantity,
                    ((double) executedQuantity != (long) executedQuantity ? numberformat5.format(executedQuantity) : numberformat0.format(executedQuantity)),
                    numberformat2.format(executedPrice)));
        }

        if (!(Objects.isNull(remainingQuantityTextView))) {
            remainingQuantityTextView.setText((remainingQuantity != (long) remainingQuantity ?
                    numberformat5.format(remainingQuantity) : numberformat0.format(remainingQuantity)));
        }

        if (!(Objects.isNull(enteredDateTextView))) {

            // A full date-time is written first; the same-day step at the end may shorten it to a
            // time.
            String enterDateStr = !Objects.isNull(currentOrder.getCreateDate()) ? dateFormat.format(currentOrder.getCreateDate()) : "";
            enteredDateTextView.setText(enterDateStr);
        }

        if (!(Objects.isNull(executedDateTextView))) {

            String executeDateStr = !Objects.isNull(currentOrder.getExecutedDate()) ? dateFormat.format(currentOrder.getExecutedDate()) : "";
            executedDateTextView.setText(executeDateStr);
        }

        User user = orbisApp.getCurrentUser();

        // This runs after the bid and ask were filled, so users on delayed quotes see the
        // placeholder instead of the prices; moving it earlier would let the prices overwrite it.
        if (!(Objects.isNull(user.getQuoteType())) && user.getQuoteType() == QuoteType.DELAYED && !(Objects.isNull(bidPriceTextView)) && !(Objects.isNull(askPriceTextView))) {

            bidPriceTextView.setText("---");
            askPriceTextView.setText("---");

        }

        // Calendar.getInstance holds the current moment, used below as today.
        Calendar calendar = Calendar.getInstance(defaultLocale);
        Date createDate = currentOrder.getCreateDate();
        Date executedDate = currentOrder.getExecutedDate();

        // Dates falling on today are shown as time only
        if (!(Objects.isNull(createDate)) && !(Objects.isNull(executedDate)) && !(Objects.isNull(calendar))) {

            if (!(Objects.isNull(enteredDateTextView))) {
                // Days are compared through their formatted medium date strings, so today matches
                // the local calendar day, not a 24-hour window.
                boolean same = dateOnlyFormat.format(calendar.getTime()).equals(dateOnlyFormat.format(createDate));

                if (same) {
                    enteredDateTextView.setText(timeOnlyFormat.format(createDate));
                }
            }

            if (!(Objects.isNull(executedDateTextView))) {
                boolean same = dateOnlyFormat.format(calendar.getTime()).equals(dateOnlyFormat.format(executedDate));
                if (same) {
                    executedDateTextView.setText(timeOnlyFormat.format(executedDate));
                }
            }
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

  @Override
  public void onResume() {
    super.onResume();

    Activity activity = getActivity();

    if (activity == null) return;

    // Registered on every resume; onPause is where it is unregistered.
    activity.registerReceiver(OrderStatusReceiver, new IntentFilter(PlatformService.ORDER_STATUS_UPDATED));
  }

  @Override
  public void onPause() {
    super.onPause();

    // Any exception from unregistering, such as for a receiver that is not registered, is caught
    // and ignored so onPause always completes.
    try {

      Activity activity = getActivity();

      if (activity == null) return;

      activity.unregisterReceiver(OrderStatusReceiver);

    } catch (Throwable e) {

    }

  }
}
