/*
 * Tests CipurseCardHandler's secure messaging and crypto helpers. The secure channel is set up
 * with a key value, with a key set or through a SAM. The tests check that a wrong key, a missing
 * key, a wrapped command without a session and a reply with an altered MAC are all refused. They
 * also check that transmit wraps and unwraps at levels 0x00, 0x44 and 0x88, and that a
 * re-authentication under secure messaging keeps the old session when it fails. The KVV,
 * encryption and decryption by key, by key number or by algorithm byte, and hand-off to an
 * ICryptoEngine are covered last. assertRefused passes only when the call throws CipurseException.
 */
package org.dalmelio.cipurse.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.dalmelio.cipurse.CipurseException;
import org.dalmelio.cipurse.CryptoParameters;
import org.dalmelio.cipurse.ICryptoEngine;
import org.dalmelio.cipurse.PaddingAlgo;
import org.dalmelio.cipurse.ProcessingAlgo;
import org.dalmelio.cipurse.stubs.ConsoleLogger;
import org.dalmelio.cipurse.stubs.JceAes;
import org.dalmelio.cipurse.stubs.SoftwareSam;
import org.junit.Test;

public class CipurseSecureMessageTest extends CardTestBase {

	/**
	 * Exactly one 16-byte AES block, so ECB with no padding applies to it directly.
	 */
	private static final byte[] BLOCK = hex("000102030405060708090A0B0C0D0E0F");
	private static final ByteArray SELECT_2FF7 = new ByteArray(hex("00A40000022FF7"));

	/**
	 * Read by the channel lambda in replyWithAlteredMacIsRefused; it stays false until the session
	 * exists so that the authentication replies arrive intact.
	 */
	private boolean tamperReplies = false;

	private String send(ByteArray command) throws CipurseException {
		return hex(cardHandler.transmit(command).getBytes());
	}

	/**
	 * A normal return fails the test; an exception other than CipurseException is not caught and
	 * also fails it.
	 */
	private static void assertRefused(String what, Callable call) {
		try {
			call.run();
			fail(what + " was not refused");
		} catch (CipurseException expected) {
		}
	}

	/**
	 * A local functional interface, so lambdas may throw the checked CipurseException that
	 * assertRefused catches.
	 */
	private interface Callable {
		void run() throws CipurseException;
	}

	@Test
	public void setupSecureChannelWithSoftwareKeyAndKeySet() throws Exception {
		assertTrue(cardHandler.setupSecureChannel((byte) 1, new ByteArray(KEY1)));

		cardHandler.setKeyValues(new byte[][] { KEY1, KEY2 });
		assertTrue(cardHandler.setupSecureChannel((byte) 2, null));
		// The header 00 82 00 02 carries key number 2 in P2, and Lc 0x26 is 38 bytes, which is Cp
		// (16) followed by RT and rT (22).
		assertTrue(lastReceived().startsWith("0082000226"));
	}

	@Test
	public void setupSecureChannelFailsForWrongOrMissingKey() throws Exception {
		assertRefused("wrong key", () -> cardHandler.setupSecureChannel((byte) 1, new ByteArray(KEY2)));
		cardHandler.setKeyValues(new byte[][] { KEY1 });
		assertRefused("missing key", () -> cardHandler.setupSecureChannel((byte) 2, null));
		// This wrapped transmit at level 0x88 comes before any channel has been set up.
		assertRefused("command without session", () -> cardHandler.transmit(SELECT_2FF7.getBytes(), (byte) 0x88));
	}

	@Test
	public void transmitWrapsCommandsAndUnwrapsRepliesAtEachLevel() throws Exception {
		for (int smi : new int[] { 0x00, 0x44, 0x88 }) {
			setUpCard();
			startSecureMessaging(smi);
			assertEquals("6A82", send(new ByteArray(hex("00A40000023F09"))));
			assertEquals("9000", send(SELECT_2FF7));
			assertLastReceived("00A40000022FF7");
			// Setting the lowest bit (for example 0x44 becomes 0x45) makes the Le byte reach the
			// card, so the card logs 00B0000002 and the reply is the two bytes 0201.
			cardHandler.secureMessagingIndicator = (short) (smi | 0x01);
			assertEquals("02019000", send(new ByteArray(hex("00B0000002"))));
			assertLastReceived("00B0000002");
		}
	}

	@Test
	public void replyWithAlteredMacIsRefused() throws Exception {
		// The flipped byte is the third from the end, so in a reply laid out as body, 8-byte MAC
		// and status word, it is the last MAC byte.
		cardHandler = new CipurseCardHandler(command -> {
			byte[] reply = card.transmit(command);
			if (tamperReplies) {
				reply[reply.length - 3] ^= 0x01;
			}
			return reply;
		}, aes, new ConsoleLogger());
		startSecureMessaging(0x44);
		tamperReplies = true;

		assertRefused("altered MAC", () -> cardHandler.transmit(SELECT_2FF7));
	}

	@Test
	public void setupSecureChannelWithSMReplacesSessionOnlyOnSuccess() throws Exception {
		startSecureMessaging(0x88);

		// A success under the running session switches to the key 2 session. The failed attempt at
		// 169 must leave that session working, which the second SELECT proves.
		assertTrue(cardHandler.setupSecureChannelWithSM((byte) 2, new ByteArray(KEY2), (byte) 0x88));
		assertEquals("9000", send(SELECT_2FF7));
		assertRefused("wrong key", () -> cardHandler.setupSecureChannelWithSM((byte) 1, KEY2, (byte) 0x88));
		assertEquals("9000", send(SELECT_2FF7));
	}

