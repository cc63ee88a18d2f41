/*
 * Watches the dialog's hex text field. On every edit it tries to parse the text as a color. When
 * the parsed color differs from the dialog's paint, it is written to that paint and to all three
 * selectors, and the preview is redrawn.
 */
package com.fenvovik.netstat.colorpicker;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;

class ColorTextWatcher implements TextWatcher {
		
	final PickerDialog dialog;
	final ColorSelector saturationSelector;
	final ColorSelector alphaSelector;
	final ColorSelector hueSelector;
	final PreviewView preview;

	ColorTextWatcher(PickerDialog dialog, ColorSelector saturationSelector,
			ColorSelector alphaSelector, ColorSelector hueSelector, PreviewView preview) {
		
		this.dialog = dialog;
		this.saturationSelector = saturationSelector;
		this.alphaSelector = alphaSelector;
		this.hueSelector = hueSelector;
		this.preview = preview;
	}

	@Override
	public void afterTextChanged(Editable s) {
		
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
		int col=0;
		try {
			col = Color.parseColor(s.toString());
		}
		catch (Exception e) {
			// Text that is not a valid color leaves the current color unchanged.
			return;
		}
		
		// The listeners write the hex text back after updating dialog.paint, which fires this
		// watcher again with an equal color. This check keeps that echo from pushing the same
		// color to the selectors a second time.
		if (dialog.paint.getColor() != col) {
			dialog.paint.setColor(col);
		
			saturationSelector.setColor(col);
			alphaSelector.setColor(col);
			hueSelector.setColor(col);
			preview.invalidate();
		}
		
	}
}
