/*
 * Handles saturation and value changes. It gives the reported color the alpha selector's alpha and
 * pushes it to the alpha selector so its gradient follows. It then stores the color in the dialog
 * paint, the hex text and the preview.
 */
package com.fenvovik.netstat.colorpicker;

import android.graphics.Paint;

class SaturationColorListener implements OnColorChangedListener {
	final PickerDialog dialog;
	final ColorSelector alphaSelector;
	final PreviewView preview;
	
	 SaturationColorListener(PickerDialog dialog, ColorSelector alphaSelector, 
			 PreviewView preview) {
		
		this.dialog = dialog;
		this.alphaSelector = alphaSelector;
		this.preview = preview;
	}

	@Override
	public void onColorChanged(Paint p) {
		
		// The alpha is set on p itself, so the reporting selector's paint also takes the new
		// alpha.
		p.setAlpha(alphaSelector.getColorAlpha());
		
		alphaSelector.setColor(p.getColor());
		
		
		dialog.paint.setColor(p.getColor());
		dialog.colorText.setText("#" + String.format("%08X",
				dialog.paint.getColor()));
		
		preview.invalidate();
		
	}
}
