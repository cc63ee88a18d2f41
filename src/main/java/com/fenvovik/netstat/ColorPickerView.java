package com.fenvovik.netstat;

import android.content.Context;
import android.view.View;

/**
 * Shows the colour the dialog was handed; a tap goes to the controller.
 */
class ColorPickerView extends View implements View.OnClickListener {
	final ColorPickerController controller;

	ColorPickerView(Context context, ColorPickerController controller, int color) {
		super(context);
		this.controller = controller;
		setBackgroundColor(color);
		setMinimumWidth(200);
		setMinimumHeight(200);
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		controller.colorTapped();
	}
}
