/*
 * Binds OrderItem entries into list rows that show an order's summary and up to four legs. getView
 * inflates or reuses a row, caches its views in an OrderListViewHolder stored as the row's tag,
 * and hands the item to setOrders. setOrders first fills the leg slots through setOrderLegs and
 * setOrderLegsDetail, then sets slot visibility from the leg count. It then writes the summary
 * fields, overriding action and quantity for multi-leg orders. The two number formats are fixed in
 * the constructor and shared by all rows. The date format is rebuilt in each getView and read by
 * setOrderLegsDetail, so legs may only be bound after getView has set it.
 */
package com.briretix.mobile.order;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.briretix.api.Order;
import com.briretix.api.Quote;
import com.briretix.mobile.R;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class OrdersItemAdapter extends ArrayAdapter<OrderItem> {
	/**
	 * Money format: exactly two decimals once the constructor runs, with the default locale's
	 * grouping, so 1234.5 becomes "1,234.50" in an English locale.
	 */
	private NumberFormat df2 = DecimalFormat.getNumberInstance();
	/**
	 * Quantity format with no decimals; DecimalFormat rounds half-even, so 2.5 shows as "2" and
	 * 3.5 as "4".
	 */
	private NumberFormat df0 = DecimalFormat.getIntegerInstance();
	/**
	 * Set by getView before each bind and read only in setOrderLegsDetail; it is null until the
	 * first getView call.
	 */
	private DateFormat dateFormat;

	/**
	 * The resource id only reaches ArrayAdapter; getView below inflates R.layout.order_row itself.
	 */
	OrdersItemAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);

		df0.setMinimumFractionDigits(0);
		df0.setMaximumFractionDigits(0);
		// Pinning both the minimum and the maximum fixes the digit count, so 5 prints as "5.00"
		// instead of the default "5".
		df2.setMinimumFractionDigits(2);
		df2.setMaximumFractionDigits(2);
	}

	/**
	 * Returns a filled row view for the position, inflating a new row only when no row is offered
	 * for reuse.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rebuilt on every call so that the medium date style follows the current default locale.
		dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM,
				Locale.getDefault());

		// This fresh holder is kept only for a newly inflated row; a reused row replaces it with
		// the holder from its tag.
		OrderListViewHolder holder = new OrderListViewHolder();
		if (convertView == null) {
			// With attachToRoot false, parent supplies the layout params, but the row is not added
			// to parent here; the list adds it itself.
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.order_row, parent, false);
			holder.setOrderDetailRow((LinearLayout) convertView
					.findViewById(R.id.order_detail_row));
			holder.setOrderRef((TextView) convertView
					.findViewById(R.id.order_orderRef));
			holder.setOrderProfitLoss((TextView) convertView
					.findViewById(R.id.order_profitLoss));
			holder.setOrderSymbol((TextView) convertView
					.findViewById(R.id.order_symbol));
			holder.setOrderQuantity((TextView) convertView
					.findViewById(R.id.order_quantity));
			holder.setOrderAction((TextView) convertView
					.findViewById(R.id.order_action));
			holder.setOrderType((TextView) convertView
					.findViewById(R.id.order_type));
			holder.setOrderLastPrice((TextView) convertView
					.findViewById(R.id.order_price));
			holder.setOrderStatus((TextView) convertView
					.findViewById(R.id.order_status));
			holder.setFirstOrderDetailTableRow((TableRow) convertView
					.findViewById(R.id.first_order_detail_table_row));
			holder.setSecondOrderDetailTableRow((TableRow) convertView
					.findViewById(R.id.second_order_detail_table_row));
			holder.setThirdOrderDetailTableRow((TableRow) convertView
					.findViewById(R.id.third_order_detail_table_row));
			holder.setForthOrderDetailTableRow((TableRow) convertView
					.findViewById(R.id.forth_order_detail_table_row));

			holder.setFirstOrderQuantity((TextView) convertView
					.findViewById(R.id.first_order_quantity));
			holder.setFirstOrderAction((TextView) convertView
					.findViewById(R.id.first_order_action));
			holder.setFirstOrderInformation((TextView) convertView
					.findViewById(R.id.first_order_information));

			holder.setSecondOrderQuantity((TextView) convertView
					.findViewById(R.id.second_order_quantity));
			holder.setSecondOrderAction((TextView) convertView
					.findViewById(R.id.second_order_action));
			holder.setSecondOrderInformation((TextView) convertView
					.findViewById(R.id.second_order_information));

			holder.setThirdOrderQuantity((TextView) convertView
					.findViewById(R.id.third_order_quantity));
			holder.setThirdOrderAction((TextView) convertView
					.findViewById(R.id.third_order_action));
			holder.setThirdOrderInformation((TextView) convertView
					.findViewById(R.id.third_order_information));

			holder.setForthOrderQuantity((TextView) convertView
					.findViewById(R.id.forth_order_quantity));
			holder.setForthOrderAction((TextView) convertView
					.findViewById(R.id.forth_order_action));
			holder.setForthOrderInformation((TextView) convertView
					.findViewById(R.id.forth_order_information));

			// The tag is what lets the else branch recover these lookups when the row comes back
			// for reuse.
			convertView.setTag(holder);
		} else {
			// A view that carries no holder tag yields null here, and the check below then skips
			// binding.
			holder = (OrderListViewHolder) convertView.getTag();
		}
		OrderItem order = getItem(position);
		// A null item leaves the row as it was, including any text from its previous use.
		if (order != null && holder != null) {
			setOrders(order, holder);
		}
		return convertView;
	}

	/**
	 * Writes one order into the holder's views. Every view reference may be null, and each is
	 * checked before use.
	 */
	private void setOrders(OrderItem order, OrderListViewHolder holder) {
		Context context = this.getContext();
		Order o = order.getOrder();
		if (o != null && holder != null) {
			// Copied into a new list, so the leg loop works on its own list rather than the
			// order's collection.
			List<Order> childOrders = new ArrayList<>(order.getOrder()
					.getOrderLegs());

			List<TextView> actions = new ArrayList<>();
			List<TextView> quantities = new ArrayList<>();
			List<TextView> informations = new ArrayList<>();

			// The three lists must keep the same slot order, so that index i of each list belongs
			// to the same leg slot.
			quantities.add(holder.getFirstOrderQuantity());
			quantities.add(holder.getSecondOrderQuantity());
			quantities.add(holder.getThirdOrderQuantity());
			quantities.add(holder.getForthOrderQuantity());

			actions.add(holder.getFirstOrderAction());
			actions.add(holder.getSecondOrderAction());
			actions.add(holder.getThirdOrderAction());
			actions.add(holder.getForthOrderAction());

			informations.add(holder.getFirstOrderInformation());
			informations.add(holder.getSecondOrderInformation());
			informations.add(holder.getThirdOrderInformation());
			informations.add(holder.getForthOrderInformation());

			TableRow firstOrderDetailTableRow = holder
					.getFirstOrderDetailTableRow();
			TableRow secondOrderDetailTableRow = holder
					.getSecondOrderDetailTableRow();
			TableRow thirdOrderDetailTableRow = holder
					.getThirdOrderDetailTableRow();
			TableRow forthOrderDetailTableRow = holder
					.getForthOrderDetailTableRow();

			// Legs are filled before visibility is decided, so a slot that is then hidden may
			// still receive text.
			this.setOrderLegs(childOrders, quantities, actions, informations);

			if (firstOrderDetailTableRow != null
					&& secondOrderDetailTableRow != null
					&& thirdOrderDetailTableRow != null
					&& forthOrderDetailTableRow != null) {
				// Visibility follows getNoLegs, not the size of the leg list. A count of 0 or 1
				// hides every slot, 3 shows the first three, and any count outside 0 to 4 leaves
				// visibility as the reused row had it.
				int noLegs = o.getNoLegs();
				switch (noLegs) {
				case 0:
					firstOrderDetailTableRow.setVisibility(View.GONE);
					secondOrderDetailTableRow.setVisibility(View.GONE);
					thirdOrderDetailTableRow.setVisibility(View.GONE);
					forthOrderDetailTableRow.setVisibility(View.GONE);
					break;
				case 1:
					firstOrderDetailTableRow.setVisibility(View.GONE);
					secondOrderDetailTableRow.setVisibility(View.GONE);
					thirdOrderDetailTableRow.setVisibility(View.GONE);
					forthOrderDetailTableRow.setVisibility(View.GONE);
					break;
				case 2:
					firstOrderDetailTableRow.setVisibility(View.VISIBLE);
					secondOrderDetailTableRow.setVisibility(View.VISIBLE);
					thirdOrderDetailTableRow.setVisibility(View.GONE);
					forthOrderDetailTableRow.setVisibility(View.GONE);
					break;
				case 3:
					firstOrderDetailTableRow.setVisibility(View.VISIBLE);
					secondOrderDetailTableRow.setVisibility(View.VISIBLE);
					thirdOrderDetailTableRow.setVisibility(View.VISIBLE);
					forthOrderDetailTableRow.setVisibility(View.GONE);
					break;
				case 4:
					firstOrderDetailTableRow.setVisibility(View.VISIBLE);
					secondOrderDetailTableRow.setVisibility(View.VISIBLE);
					thirdOrderDetailTableRow.setVisibility(View.VISIBLE);
					forthOrderDetailTableRow.setVisibility(View.VISIBLE);
					break;
				}
			}
			TextView orderRef = holder.getOrderRef();
			TextView orderStatus = holder.getOrderStatus();
			TextView orderSymbol = holder.getOrderSymbol();
			TextView orderQuantity = holder.getOrderQuantity();
			TextView orderLastPrice = holder.getOrderLastPrice();
			TextView orderAction = holder.getOrderAction();
			LinearLayout orderDetailRow = holder.getOrderDetailRow();
			TextView type = holder.getOrderType();

			double profitLoss;
			if (orderRef != null) {
				orderRef.setText(o.getOurRef());
			}
			// A zero profit/loss shows no text, also in a reused row. A positive value uses the
			// rise colour and a negative one the fail colour; for example, -12.3 shows "-12.30".
			if (holder.getOrderProfitLoss() != null) {
				holder.getOrderProfitLoss().setText("");
			}
			if (o.getProfitLoss() != 0) {
				profitLoss = o.getProfitLoss();
				TextView orderProfitLoss = holder.getOrderProfitLoss();
				if (orderProfitLoss != null) {
					orderProfitLoss.setText(df2.format(profitLoss));
					if (profitLoss > 0) {
						orderProfitLoss.setTextColor(ContextCompat.getColor(
								context, R.color.market_text_rise));
					} else {
						orderProfitLoss.setTextColor(ContextCompat.getColor(
								context, R.color.market_text_fail));
					}
				}
			}
			if (orderStatus != null) {
				orderStatus.setText(o.getTranslatedStatus());
			}
			if (orderSymbol != null) {
				// For an option the row shows the underlying's symbol rather than the option's own
				// symbol; with no quote, the symbol text is left unchanged.
				Quote q = o.getQuote();
				if (q != null) {
					if (q.isOption()) {
						orderSymbol.setText(q.getUnderlyingSymbol());
					} else {
						orderSymbol.setText(q.getSymbol());
					}
				}
			}
			if (orderQuantity != null) {
				orderQuantity.setText(df0.format(o.getQuantity()));
			}
			if (orderLastPrice != null) {
				// Only a translated status equal to "E" shows the execution price; every other
				// status shows the expected price. Both are shown with two decimals.
				if (o.getTranslatedStatus().equals("E")) {
					orderLastPrice.setText(df2.format(o.getExecPx()));
				} else {
					orderLastPrice.setText(df2.format(o.getExpectedPx()));
				}
			}
			if (orderAction != null) {
				// Buy-side transactions use the open colour and sell-side ones the close colour.
				// An unlisted transaction shows its enum name and keeps whatever colour the row
				// already had.
				switch (o.getActualTransaction()) {
				case BUY:
					orderAction.setText(context.getString(R.string.buy));
					orderAction.setTextColor(ContextCompat.getColor(context, R.color.open_pirce));
					break;
				case SELL:
					orderAction.setText(context.getString(R.string.sell));
					orderAction.setTextColor(ContextCompat.getColor(context, R.color.close_pirce));
					break;
				case SHORT_SELL:
					orderAction.setText(context.getString(R.string.short_sell));
					orderAction.setTextColor(ContextCompat.getColor(context, R.color.close_pirce));
					break;
				case BUY_TO_COVER:
					orderAction.setText(context.getString(R.string.buy_to_cover));
					orderAction.setTextColor(ContextCompat.getColor(context, R.color.open_pirce));
					break;
				case BUY_TO_OPEN:
					orderAction.setText(context.getString(R.string.buyToOpen));
					orderAction.setTextColor(ContextCompat.getColor(context, R.color.open_pirce));
					break;
				case BUY_TO_CLOSE:
					orderAction.setText(context.getString(R.string.buyToClose));
					orderAction.setTextColor(ContextCompat.getColor(context, R.color.open_pirce));
					break;
				case SELL_TO_OPEN:
					orderAction.setText(context.getString(R.string.sellToOpen));
					orderAction.setTextColor(ContextCompat.getColor(context, R.color.close_pirce));
					break;
				case SELL_TO_CLOSE:
					orderAction.setText(context.getString(R.string.sellToClose));
					orderAction.setTextColor(ContextCompat.getColor(context, R.color.close_pirce));
					break;
				default:
					orderAction.setText(o.getActualTransaction().name());
					break;
				}
			}

			// Runs after the action switch, so for more than one leg it blanks the action and
			// quantity just set, leaving those details to the leg slots, and tints the container.
			// If any of the three views is missing, no colour is applied.
			if (orderAction != null && orderQuantity != null
					&& orderDetailRow != null) {
				if (o.getNoLegs() > 1) {
					orderAction.setText("");
					orderQuantity.setText("");
					orderDetailRow.setBackgroundColor(ContextCompat.getColor(
							context, R.color.order_detail_background_color));
				} else {
					orderDetailRow.setBackgroundColor(ContextCompat.getColor(
							context, R.color.order_row_background_color));
				}
			}
			// A null order type leaves the previous text in place; an unlisted type falls back to
			// the enum's name field.
			if (type != null && o.getOrderType() != null) {
				switch (o.getOrderType()) {
				case MARKET:
					type.setText(context.getString(R.string.MARKET));
					break;
				case LIMIT:
					type.setText(context.getString(R.string.LIMIT));
					break;
				case STOP:
					type.setText(context.getString(R.string.STOP));
					break;
				case STOP_LIMIT:
					type.setText(context.getString(R.string.STOP_LIMIT));
					break;
				default:
					type.setText(o.getOrderType().name);
					break;
				}
			}
		}
	}

	/**
	 * Maps leg i to slot i of each list, so the leg list must hold at most four entries. A null
	 * leg is skipped, and its slot keeps its old text.
	 */
	private void setOrderLegs(List<Order> childOrders,
			List<TextView> quantities, List<TextView> actions,
			List<TextView> informations) {
		for (int index = 0; index < childOrders.size(); index++) {
			Order childOrder = childOrders.get(index);
			if (childOrder != null) {
				this.setOrderLegsDetail(childOrder, quantities.get(index),
						actions.get(index), informations.get(index));
			}
		}

	}

	/**
	 * Fills one slot: the quantity with no decimals, then the option details, then the transaction
	 * label and colour, each only if its view exists.
	 */
	private void setOrderLegsDetail(Order childOrder, TextView quantity,
			TextView action, TextView information) {
		Context context = this.getContext();
		if (quantity != null) {
			quantity.setText(df0.format(childOrder.getQuantity()));
		}

		if (information != null) {

			// Only option quotes get information text. For a non-option leg, or a put/call value
			// other than Call or Put, the view is left unchanged.
			Quote quote = childOrder.getQuote();
			if (quote != null) {
				if (quote.isOption()) {
					switch (quote.getPutOrCall()) {
					case Call:
						// The orderLegInformation resource takes three arguments: the call or put
						// label, the strike with two decimals, and the expiry in medium date
						// style, or an empty string when no expiry is set.
						information.setText(context.getString(
								R.string.orderLegInformation,
								context.getString(R.string.call),
								df2.format(quote.getStrikePrice()),
								quote.getExpirationDate() != null ? dateFormat
										.format(quote.getExpirationDate())
										: ""));
						break;
					case Put:
						information.setText(context.getString(
								R.string.orderLegInformation,
								context.getString(R.string.put),
								df2.format(quote.getStrikePrice()),
								quote.getExpirationDate() != null ? dateFormat
										.format(quote.getExpirationDate())
										: ""));
						break;
					}
				}
			}
		}

		if (action != null) {
			// Same label and colour mapping as the summary action in setOrders; keep the two
			// switches in step when adding a transaction.
			switch (childOrder.getActualTransaction()) {
			case BUY:
				action.setText(context.getString(R.string.buy));
				action.setTextColor(ContextCompat.getColor(context, R.color.open_pirce));
				break;
			case SELL:
				action.setText(context.getString(R.string.sell));
				action.setTextColor(ContextCompat.getColor(context, R.color.close_pirce));
				break;
			case SHORT_SELL:
				action.setText(context.getString(R.string.short_sell));
				action.setTextColor(ContextCompat.getColor(context, R.color.close_pirce));
				break;
			case BUY_TO_COVER:
				action.setText(context.getString(R.string.buy_to_cover));
				action.setTextColor(ContextCompat.getColor(context, R.color.open_pirce));
				break;
			case BUY_TO_OPEN:
				action.setText(context.getString(R.string.buyToOpen));
				action.setTextColor(ContextCompat.getColor(context, R.color.open_pirce));
				break;
			case BUY_TO_CLOSE:
				action.setText(context.getString(R.string.buyToClose));
				action.setTextColor(ContextCompat.getColor(context, R.color.open_pirce));
				break;
			case SELL_TO_OPEN:
				action.setText(context.getString(R.string.sellToOpen));
				action.setTextColor(ContextCompat.getColor(context, R.color.close_pirce));
				break;
			case SELL_TO_CLOSE:
				action.setText(context.getString(R.string.sellToClose));
				action.setTextColor(ContextCompat.getColor(context, R.color.close_pirce));
				break;
			default:
				action.setText(childOrder.getActualTransaction().name());
				break;
			}
		}
	}

}
