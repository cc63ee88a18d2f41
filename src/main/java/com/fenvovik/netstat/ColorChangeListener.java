package com.fenvovik.netstat;

/**
 * Told by the colour picker dialog; wConfiguration is one.
 */
public interface ColorChangeListener {
	void onWidgetLayoutChanged(int layout);
}
