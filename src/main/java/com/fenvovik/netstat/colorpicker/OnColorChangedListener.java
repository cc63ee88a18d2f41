/*
 * Callback used by the selectors and by the dialog's caller, receiving a Paint that carries the
 * chosen color.
 */
package com.fenvovik.netstat.colorpicker;

import android.graphics.Paint;

public interface OnColorChangedListener {
	public void onColorChanged(Paint p);
}
