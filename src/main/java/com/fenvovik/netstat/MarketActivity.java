/*
 * Sells the appearance pack and shows the store's answer on a screen of one status text and one
 * Buy button. The screen registers with PurchaseReporter while it exists, so it is the one told
 * the outcome. A tap asks BillingService for the pack with this screen as listener. The answer is
 * turned into a Product state and handed to PurchaseReporter, which records it later on the main
 * thread. postPurchaseStateChange puts the outcome into the status text.
 */
package com.fenvovik.netstat;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import billing.BillingService;

/**
 * Sells the appearance pack through the store's billing service and shows the outcome.
 */
public class MarketActivity extends Activity implements View.OnClickListener, BillingService.Listener {
	/**
	 * Product id the purchase request names.
	 */
	static final String APPEARANCE_PACK = "com.fenvovik.netstat.networkinfo.appearance_extender";
	TextView status;
	Button buy;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		status = new TextView(this);
		status.setText("Appearance pack: colours, templates, notifications and network sounds for your widgets.");
		buy = new Button(this);
		buy.setText("Buy");
		buy.setOnClickListener(this);
		layout.addView(status);
		layout.addView(buy);
		setContentView(layout);
		// Registering replaces any screen registered before, so the newest market screen is told
		// the outcome.
		PurchaseReporter.register(this);
	}

	@Override
	protected void onDestroy() {
		// Clears the observer only if it is still this screen, so a newer screen's registration is
		// kept.
		PurchaseReporter.unregister(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		status.setText("Asking the store...");
		// This screen is the listener, so the store's answer comes back through onPurchaseAnswer.
		BillingService.requestPurchase(APPEARANCE_PACK, this);
	}

	@Override
	public void onPurchaseAnswer(String orderId, String productId, boolean paid, long time) {
		// A paid answer becomes PURCHASED and any other CANCELED; the payload is empty.
		PurchaseReporter.purchaseResponse(this, orderId, productId, paid ? Product.PURCHASED : Product.CANCELED, time, "");
	}

	/**
	 * The status parameter hides the field, hence this.status below.
	 */
	void postPurchaseStateChange(Product product, String productId, int status, long time, String payload) {
		if (product == Product.PURCHASED) {
			this.status.setText("Appearance pack purchased");
			// Once purchased, the button stays off, so no second request is made from this screen.
			buy.setEnabled(false);
		} else {
			// Covers CANCELED and any other state.
			this.status.setText("Appearance pack not purchased");
		}
	}
}
