/*
 * Drives push messages through the app's messaging service as if the push service had delivered
 * them, then reads back what the notification manager's shadow holds: titles, big texts, action
 * buttons, and the sound, vibration and light settings. Each message gets a freshly built service
 * through deliver. Notifications stay in the shadow until cancelled, and posted expects exactly
 * one at a time. The @Before hook registers the two sound sources the media player shadow may be
 * asked to play and records every player created, so played can tell which source started.
 * Preferences written to the settings file between deliveries change what the next message
 * produces.
 */
package com.briretix.mobile.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;

import com.briretix.api.NoticeType;
import com.briretix.api.Transaction;
import com.briretix.host.AppTest;
import com.briretix.host.Host;
import com.briretix.mobile.login.LoginActivity;
import com.briretix.mobile.platform.ActivityMainPlatform;
import com.briretix.mobile.service.NotificationFirebaseMessagingService;
import com.briretix.mobile.setting.SettingsDialogFragment;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A push message becomes a notification whose actions open orders or portfolio. */
public class NotificationTest extends AppTest {
    /**
     * A sound the ringtone picker could hand back. It is registered in sounds so that a player
     * given it can start, and it is written into the sound setting to check that a picked sound
     * replaces the default.
     */
    private static final Uri PICKED = Uri.parse("content://media/internal/audio/media/7");
    /**
     * An order of 100 with 40 remaining, so the text must read 60 of 100: 100 minus 40. The price
     * 12.5 is shown to two places as 12.50.
     */
    private static final String PARTIAL_BUY = "{\"Symbol\":\"AAPL\",\"OrderQty\":100,\"RemQty\":40,"
            + "\"ExecPrice\":12.5,\"Transaction\":\"BUY\",\"ExecTime\":\"1700000000000\"}";
    /**
     * Two earnings entries. The first has an estimate and a report time shown as before-open. The
     * second has no estimate and a report time that gives an empty label, so its line keeps the
     * empty field and drops the expecting part.
     */
    private static final String EARNINGS = "{\"earning\":[{\"symbol\":\"MSFT\",\"estimate\":1.5,"
            + "\"quantity\":20,\"reportTime\":\"PRIOR_OPEN\"},{\"symbol\":\"IBM\",\"quantity\":5,\"reportTime\":\"LATE\"}]}";
    /**
     * Shadows of every media player created since the last clear, filled by the create listener.
     * Tests clear it before any delivery whose sound they check.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** The phone's sounds: its default notification sound and one that the picker may return, ringer on. */
    @Before
    public void sounds() {
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Both the default notification sound and the picked one get media info here, so that a
        // player given either source can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), PICKED), new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void orderActionsOpenOrdersThroughLoginAndPortfolioWhenLoggedIn() throws Exception {
        // The user is paired first so that the Order action has a configuration to log in with.
        // Only after the PIN is typed does the platform show its Orders page.
        pair("alice");
        deliver(1, PARTIAL_BUY);
        Notification notice = posted();
        assertEquals("Order partially executed", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bought 60 of 100 AAPL at 12.50", notice.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Portfolio", notice.actions[0].title.toString());
        assertEquals("Order", notice.actions[1].title.toString());
        // With no sound setting stored, the default notification sound is the one started.
        assertEquals(DataSource.toDataSource(app(), Settings.System.DEFAULT_NOTIFICATION_URI), played());

        // Sending the Order action's intent opens the app at its login screen.
        notice.actions[1].actionIntent.send();
        await(() -> Host.current() instanceof LoginActivity);
        // By the time login shows, the notification manager holds no notification.
        assertTrue(notices().isEmpty());
        typePin(Host.current(), PIN);
        await(() -> Host.current() instanceof ActivityMainPlatform && "Orders".equals(Host.current().getTitle().toString()));

        // A second message while the session is open: the Portfolio action lands directly on the
        // platform's Portfolio page.
        deliver(1, PARTIAL_BUY);
        posted().actions[0].actionIntent.send();
        await(() -> "Portfolio".equals(Host.current().getTitle().toString()));
        assertTrue(Host.current() instanceof ActivityMainPlatform);
    }

    @Test
    public void noticeTypesAndTransactionCodes() {
        // Id 1 maps to order notices and 2 to earnings. An id such as 3 maps to null, and a
        // message of that type posts nothing.
        assertTrue(NoticeType.fromId(1).getInstance() instanceof DisplayOrderNotification);
        assertTrue(NoticeType.fromId(2).getInstance() instanceof DisplayEarningsReportNotification);
        assertNull(NoticeType.fromId(3));
        deliver(3, PARTIAL_BUY);
        assertTrue(notices().isEmpty());

        // The two lookups take different spellings. fromNotification reads words such as BUY and
        // STC from push payloads, while fromCode reads one-letter codes such as B. Each returns
        // null on the other's spelling.
        assertEquals(Transaction.BUY, Transaction.fromNotification("BUY"));
        assertEquals(Transaction.SELL, Transaction.fromNotification("SELL"));
        assertEquals(Transaction.SELL_TO_CLOSE, Transaction.fromNotification("STC"));
        assertNull(Transaction.fromNotification("B"));
        assertEquals(Transaction.BUY, Transaction.fromCode("B"));
        assertNull(Transaction.fromCode("BUY"));
    }

