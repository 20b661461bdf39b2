package org.dalmelio.cipurse.commands;

import java.util.Arrays;
import java.util.List;

import org.dalmelio.cipurse.stubs.ConsoleLogger;
import org.dalmelio.cipurse.stubs.JceAes;
import org.dalmelio.cipurse.stubs.SimulatedCard;
import org.junit.Before;

import static org.junit.Assert.assertEquals;

/**
 * A card stand-in holding keys 1 and 2, version 02 01, and a card handler on it.
 */
public abstract class CardTestBase {

	protected static final byte[] KEY1 = hex("11111111111111111111111111111111");
	protected static final byte[] KEY2 = hex("22222222222222222222222222222222");

	protected JceAes aes = new JceAes();
	protected SimulatedCard card;
	protected CipurseCardHandler cardHandler;

	@Before
	public void setUpCard() throws Exception {
		card = new SimulatedCard(aes, new byte[][] { KEY1, KEY2 }, hex("0201"));
		cardHandler = new CipurseCardHandler(card, aes, new ConsoleLogger());
	}

	protected static byte[] hex(String text) {
		String digits = text.replace(" ", "");
		byte[] bytes = new byte[digits.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	protected static String hex(byte[] bytes) {
		return ConsoleLogger.hex(bytes);
	}

	/** The plain commands the card received, in hex. */
	protected List<String> received() {
		String[] commands = new String[card.receivedCommands.size()];
		for (int i = 0; i < commands.length; i++) {
			commands[i] = hex(card.receivedCommands.get(i));
		}
		return Arrays.asList(commands);
	}

	/** The given commands in hex, spaces removed. */
	protected static List<String> commands(String... commands) {
		for (int i = 0; i < commands.length; i++) {
			commands[i] = commands[i].replace(" ", "");
		}
		return Arrays.asList(commands);
	}

	protected String lastReceived() {
		return hex(card.receivedCommands.get(card.receivedCommands.size() - 1));
	}

	protected void assertLastReceived(String command) {
		assertEquals(command.replace(" ", ""), lastReceived());
	}

	/** Sets up a session with key 1 and turns secure messaging on with the given SMI. */
	protected void startSecureMessaging(int smi) throws Exception {
		cardHandler.setupSecureChannel((byte) 1, new ByteArray(KEY1));
		cardHandler.secureMessagingFlag = true;
		cardHandler.secureMessagingIndicator = (short) smi;
	}
}
