/*
 * Builds the first-layout create commands for application files and elementary files, turning
 * attribute objects into fixed byte blocks and sending them through the inherited card handler.
 * intGetApplicationId, getDFFileAttributes and getEFFileAttributes each produce one block. The
 * public create methods place those blocks after a 0x92 byte, a type byte (0 for an application
 * file, 1 for an elementary file) and a block-length byte, then set Lc and transmit. The
 * four-argument createFileADF also appends security attributes, three-byte key sets and a key
 * object made of twenty-byte entries.
 */
package org.dalmelio.cipurse.commands.internal;

import org.dalmelio.cipurse.CipurseException;
import org.dalmelio.cipurse.commands.ByteArray;
import org.dalmelio.cipurse.commands.CipurseCardHandler;
import org.dalmelio.cipurse.commands.CipurseCommandsConstants;
import org.dalmelio.cipurse.commands.DFFileAttributes;
import org.dalmelio.cipurse.commands.EFFileAttributes;
import org.dalmelio.cipurse.commands.ICipurseAdministration;
import org.dalmelio.cipurse.commands.KeyAttributeInfo;
import org.dalmelio.cipurse.commands.SecurityAttributes;

public class CipurseAdministrationV1 extends CipurseAdministration implements ICipurseAdministration,
		CipurseCommandsConstants {

	public CipurseAdministrationV1(CipurseCardHandler cipurseCardHandler) {
		super(cipurseCardHandler);

	}

	/**
	 * Wraps tag84, plus tag86 when tag86Presence is set, in a block whose first byte is 0x62 and
	 * whose second byte is the length of what follows. A 5-byte tag84 with a 3-byte tag86 gives 10
	 * bytes: 62 08, then the five and the three bytes. The length is held in a byte, so a total
	 * above 127 turns negative and the array allocation throws NegativeArraySizeException.
	 */
	private byte[] intGetApplicationId(DFFileAttributes objDFFileAttributes) {
		/*
		 * this function returns the application identifier
		 */
		byte appIDLen = 0;
		byte[] tag84 = null;
		byte[] tag86 = null;

		tag84 = objDFFileAttributes.getTag84();
		appIDLen = (byte) (tag84.length + 2);

		if (objDFFileAttributes.tag86Presence) {
			tag86 = objDFFileAttributes.getTag86();
			appIDLen += tag86.length;
		}

		byte[] appID = new byte[appIDLen];

		System.arraycopy(tag84, 0, appID, 2, tag84.length);
		if (objDFFileAttributes.tag86Presence) {
			System.arraycopy(tag86, 0, appID, 2 + tag84.length, tag86.length);
		}

		appID[0] = 0x62;
		appID[1] = (byte) (appIDLen - 2);

		return appID;
	}

	/**
	 * Eight-byte application file block. Byte 1 holds appProfile in bits 5 to 7, with bit 0 for a
	 * transport application and bit 1 for auto-select, so profile 2 with auto-select gives 0x42.
	 * The file ID is big-endian in bytes 2 and 3, and the last byte holds numOfKeys, which the
	 * four-argument createFileADF overlays.
	 */
	private byte[] getDFFileAttributes(DFFileAttributes objDFFileAttributes) {
		/*
		 * this function returns the file descriptor byte, File Control Information.
		 */
		byte[] dfAttributes = new byte[8];

		dfAttributes[0] = (byte) (objDFFileAttributes.fileDescriptor);
		dfAttributes[1] = (byte) (objDFFileAttributes.appProfile << 5);
		if (objDFFileAttributes.isTransportApplication) {
			dfAttributes[1] |= 0x01;
		}

		if (objDFFileAttributes.isautoSelect) {
			dfAttributes[1] |= 0x02;
		}
		dfAttributes[2] = (byte) ((objDFFileAttributes.fileID >> 8) & 0xff);
		dfAttributes[3] = (byte) (objDFFileAttributes.fileID & 0xff);
		dfAttributes[4] = (byte) objDFFileAttributes.encKeyNo;
		dfAttributes[5] = (byte) objDFFileAttributes.numOfEFs;
		dfAttributes[6] = (byte) objDFFileAttributes.numOfSFIDs;
		dfAttributes[7] = (byte) objDFFileAttributes.numOfKeys;

		return dfAttributes;
	}

	/**
	 * Eight-byte elementary file block with a fixed 0x41 in byte 1 and the file ID and file size
	 * each big-endian. Only the low byte of numOfRecs and of SFID is kept.
	 */
	private byte[] getEFFileAttributes(EFFileAttributes objEFFileAttributes) {
		/*
		 * this function returns the file descriptor byte, File Control Information,
		 * etc.
		 */
		byte[] efAttributes = new byte[8];

		efAttributes[0] = (byte) objEFFileAttributes.fileType;
		efAttributes[1] = (byte) 0x41;
		efAttributes[2] = (byte) ((objEFFileAttributes.fileID >> 8) & 0xff);
		efAttributes[3] = (byte) (objEFFileAttributes.fileID & 0xff);
		efAttributes[4] = (byte) objEFFileAttributes.numOfRecs;
		efAttributes[5] = (byte) ((objEFFileAttributes.fileSize >> 8) & 0xff);
		efAttributes[6] = (byte) (objEFFileAttributes.fileSize & 0xff);
		efAttributes[7] = (byte) (objEFFileAttributes.SFID);

		return efAttributes;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.dalmelio.cipurse.commands.ICipurseAdministration#createFileADF(org
	 * .dalmelio.cipurse.commands.DFFileAttributes)
	 */
	public ByteArray createFileADF(DFFileAttributes objDFFileAttributes) throws CipurseException {

		byte[] fileAttributes = null;
		byte[] appID = null;
		byte appIDLen = 0;
		int lc = 0;

		// Without an aidValue the application ID block is left out and appIDLen stays 0.
		if (objDFFileAttributes.aidValue != null) {
			appID = intGetApplicationId(objDFFileAttributes);
			appIDLen = (byte) appID.length;
		}

		fileAttributes = getDFFileAttributes(objDFFileAttributes);

		// Layout: header at 0 to 3, Lc at 4, then 0x92, 0 and the block length, the attribute
		// block from 8 and the application ID after it. An 8-byte block with a 7-byte application
		// ID gives a 23-byte buffer, Lc 18 and 15 in byte 7.
		byte[] createFile = new byte[5 + fileAttributes.length + appIDLen + 3];

		System.arraycopy(createHeader, 0, createFile, 0, 4);

		lc = fileAttributes.length + appIDLen + 3;

		if (lc > 255) {
			throw new CipurseException("Lc exceeds maximum Limit");
		}

		createFile[4] = (byte) lc;
		createFile[5] = (byte) 0x92;
		createFile[6] = 0;
		createFile[7] = (byte) (fileAttributes.length + appIDLen);

		System.arraycopy(fileAttributes, 0, createFile, 8, fileAttributes.length);
		if (appID != null) {
			System.arraycopy(appID, 0, createFile, 5 + fileAttributes.length + 3, appIDLen);
		}

		return cipurseCardHandlerObj.transmit(new ByteArray(createFile));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.dalmelio.cipurse.commands.ICipurseAdministration#createFileADF(org
	 * .dalmelio.cipurse.commands.DFFileAttributes,
	 * org.dalmelio.cipurse.commands.SecurityAttributes,
	 * org.dalmelio.cipurse.commands.KeyAttributeInfo[],
	 * org.dalmelio.cipurse.commands.ByteArray)
	 */
	public ByteArray createFileADF(DFFileAttributes objDFFileAttributes, SecurityAttributes objSecurityAttributes,
			KeyAttributeInfo[] keyAttributes, ByteArray encKeyValue) throws CipurseException {

		short keyObjLen = 0;
		byte appIDLen = 0;
		// A nonzero numOfKeys is used as is; otherwise the count comes from the first security
		// byte. That count also sets how many keyAttributes entries are read, so the array must
		// hold at least that many.
		short nbrKeys = objDFFileAttributes.numOfKeys;
		int lc = 0;

		byte[] fileAttributes = getDFFileAttributes(objDFFileAttributes);
		byte[] securityAttrib = objSecurityAttributes.getSecurityAttributes();
		if (nbrKeys == 0) {
			nbrKeys = securityAttrib[0];
		}

		byte[] appID = null;

		if (objDFFileAttributes.aidValue != null) {
			appID = intGetApplicationId(objDFFileAttributes);
			appIDLen = (byte) appID.length;
		}

		byte keyNum;

		// Reserves 20 bytes of key object for each of the first nbrKeys key attributes that has a
		// keyValue.
		for (keyNum = 0; keyNum < nbrKeys; keyNum++) {
			if (keyAttributes[keyNum].keyValue != null) {
				keyObjLen += 0x14;
			}

		}

		// The trailing 5 covers the 0x92, type and length bytes and the three-byte key object
		// header. It is one byte short of those six because the security attributes overlap the
		// attribute block by one byte.
		byte[] createFile = new byte[5 + fileAttributes.length + securityAttrib.length + keyAttributes.length * 3
				+ appIDLen + keyObjLen + 5];

		lc = createFile.length - 5;

		if (lc > 255) {
			throw new CipurseException("Lc exceeds maximum Limit");
		}

		createFile[4] = (byte) lc;
		createFile[5] = (byte) 0x92;
		createFile[6] = 0;
		// Example: 8-byte attributes, 5 security bytes, two key attributes that both have values
		// and no application ID. This gives a 69-byte buffer, Lc 64 and 18 here, so the key object
		// starts at 26 with entries at 29 and 49.
		createFile[7] = (byte) (fileAttributes.length + securityAttrib.length + keyAttributes.length * 3 + appIDLen - 1);

		System.arraycopy(createHeader, 0, createFile, 0, createHeader.length);
		System.arraycopy(fileAttributes, 0, createFile, 8, fileAttributes.length);

		securityAttrib[0] = (byte) nbrKeys;
		// Starts one byte before the end of the attribute block. The first security byte, just set
		// to nbrKeys, therefore replaces the numOfKeys byte written by getDFFileAttributes.
		System.arraycopy(securityAttrib, 0, createFile, 7 + fileAttributes.length, securityAttrib.length);

		for (keyNum = 0; keyNum < nbrKeys; keyNum++) {
			// Each key set is three bytes, placed right after the security attributes in key
			// order.
			System.arraycopy(keyAttributes[keyNum].getKeySetInBytes(), 0, createFile,
					7 + fileAttributes.length + securityAttrib.length + keyNum * 3, 3);
		}

		if (appID != null) {
			System.arraycopy(appID, 0, createFile,
					7 + fileAttributes.length + securityAttrib.length + keyAttributes.length * 3, appIDLen);
		}

		// key object header followed by one 20-byte entry per key with a value
		int keyObjoff = 8 + (createFile[7] & 0xff);
		// The key object starts right after the span whose length byte 7 holds, counted from index
		// 8. Its third byte is the total length of the entries.
		createFile[keyObjoff] = (byte) 0xa0;
		createFile[keyObjoff + 1] = 0x0f;
		createFile[keyObjoff + 2] = (byte) keyObjLen;
		// Writes one entry for each of the first nbrKeys key attributes that has a keyValue, passing
		// encKeyValue, which is null when the three-argument createFileADF is the caller.
		int keyEntry = 0;
		for (keyNum = 0; keyNum < nbrKeys; keyNum++) {
			if (keyAttributes[keyNum].keyValue != null) {
				System.arraycopy(keyAttributes[keyNum].getKeyInfoDataInBytes(cipurseCardHandlerObj, encKeyValue), 0,
						createFile, keyObjoff + 3 + keyEntry++ * 0x14, 0x14);
			}
		}

		return cipurseCardHandlerObj.transmit(new ByteArray(createFile));

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.dalmelio.cipurse.commands.ICipurseAdministration#createFileEF(org
	 * .dalmelio.cipurse.commands.EFFileAttributes)
	 */
	public ByteArray createFileEF(EFFileAttributes objEFFileAttributes) throws CipurseException {

		byte[] fileAttributes = getEFFileAttributes(objEFFileAttributes);
		// Always a 16-byte command: Lc 11, type byte 1 for an elementary file and block length 8.
		byte[] createFile = new byte[5 + fileAttributes.length + 3];

		createFile[4] = (byte) (fileAttributes.length + 3);
		createFile[5] = (byte) 0x92;
		createFile[6] = 1;
		createFile[7] = (byte) (fileAttributes.length);

		System.arraycopy(createHeader, 0, createFile, 0, createHeader.length);
		System.arraycopy(fileAttributes, 0, createFile, 8, fileAttributes.length);

		return cipurseCardHandlerObj.transmit(new ByteArray(createFile));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.dalmelio.cipurse.commands.ICipurseAdministration#createFileEF(org
	 * .dalmelio.cipurse.commands.EFFileAttributes,
	 * org.dalmelio.cipurse.commands.SecurityAttributes)
	 */
	public ByteArray createFileEF(EFFileAttributes objEFFileAttributes, SecurityAttributes objSecurityAttributes)
			throws CipurseException {

		byte[] fileAttributes = getEFFileAttributes(objEFFileAttributes);
		byte[] efSecurityAttrib = objSecurityAttributes.getSecurityAttributes();

		// Only the security bytes after the first are sent. With 4 security bytes the buffer is 19
		// bytes, Lc is 14, byte 7 is 11, and security bytes 1 to 3 land at indexes 16 to 18.
		byte[] createFile = new byte[5 + fileAttributes.length + efSecurityAttrib.length + 2];

		createFile[4] = (byte) (fileAttributes.length + efSecurityAttrib.length + 2);
		createFile[5] = (byte) 0x92;
		createFile[6] = 1;
		createFile[7] = (byte) (fileAttributes.length + efSecurityAttrib.length - 1);

		System.arraycopy(createHeader, 0, createFile, 0, createHeader.length);
		System.arraycopy(fileAttributes, 0, createFile, 8, fileAttributes.length);
		System.arraycopy(efSecurityAttrib, 1, createFile, 5 + fileAttributes.length + 3, efSecurityAttrib.length - 1);

		return cipurseCardHandlerObj.transmit(new ByteArray(createFile));
	}

}
