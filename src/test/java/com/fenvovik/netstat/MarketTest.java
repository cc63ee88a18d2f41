/*
 * Runs the purchase of the appearance pack against BillingService, whose paid or unpaid answer the
 * tests choose. An unpaid answer must leave the widget's appearance settings unused. A paid answer
 * must reach the market screen.
 */
package com.fenvovik.netstat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import billing.BillingService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MarketTest extends PhoneTestBase {

	/**
	 * BillingService's paid flag outlives a test, so it is put back to unpaid after each one.
	 */
	@After
	public void unpaid() {
		BillingService.setPaid(false);
	}

	MarketActivity buy() {
		MarketActivity market = Robolectric.buildActivity(MarketActivity.class).setup().get();
		market.buy.performClick();
		// Runs the recording that PurchaseReporter posted to the main thread, so the status text
		// is final on return.
		shadowOf(Looper.getMainLooper()).idle();
		return market;
	}

	@Test
	public void buyingGetsTheUnpaidAnswerAndTheWidgetKeepsItsDefaultLook() throws Exception {
		int id = place(NW4x1.class, R.layout.widget4x1);
		// Stores a custom background and turns on the template for this widget.
		prefs().edit().putString("pref_bkgcolor$" + id, "" + 0xFFFF0000).putBoolean("pref_usetmpl$" + id, true).commit();
		redraw();
		assertEquals("Appearance pack not purchased", buy().status.getText().toString());
		// An unpaid answer writes no appearance key.
		assertFalse(prefs().contains("apperancekey"));
		NWService.refreshWidget(id);
		redraw();
		WidgetState state = NWService.widgetStates.get(id);
		// The stored red background is not used; the default colour is drawn.
		assertEquals(0x55005500, state.backgroundColor);
		assertFalse(state.useTemplate);
	}

	@Test
	public void aPaidAnswerReachesTheObserverThroughTheRecorder() throws Exception {
		place(NW4x1.class, R.layout.widget4x1);
		redraw();
		BillingService.setPaid(true);
		MarketActivity market = buy();
		assertEquals("Appearance pack purchased", market.status.getText().toString());
		assertFalse(market.buy.isEnabled());
		// the key store's provider is absent here, so the paid appearance stays locked
		assertEquals("0", wConfiguration.getAppearanceState());
	}
}
