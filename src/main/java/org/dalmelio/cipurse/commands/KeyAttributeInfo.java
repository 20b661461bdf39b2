package org.dalmelio.cipurse.commands;

import org.dalmelio.cipurse.CipurseException;

/**
 * One key of createFileADF or updateKey: its additional info, length and algorithm, and its value.
 */
public class KeyAttributeInfo {
	public byte keyAddInfo;
	public byte keyLength = 0x10;
	/** 09: AES. */
	public byte keyAlgoId = 0x09;
	public ByteArray keyValue;

	/**
	 * keyAddInfo || keyLength || keyAlgoId.
	 */
	public byte[] getKeySetInBytes() {
		return new byte[] { keyAddInfo, keyLength, keyAlgoId };
	}

	/**
	 * 20 bytes: keyAddInfo || key || KVV. The key is encrypted under encKeyValue when one is given;
	 * the KVV is always that of the plain key.
	 */
	public byte[] getKeyInfoDataInBytes(CipurseCardHandler cardHandler, ByteArray encKeyValue)
			throws CipurseException {
		byte[] key = keyValue.getBytes();
		byte[] keyData = encKeyValue == null ? key : cardHandler.encryptText(encKeyValue.getBytes(), key);
		byte[] keyInfo = new byte[20];
		keyInfo[0] = keyAddInfo;
		System.arraycopy(keyData, 0, keyInfo, 1, 16);
		System.arraycopy(cardHandler.getKVV(key), 0, keyInfo, 17, 3);
		return keyInfo;
	}
}
