package com.briretix.mobile.login;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import com.briretix.api.Payload;
import com.briretix.api.PayloadCode;
import com.briretix.api.PayloadManager;
import com.briretix.mobile.R;
import com.briretix.mobile.tasks.AsyncTaskResponse;
import com.briretix.mobile.tasks.RetrieveCode;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Get back the authorization to use the application with a pairing code.
 *
 */
public class Pairing extends Activity implements  Runnable {

	/**
	 * Key to store the preference.
	 */
	static final String KEY_NAME = "config";

	/**
	 * Name of the preference to store the access configuration.
	 */
	static final String CONFIG = "VT_CONFIG";

	/**
	 * Key to save the pairing code in the instance state.
	 */
	static final String PAYLOAD_CODE = String.valueOf(Pairing.class) + ".PAYLOAD_CODE";

	/**
	 * Timer to check for configuration.
	 */
	private Timer timer;

	/**
	 * Current configuration
	 */
	private Payload payload;

	/**
	 * The pairing code.
	 */
	private PayloadCode code;

	/**
	 * Handler for executing Runnable classes on the UI thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Whether this activity has been destroyed.
	 */
	private boolean destroyed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflate the layout
		this.setContentView(R.layout.pairing);

		// Check if we have a saved code
		if (savedInstanceState != null) {
			// A restored code skips the server request and resumes polling with that code.
			if (savedInstanceState.containsKey(PAYLOAD_CODE)) {
				this.code = (PayloadCode) savedInstanceState.
						getSerializable(PAYLOAD_CODE);
			}
		}

		// No code yet, we need to retrieve one from the server
		if (this.code == null) {

			// Retrieve a pairing code
			RetrieveCode pairing = new RetrieveCode(new AsyncTaskResponse<PayloadCode>() {

				@Override
				public void processFinish(PayloadCode result) {
					retrieveCode(result);
				}
			});
			// The result arrives through processFinish and goes to retrieveCode.
			pairing.execute();

		} else {

			// Set the code in the TextView
			TextView textView = this.findViewById(R.id.payload_code);
			if (textView != null && this.code != null) {
				textView.setText(this.code.getCode());
			}

			// Setup a timer to query for the payload
			TimerTask timerTask = new TimerTask() {

				@Override
				public void run() {
					checkForPayload();
				}
			};

			// Setup the timer
			this.timer = new Timer();
			// Polls every 500 ms, starting at once, on the Timer's own thread, so checkForPayload
			// stays off the UI thread.
			this.timer.schedule(timerTask, 0, 500);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Save the current pairing code
		if (this.code != null) {
			// Saved so that recreating the activity keeps the same code instead of requesting a
			// new one.
			outState.putSerializable(PAYLOAD_CODE, this.code);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		this.destroyed = true;

		// Stop the timer
		if (this.timer != null) {
			// Stops polling once the activity is gone.
			this.timer.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Check for a configuration
	 */
	private void checkForPayload() {
		try {

			// Get the payload manager
			PayloadManager payloadManager = new PayloadManager();
			// A null payload means it is not available yet. The next tick, 500 ms later, retries,
			// and so does any logged IOException or JSONException.
			Payload payload = payloadManager.retrievePayload(this.code);

			// Check the payload
			if (payload == null) {
				return;
			}

			// Update the payload
			this.payload = payload;

			// Cancel the timer
			if (this.timer != null) {
				// Polling stops once a payload is found.
				this.timer.cancel();
			}

			// Store the configuration on the UI thread
			if (this.handler != null) {
				// run() is posted to the thread that created the handler, the UI thread, where
				// preferences are written and finish() is called.
				this.handler.post(this);
			}

		} catch (IOException | JSONException e) {
			Log.e(this.getClass().getSimpleName(),
					"Couldn't get the payload", e);
		}
	}

	/**
	 * Update the preference with the configuration
	 */
	@Override
	public void run() {

		// Get the preference
		SharedPreferences preference = this.getApplicationContext().
				getSharedPreferences(CONFIG, MODE_PRIVATE);
		// The payload string is stored in VT_CONFIG under "config". apply() writes asynchronously.
		SharedPreferences.Editor editor = preference.edit();

		// Update preference
		editor.putString(KEY_NAME, this.payload.getPayload());
		editor.apply();

		// Close this activity
		this.finish();
	}

	/**
	 * A null code shows the errorFailedCode text. Polling starts in either case.
	 */
	private void retrieveCode(PayloadCode code) {
		if (this.destroyed) {
			return;
		}

		// Set the code in the TextView
		TextView textView = this.findViewById(R.id.payload_code);
		if (textView != null) {
			if (code == null) {
				textView.setText(this.getString(R.string.errorFailedCode));
			} else {
				textView.setText(code.
						getCode());
			}
		}
		// Kept so onSaveInstanceState can save it and checkForPayload can query with it.
		this.code = code;

		// Setup a timer task to query for the payload
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				checkForPayload();
			}
		};

		// Setup the timer
		this.timer = new Timer();
		this.timer.schedule(timerTask, 0, 500);
	}
}
