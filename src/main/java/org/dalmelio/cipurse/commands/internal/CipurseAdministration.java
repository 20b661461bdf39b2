/*
 * Holds the card-handler reference and the fixed command headers shared by the layout-specific
 * administration classes. It also implements the create, delete and format commands, whose bytes
 * don't depend on the file-attribute layout. Each method builds a complete command buffer: a
 * four-byte header, a one-byte length at index 4 and the data. It passes that buffer to the card
 * handler's transmit and returns the response as given. Subclasses add the createFileADF and
 * createFileEF variants and reuse createHeader and cipurseCardHandlerObj.
 */
package org.dalmelio.cipurse.commands.internal;

import org.dalmelio.cipurse.CipurseException;
import org.dalmelio.cipurse.commands.ByteArray;
import org.dalmelio.cipurse.commands.CipurseCardHandler;
import org.dalmelio.cipurse.commands.CipurseCommandsConstants;
import org.dalmelio.cipurse.commands.DFFileAttributes;
import org.dalmelio.cipurse.commands.ICipurseAdministration;
import org.dalmelio.cipurse.commands.KeyAttributeInfo;
import org.dalmelio.cipurse.commands.SecurityAttributes;

public abstract class CipurseAdministration implements ICipurseAdministration, CipurseCommandsConstants {

	/**
	 * Set only by the constructor, and every command goes through it, so a null handler makes each
	 * command throw NullPointerException at transmit.
	 */
	protected CipurseCardHandler cipurseCardHandlerObj = null;
	/**
	 * Four header bytes copied into the front of each create buffer. Index 2 stays zero here; the
	 * second-layout four-argument createFileADF overwrites that byte only in its own copy.
	 */
	protected byte[] createHeader = { 0, INS_CREATE_FILE, 0, 0 };
	protected byte[] deleteHeader = { 0, INS_DELETE_FILE, 0, 0 };
	/**
	 * A complete command rather than just a header: its byte at index 4 is 7, matching the seven
	 * data bytes that follow, so formatAll sends it as is.
	 */
	protected byte[] formatAllHeader = { (byte) 0x80, INS_FORMAT_ALL, 0, 0, 7, 0x43, 0x6f, 0x6e, 0x66, 0x69, 0x72, 0x4d };

	/**
	 * Instantiates a new cipurse administration.
	 * 
	 * @param cipurseCardHandler
	 *            the cipurse card handler
	 */
	public CipurseAdministration(CipurseCardHandler cipurseCardHandler) {

		cipurseCardHandlerObj = cipurseCardHandler;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dalmelio.cipurse.commands.ICipurseAdministration#createFile(
	 * org.dalmelio.cipurse.commands.ByteArray)
	 */
	public ByteArray createFile(ByteArray commandData) throws CipurseException {

		// Size is header plus one length byte plus the caller's data, so 10 data bytes give a
		// 15-byte buffer with 10 at index 4.
		byte[] createFile = new byte[5 + commandData.getBytes().length];

		createFile[4] = (byte) commandData.getBytes().length;

		System.arraycopy(createHeader, 0, createFile, 0, createHeader.length);
		// The caller's bytes are copied from index 5 with no tag or wrapper added, so commandData
		// must already be the full create payload.
		System.arraycopy(commandData.getBytes(), 0, createFile, 5, createFile.length - 5);

		return cipurseCardHandlerObj.transmit(new ByteArray(createFile));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.dalmelio.cipurse.commands.ICipurseAdministration#createFileADF(org
	 * .dalmelio.cipurse.commands.DFFileAttributes,
	 * org.dalmelio.cipurse.commands.SecurityAttributes,
	 * org.dalmelio.cipurse.commands.KeyAttributeInfo[])
	 */
	public ByteArray createFileADF(DFFileAttributes objDFFileAttributes, SecurityAttributes objSecurityAttributes,
			KeyAttributeInfo[] keyAttributes) throws CipurseException {

		// Delegates with no encryption key value, so the key attributes receive null when they
		// build their key entries.
		return createFileADF(objDFFileAttributes, objSecurityAttributes, keyAttributes, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dalmelio.cipurse.commands.ICipurseAdministration#deleteFile()
	 */
	public ByteArray deleteFile() throws CipurseException {

		// Sends the bare four-byte header with no length byte or data, so no file identifier is
		// carried.
		return cipurseCardHandlerObj.transmit(new ByteArray(deleteHeader));

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dalmelio.cipurse.commands.ICipurseAdministration#deleteFilebyFID(
	 * int)
	 */
	public ByteArray deleteFilebyFID(int FID) throws CipurseException {

		// Seven bytes: the header, length 2 and a big-endian file ID. For FID 0x3F01 the tail is
		// 02 3F 01, and only the low 16 bits of FID are sent.
		byte[] deleteFile = new byte[7];

		System.arraycopy(deleteHeader, 0, deleteFile, 0, deleteHeader.length);
		deleteFile[4] = 0x02;
		deleteFile[5] = (byte) ((FID >> 8) & 0xff);
		deleteFile[6] = (byte) (FID & 0xff);

		return cipurseCardHandlerObj.transmit(new ByteArray(deleteFile));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dalmelio.cipurse.commands.ICipurseAdministration#deleteFilebyAID
	 * (org.dalmelio.cipurse.commands.ByteArray)
	 */
	public ByteArray deleteFilebyAID(ByteArray AID) throws CipurseException {

		byte[] appIdentifier = null;
		int AIDLength = 0;

		appIdentifier = AID.getBytes();

		AIDLength = appIdentifier.length;

		byte[] deleteFile = new byte[5 + AIDLength];

		System.arraycopy(deleteHeader, 0, deleteFile, 0, deleteHeader.length);
		// Changes P1 only in this copy, so deleteHeader keeps 0 there for deleteFile and
		// deleteFilebyFID. That 0 is how the FID form differs from this AID form.
		deleteFile[2] = 0x04;
		deleteFile[4] = (byte) AIDLength;

		// An empty AID yields a five-byte command whose length byte is 0.
		System.arraycopy(appIdentifier, 0, deleteFile, 5, AIDLength);

		return cipurseCardHandlerObj.transmit(new ByteArray(deleteFile));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.dalmelio.cipurse.commands.ICipurseAdministration#formatAll()
	 */
	public ByteArray formatAll() throws CipurseException {

		return cipurseCardHandlerObj.transmit(new ByteArray(formatAllHeader));
	}

}
