/*
 * Builds the operational commands: select, binary, record and value file access, file attributes,
 * key updates, file life cycle and transactions. Each method builds one command buffer with
 * sendCommand, which passes it to the card handler's transmit and returns the response as given.
 * ISO instructions use class byte 0x00 and proprietary ones 0x80.
 */
package org.dalmelio.cipurse.commands.internal;

import org.dalmelio.cipurse.CipurseException;
import org.dalmelio.cipurse.commands.ByteArray;
import org.dalmelio.cipurse.commands.CipurseCardHandler;
import org.dalmelio.cipurse.commands.CipurseCommandsConstants;
import org.dalmelio.cipurse.commands.ICipurseOperational;
import org.dalmelio.cipurse.commands.KeyAttributeInfo;

public class CipurseOperationalV1 implements ICipurseOperational, CipurseCommandsConstants {

	private static final byte CLA_ISO = 0x00;
	private static final byte CLA_PROPRIETARY = (byte) 0x80;
	/**
	 * P2 of the record and value commands: the record is named by its number in P1.
	 */
	private static final int P2_RECORD_NUMBER = 0x04;
	private static final int NO_LE = -1;

	protected CipurseCardHandler cipurseCardHandlerObj = null;

	public CipurseOperationalV1(CipurseCardHandler cipurseCardHandler) {

		cipurseCardHandlerObj = cipurseCardHandler;

	}

	/**
	 * Builds CLA INS P1 P2, then Lc and data when data is not null, then Le when le is not NO_LE,
	 * and transmits it.
	 */
	private ByteArray sendCommand(byte cla, byte ins, int p1, int p2, byte[] data, int le) throws CipurseException {

		int dataLength = data == null ? 0 : 1 + data.length;
		byte[] command = new byte[APDU_OFFSET_P3 + dataLength + (le == NO_LE ? 0 : 1)];

		command[APDU_OFFSET_CLA] = cla;
		command[APDU_OFFSET_INS] = ins;
		command[APDU_OFFSET_P1] = (byte) p1;
		command[APDU_OFFSET_P2] = (byte) p2;
		if (data != null) {
			command[APDU_OFFSET_P3] = (byte) data.length;
			System.arraycopy(data, 0, command, APDU_OFFSET_CDATA, data.length);
		}
		if (le != NO_LE) {
			command[command.length - 1] = (byte) le;
		}

		return cipurseCardHandlerObj.transmit(new ByteArray(command));
	}

	/**
	 * A value command on record recNum with the big-endian four-byte value as its data.
	 */
	private ByteArray sendValueCommand(byte ins, int recNum, int value) throws CipurseException {

		byte[] valueBytes = { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };

		return sendCommand(CLA_PROPRIETARY, ins, recNum, P2_RECORD_NUMBER, valueBytes, NO_LE);
	}

	public ByteArray selectFilebyFID(int FID) throws CipurseException {

		byte[] fileID = { (byte) ((FID >> 8) & 0xff), (byte) (FID & 0xff) };

		return sendCommand(CLA_ISO, INS_SELECT, 0x00, 0x00, fileID, NO_LE);
	}

	public ByteArray selectFilebyAID(ByteArray AID) throws CipurseException {

		return sendCommand(CLA_ISO, INS_SELECT, 0x04, 0x00, AID.getBytes(), NO_LE);
	}

	public ByteArray readBinary(int offset, int length) throws CipurseException {

		return sendCommand(CLA_ISO, INS_READ_BINARY, offset >> 8, offset, null, length);
	}

	public ByteArray updateBinary(int offset, ByteArray data) throws CipurseException {

		return sendCommand(CLA_ISO, INS_UPDATE_BINARY, offset >> 8, offset, data.getBytes(), NO_LE);
	}

	public ByteArray readRecord(int recNum, int length) throws CipurseException {

		return sendCommand(CLA_ISO, INS_READ_RECORD, recNum, P2_RECORD_NUMBER, null, length);
	}

	public ByteArray updateRecord(int recNum, ByteArray data) throws CipurseException {

		return sendCommand(CLA_ISO, INS_UPDATE_RECORD, recNum, P2_RECORD_NUMBER, data.getBytes(), NO_LE);
	}

	public ByteArray appendRecord(ByteArray data) throws CipurseException {

		return sendCommand(CLA_ISO, INS_APPEND_RECORD, 0x00, 0x00, data.getBytes(), NO_LE);
	}

	public ByteArray readValue(int recNum) throws CipurseException {

		return sendCommand(CLA_PROPRIETARY, INS_READ_VALUE, recNum, P2_RECORD_NUMBER, null, 4);
	}

	public ByteArray increaseValue(int recNum, int value) throws CipurseException {

		return sendValueCommand(INS_INCREASE_VALUE, recNum, value);
	}

	public ByteArray decreaseValue(int recNum, int value) throws CipurseException {

		return sendValueCommand(INS_DECREASE_VALUE, recNum, value);
	}

	public ByteArray limitedIncreaseValue(int recNum, int value) throws CipurseException {

		return sendValueCommand(INS_LIMITED_INCREASE, recNum, value);
	}

	public ByteArray limitedDecreaseValue(int recNum, int value) throws CipurseException {

		return sendValueCommand(INS_LIMITED_DENCREASE, recNum, value);
	}

	public ByteArray readFileAttributes() throws CipurseException {

		return sendCommand(CLA_PROPRIETARY, INS_READ_FILE_ATTRIB, 0x00, 0x00, null, 0x00);
	}

	public ByteArray updateFileAttributes(ByteArray attributes) throws CipurseException {

		return sendCommand(CLA_PROPRIETARY, INS_UPDATE_FILE_ATTRIB, 0x00, 0x00, attributes.getBytes(), NO_LE);
	}

	/**
	 * P1 names the key that encrypts the new value and P2 the key to update. The data is the
	 * 20-byte key entry: additional info, key value (encrypted under encKeyValue when given) and
	 * KVV.
	 */
	public ByteArray updateKey(int keyNum, int encKeyNum, KeyAttributeInfo key, ByteArray encKeyValue)
			throws CipurseException {

		return sendCommand(CLA_PROPRIETARY, INS_UPDATE_KEY, encKeyNum, keyNum,
				key.getKeyInfoDataInBytes(cipurseCardHandlerObj, encKeyValue), NO_LE);
	}

	public ByteArray updateKeyAttributes(int keyNum, byte attributes) throws CipurseException {

		return sendCommand(CLA_PROPRIETARY, INS_UPDATE_KEY_ATTRIB, 0x00, keyNum, new byte[] { attributes }, NO_LE);
	}

	public ByteArray activateFile() throws CipurseException {

		return sendCommand(CLA_ISO, INS_ACTIVATE_FILE, 0x00, 0x00, null, NO_LE);
	}

	public ByteArray deactivateFile() throws CipurseException {

		return sendCommand(CLA_ISO, INS_DEACTIVATE_FILE, 0x00, 0x00, null, NO_LE);
	}

	public ByteArray performTransaction() throws CipurseException {

		return sendCommand(CLA_PROPRIETARY, INS_PERFORM_TRANSACTION, 0x00, 0x00, null, NO_LE);
	}

	public ByteArray cancelTransaction() throws CipurseException {

		return sendCommand(CLA_PROPRIETARY, INS_CANCEL_TRANSACTION, 0x00, 0x00, null, NO_LE);
	}

}
