/*
 * Runs the library's jobs as a caller would, against the card stand-in: version detection, an EF
 * created by the administration commands, a secure channel, then operational commands under
 * secure messaging. Prints each reply.
 */
package org.dalmelio.cipurse.example;

import org.dalmelio.cipurse.commands.ByteArray;
import org.dalmelio.cipurse.commands.CipurseCardHandler;
import org.dalmelio.cipurse.commands.CommandAPI;
import org.dalmelio.cipurse.commands.CommandAPIFactory;
import org.dalmelio.cipurse.commands.EFFileAttributes;
import org.dalmelio.cipurse.commands.ICipurseOperational;
import org.dalmelio.cipurse.stubs.ConsoleLogger;
import org.dalmelio.cipurse.stubs.JceAes;
import org.dalmelio.cipurse.stubs.SimulatedCard;

public class CipurseExample {

	public static void main(String[] args) throws Exception {
		byte[] key = "CipurseKey-00001".getBytes("US-ASCII");
		JceAes aes = new JceAes();
		SimulatedCard card = new SimulatedCard(aes, new byte[][] { key }, new byte[] { 0x02, 0x01 });
		CipurseCardHandler cardHandler = new CipurseCardHandler(card, aes, new ConsoleLogger());

		// Loading CommandAPI registers it with the factory under "CIPURSE".
		Class.forName("org.dalmelio.cipurse.commands.CommandAPI");
		CommandAPI commandAPI = CommandAPIFactory.getInstance().buildCommandAPI("CIPURSE");
		System.out.println("Version: " + commandAPI.getVersion(cardHandler));

		EFFileAttributes binaryFile = new EFFileAttributes();
		binaryFile.fileType = 0x01;
		binaryFile.fileID = 0x3F01;
		binaryFile.fileSize = 16;
		binaryFile.SFID = 1;
		print("Create EF", commandAPI.getCipurseAdministration(cardHandler).createFileEF(binaryFile));

		System.out.println("Secure channel: " + cardHandler.setupSecureChannel((byte) 1, new ByteArray(key)));
		cardHandler.secureMessagingFlag = true;
		cardHandler.secureMessagingIndicator = 0x88;
		ICipurseOperational operational = commandAPI.getCipurseOperational(cardHandler);
		print("Select", operational.selectFilebyFID(0x3F01));
		print("Update binary", operational.updateBinary(0, new ByteArray("Hello".getBytes("US-ASCII"))));
		print("Read binary", operational.readBinary(0, 5));
	}

	private static void print(String step, ByteArray reply) {
		System.out.println(step + ": " + ConsoleLogger.hex(reply.getBytes()));
	}
}
