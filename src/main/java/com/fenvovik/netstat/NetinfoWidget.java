/*
 * Base provider for every widget size: each subclass only sets layoutId. An update starts
 * NWService and queues the widget ids together with that layout. Deleting a widget cancels its
 * notifications.
 */
package com.fenvovik.netstat;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class NetinfoWidget extends AppWidgetProvider {
	int layoutId;

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

		// clean up any notifications
		try {
			for (int appWidgetId : appWidgetIds) {
				NotificationManager nm = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
				// Each widget owns two notification ids, id*10+1 and id*10+2, so widget 7 uses 71
				// and 72.
				nm.cancel(appWidgetId * 10 + 1);
				nm.cancel(appWidgetId * 10 + 2);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, NWService.class));

		try {
			// if we got null then get the ids for this type
			if (appWidgetIds == null) {
				switch (this.layoutId) {
				case R.layout.widget1x1:
					appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, NW1x1.class));
					break;
				case R.layout.widget2x1:
					appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, NW2x1.class));
					break;
				case R.layout.widget4x1:
					appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, NW4x1.class));
					break;
				case R.layout.widgetls:
					appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, NWls.class));
					break;
				}
			}

			// Passes the layout along with the ids; any exception while resolving or queueing is
			// only printed.
			NWService.queueWidgets(appWidgetIds, this.layoutId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
