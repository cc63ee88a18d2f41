/*
 * Records one purchase state change away from the caller's thread. run writes the stored fields
 * through PurchaseDatabase.updatePurchase and then calls reset on that database object. It then
 * passes the returned status, with the same values, to PurchaseReporter.observer if one is set.
 */
package com.fenvovik.netstat;

import android.content.Context;

final class PurchaseRecorder implements Runnable {

    final Context context;
    final String orderId;
    final String productId;
    final Product product;
    final long timestamp;
    final String payload;
    
    PurchaseRecorder(final Context context, final String orderId, final String productId,
            final Product product, final long timestamp, final String payload) {
        
        this.context = context;
        this.orderId = orderId;
        this.productId = productId;
        this.product = product;
        this.timestamp = timestamp;
        this.payload = payload;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {

        try {
            final PurchaseDatabase db = new PurchaseDatabase(context);
            
            // The status returned here is passed unchanged to the observer.
            final int status = db.updatePurchase(orderId, productId,
                    product, timestamp, payload);
            
            db.reset();
            
            // Locking on PurchaseReporter.class makes the null check and the call use the same
            // observer value, provided code that assigns the field locks the same class.
            synchronized(PurchaseReporter.class) {
                if (PurchaseReporter.observer != null) {
                    PurchaseReporter.observer.postPurchaseStateChange(product, productId, status, timestamp, payload);
                }
            }
        }
        catch(Exception e) {
            // Any exception from the database or the observer ends the run, so the observer is not
            // told about an update that throws.
            return;
        }
    }
}