    @Test
    public void earningsNoticeUnlessSwitchedOff() throws Exception {
        // With no settings stored, the earnings notice is posted. It carries no actions, no
        // vibrate default, and starts no sound.
        deliver(2, EARNINGS);
        Notification notice = posted();
        assertEquals("Earnings report", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("MSFT:before-open;expecting:1.50;shares:20\nIBM:;shares:5",
                notice.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNull(notice.actions);
        assertEquals(0, notice.defaults & Notification.DEFAULT_VIBRATE);
        assertTrue(players.isEmpty());
        // a tap on its body opens the app
        notice.contentIntent.send();
        await(() -> Host.current() instanceof LoginActivity);

        // Switching the earnings setting off suppresses only earnings notices; a later order
        // message still posts one. cancelAll runs first so that posted counts from zero.
        settings().edit().putBoolean(SettingsDialogFragment.EarningNotification, false).commit();
        cancelAll();
        deliver(2, EARNINGS);
        assertTrue(notices().isEmpty());
        deliver(1, PARTIAL_BUY);
        posted();
    }

    @Test
    public void soundVibrationAndLightFollowSettings() {
        // The defaults: vibration on, a red light with the show-lights flag, plus the auto-cancel
        // and alert-once flags.
        deliver(1, PARTIAL_BUY);
        Notification notice = posted();
        assertEquals(Notification.DEFAULT_VIBRATE, notice.defaults & Notification.DEFAULT_VIBRATE);
        assertEquals(Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE,
                notice.flags);
        assertEquals(Color.RED, notice.ledARGB);

        // A stored sound URI replaces the default. players is cleared so that played sees only
        // this delivery's player.
        settings().edit().putString(SettingsDialogFragment.SoundNotificationUri, PICKED.toString()).commit();
        players.clear();
        deliver(1, PARTIAL_BUY);
        assertEquals(DataSource.toDataSource(app(), PICKED), played());

        // With sound, vibration and light all off, no player is created, the vibrate default is
        // clear, and only the show-lights flag drops from the flags.
        settings().edit().putBoolean(SettingsDialogFragment.SoundNotification, false)
                .putBoolean(SettingsDialogFragment.VibrateNotification, false)
                .putBoolean(SettingsDialogFragment.LightNotification, false).commit();
        players.clear();
        // This is the third order delivery in this test, yet posted still expects a single notice,
        // so each new order notice must take the place of the one before.
        deliver(1, PARTIAL_BUY);
        notice = posted();
        assertTrue(players.isEmpty());
        assertEquals(0, notice.defaults & Notification.DEFAULT_VIBRATE);
        assertEquals(Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE, notice.flags);
    }

    /**
     * Builds order texts straight from JSON, with no service involved. With no RemQty the order
     * counts as fully executed, and the fractional quantity prints with five decimals. The SS
     * transaction gets no verb, so its line starts with a space; 100 minus 1 gives 99.
     */
    @Test
    public void textsOfFullAndPartialFills() throws Exception {
        Context context = app();
        OrderNotification order = new OrderNotification();
        order.create(new JSONObject("{\"Symbol\":\"AAPL\",\"OrderQty\":10.25,\"ExecPrice\":3,\"Transaction\":\"SELL\"}"));
        assertEquals("Order executed", order.getTitle(context));
        assertEquals("Sold 10.25000 AAPL at 3.00", order.getMessage(context)[0]);

        order.create(new JSONObject("{\"Symbol\":\"AAPL\",\"OrderQty\":100,\"RemQty\":1,\"ExecPrice\":1,\"Transaction\":\"SS\"}"));
        assertEquals("Order partially executed", order.getTitle(context));
        assertEquals(" 99 of 100 AAPL at 1.00", order.getMessage(context)[0]);

        // An option order. The underlying symbol stands in the text, the quantity counts contracts
        // (5 minus 2 gives 3), and a second line gives the side as Call, the strike to two places,
        // and the maturity as a short date in the default locale.
        long maturity = 1800000000000L;
        order.create(new JSONObject("{\"OrderQty\":5,\"RemQty\":2,\"ExecPrice\":2.5,\"Transaction\":\"BUY\","
                + "\"OptionFlag\":true,\"UnderlyingSymbol\":\"MSFT\",\"OptionType\":\"C\",\"StrikePrice\":150,"
                + "\"MaturityDate\":\"" + maturity + "\"}"));
        String[] lines = order.getMessage(context);
        assertEquals("Bought 3 of 5 MSFT contracts at 2.50", lines[0]);
        assertEquals("Call, strike 150.00, expiring " + DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(maturity)),
                lines[1]);
    }

    /** The phone's push service hands the message to the app's messaging service. */
    private static void deliver(int type, String payload) {
        // The service reads the notice type and the JSON payload from the message's data map under
        // these two keys.
        Map<String, String> data = new HashMap<>();
        data.put("NoticeType", String.valueOf(type));
        data.put("Payload", payload);
        Robolectric.buildService(NotificationFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
    }

    /**
     * Every notification the notification manager's shadow still holds.
     */
    private static List<Notification> notices() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Fails unless exactly one notification is held, then returns it.
     */
    private static Notification posted() {
        assertEquals(1, notices().size());
        return notices().get(0);
    }

    private static void cancelAll() {
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * The preferences file the settings dialog writes. Tests write into it to change what the next
     * delivery does.
     */
    private static SharedPreferences settings() {
        return app().getSharedPreferences(SettingsDialogFragment.AppSetting, Context.MODE_PRIVATE);
    }

    /** The one sound that started playing. */
    private DataSource played() {
        // Exactly one player must have been created since players was last cleared, and it must
        // have reached the started state.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        return players.get(0).getDataSource();
    }
}