	@Test
	public void secureChannelThroughSam() throws Exception {
		SoftwareSam sam = new SoftwareSam(aes, new ConsoleLogger(), KEY1);

		assertTrue(cardHandler.setupSecureChannel((byte) 1, sam));
		// Secure messaging is switched on through the handler's fields directly, at level 0x88,
		// before the SAM re-authenticates under it.
		cardHandler.secureMessagingFlag = true;
		cardHandler.secureMessagingIndicator = 0x88;
		assertEquals("9000", send(SELECT_2FF7));
		assertTrue(cardHandler.setupSecureChannelWithSM((byte) 1, sam, (byte) 0x88));
		assertEquals("02019000", send(new ByteArray(hex("00B0000002"))));
	}

	@Test
	public void kvvIsFirstThreeBytesOfEncryptedZeroBlock() throws Exception {
		assertArrayEquals(Arrays.copyOf(aes.aesEncrypt(KEY1, new byte[16]), 3), cardHandler.getKVV(KEY1));
		assertRefused("24-byte key", () -> cardHandler.getKVV(new byte[24]));
	}

	@Test
	public void encryptAndDecryptByKeyKeyNumberAndAlgorithm() throws Exception {
		byte[] cipherText = aes.aesEncrypt(KEY2, BLOCK);
		CryptoParameters ecb = new CryptoParameters(PaddingAlgo.NONE, ProcessingAlgo.ECB, null);
		// A key number without a key set is refused. By the expectations below, key number 1 then
		// picks KEY2, the second entry of the key set.
		assertRefused("key number without key set", () -> cardHandler.encryptText((byte) 1, BLOCK));
		cardHandler.setKeyValues(new byte[][] { KEY1, KEY2 });

		assertArrayEquals(cipherText, cardHandler.encryptText(KEY2, BLOCK));
		assertArrayEquals(cipherText, cardHandler.encryptText((byte) 1, BLOCK));
		// Algorithm byte 0x09 with null parameters, or with ECB, no padding and no IV, is
		// accepted; the next test refuses every other combination.
		assertArrayEquals(cipherText, cardHandler.encryptText((byte) 0x09, KEY2, BLOCK, null));
		assertArrayEquals(cipherText, cardHandler.encryptText((byte) 0x09, KEY2, BLOCK, ecb));
		assertArrayEquals(BLOCK, cardHandler.decryptText(KEY2, cipherText));
		assertArrayEquals(BLOCK, cardHandler.decryptText((byte) 1, cipherText));
		assertArrayEquals(BLOCK, cardHandler.decryptText((byte) 0x09, KEY2, cipherText, null));
		assertArrayEquals(BLOCK, cardHandler.decryptText((byte) 0x09, KEY2, cipherText, ecb));
	}

	@Test
	public void unsupportedEncryptionParametersAreRefused() throws Exception {
		CryptoParameters cbc = new CryptoParameters(PaddingAlgo.NONE, ProcessingAlgo.CBC, null);
		CryptoParameters padded = new CryptoParameters(PaddingAlgo.ISO9797_M2, ProcessingAlgo.ECB, null);
		CryptoParameters iv = new CryptoParameters(PaddingAlgo.NONE, ProcessingAlgo.ECB, new byte[16]);

		assertRefused("CBC", () -> cardHandler.encryptText((byte) 0x09, KEY1, BLOCK, cbc));
		assertRefused("padding", () -> cardHandler.decryptText((byte) 0x09, KEY1, BLOCK, padded));
		assertRefused("IV", () -> cardHandler.encryptText((byte) 0x09, KEY1, BLOCK, iv));
		// Without an ICryptoEngine, algorithm byte 0x01 is refused; the last test sends the same
		// byte to an engine instead.
		assertRefused("other algorithm", () -> cardHandler.decryptText((byte) 0x01, KEY1, BLOCK, null));
		assertRefused("24-byte key", () -> cardHandler.encryptText((byte) 0x09, new byte[24], BLOCK, null));
	}

	/** An AES provider that is also a crypto engine, answering 01 to encrypt and 02 to decrypt. */
	private static class EngineAes extends JceAes implements ICryptoEngine {
		public byte[] encrypt(byte keyAlgorithm, byte[] keyValue, byte[] data, CryptoParameters params) {
			return new byte[] { 1 };
		}

		public byte[] decrypt(byte keyAlgorithm, byte[] keyValue, byte[] data, CryptoParameters params) {
			return new byte[] { 2 };
		}
	}

	@Test
	public void cryptoEngineGetsEveryAlgorithmRequest() throws Exception {
		// With EngineAes, the CBC, padded, IV-carrying request and algorithm 0x01, which were
		// refused above, reach the engine; its fixed answers 01 and 02 show this.
		cardHandler = new CipurseCardHandler(card, new EngineAes(), new ConsoleLogger());
		CryptoParameters cbc = new CryptoParameters(PaddingAlgo.ISO9797_M2, ProcessingAlgo.CBC, new byte[16]);

		assertArrayEquals(new byte[] { 1 }, cardHandler.encryptText((byte) 0x01, KEY1, BLOCK, cbc));
		assertArrayEquals(new byte[] { 2 }, cardHandler.decryptText((byte) 0x09, KEY1, BLOCK, cbc));
	}
}
