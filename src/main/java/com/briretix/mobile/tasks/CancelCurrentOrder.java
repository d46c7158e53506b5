/*
 * Cancels one order in the background. process asks the API for the order's status by its
 * reference and calls cancelOrder only if that status says the order can be cancelled, returning
 * the cancel response. processResult treats a non-empty response with no error as success,
 * starting PlatformService with UPDATE_DATA and showing a success toast; any other outcome shows
 * the error toast.
 */
package com.briretix.mobile.tasks;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.briretix.api.OrbisAPI;
import com.briretix.api.Order;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.order.OrderStatus;
import com.briretix.mobile.service.PlatformService;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;

/**
 * Task to cancel an order
 */
public class CancelCurrentOrder extends AsyncTaskTemplate<String, Void> {
    private Order currentOrder;

    // set variables
    public CancelCurrentOrder(Fragment fragment, Order currentOrder) {
        super(fragment, null);
        this.currentOrder = currentOrder;
    }

    @Override
    public void preProcess() {
    }

    @Override
    public String process(OrbisApp orbisApp, OrbisAPI orbisAPI, String... params) throws JSONException, ParseException, IOException {
        // A null order skips both API calls and ends in the error toast.
        if (currentOrder == null) {
            return null;
        }

        String ourRef = currentOrder.getOurRef();
        // get order status to see if it is cancelable
        OrderStatus orderStatus = orbisAPI.getOrderStatus(ourRef);
        if (orderStatus == null) {
            return null;
        }

        // An order that can't be cancelled returns null, so the user sees the same error toast as
        // a failed call, without error text appended.
        if (orderStatus.isCancelable()) {
            return orbisAPI.cancelOrder(ourRef);
        } else {
            return null;
        }
    }

    @Override
    public void processResult(String response, Void unused, Fragment fragment, Throwable err) {
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }

        OrbisApp orbisApp = (OrbisApp) activity.getApplication();
        if (orbisApp == null) {
            return;
        }

        // An empty response string counts as failure, the same as null.
        if (err == null && response != null && !response.isEmpty()) {
            // On a successful call to cancel the order, ask the platform service to update its data
            Intent intent = new Intent(activity, PlatformService.class);
            intent.setAction(PlatformService.UPDATE_DATA);
            activity.startService(intent);
            Toast.makeText(activity, activity.getString(R.string.order_cancel_success_message), Toast.LENGTH_LONG).show();
        } else {
            // If cancel order throws an error
            Toast.makeText(activity, activity.getString(R.string.orderCancelOrderError) + (err == null ? "" : err), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getErrorMessage() {
        // Only logged by the base class when the status or cancel call throws; the toast uses
        // another string.
        return R.string.orderCannotCancelOrderMessage;
    }
}
