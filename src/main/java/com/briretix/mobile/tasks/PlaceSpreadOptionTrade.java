/*
 * Submits a multi-leg option order, held in a SpreadOptionTraderOrderItem, through
 * OrbisAPI.placeOptionMultileg and reports the outcome with a toast. process makes the single
 * server call and returns the SpreadOrderPlaceResponse. processResult closes the caller's progress
 * dialog, then shows either the error text or the success text followed by the order reference.
 */
package com.briretix.mobile.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.briretix.api.OrbisAPI;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.trade.SpreadOptionTraderOrderItem;
import com.briretix.mobile.trade.SpreadOrderPlaceResponse;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;

/**
 * place a multi-leg option order on the server
 */
public class PlaceSpreadOptionTrade extends AsyncTaskTemplate<SpreadOrderPlaceResponse, Void> {

    /**
     * The order is sent as given and is read only in process.
     */
    private SpreadOptionTraderOrderItem spreadOptionTraderOrderItem;
    private ProgressDialog progress;

    public PlaceSpreadOptionTrade(Fragment fragment, ProgressDialog progress,SpreadOptionTraderOrderItem spreadOptionTraderOrderItem) {
        super(fragment, null);
        this.spreadOptionTraderOrderItem = spreadOptionTraderOrderItem;
        this.progress = progress;
    }

    @Override
    public void preProcess() {
        //do nothing
    }

    @Override
    public SpreadOrderPlaceResponse process(OrbisApp app, OrbisAPI api, String... params) throws JSONException, ParseException, IOException {
        return api.placeOptionMultileg(spreadOptionTraderOrderItem);
    }

    @Override
    public void processResult(SpreadOrderPlaceResponse response, Void param, Fragment fragment, Throwable e) {
        // The dialog is dismissed before the activity check, so it closes even when the fragment
        // is detached and nothing else is shown.
        if (progress != null) {
            progress.dismiss();
        }
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        OrbisApp app = (OrbisApp) activity.getApplication();
        if (app == null) {
            return;
        }

        // A null response with no exception also counts as failure, and the error text is then
        // shown with nothing appended.
        if (e != null || response == null) {
            Toast.makeText(activity, activity.getString(R.string.tradeCanNotSubmitOrderErrorMessage) + (e == null ? "" : e.getMessage()), Toast.LENGTH_LONG).show();
            return;
        } else {
            // The order reference is appended directly after the success text, with no separator.
            Toast.makeText(activity, activity.getString(R.string.tradeOrderConfirmSuccessMessage) + response.getOrderRef(), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public int getErrorMessage() {
        return R.string.tradeCanNotSubmitOrderErrorMessage;
    }

}
