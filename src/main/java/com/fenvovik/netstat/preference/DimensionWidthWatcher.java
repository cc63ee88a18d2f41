package com.fenvovik.netstat.preference;

import android.text.Editable;
import android.text.TextWatcher;

import com.fenvovik.netstat.wConfiguration;

/**
 * A class implementing a width text field watcher within the dimension widget.
 */
class DimensionWidthWatcher implements TextWatcher {
	final DimensionPreference preference;

	DimensionWidthWatcher(DimensionPreference pref) {
		preference = pref;
	}

	/**
	 * Callback to be invoked when the width value changes.
	 * <p>
	 * We save the new value to preferences.
	 * </p>
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		int t = 0;

		try {
			// Empty or non-numeric text, such as a cleared field, returns early. The previous
			// width and stored value stay as they were.
			t = Integer.parseInt(s.toString());
		} catch (Exception e) {
			return;
		}

		preference.width = t;

		// The value is stored per widget index under baseKey + "_width", for example
		// "pref_dim_p_width".
		wConfiguration.putWidgetLong(preference.index, preference.baseKey+"_width", Long.valueOf(preference.width));

	}
	
	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

}
