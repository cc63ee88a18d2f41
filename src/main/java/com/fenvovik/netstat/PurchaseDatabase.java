/*
 * Records the purchase state of the appearance add-on as an encrypted preference. The constructor
 * and reset do nothing.
 */
package com.fenvovik.netstat;

import android.content.Context;

public class PurchaseDatabase {

	private static final String[] columns = { "_id", "productId", "state", "purchaseTime", "developerPayload" };
	@SuppressWarnings("unused")
	private static final String[] countColumns = { "_id", "quantity" };
	public PurchaseDatabase(Context context) {
	}

	synchronized public int updatePurchase(String notificationId, String productId, Product state, long purchaseTime, String extra) {
		// The key is stored only for this product id, compared ignoring case, in the PURCHASED
		// state. Any other call removes it. Always returns 0.
		if (productId.equalsIgnoreCase("com.fenvovik.netstat.networkinfo.appearance_extender") && state == Product.PURCHASED) {
			// purchase us
			try {
				wConfiguration.putEncryptedString("apperancekey", "appearance_extender PurchaseState.PURCHASED");
			} catch (Exception ex) {
			}
		} else {
			wConfiguration.removePref("apperancekey");
		}

		return 0;
	}

	public void reset() {
	}

}
