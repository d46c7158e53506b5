/*
 * Replaces an existing order on the server through api.replaceOrder with the account id and gets
 * back an order reference string. On a non-empty reference it asks PlatformService to refresh
 * platform data and shows a success toast that includes the reference. In every other case it
 * shows an error toast.
 */
package com.briretix.mobile.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.briretix.api.OrbisAPI;
import com.briretix.api.ReplaceOrder;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.service.PlatformService;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;

/**
 * replace an existing order on the server, then refresh platform data
 */
public class ReplaceCurrentOrder extends AsyncTaskTemplate<String, Void> {

    /**
     * Holds the order changes, which are passed unchanged to replaceOrder together with accountId.
     */
    private ReplaceOrder replaceOrder;
    private long accountId;
    private ProgressDialog progressDialog;

    public ReplaceCurrentOrder(Fragment fragment, ReplaceOrder replaceOrder, long accountId, ProgressDialog progressDialog) {
        super(fragment, null);
        this.replaceOrder = replaceOrder;
        this.accountId = accountId;
        this.progressDialog = progressDialog;
    }

    @Override
    public void preProcess() {
        //do nothing
    }

    @Override
    public String process(OrbisApp app, OrbisAPI api, String... params) throws JSONException, ParseException, IOException {
        return api.replaceOrder(replaceOrder, accountId);
    }

    @Override
    public void processResult(String orderRef, Void param, Fragment fragment, Throwable e) {
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        OrbisApp app = (OrbisApp) activity.getApplication();
        if (app == null) {
            return;
        }
        // This point is reached only after the activity and app checks pass; the earlier returns
        // leave the dialog as it was.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // An empty reference string is treated as a failure, the same as null.
        if (e != null || orderRef == null || orderRef.isEmpty()) {
            // The exception itself is appended, which gives its toString (class name plus message)
            // rather than only getMessage().
            Toast.makeText(activity, activity.getString(R.string.tradeOrderConfirmErrorMessage) + (e == null ? "" : e), Toast.LENGTH_LONG).show();
        } else {
            // The PlatformService UPDATE_DATA refresh is started only on success, before the
            // toast.
            Intent intent = new Intent(activity, PlatformService.class);
            intent.setAction(PlatformService.UPDATE_DATA);
            activity.startService(intent);
            Toast.makeText(activity, activity.getString(R.string.tradeOrderConfirmSuccessMessage) + orderRef, Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public int getErrorMessage() {
        return R.string.tradeOrderConfirmErrorMessage;
    }
}
