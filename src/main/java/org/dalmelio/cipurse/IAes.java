package org.dalmelio.cipurse;

/**
 * AES-128 in ECB mode with no padding, handed in by the caller. Data is a multiple of 16 bytes.
 */
public interface IAes {
	public byte[] aesEncrypt(byte[] key, byte[] data) throws CipurseException;

	public byte[] aesDecrypt(byte[] key, byte[] data) throws CipurseException;
}
