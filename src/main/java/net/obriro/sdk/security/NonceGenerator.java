/*
 * Produces nonce strings from one lazily built shared instance. The generate method turns 18
 * secure random bytes into 36 table characters, prepends the current millisecond count and caps
 * the result at 50 characters.
 */
package net.obriro.sdk.security;

import java.security.SecureRandom;

/**
 * This class generates nonce strings.
 * 
 */
public final class NonceGenerator {

	private static final int RANDOM_DATA_LENGTH = 18;
	private static final int NONCE_MAX_LENGTH = 50;
	private static final byte[] HEX_CHAR_TABLE = {
		 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102
	};

	private final SecureRandom mSecureRandom;

	private NonceGenerator() {
		mSecureRandom = new SecureRandom();
	}

	public static final NonceGenerator getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private static final class SingletonHolder {
		private static final NonceGenerator INSTANCE = new NonceGenerator();
	}

	public final String generate() {
		byte[] buffer = new byte[RANDOM_DATA_LENGTH];
		synchronized (mSecureRandom) {
			mSecureRandom.nextBytes(buffer);
		}

		byte[] hex = new byte[2 * buffer.length];
		int index = 0;
		for (byte b : buffer) {
			// Masking keeps the index non-negative: byte -1 becomes 255, which selects table
			// entries 15 and 15.
			int v = b & 0xFF;
			hex[index++] = HEX_CHAR_TABLE[v >>> 4];
			hex[index++] = HEX_CHAR_TABLE[v & 0xF];
		}
		String hexString = new String(hex);

		// Truncate long nonce string and return it.
		String nonce = String.valueOf(System.currentTimeMillis()) + hexString;
		// A 13-digit timestamp plus 36 characters gives 49, so the cut only happens once the
		// timestamp reaches 15 digits.
		if (nonce.length() > NONCE_MAX_LENGTH) {
			nonce = nonce.substring(0, NONCE_MAX_LENGTH);
		}
		return nonce;
	}
}
