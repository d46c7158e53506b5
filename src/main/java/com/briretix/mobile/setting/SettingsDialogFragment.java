/*
 * Shows a dialog of notification and streaming-quote switches, all backed by one private
 * SharedPreferences file. onCreate reads each stored flag (default true) and the saved
 * notification-sound URI into fields. onCreateView seeds the switches from those fields, and each
 * switch listener writes its new value back through one shared editor. Tapping the sound label
 * opens the system ringtone picker, and onActivityResult stores the picked URI and refreshes the
 * label. The instance is retained across configuration changes, so the fields outlive each
 * recreated view.
 */
package com.briretix.mobile.setting;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briretix.api.DataUseType;
import com.briretix.api.QuoteType;
import com.briretix.api.User;
import com.briretix.mobile.OrbisApp;
import com.briretix.mobile.R;

public class SettingsDialogFragment extends DialogFragment {
	/**
	 * Name of the preferences file; the constants below are keys inside it, each built from the
	 * class's string form plus a suffix.
	 */
	public static final String AppSetting = SettingsDialogFragment.class + ".AppSetting";
	public static final String SoundNotification = SettingsDialogFragment.class + ".SoundNotification";
	/**
	 * The stored key text ends in "Url", so renaming it would orphan values already saved under
	 * it.
	 */
	public static final String SoundNotificationUri = SettingsDialogFragment.class + ".SoundNotificationUrl";
	public static final String VibrateNotification = SettingsDialogFragment.class + ".VibrateNotification";
	public static final String LightNotification = SettingsDialogFragment.class + ".LightNotification";
	public static final String EarningNotification = SettingsDialogFragment.class + ".EarningNotification";
	public static final String StreamingQuotes = SettingsDialogFragment.class + ".SteamingQuotes";

	/**
	 * These fields mirror the stored preferences; notificationSoundCheck also decides whether
	 * tapping the sound label opens the picker.
	 */
	private boolean notificationSoundCheck;
	private boolean notificationVibrateCheck;
	private boolean notificationLightCheck;
	private boolean notificationEarningCheck;
	private boolean streamQuote;
	private Uri uri;
	/**
	 * Kept as a field so onActivityResult can update the label after the picker returns.
	 */
	private TextView settingSoundNotificationText;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keep the fragment and its instance
		// (helpful for orientation changes)
		setRetainInstance(true);

		final Activity activity = getActivity();

		// With no activity the flags stay false and uri stays null until a later onCreate.
		if (activity == null) {
			return;
		}

