/*
 * Holds the ADF fields that createFileADF encodes, and builds its two TLVs: the AID under tag 84
 * and the extra data under tag 86.
 */
package org.dalmelio.cipurse.commands;

/**
 * Attributes of an application file (ADF) for createFileADF.
 */
public class DFFileAttributes {
	public int fileDescriptor;
	public int appProfile;
	public int fileID;
	public int encKeyNo;
	public int numOfEFs;
	public int numOfSFIDs;
	public short numOfKeys;
	public boolean isTransportApplication;
	public boolean isautoSelect;
	public boolean tag86Presence;
	public ByteArray aidValue;
	public ByteArray tag86Value;

	/**
	 * 84 || length || aidValue.
	 */
	public byte[] getTag84() {
		return tagged((byte) 0x84, aidValue);
	}

	/**
	 * 86 || length || tag86Value.
	 */
	public byte[] getTag86() {
		return tagged((byte) 0x86, tag86Value);
	}

	/**
	 * There is one length byte, so a value must be under 256 bytes and must be set before the
	 * call. An aidValue of A0 00 00 05 07 gives 84 05 A0 00 00 05 07.
	 */
	private static byte[] tagged(byte tag, ByteArray value) {
		byte[] tlv = new byte[2 + value.size()];
		tlv[0] = tag;
		tlv[1] = (byte) value.size();
		System.arraycopy(value.getBytes(), 0, tlv, 2, value.size());
		return tlv;
	}
}
