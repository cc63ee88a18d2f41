package com.fenvovik.netstat.preference;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;

import com.fenvovik.netstat.wConfiguration;

/**
 * A class implementing a height text field watcher within the dimension widget.
 *
 */
class DimensionHeightWatcher implements TextWatcher {
	final DimensionPreference preference;

	DimensionHeightWatcher(DimensionPreference pref) {
		preference = pref;
	}

	/**
	 * Callback to be invoked when the height value changes.
	 * <p>
	 * We save the new value to preferences.
	 * </p>
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		int t = 0;

		try {
			// Empty or non-numeric text, such as a cleared field, returns early. The previous
			// height and stored value stay as they were.
			t = Integer.parseInt(s.toString());
		} catch (Exception e) {
			return;
		}

		preference.height = t;

		// The value is stored per widget index under baseKey + "_height", for example
		// "pref_dim_l_height".
		wConfiguration.putWidgetLong(preference.index, preference.baseKey+"_height", Long.valueOf(preference.height));

		Log.d("PREFFF",preference.baseKey+"_height "+preference.index);
	}
	
	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

}
