package com.fenvovik.netstat;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The OK button of the info alert: closes the alert and the activity behind it.
 */
class OkClickListener implements DialogInterface.OnClickListener {
	final Activity activity;

	OkClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.finish();
	}
}
