/*
 * Decrypts bytes with AES in ECB mode and PKCS5 padding, using the UTF-8 bytes of the key string
 * as the key.
 */
package com.mivetor.lead21.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher of the book archives' playlist and page coach files: AES/ECB/PKCS5Padding with a
 * 16-character key.
 */
public class CipherUtil {
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	public static byte[] decrypt(byte[] data, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// AES needs 16, 24 or 32 key bytes, otherwise init throws. A wrong key or damaged data
		// makes doFinal throw.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
		return cipher.doFinal(data);
	}
}
