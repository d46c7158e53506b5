package com.briretix.host;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.briretix.api.Payload;
import com.briretix.api.PayloadCode;
import com.briretix.api.PayloadManager;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.login.LoginActivity;
import com.briretix.mobile.platform.ActivityMainPlatform;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/**
 * Base of the app's tests: each test gets the host's part and its own stand-in server on a free port.
 * The market may be open or closed while tests run; nothing here depends on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NullTextToast.class)
public abstract class AppTest {
    public static final String PIN = "1234";
    protected StandInServer server;

    @Before
    public void startHost() throws Exception {
        Host.installPlatform();
        server = Host.startServer();
    }

    @After
    public void stopHost() {
        Host.closeActivities();
        Host.stopServices();
        server.stop();
    }

    protected static OrbisApp app() {
        return (OrbisApp) RuntimeEnvironment.getApplication();
    }

    /** The broker's web side has attached the user's payload, and the app has stored it, as pairing does. */
    protected void pair(String user) throws Exception {
        PayloadManager manager = new PayloadManager();
        PayloadCode code = manager.getCode();
        server.attachPayload(code.getCode(), user, PIN);
        Payload payload = manager.retrievePayload(code);
        app().getSharedPreferences("VT_CONFIG", Context.MODE_PRIVATE).edit()
                .putString("config", payload.getPayload()).commit();
    }

    /** Types digits on the login page's keypad. */
    protected static void typePin(Activity activity, String pin) {
        for (char digit : pin.toCharArray()) {
            activity.findViewById(id("number_keyboard_num_" + digit)).performClick();
            Host.step();
        }
    }

    /** Pairs, starts the app and logs in with the PIN; returns the main screen once its data has come. */
    protected ActivityMainPlatform login(String user) throws Exception {
        pair(user);
        typePin(Host.launch(LoginActivity.class), PIN);
        await(() -> Host.current() instanceof ActivityMainPlatform && app().getPortfolio() != null);
        return (ActivityMainPlatform) Host.current();
    }

    protected static void await(BooleanSupplier condition) {
        assertTrue("timed out", Host.waitFor(condition, 20000));
    }

    protected static int id(String name) {
        Context context = RuntimeEnvironment.getApplication();
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    /** The text of a view in the front activity, or null. */
    protected static String text(int id) {
        View view = Host.current().findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    protected static void click(int id) {
        Host.current().findViewById(id).performClick();
        Host.step();
    }
}
