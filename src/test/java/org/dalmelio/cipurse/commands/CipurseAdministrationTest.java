package org.dalmelio.cipurse.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.dalmelio.cipurse.CipurseException;
import org.dalmelio.cipurse.commands.CommandAPI.Version;
import org.junit.Test;

public class CipurseAdministrationTest extends CardTestBase {

	private ICipurseAdministration administration(Version version) throws Exception {
		CommandAPI commandAPI = new CommandAPI();
		commandAPI.setVersion(version);
		return commandAPI.getCipurseAdministration(cardHandler);
	}

	private static DFFileAttributes adf() {
		DFFileAttributes adf = new DFFileAttributes();
		adf.fileDescriptor = 0x38;
		adf.fileID = 0x3F20;
		adf.encKeyNo = 1;
		adf.numOfEFs = 4;
		adf.numOfSFIDs = 3;
		return adf;
	}

	private static EFFileAttributes binaryEF() {
		EFFileAttributes ef = new EFFileAttributes();
		ef.fileType = 0x01;
		ef.fileID = 0x3F01;
		ef.fileSize = 0x20;
		ef.SFID = 1;
		return ef;
	}

	private static SecurityAttributes security(String ART) {
		SecurityAttributes security = new SecurityAttributes();
		security.SMR = hex("4040");
		security.ART = hex(ART);
		return security;
	}

	private static KeyAttributeInfo[] keys(int count) {
		KeyAttributeInfo[] keys = new KeyAttributeInfo[count];
		for (int i = 0; i < count; i++) {
			keys[i] = new KeyAttributeInfo();
			keys[i].keyValue = new ByteArray(i % 2 == 0 ? KEY1 : KEY2);
		}
		return keys;
	}

	/** keyAddInfo 00 || key || KVV. */
	private String keyEntry(byte[] sent, byte[] key) throws Exception {
		// The expected KVV is the first three bytes of a zero block encrypted under the plain key.
		return "00" + hex(sent) + hex(Arrays.copyOf(aes.aesEncrypt(key, new byte[16]), 3));
	}

	@Test
	public void createDeleteAndFormatCommands() throws Exception {
		ICipurseAdministration administration = administration(Version.V2);

		administration.createFile(new ByteArray(hex("920106 01013F020010")));
		administration.deleteFile();
		administration.deleteFilebyFID(0x3F01);
		administration.deleteFilebyAID(new ByteArray(hex("A000000507")));
		assertEquals("9000", hex(administration.formatAll().getBytes()));

		// deleteFile sends no Lc or data, while the nine data bytes of createFile give Lc 09.
		assertEquals(commands("00E0000009920106 01013F020010", "00E40000", "00E40000023F01", "00E4040005A000000507",
				"80FC000007436F6E6669724D"), received());
	}

	@Test
	public void createFileADFAttributesOnlyInV1AndV2Layouts() throws Exception {
		DFFileAttributes adf = adf();
		adf.appProfile = 2;
		adf.isautoSelect = true;
		adf.numOfKeys = 2;
		administration(Version.V1).createFileADF(adf);
		administration(Version.V3).createFileADF(adf);
		adf.aidValue = new ByteArray(hex("A000000507"));
		adf.tag86Presence = true;
		adf.tag86Value = new ByteArray(hex("0102"));
		administration(Version.V1).createFileADF(adf);
		administration(Version.V2).createFileADF(adf);

		// Without an AID, the attributes stop after the key count. Version 1 puts encKeyNo 01
		// after the file ID and version 2 does not, so the length after 92 00 drops from 08 to 07.
		// The AID and tag 86 add 62 0B with both TLVs, which raises that length to 15 and Lc to
		// 18.
		assertEquals(commands("00E000000B92000838423F2001040302", "00E000000A920007 38423F20040302",
				"00E000001892001538423F2001040302620B8405A0000005078602 0102",
				"00E000001792001438423F20040302620B8405A0000005078602 0102"), received());
	}

