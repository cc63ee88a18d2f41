/*
 * Tests the settings screen of one 4x1 widget and the widget's click. A tap sends the widget's
 * click intent and must open the settings for that widget, or wait for a second tap when double
 * tap is on. The screen's preferences must carry the widget id in their keys, and their summaries
 * must follow changes. Leaving the screen must redraw the widget. Colour, address, signal, help,
 * market and dimension rows must each do their part.
 */
package com.fenvovik.netstat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvovik.netstat.preference.ColorPreference;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

public class SettingsTest extends PhoneTestBase {
	int id;

	/**
	 * Delivers the service starts and sets a signal, so redraw() sees a drawn frame with an icon
	 * and text.
	 */
	int placeAndDraw() throws Exception {
		id = place(NW4x1.class, R.layout.widget4x1);
		deliverServiceStarts();
		radio.setSignalStrength(gsm(-75));
		redraw();
		return id;
	}

	/**
	 * The intent carries the widget id and layout, as the one a tap opens does.
	 */
	ActivityController<wConfiguration> openSettings() {
		return Robolectric.buildActivity(wConfiguration.class, new Intent(app, wConfiguration.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("WIDGET_LAYOUT", R.layout.widget4x1)).setup();
	}

	void tap() throws Exception {
		NWService.widgetStates.get(id).clickPendingIntent.send();
		// Runs the main-thread work the click intent starts, so a started activity is recorded
		// before the check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tapOpensTheSettingsOfThatWidgetAndDoubleTapNeedsASecondTapWithin500ms() throws Exception {
		placeAndDraw();
		// Moves the clock 2 s on, so this tap does not follow any earlier one closely.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		tap();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(wConfiguration.class.getName(), opened.getComponent().getClassName());
		assertEquals(id, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertEquals(R.layout.widget4x1, opened.getIntExtra("WIDGET_LAYOUT", -1));

		prefs().edit().putBoolean("pref_configdoubletap", true).commit();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		// With double tap on, a single tap opens nothing.
		tap();
		assertNull(shadowOf(app).getNextStartedActivity());
		// 600 ms is past the 500 ms window, so this tap also opens nothing and counts as a new
		// first tap.
		ShadowSystemClock.advanceBy(Duration.ofMillis(600));
		tap();
		assertNull(shadowOf(app).getNextStartedActivity());
		// 300 ms after the last tap is inside the window, so the settings open.
		ShadowSystemClock.advanceBy(Duration.ofMillis(300));
		tap();
		assertEquals(id, shadowOf(app).getNextStartedActivity().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	@Test
	public void settingsAreKeyedPerWidgetFollowChangesAndRedrawTheWidgetOnLeaving() throws Exception {
		placeAndDraw();
		ActivityController<wConfiguration> settings = openSettings();
		wConfiguration screen = settings.get();
		int count = 0;
		// Each preference must be one of four global keys or end with "$" and the widget id.
		for (int j = 0; j < screen.getPreferenceScreen().getPreferenceCount(); j++) {
			PreferenceGroup group = (PreferenceGroup) screen.getPreferenceScreen().getPreference(j);
			for (int i = 0; i < group.getPreferenceCount(); i++, count++) {
				String key = group.getPreference(i).getKey();
				boolean global = key.equals("pref_snd_reg") || key.equals("pref_snd_ureg") || key.equals("pref_configdoubletap")
						|| key.equals("pref_iptester");
				assertTrue(key, global || key.endsWith("$" + id));
			}
		}
		// 32 rows across all groups.
		assertEquals(32, count);
		Preference lac = screen.findPreference("pref_LACmode$" + id), cid = screen.findPreference("pref_CIDmode$" + id);
		assertEquals("Decimal", lac.getSummary());
		assertEquals("Decimal", cid.getSummary());
		assertEquals("Current 17dp", screen.findPreference("pref_fontsize$" + id).getSummary());
		// the paid preferences stay locked
		assertFalse(screen.findPreference("pref_textcolor$" + id).isEnabled());

		((ListPreference) lac).setValue("1");
		((ListPreference) cid).setValue("1");
		// The same value "1" means hexadecimal for LAC but the low 16 bits for CID.
		assertEquals("Hexadecimal", lac.getSummary());
		assertEquals("Decimal, low 16 bits", cid.getSummary());

		// A copy, so the comparison below is made against the pixels as they were before leaving.
		Bitmap before = NWService.widgetStates.get(id).frameBitmap.copy(Bitmap.Config.ARGB_8888, false);
		// Leaving the screen asks for the redraw; redraw() waits until a new frame is drawn.
		settings.pause().stop();
		redraw();
		// 4711 in hexadecimal is 1267, and the low 16 bits of 27440068 (0x1A2B3C4) are 0xB3C4,
		// 46020.
		assertEquals("LAC:1267 CID:46020", NWService.widgetStates.get(id).infoText);
		assertFalse(before.sameAs(NWService.widgetStates.get(id).frameBitmap));
	}

	/**
	 * With no row to reuse, a new row view is built for the preference.
	 */
	View bind(wConfiguration screen, String key) {
		return screen.findPreference(key).getView(null, screen.getListView());
	}

	@Test
	public void colourPickerStoresATypedColourOnPreviewTap() throws Exception {
		placeAndDraw();
		wConfiguration screen = openSettings().get();
		ColorPreference text = (ColorPreference) screen.findPreference("pref_textcolor$" + id);
		// A click on the first colour swatch opens the picker.
		text.onClick(bind(screen, text.getKey()).findViewById(R.id.color1));
		ShadowDialog picker = shadowOf(ShadowDialog.getLatestDialog());
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.colorText)).setText("#FF112233");
		ShadowDialog.getLatestDialog().findViewById(R.id.preview_new).performClick();
		assertTrue(picker.hasBeenDismissed());
		// The colour is stored as the signed decimal text of the int.
		assertEquals("" + 0xFF112233, prefs().getString("pref_textcolor$" + id, null));

		// a hue picked for a transparent colour keeps it transparent, in the text as well
		text.onClick(bind(screen, text.getKey()).findViewById(R.id.color1));
		EditText typed = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.colorText);
		typed.setText("#00112233");
		// A touch at (0, 0) on the hue selector picks a new hue.
		ShadowDialog.getLatestDialog().findViewById(R.id.hueselector).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(typed.getText().toString(), typed.getText().toString().startsWith("#00"));
		ShadowDialog.getLatestDialog().findViewById(R.id.preview_new).performClick();
		// The stored text is read back through Long, then cast to int, to take its alpha.
		assertEquals(0, Color.alpha((int) Long.parseLong(prefs().getString("pref_textcolor$" + id, null))));
	}

	@Test
	public void preferenceViewsShowTheAddressesAndSignalPartsAndOpenTheirTargets() throws Exception {
		placeAndDraw();
		// Sets the service's address fields before the screen is opened, so its rows show them.
		NWService.ip4 = "203.0.113.7";
		NWService.ip6Host = "host6.example";
		wConfiguration screen = openSettings().get();
		String ip = ((TextView) bind(screen, "pref_iptester").findViewById(R.id.ipmtext)).getText().toString();
		assertTrue(ip, ip.contains("$$IP4$ 203.0.113.7") && ip.contains("$$IP6HOST$ host6.example"));
		String parts = ((TextView) bind(screen, "pref_ssstring$" + id).findViewById(R.id.SSString)).getText().toString();
		// The signal-parts row starts with the token "$$ESS:1$", two spaces, then that part's
		// value.
		assertTrue(parts, parts.startsWith("$$ESS:1$  " + NWService.phoneStateListener.signalParts[1] + "\n"));

		// The help row opens a view intent for the help page, with the language passed as a
		// parameter.
		screen.findPreference("pref_help$" + id).performClick(screen.getPreferenceScreen());
		Intent help = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertTrue(help.getDataString(), help.getDataString().startsWith("http://help.example/Netstat?lang="));
		// The appearance row opens the market screen.
		screen.findPreference("pref_appearance$" + id).performClick(screen.getPreferenceScreen());
		assertEquals(MarketActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void dimensionFieldsStoreNumbersForTheWidgetOnly() throws Exception {
		placeAndDraw();
		wConfiguration screen = openSettings().get();
		View fields = bind(screen, "pref_dim_p$" + id);
		((EditText) fields.findViewById(R.id.pref_dim_width)).setText("120");
		((EditText) fields.findViewById(R.id.pref_dim_height)).setText("80");
		// Each number is stored as a long under the row's key with a "_width" or "_height" suffix
		// and the widget id.
		assertEquals(120, prefs().getLong("pref_dim_p_width$" + id, -1));
		assertEquals(80, prefs().getLong("pref_dim_p_height$" + id, -1));
		((EditText) fields.findViewById(R.id.pref_dim_width)).setText("wide");
		// Text that is not a number leaves the stored width at 120.
		assertEquals(120, prefs().getLong("pref_dim_p_width$" + id, -1));
		// the row recycled for the other size writes only that size's values
		screen.findPreference("pref_dim_l$" + id).getView(fields, screen.getListView());
		((EditText) fields.findViewById(R.id.pref_dim_width)).setText("90");
		// The portrait width stays 120, and 90 goes to the landscape key only.
		assertEquals(120, prefs().getLong("pref_dim_p_width$" + id, -1));
		assertEquals(90, prefs().getLong("pref_dim_l_width$" + id, -1));
	}
}
