/*
 * Operational commands. CipurseOperationalV1 builds all of them and CipurseOperationalV2V3 reuses
 * it unchanged, so each call sends one command through the card handler.
 */
package org.dalmelio.cipurse.commands;

import org.dalmelio.cipurse.CipurseException;

/**
 * Operational commands on files, values, keys and transactions. Each returns the card's reply,
 * status word last.
 */
public interface ICipurseOperational {
	public ByteArray selectFilebyFID(int FID) throws CipurseException;

	public ByteArray selectFilebyAID(ByteArray AID) throws CipurseException;

	/**
	 * In CipurseOperationalV1, offset is split big-endian into P1 and P2, and length goes out as
	 * Le. Offset 0x0105 with length 5 gives P1 01, P2 05 and Le 05.
	 */
	public ByteArray readBinary(int offset, int length) throws CipurseException;

	public ByteArray updateBinary(int offset, ByteArray data) throws CipurseException;

	/**
	 * recNum goes into P1, with P2 04 naming the record by its number.
	 */
	public ByteArray readRecord(int recNum, int length) throws CipurseException;

	public ByteArray updateRecord(int recNum, ByteArray data) throws CipurseException;

	public ByteArray appendRecord(ByteArray data) throws CipurseException;

	public ByteArray readValue(int recNum) throws CipurseException;

	/**
	 * value goes out as four big-endian bytes, so 300 becomes 00 00 01 2C.
	 */
	public ByteArray increaseValue(int recNum, int value) throws CipurseException;

	public ByteArray decreaseValue(int recNum, int value) throws CipurseException;

	public ByteArray limitedIncreaseValue(int recNum, int value) throws CipurseException;

	public ByteArray limitedDecreaseValue(int recNum, int value) throws CipurseException;

	public ByteArray readFileAttributes() throws CipurseException;

	public ByteArray updateFileAttributes(ByteArray attributes) throws CipurseException;

	/**
	 * encKeyNum goes into P1 and keyNum into P2. A null encKeyValue leaves the key value plain.
	 */
	public ByteArray updateKey(int keyNum, int encKeyNum, KeyAttributeInfo key, ByteArray encKeyValue)
			throws CipurseException;

	public ByteArray updateKeyAttributes(int keyNum, byte attributes) throws CipurseException;

	public ByteArray activateFile() throws CipurseException;

	public ByteArray deactivateFile() throws CipurseException;

	public ByteArray performTransaction() throws CipurseException;

	public ByteArray cancelTransaction() throws CipurseException;
}
