/*
 * Handles widget taps and the shutdown broadcast. A tap opens the configuration screen at once,
 * or, with the double-tap preference on, only on a second tap within 500 ms.
 */
package com.fenvovik.netstat;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class ClickReceiver extends BroadcastReceiver {
	static long lastClick = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action.equals("NetinfoWidget.CLICK_ACTION")) {
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

			// if double tap is used and we're not in the double tap window
			long now = SystemClock.uptimeMillis();
			if (now - lastClick >= 500 && wConfiguration.getBooleanPref("pref_configdoubletap", false)) {
				lastClick = now;
			} else {
				NWService.requestUpdateAll(context);
				NWService.startConfigActivity(appWidgetId);
				// Backdating lets the next tap start a fresh pair: taps at 1000 and 1300 open the
				// screen and store 800, so a tap at 1400 is 600 ms later and counts as a first
				// tap.
				lastClick = now - 500;
			}
		} else if (action.equals("android.intent.action.ACTION_SHUTDOWN")) {
			NWService.ringtoneBlocked = true;
		}
	}
}
