/*
 * Loads the option chain for params[0] on a given date and hands the quote list to a receiver
 * through a local in-process broadcast. The caller chooses the intent action and the bundle key. A
 * broadcast goes out whether or not the load worked. On failure it has no extras and a toast shows
 * the error text.
 */
package com.briretix.mobile.tasks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.briretix.api.OrbisAPI;
import com.briretix.api.Quote;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Shares its loading rule with OptionChainLoader: a null date skips the request and takes the
 * failure path.
 */
public class OptionTradeOptionChainLoader extends AsyncTaskTemplate<List<Quote>, Void> {

    private String date;
    private String optionTradeAction;
    private String optionTradeData;
    /**
     * Every constant here takes OptionChainDateLoader's class as its prefix, not this class. Their
     * values therefore begin with "class com.briretix.mobile.tasks.OptionChainDateLoader.".
     */
    public static final String REGULAR_OPTION_CHAIN_UPDATED = OptionChainDateLoader.class + ".REGULAR_OPTION_CHAIN_UPDATED";
    public static final String REGULAR_OPTION_CHAIN_UPDATED_QUOTE = OptionChainDateLoader.class + ".REGULAR_OPTION_CHAIN_UPDATED_QUOTE";
    /**
     * Its value ends in .BUY_SPREAD_OPTION_CHAIN_UPDATED, not the field's own name. It still
     * differs from SPREAD_BUY_OPTION_CHAIN_UPDATED's value.
     */
    public static final String SPREAD_OPTION_CHAIN_UPDATED = OptionChainDateLoader.class + ".BUY_SPREAD_OPTION_CHAIN_UPDATED";
    public static final String SPREAD_OPTION_CHAIN_UPDATED_QUOTE = OptionChainDateLoader.class + ".BUY_SPREAD_OPTION_CHAIN_UPDATED_QUOTE";
    public static final String SPREAD_BUY_OPTION_CHAIN_UPDATED = OptionChainDateLoader.class + ".SPREAD_BUY_OPTION_CHAIN_UPDATED";
    public static final String SPREAD_BUY_OPTION_CHAIN_UPDATED_QUOTE = OptionChainDateLoader.class + ".SPREAD_BUY_OPTION_CHAIN_UPDATED_QUOTE";
    public static final String SPREAD_SELL_OPTION_CHAIN_UPDATED = OptionChainDateLoader.class + ".SPREAD_SELL_OPTIOON_CHAIN_UPDATED";
    public static final String SPREAD_SELL_OPTION_CHAIN_UPDATED_QUOTE = OptionChainDateLoader.class + ".SPREAD_SELL_OPTION_CHAIN_UPDATED_QUOTE";

    public OptionTradeOptionChainLoader(Fragment parentFragment, String date, String optionTradeAction, String optionTradeData){
        super(parentFragment, null);
        this.date = date;
        this.optionTradeAction = optionTradeAction;
        this.optionTradeData = optionTradeData;
    }

    @Override
    public int getErrorMessage() {
        return R.string.tradeOrderConfirmErrorMessage;
    }

    @Override
    public List<Quote> process(OrbisApp orbisApp, OrbisAPI orbisAPI, String... params) throws JSONException, ParseException, IOException {
        if(date == null) {
            return null;
        }

        return orbisAPI.getOptionChain(params[0], date);
    }

    @Override
    public void preProcess() {

    }

    @Override
    public void processResult(List<Quote> quotes, Void aVoid, Fragment parentFragment, Throwable e) {
        Activity parentActivity = parentFragment.getActivity();
        if (parentActivity == null)
            return;
        Intent intent = new Intent();
        if (e == null && quotes != null) {
            Bundle bundle = new Bundle();
            // putSerializable needs a Serializable type and List is not one, hence the cast. The
            // cast succeeds only if getOptionChain returned an ArrayList, and any other List type
            // throws ClassCastException.
            bundle.putSerializable(optionTradeData, (ArrayList<Quote>)quotes);
            intent.putExtras(bundle);
        } else {
            Toast.makeText(parentActivity,
                    parentActivity.getString(R.string.tradeOrderConfirmErrorMessage) + e,
                    Toast.LENGTH_LONG).show();
        }
        intent.setAction(optionTradeAction);
        // A local broadcast stays in this process. Only receivers registered with
        // LocalBroadcastManager get it.
        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast(intent);
    }
}
