/*
 * Holds the latest battery readings in public fields. Constructing it registers it for
 * battery-change broadcasts on the application context. Each broadcast refreshes the fields and
 * then asks NWService to redraw all widgets, even if parsing threw.
 */
package com.fenvovik.netstat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryReceiver extends BroadcastReceiver {
	/**
	 * Indexed by the code from the broadcast. A negative code, or one past the end of the table,
	 * maps to the empty first entry, as in the other two tables.
	 */
	private static final String[] plugTypes = { "", "AC", "USB" };
	private static final String[] healthNames = { "", "UNKNW", "GOOD", "OVERHEAT", "DEAD", "OVER_VOLTAGE", "FAILURE", "COLD" };
	private static final String[] statusNames = { "", "UNKNW", "CHARGING", "DISCHARGING", "NOT_CHARGING", "FULL" };

	public int batteryPercent;
	public int voltage;
	public int temperatureF;
	public int temperature;
	public String healthText;
	public String plugType;
	public String statusText;

	BatteryReceiver(Context c) {
		IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Context appContext = c.getApplicationContext();
		appContext.registerReceiver(this, batteryFilter);
	}

	@Override
	public void onReceive(Context context, Intent batteryStatus) {
		try {
			// extract our data
			temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
			// Temperature arrives in tenths of a degree Celsius, so this gives tenths of
			// Fahrenheit: 250 becomes 250*9/5+320 = 770, that is 77.0.
			temperatureF = temperature * 9 / 5 + 320;
			voltage = batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);

			int plugType = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			if (plugType > 2 || plugType < 0) plugType = 0;
			this.plugType = plugTypes[plugType];

			int health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
			if (health > 7 || health < 0) health = 0;
			this.healthText = healthNames[health];

			int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			if (status > 5 || status < 0) status = 0;
			this.statusText = statusNames[status];

			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			this.batteryPercent = -1;
			// Stays -1 without a usable level and scale. Level 45 of 100 gives 45, and level 3 of
			// 5 gives 60.
			if (level >= 0 && scale > 0) this.batteryPercent = level * 100 / scale;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		NWService.requestUpdateAll(context);
	}
};
