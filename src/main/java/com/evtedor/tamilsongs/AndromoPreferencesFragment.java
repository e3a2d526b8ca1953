package com.evtedor.tamilsongs;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	/**
	 * Passes the one_signal_preferences XML resource to the inherited a(int).
	 */
	@Override
	public final void a() {
		a(R.xml.one_signal_preferences);
	}
}