	@Test
	public void createFileADFWithSecurityAndKeysInV1AndV2Layouts() throws Exception {
		administration(Version.V1).createFileADF(adf(), security("010203"), keys(2));
		administration(Version.V2).createFileADF(adf(), security("010203"), keys(2));
		KeyAttributeInfo[] secondKeyOnly = keys(2);
		secondKeyOnly[0].keyValue = null;
		administration(Version.V1).createFileADF(adf(), security("010203"), secondKeyOnly);
		administration(Version.V2).createFileADF(adf(), security("010203"), secondKeyOnly);

		// The 19-byte block in version 1 is the ADF fields, then the security bytes with key count
		// 02, then 00 10 09 per key. A0 0F 28 is followed by two 20-byte entries, so Lc is 3 + 19
		// + 3 + 40 = 65, or 41 hex. Version 2 drops encKeyNo and sets P1 to 01.
		String keyPart = "024040010203 001009 001009 A00F28" + keyEntry(KEY1, KEY1)
				+ keyEntry(KEY2, KEY2);
		// A key without a keyValue still sends its key set, so the entry length drops to 14 hex
		// and Lc shrinks by 20.
		String secondKeyPart = "024040010203 001009 001009 A00F14" + keyEntry(KEY2, KEY2);
		assertEquals(commands("00E0000041920013 38003F200104 03" + keyPart,
				"00E0010040920012 38003F200403" + keyPart, "00E000002D920013 38003F200104 03" + secondKeyPart,
				"00E001002C920012 38003F200403" + secondKeyPart), received());
	}

	@Test
	public void createFileADFEncryptsKeysUnderEncKeyValue() throws Exception {
		administration(Version.V2).createFileADF(adf(), security("0102"), keys(1), new ByteArray(KEY2));

		// The key is sent encrypted under key 2, while its KVV stays that of plain key 1.
		String sentKey = keyEntry(aes.aesEncrypt(KEY2, KEY1), KEY1);
		assertLastReceived("00E001002892000E 38003F200403 0140400102 001009 A00F14" + sentKey);
	}

	@Test
	public void createFileEFInV1AndV2Layouts() throws Exception {
		EFFileAttributes ef = binaryEF();
		administration(Version.V1).createFileEF(ef);
		administration(Version.V2).createFileEF(ef);
		ef.numOfKeys = 2;
		administration(Version.V1).createFileEF(ef, security("0102"));
		administration(Version.V2).createFileEF(ef, security("0102"));
		EFFileAttributes recordEF = binaryEF();
		recordEF.fileType = 0x02;
		recordEF.numOfRecs = 5;
		recordEF.fileSize = 0x10;
		administration(Version.V3).createFileEF(recordEF);

		// Version 1 sends eight attribute bytes and appends SMR and ART without a count. Version 2
		// sends six bytes, with fileSize 00 20, and puts numOfKeys 02 before SMR and ART. The
		// record EF sends numOfRecs 05 and record size 10.
		assertEquals(commands("00E000000B92010801413F0100002001", "00E0000009920106 01013F010020",
				"00E000000F92010C01413F0100002001 40400102",
				"00E000000E92010B01013F010020 0240400102",
				"00E0000009920106 02013F010510"), received());
	}

	@Test
	public void createFileUnderSecureMessaging() throws Exception {
		startSecureMessaging(0x88);

		assertEquals("9000", hex(administration(Version.V2).createFileEF(binaryEF()).getBytes()));
		assertLastReceived("00E0000009920106 01013F010020");
	}

	@Test
	public void createFileADFRefusesLcOver255() throws Exception {
		DFFileAttributes adf = adf();
		adf.numOfKeys = 13;
		for (Version version : new Version[] { Version.V1, Version.V2 }) {
			try {
				// Thirteen 20-byte key entries alone take 260 bytes, so each layout must throw
				// before anything is transmitted.
				administration(version).createFileADF(adf, security("01"), keys(13));
				fail("Lc over 255 sent");
			} catch (CipurseException expected) {
				assertEquals("Lc exceeds maximum Limit", expected.getMessage());
			}
		}
		assertEquals(0, card.receivedCommands.size());
	}
}
