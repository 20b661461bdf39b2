package org.dalmelio.cipurse;

/**
 * A caller's crypto engine. When the IAes object handed in also implements this interface, it gets
 * every encryptText and decryptText request that names an algorithm.
 */
public interface ICryptoEngine {
	public byte[] encrypt(byte keyAlgorithm, byte[] keyValue, byte[] data, CryptoParameters params)
			throws CipurseException;

	public byte[] decrypt(byte keyAlgorithm, byte[] keyValue, byte[] data, CryptoParameters params)
			throws CipurseException;
}
