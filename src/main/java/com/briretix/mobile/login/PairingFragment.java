package com.briretix.mobile.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.briretix.api.Payload;
import com.briretix.api.PayloadCode;
import com.briretix.api.PayloadManager;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;
import com.briretix.mobile.tasks.AsyncTaskResponse;
import com.briretix.mobile.tasks.RetrieveCode;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * This fragment creates the pairing code generator.
 */
public class PairingFragment extends Fragment {
    private Payload pairingPayload;
    private PayloadCode payloadCode;
    private Timer timer;
    private ImageView autoRenewImage;
    private FragmentActivity pairingFragmentContext;
    private RotateAnimation anim;
    private Handler handler;
    private boolean handlerFlag = false;
    private boolean generateCodeFlag = false;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstance
    ) {

        View view;
        //Inflate (create) the xml layout as the base to work from
        view = inflater.inflate(
                R.layout.pairing, container, false
        );

        pairingFragmentContext.setTitle(R.string.drawerConfig);

        autoRenewImage = view.findViewById(R.id.autoRenewImage);

        // One full turn about the image centre every 2000 ms, repeated without end.
        anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(2000);

        //If we already have a pairing payload specified load it, otherwise create a new one
        if (savedInstance != null && savedInstance.containsKey(Pairing.PAYLOAD_CODE) && autoRenewImage != null) {
            // A restored code skips the network request and resumes polling straight away.
            payloadCode = (PayloadCode) savedInstance.getSerializable(Pairing.PAYLOAD_CODE);
            autoRenewImage.startAnimation(anim);
        }
        else
            payloadCode = null;  //Clear just in case while reusing instances of the Activity

        //If we don't have a payload key then create a new one
        if (payloadCode == null) {
            /*
            In Android the network thread cannot be on the main UI thread.  To resolve the issue
            a new thread has to be created with the downstream code triggered upon completion. That
            done so the GUI is shown to the user, the code is then requested, and once it completes
            the GUI is updated to reflect the new code - this allows the pairing page to be
            displayed immediately.
             */
            new RetrieveCode(new AsyncTaskResponse<PayloadCode>() {
                @Override
                public void processFinish(PayloadCode code) {
                    retrieveCode(code);
                }
            }).execute();
        } else {
            TextView textView = view.findViewById(R.id.payload_code);
            if (textView != null && payloadCode != null)
                textView.setText(payloadCode.getCode().replace("", "  ").trim());

            //Activate refresh button when we have a code returned
            if (autoRenewImage != null)
                autoRenewImage.setVisibility(View.VISIBLE);

            // Set up a new timer to poll for the payload every half second
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    checkForPayload();
                }
            };
            timer = new Timer();
            // The first poll runs at once, then every 500 ms on the Timer's own background thread,
            // so checkForPayload may do network work off the UI thread.
            timer.schedule(timerTask, 0, 500);
        }

        //Handler for pairing code img animation when no connect is present
        handler = new ImageHandler(pairingFragmentContext);

        return view;
    }

    /**
     * Retrieve payload once it's been sent
     */
    private void checkForPayload() {
        //noinspection TryWithIdenticalCatches
        try{
            Activity activity = getActivity();

            // The timer can still fire after the fragment is detached; polls then do nothing.
            if (activity == null)
                return;

            OrbisApp app = (OrbisApp) activity.getApplication();
            if (app == null)
                return;

            Payload payload = new PayloadManager().retrievePayload(payloadCode);

            // in case of no connection / error, refresh the image
            if (handlerFlag) {
                if (handler != null) {
                    // The message is handled on the thread that created the handler in
                    // onCreateView, so ImageHandler can touch the view there rather than on the
                    // timer thread.
                    handler.obtainMessage().sendToTarget();
                }

                handlerFlag = false;
            }

            // No payload yet available so return
            if (payload == null) {
                return;
            }

            pairingPayload = payload;

            //Stop the timer
            if (timer != null)
                timer.cancel();

            //Load Payload configuration
            SharedPreferences prefs = pairingFragmentContext.getSharedPreferences("VT_CONFIG", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("config", pairingPayload.getPayload());
            // apply() writes asynchronously. The payload is kept under "config" in the private
            // "VT_CONFIG" preferences.
            editor.apply();

            //Move onto the access setup fragment
            Fragment newFragment = new SetupAccessFragment();

            //Don't replace the fragment if it is already added
            if (newFragment.isAdded()) {
                return;
            }

            // addToBackStack lets the back button return to this pairing fragment.
            pairingFragmentContext.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_content, newFragment)
                    .addToBackStack(null)
                    .commit();


        } catch (IOException ex) {
            handlerFlag = true;

            if (autoRenewImage != null)
                autoRenewImage.setAnimation(null);

            Log.e(getClass().getSimpleName(), "Couldn't get the payload", ex);
        } catch (JSONException ex) {
            handlerFlag = true;

            if (autoRenewImage != null)
                autoRenewImage.setAnimation(null);

            Log.e(getClass().getSimpleName(), "Couldn't get the payload", ex);
        }
        catch(IllegalStateException e)   //Ignored
        {

        }
    }

    /**
     * Show the retrieved pairing code and start polling for the payload
     * @param code The pairing code as a payload
     */
    private void retrieveCode(PayloadCode code) {
        Activity activity = getActivity();

        // The view lookup and getString below need an attached activity.
        if (activity == null)
            return;

        TextView textView = (TextView) activity.findViewById(R.id.payload_code);
        if (textView == null)
            return;

        if (autoRenewImage != null)
            autoRenewImage.setVisibility(View.VISIBLE);

        // Inserting two spaces at every empty-string boundary and trimming the ends spaces the
        // code out, e.g. "AB12" becomes "A  B  1  2". A null code shows the error string instead.
        textView.setText(
                code == null ? getString(R.string.errorFailedCode) : code.getCode().replace("", "  ").trim()
        );

        if (!generateCodeFlag) {
            autoRenewImage.startAnimation(anim);
        }

        payloadCode = code;

        // Set up a new timer to poll for the payload every half second
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                checkForPayload();
            }
        };

        timer = new Timer();
        timer.schedule(timerTask, 0, 500);
    }

    /**
     * Cleanup timer when destroying class
     */
    @Override
    public void onDestroy() {
        // Without this the Timer thread keeps polling after the fragment is gone.
        if (timer != null)
            timer.cancel();

        super.onDestroy();
    }

    /**
     * Things to do then saving state, just save the pairing code generated.
     * @param savedInstance State of the current activity
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        // Nothing is saved until a code has been retrieved, so a recreated fragment then asks for
        // a new one.
        if (payloadCode != null)
            savedInstance.putSerializable(Pairing.PAYLOAD_CODE, payloadCode);

        super.onSaveInstanceState(savedInstance);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Set before onCreateView, which uses it for the title and the handler. The cast requires
        // the host to be a FragmentActivity.
        pairingFragmentContext = (FragmentActivity) context;
    }

    /**
     * Static handler holding the activity through a weak reference, so the handler
     * does not keep the activity alive.
     */
    private static class ImageHandler extends Handler {

        private final WeakReference<FragmentActivity> activityWeakReference;

        ImageHandler(FragmentActivity fa) {
            activityWeakReference = new WeakReference<>(fa);
        }

        @Override
        public void handleMessage(Message msg) {
            final Activity activity = this.activityWeakReference.get();

            if (activity == null)
                return;

            ImageView autoRenewImage = activity.findViewById(R.id.autoRenewImage);
            if (autoRenewImage == null)
                return;

            // Being static, the handler cannot reach the fragment's animation, so it builds an
            // identical one each time.
            RotateAnimation anim = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(Animation.INFINITE);
            anim.setDuration(2000);
            autoRenewImage.startAnimation(anim);
        }
    }
}
