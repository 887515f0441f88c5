package com.common;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values sent to T store's billing server. The same text always gives the same
 * result, since the server matches these values.
 */
public class CryptoManager {

	public static String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// AES needs the key's UTF-8 bytes to number 16, 24 or 32, else init throws
		// InvalidKeyException.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("YOUR_KEY_16BYTES".getBytes("UTF-8"), "AES"));
		// NO_WRAP keeps the Base64 on one line, so equal texts give equal strings.
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
