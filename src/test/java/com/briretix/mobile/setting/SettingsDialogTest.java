/*
 * Checks that the settings dialog stores its switches in the app's private preferences and shows
 * them again when it is reopened. The test first writes a stored value, then logs in and opens the
 * dialog from the main activity's menu through the open helper. It flips three switches and checks
 * the preferences and the app's data use type, then dismisses the dialog, reopens it and compares
 * the switches with what was saved. The streaming switch is the one that changes the data use
 * type, and it does so at the moment it is clicked.
 */
package com.briretix.mobile.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.briretix.api.DataUseType;
import com.briretix.host.AppTest;
import com.briretix.host.Host;
import com.briretix.mobile.R;
import com.briretix.mobile.platform.ActivityMainPlatform;

import org.junit.Test;

/** The settings dialog's switches are saved and read back; the streaming one sets the data use type. */
public class SettingsDialogTest extends AppTest {

    /**
     * SWITCHES and KEYS are parallel arrays: the switch at index i is stored under KEYS[i]. Every
     * loop below depends on both arrays having the same order and length.
     */
    private static final int[] SWITCHES = {R.id.setting_sound_switch_button, R.id.setting_vibrate_switch_button,
            R.id.setting_light_switch_button, R.id.setting_earning_switch_button, R.id.setting_streaming_quotes_switch_button};
    private static final String[] KEYS = {SettingsDialogFragment.SoundNotification, SettingsDialogFragment.VibrateNotification,
            SettingsDialogFragment.LightNotification, SettingsDialogFragment.EarningNotification, SettingsDialogFragment.StreamingQuotes};

    @Test
    public void switchesAreSavedAndReadBack() throws Exception {
        SharedPreferences settings = app().getSharedPreferences(SettingsDialogFragment.AppSetting, Context.MODE_PRIVATE);
        // Streaming quotes were turned off in an earlier session.
        settings.edit().putBoolean(SettingsDialogFragment.StreamingQuotes, false).commit();
        // Login happens after the preference is written, so the app starts with streaming already
        // off and reports the conserve-data type.
        ActivityMainPlatform main = login("alice");
        assertEquals(DataUseType.CONSERVE_DATA, app().getDataUseType());

        View dialog = open(main);
        assertEquals("Sound: default sound", ((TextView) dialog.findViewById(R.id.setting_sound_notification_text)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.setting_streaming_quotes_layout).getVisibility());
        // Only the streaming key has a stored value, and it is false. The other four switches have
        // no stored value and are expected to be checked.
        boolean[] shown = {true, true, true, true, false};
        for (int i = 0; i < SWITCHES.length; i++) {
            assertEquals(shown[i], ((CompoundButton) dialog.findViewById(SWITCHES[i])).isChecked());
        }
        // Stepping by 2 visits indexes 0, 2 and 4, which are sound, light and streaming.
        for (int i = 0; i < SWITCHES.length; i += 2) { // sound, light, streaming
            dialog.findViewById(SWITCHES[i]).performClick();
        }
        // These are the shown values with indexes 0, 2 and 4 flipped: true becomes false, true
        // becomes false, and false becomes true.
        boolean[] saved = {false, true, false, true, true};
        for (int i = 0; i < KEYS.length; i++) {
            // The default of true means a key that was never written reads as true, so sound and
            // light pass only if the clicks actually stored false. The key is passed as the
            // failure message.
            assertEquals(KEYS[i], saved[i], settings.getBoolean(KEYS[i], true));
        }
        // The data use type changes on the click itself, before the dialog is closed.
        assertEquals(DataUseType.FULL_DATA, app().getDataUseType());

        ((DialogFragment) main.getFragmentManager().findFragmentByTag(SettingsDialogFragment.class.getName())).dismiss();
        // Stepping after the dismiss lets the removal be processed before open looks the dialog up
        // again by the same tag.
        Host.step();
        dialog = open(main);
        for (int i = 0; i < SWITCHES.length; i++) {
            assertEquals(saved[i], ((CompoundButton) dialog.findViewById(SWITCHES[i])).isChecked());
        }
        // Clicking streaming again stores false and switches the app back to conserving data.
        dialog.findViewById(R.id.setting_streaming_quotes_switch_button).performClick();
        assertFalse(settings.getBoolean(SettingsDialogFragment.StreamingQuotes, true));
        assertEquals(DataUseType.CONSERVE_DATA, app().getDataUseType());
    }

    /**
     * Clicks the menu item through Robolectric's shadow and steps the host so the dialog is added.
     * It then finds the dialog by its class-name tag, asserts that it is showing and returns its
     * view so callers can look up switches inside it.
     */
    private static View open(ActivityMainPlatform main) {
        shadowOf(main).clickMenuItem(R.id.dataSet);
        Host.step();
        DialogFragment fragment = (DialogFragment) main.getFragmentManager().findFragmentByTag(SettingsDialogFragment.class.getName());
        assertTrue(fragment.getDialog().isShowing());
        return fragment.getView();
    }
}
