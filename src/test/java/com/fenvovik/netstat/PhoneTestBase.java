package com.fenvovik.netstat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

/**
 * The phone's part under Robolectric: the radio's readings, widget placement, and service starts
 * handed to NWService as the system would. Bitmaps are painted for real (native graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PhoneTestBase {
	Application app;
	ShadowTelephonyManager radio;
	ServiceController<NWService> service;

	@Before
	public void phone() throws Exception {
		stopService();
		app = RuntimeEnvironment.getApplication();
		radio = shadowOf(app.getSystemService(TelephonyManager.class));
		radio.setNetworkOperatorName("Demo Mobile");
		radio.setNetworkOperator("26201");
		radio.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		radio.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(4711, 27440068);
		radio.setCellLocation(cell);
	}

	/**
	 * NWService keeps its state in statics, which outlive a test's application: its thread is
	 * ended and its first start made to run again.
	 */
	static void stopService() throws Exception {
		Thread thread = (Thread) field("mainThread").get(null);
		if (thread != null) {
			NWService.running = false;
			thread.interrupt();
			thread.join();
			NWService.running = true;
		}
		field("started").set(null, false);
		((Collection<?>) field("pendingWidgetIds").get(null)).clear();
		NWService.widgetStates.clear();
		NWService.appContext = null;
	}

	static Field field(String name) throws NoSuchFieldException {
		Field field = NWService.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** A GSM signal of the given dBm. */
	static SignalStrength gsm(int dbm) {
		return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
				CellSignalStrengthGsmBuilder.newBuilder().setRssi(dbm).build())).build();
	}

	SharedPreferences prefs() {
		return app.getSharedPreferences("com.fenvovik.netstat_preferences", Context.MODE_PRIVATE);
	}

	/** Places a widget: the system calls its provider's onUpdate. */
	int place(Class<? extends AppWidgetProvider> provider, int layout) {
		return shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, layout);
	}

	/** Hands the pending service starts to NWService. */
	void deliverServiceStarts() {
		Intent start;
		while ((start = shadowOf(app).getNextStartedService()) != null) {
			if (service == null) service = Robolectric.buildService(NWService.class, start).create();
			service.withIntent(start).startCommand(0, 1);
		}
	}

	/** Delivers the pending starts and waits until the service's thread has drawn the queued widgets. */
	void redraw() throws Exception {
		int before = NWService.frameCount;
		deliverServiceStarts();
		for (int tries = 0; NWService.frameCount == before; tries++) {
			if (tries == 200) throw new AssertionError("no widget was drawn");
			Thread.sleep(50);
		}
		synchronized (field("lock").get(null)) {
			// the drawing pass holds this lock until every queued widget is drawn
		}
	}
}
