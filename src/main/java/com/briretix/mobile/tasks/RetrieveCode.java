/*
 * Fetches a PayloadCode from a new PayloadManager in the background and delivers it to an
 * AsyncTaskResponse callback when done. On an IO or JSON failure the error is logged and the
 * callback receives null.
 */
package com.briretix.mobile.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.briretix.api.PayloadCode;
import com.briretix.api.PayloadManager;
import com.briretix.mobile.login.Pairing;

import java.io.IOException;

import org.json.JSONException;

/**
 * Creates a client to fetch the payload code.
 */
public class RetrieveCode extends AsyncTask<Void, Void, PayloadCode> {
    private AsyncTaskResponse<PayloadCode> asyncTaskResponse;

    public RetrieveCode(AsyncTaskResponse<PayloadCode> asyncTaskResponse) {
        this.asyncTaskResponse = asyncTaskResponse;
    }

    @Override
    protected PayloadCode doInBackground(Void... voids) {
        try {
            PayloadManager payloadManager = new PayloadManager();
            return payloadManager.getCode();
        } catch (IOException | JSONException e) {
            // Logged with the Pairing class name as the tag, not this task's name.
            Log.e(Pairing.class.getSimpleName(), "Couldn't generate the code for payload", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(PayloadCode inputCode) {
        asyncTaskResponse.processFinish(inputCode);
    }
}
