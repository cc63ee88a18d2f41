/*
 * Checked exception for the codec package, with an optional message passed to Exception.
 */
package com.fenvovik.netstat.codec;

public class CryptoException extends Exception {

    public CryptoException() {
        super();
    }
    
    public CryptoException(final String message) {
        super(message);
    }
}
