/*
 * Fetches the option chain dates for params[0] and broadcasts them with an intent action and a
 * bundle key that the caller chooses. A broadcast is sent on success and on failure alike. On
 * failure it carries no extras and follows a toast, so receivers must handle the data key being
 * absent. It uses Context.sendBroadcast, so receivers registered only with LocalBroadcastManager
 * do not get it.
 */
package com.briretix.mobile.tasks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.briretix.api.OptionChainDate;
import com.briretix.api.OrbisAPI;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;

public class OptionTradeOptionChainDateLoader extends AsyncTaskTemplate<OptionChainDate, Void>{

    /**
     * Intent action for the broadcast, set in both branches.
     */
    private String optionTradeAction;
    /**
     * Bundle key for the dates. They are stored with putSerializable, so a receiver reads them
     * back as a Serializable under this key.
     */
    private String optionTradeData;
    /**
     * Values start with Class.toString, e.g. "class
     * com.briretix.mobile.tasks.OptionTradeOptionChainDateLoader.REGULAR_OPTION_CHAIN_DATE_UPDATED".
     */
    public static final String REGULAR_OPTION_CHAIN_DATE_UPDATED = OptionTradeOptionChainDateLoader.class + ".REGULAR_OPTION_CHAIN_DATE_UPDATED";
    /**
     * Each constant adds its own suffix to the same class prefix, so all four values differ.
     */
    public static final String REGULAR_OPTION_CHAIN_DATA = OptionTradeOptionChainDateLoader.class + ".REGULAR_OPTION_CHAIN_DATA";
    public static final String SPREAD_OPTION_CHAIN_DATE_UPDATED = OptionTradeOptionChainDateLoader.class + ".SPREAD_OPTION_CHAIN_DATE_UPDATED";
    public static final String SPREAD_OPTION_CHAIN_DATA = OptionTradeOptionChainDateLoader.class + ".SPREAD_OPTION_CHAIN_DATA";

    public OptionTradeOptionChainDateLoader(Fragment parentFragment, String optionTradeAction, String optionTradeData){
        super(parentFragment, null);
        this.optionTradeAction = optionTradeAction;
        this.optionTradeData = optionTradeData;
    }

    @Override
    public OptionChainDate process(OrbisApp orbisApp, OrbisAPI orbisAPI, String... params) throws JSONException, ParseException, IOException {
        return orbisAPI.getOptionChainDate(params[0]);
    }

    @Override
    public void processResult(OptionChainDate optionChainDate, Void aVoid, Fragment parentFragment, Throwable e) {
        Activity parentActivity = parentFragment.getActivity();
        // With no activity, neither a toast nor a broadcast is made, so receivers get nothing for
        // this request.
        if (parentActivity == null)
            return;
        Intent intent = new Intent();
        if (e == null && optionChainDate != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(optionTradeData, optionChainDate);
            intent.putExtras(bundle);
        } else {
            Toast.makeText(parentActivity,
                    R.string.quoteOptionChainGetOptionDateErrorMessage,
                    Toast.LENGTH_LONG).show();
        }
        intent.setAction(optionTradeAction);
        parentActivity.sendBroadcast(intent);
    }

    @Override
    public int getErrorMessage() {
        return R.string.quoteOptionChainGetOptionDateErrorMessage;
    }

    @Override
    public void preProcess() {

    }
}
