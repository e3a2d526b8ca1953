package com.evtedor.tamilsongs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;

import com.onesignal.ai;

import java.util.Date;

public class AndromoApplication extends AirBopApplication {

	/**
	 * Filled in onCreate; null for any caller that runs before the application is created.
	 */
	private static Context context;
	private static Resources resources;

	public static Context getAppContext() {
		return context;
	}

	static void setTrackingEnabled(boolean trackingEnabled) {
		if (trackingEnabled) {
			ConsentManager.enableTracking();
		}
		else {
			ConsentManager.disableTracking(context);
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installed in attachBaseContext so classes in secondary dex files can load before
		// onCreate runs.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		resources = getResources();
		context = getApplicationContext();

		SdkInitializer.init(this);

		// Configure the rate prompt, then record the install date and count this launch
		a.a.a.a_2 rate = a.a.a.a_2.a(this);
		rate.c = 1;
		rate.d = 0;
		rate.e_3 = 4;
		rate.b_3.g_3 = R.string.rate_popup_text;
		// A stored 0 means no install date yet, so the first launch time is written once and never
		// overwritten.
		if (rate.a_5.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0L) == 0L) {
			SharedPreferences.Editor editor = a.a.a.e.a(rate.a_5);
			editor.putLong("android_rate_install_date", new Date().getTime());
			editor.apply();
		}
		Context rateContext = rate.a_5;
		// Runs on every process start, so the stored count grows by one per launch.
		int launchTimes = a.a.a.e.c(rate.a_5) + 1;
		SharedPreferences.Editor editor = a.a.a.e.a(rateContext);
		editor.putInt("android_rate_launch_times", launchTimes);
		editor.apply();

		ai.a_2 config = ai.b(this);
		int logLevel = ai.k.c;
		ai.c().h = false;
		config.i = logLevel;
		config.f = true;
		ai.a(config);

		// Apply the stored preferences now and follow later changes
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		PreferencesHandler.applyPreferences(defaultSharedPreferences);
		// SharedPreferences holds listeners weakly, so the static field keeps this one from being
		// garbage collected.
		PreferencesHandler.changeListener = new PreferencesHandler.ChangeListener();
		defaultSharedPreferences.registerOnSharedPreferenceChangeListener(PreferencesHandler.changeListener);
	}
	
}
