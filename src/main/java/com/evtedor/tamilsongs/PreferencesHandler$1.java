package com.evtedor.tamilsongs;

import android.content.SharedPreferences;

// PreferencesHandler.changeListener: applies each setting as it changes
class PreferencesHandler$1 implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        PreferencesHandler.applyPreference(prefs, key);
    }
}
