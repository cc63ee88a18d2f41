/*
 * Handles a hue change. It takes the hue of the reported color and combines it with the saturation
 * selector's stored saturation and value through computeColor. It then applies the alpha
 * selector's alpha and pushes the result to the alpha and saturation selectors, the dialog paint,
 * the hex text and the preview.
 */
package com.fenvovik.netstat.colorpicker;

import android.graphics.Paint;

class HueColorListener implements OnColorChangedListener {
	final PickerDialog dialog;
	final ColorSelector saturationSelector;
	final ColorSelector alphaSelector;
	final PreviewView preview;
	HueColorListener(PickerDialog dialog, ColorSelector saturationSelector, 
			ColorSelector alphaSelector, PreviewView preview) {
		
		this.dialog = dialog;
		this.saturationSelector = saturationSelector;
		this.alphaSelector = alphaSelector;
		this.preview=preview;
	}

	@Override
	public void onColorChanged(Paint p) {
		
		int col = saturationSelector.computeColor(p.getColor());
		// p is the paint the selector passed in, so the combined color is written back into that
		// object.
		p.setColor(col);
		p.setAlpha(alphaSelector.getColorAlpha());
		alphaSelector.setColor(p.getColor());
		
		saturationSelector.setColor(p.getColor());
		dialog.paint.setColor(p.getColor());
		// %08X prints the ARGB value as eight uppercase hex digits, for example opaque red as
		// #FFFF0000, a form Color.parseColor in the text watcher accepts.
		dialog.colorText.setText("#" + String.format("%08X",
				dialog.paint.getColor()));
		
		preview.invalidate();
		
		
		
	}
}
