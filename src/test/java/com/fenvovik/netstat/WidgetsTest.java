/*
 * Runs the widgets against a simulated radio, battery and broadcasts, and checks what NWService
 * reads and draws. Placing each widget size must draw the network values, the signal icon and text
 * into the frame bitmap. Signal, battery and address changes must update the service's values and
 * queue an update-all start. Deleting a widget must cancel its notifications, and shutdown must
 * block the network sound.
 */
package com.fenvovik.netstat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.fenvovik.netstat.codec.ByteCodec;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class WidgetsTest extends PhoneTestBase {
	/**
	 * Action of the service start that every reading change is expected to queue.
	 */
	static final String UPDATE_ALL = "com.fenvovik.netstat.UPDATE_ALL";

	@Test
	public void placingEachSizeDrawsTheNetworkAndTheIndicator() throws Exception {
		int small = place(NW1x1.class, R.layout.widget1x1);
		int wide = place(NW2x1.class, R.layout.widget2x1);
		int large = place(NW4x1.class, R.layout.widget4x1);
		// The 1x1 widget uses LAC mode 1 and CID mode 1, the 2x1 widget CID mode 2, and the 4x1
		// widget keeps the defaults.
		prefs().edit().putString("pref_LACmode$" + small, "1").putString("pref_CIDmode$" + small, "1")
				.putString("pref_CIDmode$" + wide, "2").commit();
		deliverServiceStarts();
		radio.setSignalStrength(gsm(-75));
		redraw();

		assertEquals("Demo Mobile", NWService.networkOperatorName);
		assertEquals("26201", NWService.networkOperator);
		assertEquals("GSM ", NWService.phoneType);
		assertEquals("LTE", NWService.networkTypeName);
		assertEquals("-75dBm", NWService.phoneStateListener.signalDbmText);
		assertEquals("Signal: -75dBm", NWService.phoneStateListener.signalLabel);
		// Hexadecimal LAC 1267 (4711), and CID mode 1 keeps the low 16 bits of 27440068, giving
		// 46020.
		assertEquals("LAC:1267 CID:46020", NWService.widgetStates.get(small).infoText);
		// CID mode 2 shows 27440068 in hexadecimal.
		assertEquals("LAC:4711 CID:1A2B3C4", NWService.widgetStates.get(wide).infoText);
		assertEquals("LAC:4711 CID:27440068", NWService.widgetStates.get(large).infoText);

		// (113 - 75) / 7: five of the seven bars are filled, from the start towards the end colour
		assertEquals(5, NWService.phoneStateListener.signalLevel);
		WidgetState state = NWService.widgetStates.get(large);
		Bitmap icon = state.iconPainter.getIcon(5);
		// A seventh of the width is one bar step, and 3 pixels above the bottom lies inside every
		// bar, since bars reach height - 1.
		int bar = icon.getWidth() / 7, bottom = icon.getHeight() - 3;
		// The first bar blends at t = 0, so it is the start colour.
		assertEquals(0xFFF3F9FA, icon.getPixel(bar / 3, bottom));
		// The seventh bar blends at t = 1 and is filled at level 7, so it is the end colour.
		assertEquals(0xFF32638B, state.iconPainter.getIcon(7).getPixel(6 * bar + bar / 3, bottom));
		// At level 5 only bars 0 to 4 are filled, so the inside of bar 5 stays transparent.
		assertEquals(0, Color.alpha(icon.getPixel(5 * bar + bar / 3, bottom)));
		for (int id : new int[] { small, wide, large }) {
			WidgetState ws = NWService.widgetStates.get(id);
			// A third of a bar in from an offset of 3 scaled pixels, where the test expects the
			// icon on the frame.
			int x = (int) (3 * NWService.scale) + ws.iconPainter.getIcon(5).getWidth() / 21;
			// The 1x1 icon sits below the text, 35 scaled pixels down; the other sizes use 3.
			int y = (int) ((id == small ? 35 : 3) * NWService.scale) + ws.iconPainter.getIcon(5).getHeight() - 3;
			assertEquals(0xFFF3F9FA, ws.frameBitmap.getPixel(x, y));
			assertTrue("text is drawn on widget " + id, textPixels(ws.frameBitmap) > 50);
			assertNotNull(ws.clickPendingIntent);
		}
	}

	@Test
	public void anUpdateWithoutIdsQueuesTheWidgetsOfItsOwnType() {
		// Clearing the states and calling onUpdate with no ids must queue the widgets of that
		// provider's own class again.
		int id = place(NWls.class, R.layout.widgetls);
		NWService.widgetStates.clear();
		new NWls().onUpdate(app, AppWidgetManager.getInstance(app), null);
		assertEquals(R.layout.widgetls, NWService.widgetStates.get(id).layoutId);
	}

	/** Pixels in the text colour inside the outline. */
	static int textPixels(Bitmap picture) {
		// Counts only pixels at least 4 pixels inside each edge, so the outline is not counted.
		int count = 0;
		for (int x = 4; x < picture.getWidth() - 4; x++)
			for (int y = 4; y < picture.getHeight() - 4; y++)
				if (picture.getPixel(x, y) == 0xFF00FF00) count++;
		return count;
	}

	@Test
	public void signalChangesUpdateTheValuesAndAskForARedraw() throws Exception {
		place(NW4x1.class, R.layout.widget4x1);
		deliverServiceStarts();
		// The listener is called at once: -85 dBm gives (113 - 85) / 7 = 4 filled bars.
		radio.setSignalStrength(gsm(-85));
		assertEquals(-85, NWService.phoneStateListener.signalDbm);
		assertEquals(4, NWService.phoneStateListener.signalLevel);
		assertEquals(UPDATE_ALL, shadowOf(app).getNextStartedService().getAction());

		radio.setNetworkType(TelephonyManager.NETWORK_TYPE_CDMA);
		radio.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		// Drains the queued starts, so the next check sees only the start the CDMA reading queues.
		redraw();
		// The first argument is the CDMA dBm, -80; the rest are the other CDMA and EVDO values.
		CellSignalStrength cdma = ReflectionHelpers.callConstructor(CellSignalStrengthCdma.class,
				ClassParameter.from(int.class, -80), ClassParameter.from(int.class, -90), ClassParameter.from(int.class, -70),
				ClassParameter.from(int.class, -100), ClassParameter.from(int.class, 5));
		SignalStrength signal = SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(cdma)).build();
		radio.setSignalStrength(signal);
		// CDMA range -110..-65 in steps of 6 dB
		assertEquals(-80, NWService.phoneStateListener.signalDbm);
		// (-80 + 110) / 6 = 5.
		assertEquals(5, NWService.phoneStateListener.signalLevel);
		assertEquals("-80", NWService.phoneStateListener.signalValue);
		assertEquals(UPDATE_ALL, shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void batteryBroadcastIsReadAndAsksForARedraw() throws Exception {
		place(NW4x1.class, R.layout.widget4x1);
		redraw();
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
				.putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_TEMPERATURE, 250)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, 4100).putExtra(BatteryManager.EXTRA_PLUGGED, 2)
				.putExtra(BatteryManager.EXTRA_HEALTH, 9).putExtra(BatteryManager.EXTRA_STATUS, 2));
		// Runs the receiver on the main thread before the values are read.
		shadowOf(Looper.getMainLooper()).idle();
		BatteryReceiver battery = NWService.batteryReceiver;
		// Level 45 out of a scale of 50 is 90 %.
		assertEquals(90, battery.batteryPercent);
		// 250 tenths of °C are 25 °C, or 77 °F, kept in tenths: 250 * 9 / 5 + 320 = 770.
		assertEquals(770, battery.temperatureF);
		assertEquals("USB", battery.plugType);
		assertEquals("", battery.healthText);
		assertEquals("CHARGING", battery.statusText);
		assertEquals(UPDATE_ALL, shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void ipChangedBroadcastSetsTheAddressesAndABadPayloadClearsOnlyItsOwn() throws Exception {
		place(NW4x1.class, R.layout.widget4x1);
		redraw();
		// Each payload is Base64 of an address and a host; the host "-" is stored as empty.
		app.sendBroadcast(new Intent("com.fenvovik.ip.changed").putExtra("ip4", ByteCodec.encode("203.0.113.7 -".getBytes()))
				.putExtra("ip6", ByteCodec.encode("2001:db8::7 host6.example".getBytes())));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("203.0.113.7", NWService.ip4);
		assertEquals("", NWService.ip4Host);
		assertEquals("host6.example", NWService.ip6Host);
		assertEquals(UPDATE_ALL, shadowOf(app).getNextStartedService().getAction());

		// The ip6 value is not Base64, so both IPv6 fields are cleared while IPv4 is still
		// updated.
		app.sendBroadcast(new Intent("com.fenvovik.ip.changed").putExtra("ip4", ByteCodec.encode("198.51.100.1 a.example".getBytes()))
				.putExtra("ip6", "not Base64!"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("198.51.100.1", NWService.ip4);
		assertEquals("a.example", NWService.ip4Host);
		assertEquals("", NWService.ip6);
		assertEquals("", NWService.ip6Host);
	}

	@Test
	public void removingAWidgetCancelsItsNotifications() {
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		for (int id : new int[] { 71, 72, 81 })
			notifications.notify(id, new android.app.Notification.Builder(app).setSmallIcon(R.drawable.signal0).build());
		// Of the three ids posted, only 81 must survive deleting widget 7.
		new NW4x1().onDeleted(app, new int[] { 7 });
		assertEquals(1, shadowOf(notifications).size());
		assertNotNull(shadowOf(notifications).getNotification(81));
	}

	@Test
	public void shutdownBlocksTheNetworkSound() {
		// The flag is static and outlives a test, so it is reset first.
		NWService.ringtoneBlocked = false;
		app.sendBroadcast(new Intent("android.intent.action.ACTION_SHUTDOWN"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(NWService.ringtoneBlocked);
	}
}
