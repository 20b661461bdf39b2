/*
 * Runs the ICipurseOperational object that CommandAPI builds for a given version against the base
 * class's card, then checks what the card received and how it replied. One test sends every
 * operational command for V1 and for V3 and compares the exact APDUs, in order. The other checks
 * the status words of SELECT and of binary file access. It writes and reads a file first in plain
 * and then after secure messaging starts at level 0x88.
 */
package org.dalmelio.cipurse.commands;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.dalmelio.cipurse.commands.CommandAPI.Version;
import org.junit.Test;

public class CipurseOperationalTest extends CardTestBase {

	/**
	 * A new CommandAPI is built on each call, and the version is set before getCipurseOperational,
	 * so each returned object is tied to one version.
	 */
	private ICipurseOperational operational(Version version) throws Exception {
		CommandAPI commandAPI = new CommandAPI();
		commandAPI.setVersion(version);
		return commandAPI.getCipurseOperational(cardHandler);
	}

	@Test
	public void operationalCommandsInV1AndV2V3() throws Exception {
		KeyAttributeInfo key = new KeyAttributeInfo();
		key.keyValue = new ByteArray(KEY1);
		// The expected KVV is the first three bytes of a zero block encrypted under KEY1; it
		// follows the key in both UPDATE KEY commands.
		String kvv = hex(Arrays.copyOf(aes.aesEncrypt(KEY1, new byte[16]), 3));
		ByteArray data = new ByteArray(hex("0102"));

		for (Version version : new Version[] { Version.V1, Version.V3 }) {
			// The card is set up again on each pass because the assertion below compares the whole
			// list of received commands for that pass.
			setUpCard();
			ICipurseOperational operational = operational(version);
			operational.selectFilebyAID(new ByteArray(hex("A000000507")));
			operational.readBinary(0x0102, 0x10);
			operational.updateBinary(0x0102, data);
			operational.readRecord(3, 0x10);
			operational.updateRecord(3, data);
			operational.appendRecord(data);
			operational.readValue(3);
			operational.increaseValue(3, 0x01020304);
			operational.decreaseValue(3, 0x01020304);
			operational.limitedIncreaseValue(3, 0x01020304);
			operational.limitedDecreaseValue(3, 0x01020304);
			operational.readFileAttributes();
			operational.updateFileAttributes(data);
			operational.updateKey(2, 1, key, null);
			operational.updateKey(2, 1, key, new ByteArray(KEY2));
			operational.updateKeyAttributes(2, (byte) 0x01);
			operational.activateFile();
			operational.deactivateFile();
			operational.performTransaction();
			operational.cancelTransaction();

			// V1 and V3 must produce identical bytes; for example readRecord(3, 0x10) becomes
			// 00B2030410, and UPDATE KEY sends KEY1 in plain with a null key but AES(KEY2, KEY1)
			// when KEY2 is given.
			assertEquals(commands("00A4040005A000000507", "00B0010210", "00D60102020102", "00B2030410",
					"00DC0304020102", "00E20000020102", "8034030404", "803203040401020304", "803003040401020304",
					"803C03040401020304", "803E03040401020304", "80CE000000", "80DE0000020102",
					"8052010214 00" + hex(KEY1) + kvv, "8052010214 00" + hex(aes.aesEncrypt(KEY2, KEY1)) + kvv,
					"804E00020101", "00440000", "00040000", "807E0000", "807C0000"), received());
		}
	}

	@Test
	public void selectAndBinaryFileAccessPlainAndUnderSecureMessaging() throws Exception {
		ICipurseOperational operational = operational(Version.V2);

		// 3F09 does not exist, so nothing is selected and the READ BINARY that follows is expected
		// to give 6986.
		assertEquals("6A82", hex(operational.selectFilebyFID(0x3F09).getBytes()));
		assertEquals("6986", hex(operational.readBinary(0, 0).getBytes()));
		assertEquals("9000", hex(operational.selectFilebyFID(0x2FF7).getBytes()));
		operational.updateBinary(2, new ByteArray(hex("AABB")));
		assertEquals("0201AABB9000", hex(operational.readBinary(0, 4).getBytes()));

		// The write at offset 1 replaces the 01 of 0201AABB, giving 02CCAABB. The indicator 0x88
		// has its lowest bit clear, so the logged unwrapped READ BINARY carries no Le.
		startSecureMessaging(0x88);
		operational.updateBinary(1, new ByteArray(hex("CC")));
		assertEquals("02CCAABB9000", hex(operational.readBinary(0, 4).getBytes()));
		assertLastReceived("00B00000");
	}
}
