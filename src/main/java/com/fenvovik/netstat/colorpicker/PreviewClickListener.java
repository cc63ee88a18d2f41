/*
 * Clicking the preview confirms the choice: the dialog's working paint goes to the caller's
 * listener and the dialog closes.
 */
package com.fenvovik.netstat.colorpicker;

import android.view.View;

class PreviewClickListener implements View.OnClickListener {
	final PickerDialog dialog;
	PreviewClickListener(PickerDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.listener.onColorChanged(dialog.paint);
		dialog.dismiss();
		
	}
}
