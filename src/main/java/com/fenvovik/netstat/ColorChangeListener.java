package com.fenvovik.netstat;

/**
 * The listener a colour picker dialog is handed; wConfiguration is one.
 */
public interface ColorChangeListener {
	void onWidgetLayoutChanged(int layout);
}
