package com.fenvovik.netstat.codec;

import android.util.Base64;

/**
 * Text form of bytes (Base64), as the stored preferences and the IP tester's broadcasts carry them.
 */
public class ByteCodec {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/**
	 * Throws CryptoException for a missing text or one that is not Base64.
	 */
	public static byte[] decode(String text) throws CryptoException {
		if (text == null) throw new CryptoException("no text to decode");
		try {
			return Base64.decode(text, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new CryptoException(e.getMessage());
		}
	}
}
