package com.briretix.host;

import android.app.Activity;

import com.briretix.mobile.R;
import com.briretix.mobile.login.LoginActivity;
import com.briretix.mobile.platform.ActivityMainPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

/**
 * The start: the app under Robolectric, its host here. It launches LoginActivity (with OrbisApp) and prints the
 * texts that the screen shows. Given -Dserver=URL of a running stand-in server, -Duser and a 4-digit -Dpin, it
 * goes on as a user would: Setting access, reading the pairing code, attaching the payload on the broker's web
 * side (the stand-in's action=attach), then logging in with the PIN, and prints each screen up to the main one.
 * Run it with: mvn -q test -Dtest=Start [-Dserver=http://127.0.0.1:8080 -Duser=alice -Dpin=1234]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host.installPlatform();
        String server = System.getProperty("server");
        if (server != null) {
            Host.useServer(server);
        }
        Host.launch(LoginActivity.class);
        Host.run(500);
        print("First screen");
        String user = System.getProperty("user");
        String pin = System.getProperty("pin");
        if (server == null || user == null || pin == null) {
            return;
        }

        Host.current().findViewById(R.id.set_pin_code).performClick();
        await(() -> text(R.id.payload_code).trim().length() > 0, "a pairing code");
        print("Pairing");
        String code = text(R.id.payload_code).replace(" ", "");
        try (InputStream in = new URL(server + "/api/payload.php?action=attach&code=" + code
                + "&user=" + URLEncoder.encode(user, "UTF-8") + "&pin=" + pin).openStream()) {
            System.out.println("broker's web side: " + new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        await(() -> Host.current().findViewById(R.id.loginNow) != null, "the configured page");
        print("Configured");

        Host.current().findViewById(R.id.loginNow).performClick();
        await(() -> Host.current().findViewById(R.id.number_keyboard_num_0) != null, "the PIN page");
        for (char digit : pin.toCharArray()) {
            Activity activity = Host.current();
            activity.findViewById(activity.getResources().getIdentifier(
                    "number_keyboard_num_" + digit, "id", activity.getPackageName())).performClick();
            Host.run(50);
        }
        await(() -> Host.current() instanceof ActivityMainPlatform, "the main screen");
        Host.run(3000);
        print("Main screen");
        Host.stopServices();
    }

    private static String text(int id) {
        android.widget.TextView view = Host.current().findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    private static void await(BooleanSupplier condition, String what) {
        if (!Host.waitFor(condition, 20000)) {
            print("Still waiting for " + what);
            throw new AssertionError("no " + what);
        }
    }

    private static void print(String title) {
        Activity activity = Host.current();
        System.out.println("== " + title + " (" + activity.getClass().getSimpleName() + ")");
        for (String text : Host.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
