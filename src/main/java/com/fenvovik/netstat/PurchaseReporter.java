package com.fenvovik.netstat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Hands the store's answers to a PurchaseRecorder and keeps the screen that is told the outcome.
 */
class PurchaseReporter {
	/**
	 * Set and read under the PurchaseReporter class lock.
	 */
	static MarketActivity observer;

	static synchronized void register(MarketActivity activity) {
		observer = activity;
	}

	static synchronized void unregister(MarketActivity activity) {
		if (observer == activity) observer = null;
	}

	/**
	 * The answer is recorded on the main thread, after the call that brought it has returned.
	 */
	static void purchaseResponse(Context context, String orderId, String productId, Product state, long time, String payload) {
		new Handler(Looper.getMainLooper()).post(new PurchaseRecorder(context, orderId, productId, state, time, payload));
	}
}
