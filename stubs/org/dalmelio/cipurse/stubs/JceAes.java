/*
 * Stand-in for the caller's AES provider (IAes), for the tests and the example: AES-128 in ECB mode
 * with no padding, done by the JDK's javax.crypto.
 */
package org.dalmelio.cipurse.stubs;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.dalmelio.cipurse.CipurseException;
import org.dalmelio.cipurse.IAes;

public class JceAes implements IAes {

	public byte[] aesEncrypt(byte[] key, byte[] data) throws CipurseException {
		return crypt("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, key, null, data);
	}

	public byte[] aesDecrypt(byte[] key, byte[] data) throws CipurseException {
		return crypt("AES/ECB/NoPadding", Cipher.DECRYPT_MODE, key, null, data);
	}

	/**
	 * Runs one javax.crypto transformation over data; parameters is null where the mode takes none.
	 */
	static byte[] crypt(String transformation, int mode, byte[] key, AlgorithmParameterSpec parameters,
			byte[] data) throws CipurseException {
		try {
			Cipher cipher = Cipher.getInstance(transformation);
			Key aesKey = new SecretKeySpec(key, "AES");
			cipher.init(mode, aesKey, parameters);
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new CipurseException(e);
		}
	}
}
