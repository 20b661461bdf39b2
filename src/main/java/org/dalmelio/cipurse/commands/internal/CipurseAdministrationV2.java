/*
 * Builds the second-layout create commands for application and elementary files, assembled the
 * same way as the first layout but with shorter attribute blocks. The application file block
 * leaves out the encryption key number; the four-argument createFileADF puts it in P1 of the
 * header instead. The elementary file block carries SFID in byte 1 and takes its last two bytes
 * from getFileDataAttributes. Security attributes for an elementary file are sent whole, and their
 * first byte is replaced by the key count when one is given. The three-argument createFileADF, the
 * delete commands and formatAll come unchanged from the base class.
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

public class CipurseAdministrationV2 extends CipurseAdministration implements ICipurseAdministration,
		CipurseCommandsConstants {

	public CipurseAdministrationV2(CipurseCardHandler cipurseCardHandler) {
		super(cipurseCardHandler);

	}

	/**
	 * Same 0x62 wrapper as the first layout: a 5-byte tag84 with no tag86 gives 62 05 followed by
	 * the five bytes. A total above 127 makes the byte length negative, and the allocation throws.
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
	 * Seven-byte block with profile and flags packed into byte 1 as in the first layout. Byte 6,
	 * the key count, is the byte the four-argument createFileADF overlays.
	 */
	private byte[] getDFFileAttributes(DFFileAttributes objDFFileAttributes) {
		/*
		 * this function returns the file descriptor byte, File Control Information.
		 */
		byte[] dfAttributes = new byte[7];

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
		dfAttributes[4] = (byte) objDFFileAttributes.numOfEFs;
		dfAttributes[5] = (byte) objDFFileAttributes.numOfSFIDs;
		dfAttributes[6] = (byte) objDFFileAttributes.numOfKeys;

		return dfAttributes;
	}

	/**
	 * Six-byte block with SFID in byte 1 and the big-endian file ID in bytes 2 and 3. The last two
	 * bytes are the first two of getFileDataAttributes, which must return at least two.
	 */
	private byte[] getEFFileAttributes(EFFileAttributes objEFFileAttributes) {
		/*
		 * this function returns the file descriptor byte, File Control Information,
		 * etc.
		 */
		byte[] efAttributes = new byte[6];

		efAttributes[0] = (byte) objEFFileAttributes.fileType;
		efAttributes[1] = (byte) (objEFFileAttributes.SFID);
		efAttributes[2] = (byte) ((objEFFileAttributes.fileID >> 8) & 0xff);
		efAttributes[3] = (byte) (objEFFileAttributes.fileID & 0xff);

		byte[] fileSizeAttrib = objEFFileAttributes.getFileDataAttributes();
		efAttributes[4] = fileSizeAttrib[0];
		efAttributes[5] = fileSizeAttrib[1];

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

		if (objDFFileAttributes.aidValue != null) {
			appID = intGetApplicationId(objDFFileAttributes);
			appIDLen = (byte) appID.length;
		}

		fileAttributes = getDFFileAttributes(objDFFileAttributes);

		// A 7-byte block with a 7-byte application ID gives a 22-byte buffer, Lc 17 and 14 in byte
		// 7. encKeyNo is not sent in this form.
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

	public ByteArray createFileADF(DFFileAttributes objDFFileAttributes, SecurityAttributes objSecurityAttributes,
			KeyAttributeInfo[] keyAttributes, ByteArray encKeyValue) throws CipurseException {

		short keyObjLen = 0;
		byte appIDLen = 0;
		// The key count comes from numOfKeys, or from the first security byte when numOfKeys is 0.
		// keyAttributes must hold at least that many entries.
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

		for (keyNum = 0; keyNum < nbrKeys; keyNum++) {
			if (keyAttributes[keyNum].keyValue != null) {
				keyObjLen += 0x14;
			}

		}

		// Sized as in the first layout. With 7-byte attributes, 5 security bytes, two keys with
		// values and no application ID, the buffer is 68 bytes, Lc is 63, byte 7 is 17 and the key
		// object starts at 25.
		byte[] createFile = new byte[5 + fileAttributes.length + securityAttrib.length + keyAttributes.length * 3
				+ appIDLen + keyObjLen + 5];

		lc = createFile.length - 5;

		if (lc > 255) {
			throw new CipurseException("Lc exceeds maximum Limit");
		}

		createFile[4] = (byte) lc;
		createFile[5] = (byte) 0x92;
		createFile[6] = 0;
		createFile[7] = (byte) (fileAttributes.length + securityAttrib.length + keyAttributes.length * 3 + appIDLen - 1);

		System.arraycopy(createHeader, 0, createFile, 0, createHeader.length);
		// Must come after the header copy, which would otherwise reset index 2 to zero. This copy
		// carries encKeyNo as P1, while createHeader itself keeps zero there.
		createFile[2] = (byte) objDFFileAttributes.encKeyNo;
		System.arraycopy(fileAttributes, 0, createFile, 8, fileAttributes.length);

		securityAttrib[0] = (byte) nbrKeys;
		// Begins on the last byte of the 7-byte block, so the key count set just above replaces
		// numOfKeys there.
		System.arraycopy(securityAttrib, 0, createFile, 7 + fileAttributes.length, securityAttrib.length);

		for (keyNum = 0; keyNum < nbrKeys; keyNum++) {
			System.arraycopy(keyAttributes[keyNum].getKeySetInBytes(), 0, createFile,
					7 + fileAttributes.length + securityAttrib.length + keyNum * 3, 3);
		}

		if (appID != null) {
			System.arraycopy(appID, 0, createFile,
					7 + fileAttributes.length + securityAttrib.length + keyAttributes.length * 3, appIDLen);
		}

		// key object header followed by one 20-byte entry per key with a value
		int keyObjoff = 8 + (createFile[7] & 0xff);
		createFile[keyObjoff] = (byte) 0xa0;
		createFile[keyObjoff + 1] = 0x0f;
		createFile[keyObjoff + 2] = (byte) keyObjLen;
		// Writes one 20-byte entry per key with a keyValue, in key order, each built
		// from the card handler and encKeyValue.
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
		// Always a 14-byte command: Lc 9, type 1 and block length 6.
		byte[] createFile = new byte[5 + fileAttributes.length + 3];

		createFile[4] = (byte) (fileAttributes.length + 3);
		createFile[5] = (byte) 0x92;
		createFile[6] = 1;
		createFile[7] = (byte) (fileAttributes.length);

		System.arraycopy(createHeader, 0, createFile, 0, createHeader.length);
		System.arraycopy(fileAttributes, 0, createFile, 8, fileAttributes.length);

		return cipurseCardHandlerObj.transmit(new ByteArray(createFile));
	}

	public ByteArray createFileEF(EFFileAttributes objEFFileAttributes, SecurityAttributes objSecurityAttributes)
			throws CipurseException {

		byte[] fileAttributes = getEFFileAttributes(objEFFileAttributes);
		byte[] efSecurityAttrib = objSecurityAttributes.getSecurityAttributes();

		// Unlike the first layout, the whole security array is sent. With 4 security bytes the
		// buffer is 18 bytes, Lc is 13 and byte 7 is 10.
		byte[] createFile = new byte[5 + fileAttributes.length + efSecurityAttrib.length + 3];

		createFile[4] = (byte) (fileAttributes.length + efSecurityAttrib.length + 3);
		createFile[5] = (byte) 0x92;
		createFile[6] = 1;
		createFile[7] = (byte) (fileAttributes.length + efSecurityAttrib.length);

		System.arraycopy(createHeader, 0, createFile, 0, createHeader.length);
		System.arraycopy(fileAttributes, 0, createFile, 8, fileAttributes.length);

		// When numOfKeys is zero, the first security byte is sent as getSecurityAttributes
		// returned it.
		if (objEFFileAttributes.numOfKeys != 0) {
			efSecurityAttrib[0] = (byte) objEFFileAttributes.numOfKeys;
		}

		System.arraycopy(efSecurityAttrib, 0, createFile, 5 + fileAttributes.length + 3, efSecurityAttrib.length);

		return cipurseCardHandlerObj.transmit(new ByteArray(createFile));
	}

}
