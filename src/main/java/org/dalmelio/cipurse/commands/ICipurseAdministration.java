/*
 * Administration commands that CommandAPI.getCipurseAdministration builds for one card handler,
 * using the byte layout of the version set on that CommandAPI.
 */
package org.dalmelio.cipurse.commands;

import org.dalmelio.cipurse.CipurseException;

/**
 * Administration commands: create, delete and format. Each returns the card's reply, status word
 * last.
 */
public interface ICipurseAdministration {
	/**
	 * commandData goes out unchanged as the data of the create command, and Lc is its length.
	 */
	public ByteArray createFile(ByteArray commandData) throws CipurseException;

	public ByteArray createFileADF(DFFileAttributes objDFFileAttributes) throws CipurseException;

	/**
	 * Each key in keyAttributes adds a three-byte key set, but only keys with a keyValue add a
	 * 20-byte key entry.
	 */
	public ByteArray createFileADF(DFFileAttributes objDFFileAttributes, SecurityAttributes objSecurityAttributes,
			KeyAttributeInfo[] keyAttributes) throws CipurseException;

	/**
	 * encKeyValue encrypts each key value that is sent. The KVV stays that of the plain key.
	 */
	public ByteArray createFileADF(DFFileAttributes objDFFileAttributes, SecurityAttributes objSecurityAttributes,
			KeyAttributeInfo[] keyAttributes, ByteArray encKeyValue) throws CipurseException;

	public ByteArray createFileEF(EFFileAttributes objEFFileAttributes) throws CipurseException;

	public ByteArray createFileEF(EFFileAttributes objEFFileAttributes, SecurityAttributes objSecurityAttributes)
			throws CipurseException;

	public ByteArray deleteFile() throws CipurseException;

	public ByteArray deleteFilebyFID(int FID) throws CipurseException;

	public ByteArray deleteFilebyAID(ByteArray AID) throws CipurseException;

	public ByteArray formatAll() throws CipurseException;
}
