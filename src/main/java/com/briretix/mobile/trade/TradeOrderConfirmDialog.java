/*
 * Shows a confirmation screen for an equity order taken from the fragment arguments, filling a
 * layout with quote data and order details. Quote data covers symbol, prices, change, bid and ask
 * sizes and regions; order details cover action, quantity, type, expected price, duration and fill
 * type. A caller gets the shared instance from getInstance, puts the order in the arguments under
 * EQUITY_ORDER_OBJECT, optionally calls setBaseFragment, then calls show. onCreateView reads the
 * order and hands it to setConfirmOrder, which also wires the two buttons. Pressing place-order
 * shows a non-cancelable spinner, starts a PlaceOrder task with the base fragment, order, account
 * id and spinner, then dismisses the dialog.
 */
package com.briretix.mobile.trade;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.briretix.api.EquityOrder;
import com.briretix.api.Quote;
import com.briretix.api.QuoteType;
import com.briretix.api.RegionalMarketCode;
import com.briretix.api.User;
import com.briretix.api.UserAccount;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.tasks.PlaceOrder;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class TradeOrderConfirmDialog extends DialogFragment {
    /**
     * Eagerly created shared instance; getInstance returns it until onDestroyView sets it back to
     * null.
     */
    private static TradeOrderConfirmDialog instance = new TradeOrderConfirmDialog();
    /**
     * The key is prefixed with the class's toString(), so it reads "class com.briretix...".
     */
    public static final String EQUITY_ORDER_OBJECT = String.valueOf( TradeOrderConfirmDialog.class ) + ".EQUITY_ORDER_OBJECT";
    /**
     * Fragment handed to PlaceOrder; it stays null unless setBaseFragment is called before the
     * place-order button is pressed.
     */
    private Fragment baseFragment;
    /**
     * A new spinner is created on each order placement and passed to the PlaceOrder task.
     */
    private ProgressDialog progress;

    /**
     * Three separate default-locale formats, set to 0, 2 and 4 fraction digits in setConfirmOrder;
     * keeping them apart stops one setting from overwriting another.
     */
    private final NumberFormat df0 = DecimalFormat.getInstance();
    private final NumberFormat df2 = DecimalFormat.getInstance();
    private final NumberFormat df4 = DecimalFormat.getInstance();

    /**
     * Builds a fresh instance only after onDestroyView has cleared the previous one; otherwise the
     * same object is returned on every call.
     */
    public static TradeOrderConfirmDialog getInstance( ) {
        if( instance == null )
        {
            instance = new TradeOrderConfirmDialog();
        }

        return instance;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        // With no dialog to host the view, showsDialog is turned off so the fragment behaves as a
        // plain embedded fragment.
        if( getDialog() == null )
        {
            setShowsDialog( false );
        }

        // If the shared reference was cleared by a destroyed view, this fragment closes itself
        // straight away instead of staying on screen.
        if( instance == null )
        {
            this.dismiss();
        }
    }

    @Override
    public void show( FragmentManager manager, String tag ) {
        // Adds the fragment in its own transaction and commits with commitAllowingStateLoss, so
        // showing after the activity saved its state does not throw; the addition can then be lost
        // on a state restore.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add( this, tag );
        ft.commitAllowingStateLoss();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate( R.layout.trade_order_confirm_dialog, container, false );

        // Each early return below yields the bare inflated layout with no order data filled in.
        Activity parentActivity = this.getActivity();
        if( parentActivity == null )
        {
           return rootView;
        }

        OrbisApp orbisApplication = (OrbisApp) parentActivity.getApplication();
        if( orbisApplication == null )
        {
            return rootView;
        }

        Bundle bundle = getArguments();
        if( bundle == null || bundle.getSerializable( EQUITY_ORDER_OBJECT ) == null )
        {
            return rootView;
        }

        EquityOrder equityOrder = (EquityOrder) bundle.getSerializable( EQUITY_ORDER_OBJECT );

        // requestFeature has to run before the dialog's content view is set, which is why the
        // title bar is removed here during view creation.
        Dialog dialog = this.getDialog();
        if( dialog != null )
        {
            Window window = dialog.getWindow();
            if( window != null )
            {
                window.requestFeature(Window.FEATURE_NO_TITLE);
            }
        }

        setConfirmOrder( rootView, equityOrder );

        return rootView;
    }

    /**
     * Returns with nothing set if the activity, view, order or its quote is missing; most views
     * are null-checked, so a layout lacking an id just leaves that field out.
     */
    private void setConfirmOrder( View rootView, EquityOrder equityOrder ) {
        Activity parentActivity = this.getActivity();
        if( parentActivity == null || rootView == null || equityOrder == null )
        {
            return;
        }

        Quote quote = equityOrder.getQuote();
        if( quote == null )
        {
            return;
        }

        // components
        TextView symbol = rootView.findViewById( R.id.trade_order_confirm_dialog_symbol );
        TextView companyName = rootView.findViewById( R.id.trade_order_confirm_dialog_company_name );
        TextView lastPrice = rootView.findViewById( R.id.trade_order_confirm_dialog_last_price );
        TextView change = rootView.findViewById( R.id.trade_order_confirm_dialog_change );
        TextView bidPrice = rootView.findViewById( R.id.trade_order_confirm_dialog_bid_price );
        TextView askPrice = rootView.findViewById( R.id.trade_order_confirm_dialog_ask_price );
        TextView action = rootView.findViewById( R.id.trade_order_confirm_dialog_action );
        TextView quantity = rootView.findViewById( R.id.trade_order_confirm_dialog_quantity );
        TextView type = rootView.findViewById( R.id.trade_order_confirm_dialog_type );
        TextView expectedPrice = rootView.findViewById( R.id.trade_order_confirm_dialog_expected_price );
        TextView duration = rootView.findViewById( R.id.trade_order_confirm_dialog_duration );
        TextView fillType = rootView.findViewById( R.id.trade_order_confirm_dialog_fill_type );
        TextView bidRegion = rootView.findViewById( R.id.trade_order_confirm_dialog_bid_region );
        TextView askRegion = rootView.findViewById( R.id.trade_order_confirm_dialog_ask_region );
        TextView tradeRegion = rootView.findViewById( R.id.trade_order_confirm_dialog_trade_region );

        // Fixed minimum and maximum digits pad and round alike, e.g. 12.5 gives "12.5000" with
        // df4, "12.50" with df2 and "13" with df0.
        df4.setMaximumFractionDigits( 4 );
        df4.setMinimumFractionDigits( 4 );
        df2.setMaximumFractionDigits( 2 );
        df2.setMinimumFractionDigits( 2 );
        df0.setMaximumFractionDigits( 0 );
        df0.setMinimumFractionDigits( 0 );

        // Four decimals are used only when the precision is exactly 4; any other value, such as 3,
        // falls back to two decimals for last and expected price.
        NumberFormat nf = ( quote.getPrecision() == 4 )? df4 : df2;

        // set components
        if( symbol != null )
        {
            symbol.setText( quote.getSymbol() );
        }

        if( companyName != null )
        {
            companyName.setText( quote.getCompanyName() );
        }

        if( lastPrice != null )
        {
            lastPrice.setText( nf.format( quote.getLastPrice() ) );
        }

        if( change != null )
        {
            // Change and change percent are both shown with two decimals, e.g. 1.5 and 0.75 become
            // "1.50" and "0.75".
            change.setText( parentActivity.getString(
                    R.string.tradeOptionChange,
                    df2.format( quote.getChange() ),
                    df2.format( quote.getChangePercent() ) ) );
        }

        if( bidPrice != null )
        {
            bidPrice.setText( parentActivity.getString(
                    R.string.trade_order_confirm_bid_price,
                    df2.format( quote.getBid() ),
                    df0.format( quote.getBidSize() ) ) );
        }

        if( askPrice != null )
        {
            askPrice.setText( parentActivity.getString(
                    R.string.trade_order_confirm_ask_price,
                    df2.format( quote.getAsk() ),
                    df0.format( quote.getAskSize() ) ) );
        }

        // Without the application object, the delayed-quote blanking and every order field below
        // are skipped, leaving only the quote fields filled.
        OrbisApp orbisApplication = (OrbisApp) parentActivity.getApplication();
        if( orbisApplication == null )
        {
            return;
        }

        User user = orbisApplication.getCurrentUser();
        // For delayed-quote users the bid and ask text set above is overwritten with dashes, using
        // strings that carry no size.
        if( user != null && user.getQuoteType() == QuoteType.DELAYED )
        {
            if( bidPrice != null )
            {
                bidPrice.setText( getString( R.string.quoteOptionChainQuoteBidPriceText, "---" ) );
            }
            if( askPrice != null )
            {
                askPrice.setText( getString( R.string.quoteOptionChainQuoteAskPriceText, "---" ) );
            }
        }

        if( action != null )
        {
            // Each listed transaction maps to a localized label; any other value shows its enum
            // constant name.
            switch( equityOrder.getTransaction() )
            {
                case BUY:
                    action.setText( parentActivity.getString( R.string.buy ) );
                    break;
                case SELL:
                    action.setText( parentActivity.getString( R.string.sell ) );
                    break;
                case SHORT_SELL:
                    action.setText( parentActivity.getString( R.string.short_sell ) );
                    break;
                case BUY_TO_COVER:
                    action.setText( parentActivity.getString( R.string.buy_to_cover ) );
                    break;
                case BUY_TO_OPEN:
                    action.setText( parentActivity.getString( R.string.buyToOpen ) );
                    break;
                case BUY_TO_CLOSE:
                    action.setText( parentActivity.getString( R.string.buyToClose ) );
                    break;
                case SELL_TO_OPEN:
                    action.setText( parentActivity.getString( R.string.sellToOpen ) );
                    break;
                case SELL_TO_CLOSE:
                    action.setText( parentActivity.getString( R.string.sellToClose ) );
                    break;
                default:
                    action.setText( equityOrder.getTransaction().name() );
                    break;
            }
        }

        if( quantity != null )
        {
            // Quantity has no decimals and NumberFormat rounds half-even by default, so 10.5 shows
            // "10" and 11.5 shows "12".
            quantity.setText( df0.format( equityOrder.getQuantity() ) );

            // The order type label is only set inside the quantity check; a type outside these
            // four cases keeps the layout's default text.
            switch( equityOrder.getOrderType() )
            {
                case MARKET:
                    type.setText( parentActivity.getString( R.string.MARKET ) );
                    break;
                case LIMIT:
                    type.setText( parentActivity.getString( R.string.LIMIT ) );
                    break;
                case STOP:
                    type.setText( parentActivity.getString( R.string.STOP ) );
                    break;
                case STOP_LIMIT:
                    type.setText( parentActivity.getString( R.string.STOP_LIMIT ) );
                    break;
            }
        }

        if( expectedPrice != null )
        {
            expectedPrice.setText( nf.format( equityOrder.getExpectedPx() ) );
        }
        if( duration != null ) {
            // Duration and fill type show the values' toString output rather than localized
            // strings.
            duration.setText( equityOrder.getValidity().toString() );
        }
        if( fillType != null ) {
            fillType.setText( equityOrder.getFillType().toString() );
        }
        if( change != null ) {
            // Positive change uses riseText and negative uses failText; exactly zero takes the
            // theme's editTextColor, or color value 0 if the attribute is not found.
            if( quote.getChange() > 0.0 ) {
                change.setTextColor( ContextCompat.getColor(parentActivity, R.color.riseText) );
            } else if( quote.getChange() < 0 ) {
                change.setTextColor( ContextCompat.getColor(parentActivity, R.color.failText) );
            } else {
                TypedArray typedArray = parentActivity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.editTextColor});
                change.setTextColor(typedArray.getColor(0, 0));
                // The styled-attribute array is returned to its pool once the color is read and
                // must not be used afterwards.
                typedArray.recycle();
            }
        }

        // One variable is reused for the bid, ask and trade region codes; each label is set only
        // when both the view and the code are present.
        RegionalMarketCode regionalMarketCode = quote.getBidRegionCode();
        if( bidRegion != null && regionalMarketCode != null ) {
            bidRegion.setText( regionalMarketCode.getDescription() );
        }
        regionalMarketCode = quote.getAskRegionCode();
        if( askRegion != null && regionalMarketCode != null ) {
            askRegion.setText( regionalMarketCode.getDescription() );
        }
        regionalMarketCode = quote.getTradeRegionCode();
        if( tradeRegion != null && regionalMarketCode != null ) {
            tradeRegion.setText( regionalMarketCode.getDescription() );
        }

        AppCompatButton goBack = rootView.findViewById( R.id.trade_order_confirm_dialog_go_back_text_view );
        if( goBack != null ) {
            // Closes the dialog without placing anything.
            goBack.setOnClickListener( view -> {
                getDialog().dismiss();
            });
        }

        AppCompatButton placeOrder = rootView.findViewById( R.id.trade_order_confirm_dialog_place_order_test_view );
        if( placeOrder != null ) {
            // The activity is looked up again at click time, since the one used during setup may
            // no longer be attached.
            placeOrder.setOnClickListener( view -> {
                Activity activity = this.getActivity();
                if( activity == null )
                {
                    return;
                }

                // The account is read when the button is pressed; if it is null placeOrder does
                // nothing, but the dialog is still dismissed afterwards.
                OrbisApp orbisApp = (OrbisApp) activity.getApplication();
                if( orbisApp == null )
                {
                    return;
                }

                // place the order here!
                placeOrder( equityOrder, orbisApp.getCurrentAccount() );

                // after placing the order close the confirmation window
                dismiss();
            });
        }
    }

    /**
     * Returns silently unless activity, order and account are all present.
     */
    private void placeOrder( EquityOrder order, UserAccount account ) {
        Activity parentActivity = this.getActivity();
        if( parentActivity == null || order == null || account == null )
        {
            return;
        }

        // The spinner cannot be cancelled with back or an outside touch, so it stays up while the
        // task has it.
        progress = new ProgressDialog( getActivity() );
        progress.setCancelable( false );
        progress.setMessage( parentActivity.getString( R.string.tradeOrderConfirmProcessingText ) );
        progress.setProgressStyle( ProgressDialog.STYLE_SPINNER );
        progress.show();

        // Only the account id is passed on, together with the base fragment and the spinner the
        // task receives.
        PlaceOrder placeOrder = new PlaceOrder( baseFragment, order, account.getAccountId(), progress );
        placeOrder.execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing the shared reference makes the next getInstance call build a new fragment
        // rather than reuse this destroyed one.
        instance = null;
    }

    /**
     * Must be called before the place-order button is pressed for PlaceOrder to receive a
     * fragment.
     */
    public void setBaseFragment( Fragment baseFragment ) {
        this.baseFragment = baseFragment;
    }
}
