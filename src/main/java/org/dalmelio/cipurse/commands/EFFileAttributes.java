package org.dalmelio.cipurse.commands;

/**
 * Attributes of an elementary file (EF) for createFileEF.
 */
public class EFFileAttributes {
	public int fileType;
	public int fileID;
	public int numOfRecs;
	public int fileSize;
	public int SFID;
	public short numOfKeys;

	/**
	 * For a binary file ((fileType & 07) == 01) the big-endian fileSize; for a record file
	 * numOfRecs, then the low byte of fileSize as the record size.
	 */
	public byte[] getFileDataAttributes() {
		if ((fileType & 0x07) == 0x01) {
			return new byte[] { (byte) (fileSize >> 8), (byte) fileSize };
		}
		return new byte[] { (byte) numOfRecs, (byte) fileSize };
	}
}
