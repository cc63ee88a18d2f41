/*
 * Handles alpha changes. It copies the reported color, including its alpha, into the dialog's
 * paint, rewrites the hex text and redraws the preview.
 */
package com.fenvovik.netstat.colorpicker;

import android.graphics.Paint;

class PreviewColorListener implements OnColorChangedListener {
	final PickerDialog dialog;
	final PreviewView preview;
	
	 PreviewColorListener(PickerDialog dialog, PreviewView preview) {
		this.dialog = dialog;
		this.preview = preview;
	}

	@Override
	public void onColorChanged(Paint p) {
		dialog.paint.setColor(p.getColor());
		dialog.colorText.setText("#" + String.format("%08X",
				dialog.paint.getColor()));
		preview.invalidate();
		
	}
}
