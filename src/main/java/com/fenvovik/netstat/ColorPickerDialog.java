/*
 * Dialog that shows a ColorPickerView starting at the color passed to the constructor, and keeps
 * the listener in a package-visible field.
 */
package com.fenvovik.netstat;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

public class ColorPickerDialog extends Dialog {
	private int color = 0;
	ColorChangeListener listener;

	public ColorPickerDialog(Context context, ColorChangeListener listener, int currentColor) {
		super(context);
		this.listener = listener;
		color = currentColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The controller is built around this dialog before the view that takes it.
		ColorPickerController colorPickerController = new ColorPickerController(this);
		setContentView(new ColorPickerView(getContext(), colorPickerController, color));
		setTitle("Pick a Color");
	}
}
