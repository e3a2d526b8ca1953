package com.evtedor.tamilsongs;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
	/**
	 * Passes the one_signal_preferences XML resource to the inherited addPreferencesFromResource(int).
	 */
	@Override
	public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.one_signal_preferences);
	}

	/**
	 * AndromoActivity shows the fragment over the screen's own content, so it needs a background.
	 */
	@Override
	public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.setBackgroundColor(ThemeAttributes.resolveColor(getContext(), android.R.attr.colorBackground));
	}
}
