package com.briretix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briretix.api.PayloadManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.keystore.AndroidKeyStoreProvider;
import standin.server.StandInServer;

/**
 * The host's part: what the phone would do and Robolectric leaves to its caller. It installs the platform's
 * key store, points the app at the stand-in server, launches the activities that the app starts, creates the
 * services that it starts (handing each later start intent to the running one) and destroys the ones it
 * stops, and runs the main looper while the app's background work goes on. Intents for other apps (browser,
 * dialer, mail) are kept in {@link #outside}.
 */
public final class Host {
    public static final List<Intent> outside = new ArrayList<>();
    private static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    private Host() {
    }

    /** Installs what the phone's platform provides and Robolectric lacks. */
    public static void installPlatform() {
        AndroidKeyStoreProvider.install();
        outside.clear();
        activities.clear();
        services.clear();
    }

    /** Points the app's pairing page at the stand-in server; the API's address comes from its JWT. */
    public static void useServer(String baseUrl) {
        PayloadManager.page = baseUrl + "/api/payload.php";
    }

    /** Starts a stand-in server on a free port and points the app at it. */
    public static StandInServer startServer() throws java.io.IOException {
        StandInServer server = StandInServer.start(0);
        useServer(server.getBaseUrl());
        return server;
    }

    public static <T extends Activity> T launch(Class<T> activityClass) {
        return launch(activityClass, new Intent(RuntimeEnvironment.getApplication(), activityClass));
    }

    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** The activity in front. */
    public static Activity current() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /** One turn of the host: started activities and services, stopped services, finished activities, the looper. */
    @SuppressWarnings("unchecked")
    public static void step() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        while ((intent = shadow.getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
        while ((intent = shadow.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) load(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadow.getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                Activity front = current();
                if (front != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                        && front.getClass().getName().equals(intent.getComponent().getClassName())) {
                    for (ActivityController<? extends Activity> c : activities) {
                        if (c.get() == front) {
                            c.newIntent(intent);
                        }
                    }
                } else {
                    launch((Class<Activity>) load(intent.getComponent().getClassName()), intent);
                }
            } else {
                outside.add(intent);
            }
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
                activities.remove(c);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Sends the front activity to the background and brings it back, as Home and then reopening the app do. */
    public static void backgroundAndBack() {
        Activity front = current();
        for (ActivityController<? extends Activity> c : activities) {
            if (c.get() == front) {
                c.pause().stop();
                step();
                c.restart().resume();
            }
        }
        step();
    }

    /** Runs the host until the condition holds; false after the timeout. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Runs the host for a while. */
    public static void run(long millis) {
        waitFor(() -> false, millis);
    }

    /** Closes the activities it launched, as Android does when the app's task ends. */
    public static void closeActivities() {
        for (ActivityController<? extends Activity> c : activities) {
            c.get().finish();
        }
        step();
    }

    /** Stops the services it created, as Android would on exit. */
    public static void stopServices() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    /** The texts that the screen shows, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
