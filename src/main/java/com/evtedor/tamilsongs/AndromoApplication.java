/*
 * Sets up process-wide state when the app starts. Before onCreate, it installs MultiDex so classes
 * in secondary dex files can load. In onCreate it caches the application context and resources in
 * static fields, initializes the SDKs, configures the rate prompt and OneSignal push, then applies
 * the stored preferences and listens for later changes. setTrackingEnabled relies on the cached
 * context, so it must run after onCreate.
 */
package com.evtedor.tamilsongs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;

import com.onesignal.OneSignal;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication {

	private static Context context;
	private static Resources resources;

	/**
	 * Returns null until onCreate has stored the context.
	 */
	public static Context getAppContext() {
		return context;
	}

	static void setTrackingEnabled(boolean trackingEnabled) {
		if (trackingEnabled) {
			ConsentManager.enableTracking();
		}
		else {
			// Uses the static context, which is still null if this runs before onCreate.
			ConsentManager.disableTracking(context);
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs in attachBaseContext, ahead of onCreate, so secondary dex classes are available
		// before any startup code touches them.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		resources = getResources();
		context = getApplicationContext();

		SdkInitializer.init(this);

		// Configure the rate prompt, then record the install date once and count this launch: the
		// stored count grows by one per process start.
		AppRate.with(this)
				.setInstallDays(1)
				.setLaunchTimes(0)
				.setRemindInterval(4)
				.setMessage(R.string.rate_popup_text)
				.monitor();

		OneSignal.startInit(this)
				.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
				.unsubscribeWhenNotificationsAreDisabled(true)
				.init();

		// Apply the stored preferences now and follow later changes
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		PreferencesHandler.applyPreferences(defaultSharedPreferences);
		// SharedPreferences holds change listeners only weakly, so this static field keeps the
		// listener from being garbage-collected.
		PreferencesHandler.changeListener = new PreferencesHandler.ChangeListener();
		defaultSharedPreferences.registerOnSharedPreferenceChangeListener(PreferencesHandler.changeListener);
	}
	
}
