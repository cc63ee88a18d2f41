package com.fenvovik.netstat;

/**
 * Acts on the colour picker dialog it is bound to for the picker's view.
 */
class ColorPickerController {
	final ColorPickerDialog dialog;

	ColorPickerController(ColorPickerDialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * A tap on the colour closes the dialog.
	 */
	void colorTapped() {
		dialog.dismiss();
	}
}
