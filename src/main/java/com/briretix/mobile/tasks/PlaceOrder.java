/*
 * Submits an equity order for one account and reports the outcome. process sends the order and
 * returns its order id. processResult dismisses the progress dialog. On a non-empty id it starts
 * PlatformService with UPDATE_DATA and shows a success toast ending in the id. Any other outcome
 * shows the error toast.
 */
package com.briretix.mobile.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.briretix.api.EquityOrder;
import com.briretix.api.OrbisAPI;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.service.PlatformService;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;

public class PlaceOrder extends AsyncTaskTemplate<String, Void> {
    private EquityOrder equityOrder;
    private long accountId;
    /**
     * May be null. It is dismissed only after the activity and application checks pass.
     */
    private ProgressDialog progress;

    public PlaceOrder(Fragment parentFragment, EquityOrder equityOrder, long accountId, ProgressDialog progress){
        super(parentFragment, null);
        this.equityOrder = equityOrder;
        this.accountId = accountId;
        this.progress = progress;
    }

    @Override
    public int getErrorMessage() {
        return R.string.tradeOrderConfirmErrorMessage;
    }

    @Override
    public String process(OrbisApp orbisApp, OrbisAPI orbisAPI, String... params) throws JSONException, ParseException, IOException {
        return orbisAPI.placeEquity(equityOrder, accountId);
    }

    @Override
    public void preProcess() {

    }

    @Override
    public void processResult(String orderId, Void aVoid, Fragment parentFragment, Throwable e) {
        Activity parentActivity = parentFragment.getActivity();
        if (parentActivity == null)
            return;
        OrbisApp orbisApp = ((OrbisApp)parentActivity.getApplication());
        if (orbisApp == null)
            return;
        if (progress != null) {
            progress.dismiss();
        }
        // A null or empty id counts as failure even with no exception. For example, id "" with e
        // null shows the error text followed by an empty string.
        if (e == null && orderId != null && !orderId.isEmpty()) {
            // An explicit intent, so PlatformService must be declared in the manifest for
            // startService to reach it.
            Intent intent = new Intent(parentActivity, PlatformService.class);
            intent.setAction(PlatformService.UPDATE_DATA);
            parentActivity.startService(intent);
            Toast.makeText(parentActivity,
                    parentActivity.getString(R.string.tradeOrderConfirmSuccessMessage) + orderId,
                    Toast.LENGTH_LONG).show();

        } else {
            // The exception's toString is appended when there is one, so the user sees the cause
            // next to the message.
            Toast.makeText(parentActivity,
                    parentActivity.getString(R.string.tradeOrderConfirmErrorMessage) + (e != null ? e : ""),
                    Toast.LENGTH_LONG).show();
        }
    }
}