		// Every flag defaults to true, so a fresh install starts with all notifications and
		// streaming on.
		final SharedPreferences sp = activity.getSharedPreferences(AppSetting, Context.MODE_PRIVATE);
		notificationSoundCheck = sp.getBoolean(SoundNotification, true);
		notificationVibrateCheck = sp.getBoolean(VibrateNotification, true);
		notificationLightCheck = sp.getBoolean(LightNotification, true);
		notificationEarningCheck = sp.getBoolean(EarningNotification, true);
		streamQuote = sp.getBoolean(StreamingQuotes, true);
		uri = Uri.parse(sp.getString(SoundNotificationUri, ""));
	}

	@Override
	public void onDestroyView() {
		final Dialog dialog = getDialog();

		// Clearing the dismiss message stops the retained dialog's view teardown from dismissing
		// the fragment during a configuration change.
		if ((dialog != null) && getRetainInstance()) {
			dialog.setDismissMessage(null);
		}

		super.onDestroyView();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final Dialog dialog = getDialog();
		final Window window = (dialog == null) ? null : dialog.getWindow();

		if (window != null) {
			// requestFeature must run before the dialog gets content, which is why it happens
			// here, before the layout is inflated.
			window.requestFeature(Window.FEATURE_NO_TITLE);
		}

		final View root = inflater.inflate(R.layout.setting_dialog, container, false);

		final Activity activity = getActivity();

		if (activity == null) {
			return root;
		}

		final OrbisApp application = (OrbisApp) activity.getApplication();

		if (application == null) {
			return root;
		}

		final com.kyleduo.switchbutton.SwitchButton soundSwitch = (com.kyleduo.switchbutton.SwitchButton) root.findViewById(R.id.setting_sound_switch_button);
		final com.kyleduo.switchbutton.SwitchButton vibrateSwitch = (com.kyleduo.switchbutton.SwitchButton) root.findViewById(R.id.setting_vibrate_switch_button);
		final com.kyleduo.switchbutton.SwitchButton lightSwitch = (com.kyleduo.switchbutton.SwitchButton) root.findViewById(R.id.setting_light_switch_button);
		final com.kyleduo.switchbutton.SwitchButton earningSwitch = (com.kyleduo.switchbutton.SwitchButton) root.findViewById(R.id.setting_earning_switch_button);
		final com.kyleduo.switchbutton.SwitchButton streamingQuotesSwitch = (com.kyleduo.switchbutton.SwitchButton) root.findViewById(R.id.setting_streaming_quotes_switch_button);
		settingSoundNotificationText = (TextView) root.findViewById(R.id.setting_sound_notification_text);

		if (settingSoundNotificationText != null) {
			// A missing or empty path shows the default-sound label instead of asking
			// RingtoneManager for a title.
			if ((uri == null) || (uri.getPath() == null) || (uri.getPath().length() == 0)) {
				settingSoundNotificationText.setText(getString(R.string.notification_sound_text, getString(R.string.notification_default_sound)));
			}
			else {
				final Ringtone ringtone = RingtoneManager.getRingtone(activity, uri);

				settingSoundNotificationText.setText(getString(R.string.notification_sound_text, ringtone.getTitle(activity)));
			}

			settingSoundNotificationText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The picker is only offered while sound notifications are switched on.
					if (notificationSoundCheck == false) {
						return;
					}

					final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);

					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.notification_sound_title));
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
					// The current URI is passed as both existing and default so the picker opens
					// on the saved choice.
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, uri);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
					// Request code 0; onActivityResult does not inspect it.
					startActivityForResult(intent, 0);
				}
			});
		}

		final SharedPreferences sp = activity.getSharedPreferences(AppSetting, Context.MODE_PRIVATE);
		// One editor is shared by every listener below; each apply() commits all pending edits in
		// the background.
		final SharedPreferences.Editor edit = sp.edit();

		if (soundSwitch != null) {
			// The initial state is set before the listener is attached, so seeding the switch
			// writes nothing back.
			soundSwitch.setCheckedImmediately(notificationSoundCheck);

			soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttons, final boolean isChecked) {
					notificationSoundCheck = isChecked;
					edit.putBoolean(SoundNotification, notificationSoundCheck);
					edit.apply();
				}
			});
		}

		if (vibrateSwitch != null) {
			vibrateSwitch.setCheckedImmediately(notificationVibrateCheck);

			vibrateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttons, final boolean isChecked) {
					notificationVibrateCheck = isChecked;
					edit.putBoolean(VibrateNotification, notificationVibrateCheck);
					edit.apply();
				}
			});
		}

		if (lightSwitch != null) {
			lightSwitch.setCheckedImmediately(notificationLightCheck);

			lightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttons, final boolean isChecked) {
					notificationLightCheck = isChecked;
					edit.putBoolean(LightNotification, notificationLightCheck);
					edit.apply();
				}
			});
		}

		if (earningSwitch != null) {
			earningSwitch.setCheckedImmediately(notificationEarningCheck);

			earningSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttons, final boolean isChecked) {
					notificationEarningCheck = isChecked;
					edit.putBoolean(EarningNotification, notificationEarningCheck);
					edit.apply();
				}
			});
		}

		if (streamingQuotesSwitch != null) {
			streamingQuotesSwitch.setCheckedImmediately(streamQuote);
			streamingQuotesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttons, final boolean isChecked) {
					// The activity is fetched again because the toggle can fire after the fragment
					// has detached.
					final Activity activity = getActivity();

					if (activity == null) {
						return;
					}

					final OrbisApp application = (OrbisApp) activity.getApplication();

					if (application == null) {
						return;
					}

					// The flag is only stored when an application object is available, keeping the
					// preference and the data-use mode in step.
					streamQuote = isChecked;
					edit.putBoolean(StreamingQuotes, streamQuote);

					// Streaming on selects FULL_DATA, off selects CONSERVE_DATA; the preference is
					// applied afterwards.
					if (streamQuote == true) {
						application.setDataUseType(DataUseType.FULL_DATA);
					}
					else {
						application.setDataUseType(DataUseType.CONSERVE_DATA);
					}

					edit.apply();
				}
			});
		}

		final LinearLayout notificationLayout = (LinearLayout) root.findViewById(R.id.setting_notification_layout);

		if (notificationLayout != null) {
			notificationLayout.setVisibility(View.VISIBLE);
		}

		final LinearLayout streamingQuotesLayout = (LinearLayout) root.findViewById(R.id.setting_streaming_quotes_layout);

		if (streamingQuotesLayout != null) {
			// With no current user the row keeps its layout visibility; a user with delayed quotes
			// gets the row hidden.
			final User user = application.getCurrentUser();

			if (user != null) {
				if (user.getQuoteType() == QuoteType.DELAYED) {
					streamingQuotesLayout.setVisibility(View.GONE);
				}
				else {
					streamingQuotesLayout.setVisibility(View.VISIBLE);
				}
			}
		}

		return root;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		final Activity activity = getActivity();

		if ((data != null) && (activity != null)) {
			// The URI chosen in the ringtone picker.
			final Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			final SharedPreferences sp = activity.getSharedPreferences(AppSetting, Context.MODE_PRIVATE);

			// Only a URI with a non-empty path is saved and shown by title; otherwise the label
			// returns to the default sound while the stored URI and the uri field stay as they
			// were.
			if ((uri != null) && (uri.getPath() != null) && (uri.getPath().length() != 0) && (settingSoundNotificationText != null)) {
				final Ringtone ringtone = RingtoneManager.getRingtone(activity, uri);

				settingSoundNotificationText.setText(getString(R.string.notification_sound_text, ringtone.getTitle(activity)));

				final SharedPreferences.Editor edit = sp.edit();

				edit.putString(SoundNotificationUri, uri.toString());
				edit.apply();
				this.uri = uri;
			}
			else {
				settingSoundNotificationText.setText(getString(R.string.notification_sound_text, activity.getString(R.string.notification_default_sound)));
			}
		}
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		// When embedded without a dialog, showsDialog is turned off before the superclass call,
		// which would otherwise try to attach the view to a dialog.
		if (getDialog() == null) {
			setShowsDialog(false);
		}

		super.onActivityCreated(savedInstanceState);
	}
}
